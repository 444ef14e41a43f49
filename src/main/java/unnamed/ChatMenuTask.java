package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds and shows the menu for one action type. Per-community item lists are cached in static
 * arrays indexed by account id.
 */
public final class ChatMenuTask extends Task
{
    private int actionType;
    private Object payload;
    private int accountId;
    /**
     * Filled by buildContactItems and buildInfoItems; each slot stays null until its builder has
     * run for that community.
     */
    private static Vector[] itemsByAccount;
    private static Vector[] infoItemsByAccount;
    private MenuItem defaultItem;
    
    public ChatMenuTask(final int actionType, final int accountId) {
        super(false);
        this.actionType = actionType;
        this.accountId = accountId;
        this.defaultItem = new MenuItem(new UserControllerAction(accountId, 26), Strings.get(accountId, Strings.EXIT));
    }
    
    /**
     * Always builds the context menu (type 18) for a message; the first argument is not used.
     */
    public ChatMenuTask(final int n, final Object payload, final int n2) {
        this(18, n2);
        this.payload = payload;
    }
    
    /**
     * Returns null when there is nothing to show, and run then shows nothing.
     */
    public final Menu buildMenu() {
        Menu menu = null;
        AppController.getInstance();
        final UiNode screen = AppController.getScreen(this.accountId);
        boolean b = true;
        switch (this.actionType) {
            case 6: {
                final MenuItem[] array = { new MenuItem(new MessageTask("HELP", null), Strings.get(this.accountId, Strings.HELP)), new MenuItem(new PendingScreenAction(this.accountId, 5), Strings.get(this.accountId, Strings.BACK)) };
                menu = new Menu(array);
                break;
            }
            case 11: {
                AppController.getInstance();
                final CommunityUIHandler account = AppController.getCommunity(this.accountId);
                final Conversation ownContact = account.contacts.getOwnContact();
                // sending while invisible or hidden depends on the community setting
                if (ownContact.level != 5) {
                    AppController.getInstance();
                    final CommunityUIHandler account2 = AppController.getCommunity(this.accountId);
                    final Conversation ownContact2 = account2.contacts.getOwnContact();
                    if (ownContact2.level == 2) {
                        b = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                    }
                }
                else {
                    b = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                }
                // Null slots stand for hidden entries; slot 0 is always null.
                final MenuItem[] array2 = new MenuItem[11];
                array2[0] = null;
                array2[1] = new MenuItem(new PendingScreenAction(this.accountId, 7), Strings.get(this.accountId, Strings.ADD_CONTACT_ITEM));
                array2[2] = (b ? (Config.getCommunityBooleanProperty(this.accountId, "sendMessageTo", true) ? new MenuItem(new PendingScreenAction(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)) : null) : null);
                // Send-to-many is offered only when the registry holds more than one item.
                array2[3] = (b ? (ContactRegistry.getInstance(this.accountId).size3() > 1 ? new MenuItem(new PendingScreenAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_TO_MANY)) : null) : null);
                array2[4] = new MenuItem(new PendingScreenAction(this.accountId, 10), Strings.get(Strings.SETTINGS));
                array2[5] = ((this.accountId != Config.yahooIndex) ? new MenuItem(new PendingScreenAction(this.accountId, 17), Strings.get(this.accountId, Strings.BLOCKED_CONTACTS)) : null);
                ChatController.getInstance();
                array2[6] = ((ChatController.getAllConversations(this.accountId).size() > 0) ? new MenuItem(new UserControllerAction(this.accountId, 15), Strings.get(this.accountId, Strings.CLOSE_ALL_CHATS)) : null);
                array2[7] = new MenuItem(new PendingScreenAction(this.accountId, 9), Strings.get(this.accountId, Strings.ABOUT));
                array2[8] = new MenuItem(new UserControllerAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT)), Strings.get(this.accountId, Strings.HELP));
                array2[9] = new MenuItem(new UserControllerAction(this.accountId, 12), Strings.get(this.accountId, Strings.SIGN_OUT));
                array2[10] = this.defaultItem;
                menu = new Menu(array2);
                break;
            }
            case 13: {
                menu = new Menu(new MenuItem[] { new MenuItem(new UserControllerAction(this.accountId, 20), Strings.get(this.accountId, Strings.CONTINUE)) });
                break;
            }
            // Reads the cached contact items. The slot must already have been filled by
            // buildContactItems, or size() throws.
            case 15:
            case 17: {
                if (ChatMenuTask.itemsByAccount[this.accountId].size() > 0) {
                    final MenuItem[] array3 = new MenuItem[ChatMenuTask.itemsByAccount[this.accountId].size()];
                    for (int i = 0; i < array3.length; ++i) {
                        array3[i] = (MenuItem)ChatMenuTask.itemsByAccount[this.accountId].elementAt(i);
                    }
                    menu = new Menu(array3, 0, 1);
                    break;
                }
                menu = null;
                break;
            }
            case 16: {
                if (ChatMenuTask.infoItemsByAccount[this.accountId].size() > 0) {
                    final MenuItem[] array4 = new MenuItem[ChatMenuTask.infoItemsByAccount[this.accountId].size()];
                    for (int j = 0; j < array4.length; ++j) {
                        array4[j] = (MenuItem)ChatMenuTask.infoItemsByAccount[this.accountId].elementAt(j);
                    }
                    menu = new Menu(array4, 0, 1);
                    break;
                }
                menu = null;
                break;
            }
            case 1: {
                final MenuItem[] array5 = { this.defaultItem };
                menu = new Menu(array5);
                break;
            }
            case 2: {
                final MenuItem[] array6 = { this.defaultItem };
                menu = new Menu(array6);
                break;
            }
            case 3: {
                final MenuItem[] array7 = { this.defaultItem };
                menu = new Menu(array7);
                break;
            }
            case 4: {
                // The contact-options entry is also hidden while the contact registry shows an
                // ItemList child.
                boolean booleanProperty = Config.getBooleanProperty("DisplayContactCarousel", false);
                final boolean b2 = Config.getBooleanProperty("DisplayUserCarousel", false);
                AppController.getInstance();
                AppController.getInstance();
                final CommunityUIHandler account3 = AppController.getCommunity(this.accountId);
                final Conversation ownContact3 = account3.contacts.getOwnContact();
                if (ownContact3.level != 5) {
                    AppController.getInstance();
                    final CommunityUIHandler account4 = AppController.getCommunity(this.accountId);
                    final Conversation ownContact4 = account4.contacts.getOwnContact();
                    if (ownContact4.level == 2) {
                        b = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                    }
                }
                else {
                    b = Config.getCommunityBooleanProperty(this.accountId, "enableSendingWhenInvisible", true);
                }
                // getBaseScreen is checked twice; the cast is only reached after the instanceof
                // test passes.
                if (GameCanvas.getInstance().getBaseScreen() instanceof ContactRegistry) {
                    final ContactRegistry contactRegistry;
                    if ((contactRegistry = (ContactRegistry)GameCanvas.getInstance().getBaseScreen()).getSelectedContact() instanceof ItemList) {
                        booleanProperty = true;
                    }
                }
                final MenuItem[] array8 = new MenuItem[13];
                array8[0] = null;
                array8[1] = new MenuItem(new PendingScreenAction(this.accountId, 7), Strings.get(this.accountId, Strings.ADD_CONTACT_ITEM_ALT));
                array8[2] = (booleanProperty ? null : new MenuItem(new ChatMenuTask(15, this.accountId), Strings.get(this.accountId, Strings.CONTACT_OPTIONS), -1, 2));
                array8[3] = (b2 ? null : new MenuItem(new ChatMenuTask(16, this.accountId), Strings.get(this.accountId, Strings.MY_STATUS), -1, 2));
                array8[4] = (b ? (Config.getCommunityBooleanProperty(this.accountId, "sendMessageTo", true) ? new MenuItem(new PendingScreenAction(this.accountId, 8), Strings.get(this.accountId, Strings.SEND_MESSAGE_TO)) : null) : null);
                array8[5] = (b ? (ContactRegistry.getInstance(this.accountId).size3() > 1 ? new MenuItem(new PendingScreenAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND_TO_MANY)) : null) : null);
                array8[6] = new MenuItem(new PendingScreenAction(this.accountId, 10), Strings.get(Strings.SETTINGS));
                array8[7] = ((this.accountId != Config.yahooIndex) ? new MenuItem(new PendingScreenAction(this.accountId, 17), Strings.get(this.accountId, Strings.BLOCKED_CONTACTS)) : null);
                ChatController.getInstance();
                array8[8] = ((ChatController.countItems(this.accountId) > 0) ? new MenuItem(new UserControllerAction(this.accountId, 15), Strings.get(this.accountId, Strings.CLOSE_ALL_CHATS)) : null);
                array8[9] = new MenuItem(new PendingScreenAction(this.accountId, 9), Strings.get(this.accountId, Strings.ABOUT));
                array8[10] = new MenuItem(new UserControllerAction(this.accountId, 14, Strings.get(this.accountId, Strings.HELP_TEXT)), Strings.get(this.accountId, Strings.HELP));
                array8[11] = new MenuItem(new UserControllerAction(this.accountId, 12), Strings.get(this.accountId, Strings.SIGN_OUT));
                array8[12] = this.defaultItem;
                menu = new Menu(array8, 0, 0);
                break;
            }
            case 9: {
                // Assumes the community's current screen is a ConversationScreen.
                menu = ((ConversationScreen)screen).createMenu();
                break;
            }
            case 10: {
                final MenuItem[] array9 = { new MenuItem(new MessageTask("EDIT"), Strings.get(this.accountId, Strings.EDIT)), new MenuItem(new MessageTask("BACK"), Strings.get(this.accountId, Strings.BACK)) };
                menu = new Menu(array9, 0, 1);
                break;
            }
            case 14: {
                final MenuItem[] array10 = { new MenuItem(new UserControllerAction(this.accountId, 22), Strings.get(this.accountId, Strings.SEND)), new MenuItem(new UserControllerAction(this.accountId, 21), Strings.get(this.accountId, Strings.DISCARD)) };
                menu = new Menu(array10);
                break;
            }
            // The payload must carry a String under "text" and an Integer under "style"; a missing
            // key fails on the unboxing or the cast.
            case 18: {
                final Hashtable hashtable = (Hashtable)this.payload;
                final String s = (String)hashtable.get("text");
                final int style = (Integer)hashtable.get("style");
                // Fixed slots: 0 opens content, 1 opens a link, 2 calls a number. The first two
                // exclude each other, and unused slots stay null.
                final MenuItem[] array11 = new MenuItem[4];
                if (TextUtil.extractContentId(this.accountId, s) != -1) {
                    array11[0] = new MenuItem(new UserControllerAction(this.accountId, 24, s), Strings.get(this.accountId, Strings.OPEN_CONTENT));
                }
                else if (TextUtil.findLinkStart(s, 0, s.length()) != -1) {
                    array11[1] = new MenuItem(new PlatformRequestTask(s), Strings.get(this.accountId, Strings.OPEN_LINK));
                }
                // The call entry appears when findPhoneNumber reports a start of 0 for the text.
                if (TextUtil.findPhoneNumber(s, 0, s.length())[0] == 0) {
                    final String extractPhoneDigits = TextUtil.extractPhoneDigits(s);
                    array11[2] = new MenuItem(new PlatformRequestTask("tel:" + extractPhoneDigits), Strings.get(this.accountId, Strings.CALL_NUMBER));
                }
                menu = new Menu(array11, 0, style);
                break;
            }
        }
        return menu;
    }
    
    public final void run() {
        final Menu buildMenu;
        if ((buildMenu = this.buildMenu()) != null) {
            GameCanvas.getInstance().setScreenWithMode(buildMenu, 5);
        }
    }
    
    /**
     * Rebuilds and caches the option list for one contact in community n. A null contact leaves an
     * empty list.
     */
    public static Vector buildContactItems(final int n, final Conversation contact) {
        if (contact != null) {
            final Conversation conversation = contact;
            final String title = contact.title;
            AppController.getInstance();
            final boolean blocked = AppController.getCommunity(n).isBlocked(title);
            final boolean canSendTo = ChatController.canSendTo(contact, n);
            String s = null;
            ChatMenuTask.itemsByAccount[n] = new Vector();
            AppController.getInstance();
            // Contacts matched only case-insensitively get info, delete or unblock-and-add, and
            // unblock entries instead of chat options; the exact-case check decides the wording.
            if (AppController.getCommunity(n).isBlockedIgnoreCase(title)) {
                if (blocked) {
                    s = Strings.get(n, Strings.CONTACT_INFO);
                }
                else {
                    s = Strings.get(n, Strings.CONTACT_INFO);
                }
                ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 13, contact), s, 13));
                if (blocked) {
                    s = Strings.get(n, Strings.UNBLOCK);
                    ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 6, contact), Strings.get(n, Strings.DELETE_CONTACT), 6));
                }
                else {
                    s = Strings.get(n, Strings.UNBLOCK_ALT);
                    ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 19, contact), Strings.get(n, Strings.UNBLOCK_AND_ADD), 17));
                }
                ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 8, contact), s, 8));
            }
            else {
                if (canSendTo) {
                    ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 10, contact), Strings.get(n, Strings.START_CHAT), 10));
                }
                if (blocked) {
                    s = Strings.get(n, Strings.CONTACT_INFO);
                }
                else {
                    s = Strings.get(n, Strings.CONTACT_INFO);
                }
                ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 13, contact), s, 13));
                ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 6, contact), Strings.get(n, Strings.DELETE_CONTACT), 6));
                // The second community never gets block or delete-and-block entries.
                if (n != Config.yahooIndex) {
                    ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 7, contact), Strings.get(n, Strings.BLOCK_CONTACT), 7));
                    ChatMenuTask.itemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 9, contact), Strings.get(n, Strings.DELETE_AND_BLOCK), 9));
                }
            }
        }
        else {
            ChatMenuTask.itemsByAccount[n] = new Vector();
        }
        return ChatMenuTask.itemsByAccount[n];
    }
    
    public static String getItemText(final int n, final int n2) {
        return ((MenuItem)ChatMenuTask.itemsByAccount[n].elementAt(n2)).getText();
    }
    
    /**
     * Rebuilds the own-status menu: the offered statuses depend on which community n is, and it is
     * empty when there is no own contact.
     */
    public static Vector buildInfoItems(final int n) {
        AppController.getInstance();
        final CommunityUIHandler account = AppController.getCommunity(n);
        final Conversation ownContact;
        if ((ownContact = account.contacts.getOwnContact()) != null) {
            (ChatMenuTask.infoItemsByAccount[n] = new Vector()).addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(1)), Strings.get(n, Strings.STATUS_ONLINE), 1));
            if (n == Config.msnIndex) {
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(4)), Strings.get(n, Strings.STATUS_AWAY), 4));
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(6)), Strings.get(n, Strings.STATUS_BUSY), 6));
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(9)), Strings.get(n, Strings.STATUS_ON_PHONE), 9));
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(7)), Strings.get(n, Strings.STATUS_OUT_TO_LUNCH), 7));
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(8)), Strings.get(n, Strings.STATUS_BE_RIGHT_BACK), 8));
            }
            else if (n == Config.yahooIndex) {
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(4)), Strings.get(n, Strings.STATUS_AWAY), 4));
            }
            else if (n == Config.icqIndex) {
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(6)), Strings.get(n, Strings.STATUS_BUSY), 6));
            }
            else if (n == Config.aimIndex) {
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(4)), Strings.get(n, Strings.STATUS_AWAY), 4));
            }
            ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new UserControllerAction(n, 11, new Integer(5)), Strings.get(n, Strings.STATUS_INVISIBLE), 5));
            if (Config.getBooleanProperty("supportedOwnStatusTextChange", true)) {
                final Hashtable<String, String> hashtable = new Hashtable<String, String>();
                AppController.getInstance();
                final Conversation currentContact = AppController.getCommunity(n).contacts.getOwnContact();
                hashtable.put("text", currentContact.note);
                ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new PendingScreenAction(n, 12, hashtable), Strings.get(n, Strings.CHANGE_STATUS_TEXT), 12));
            }
            final Hashtable<String, Conversation> hashtable2;
            (hashtable2 = new Hashtable<String, Conversation>()).put("contact", ownContact);
            ChatMenuTask.infoItemsByAccount[n].addElement(new MenuItem(new PendingScreenAction(n, 13, hashtable2), Strings.get(n, Strings.MY_PROFILE), 13));
        }
        else {
            ChatMenuTask.infoItemsByAccount[n] = new Vector();
        }
        return ChatMenuTask.infoItemsByAccount[n];
    }
    
    /**
     * Builds the info list on first use, so this can be called before the menu is opened.
     */
    public static String getInfoItemText(final int n, final int n2) {
        if (ChatMenuTask.infoItemsByAccount[n] == null) {
            ChatMenuTask.infoItemsByAccount[n] = buildInfoItems(n);
        }
        return ((MenuItem)ChatMenuTask.infoItemsByAccount[n].elementAt(n2)).getText();
    }
    
    static {
        // One slot per configured community, so account ids must be below getCommunityCount.
        ChatMenuTask.itemsByAccount = new Vector[Config.getCommunityCount()];
        ChatMenuTask.infoItemsByAccount = new Vector[Config.getCommunityCount()];
    }
}
