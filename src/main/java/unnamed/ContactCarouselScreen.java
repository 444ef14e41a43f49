/*
 * Screen that lists the community's blocked contacts in a ListNavigator carousel, or shows a
 * focusable "no blocked contacts" text when there are none. reloadContacts rebuilds the entry list
 * and swaps the container's children between the carousel and the footer bar. It runs when
 * onStateChanged sees the screen entered a step deeper with back action 0 or 1, or sees a
 * BaseScreen target. The screen is handed to its ListNavigator and, as a Selectable, offers the
 * entry count and two reusable EntryPanels, into which setItemSelected binds Conversations from
 * items.
 */
package unnamed;

import java.util.Vector;

public final class ContactCarouselScreen extends CarouselScreen implements Selectable {
    
    /**
     * Blocked conversations in display order, active ones first. The field is null until the first
     * reloadContacts, so size and setItemSelected need that call to have happened.
     */
    private Vector items;
    private ListNavigator carousel;
    
    private TextBlock footer;
    private SoftKey okKey;
    
    /**
     * Two panels reused for every entry: setItemSelected binds a conversation into the first or
     * second one, and executeItem runs the first.
     */
    private EntryPanel primaryPanel;
    private EntryPanel secondaryPanel;
    

    public ContactCarouselScreen(int communityId) {
        super(communityId);
        
        // With DisplayContactCarousel set there is no OK key, and because reloadContacts restores
        // leftCommand from okKey, it stays null then too.
        okKey = Config.getBooleanProperty("DisplayContactCarousel", false)
                ? null
                : new SoftKey(Strings.get(communityId, Strings.LABEL_OK), new ChatMenuTask(17, communityId));
        commands = new Command2(okKey, new SoftKey(Strings.get(communityId, Strings.LABEL_BACK), new UserControllerAction(communityId, 99)));
        // The status item is added only when displayHeaderBar is set; otherwise its slot is null.
        overlayCarousel.setChildren(new Item[] {
            ((displayHeaderBar) ? new StatusItem(communityId) : null),
            new Header(communityId, Strings.get(communityId, Strings.BLOCKED_CONTACTS))
        });
        
        // Shown in place of the carousel when the blocked list is empty, through the else branch
        // of reloadContacts.
        footer = new TextBlock(communityId);
        footer.setText(Strings.get(communityId, Strings.NO_BLOCKED_CONTACTS));
        footer.setFont(Resources.defaultFont);
        footer.setTextColor(Resources.COLOR_PRIMARY);
        footer.setBackgroundColor(0);
        footer.setAlignment(0, 0);
        footer.focusable = true;
        footer.setPadding(4, 4, 4, 4);
        
        secondaryBar.setChildren(new Item[] { footer });
        
        primaryPanel = new EntryPanel(communityId, 0);
        secondaryPanel = new EntryPanel(communityId, 0);
        
        carousel = new ListNavigator(this, new CarouselItem(communityId, 1));
        carousel.enableAltMode(2);
    }
    
    public final void onStateChanged(UiNode target, boolean deeper, int backAction) {
        // Other transitions keep the current list and focus untouched.
        if ((deeper && (backAction == 0 || backAction == 1)) || target instanceof BaseScreen) {
            reloadContacts();
            setFocus(carousel);
            container.invalidate();
        }
    }
    
    public final void reloadContacts() {
        CommunityUIHandler account = AppController.getInstance().getCommunityState(communityId).account;
        int allCount = 0;
        
        // blocked contacts, active ones first
        Vector allBlocked = account.contacts.getBlockedList();
        Vector activeBlocked = new Vector();
        Vector inactiveBlocked = new Vector();
        for (int i = 0; i < allBlocked.size(); i++) {
            Conversation contact = (Conversation) allBlocked.elementAt(i);
            if (contact.active) {
                activeBlocked.addElement(contact);
            } else {
                inactiveBlocked.addElement(contact);
            }
        }
        // Each group is sorted on its own before the two are joined, so blocked [C inactive, A
        // active, B inactive] becomes [A, B, C]. The inactive entries are appended to the vector
        // sortEntries returned for the active group.
        activeBlocked = TextUtil.sortEntries(activeBlocked);
        inactiveBlocked = TextUtil.sortEntries(inactiveBlocked);
        
        Vector blocked = activeBlocked;
        for (int i = 0; i < inactiveBlocked.size(); i++) {
            blocked.addElement(inactiveBlocked.elementAt(i));
        }

        items = blocked;
        allCount = items.size();
        
        if (allCount > 0) {
            // The previous selection is read before children and index are reset, then clamped to
            // the new size: 5 with 3 entries selects 2, and -1 selects 0.
            int selected = carousel.getSelectedIndex();
            container.setChildren(new Item[] { overlayCarousel, carousel, thirdBar });
            setFocus(carousel);
            commands.leftCommand = okKey;
            carousel.selectIndex(0);
            if (selected >= 0) {
                if (selected < items.size()) {
                    carousel.selectIndex(selected);
                } else {
                    carousel.selectIndex(items.size() - 1);
                }
            } else {
                carousel.selectIndex(0);
            }
            carousel.invalidate();
        } else {
            // With no entries the OK key is removed and the footer bar replaces the carousel.
            commands.leftCommand = null;
            container.setChildren(new Item[] { overlayCarousel, secondaryBar, thirdBar });
        }
        
        GameCanvas.getInstance().repaint();
    }
    

    public final int size() {
        return items.size();
    }

    /**
     * The index is not used; the action comes from whatever entry was last bound into the primary
     * panel.
     */
    public final boolean executeItem(int i) {
        return primaryPanel.execute();
    }

    public final Item getFirstItem() {
        return primaryPanel;
    }

    public final Item getSecondItem() {
        return secondaryPanel;
    }
    
    /**
     * Throws from elementAt when i is outside 0 to size() - 1.
     */
    public final void setItemSelected(int i, boolean first) {
        EntryPanel panel = first ? primaryPanel : secondaryPanel;
        Conversation conv = (Conversation) items.elementAt(i);
        panel.bind(conv, first);
    }

    /**
     * The contact registry is notified before the base class handles the leave.
     */
    public final void onLeave(UiNode current, boolean deeper) {
        ContactRegistry.getInstance(communityId).handleEvent(false);
        super.onLeave(current, deeper);
    }

}
