package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Holds text, font and placement values only. textColor and the alignments default to 0.
 */
public class LabelItem extends Item {
    protected Font font;
    protected String text;
    protected int textColor = 0;
    protected int alignX = 0;
    protected int alignY = 0;

    public void setFont(Font font) {
        this.font = font;
    }

    public void setText(String text) {
        this.text = text;
    }

    public final void setTextColor(int color) {
        this.textColor = color;
    }

    public final void setAlignment(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
    }

    /**
     * Sets the horizontal alignment only: 1 centres and 2 right-aligns.
     */
    public final void setAlignment(int alignX) {
        this.alignX = alignX;
    }

    public final String getText() {
        return this.text;
    }
}
