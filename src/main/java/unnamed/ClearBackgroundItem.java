/*
 * Clears a black rectangle as wide as the owner's body and as tall as its footer, then draws the
 * owner's display image, if it has one, at the owner's offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ClearBackgroundItem extends Item {

    private final ImageViewer owner;

    ClearBackgroundItem(ImageViewer owner) {
        this.owner = owner;
    }

    public final void paint(Graphics g) {
        g.setColor(0x0000);
        // The width and the height come from two different owner parts, so the cleared area always
        // starts at the top-left corner.
        g.fillRect(0, 0, ImageViewer.getBody(owner).getWidth(), ImageViewer.getFooter(owner).getHeight());
        if (ImageViewer.getDisplayImage(owner) != null) {
            g.drawImage(ImageViewer.getDisplayImage(owner), ImageViewer.getXOffset(owner), ImageViewer.getYOffset(owner), Graphics.TOP | Graphics.LEFT);
        }
    }
}
