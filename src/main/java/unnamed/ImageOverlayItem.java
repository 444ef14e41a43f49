/*
 * Draws the owner's current display image at the owner's x/y offsets and draws nothing when there
 * is no image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ImageOverlayItem extends Item {

    private final ImageViewer owner;

    ImageOverlayItem(ImageViewer owner) {
        this.owner = owner;
    }

    public final void paint(Graphics g) {
        if (ImageViewer.getDisplayImage(owner) != null) {
            g.drawImage(ImageViewer.getDisplayImage(owner), ImageViewer.getXOffset(owner), ImageViewer.getYOffset(owner), Graphics.TOP | Graphics.LEFT);
        }
    }
}
