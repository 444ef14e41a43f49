/*
 * Lays out text with TextUtil.wrapText into lines of typed ranges: plain text, emoticons and two
 * link kinds. It then paints the lines in view with horizontal alignment, an optional background
 * fill and an optional icon on top. invalidate drives the layout: a focusable block grows to fit
 * every line, while a fixed-height block keeps its height and works out which lines fall inside it
 * and how far to shift them vertically. Link ranges get link indices so that keys 4 and 5 can step
 * a selection, which paint highlights and getSelectedText turns back into a substring. A private
 * lock keeps setText, paint and getSelectedText from overlapping.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paragraph of <code>String</code> data to be
 * interactively <code>rendered</code>.
 */
public final class TextBlock extends LabelItem implements Focusable {
  /**
   * The font height, or, when layout runs in link mode, the taller of the font height and the
   * tallest cell.
   */
  private int lineHeight;
  private int contentHeight;
  /**
   * firstLine and lastLine bound, inclusively, the lines that paint draws.
   */
  private int firstLine;
  private int lastLine;

  private int totalWidth = 0;

  /**
   * The laid-out ranges of the text, one array per line.
   */
  private TextRange[][] lines;
  private Object lock;
  private int lineCount;
  private boolean wrap;
  /**
   * Pixel shift applied to firstLine when painting: negative when the view starts inside a line,
   * positive when short text is centred or bottom-aligned.
   */
  private int lineShift;
  private int scrollY;
  private boolean overflows;
  private int communityId;

  /**
   * Either flag makes layoutText treat the text as marked up, parsing links and taking the line
   * height from the cells.
   */
  public boolean selectable = false;
  public boolean linksEnabled = false;

  private int linkCount = 0;
  /**
   * -1 means no link is chosen; otherwise the value lies in 0..linkCount-1.
   */
  private int selectedLink = -1;

  /** fill colour behind the block; -1 leaves the background unpainted */
  private int background = -1;

  /** image drawn centred above the text, or null */
  private Image icon;

  {
    this.lock = new Object();
    this.wrap = true;
  }

  /**
   * Creates a text block for the given community.
   */
  public TextBlock(int communityId) {
    this.communityId = communityId;
  }

  /**
   * Drops the layout under the lock, so paint never pairs new text with old lines; nothing is
   * drawn until invalidate lays the text out again.
   */
  public final void setText(String text) {
    synchronized (lock) {
      super.setText(text);
      lines = null;
    }
  }

  public final void setFont(Font font) {
    super.setFont(font);
    // layoutText overwrites this when it lays out in link mode.
    lineHeight = font.getHeight();
  }

  public final void setBackgroundColor(int color) {
    background = color;
  }

  public final void setIcon(Image icon) {
    this.icon = icon;
  }

  /**
   * Height of all laid-out lines of this <code>TextBlock</code>.
   */
  public final int getLineCountHeight() {
    return contentHeight;
  }

  /**
   * Scans only the visible lines for ranges of the selected link and joins consecutive ones, such
   * as a link split across lines, from the first begin to the last end. A range of a different
   * link after a match ends the search. Returns null when there is no selection, no layout or no
   * match.
   */
  public final String getSelectedText() {
    if (selectedLink < 0 || selectedLink > linkCount - 1) {
      return null;
    }
    synchronized (lock) {
      int begin = 0, end = 0;
      boolean started = false;
      if (text != null && lines != null) {
        for (int line = firstLine; line <= lastLine; line++) {
          for (int element = 0; element < lines[line].length; element++) {
            TextRange range = lines[line][element];
            if (TextRange.isLink(range.kind)) {
              if (range.linkIndex == selectedLink) {
                if (!started) {
                  begin = range.beginIndex;
                  end = range.endIndex;
                  started = true;
                } else {
                  end = range.endIndex;
                }
              } else if (started) {
                return text.substring(begin, end);
              }
            }
          }
        }
        if (started) {
          return text.substring(begin, end);
        }
      }
    }
    return null;
  }

  public final void invalidate() {
    // Text width inside the horizontal padding.
    minWidth = width - padLeft - padRight;
    if (focusable) {
      layoutText(text, selectable | linksEnabled);
      // Example: 4 lines of 14 px with top and bottom padding of 2 give minHeight 56 and height
      // 60, plus the icon height if there is one.
      contentHeight = minHeight = lineCount * lineHeight;
      height = minHeight + padTop + padBottom;
      if (icon != null) {
        height += icon.getHeight();
      }
      firstLine = 0;
      lastLine = lineCount - 1;
      lineShift = 0;
    } else {
      // A fixed-height block keeps its height and derives the inner space from it.
      minHeight = height - padTop - padBottom;
      if (text != null && minWidth > 0) {
        layoutText(text, selectable | linksEnabled);
        int scrollTop = 0;
        contentHeight = lineCount * lineHeight;
        overflows = contentHeight > minHeight;
        if (!wrap) {
          scrollY = 0;
        } else if (!overflows) {
          scrollY = 0;
          // When the text fits, alignY 1 or 2 makes scrollTop negative, which pushes the text
          // down. For example, contentHeight 28 centred in minHeight 50 gives scrollTop -11, so
          // lineAt returns 0 and lineShift becomes +11.
          switch (alignY) {
          case 1:
            scrollTop = (contentHeight - minHeight) / 2;
            break;
          case 2:
            scrollTop = contentHeight - minHeight;
            break;
          }
        } else {
          scrollTop = TextUtil.clamp(0, 0, contentHeight - minHeight);
          scrollY = scrollTop;
        }
        // Example: lineHeight 14, scrollTop 0 and minHeight 50 make the lines in view 0 to 49 / 14
        // = 3.
        firstLine = lineAt(scrollTop);
        lastLine = lineAt(scrollTop + minHeight - 1);
        lineShift = firstLine * lineHeight - scrollTop;
      }
    }
  }

  public final void paint(Graphics graphics) {
    synchronized (lock) {
      if (background != -1) {
        graphics.setColor(background);
        graphics.fillRect(positionX, positionY, width, height);
      }
      if (icon != null) {
        graphics.drawImage(icon, positionX + width / 2, positionY + padTop, Graphics.TOP | Graphics.HCENTER);
      }
      if (text != null && lines != null && minWidth > 0) {
        int left = positionX + padLeft;
        int top = positionY + padTop + (icon != null ? icon.getHeight() : 0);
        saveClip(graphics);
        graphics.clipRect(left, top, minWidth, minHeight);
        // viewTop sits one line above the clip, so a line that starts just above it still draws
        // its lower part.
        int viewTop = clipY - lineHeight;
        int viewBottom = clipY + clipHeight;
        graphics.setColor(textColor);
        graphics.setFont(font);
        int lineY = top + lineShift;
        int colX = left;

        for (int line = firstLine; line <= lastLine; line++) {
          // 1 centres the line, 2 aligns it to the right
          if (alignX == 1 || alignX == 2) {
            int widthSum = 0;
            for (int w = 0; w < lines[line].length; w++) {
              widthSum += lines[line][w].width;
            }
            if (alignX == 1) {
              // Example: with minWidth 100 and ranges totalling 60, colX moves by 20 when centred
              // and by 40 when right-aligned.
              colX += (minWidth - widthSum) / 2;
            } else if (alignX == 2) {
              colX += minWidth - widthSum;
            }
          }
          for (int w = 0; w < lines[line].length; w++) {
            TextRange range = lines[line][w];
            // Lines outside the clip are not drawn, but colX still advances past each of their
            // ranges.
            if (lineY >= viewTop && lineY <= viewBottom) {
              drawElement(graphics, text, colX, lineY + Resources.lineGap, range);
            }
            colX += range.width;
          }
          lineY += lineHeight;
          colX = left;
        }
        restoreClip(graphics);
      }
    }
  }

  /**
   * Maps a pixel offset to a line index clamped to 0..lineCount-1; for example, 30 with lineHeight
   * 14 gives 2.
   */
  private int lineAt(int yOffset) {
    if (yOffset <= 0) {
      return 0;
    }
    else if (yOffset >= lineCount * lineHeight) {
      return lineCount - 1;
    } else {
      return yOffset / lineHeight;
    }
  }

  /**
   * Draws one range by its kind. Kind 1 is plain text. Kind 2 is an emoticon image, with its text
   * drawn instead when there is no image. Kinds 3 and 4 are link text: kind 3 underlines only the
   * selected link, while kind 4 fills the selected link's box and underlines the others whenever
   * links are on. Exceptions, such as ranges that no longer fit the string, are logged instead of
   * thrown.
   */
  private void drawElement(
      Graphics graphics,
      String text,
      int xOffset,
      int yOffset,
      TextRange range) {
    try {
      switch (range.kind) {
      case 1:
        graphics.setColor(textColor);
        graphics.drawSubstring(text, range.beginIndex,
            range.endIndex - range.beginIndex, xOffset,
            yOffset, Graphics.LEFT | Graphics.TOP);
        break;
      case 2:
        EmoticonSet cache = EmoticonSet.getInstance(communityId);
        Image image;
        if ((image = cache.getEmoticonImage(text, range.beginIndex, range.endIndex)) != null) {
          // Centres the image on the font height: font 16 and image 12 give a drop of (16 - 12 +
          // 1) / 2 = 2 px, and an image at least as tall as the font gets a drop of 0.
          graphics.drawImage(image, xOffset,
              yOffset + (Math.max(graphics.getFont().getHeight(),
              image.getHeight()) - image.getHeight() + 1) / 2,
              Graphics.TOP | Graphics.LEFT);
        } else {
          graphics.setColor(textColor);
          graphics.drawSubstring(text,
              range.beginIndex, range.endIndex - range.beginIndex,
              xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 3:
        if (linksEnabled && super.focused && range.linkIndex == selectedLink) {
          graphics.setColor(0, 0, 255);
          int underlineY = yOffset + graphics.getFont().getBaselinePosition() + 1;
          graphics.drawLine(xOffset, underlineY, xOffset + range.width, underlineY);
        } else {
          graphics.setColor(textColor);
        }
        graphics.drawSubstring(text, range.beginIndex,
            range.endIndex - range.beginIndex, xOffset,
            yOffset, Graphics.TOP | Graphics.LEFT);
        break;
      case 4:
        if (linksEnabled && super.focused && range.linkIndex == selectedLink) {
          graphics.setColor(0, 255, 255);
          graphics.fillRect(xOffset, yOffset, range.width, range.height);
          graphics.setColor(0, 0, 255);
        } else if (linksEnabled) {
          graphics.setColor(0, 0, 255);
          int underlineY = yOffset + graphics.getFont().getBaselinePosition() + 1;
          graphics.drawLine(xOffset, underlineY, xOffset + range.width, underlineY);
        } else {
          graphics.setColor(textColor);
        }
        graphics.drawSubstring(text,
            range.beginIndex, range.endIndex - range.beginIndex,
            xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
        break;
      }
    } catch (Exception e) {
      DebugLog.logError("drawElement", e, "probably because the text changed and we're trying to draw the previous text...");
    }
  }
  public final int getLineHeight() {
    return lineHeight;
  }

  private void layoutText(String text, boolean html) {
    // Empty text leaves lines, lineCount and linkCount unchanged.
    if ("".equals(text)) {
      return;
    }
    int width = minWidth;
    lines = TextUtil.wrapText(communityId, text, font, width, html);
    if (lines != null) {
      // consecutive link ranges of the same type share one link index
      int link = -1, type = 0;
      for (int line = 0; line < lines.length; line++) {
        for (int w = 0; w < lines[line].length; w++) {
          int rangeType = lines[line][w].kind;
          if (TextRange.isLink(rangeType)) {
            // type also takes the kind of non-link ranges and carries over between lines. So kinds
            // 3,3,1,3 get link indices 0,0,1, and kinds 3,4 get 0,1.
            if (type != rangeType) {
              link++;
            }
            (lines[line][w]).linkIndex = link;
          }
          type = rangeType;
        }
      }
      // With no link ranges, link stays -1 and linkCount becomes 0.
      linkCount = link + 1;
      if (html) {
        lineHeight = Math.max(font.getHeight(),
            TextUtil.maxCellHeight(lines));
      } else {
        lineHeight = font.getHeight();
      }
      lineCount = lines.length;
    }
  }

  /**
   * Key 4 moves the selection forward and key 5 moves it back, within 0..linkCount-1. It returns
   * false at either end, for other keys and when links are off or there are none.
   */
  public final boolean handleKey(int key) {
    if (linksEnabled && linkCount > 0) {
      switch (key) {
      case 4:
        if (selectedLink < linkCount - 1) {
          selectedLink++;
          return true;
        }
        break;
      case 5:
        if (selectedLink > 0) {
          selectedLink--;
          return true;
        }
        break;
      }
    }
    return false;
  }
  public final boolean handleKeyRelease(int key) {
    return false;
  }

  public final boolean executeSelected() {
    return false;
  }

  /**
   * Besides answering, this puts the selection on the last link when any link exists.
   */
  public final boolean isFocusable() {
    if (linkCount > 0) {
      selectedLink = linkCount - 1;
      return true;
    }
    return false;
  }

  /**
   * Besides answering, this puts the selection on the first link when any link exists.
   */
  public final boolean isSelectable() {
    if (linkCount > 0) {
      selectedLink = 0;
      return true;
    }
    return false;
  }

  public final void deactivate() {
    selectedLink = -1;
  }

  public final void activate() {
    selectedLink = -1;
  }
}
