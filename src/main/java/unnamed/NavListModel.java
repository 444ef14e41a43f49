/*
 * Adapts a ContactCarousel for a Carousel2. Each history entry of the model becomes one item, and
 * one extra item for the buddy list follows them. The methods compare index with getHistoryCount
 * to tell the extra item from model items and hand the rest to the model. setListener must be
 * called before load, which pushes the model's restored selection to the listener.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class NavListModel implements ImageSource
{
    /**
     * Six shared images, loaded once. The last two belong to the extra item: index 4 when it is
     * selected and index 5 when it is not.
     */
    private static Image[] icons;
    private Carousel2 listener;
    private ContactCarousel model;
    private boolean visible;
    
    public NavListModel(final ContactCarousel model, final boolean b) {
        this.model = model;
        this.visible = true;
        if (NavListModel.icons == null) {
            NavListModel.icons = new Image[] { Resources.loadImage("Lat_nav_unread_chat_02.png"), Resources.loadImage("Lat_nav_unread_chat_01.png"), Resources.loadImage("Lat_nav_open_chat_02.png"), Resources.loadImage("Lat_nav_open_chat_01.png"), Resources.loadImage("Lat_nav_BL_02.png"), Resources.loadImage("Lat_nav_BL_01.png") };
        }
    }
    
    public final void setListener(final Carousel2 listener) {
        this.listener = listener;
    }
    
    public final int getCount() {
        // One more than the history count for the trailing entry; 3 history entries give 4 items.
        return this.model.getHistoryCount() + 1;
    }
    
    public final boolean activateItem(final int index) {
        // The extra item switches the active screen to 5 and shows it with 1 instead of asking the
        // model.
        if (index == this.model.getHistoryCount()) {
            AppController.getInstance().replaceActiveScreen(5);
            AppController.getInstance().showActiveScreen(1);
            return true;
        }
        return this.model.activateItem(index);
    }
    
    public final void setData(final Object o) {
    }
    
    public final void load() {
        this.model.restoreSelection();
        this.listener.setSelectedIndex(this.model.getSelectedIndex());
    }
    
    public final void reset() {
    }
    
    public final boolean isReady() {
        return !this.model.isEmpty();
    }
    
    public final int getFlags() {
        // visible is set only to true, so this returns 1 | 4 | 8 = 13.
        return (this.visible ? 1 : 0) | 4 | 0x8;
    }
    
    public final Image getImage(final int index, final boolean selected) {
        // the extra last entry uses the two trailing icons
        if (index == this.model.getHistoryCount()) {
            // selected picks the second-last icon, otherwise the last one.
            return NavListModel.icons[NavListModel.icons.length - 2 + (selected ? 0 : 1)];
        }
        // Model items use whichever icon index the model picks for that item and selection state.
        return NavListModel.icons[this.model.getIconIndex(index, selected)];
    }
    
    public final int getItemWidth() {
        return 40;
    }
    
    public final int getItemHeight() {
        return 52;
    }
    
    public final String getName(final int index) {
        if (index == this.model.getHistoryCount()) {
            return Strings.get(Strings.BUDDY_LIST);
        }
        return this.model.getName(index);
    }
}
