/*
 * Supplies community logos and selection handling to a Carousel2, and attaches an overlay carousel
 * when the DisplayOverlayCarousel property (default true) allows it. Logos load once for the
 * class, two per community. activateItem switches the active community and pushes its screen.
 * setData moves focus or resyncs the selection on the active screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CarouselOverlay implements ImageSource {

    private Carousel2 listener;
    private static Image[] logoImages;
    private Carousel2 overlay;

    static {
        // Two slots per community: index 2i holds the inactive logo and 2i+1 the active one, so
        // community 3 uses 6 and 7.
        logoImages = new Image[Config.getCommunityCount() << 1];
        for (int i = 0; i < Config.getCommunityCount(); i++) {
            logoImages[i << 1] = Resources.loadImage(i, "ISP_logo_01.png");
            logoImages[(i << 1) + 1] = Resources.loadImage(i, "ISP_logo_02.png");
        }
    }

    public final void setListener(Carousel2 listener) {
        this.listener = listener;
        if (Config.getBooleanProperty("DisplayOverlayCarousel",
                true)) {
            // The overlay is built once and reused on later setListener calls.
            if (overlay == null) {
                overlay = new Carousel2(
                        new NavigationPanel(this, true));
            }
            listener.addOverlay(overlay);
        }
        listener.setSelectedIndex(AppController.getInstance()
                .getActiveCommunity());
    }

    public final int getCount() {
        return Config.getCommunityCount();
    }

    public final boolean activateItem(int pos) {
        // The sign of the offset picks the push direction argument: moving from 0 to 2 gives diff
        // 2 and passes 1, while a lower index passes 2. Selecting the current community does
        // nothing and returns false.
        int diff = pos - AppController.getInstance().getActiveCommunity();
        if (diff != 0) {

            AppController.getInstance().setActiveCommunity(pos);

            AppController.getInstance().pushActiveScreen(pos,
                    diff > 0 ? 1 : 2);
            return true;
        }
        return false;
    }

    public final void setData(final Object data) {

        UiNode activeScreen = GameCanvas
                .getInstance().getActiveScreen();
        if (activeScreen == null
                || !(this.listener.getRoot()).equals(activeScreen.container)) {
            return;
        }

        // Reference comparison: only the "ON" literal itself matches, not an equal string built at
        // runtime.
        if (data == "ON") {
            if (listener.visible) {
                activeScreen.setFocus((Focusable) listener.getParent());
            }
        } else {
            listener.setSelectedIndex(AppController.getInstance()
                    .getActiveCommunity());
        }

        activeScreen.container.invalidate();

        GameCanvas.getInstance().repaint();
    }

    public final Image getImage(final int appId, boolean active) {

        return logoImages[(appId << 1) + (active ? 1 : 0)];

    }

    public final String getName(final int appId) {
        return null;
    }

    public final void load() {
    }

    public final boolean isReady() {
        return !AppController.getInstance().isExiting();
    }

    public final void reset() {
    }

    public final int getItemWidth() {
        return 31;
    }

    public final int getFlags() {
        return 24;
    }

    public final int getItemHeight() {
        return 27;
    }

}
