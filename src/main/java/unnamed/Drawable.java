/*
 * Abstract drawing element that reports a preferred size and draws itself into a given rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {
    
    
    public abstract int getPreferredWidth();
    public abstract int getPreferredHeight();
    
    public abstract void draw(Graphics g, int x, int y, int width, int height);

}
