/*
 * Draws a square box, with a check image when checked, beside a wrapped text label, and flips the
 * checked state each time it is triggered. The width given by the container is split between the
 * box, a gap and the label. The label's position is worked out again on every paint, relative to
 * the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckBoxItem extends Item implements Triggerable {

    private TextBlock labelItem;
    private boolean checked;

    /**
     * Border colors for the unfocused box; when focused, paint swaps in selectedColors, whose
     * first entry is the account's color at index 1 from Resources.
     */
    private int[] colors = new int[]{11053224, 16777215};
    private int[] selectedColors;

    /**
     * Loaded once at class initialization and shared by all check boxes.
     */
    private static Image checkImage = Resources.loadImage("checkmark.png");

    public CheckBoxItem(int accountIndex, boolean checked, String label) {

        this.checked = checked;
        labelItem = new TextBlock(accountIndex);
        labelItem.setFont(Resources.labelFont);
        labelItem.focusable = true;
        labelItem.setTextColor(0);
        labelItem.setText(label);

        focusable = true;
        selectedColors = new int[]{Resources.getColor(accountIndex, 1), 16777215};
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void setChecked(final boolean checked) {
        this.checked = checked;
    }

    public final boolean execute() {

        checked = !checked; // toggle
        // Always reports true after the toggle.
        return true;
    }

    public final int getPreferredHeight() {
        // The row is as tall as the box or the label, whichever is taller, plus padding; for
        // example box 16, label 30 and padding 2 + 2 give 34.
        return Resources.paddingTop + Math.max(Resources.boxSize, labelItem.getLineCountHeight()) + Resources.paddingBottom;
    }

    public final void setWidth(final int width) {

        super.setWidth(width);
        // The label gets what is left after the box and gap; for example width 200, box 16 and gap
        // 4 leave 180.
        labelItem.setWidth(width - Resources.boxSize - Resources.gap);
    }

    public final void invalidate() {
        labelItem.invalidate();
    }

    public final void paint(final Graphics g) {

        final int drawX = positionX;
        final int drawY = positionY + Resources.paddingTop;

        // Centers the first label line on the box whichever is taller; a taller line gives a
        // negative offset, which moves the label up.
        final int yOffset = (Resources.boxSize - labelItem.getLineHeight()) / 2;

        // Focus switches one border argument from 1 to 3 and swaps in the selected colors.
        BorderPainter.drawBorder(g, drawX, drawY, Resources.boxSize, Resources.boxSize, 3, focused ? 3 : 1, focused ? selectedColors : colors);

        if (checked) {
            g.drawImage(checkImage, drawX + (Resources.boxSize / 2), drawY + (Resources.boxSize / 2), Graphics.HCENTER | Graphics.VCENTER);
        }

        // The label is placed again on each paint, so moving the item needs no other call.
        labelItem.setLocation(drawX + Resources.boxSize + Resources.gap, drawY + yOffset);
        labelItem.paint(g);
    }
}
