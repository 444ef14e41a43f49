package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pop-up list of menu items standing on the soft key bar. Up and down move the selection, fire
 * or the OK soft key runs the selected item, and Cancel closes every open menu. Style 0 is a top
 * menu and takes overlay slot 2; style 1 is a sub-menu, takes slot 3 over its parent and leaves
 * the left quarter of the screen free. Both slots are the ones GameCanvas.clearOverlays empties.
 */
public final class Menu extends BaseScreen {
    private MenuItem[] items;
    private Carousel list;
    private int style;
    private int left;
    private int top;
    private int height;

    public Menu(MenuItem[] entries) {
        this(entries, 0, 0);
    }

    /**
     * Null entries stand for hidden items and are dropped. selectedIndex counts positions in
     * entries; a null there selects the next item shown.
     */
    public Menu(MenuItem[] entries, int selectedIndex, int style) {
        super(AppController.getActiveCommunity(), new Command2(SoftKey.okKey, SoftKey.cancelKey));
        this.style = style;

        int count = 0;
        int selected = 0;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                // Entries a, null, b with selectedIndex 2 give selected 1, which is b among the
                // shown items.
                if (i < selectedIndex) {
                    selected++;
                }
                count++;
            }
        }
        items = new MenuItem[count];
        // count now serves as the write position in items.
        count = 0;
        int listHeight = 0;
        for (int i = 0; i < entries.length; i++) {
            MenuItem item;
            if ((item = entries[i]) != null) {
                // The side padding keeps the text clear of the icons MenuItem draws at its edges.
                item.setFont(Resources.defaultFont);
                item.setPadding(Resources.iconSlotWidth, Resources.padding, Resources.iconSlotWidth, Resources.padding);
                item.setHeight(item.getPreferredHeight());
                listHeight += item.getHeight();
                items[count++] = item;
            }
        }

        // One pixel on top for the border line. A list taller than the screen above the bar
        // minus one bar height scrolls.
        height = Math.min(listHeight, Command2.barTop - Command2.barHeight) + 1;
        // The menu's bottom sits on the top edge of the bar.
        top = Command2.barTop - height;
        // 240 / 4 leaves 60 pixels free at the left for a sub-menu.
        left = style == 1 ? Resources.screenWidth / 4 : 0;

        list = new Carousel(new CarouselItem(itemId, 4));
        // The list starts one pixel down, below the border line that paint draws.
        list.setBounds(left, top + 1, Resources.screenWidth - left, height - 1);
        list.setChildren(items, selected);
        list.setFocused(true);
        container = new Item();
        container.setChildren(new Item[]{list});
        setFocus(list);
        container.invalidate();
    }

    /**
     * The items shown, without the null entries.
     */
    public final MenuItem[] getItems() {
        return items;
    }

    public final int getScreenKind() {
        return style == 1 ? 3 : 2;
    }

    /**
     * Mode 5 of GameCanvas.setScreenWithMode slides the menu up by this distance.
     */
    public final int getSlideHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        g.setColor(Resources.getColor(itemId, 1));
        // This is colour slot 1 of itemId's theme, drawn across the top pixel row that the list
        // leaves free.
        g.fillRect(left, top, Resources.screenWidth - left, 1);
        super.paint(g);
    }
}
