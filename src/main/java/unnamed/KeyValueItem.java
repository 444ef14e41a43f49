/*
 * Item pairing a text block with an optional icon, which the style bits place at the left or right
 * edge. Sizes and positions depend on each other. setWidth narrows the label by the icon width, a
 * 3 pixel gap and the padding. setLocation centres the label vertically within getHeight, which
 * adds 4 pixels above and below the taller of label and icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyValueItem extends Item {
    
    private int flags;
    private TextBlock label;
    private Image icon;
    private int color;
    

    // style bits: 1 = highlighted label, 4 = icon on the right, 8 = icon on the left
    public KeyValueItem(int communityId, String text, Image icon, int style) {
        this.icon = icon;
        this.flags = style;
        label = new TextBlock(communityId);
        if ((style & 1) == 1) {
            label.setAlignment(1, 1);
            label.setTextColor(Resources.COLOR_PRIMARY);
            label.setBackgroundColor(Resources.getColor(communityId, 1));
        } else {
            label.setAlignment(0, 1);
            label.setTextColor(Resources.COLOR_SECONDARY);
        }
        label.focusable = true;
        label.setFont(Resources.defaultFont);
        label.setText(text);
        color = Resources.getColor(communityId, 0);
    }
    
    public final void setWidth(int w) {
        if (icon != null) {
            // Example: width 100, an icon 16 wide and padding of 2 on each side leave 100 - 16 - 3
            // - 4 = 77 for the label.
            label.setWidth(w - icon.getWidth() - 3 - padLeft - padRight);
        } else {
            label.setWidth(w - padLeft - padRight);
        }
        super.setWidth(w);
    }
    
    public final int getHeight() {
        int h = (icon != null)
                ? Math.max(label.getHeight(), icon.getHeight())
                : label.getHeight();
        // Example: label 14, icon 20, padTop and padBottom of 1 give 4 + 1 + 20 + 4 + 1 = 30.
        return 4 + padTop + h + 4 + padBottom;
    }
    
    public final void setLocation(int x, int y) {
        if ((flags & 8) == 8 && icon != null) {
            // With that height of 30 and a label of 14 at y = 0, the label sits at 0 + 4 + 1 + 15
            // - 7 = 13.
            label.setLocation(x + 3 + icon.getWidth(), y + 4 + padTop + getHeight() / 2 - label.getHeight() / 2);
        } else {
            label.setLocation(x, y + 4 + padTop + getHeight() / 2 - label.getHeight() / 2);
        }
        super.setLocation(x, y);
    }
    
    public final void paint(Graphics g) {
        g.setColor(color);
        // A zero height is filled from getHeight on the first paint.
        if (height == 0) {
            height = getHeight();
        }

        label.paint(g);
        
        if (icon != null) {
            // Bit 4 is checked first, so with both bits set the icon goes to the right.
            if ((flags & 4) == 4) {
                g.drawImage(icon, positionX + width, positionY + getHeight() / 2 + 4 + padTop, Graphics.RIGHT | Graphics.VCENTER);
            } else if ((flags & 8) == 8) {
                g.drawImage(icon, positionX, positionY + getHeight() / 2 + 4 + padTop, Graphics.LEFT | Graphics.VCENTER);
            }
        }
        super.paint(g);
    }
    
    public final void invalidate() {
        // Only the label is invalidated; children set on this item are not.
        label.invalidate();
    }

}
