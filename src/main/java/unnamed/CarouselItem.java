/*
 * Turns a colour key and a style code into a background for an item. apply sets a fill colour and,
 * for most styles, a ScrollBarItem painter, and for style 3 it also pads the item horizontally.
 * paintBackground only fills if apply chose a filled style (1 to 7), and it draws inside the given
 * rectangle with the earlier clip restored afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarouselItem {
	public static final int DEFAULT_COLOR = Resources.DARK_GREY;
	private int style;
	private int color;
	private int fillColor;
	private boolean filled;
	public Drawable painter;
	
	public CarouselItem(int color, int style) {
		this.color = color;
		this.style = style;
	}
	
	/**
	 * Styles 1 to 3 fill with the colour resolved from the key, 1 and 3 also get a scroll bar in
	 * that colour, and 4 to 7 ignore the key for the fill.
	 */
	public final void apply(Item item) {
		if (style == 1 || style == 2 || style ==
																																 3) {
			filled = true;
			fillColor = Resources.getColor(color, 0);
		}
		if (style == 1 || style ==
																						 3) {
			painter = new ScrollBarItem(color);
		}
		if (style == 3) {
			item.setPadding(Resources.PADDING, 0, Resources.PADDING, 0);
		}
		if (style == 4 || style == 5) {
			filled = true;
			fillColor = 0xffffff;
			painter = new ScrollBarItem(-1);
		}
		if (style == 6) {
			filled = true;
			fillColor = 0xffffff;
			painter = new ScrollBarItem();
			((ScrollBarItem) painter).color = DEFAULT_COLOR;
		}
		if (style == 7) {
			filled = true;
			fillColor = Resources.getColor(-1, 0);
			painter = new ScrollBarItem(-1);
		}
	}
	
	public final void paintBackground(Graphics g, int x, int y, int width, int height) {
		// clipRect intersects with the current clip, so the fill stays inside both rectangles, and
		// restoring the saved clip keeps it from limiting later drawing.
		int[] savedClip = GameCanvas.saveClip(g);
		g.clipRect(x, y, width, height);
		if (filled) {
			g.setColor(fillColor);
			g.fillRect(x, y, width, height);
		}
		GameCanvas.restoreClip(g, savedClip);
	}
}
