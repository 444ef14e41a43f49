/*
 * Base for items that show an optional text block above content drawn by a subclass. Empty text
 * leaves hasText false, and then height, width, invalidate and paint all skip the block. The block
 * is created on the first non-empty text and reused after that. The height sums the top and bottom
 * paddings, the subclass content height and, when there is text, the block height plus a gap.
 * paint places the block at the top and passes the y just below it to drawContent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextItem extends Item {
  protected TextBlock textBlock;
  private int communityId;
  protected boolean hasText;

  public TextItem(int communityId, String text) {
    this.communityId = communityId;
    setText(text);
    focusable = true;
  }

  public final void setText(String text) {
    // Setting empty text keeps the old block and its old text but hides it by clearing hasText.
    if (TextUtil.isNonEmpty(text)) {
      if (textBlock == null) {
        textBlock = createTextBlock(communityId);
      }
      textBlock.setText(text);
      hasText = true;
    } else {
      hasText = false;
    }
  }

  public static TextBlock createTextBlock(int communityId) {
    TextBlock textBlock;
    (textBlock = new TextBlock(communityId)).setFont(Resources.bodyFont);
    // Being focusable makes the block's invalidate grow its height to fit all of its lines.
    textBlock.focusable = true;
    textBlock.setTextColor(Resources.getColor(communityId, 1));
    return textBlock;
  }

  public final int getHeight() {
    int height = Resources.topPadding[0] + padTop + getContentHeightOf() +
        Resources.bottomPadding[0] + padBottom;
    if (hasText) {
      height += textBlock.getHeight() + Resources.textGap;
    }
    return height;
  }

  public abstract int getContentHeightOf();

  public final void setWidth(int width) {
    super.setWidth(width);
    if (hasText) {
      textBlock.setWidth(width);
    }
    // Subclasses are given the width after the text block has been resized.
    updateWidth(width);
  }

  public abstract void updateWidth(int width);

  public final void invalidate() {
    if (hasText) {
      textBlock.invalidate();
    }
    updateView();
  }

  public abstract void updateView();

  public final void paint(Graphics graphics) {
    int currentXOffset = positionX;
    int currentYOffset = positionY + (Resources.topPadding[0] + padTop);
    if (hasText) {
      textBlock.setLocation(currentXOffset, currentYOffset);
      textBlock.paint(graphics);
      currentYOffset += textBlock.getHeight() + Resources.textGap;
    }
    drawContent(graphics, currentXOffset, currentYOffset);
  }

  public abstract void drawContent(Graphics graphics, int x, int y);
}
