/*
 * Coordinates chat conversations for each community. It looks up contacts and message histories
 * through AppController's per-community handlers, opens and closes conversation screens, and
 * reacts to incoming messages with nudge rewriting, sounds, vibration and alerts. It checks the
 * count of open conversations against the maxConversationsNumber property: openChat refuses new
 * conversations at the limit, receiveMessage dispatches action 57 and raises alert 16 once the
 * count is over it, and trimConversations closes the oldest conversations for the excess. A static
 * table of pending string values is shared by every caller and is emptied by clearConversations.
 * Several methods end by asking ConversationTab and ContactRegistry to refresh.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

public final class ChatController {
    /**
     * Created lazily on the first getInstance call and returned on every later call.
     */
    private static ChatController instance = null;
    /**
     * selectedEntry and selectedIndex are set only by findNewestChat: the contact and community
     * index of the newest matching message, or null and -1 when there is none.
     */
    private Conversation selectedEntry = null;
    private int selectedIndex = -1;
    /**
     * Static, so values put here are shared by every instance and every community; Hashtable
     * rejects null keys and values with a NullPointerException.
     */
    private static Hashtable pendingValues = new Hashtable();

    protected ChatController() {
    }

    public static ChatController getInstance() {
        if (instance == null) {
            instance = new ChatController();
        }
        return instance;
    }

    /**
     * Returns the contact from the community's list, or a new placeholder Conversation built from
     * contactId when the list has no such contact, so the result is never null.
     */
    public static Conversation findEntry(String contactId, int communityId) {
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        Conversation contact = handler.findContact(contactId);
        if (contact == null) {
            contact = new Conversation(contactId, contactId, "Domain", "Group", "Device", true, 2);
        }
        return contact;
    }

    public static Vector getAllConversations(int communityId) {
        return AppController.getInstance().getCommunity(communityId).contacts.getAllConversations();
    }

    public static MessageHistory findConversation(int communityId, String contactId) {
        return AppController.getInstance().getCommunity(communityId).getContactInfo(contactId);
    }

    /**
     * Adds the number of conversations to the number of message ids, counting each part as zero
     * when its source is null; 3 conversations and 2 ids give 5.
     */
    public static int countItems(int communityId) {
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int count = 0;
        if (handler.contacts.getAllConversations() != null) {
            count += handler.contacts.getAllConversations().size();
        }

        if (handler.contacts.getMessageIds() != null) {
            count += handler.contacts.getMessageIds().length;
        }

        return count;
    }

    /**
     * Passes action 0 through openChat to showActiveScreen.
     */
    public final void openConversation(Conversation contact, int communityId) {
        this.openChat(contact, communityId, 0);
    }

    /**
     * Same limit as openChat: a new conversation fits while the open count is below
     * maxConversationsNumber.
     */
    public static boolean hasFreeSlot(int communityId) {
        return AppController.getInstance().getCommunity(communityId).contacts.getConversationCount() < Config.getCommunityIntProperty(communityId, "maxConversationsNumber", -1);
    }

    /**
     * The limit applies only to a conversation with no history or an empty one; a conversation
     * that already has messages opens even at or over the limit. With a limit of 5 and 5 open, a
     * contact with no messages gets alert 16 with an OK key for action 98 and no screen change,
     * while a contact with 3 messages opens.
     */
    public final void openChat(Conversation contact, int communityId, int action) {
        boolean refused = false;
        // The default of -1 means that with no configured limit, any conversation count of zero or more
        // is at or over the limit, so every new conversation is refused.
        int limit = Config.getCommunityIntProperty(communityId, "maxConversationsNumber", -1);
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int openCount = handler.contacts.getConversationCount();
        MessageHistory history = null;
        // A null contact skips the history lookup and is treated as a new conversation.
        if (contact != null) {
            history = findConversation(communityId, contact.title);
        }

        if (history == null || history.getMessages().size() == 0) {
            if (openCount >= limit) {
                refused = true;
                Hashtable alertParams = new Hashtable();
                alertParams.put("currentOpenConversations", new Integer(openCount));
                alertParams.put("title", Strings.get(communityId, Strings.TITLE));
                alertParams.put("text", Strings.get(communityId, Strings.MAX_CONV_TEXT));
                Command2 commands = new Command2(new SoftKey(Strings.get(communityId, Strings.OK_LABEL), new UserControllerAction(communityId, 98, alertParams)), (SoftKey) null);
                alertParams.put("cmdLine", commands);
                AlertManager.getInstance().addAlert(communityId, 16, alertParams);
            }
        }

        if (!refused) {
            AppController.getInstance().setActiveScreen(new ConversationScreen(communityId, contact));
            AppController.getInstance().showActiveScreen(action);
            handler = AppController.getInstance().getCommunity(communityId);
            // This dereferences contact, so a null conversation reaching this point throws.
            handler.contacts.unhideMessage(contact.title);
        }

    }

    /**
     * Does nothing unless the base screen is a ConversationScreen whose contact title matches
     * contactId ignoring case.
     */
    public static void refreshIfActive(String contactId) {
        CarouselScreen screen = GameCanvas.getInstance().getBaseScreen();
        if (screen instanceof ConversationScreen && Main.equalsIgnoreCase(((ConversationScreen) screen).getContact().title, contactId)) {
            ((ConversationScreen) screen).scheduleRefresh(true);
        }

    }

    /**
     * Assumes the history for contactId exists and is not empty. lastElement throws on an empty Vector.
     */
    public final void receiveMessage(String contactId, int communityId) {
        ContactRegistry.getInstance(communityId).handleEvent(true);
        Community community = AppController.getInstance().getCommunityState(communityId);
        // The last entry of the contact's history is taken as the message just received.
        Alert message = (Alert) community.account.getContactInfo(contactId).getMessages().lastElement();
        CommunityUIHandler communityHandler;
        Conversation ownContact = (communityHandler = AppController.getInstance().getCommunity(communityId)).contacts.getOwnContact();
        String ownId = ownContact.title;
        String sender = message.getKey();
        // fromSelf compares the sender key with the own contact's title ignoring case; it
        // suppresses nudge handling and the new-message alert, but not the sound.
        boolean fromSelf = Main.equalsIgnoreCase(sender, ownId);
        if (AppController.getInstance().getCommunityState(communityId).isNudgeEnabled() && !fromSelf) {
            community = AppController.getInstance().getCommunityState(communityId);
            String nudgePattern = Config.getCommunityStringProperty(community.accountId, "nudgePattern", "( ( Nudge ) )");
            // Only a label equal to the nudge pattern exactly is rewritten; the default pattern
            // applies when nudgePattern is not configured.
            if (nudgePattern.equals(message.getLabel())) {
                String senderName;
                // Falls back to the raw sender id when the contact's subject is empty; a sender
                // outside the list gets findEntry's placeholder, whose subject is the id.
                if ((senderName = findEntry(message.getKey(), communityId).subject).equals("")) {
                    senderName = message.getKey();
                }

                String nudgeFormat = Strings.get(communityId, Strings.NUDGE_FORMAT);
                // text following the '$' placeholder
                String nudgeText = nudgeFormat.substring(nudgeFormat.indexOf(36) + 1, nudgeFormat.length());
                // With no '$' in the format, indexOf gives -1 and the whole format is appended;
                // with the format "$ nudged you" and sender Ann, the label becomes "Ann nudged
                // you".
                message.setLabel(senderName + nudgeText);
                message.markDirty(true);
                // Vibration needs both a fresh message and the community's notifyNudge flag.
                if (message.isFresh()) {
                    community = AppController.getInstance().getCommunityState(communityId);
                    boolean vibrate = community.notifyNudge;
                    if (vibrate) {
                        MonitorHolder.getInstance().vibrate(1000);
                    }
                }
            }
        }

        // The chat on screen takes the message first, so the tab does not grow for it and the
        // history still knows it was at its end.
        refreshIfActive(contactId);
        ConversationTab.getInstance(communityId).requestRefresh(true);
        community = AppController.getInstance().getCommunityState(communityId);
        boolean playSound = community.notifyOnMessage;
        CarouselScreen screen;
        // Three cases follow. If this contact's chat is on screen, it is refreshed with no sound
        // or alert. If another chat is on screen, the sound plays when enabled and alert 1 is
        // raised unless the sender is the own contact. If no chat is on screen, the same happens,
        // but only when the message priority is not 16.
        if ((screen = GameCanvas.getInstance().getBaseScreen()) instanceof ConversationScreen) {
            Conversation shownContact = ((ConversationScreen) screen).getContact();
            if (Main.equalsIgnoreCase(shownContact.title, contactId)) {
                ((ConversationScreen) screen).scheduleRefresh(true);
            } else {
                if (playSound) {
                    MonitorHolder.getInstance().playMessageSound();
                }

                if (!fromSelf) {
                    AlertManager.getInstance().addAlert(communityId, 1, (Hashtable) null);
                }
            }
        } else if (message.getPriority() != 16) {
            if (playSound) {
                MonitorHolder.getInstance().playMessageSound();
            }

            if (!fromSelf) {
                AlertManager.getInstance().addAlert(communityId, 1, (Hashtable) null);
            }
        }

        // This check is strictly greater than, unlike openChat's at-or-over test. With a limit of
        // 5, 6 open conversations dispatch action 57 and raise alert 16 with the same parameter
        // table, while 5 do nothing.
        int limit = Config.getCommunityIntProperty(communityId, "maxConversationsNumber", -1);
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int openCount;
        if ((openCount = handler.contacts.getConversationCount()) > limit) {
            Hashtable alertParams;
            (alertParams = new Hashtable()).put("currentOpenConversations", new Integer(openCount));
            alertParams.put("title", Strings.get(communityId, Strings.TITLE));
            alertParams.put("text", Strings.get(communityId, Strings.CLOSING_OLDEST_TEXT));
            Task.dispatch(new UserControllerAction(communityId, 57, alertParams));
            AlertManager.getInstance().addAlert(communityId, 16, alertParams);
        }

    }

    /**
     * Removes the conversation, sends BACK to the conversation screen when it shows this contact's
     * id, then refreshes the tab and the registry.
     */
    public final void closeConversation(int communityId, Conversation contact) {
        String contactId = contact.title;
        AppController.getInstance().getCommunity(communityId).removeConversation(contactId);
        CarouselScreen screen;
        if ((screen = GameCanvas.getInstance().getBaseScreen()) instanceof ConversationScreen) {
            String shownId = ((ConversationScreen) screen).getContact().title;
            if (contactId.equals(shownId)) {
                ((ConversationScreen) screen).handleEvent("BACK");
            }
        }

        ConversationTab.getInstance(communityId).requestRefresh(true);
        ContactRegistry.getInstance(communityId).handleEvent(true);
    }

    /**
     * Removes each conversation and calls getRequestByKey for each message id of the handler. It
     * then empties the pending table, the hidden ids and the pending messages, and refreshes the
     * tab and the registry.
     */
    public final void clearConversations(int communityId) {
        Vector conversations = getAllConversations(communityId);
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int count = conversations.size();

        int i;
        for (i = 0; i < count; ++i) {
            MessageHistory history = (MessageHistory) conversations.elementAt(i);
            // Participant 1 is used as the contact id, the same element findNewestChat passes to
            // findEntry.
            handler.removeConversation((String) history.getParticipants().elementAt(1));
        }

        String[] messageIds = handler.contacts.getMessageIds();
        count = messageIds.length;

        for (i = 0; i < count; ++i) {
            handler.getRequestByKey(messageIds[i]);
        }

        // This clears pending values for all communities, not only communityId.
        pendingValues.clear();
        handler.contacts.clearHiddenIds();
        handler.contacts.clearPendingMessages();
        ConversationTab.getInstance(communityId).requestRefresh(true);
        ContactRegistry.getInstance(communityId).handleEvent(true);
    }

    public static void updateListItem(int communityId, String contactId) {
        // A result of -1 means the tab does not list contactId, so no refresh is requested.
        if (ConversationTab.getInstance(communityId).indexOfConversation(contactId) > -1) {
            ConversationTab.getInstance(communityId).requestRefresh(true);
        }

    }

    /**
     * Scans communities 0 to getCommunityCount() - 1 and returns true at the first connected one
     * with a non-null, non-empty conversation list; disconnected communities are ignored.
     */
    public final boolean hasOpenConversations() {
        for (int communityId = 0; communityId < Config.getCommunityCount(); ++communityId) {
            if (AppController.getInstance().getCommunityState(communityId).isConnected()) {
                Vector conversations;
                if ((conversations = getAllConversations(communityId)) != null && conversations.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Across connected communities, finds the message with the largest timestamp among those with
     * priority 1 and returns a ConversationScreen for its community and contact. The test is
     * strictly greater, so on equal timestamps the first one scanned wins. With no such message,
     * the screen gets the -1 and null set at the start.
     */
    public final CarouselScreen findNewestChat() {
        this.selectedIndex = -1;
        this.selectedEntry = null;
        long newest = Long.MIN_VALUE;

        for (int communityId = 0; communityId < Config.getCommunityCount(); ++communityId) {
            if (AppController.getInstance().getCommunityState(communityId).isConnected()) {
                Vector conversations = getAllConversations(communityId);

                for (int i = 0; i < conversations.size(); ++i) {
                    MessageHistory history = (MessageHistory) conversations.elementAt(i);
                    Vector messages = history.getMessages();

                    for (int j = 0; j < messages.size(); ++j) {
                        Alert message;
                        long timestamp;
                        if ((timestamp = (message = (Alert) messages.elementAt(j)).getTimestamp()) > newest && message.getPriority() == 1) {
                            newest = timestamp;
                            this.selectedIndex = communityId;
                            // The contact is looked up only when a newer message is found, so the
                            // stored entry always belongs to the current newest.
                            this.selectedEntry = findEntry((String) history.getParticipants().elementAt(1), communityId);
                        }
                    }
                }
            }
        }

        return new ConversationScreen(this.selectedIndex, this.selectedEntry);
    }

    /**
     * params comes from the alert's parameters when present and must hold an Integer under
     * currentOpenConversations. Otherwise the live conversation count is used.
     */
    public final void trimConversations(int communityId, Hashtable params) {
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int limit = Config.getCommunityIntProperty(communityId, "maxConversationsNumber", -1);
        int openCount;
        if (params == null) {
            openCount = handler.contacts.getConversationCount();
        } else {
            openCount = (Integer) params.get("currentOpenConversations");
        }

        // Closes one oldest conversation for each unit of excess: with 7 open and a limit of 5 the
        // loop runs twice, and a null oldest id skips that pass.
        for (int count = openCount; count > limit; --count) {
            String oldestId;
            if ((oldestId = handler.contacts.getOldestConversation()) != null) {
                Conversation contact = findEntry(oldestId, communityId);
                this.closeConversation(communityId, contact);
            }
        }

    }

    public static void updateForScreen(int communityId) {
        // The registry is told whether it is the active screen; the tab is refreshed either way.
        ContactRegistry.getInstance(communityId).handleEvent(GameCanvas.getInstance().getActiveScreen() instanceof ContactRegistry);
        ConversationTab.getInstance(communityId).requestRefresh(true);
    }

    public static int countNewMessages(int communityId) {
        CommunityUIHandler handler = AppController.getInstance().getCommunity(communityId);
        int count = 0;
        // countMatching is asked for type 1 in every conversation and the results are summed; an
        // empty list gives 0.
        byte chatType = 1;
        Vector conversations;
        int size = (conversations = handler.contacts.getAllConversations()).size();

        for (int i = 0; i < size; ++i) {
            count += ((MessageHistory) conversations.elementAt(i)).countMatching(chatType);
        }

        return count;
    }

    public static boolean isSendingToOfflineEnabled(int communityId) {
        // Sending is allowed when enableSendingToOffline is not configured.
        return Config.getCommunityBooleanProperty(communityId, "enableSendingToOffline", true);
    }

    public static boolean canSendTo(Conversation contact, int communityId) {
        // A conversation is refused only when it is in the contact list, sending to offline contacts is
        // disabled, and its level is 2 or 5. Every other case is allowed.
        return AppController.getInstance().getCommunity(communityId).isInContactList(contact.title) && !isSendingToOfflineEnabled(communityId) ? contact.level != 2 && contact.level != 5 : true;
    }

    public static boolean canSendWhenInvisible(int communityId) {
        boolean allowed = Config.getCommunityBooleanProperty(communityId, "enableSendingWhenInvisible", true);
        boolean invisible = AppController.getInstance().getCommunity(communityId).contacts.getOwnContact().level == 5;
        // Sending is blocked only when the own contact's level is 5 and enableSendingWhenInvisible
        // is false; at any other level the setting is ignored.
        return allowed && invisible || !invisible;
    }

    /**
     * Removes and returns the value for key, or null when none is stored, so each value is handed
     * out once.
     */
    public static String popPending(String key) {
        String value = (String) pendingValues.get(key);
        pendingValues.remove(key);
        return value;
    }

    public static void putPending(String key, String value) {
        pendingValues.put(key, value);
    }
}
