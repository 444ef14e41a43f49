package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One line of text on a filled strip, shown as a screen title under the status bar. Text that
 * does not fit is cut with "..." by Label.
 */
public final class Header extends Label {
    /** fill colour behind the text; -1 leaves the background unpainted */
    private int background = -1;

    /**
     * Black text on no background.
     */
    public Header(String text) {
        setFont(Resources.defaultFont);
        // The same padding on all four sides.
        setPadding(Resources.padding, Resources.padding, Resources.padding, Resources.padding);
        setText(text);
        visible = true;
        focusable = true;
    }

    /**
     * White text on the community's highlight colour.
     */
    public Header(int communityId, String text) {
        this(text);
        // The fill comes from the community's colour table, and the text is made white to show on
        // it.
        background = Resources.getColor(communityId, 1);
        setTextColor(0xffffff);
    }

    public final void setBackgroundColor(int color) {
        background = color;
    }

    /**
     * The same padding on the left and right, and the same above and below.
     */
    public final void setPadding(int horizontal, int vertical) {
        setPadding(horizontal, vertical, horizontal, vertical);
        clipped = true;
    }

    /**
     * A focusable header takes its height from the font and padding; otherwise from setHeight.
     */
    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
        clipped = true;
    }

    public final int getHeight() {
        // Always the preferred height, so the layout and the strip filled in paint have the same
        // height.
        return getPreferredHeight();
    }

    public final void paint(Graphics g) {
        // -1 means no fill, so white must be given as 0xffffff, not -1.
        if (background != -1) {
            g.setColor(background);
            // The fill is drawn before the text, so the text lands on top of it.
            g.fillRect(positionX, positionY, width, getPreferredHeight());
        }
        super.paint(g);
    }
}
