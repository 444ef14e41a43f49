package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class T9TextBox extends ChatInputScreen {
	private T9TextBox(int language, KeyMap[] keyMaps, int maxLength, int flags, int inputConstraints) {
		super(flags, inputConstraints);
		this.languageIndex = language;
		this.maxLength = maxLength;
		this.keyMaps = keyMaps;
		this.keyMapIndex = 0;
		this.lineHeight = T9TextBox.font.getHeight();
		this.setVisible(true);
		this.labelColors = new int[] { 0x000000, 0xffffff, 0xe90000, 0x7c7d80 };
		this.maxLabelWidth = -1;
		final int length = keyMaps.length;
		for (int i = 0; i < length; ++i) {
			final KeyMap keyMap = keyMaps[i];
			final int width = T9TextBox.font.stringWidth(keyMap.prefix);
			if (width > this.maxLabelWidth) {
				this.maxLabelWidth = width;
			}
		}
		this.contentLeft = 2 + this.maxLabelWidth + 2;
		this.resetInput();
	}

	public T9TextBox(final int language, final int maxLength, final int reserved, final int inputConstraints) {
		this(language, new KeyMap[] {
				KeyMap.PRIMARY, KeyMap.SECONDARY, KeyMap.NUMERIC
		}, maxLength, 0, inputConstraints);
	}

	protected final void resetInput() {
		super.resetInput();
		this.text = new StringBuffer(this.maxLength);
		this.mode = 0;
		this.lineStarts = new short[this.maxLength];
		this.lineLengths = new short[this.maxLength];
		this.lastKey = -1;
		this.firstLine = 0;
		this.lastLine = this.firstLine + 2 - 1;
		this.scrollOffset = 0;
		this.clipped = true;
		this.active = true;
		this.multiTapEnabled = false;
	}

	public final int getPreferredHeight() {
		return 2 + 2 * (this.font.getHeight() + 2);
	}

	public final void setWidth(final int width) {
		super.setWidth(width);
		this.contentWidth = this.width - this.contentLeft - 2;
	}

	protected final boolean handleNumber(int key) {
		if (this.keyMaps[this.keyMapIndex].getLength(key) == 0) {
			return false;
		}
		boolean handled = false;
		final long currentTimeMillis;
		final long elapsed = ((currentTimeMillis = System.currentTimeMillis()) - this.lastKeyTime);
		this.lastKeyTime = currentTimeMillis;
		if (key == this.lastKey && elapsed < 800L && this.keyMaps[this.keyMapIndex].getLength(key) > 1) {
			if (this.lastKeyHandled) {
				this.keyPressCounts[key] = (this.keyPressCounts[key] + 1) % this.keyMaps[this.keyMapIndex].getLength(key);
				final char c = this.keyMaps[this.keyMapIndex].getChar(key, this.keyPressCounts[key]);
				handled = this.replaceChar(c);
			}
		} else if (this.text.length() < this.maxLength) {
			this.keyPressCounts[key] = 0;
			handled = this.appendChar(this.keyMaps[this.keyMapIndex].getChar(key, 0));
		} else {
			this.lastKeyHandled = false;
		}
		this.lastKey = key;
		if (handled) {
			this.wrapText();
			this.autoSend = true;
		}
		return handled;
	}

	protected final boolean scrollBy(final int delta) {
		boolean moved = false;
		final int position = this.mode + delta;
		if (position >= 0 && position <= this.text.length()) {
			this.mode = position;
			this.updateViewport();
			moved = true;
		}
		return moved;
	}

	protected final boolean handleSoftKey(final boolean up) {
		if ((up && this.cursorLine == 0) || (!up && this.cursorLine == this.lineCount - 1)) {
			return false;
		}
		int line;
		if (up) {
			line = this.cursorLine - 1;
		} else {
			line = this.cursorLine + 1;
		}
		int index = 0;
		final int lastIndex = this.lineLengths[line] - 1;
		int x = this.contentLeft;
		// keep the cursor at roughly the same horizontal position on the target line
		while (index <= lastIndex && x + this.font.stringWidth(this.text.charAt(this.lineStarts[line] + index) + "") < this.cursorX) {
			x += this.font.stringWidth(this.text.charAt(this.lineStarts[line] + index) + "");
			++index;
		}
		this.mode = this.lineStarts[line] + index;
		this.updateViewport();
		return true;
	}

	private void updateViewport() {
		if (this.lineCount < 2 && this.lastLine < 2) {
			return;
		}
		// Up while the cursor is above the first shown line, or the last shown line is past the text
		// (lines go as the text is cleared), but not above the first line.
		while (this.firstLine > 0 && (this.lastLine >= this.lineCount || this.mode < this.lineStarts[this.firstLine] || (this.mode == this.lineStarts[this.firstLine] && this.mode == this.text.length()))) {
			--this.firstLine;
			--this.lastLine;
		}
		while (this.mode > this.lineStarts[this.lastLine] + this.lineLengths[this.lastLine] && this.lineLengths[this.lastLine + 1] != 0) {
			++this.firstLine;
			++this.lastLine;
		}
	}

	protected final boolean appendChar(final char c) {
		boolean appended;
		if (this.text.length() < this.maxLength) {
			this.lastKeyHandled = true;
			if (this.mode == 0) {
				this.pendingSend = true;
				this.updateTitle(this.pendingSend);
			}
			++this.mode;
			this.text.insert(this.mode - 1, c);
			appended = true;
		} else {
			appended = false;
		}
		return appended;
	}

	// replaces the character before the cursor while cycling through a key's characters
	private boolean replaceChar(final char c) {
		if (this.mode > 0 && this.mode <= this.text.length()) {
			this.text.setCharAt(this.mode - 1, c);
			return true;
		}
		return false;
	}

	public final void wrapText() {
		this.setPadding(this.contentLeft, 2, 2, 2);
		this.minWidth = this.contentWidth;
		this.minHeight = this.getPreferredHeight();
		this.lineCount = 0;
		final int length = this.text.length();
		this.lineStarts = new short[this.maxLength];
		this.lineLengths = new short[this.maxLength];
		int lastSpace = -2;
		int wordStart = -2;
		int lastHyphen = -2;
		int lastBreak = -2;
		int breakType = 0;
		boolean newParagraph = true;
		int lineStart = 0;
		int lineLength = 0;
		char c = '\u0000';
		for (int i = 0; i < length; ++i) {
			final char prev = c;
			c = this.text.charAt(i);
			final char next = (i + 1 < length) ? this.text.charAt(i + 1) : '\u0000';
			if (c != '\r' && c != '\n') {
				if (c == ' ' && (prev != ' ' || lineStart == i)) {
					lastSpace = i;
					breakType = 3;
					wordStart = i;
				} else if (c != ' ' && (prev == ' ' || lineStart == i || lastHyphen == i - 1)) {
					wordStart = i;
					breakType = 3;
				} else if (wordStart != i && c == '-' && prev != '-' && next != '\0' && next != ' ' && next != '\r' && next != '\n') {
					lastHyphen = i;
				}
				// the current line is full once the next character no longer fits
				if (T9TextBox.font.substringWidth(this.text.toString(), lineStart, lineLength + 1) >= this.minWidth) {
					if (breakType == 2) {
						while (lastSpace + 1 < length && this.text.charAt(lastSpace + 1) == ' ') {
							++lastSpace;
						}
						if (newParagraph || wordStart >= lineStart) {
							this.addLine(lineStart, lastSpace - lineStart);
						}
						lineStart = lastSpace + 1;
						lastBreak = lineStart - 1;
						i = lastBreak;
					} else if (breakType == 3 && lastHyphen >= lineStart && lastHyphen < wordStart) {
						this.addLine(lineStart, wordStart - lineStart);
						lineStart = wordStart;
						i = wordStart - 1;
					} else if (breakType == 3 && lastSpace >= lineStart) {
						this.addLine(lineStart, wordStart - lineStart);
						lineStart = wordStart;
						i = wordStart - 1;
					} else {
						final int count = lineLength + (lineLength == 0 ? 1 : 0);
						this.addLine(lineStart, count);
						lineStart += count;
						lastBreak = lineStart - 1;
						i = lastBreak;
					}
					c = this.text.charAt(i);
					lineLength = 0;
					breakType = 0;
					newParagraph = false;
				} else {
					++lineLength;
				}
			} else if (prev == '\r') {
				lineStart = i + 1;
			} else {
				if (lastBreak != i - 1) {
					this.addLine(lineStart, lineLength);
				}
				lineStart = i + 1;
				lineLength = 0;
				breakType = 0;
				newParagraph = true;
			}
		}
		if (lineLength != 0) {
			this.addLine(lineStart, lineLength);
		}
		this.updateViewport();
	}

    public final void paintContent(final Graphics graphics, final int phase) {
        if (phase == 2) {
            // toggles the cursor blink state
            this.autoSend = (!this.autoSend && this.canSend() && this.focused && !this.isFullKeyboardMode());
        }
        GameCanvas.getInstance().addEffectWithType(500, this, 2);
        graphics.setFont(T9TextBox.font);
        graphics.setColor(this.labelColors[1]);
        graphics.fillRect(super.positionX, super.positionY, this.width, this.minHeight);
        graphics.setColor(this.labelColors[0]);
        graphics.fillRect(super.positionX, super.positionY, this.width, 2);
        if (this.focused) {
            if (this.isFullKeyboardMode()) {
                graphics.setColor(this.labelColors[3]);
            } else {
                graphics.setColor(this.labelColors[2]);
            }
            final String prefix = this.keyMaps[this.keyMapIndex].prefix;
            final String label = prefix.substring(0, 2);
            graphics.drawString(label, super.positionX + 2 + (this.maxLabelWidth - T9TextBox.font.stringWidth(label)) / 2, super.positionY + 2 + 2 + Resources.baselineOffset, Graphics.TOP | Graphics.LEFT);
            if (!this.isFullKeyboardMode()) {
                graphics.setColor(this.labelColors[3]);
            } else {
                graphics.setColor(this.labelColors[2]);
            }
            graphics.drawString("T9", super.positionX + 2 + (this.maxLabelWidth - T9TextBox.font.stringWidth("T9")) / 2, super.positionY + T9TextBox.labelOffset + Resources.baselineOffset, Graphics.TOP | Graphics.LEFT);
        }
        this.paintText(graphics);
    }

    // draws the visible lines and locates the cursor position
    private void paintText(final Graphics graphics) {
        if (this.text != null) {
            final String content = this.text.toString();
            final int x = super.positionX + this.contentLeft;
            final int top = super.positionY + this.padTop + 2;
            this.saveClip(graphics);
            graphics.clipRect(x, top, this.minWidth, this.minHeight);
            final int minY = this.clipY - this.lineHeight;
            final int maxY = this.clipY + this.clipHeight;
            graphics.setColor(this.labelColors[0]);
            graphics.setFont(T9TextBox.font);
            int y = top;
            int cursorY = top;
            boolean cursorFound = false;
            for (int line = this.firstLine; line <= this.lastLine; ++line) {
                if (y >= minY && y <= maxY) {
                    final short start = this.lineStarts[line];
                    final short len = this.lineLengths[line];
                    graphics.drawSubstring(content, start, len, x, y, Graphics.TOP | Graphics.LEFT);
                    if (this.focused && !cursorFound && ((start <= this.mode && this.mode <= start + len) || this.lineStarts[line + 1] == 0)) {
                        this.cursorX = T9TextBox.font.stringWidth(content.substring(start, this.mode)) + x;
                        cursorY = y;
                        this.cursorLine = line;
                        cursorFound = true;
                    }
                }
                y += this.lineHeight;
            }
            if (cursorFound && this.autoSend) {
                graphics.drawLine(this.cursorX, cursorY, this.cursorX, cursorY + T9TextBox.font.getHeight());
            }
            this.restoreClip(graphics);
        }
    }

    private void addLine(final int start, final int length) {
        if (this.lineCount + 1 > this.maxLength) {
            this.maxLength <<= 1;
            final short[] lineStarts = new short[this.maxLength];
            System.arraycopy(this.lineStarts, 0, lineStarts, 0, this.lineStarts.length);
            this.lineStarts = lineStarts;
            final short[] lineLengths = new short[this.maxLength];
            System.arraycopy(this.lineLengths, 0, lineLengths, 0, this.lineLengths.length);
            this.lineLengths = lineLengths;
        }
        this.lineStarts[this.lineCount] = (short)start;
        this.lineLengths[this.lineCount] = (short)length;
        ++this.lineCount;
    }

    public final void submitText(final String value, final boolean cursorToEnd) {
        this.resetInput();
        this.text.append(value);
        this.wrapText();
        if (cursorToEnd) {
            this.mode = this.text.length();
            this.updateViewport();
        }
        this.pendingSend = (this.text.length() > 0);
        if (this.focused && this.canSend()) {
            this.updateTitle(this.pendingSend);
        }
        this.autoSend = false;
    }

    public final boolean onCancel() {
        if (this.mode > 0) {
            this.text.deleteCharAt(this.mode - 1);
            this.scrollBy(-1);
            this.wrapText();
            if (this.isTextEmpty()) {
                this.pendingSend = false;
                this.updateTitle(this.pendingSend);
            }
            return true;
        }
        return false;
    }

	public final String getText() {
		return this.substring(0, this.text.length() - 1);
	}

	protected final String substring(final int startIndex, final int endIndex) {
		if (this.text.length() == 0) {
			return "";
		}
		if (startIndex < 0 || endIndex > this.text.length()) {
			throw new IllegalArgumentException("Illegal arguments. Debug:\nstartIndex = " + startIndex + "\n" + "endIndex = " + endIndex + "\n" + "buffer." + "size() = " + this.text.length());
		}
		final char[] array = new char[endIndex - startIndex + 1];
		int i = startIndex;
		while (i <= endIndex) {
			array[i - startIndex] = this.text.charAt(i);
			++i;
		}
		return new String(array);
	}

	public final boolean handleKeyRelease(final int keyCode) {
		if (keyCode != this.lastKeyCode) {
			DebugLog.logEvent("Emulator error: keyRepeated bug", 16);
			return false;
		}
		if (!this.canSend()) {
			return false;
		}
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !this.isFullKeyboardMode() && this.mode > 0) {
			for (int i = 0; i < this.keyMaps[this.keyMapIndex].getLength(keyCode - Canvas.KEY_NUM0); ++i) {
				if (this.text.charAt(this.mode - 1) >= '0' && this.text.charAt(this.mode - 1) <= '9') {
					return true;
				}
				this.lastKeyTime = System.currentTimeMillis();
				this.handleKey(keyCode);
			}
			return false;
		}
		return this.handleKey(keyCode);
	}

	private static Font font;
	private static int labelOffset;
	private int contentLeft;
	private int maxLabelWidth;
	private int contentWidth;
	private short[] lineStarts;
	private short[] lineLengths;
	private int lineCount;
	private int firstLine;
	private int lastLine;
	private int lastKey;
	private int repeatIndex = 0;
	private int repeatCount = 0;
	private int cursorX;
	private int cursorLine;
	private int lineHeight;
	private int scrollOffset;
	private int[] labelColors;

	static {
		T9TextBox.font = Resources.font;
		T9TextBox.labelOffset = 2 + T9TextBox.font.getHeight() + 2;
	}
}
