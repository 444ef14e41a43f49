/*
 * Supplies images and names to a navigation carousel of communities plus one session slot. Both
 * caches are static and are loaded once, on first construction, for all instances. activateItem
 * opens the session screen from the extra slot, remembering the screen that session was on, and
 * restores that screen when the user returns to a community from the session slot; other picks go
 * to the owner.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavigationPanel implements ImageSource {
    private static Image[] navImages;
    private static String[] navLabels;

    private CarouselOverlay owner;
    private Carousel2 listener;
    private CarouselScreen pendingScreen;
    private boolean enabled;

    public NavigationPanel(CarouselOverlay owner, boolean enabledLabels) {
        this.owner = owner;
        enabled = true;

        NavigationPanel.loadNavImages();
        loadNavLabels();
    }

    private static void loadNavImages() {
        if (navImages == null) {
            // Each community has two images, normal and selected, and the conversation images
            // follow them: with 3 communities there are 8 entries, and the conversation pair sits
            // at 6 and 7.
            navImages = new Image[(Config.getCommunityCount() << 1) + 2];
            for (int c = 0; c < Config.getCommunityCount(); c++) {
                navImages[(c << 1)] = Resources.loadImage(c, "Lat_nav_BL_01.png");
                navImages[(c << 1) + 1] = Resources.loadImage(c, "Lat_nav_BL_02.png");
            }
            navImages[Config.getCommunityCount() << 1] = Resources.loadImage("Lat_nav_conversations_01.png");
            navImages[(Config.getCommunityCount() << 1) + 1] = Resources.loadImage("Lat_nav_conversations_02.png");
        }
    }

    private static void loadNavLabels() {
        if (navLabels == null) {
            // One label per community plus the session label at index getCommunityCount().
            navLabels = new String[(Config.getCommunityCount() + 1)];
            for (int c = 0; c < Config.getCommunityCount(); c++) {
                navLabels[c] = Strings.get(c, Strings.TITLE);
            }
            navLabels[Config.getCommunityCount()] = Strings.get(Strings.SESSION_LABEL);
        }
    }

    public final void setListener(Carousel2 listener) {
        this.listener = listener;
    }

    public final int getCount() {
        // The session slot is counted only while the user is signed in.
        return Config.getCommunityCount() + (AppController.getInstance().isSignedIn() ? 1 : 0);
    }

    public final boolean activateItem(int index) {
        if (index == Config.getCommunityCount()) {
            if (AppController.getInstance().isSignedIn())
            {
                CarouselScreen sessionScreen = AppController.getInstance().getSessionScreen();

                AppController.getInstance().setActiveCommunity(sessionScreen.screenId);

                pendingScreen = (CarouselScreen) AppController.getInstance().getScreen(sessionScreen.screenId);

                // If the previous screen is not a CarouselScreen, the cast fails before the
                // assignment, so pendingScreen keeps the dialog.
                if (pendingScreen instanceof OptionDialog) {
                    try {
                        pendingScreen = (CarouselScreen) AppController.getInstance().getPreviousScreen(sessionScreen.screenId);
                    } catch (ClassCastException e) {}
                }

                AppController.getInstance().setActiveScreen(sessionScreen);
                AppController.getInstance().showActiveScreen(1);
                return true;
            }
            return false;
        } else if (listener.getLastSelected() == Config.getCommunityCount()) {
            AppController.getInstance().setActiveScreen(pendingScreen);
            AppController.getInstance().setActiveCommunity(index);
            AppController.getInstance().showActiveScreen(2);
            return true;
        }

        return owner.activateItem(index);
    }

    public final void setData(Object data) {
    }

    public final void load() {
        listener.setSelectedIndex(AppController.getInstance().getActiveCommunity());
    }

    public final void reset() {
        pendingScreen = null;
    }

    public final boolean isReady() {
        return AppController.getInstance().isOverlayEnabled();
    }

    public final int getFlags() {
        // Bit 1 follows enabled, and bits 4 and 8 are always set.
        return (enabled ? 1 : 0) | 4 | 8;
    }

    public final Image getImage(int index, boolean selected) {
        // The slot is index*2 plus 1 when selected, so community 2 selected uses entry 5.
        return navImages[(index << 1) + (selected ? 1 : 0)];
    }

    public final int getItemWidth() {
        return 40;
    }

    public final int getItemHeight() {
        return 52;
    }

    public final String getName(int index) {
        return navLabels[index];
    }
}
