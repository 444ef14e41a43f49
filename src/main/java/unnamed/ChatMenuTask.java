/*
 * Builds and shows per-community option menus for the chat screens. run calls buildMenu, which
 * picks a fixed set of entries by actionType and hands any non-null Menu to GameCanvas. The
 * contact-options and own-status submenus are built ahead of time by buildContactItems and
 * buildInfoItems into two static per-community caches. buildMenu cases 15/17 and 16 and the two
 * text getters then read those caches. Each entry is a MenuItem that pairs a task or action with a
 * label looked up in Strings for the community.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatMenuTask extends Task
{
    /**
     * Selects the switch case in buildMenu; a value with no case, such as 5, 7 or 8, makes
     * buildMenu return null, so run shows nothing.
     */
    private int actionType;
    /**
     * Read only by case 18, which casts it to a Hashtable holding "text" and "style".
     */
    private Object payload;
    /**
     * Community index, used both for Strings lookups and as the slot in the static caches, so it
     * must be below Config.getCommunityCount().
     */
    private int accountId;
    /**
     * Per-community contact option lists, written by buildContactItems and read by buildMenu cases
     * 15 and 17 and by getItemText. A slot stays null until buildContactItems runs for that
     * community, so those readers need that call to have happened first.
     */
    private static Vector[] itemsByAccount;
    /**
     * Per-community own-status lists, written by buildInfoItems; getInfoItemText builds a missing
     * slot on demand, but buildMenu case 16 does not.
     */
    private static Vector[] infoItemsByAccount;
    /**
     * Exit entry that ends the menus of cases 1, 2, 3, 4 and 11.
     */
    private MenuItem defaultItem;
    
    public ChatMenuTask(final int actionType, final int accountId) {
        super(false);
        this.actionType = actionType;
        this.accountId = accountId;
        // Built per task so the exit label comes from this community's strings.
        this.defaultItem = new MenuItem(new UserControllerAction(accountId, 26), Strings.get(accountId, Strings.EXIT));
    }
    
    public ChatMenuTask(final int actionType, final Object payload, final int accountId) {
        // Delegates with action type 18, the only buildMenu case that reads payload, so this form
        // always yields the text-actions menu.
        this(18, accountId);
        this.payload = payload;
    }
    
    public final Menu buildMenu() {
        Menu menu = null;
        // Looked up for every case but used only by case 9.
        final UiNode screen = AppController.getScreen(this.accountId);
        // Stays true unless case 11 or case 4 finds a matching own-contact level below.
        boolean sendingAllowed = true;
        switch (this.actionType) {
            case 6: {
                final MenuItem[] items = { new MenuItem(new MessageTask("HELP", null), Strings.get(this.accountId, Strings.HELP)), new MenuItem(new PendingScreenAction(this.accountId, 5), Strings.get(this.accountId, Strings.BACK)) };
                menu = new Menu(items);
                break;
            }
            case 11: {
                // For own-contact level 5 or 2, sendingAllowed comes from
                // enableSendingWhenInvisible, which defaults to true; any other level leaves it
                // true. Example: level 2 with the property set to false removes both send entries
                // below.
                final CommunityUIHandler account = AppController.getCommunity(this.accountId);
                final Conversation ownContact = account.contacts.getOwnContact();
                // sending while invisible or hidden depends on the community setting
                if (ownContact.level != 5) {
                    final CommunityUIHandler account2 = AppController.getCommunity(this.accountId);
                    final Conversation ownContact2 = account2.contacts.getOwnContact();
                    if (ownContact2.level == 2) {
                        sendingAllowed = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                    }
                }
                else {
                    sendingAllowed = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                }
                // Eleven slots in display order. Entries that do not apply stay null, and slot 0
                // is never filled.
                final MenuItem[] items = new MenuItem[11];
                items[0] = null;
                items[1] = new MenuItem(new PendingScreenAction(this.accountId, 7), Strings.get(this.accountId, Strings.ADD_CONTACT_ITEM));
                // The send-to entry needs both sendingAllowed and the sendMessageTo community
                // property, which defaults to true.
                items[2] = (sendingAllowed ? (Config.getCommunityBooleanProperty(this.accountId, "sendMessageTo", true) ? new MenuItem(new PendingScreenAction(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)) : null) : null);
                // Send-to-many needs more than one entry in the community's ContactRegistry; a
                // registry of size 1 leaves this slot null.
                items[3] = (sendingAllowed ? (ContactRegistry.getInstance(this.accountId).size() > 1 ? new MenuItem(new PendingScreenAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_TO_MANY)) : null) : null);
                items[4] = new MenuItem(new PendingScreenAction(this.accountId, 10), Strings.get(Strings.SETTINGS));
                // The blocked-contacts entry is left out for the community whose index equals
                // Config.yahooIndex.
                items[5] = ((this.accountId != Config.yahooIndex) ? new MenuItem(new PendingScreenAction(this.accountId, 17), Strings.get(this.accountId, Strings.BLOCKED_CONTACTS)) : null);
                // Close-all appears only when this community has at least one conversation.
                items[6] = ((ChatController.getAllConversations(this.accountId).size() > 0) ? new MenuItem(new UserControllerAction(this.accountId, 15), Strings.get(this.accountId, Strings.CLOSE_ALL_CHATS)) : null);
                items[7] = new MenuItem(new PendingScreenAction(this.accountId, 9), Strings.get(this.accountId, Strings.ABOUT));
                items[8] = new MenuItem(new UserControllerAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT)), Strings.get(this.accountId, Strings.HELP));
                items[9] = new MenuItem(new UserControllerAction(this.accountId, 12), Strings.get(this.accountId, Strings.SIGN_OUT));
                items[10] = this.defaultItem;
                menu = new Menu(items);
                break;
            }
            case 13: {
                menu = new Menu(new MenuItem[] { new MenuItem(new UserControllerAction(this.accountId, 20), Strings.get(this.accountId, Strings.CONTINUE)) });
                break;
            }
            case 15:
            case 17: {
                // Copies the cached contact options into an array. An empty list yields a null
                // menu, so run shows nothing. Cases 15 and 17 share this path.
                if (ChatMenuTask.itemsByAccount[this.accountId].size() > 0) {
                    final MenuItem[] items = new MenuItem[ChatMenuTask.itemsByAccount[this.accountId].size()];
                    for (int i = 0; i < items.length; ++i) {
                        items[i] = (MenuItem)ChatMenuTask.itemsByAccount[this.accountId].elementAt(i);
                    }
                    menu = new Menu(items, 0, 1);
                    break;
                }
                menu = null;
                break;
            }
            case 16: {
                // Same copy for the own-status list, which buildInfoItems must already have filled
                // for this community.
                if (ChatMenuTask.infoItemsByAccount[this.accountId].size() > 0) {
                    final MenuItem[] items = new MenuItem[ChatMenuTask.infoItemsByAccount[this.accountId].size()];
                    for (int j = 0; j < items.length; ++j) {
                        items[j] = (MenuItem)ChatMenuTask.infoItemsByAccount[this.accountId].elementAt(j);
                    }
                    menu = new Menu(items, 0, 1);
                    break;
                }
                menu = null;
                break;
            }
            // Cases 1, 2 and 3 each show only the exit entry.
            case 1: {
                final MenuItem[] items = { this.defaultItem };
                menu = new Menu(items);
                break;
            }
            case 2: {
                final MenuItem[] items = { this.defaultItem };
                menu = new Menu(items);
                break;
            }
            case 3: {
                final MenuItem[] items = { this.defaultItem };
                menu = new Menu(items);
                break;
            }
            case 4: {
                // Contact options start hidden when DisplayContactCarousel is set; the base-screen
                // check below can also hide them.
                boolean hideContactOptions = Config.getBooleanProperty("DisplayContactCarousel", false);
                final boolean displayUserCarousel = Config.getBooleanProperty("DisplayUserCarousel", false);
                final CommunityUIHandler account3 = AppController.getCommunity(this.accountId);
                final Conversation ownContact3 = account3.contacts.getOwnContact();
                if (ownContact3.level != 5) {
                    final CommunityUIHandler account4 = AppController.getCommunity(this.accountId);
                    final Conversation ownContact4 = account4.contacts.getOwnContact();
                    if (ownContact4.level == 2) {
                        sendingAllowed = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                    }
                }
                else {
                    sendingAllowed = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                }
                // The selection can be checked only when the base screen is a ContactRegistry; any
                // other base screen keeps the property value.
                if (GameCanvas.getInstance().getBaseScreen() instanceof ContactRegistry) {
                    final ContactRegistry contactRegistry;
                    if ((contactRegistry = (ContactRegistry)GameCanvas.getInstance().getBaseScreen()).getSelectedContact() instanceof ItemList) {
                        hideContactOptions = true;
                    }
                }
                // Thirteen slots. The layout follows case 11, but slots 2 and 3 hold
                // contact-options and my-status entries. Those two open nested ChatMenuTask
                // submenus (types 15 and 16) instead of running an action.
                final MenuItem[] items = new MenuItem[13];
                items[0] = null;
                items[1] = new MenuItem(new PendingScreenAction(this.accountId, 7), Strings.get(this.accountId, Strings.ADD_CONTACT_ITEM_ALT));
                items[2] = (hideContactOptions ? null : new MenuItem(new ChatMenuTask(15, this.accountId), Strings.get(this.accountId, Strings.CONTACT_OPTIONS), -1, 2));
                // My-status is left out when DisplayUserCarousel is set.
                items[3] = (displayUserCarousel ? null : new MenuItem(new ChatMenuTask(16, this.accountId), Strings.get(this.accountId, Strings.MY_STATUS), -1, 2));
                items[4] = (sendingAllowed ? (Config.getCommunityBooleanProperty(this.accountId, "sendMessageTo", true) ? new MenuItem(new PendingScreenAction(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)) : null) : null);
                items[5] = (sendingAllowed ? (ContactRegistry.getInstance(this.accountId).size() > 1 ? new MenuItem(new PendingScreenAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_TO_MANY)) : null) : null);
                items[6] = new MenuItem(new PendingScreenAction(this.accountId, 10), Strings.get(Strings.SETTINGS));
                items[7] = ((this.accountId != Config.yahooIndex) ? new MenuItem(new PendingScreenAction(this.accountId, 17), Strings.get(this.accountId, Strings.BLOCKED_CONTACTS)) : null);
                // Here the close-all test uses ChatController.countItems, not the
                // conversation-list size that case 11 uses.
                items[8] = ((ChatController.countItems(this.accountId) > 0) ? new MenuItem(new UserControllerAction(this.accountId, 15), Strings.get(this.accountId, Strings.CLOSE_ALL_CHATS)) : null);
                items[9] = new MenuItem(new PendingScreenAction(this.accountId, 9), Strings.get(this.accountId, Strings.ABOUT));
                items[10] = new MenuItem(new UserControllerAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT)), Strings.get(this.accountId, Strings.HELP));
                items[11] = new MenuItem(new UserControllerAction(this.accountId, 12), Strings.get(this.accountId, Strings.SIGN_OUT));
                items[12] = this.defaultItem;
                menu = new Menu(items, 0, 0);
                break;
            }
            case 9: {
                // Lets the current screen build its own menu; the cast needs that screen to be a
                // ConversationScreen.
                menu = ((ConversationScreen)screen).createMenu();
                break;
            }
            case 10: {
                final MenuItem[] items = { new MenuItem(new MessageTask("EDIT"), Strings.get(this.accountId, Strings.EDIT)), new MenuItem(new MessageTask("BACK"), Strings.get(this.accountId, Strings.BACK)) };
                menu = new Menu(items, 0, 1);
                break;
            }
            case 14: {
                final MenuItem[] items = { new MenuItem(new UserControllerAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND)), new MenuItem(new UserControllerAction(this.accountId, 21), Strings.get(this.accountId, Strings.DISCARD)) };
                menu = new Menu(items);
                break;
            }
            case 18: {
                // Payload must be a Hashtable with a String under "text" and an Integer under
                // "style". The style is unboxed and passed as the Menu's third argument.
                final Hashtable params = (Hashtable)this.payload;
                final String text = (String)params.get("text");
                final int style = (Integer)params.get("style");
                // Four fixed slots. Slot 3 is never filled, and slots whose test fails stay null.
                final MenuItem[] items = new MenuItem[4];
                // The content and link entries exclude each other: once a content id is found, the
                // link search is skipped.
                if (TextUtil.extractContentId(this.accountId, text) != -1) {
                    items[0] = new MenuItem(new UserControllerAction(this.accountId, 24, text), Strings.get(this.accountId, Strings.OPEN_CONTENT));
                }
                else if (TextUtil.findLinkStart(text, 0, text.length()) != -1) {
                    items[1] = new MenuItem(new PlatformRequestTask(text), Strings.get(this.accountId, Strings.OPEN_LINK));
                }
                // The call entry appears when findPhoneNumber reports a start of 0 for the text.
                if (TextUtil.findPhoneNumber(text, 0, text.length())[0] == 0) {
                    // The call entry requests a "tel:" URI built from the digits extracted from
                    // the whole text.
                    final String phoneDigits = TextUtil.extractPhoneDigits(text);
                    items[2] = new MenuItem(new PlatformRequestTask("tel:" + phoneDigits), Strings.get(this.accountId, Strings.CALL_NUMBER));
                }
                menu = new Menu(items, 0, style);
                break;
            }
        }
        return menu;
    }
    
    /**
     * Shows the built menu in screen mode 5; when buildMenu returns null, run does nothing.
     */
    public final void run() {
        final Menu menu;
        if ((menu = this.buildMenu()) != null) {
            GameCanvas.getInstance().setScreenWithMode(menu, 5);
        }
    }
    
    /**
     * Rebuilds and caches the option list for one contact in community accountId. A null contact
     * leaves an empty list.
     */
    public static Vector buildContactItems(final int accountId, final Conversation contact) {
        if (contact != null) {
            final String title = contact.title;
            final boolean inContactList = AppController.getCommunity(accountId).isInContactList(title);
            final boolean canSendTo = ChatController.canSendTo(contact, accountId);
            String label = null;
            // Replaces the cached list for this community. The returned Vector is the cache
            // itself, so buildMenu and getItemText read the same object.
            ChatMenuTask.itemsByAccount[accountId] = new Vector();
            // Contacts matched only case-insensitively get info, delete or unblock-and-add, and
            // unblock entries instead of chat options; the contact-list check decides the wording.
            if (AppController.getCommunity(accountId).isBlockedIgnoreCase(title)) {
                // The info label is CONTACT_INFO in both branches; inContactList only decides
                // which entries follow.
                if (inContactList) {
                    label = Strings.get(accountId, Strings.CONTACT_INFO);
                }
                else {
                    label = Strings.get(accountId, Strings.CONTACT_INFO);
                }
                ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 13, contact), label, 13));
                // Example: a blocked contact in the list gets info, delete contact, then the
                // UNBLOCK entry. A blocked contact not in the list gets info, unblock-and-add
                // (action 19, id 17), then the UNBLOCK_ALT entry.
                if (inContactList) {
                    label = Strings.get(accountId, Strings.UNBLOCK);
                    ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 6, contact), Strings.get(accountId, Strings.DELETE_CONTACT), 6));
                }
                else {
                    label = Strings.get(accountId, Strings.UNBLOCK_ALT);
                    ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 19, contact), Strings.get(accountId, Strings.UNBLOCK_AND_ADD), 17));
                }
                // The unblock entry (action 8) is appended last with the label chosen just above.
                ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 8, contact), label, 8));
            }
            else {
                // Start chat is the first entry, and it appears only when ChatController allows
                // sending to this contact.
                if (canSendTo) {
                    ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 10, contact), Strings.get(accountId, Strings.START_CHAT), 10));
                }
                if (inContactList) {
                    label = Strings.get(accountId, Strings.CONTACT_INFO);
                }
                else {
                    label = Strings.get(accountId, Strings.CONTACT_INFO);
                }
                // Example: a sendable, unblocked contact outside the Config.yahooIndex community
                // gets five entries: start chat, info, delete, block and delete-and-block.
                ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 13, contact), label, 13));
                ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 6, contact), Strings.get(accountId, Strings.DELETE_CONTACT), 6));
                // The second community never gets block or delete-and-block entries.
                if (accountId != Config.yahooIndex) {
                    ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 7, contact), Strings.get(accountId, Strings.BLOCK_CONTACT), 7));
                    ChatMenuTask.itemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 9, contact), Strings.get(accountId, Strings.DELETE_AND_BLOCK), 9));
                }
            }
        }
        else {
            // A null contact still replaces the slot, so options from an earlier contact are
            // cleared.
            ChatMenuTask.itemsByAccount[accountId] = new Vector();
        }
        return ChatMenuTask.itemsByAccount[accountId];
    }
    
    public static String getItemText(final int accountId, final int index) {
        // Reads the cache directly, so buildContactItems must have run for accountId and index
        // must be below the list size.
        return ((MenuItem)ChatMenuTask.itemsByAccount[accountId].elementAt(index)).getText();
    }
    
    /**
     * Rebuilds the own-status menu: the offered statuses depend on which community accountId is, and
     * it is empty when there is no own contact.
     */
    public static Vector buildInfoItems(final int accountId) {
        final CommunityUIHandler account = AppController.getCommunity(accountId);
        final Conversation ownContact;
        // The own contact is read once and reused as the profile parameter at the end. Online
        // (status 1) always comes first, and every status entry runs action 11 with its status as
        // an Integer.
        if ((ownContact = account.contacts.getOwnContact()) != null) {
            (ChatMenuTask.infoItemsByAccount[accountId] = new Vector()).addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(1)), Strings.get(accountId, Strings.STATUS_ONLINE), 1));
            // The extra statuses depend on which Config index matches. The first test adds five
            // (4, 6, 9, 7, 8), each of the other three adds one, and a community matching none
            // gets only online and invisible.
            if (accountId == Config.msnIndex) {
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(4)), Strings.get(accountId, Strings.STATUS_AWAY), 4));
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(6)), Strings.get(accountId, Strings.STATUS_BUSY), 6));
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(9)), Strings.get(accountId, Strings.STATUS_ON_PHONE), 9));
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(7)), Strings.get(accountId, Strings.STATUS_OUT_TO_LUNCH), 7));
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(8)), Strings.get(accountId, Strings.STATUS_BE_RIGHT_BACK), 8));
            }
            else if (accountId == Config.yahooIndex) {
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(4)), Strings.get(accountId, Strings.STATUS_AWAY), 4));
            }
            else if (accountId == Config.icqIndex) {
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(6)), Strings.get(accountId, Strings.STATUS_BUSY), 6));
            }
            else if (accountId == Config.aimIndex) {
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(4)), Strings.get(accountId, Strings.STATUS_AWAY), 4));
            }
            // Invisible (5) always follows the community-specific statuses.
            ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new UserControllerAction(accountId, 11, new Integer(5)), Strings.get(accountId, Strings.STATUS_INVISIBLE), 5));
            // The status-text entry is shown unless supportedOwnStatusTextChange is false; it
            // passes the current own note under "text".
            if (Config.getBooleanProperty("supportedOwnStatusTextChange", true)) {
                final Hashtable<String, String> textParams = new Hashtable<String, String>();
                final Conversation currentContact = AppController.getCommunity(accountId).contacts.getOwnContact();
                textParams.put("text", currentContact.note);
                ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new PendingScreenAction(accountId, 12, textParams), Strings.get(accountId, Strings.CHANGE_STATUS_TEXT), 12));
            }
            final Hashtable<String, Conversation> profileParams;
            (profileParams = new Hashtable<String, Conversation>()).put("contact", ownContact);
            // Profile is always the last entry. Example: the first matched index with status-text
            // change enabled ends up with nine entries.
            ChatMenuTask.infoItemsByAccount[accountId].addElement(new MenuItem(new PendingScreenAction(accountId, 13, profileParams), Strings.get(accountId, Strings.MY_PROFILE), 13));
        }
        else {
            ChatMenuTask.infoItemsByAccount[accountId] = new Vector();
        }
        return ChatMenuTask.infoItemsByAccount[accountId];
    }
    
    public static String getInfoItemText(final int accountId, final int index) {
        // Unlike getItemText, this builds the list on first use.
        if (ChatMenuTask.infoItemsByAccount[accountId] == null) {
            ChatMenuTask.infoItemsByAccount[accountId] = buildInfoItems(accountId);
        }
        return ((MenuItem)ChatMenuTask.infoItemsByAccount[accountId].elementAt(index)).getText();
    }
    
    static {
        // Each cache gets one slot per community, all null until its build method runs.
        ChatMenuTask.itemsByAccount = new Vector[Config.getCommunityCount()];
        ChatMenuTask.infoItemsByAccount = new Vector[Config.getCommunityCount()];
    }
}
