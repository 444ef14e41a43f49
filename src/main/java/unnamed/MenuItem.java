/*
 * Paints a focusable text menu entry with optional left and right icons and runs its task when
 * triggered. Focus draws a selection background and, if the text overflows, registers a scrolling
 * effect that setFocused removes when focus is lost. handleKey runs the task only for the arrow
 * key that matches a single icon flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MenuItem extends Label implements Triggerable, KeyHandler {
  
  /**
   * @link aggregation
   * @clientCardinality 1
   * @supplierCardinality 1
   */
  private Task task;

  /**
   * Bit 1 draws the left icon and bit 2 the right one; both may be set.
   */
  public int iconFlags;
  int index;

  public MenuItem(Task task, String label) {
    this(task, label, -1, 0);
  }

  public MenuItem(Task task, String label, int index) {
    this(task, label, index, 0);
  }

  public MenuItem(Task task, String label, int index, int iconFlags) {
    this.task = task;
    this.iconFlags = iconFlags;
    this.index = index;
    setText(label);
    focusable = true;
    visible = true;
  }
  
  public final void paint(Graphics g) {
    paintText(g, 0);
  }
  
  public final void paintText(Graphics g, int alignment) {
    setScrolling(this.focused);
    if (this.focused) {
      g.setColor(Resources.selectionColor);
      g.fillRect(positionX, positionY, this.width, this.height);
    }
    super.paintText(g, alignment);
    if (this.iconFlags != 0) {
      g.setColor(0);
      // Icons are centred vertically in the row and horizontally within a slot at each edge.
      int iconBaseY = this.positionY + (getHeight() - Resources.iconHeight) / 2;
      if ((this.iconFlags & 1) != 0) {
        BorderPainter.drawRectRows(g, this.positionX + (Resources.iconSlotWidth - Resources.iconWidth) / 2, iconBaseY, Resources.leftIcon);
      }
      if ((this.iconFlags & 2) != 0) {
        BorderPainter.drawRectRows(g, (this.positionX + this.width) - (Resources.iconSlotWidth - Resources.iconWidth) / 2 - Resources.iconWidth, iconBaseY, Resources.rightIcon);
      }
    }
    if (!this.focused || !isOverflowing())
      return;
    // Registered on every focused paint while the text overflows.
    GameCanvas.getInstance().addEffect(50, this);
  }
  
  public final void setFocused(boolean focused) {
    super.setFocused(focused);
    if (!focused)
      GameCanvas.getInstance().removeEffect(this);
  }
  
  public boolean execute() {
    return Task.dispatch(task);
  }
  
  public final boolean handleKey(int key) {
    // The checks compare the whole value, so an item with both flags (3) answers no key.
    return ((this.iconFlags == 1 && key == 2) || (this.iconFlags == 2 && key == 3)) && execute();
  }
  
  public final boolean handleKeyRelease(int key) {
    return false;
  }
}
