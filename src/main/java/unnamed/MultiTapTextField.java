/*
 * Implements a one-line text field where each digit key types its characters in turn, with the
 * cursor kept inside a window of characters that fits the field's width. The cursor index mode (-1
 * means before the first character) and the inclusive window firstVisible..lastVisible are shared
 * state: appendChar, onCancel, scrollBy, handleNumber and submitText change them and then call
 * layoutText to refit the window. layoutText needs textAreaWidth, which only paintContent
 * computes, so any edit made before the first paint is stored as pending and laid out during the
 * next paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text input with multi-tap entry: repeated presses of a digit key cycle through that key's characters,
 * in masked mode the last typed character is briefly shown, and the visible span is scrolled horizontally when the
 * text overflows the field. Also draws the input-mode label ("T9" or the key map's prefix) in the right margin.
 */
public class MultiTapTextField extends ChatInputScreen {
   /**
    * Index of the leftmost character shown; layoutText raises any negative value to 0.
    */
   private int firstVisible;
   /**
    * Index of the rightmost character shown; -1 while the text is empty.
    */
   private int lastVisible;
   /**
    * Pixels available for text, -1 until paintContent first measures the field.
    */
   private int textAreaWidth;
   /**
    * Digit of the previous press, compared with the next one to tell a repeated tap from a new
    * character.
    */
   private int lastKey;
   /**
    * Set when a layout could not run yet or the width changed; paintContent performs it.
    */
   private boolean layoutPending;
   private boolean pendingAnchorStart;
   /**
    * Widest prefix among the key maps, computed once on first paint so the label column does not
    * change width when the map changes.
    */
   private int labelWidth;
   private int[] inactiveBorderColors = new int[]{11053224, 16777215};
   private int[] activeBorderColors;

   /**
    * resetInput runs before activeBorderColors is assigned, so it must not depend on that field.
    */
   public MultiTapTextField(int languageIndex, KeyMap[] keyMaps, int maxLength, int flags, int inputConstraints) {
      super(flags, inputConstraints);
      this.keyMaps = keyMaps;
      this.text = new StringBuffer(maxLength);
      this.maxLength = maxLength;
      this.setVisible(true);
      // -1 marks the width as unknown, which makes layoutText defer its work.
      this.textAreaWidth = -1;
      this.menuItem = null;
      this.labelWidth = -1;
      this.setActive(false);
      this.languageIndex = languageIndex;
      this.resetInput();
      this.activeBorderColors = new int[]{Resources.getColor(languageIndex, 1), 16777215};
   }

   public MultiTapTextField(int languageIndex, int maxLength, int flags, int inputConstraints) {
      // Default key maps: PRIMARY, SECONDARY, NUMERIC, switched by keyMapIndex.
      this(languageIndex, new KeyMap[]{KeyMap.PRIMARY, KeyMap.SECONDARY, KeyMap.NUMERIC}, maxLength, flags, inputConstraints);
   }

   public final void resetCursor(int width) {
      super.setWidth(width);
      // Puts the cursor at the end of the old visible span and restarts the window from 0; the
      // next paint refits it anchored at the end.
      this.mode = this.lastVisible;
      this.firstVisible = 0;
      this.layoutPending = true;
      this.pendingAnchorStart = false;
   }

   protected final void resetInput() {
      super.resetInput();
      this.layoutPending = false;
      this.lastKey = -1;
      this.text = new StringBuffer(this.maxLength);
      this.keyMapIndex = 0;
      this.mode = -1;
      this.firstVisible = 0;
      this.lastVisible = -1;
   }

   /**
    * Inserts c just after the cursor and moves the cursor onto it; returns false without changing
    * anything when the text is already maxLength long.
    */
   protected final boolean appendChar(char c) {
      if (this.text.length() < this.maxLength) {
         this.lastKeyHandled = true;
         boolean anchorStart = false;
         // Cursor on the last character: a plain append, and the window grows by one at the right.
         if (this.mode == this.text.length() - 1) {
            this.text.append(c);
            ++this.lastVisible;
            ++this.mode;
            // mode becomes 0 only when the first character has been typed, so the title update
            // happens once as the field stops being empty.
            if (this.mode == 0) {
               this.pendingSend = true;
               this.updateTitle(this.pendingSend);
            }
         } else {
            // Inserting in the middle widens the window by one. It is refitted from the right when
            // the cursor was at the window's right edge and from the left otherwise.
            if (this.mode == this.lastVisible) {
               anchorStart = false;
               ++this.lastVisible;
            } else {
               anchorStart = true;
               ++this.lastVisible;
            }

            ++this.mode;
            this.text.insert(this.mode, c);
         }

         this.layoutText(anchorStart);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Refits the window around the cursor. First it trims characters from one side until the span
    * fits, then it widens on the other side while the next character still fits. When anchorStart
    * is true, trimming happens from the right and widening toward the left; otherwise the reverse.
    * Widths come from the masked text, so '*' widths count in masked mode.
    */
   private void layoutText(boolean anchorStart) {
      if (this.textAreaWidth == -1) {
         // Field width is not known before the first paint; defer the layout until then.
         this.layoutPending = true;
         this.pendingAnchorStart = anchorStart;
      } else {
         this.layoutPending = false;
         String visibleText = this.maskText(this.getText(), this.mode);
         // The cursor must always be inside the window, and the window must not pass the end of
         // the text, for example after a deletion.
         if (this.mode > this.lastVisible) {
            this.lastVisible = this.mode;
         } else if (this.lastVisible >= visibleText.length()) {
            this.lastVisible = visibleText.length() - 1;
         }

         if (this.firstVisible <= -1) {
            this.firstVisible = 0;
         }

         // When the cursor sits at the window's right edge, one pixel is kept free for the cursor
         // line.
         int maxWidth = this.mode == this.lastVisible ? this.textAreaWidth - 1 : this.textAreaWidth;
         int width = Resources.font.stringWidth(this.maskText(this.substring(this.firstVisible, this.lastVisible), this.mode - this.firstVisible));
         if (anchorStart) {
            while(width > maxWidth) {
               width -= Resources.font.substringWidth(visibleText, this.lastVisible, 1);
               --this.lastVisible;
            }
         } else {
            while(width > maxWidth) {
               width -= Resources.font.substringWidth(visibleText, this.firstVisible, 1);
               ++this.firstVisible;
            }
         }

         if (anchorStart) {
            while(this.firstVisible > 0) {
               int charWidth = Resources.font.substringWidth(visibleText, this.firstVisible - 1, 1);
               if (width + charWidth > maxWidth) {
                  break;
               }

               --this.firstVisible;
               width += charWidth;
            }
         } else {
            // Growth to the right stops once lastVisible reaches this limit.
            int limit = visibleText.length() - 2;

            while(this.lastVisible < limit) {
               int charWidth = Resources.font.substringWidth(visibleText, this.lastVisible + 1, 1);
               if (width + charWidth > maxWidth) {
                  break;
               }

               ++this.lastVisible;
               width += charWidth;
            }
         }

      }
   }

   /**
    * Deletes the character under the cursor and moves the cursor left. It returns false when the
    * cursor is before the first character, so there is nothing to delete.
    */
   public boolean onCancel() {
      if (this.mode >= 0) {
         this.keyPending = false;
         this.text.deleteCharAt(this.mode);
         --this.mode;
         // If the cursor moves left of the window, the window moves one step left before it is
         // refitted.
         if (this.mode < this.firstVisible) {
            --this.firstVisible;
         }

         this.layoutText(true);
         if (this.isTextEmpty()) {
            this.pendingSend = false;
            this.updateTitle(this.pendingSend);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Moves the cursor by offset within -1..length-1; for example, offset -1 with mode 0 gives -1,
    * which is allowed. Clearing the press counts makes the next tap start a new character instead
    * of cycling this one.
    */
   public final boolean scrollBy(int offset) {
      offset += this.mode;
      if (offset >= -1 && offset < this.text.length()) {
         this.mode = offset;
         this.clearKeyPressCounts();
         // At the window's left edge, the window steps one character left and is refitted from the
         // left. Past its right edge, it steps right and is refitted from the right.
         if (this.mode <= this.firstVisible) {
            --this.firstVisible;
            this.layoutText(true);
         } else if (this.mode > this.lastVisible) {
            ++this.lastVisible;
            this.layoutText(false);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Multi-tap entry. The same key pressed again within 800 ms cycles the character under the
    * cursor. For example, on a key with 3 characters whose count is 2, (2+1)%3 gives 0 and wraps
    * back to the first character. Any other press appends that key's first character.
    */
   protected final boolean handleNumber(int key) {
      if (this.keyMaps[this.keyMapIndex].getLength(key) == 0) {
         return false;
      } else {
         boolean handled = false;
         long now = System.currentTimeMillis();
         long elapsed = now - this.lastKeyTime;
         // lastKeyTime is updated before the check, so elapsed is measured from the previous
         // press, whether or not that press was handled.
         this.lastKeyTime = now;
         if (key == this.lastKey && this.keyMaps[this.keyMapIndex].getLength(key) > 1 && elapsed < 800L) {
            // Cycling happens only if the previous press placed a character; after a press
            // rejected because the field is full, repeats do nothing.
            if (this.lastKeyHandled) {
               this.keyPressCounts[key] = (this.keyPressCounts[key] + 1) % this.keyMaps[this.keyMapIndex].getLength(key);
               char next = this.keyMaps[this.keyMapIndex].getChar(key, this.keyPressCounts[key]);
               // Replace the character under the cursor with the next one of the same key.
               if (this.mode >= 0 && this.mode < this.text.length()) {
                  this.text.deleteCharAt(this.mode);
                  this.text.insert(this.mode, next);
                  if (this.mode != this.lastVisible) {
                     ++this.lastVisible;
                     this.layoutText(true);
                  }

                  handled = true;
               } else {
                  handled = false;
               }
            }
         } else if (this.text.length() < this.maxLength) {
            this.keyPressCounts[key] = 0;
            handled = this.appendChar(this.keyMaps[this.keyMapIndex].getChar(key, 0));
         } else {
            // Field is full: clearing lastKeyHandled stops later fast taps of this key from
            // changing the last character.
            handled = false;
            this.lastKeyHandled = false;
         }

         this.lastKey = key;
         if (handled) {
            // autoSend is the blink flag that paintContent uses to draw the cursor, so setting it
            // shows the cursor at once. keyPending shows the new character unmasked.
            this.autoSend = true;
            this.keyPending = true;
         }

         return handled;
      }
   }

   /**
    * Replaces the text with value, cut to maxLength characters. The cursor goes after the last
    * character or before the first; the window is then fitted from the cursor's side.
    */
   public final void submitText(String value, boolean cursorAtEnd) {
      this.resetInput();
      int length = value.length() <= this.maxLength ? value.length() : this.maxLength;

      for(int i = 0; i < length; ++i) {
         this.text.append(value.charAt(i));
      }

      if (cursorAtEnd) {
         this.mode = this.text.length() - 1;
         this.lastVisible = this.mode;
      } else {
         this.mode = -1;
         this.firstVisible = 0;
         this.lastVisible = this.text.length() - 1;
      }

      this.pendingSend = this.text.length() > 0;
      if (this.focused && this.canSend()) {
         this.updateTitle(this.pendingSend);
      }

      this.layoutText(!cursorAtEnd);
   }

   public int getPreferredHeight() {
      // One font line plus Resources.padding above and below, plus the component's own top and
      // bottom padding.
      return 2 * Resources.padding + this.padTop + this.padBottom + Resources.font.getHeight();
   }

   /**
    * Outside smsMode the value is returned unchanged. In smsMode each character becomes '*' except
    * the one at revealIndex, and that one only while the field is focused and keyPending. The
    * empty check tests the whole field, not value.
    */
   private String maskText(String value, int revealIndex) {
      if (this.isTextEmpty()) {
         return "";
      } else if (!super.smsMode) {
         return value;
      } else {
         String masked = "";
         int length = value.length();

         for(int i = 0; i < length; ++i) {
            if (i == revealIndex && this.focused && this.keyPending) {
               masked = masked + value.charAt(revealIndex);
            } else {
               masked = masked + "*";
            }
         }

         return masked;
      }
   }

   public final void paintContent(Graphics graphics, int phase) {
      // In phase 2 autoSend flips, which makes the cursor blink; it is forced off when the field
      // cannot take input, is not focused, or is in full-keyboard mode.
      if (phase == 2) {
         this.autoSend = !this.autoSend && this.canSend() && this.focused && !this.isFullKeyboardMode();
      }

      GameCanvas.getInstance().addEffectWithType(500, this, 2);
      graphics.setFont(Resources.font);
      if (this.labelWidth == -1) {
         this.labelWidth = Resources.font.stringWidth(super.keyMaps[0].prefix);
         int count = super.keyMaps.length;

         for(int i = 0; i < count; ++i) {
            int prefixWidth = Resources.font.stringWidth(super.keyMaps[i].prefix);
            if (prefixWidth > this.labelWidth) {
               this.labelWidth = prefixWidth;
            }
         }
      }

      int boxX = super.positionX + super.padLeft;
      int boxY = super.positionY + super.padTop;
      int boxWidth = super.width - super.padLeft - super.padRight;
      int boxHeight = Resources.font.getHeight() + 2 * Resources.padding;
      int textLeft = boxX + Resources.padding + Resources.padding / 2;
      int textOffset = textLeft - super.positionX;
      int innerWidth = super.width - textOffset * 2;
      // The text area is the inner width minus the label column and one padding gap.
      this.textAreaWidth = innerWidth - this.labelWidth - Resources.padding;
      if (this.layoutPending) {
         this.layoutText(this.pendingAnchorStart);
         // If the stored anchor leaves the cursor outside the window, a second pass fitted from
         // the other side brings it back into view.
         if (this.mode < this.firstVisible || this.mode > this.lastVisible) {
            this.layoutText(!this.pendingAnchorStart);
         }
      }

      byte borderStyle;
      int[] borderColors;
      if (this.focused) {
         borderStyle = 3;
         borderColors = this.activeBorderColors;
      } else {
         borderStyle = 1;
         borderColors = this.inactiveBorderColors;
      }

      BorderPainter.drawBorder(graphics, boxX, boxY, boxWidth, boxHeight, 3, borderStyle, borderColors);
      if (this.focused && this.canSend()) {
         String label;
         if (this.isFullKeyboardMode()) {
            label = "T9";
         } else {
            label = super.keyMaps[super.keyMapIndex].prefix;
         }

         // Centres the label within the widest-label column; for example, a column 20 pixels wide
         // and a label 12 pixels wide give an inset of 4.
         int labelInset = (this.labelWidth - Resources.font.stringWidth(label)) / 2;
         graphics.setColor(12632256);
         graphics.drawString(label, super.positionX + super.width - textOffset - labelInset, boxY + Resources.padding + Resources.textBaselineOffset, Graphics.TOP | Graphics.RIGHT);
      }

      graphics.setColor(0);
      this.saveClip(graphics);
      graphics.clipRect(boxX + Resources.padding, boxY + Resources.padding, boxWidth - 2 * Resources.padding, boxHeight - 2 * Resources.padding);
      long sinceLastKey = System.currentTimeMillis() - this.lastKeyTime;
      // The unmasked last character in smsMode stays visible for 1500 ms after the key press, then
      // is masked again.
      if (this.focused && super.smsMode && this.keyPending && sinceLastKey > 1500L) {
         this.keyPending = false;
      }

      String shown;
      // A read-only masked field always shows the same ten asterisks, so the real length is not
      // shown.
      if (!this.canSend() && super.smsMode && !this.isTextEmpty()) {
         shown = "**********";
      } else if (!this.canSend()) {
         shown = "";
         int maxWidth = innerWidth;
         String fullText = this.getText();
         int usedWidth = 0;

         for(int i = 0; i < this.text.length(); ++i) {
            int charWidth = Resources.font.substringWidth(fullText, i, 1);
            if (usedWidth + charWidth > maxWidth) {
               break;
            }

            shown = shown + fullText.charAt(i);
            usedWidth += charWidth;
         }
      } else {
         shown = this.maskText(this.substring(this.firstVisible, this.lastVisible), this.mode - this.firstVisible);
      }

      graphics.drawString(shown, super.positionX + textOffset, boxY + Resources.padding + Resources.textBaselineOffset, Graphics.TOP | Graphics.LEFT);
      if (this.focused && this.canSend() && this.autoSend) {
         // The cursor x-position is the width of the masked characters from firstVisible up to the
         // cursor, so it lines up with the drawn string.
         String beforeCursor = this.maskText(this.substring(this.firstVisible, this.mode), this.mode - this.firstVisible);
         int cursorX = super.positionX + textOffset + graphics.getFont().stringWidth(beforeCursor);
         int cursorY = boxY + Resources.padding;
         graphics.drawLine(cursorX, cursorY, cursorX, cursorY + Resources.font.getHeight());
      }

      this.restoreClip(graphics);
   }

   /**
    * Rejects a key code that does not match the last pressed one and logs it. For digit keys in
    * multi-tap mode with a character under the cursor, it passes the key again up to that key's
    * character count, stopping with true once the character under the cursor is a digit. It
    * returns false when no digit is reached.
    */
   public boolean handleKeyRelease(int keyCode) {
      if (keyCode != this.lastKeyCode) {
         DebugLog.logEvent("Emulator error: keyRepeated bug", 16);
         return false;
      } else if (this.canSend()) {
         if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && !this.isFullKeyboardMode() && super.mode >= 0) {
            for(int i = 0; i < super.keyMaps[super.keyMapIndex].getLength(keyCode - Canvas.KEY_NUM0); ++i) {
               if (super.text.charAt(super.mode) >= '0' && super.text.charAt(super.mode) <= '9') {
                  return true;
               }

               // Resetting lastKeyTime makes each repeated dispatch count as a fast tap of the
               // same key.
               super.lastKeyTime = System.currentTimeMillis();
               this.handleKey(keyCode);
            }

            return false;
         } else {
            return this.handleKey(keyCode);
         }
      } else {
         return false;
      }
   }
}
