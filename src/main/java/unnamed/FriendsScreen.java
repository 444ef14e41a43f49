/*
 * Builds a friends screen from two groups of items. An overlay carousel holds the action control,
 * a status bar and a header. A secondary bar holds a text block and, in mode 1, icon/label rows
 * parsed from a '#'-separated string. Focus goes back to the overlay when a selection event
 * arrives. getHeader and getFooter return the action controls only when the screen was built with
 * actions.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import ui.Main;

public final class FriendsScreen extends CarouselScreen {

    private boolean hasActions = false;
    private int mode;

    public FriendsScreen(int componentId, String title, String text,
            Command2 backCommand, boolean hasActions) {
        // Delegates with mode 0, so the text is shown as it is and is not parsed into fields.
        this(componentId, title, text, backCommand, hasActions, 0);
    }

    public FriendsScreen(int componentId, String title, String text,
            Command2 backCommand, boolean hasActions, int mode) {
        super(componentId, backCommand);
        this.mode = mode;
        this.hasActions = hasActions;

        // A null slot means that part is absent: there is no action item without hasActions, no
        // status bar unless displayHeaderBar is set, and no header before login.
        this.overlayCarousel.setChildren(
                new Item[]{
                    hasActions ? (displayOverlayCarousel ? AppController.getInstance().getCarousel() : AppController.getInstance().getMenu()) : null,
                    displayHeaderBar ? new StatusItem(componentId) : null,
                    DownloadManager.isPreLogin() ? null : new Header(componentId, title)});

        Item[] items = null;
        TextBlock textBlock = new TextBlock(componentId);
        textBlock.setFont(Resources.titleFont);
        int itemCount = 1;
        KeyValueItem[] pairItems = null;
        textBlock.focusable = true;
        textBlock.selectable = true;

        // Mode 1: text holds '#'-separated fields, a heading followed by icon/label pairs
        if (this.mode == 1) {
            textBlock.setText(TextUtil.getField(text, '#', 1));
            // The '$' count sets the item total: one heading plus itemCount - 1 icon/label pairs.
            itemCount = TextUtil.countSeparated(text, '$');

            pairItems = new KeyValueItem[itemCount - 1];
            for (int i = 0; i < pairItems.length; i++) {
                // Pair i reads its image from field 2+2i and its label from field 3+2i. For
                // example, i=0 uses fields 2 and 3, and i=1 uses fields 4 and 5.
                String label = TextUtil.getField(text, '#', 3 + 2 * i).trim();
                String imageName = TextUtil.getField(text, '#', 2 + 2 * i);

                // Drops the first character of the image field before the file name is built.
                imageName = imageName.substring(1, imageName.length());
                Image image = null;
                // These two names load with a plain ".png" suffix. Any other name gets "_02.png",
                // so a field "xicon" becomes "icon_02.png".
                if (Main.equalsIgnoreCase(imageName, "blocked_friend")
                        || Main.equalsIgnoreCase(imageName, "conversations")) {
                    imageName = imageName + ".png";
                } else {
                    imageName = imageName + "_02.png";
                }

                image = Resources.loadImage(componentId, imageName);
                pairItems[i] = new KeyValueItem(componentId, label, image, 8);
            }
        } else {
            textBlock.setText(text);
        }

        secondaryBar.setValue(textBlock.getLineHeight());
        // In any other mode itemCount stays 1, so only the text block is shown.
        items = new Item[itemCount];
        items[0] = textBlock;
        // Copies the pairs in order after the text block, so items[i] holds pairItems[i - 1].
        if (this.mode == 1) {
            for (int i = 1; i < items.length; i++) {
                items[i] = pairItems[i - 1];
            }
        }

        secondaryBar.setChildren(items);
        secondaryBar.attachTo(new CarouselItem(componentId, 3));

    }

    @Override
    public final void onStateChanged(UiNode source, boolean selected, int eventId) {
        // Reacts only when the event reports a selection and its id is 0 or 1. It then refocuses
        // the overlay and invalidates the container so it repaints.
        if (selected && (eventId == 0 || eventId == 1)) {
            setFocus(overlayCarousel);
            container.invalidate();
        }
    }

    public final KeyHandler getHeader() {
        if (hasActions) {
            // The cast gives both branches of the conditional one common type, KeyHandler.
            return displayOverlayCarousel ? (KeyHandler) AppController.getInstance().getCarousel() : AppController.getInstance().getMenu();
        } else {
            return null;
        }
    }

    public final Carousel2 getFooter() {
        if (hasActions) {
            // Only the carousel variant supplies a footer; when the menu is used, this returns
            // null.
            return displayOverlayCarousel ? AppController.getInstance().getCarousel().getSessionScreen() : null;
        }
        return null;
    }
}
