/*
 * Draws a single line of text inside padding, either sizing itself to the text or fitting the text
 * to a set width by truncating it with "...". The text and width setters mark the layout stale and
 * reset scrolling, and paintText recomputes the layout lazily before drawing. A focusable label is
 * always exactly one line tall plus padding. When scrolling is on and the text overflows, each
 * paint moves the full text two pixels, pausing at either end.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Label extends LabelItem {
	/**
	 * textWidth is the width actually drawn (truncated text plus ellipsis), while fullWidth is the
	 * untruncated width, and they differ exactly when truncation happened.
	 */
	private int textWidth;
	private int fullWidth;
	private int lineHeight;
	private int visibleChars;
	private boolean autoSize;
	private boolean truncated;
	private int ellipsisWidth;
	private boolean scrolling;
	private int scrollOffset;
	private int scrollStep;
	private int scrollTick = 0;
	
	/**
	 * lineHeight and ellipsisWidth are cached only here, so layout always uses the metrics of the
	 * font last set through this method.
	 */
	public final void setFont(Font font) {
		super.setFont(font);
		lineHeight = font.getHeight();
		ellipsisWidth = font.stringWidth("...");
	}
	
	public final void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}
	
	public final void setWidth(int width) {
		if (width != this.width) {
			super.setWidth(width);
			clipped = true;
			resetScroll();
		}
	}
	
	public final void setText(String text) {
		// A null argument throws, since equals is called on it, and unchanged text keeps the
		// current layout and scroll position.
		if (!text.equals(this.text)) {
			super.setText(text);
			clipped = true;
			resetScroll();
		}
	}
	
	public final int getPreferredWidth() {
		if (autoSize) {
			return textWidth + padLeft + padRight;
		} else {
			return width;
		}
	}
	
	public final int getPreferredHeight() {
		if (focusable) {
			return lineHeight + padTop + padBottom;
		} else {
			return height;
		}
	}
	
	public final int getLineHeight() {
		return lineHeight;
	}
	
	public final void updateLayout() {
		// minWidth and minHeight hold the inner content box, meaning the size minus the padding.
		clipped = false;
		if (focusable) {
			minHeight = lineHeight;
			height = lineHeight + padTop + padBottom;
		} else {
			minHeight = height - padTop - padBottom;
		}
		truncated = false;
		if (text != null) {
			visibleChars = text.length();
			textWidth = fullWidth = font.stringWidth(text);
			if (autoSize) {
				minWidth = textWidth;
				width = textWidth + padLeft + padRight;
			} else {
				minWidth = width - padLeft - padRight;
				// For example, with an inner width of 100, a text width of 140 and an ellipsis of
				// 12, the fit is searched within 88 pixels, and if 10 characters measure 85, then
				// textWidth becomes 97.
				if (minWidth > 0 && textWidth > minWidth) {
					truncated = true;
					visibleChars = TextUtil.findFitIndex(text, font, minWidth -
																													ellipsisWidth, 0, text.length());
					textWidth = font.substringWidth(text, 0, visibleChars) + ellipsisWidth;
				}
			}
		}
	}
	
	public void paint(Graphics g) {
		paintText(g, 0);
	}
	
	public void paintText(Graphics g, int alignment) {
		if (text != null) {
			if (clipped) {
				updateLayout();
			}
			// An inner width of zero or less draws nothing.
			if (minWidth > 0) {
				g.setColor(textColor);
				g.setFont(font);
				int textX = positionX + padLeft;
				int baseline = positionY + padTop + Resources.TEXT_OFFSET;
				// With a line height of 16 and an inner height of 20, case 1 moves the baseline 2
				// pixels down and case 2 moves it 4.
				switch (alignY) {
				case 1:
					baseline -= (lineHeight - minHeight) / 2;
					break;
				
				case 2:
					baseline -= lineHeight - minHeight;
					break;
				}
				clipArea(g);
				if (scrolling && isOverflowing()) {
					// hold for a few frames at either end, then scroll back the other way
					boolean holding = false;
					// Example with inner 100 and full 131: offset starts at 1 and holds for 10
					// frames, then drops by 2 each frame until it reaches -33, below -31. It holds
					// there for 10 frames and then climbs back up by 2 until it passes 0 again.
					if (scrollOffset > 0 || scrollOffset < minWidth - fullWidth) {
						if (scrollTick < 10) {
							scrollTick++;
							holding = true;
						} else {
							scrollTick = 0;
						}
					}
					if (!holding) {
						if (scrollOffset < minWidth - fullWidth) {
							scrollStep = 2;
						} else if (scrollOffset > 0) {
							scrollStep = -2;
						}
						scrollOffset += scrollStep;
					}
					// In scrolling mode the whole text is drawn without the ellipsis, and the clip
					// hides whatever lies outside the box.
					g.drawString(text, textX + scrollOffset, baseline, Graphics.TOP | Graphics.LEFT);
				} else {
					switch (alignment) {
					case 1:
						// alignment 1 centres the text within the inner width and 2 right-aligns it.
						// This uses the truncated width including the ellipsis.
						textX += (minWidth - textWidth) / 2;
						break;
					
					case 2:
						textX += minWidth - textWidth;
						break;
					}
					g.drawSubstring(text, 0, visibleChars, textX, baseline, Graphics
						.TOP | Graphics.LEFT);
					// The ellipsis is placed so that it ends at textX + textWidth, right after the
					// visible characters.
					if (truncated) {
						g.drawString("...", textX + textWidth - ellipsisWidth, baseline, Graphics
							.TOP | Graphics.LEFT);
					}
				}
				// Restores the clip saved by clipArea, so every clipArea needs this matching call.
				restoreClip(g);
			}
		}
	}
	
	public final void fillArea(Graphics g) {
		g.fillRect(positionX + padLeft, positionY + padTop, minWidth, minHeight);
	}
	
	public final void clipArea(Graphics g) {
		saveClip(g);
		g.clipRect(positionX + padLeft, positionY + padTop, minWidth, minHeight);
	}
	
	public final boolean isOverflowing() {
		return fullWidth != textWidth;
	}
	
	public final void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}
	
	/**
	 * Starting at 1, just past the left limit, makes a freshly reset label hold before its first
	 * move.
	 */
	public final void resetScroll() {
		scrollOffset = 1;
		scrollStep = -2;
		scrollTick = 0;
	}
}
