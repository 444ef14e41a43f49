package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Holds text, font and placement values only. anchor and the offsets default to 0.
 */
public class LabelItem extends Item {
    protected Font font;
    protected String text;
    protected int anchor = 0;
    protected int offsetX = 0;
    protected int offsetY = 0;

    public void setFont(Font var1) {
        this.font = var1;
    }

    public void setText(String var1) {
        this.text = var1;
    }

    public final void setAnchor(int var1) {
        this.anchor = var1;
    }

    public final void setOffset(int var1, int var2) {
        this.offsetX = var1;
        this.offsetY = var2;
    }

    /**
     * Sets the horizontal alignment only: 1 centres and 2 right-aligns.
     */
    public final void setAlignment(int var1) {
        this.offsetX = var1;
    }

    public final String getText() {
        return this.text;
    }
}
