/*
 * Draws a vertical scroll thumb against the right edge of the given width, in a colour taken per
 * community in the constructor. It paints a top cap and a bottom cap, and fills a body between
 * them when there is room.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBarItem extends Drawable {
    int color;

    /**
     * Leaves color at 0.
     */
    public ScrollBarItem() {
    }

    public ScrollBarItem(int communityId) {
        this.color = Resources.getColor(communityId, 1);
    }

    public final int getPreferredWidth() {
	return Resources.THUMB_WIDTH;
    }

    public final int getPreferredHeight() {
	return Resources.THUMB_MIN_HEIGHT;
    }

    public final void draw(Graphics g, int w, int y, int top, int height) {
	final int x = w - Resources.THUMB_WIDTH;

	g.setColor(color);
	BorderPainter.drawRectRows(g, x, y + top, Resources.TOP_CAP);
	BorderPainter.drawRectRows(g, x, y + top + height - Resources.CAP_HEIGHT,
		Resources.BOTTOM_CAP);
	// The body is drawn only when height exceeds two caps; with a cap height of 3 and height 10,
	// it starts 3 pixels below the top and is 4 pixels tall.
	if (height > Resources.CAP_HEIGHT << 1) {
	    g.fillRect(x, y + top + Resources.CAP_HEIGHT, Resources.THUMB_WIDTH, height
		    - (Resources.CAP_HEIGHT << 1));
	}
    }
}
