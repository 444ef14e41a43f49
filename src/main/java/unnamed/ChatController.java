package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Per-community chat bookkeeping. Every static helper takes a community index and goes through
 * AppController to reach that community's handler.
 */
public final class ChatController {
    private static ChatController instance = null;
    private Conversation selectedEntry = null;
    private int selectedIndex = -1;
    /**
     * Shared by all communities and keyed only by the caller's string, so equal keys from two
     * communities overwrite each other. clearConversations empties it for everyone.
     */
    private static Hashtable pendingValues = new Hashtable();

    protected ChatController() {
    }

    /**
     * Lazy singleton with no synchronization, so two threads arriving at the same time could each
     * build an instance.
     */
    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }
        return instance;
    }

    /**
     * Never returns null. An unknown id gets a placeholder Conversation whose title and subject
     * are both the id.
     */
    public static Conversation findEntry(String var0, int var1) {
        CommunityUIHandler var2 = AppController.getInstance().getCommunity(var1);
        Conversation var3 = var2.findContact(var0);
        if (var3 == null) {
            var3 = new Conversation(var0, var0, "Domain", "Group", "Device", true, 2);
        }
        return var3;
    }

    public static Vector getGroupList(int var0) {
        return AppController.getInstance().getCommunity(var0).contacts.getAllConversations();
    }

    public static MessageHistory findGroup(int var0, String var1) {
        return AppController.getInstance().getCommunity(var0).getContactInfo(var1);
    }

    /**
     * Sums the open conversations and the message ids, skipping whichever list is null.
     */
    public static int countItems(int var0) {
        CommunityUIHandler var1 = AppController.getInstance().getCommunity(var0);
        int var2 = 0;
        if (var1.contacts.getAllConversations() != null) {
            var2 += var1.contacts.getAllConversations().size();
        }

        if (var1.contacts.getMessageIds() != null) {
            var2 += var1.contacts.getMessageIds().length;
        }

        return var2;
    }

    public final void openConversation(Conversation var1, int var2) {
        this.openChat(var1, var2, 0);
    }

    /**
     * Same limit as openChat: a new conversation fits while the open count is below
     * maxConversationsNumber.
     */
    public static boolean hasFreeSlot(int var0) {
        return AppController.getInstance().getCommunity(var0).contacts.getUnreadCount() < Config.getCommunityIntProperty(var0, "maxConversationsNumber", -1);
    }

    /**
     * The limit check runs only when the target has no history yet. Reopening a conversation that
     * already has messages is never blocked, even at the limit.
     */
    public final void openChat(Conversation var1, int var2, int var3) {
        boolean var4 = false;
        // The default of -1 means that with no configured limit, any unread count of zero or more
        // is at or over the limit, so every new conversation is refused.
        int var5 = Config.getCommunityIntProperty(var2, "maxConversationsNumber", -1);
        CommunityUIHandler var6 = AppController.getInstance().getCommunity(var2);
        int var7 = var6.contacts.getUnreadCount();
        MessageHistory var8 = null;
        if (var1 != null) {
            var8 = findGroup(var2, var1.title);
        }

        if (var8 == null || var8.getMessages().size() == 0) {
            if (var7 >= var5) {
                var4 = true;
                Hashtable var9 = new Hashtable();
                var9.put("currentOpenConversations", new Integer(var7));
                var9.put("title", Strings.get(var2, Strings.TITLE));
                var9.put("text", Strings.get(var2, Strings.MAX_CONV_TEXT));
                Command2 var10 = new Command2(new SoftKey(Strings.get(var2, Strings.OK_LABEL), new UserControllerAction(var2, 98, var9)), (SoftKey) null);
                var9.put("cmdLine", var10);
                AlertManager.getInstance().addAlert(var2, 16, var9);
            }
        }

        // When blocked, only the alert is shown. Its OK action carries the count so the handler
        // can close the oldest conversations.
        if (!var4) {
            AppController.getInstance().setActiveScreen(new ConversationScreen(var2, var1));
            AppController.getInstance().showActiveScreen(var3);
            var6 = AppController.getInstance().getCommunity(var2);
            // This dereferences var1, so a null conversation reaching this point throws.
            var6.contacts.unhideMessage(var1.title);
        }

    }

    public static void refreshIfActive(String var0) {
        CarouselScreen var1 = GameCanvas.getInstance().getBaseScreen();
        if (var1 instanceof ConversationScreen && Main.equalsIgnoreCase(((ConversationScreen) var1).getContact().title, var0)) {
            ((ConversationScreen) var1).scheduleRefresh(true);
        }

    }

    /**
     * Assumes the history for var1 exists and is not empty. lastElement throws on an empty Vector.
     */
    public final void receiveMessage(String var1, int var2) {
        AppController.getInstance();
        ContactRegistry.getInstance(var2).handleEvent(true);
        Community var6 = AppController.getInstance().getCommunityState(var2);
        Alert var7 = (Alert) var6.account.getContactInfo(var1).getMessages().lastElement();
        CommunityUIHandler var8;
        Conversation var9 = (var8 = AppController.getInstance().getCommunity(var2)).contacts.getOwnContact();
        String var10 = var9.title;
        String var3 = var7.getKey();
        // True when the newest message is our own. Own messages never raise the new-message alert
        // or the nudge vibration.
        boolean var11 = Main.equalsIgnoreCase(var3, var10);
        if (AppController.getInstance().getCommunityState(var2).isNudgeEnabled() && !var11) {
            var6 = AppController.getInstance().getCommunityState(var2);
            String var12 = Config.getCommunityStringProperty(var6.accountId, "nudgePattern", "( ( Nudge ) )");
            // A nudge is recognised only when the body equals the configured pattern exactly.
            if (var12.equals(var7.getLabel())) {
                String var14;
                // Falls back to the raw sender id when the contact's subject is empty; a sender
                // outside the list gets findEntry's placeholder, whose subject is the id.
                if ((var14 = findEntry(var7.getKey(), var2).subject).equals("")) {
                    var14 = var7.getKey();
                }

                String var15 = Strings.get(var2, Strings.NUDGE_FORMAT);
                // text following the '$' placeholder
                String var16 = var15.substring(var15.indexOf(36) + 1, var15.length());
                var7.setLabel(var14 + var16);
                var7.markDirty(true);
                if (var7.isFresh()) {
                    var6 = AppController.getInstance().getCommunityState(var2);
                    boolean var18 = var6.notifyNudge;
                    if (var18) {
                        MonitorHolder.getInstance().vibrate(1000);
                    }
                }
            }
        }

        // The chat on screen takes the message first, so the tab does not grow for it and the
        // history still knows it was at its end.
        refreshIfActive(var1);
        ConversationTab.getInstance(var2).requestRefresh(true);
        var6 = AppController.getInstance().getCommunityState(var2);
        boolean var17 = var6.notifyOnMessage;
        CarouselScreen var19;
        if ((var19 = GameCanvas.getInstance().getBaseScreen()) instanceof ConversationScreen) {
            Conversation var20 = ((ConversationScreen) var19).getContact();
            // A message for the conversation on screen only refreshes it. A message for any other
            // conversation cancels the vibration when notification is on and alerts when the
            // sender is not us.
            if (Main.equalsIgnoreCase(var20.title, var1)) {
                ((ConversationScreen) var19).scheduleRefresh(true);
            } else {
                if (var17) {
                    MonitorHolder.getInstance().playMessageSound();
                }

                if (!var11) {
                    AlertManager.getInstance().addAlert(var2, 1, (Hashtable) null);
                }
            }
        } else if (var7.getPriority() != 16) {
            if (var17) {
                MonitorHolder.getInstance().playMessageSound();
            }

            if (!var11) {
                AlertManager.getInstance().addAlert(var2, 1, (Hashtable) null);
            }
        }

        int var21 = Config.getCommunityIntProperty(var2, "maxConversationsNumber", -1);
        CommunityUIHandler var22 = AppController.getInstance().getCommunity(var2);
        int var23;
        // Strictly greater than, whereas openChat blocks at greater than or equal. This lets an
        // incoming message push the count one past the limit before trimming is posted.
        if ((var23 = var22.contacts.getUnreadCount()) > var21) {
            Hashtable var24;
            (var24 = new Hashtable()).put("currentOpenConversations", new Integer(var23));
            var24.put("title", Strings.get(var2, Strings.TITLE));
            var24.put("text", Strings.get(var2, Strings.MESSAGE_TEXT));
            Task.dispatch(new UserControllerAction(var2, 57, var24));
            AlertManager.getInstance().addAlert(var2, 16, var24);
        }

    }

    /**
     * The conversation is removed first, so the BACK command sent to a screen still showing it
     * finds it already gone.
     */
    public final void closeConversation(int var1, Conversation var2) {
        String var3 = var2.title;
        AppController.getInstance().getCommunity(var1).removeConversation(var3);
        CarouselScreen var4;
        if ((var4 = GameCanvas.getInstance().getBaseScreen()) instanceof ConversationScreen) {
            String var5 = ((ConversationScreen) var4).getContact().title;
            if (var3.equals(var5)) {
                ((ConversationScreen) var4).handleEvent("BACK");
            }
        }

        ConversationTab.getInstance(var1).requestRefresh(true);
        ContactRegistry.getInstance(var1).handleEvent(true);
    }

    public final void clearConversations(int var1) {
        Vector var3 = getGroupList(var1);
        CommunityUIHandler var4 = AppController.getInstance().getCommunity(var1);
        int var6 = var3.size();

        int var2;
        for (var2 = 0; var2 < var6; ++var2) {
            MessageHistory var5 = (MessageHistory) var3.elementAt(var2);
            // The participants vector holds the contact id at index 1. Index 0 is not used here.
            var4.removeConversation((String) var5.getParticipants().elementAt(1));
        }

        String[] var7 = var4.contacts.getMessageIds();
        var6 = var7.length;

        // Each message id is passed to getRequestByKey and the return value is dropped. It is
        // called only for its effect on the handler.
        for (var2 = 0; var2 < var6; ++var2) {
            var4.getRequestByKey(var7[var2]);
        }

        // This clears pending values for all communities, not only var1.
        pendingValues.clear();
        var4.contacts.clearHiddenIds();
        var4.contacts.clearPendingMessages();
        ConversationTab.getInstance(var1).requestRefresh(true);
        ContactRegistry.getInstance(var1).handleEvent(true);
    }

    public static void updateListItem(int var0, String var1) {
        if (ConversationTab.getInstance(var0).indexOfConversation(var1) > -1) {
            ConversationTab.getInstance(var0).requestRefresh(true);
        }

    }

    public final boolean hasActiveGroups() {
        for (int var2 = 0; var2 < Config.getCommunityCount(); ++var2) {
            if (AppController.getInstance().getCommunityState(var2).isConnected()) {
                Vector var3;
                if ((var3 = getGroupList(var2)) != null && var3.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks the type 1 message with the largest timestamp across all communities. If none exists,
     * the screen gets index -1 and a null contact.
     */
    public final CarouselScreen findNewestChat() {
        this.selectedIndex = -1;
        this.selectedEntry = null;
        long var3 = Long.MIN_VALUE;

        for (int var6 = 0; var6 < Config.getCommunityCount(); ++var6) {
            if (AppController.getInstance().getCommunityState(var6).isConnected()) {
                Vector var7 = getGroupList(var6);

                for (int var1 = 0; var1 < var7.size(); ++var1) {
                    MessageHistory var8 = (MessageHistory) var7.elementAt(var1);
                    Vector var10 = var8.getMessages();

                    for (int var2 = 0; var2 < var10.size(); ++var2) {
                        Alert var12;
                        long var13;
                        // Strictly greater, so on equal timestamps the first one found wins.
                        if ((var13 = (var12 = (Alert) var10.elementAt(var2)).getTimestamp()) > var3 && var12.getPriority() == 1) {
                            var3 = var13;
                            this.selectedIndex = var6;
                            this.selectedEntry = findEntry((String) var8.getParticipants().elementAt(1), var6);
                        }
                    }
                }
            }
        }

        return new ConversationScreen(this.selectedIndex, this.selectedEntry);
    }

    /**
     * var2 comes from the alert's parameters when present and must hold an Integer under
     * currentOpenConversations. Otherwise the live unread count is used.
     */
    public final void trimConversations(int var1, Hashtable var2) {
        CommunityUIHandler var3 = AppController.getInstance().getCommunity(var1);
        int var4 = Config.getCommunityIntProperty(var1, "maxConversationsNumber", -1);
        int var5;
        if (var2 == null) {
            var5 = var3.contacts.getUnreadCount();
        } else {
            var5 = (Integer) var2.get("currentOpenConversations");
        }

        // The loop runs count minus limit times, closing the oldest each time. If
        // getOldestConversation returns null, that pass is skipped. For example, count 7 with
        // limit 5 makes two passes.
        for (int var8 = var5; var8 > var4; --var8) {
            String var9;
            if ((var9 = var3.contacts.getOldestConversation()) != null) {
                Conversation var6 = findEntry(var9, var1);
                this.closeConversation(var1, var6);
            }
        }

    }

    public static void updateForScreen(int var0) {
        ContactRegistry.getInstance(var0).handleEvent(GameCanvas.getInstance().getActiveScreen() instanceof ContactRegistry);
        ConversationTab.getInstance(var0).requestRefresh(true);
    }

    public static int countNewMessages(int var0) {
        CommunityUIHandler var1 = AppController.getInstance().getCommunity(var0);
        int var2 = 0;
        // Counts only messages of type 1, the same type findNewestChat treats as a chat message.
        byte var3 = 1;
        Vector var4;
        int var6 = (var4 = var1.contacts.getAllConversations()).size();

        for (int var5 = 0; var5 < var6; ++var5) {
            var2 += ((MessageHistory) var4.elementAt(var5)).countMatching(var3);
        }

        return var2;
    }

    public static boolean isSendingToOfflineEnabled(int var0) {
        return Config.getCommunityBooleanProperty(var0, "enableSendingToOffline", true);
    }

    public static boolean canSendTo(Conversation var0, int var1) {
        // A conversation is refused only when it is blocked, sending to offline contacts is
        // disabled, and its level is 2 or 5. Every other case is allowed.
        return AppController.getInstance().getCommunity(var1).isInContactList(var0.title) && !isSendingToOfflineEnabled(var1) ? var0.level != 2 && var0.level != 5 : true;
    }

    public static boolean canSendWhenInvisible(int var0) {
        boolean var1 = Config.getCommunityBooleanProperty(var0, "enableSendingWhenInvisible", true);
        boolean var2 = AppController.getInstance().getCommunity(var0).contacts.getOwnContact().level == 5;
        // Reduces to: not invisible (level 5), or the invisible-sending option is enabled.
        return var1 && var2 || !var2;
    }

    /**
     * Read-once. The entry is removed, and null is returned when the key is absent.
     */
    public static String popPending(String var0) {
        String var1 = (String) pendingValues.get(var0);
        pendingValues.remove(var0);
        return var1;
    }

    public static void putPending(String var0, String var1) {
        pendingValues.put(var0, var1);
    }
}
