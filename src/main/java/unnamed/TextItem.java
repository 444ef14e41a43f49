package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class TextItem extends Item {
  protected TextBlock textBlock;
  private int itemIndex;
  protected boolean hasText;

  public TextItem(int itemIndex, String text) {
    this.itemIndex = itemIndex;
    setText(text);
    focusable = true;
  }

  public final void setText(String text) {
    if (TextUtil.isNonEmpty(text)) {
      if (textBlock == null) {
        textBlock = createTextBlock(itemIndex);
      }
      textBlock.setText(text);
      hasText = true;
    } else {
      hasText = false;
    }
  }

  public static TextBlock createTextBlock(int itemIndex) {
    TextBlock textBlock;
    (textBlock = new TextBlock(itemIndex)).setFont(Resources.bodyFont);
    textBlock.focusable = true;
    textBlock.setTextColor(Resources.getColor(itemIndex, 1));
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
    updateOffset(width);
  }

  public abstract void updateOffset(int x);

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
