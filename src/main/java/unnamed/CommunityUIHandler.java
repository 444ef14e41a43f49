package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

/**
 * Controller of one community. It owns the contact model and the session, sends the user's
 * requests through the session's protocol, and turns the replies that MessageProcessor hands it
 * into screen and alert updates. Created by CommunityFactory, one per community.
 */
public final class CommunityUIHandler
{
    /** The contact model of this community. */
    public DataModel contacts;

    /** The session that carries this community's requests. */
    public TransactionManager session;

    /** The community's stored state; set by AppController after creation. */
    public Community controller;

    /** The community id. */
    public Integer ownerId;

    /** Name the user signed in with. */
    public String loginName;

    /**
     * Set by login and rebindSession, and cleared by onLoginDone, onLogout, showForcedUpgrade and
     * onMessageError. While it is set, an error reply sends the user back to the sign-in form.
     */
    public boolean loginInProgress;

    /** Error codes raised per request and not shown yet. */
    public ErrorMessages errors = new ErrorMessages();

    /** Contacts whose presence changed since the last flushPresence. */
    private Vector changedContacts = new Vector();

    /**
     * Throws when ownerId has not been set yet, because unboxing null fails.
     */
    private int communityId()
    {
        return ownerId.intValue();
    }

    // ---------------------------------------------------------------- session

    /**
     * Signs in with the given name and password; returns the transaction id.
     */
    public final int login(String userName, String password, boolean remember)
    {
        // Set before the request goes out, so an error reply is already handled as a sign-in
        // error.
        loginInProgress = true;
        loginName = userName;
        return session.regularLogin(userName, password, -1, remember);
    }

    /**
     * Resumes the session whose token is stored; returns the transaction id, or -1 when no session
     * was stored.
     */
    public final int rebindSession()
    {
        int tr = session.rebindSession(controller.nickname);
        // Only a stored session starts a sign-in. With -1 nothing was sent, and the flags stay as
        // they were.
        if (tr != -1)
        {
            loginInProgress = true;
            loginName = controller.nickname;
        }
        return tr;
    }

    /**
     * Signs out; returns the transaction id, or -1 when there is no session.
     */
    public final int logout(boolean force)
    {
        return session.sendSessionState(force, false);
    }

    /**
     * 0 no session, 1 signing out, 2 signed in.
     */
    public final byte getSessionState()
    {
        return session.suspendState;
    }

    /**
     * Cancels the request with this transaction id; false when no queued request matched.
     */
    public final boolean cancelRequest(int tr, boolean stop)
    {
        boolean cancelled = session.connector.cancelTransaction(tr, stop);
        // Both places are asked, with no short cut: the request may still be queued in the
        // connector, or its replies held by the response handler.
        if (session.responseHandler.markQueuedMessages(tr, stop))
        {
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Asks the server for the contact lists and the own presence (name and status) again, as the
     * sign-in does; used after a resumed session.
     */
    public final void requestContacts()
    {
        requestList(Main.primaryFlag);
        requestList(Main.secondaryFlag);
        TransactionBuffer request = session.createRequest();
        request.addTransaction(TransactionBuffer.nextId());
        session.connector.createCommand(16, new Object[] {new String[] {session.userName}, new String[] {"AI", "ST"}}, request, false);
        session.connector.sendRequest(request, true);
    }

    private void requestList(Boolean list)
    {
        TransactionBuffer request = session.createRequest();
        // As in sendMessage, the session reads the list reply itself.
        request.setDetail("SYNC");
        request.addTransaction(TransactionBuffer.nextId());
        session.connector.createCommand(15, new Object[] {list}, request, false);
        session.connector.sendRequest(request, true);
    }

    public final void setPolling(boolean online)
    {
        controller.setActive(online);
    }

    // ---------------------------------------------------------------- contacts

    public final Conversation findContact(String id)
    {
        return contacts.getContact(id);
    }

    public final Vector getContacts(boolean includeOffline, boolean grouped)
    {
        return contacts.collectContacts(includeOffline, grouped);
    }

    public final MessageHistory getContactInfo(String id)
    {
        return contacts.getConversation(id);
    }

    /**
     * True when the id is in the contact list.
     */
    public final boolean isInContactList(String id)
    {
        return contacts.getContact(id) != null;
    }

    /**
     * True when the id is on the block list, compared without case.
     */
    public final boolean isBlockedIgnoreCase(String id)
    {
        // The block map's keys are compared one by one, because the map's own lookup is
        // exact-case.
        for (Enumeration e = contacts.getBlockedMap().keys(); e.hasMoreElements();)
        {
            if (((String)e.nextElement()).equalsIgnoreCase(id))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the id is known here: in the list, on the block list or in a chat.
     */
    public final boolean hasContact(String id)
    {
        // Unlike isBlockedIgnoreCase, this block list lookup matches the case exactly.
        return contacts.getContact(id) != null || contacts.getBlockedMap().containsKey(id)
                || contacts.getConversation(id) != null;
    }

    /**
     * True when the contact's presence in the list is as required.
     */
    public final boolean checkContactExists(String id, boolean mustExist)
    {
        // With mustExist false, true means the id is not in the list yet.
        return (contacts.getContact(id) != null) == mustExist;
    }

    /**
     * A full list also leaves its error for the refused request (-1), which the caller shows.
     */
    public final boolean isContactLimitReached()
    {
        // Reached at equality. With the default of 150, a list of 150 contacts refuses the next
        // one.
        boolean reached = contacts.getContactCount()
                >= Config.getCommunityIntProperty(communityId(), "maxContactsNumber", 150);
        if (reached)
        {
            // Kept under -1 because the refused request never got a transaction id.
            reportError(-1, ErrorMessages.CONTACT_LIMIT_REACHED);
        }
        return reached;
    }

    public final boolean removeConversation(String id)
    {
        return contacts.removeConversation(id);
    }

    /**
     * Takes the stored request or message with this key out of the model.
     */
    public final Alert getRequestByKey(String key)
    {
        return contacts.removeMessage(key);
    }

    public final Alert getRequest(int id)
    {
        return contacts.takeMessageByType(id);
    }

    /**
     * Answers an authorisation request. Accepting also adds the contact to the first list unless
     * it is already there. Returns the transaction id.
     */
    public final int acceptContact(String id, boolean accept)
    {
        TransactionBuffer request = session.createRequest();
        int tr = TransactionBuffer.nextId();
        request.addTransaction(tr);
        session.connector.createCommand(9, new Object[] {accept ? "Accept" : "Reject", id}, request, false);
        session.connector.sendRequest(request, false);
        Vector lists = contacts.getGroupNames();
        // With no groups there is nowhere to list the contact, so it is accepted without being
        // added.
        if (accept && contacts.getContact(id) == null && lists.size() > 0)
        {
            // The add reuses the answer's transaction id.
            session.addContact(id, id, (String)lists.elementAt(0), false, tr);
        }
        return tr;
    }

    /**
     * Refuses an authorisation request: blocking rejects it and blocks the user, ignoring only
     * drops it here.
     */
    public final void denyContact(String id, boolean ignore)
    {
        // The stored request is taken out whether the user blocks or ignores, so it is not offered
        // again.
        getRequestByKey(id);
        if (!ignore)
        {
            acceptContact(id, false);
            Object[] params = {new Integer(7), id, ""};
            TransactionBuffer request = session.createRequest();
            // The command's parameters are also kept on the request under its transaction id.
            request.setObject(params, request.addTransaction(TransactionBuffer.nextId()));
            session.connector.createCommand(7, params, request, false);
            session.connector.sendRequest(request, false);
        }
    }

    // ---------------------------------------------------------------- messages and presence

    /**
     * Sends a message and records it in the chat with that contact.
     */
    public final void sendMessage(String to, String text)
    {
        TransactionBuffer request = session.createRequest();
        // SYNC: the session reads the reply, and an out-of-credit reply (902) starts the billing
        request.setDetail("SYNC");
        // The recipient is kept on the request under its transaction id.
        request.setObject(to, request.addTransaction(TransactionBuffer.nextId()));
        session.connector.createCommand(11, new Object[] {to, text, loginName}, request, false);
        session.connector.sendRequest(request, false);

        String me = contacts.getOwnContact().title;
        Alert alert = new Alert();
        alert.setPriority(1);
        // Falls back to loginName while the own contact has no id yet.
        alert.setKey(me.length() > 0 ? me : loginName);
        alert.setNote(to);
        alert.setLabel(text);
        alert.setTimestamp(System.currentTimeMillis());
        // fresh, so the open chat appends it on its refresh and then marks it read
        alert.setUnread(true);
        contacts.addConversationMessage(alert);
        onNewMessage(to);
    }

    public final void sendMessageToContacts(String[] ids, String text)
    {
        TransactionBuffer request = session.createRequest();
        request.addTransaction(TransactionBuffer.nextId());
        session.connector.createCommand(12, new Object[] {ids, text, loginName}, request, false);
        session.connector.sendRequest(request, false);
    }

    /**
     * Sends the own presence level with the status text.
     */
    public final void setStatus(int level, String note)
    {
        Hashtable presence = new Hashtable();
        // An unknown level sends an empty presence table, but the level is still stored locally
        // below.
        String[] pattern = session.findEntryById(level);
        if (pattern != null)
        {
            if (pattern[1] != null)
            {
                presence.put("OS", pattern[1]);
            }
            if (pattern[2] != null)
            {
                presence.put("UA", pattern[2]);
            }
            if (pattern[3] != null)
            {
                // The note follows a ';'. For example, pattern "A" with note "busy" sends
                // "A;busy"; a null or empty note sends "A" alone.
                presence.put("ST", (note == null || note.length() == 0) ? pattern[3] : pattern[3] + ";" + note);
            }
        }
        TransactionBuffer request = session.createRequest();
        // The reply hands this table back as the own presence; a status without a UA pattern
        // gives no level there, so the level is kept here.
        request.setObject(presence, request.addTransaction(TransactionBuffer.nextId()));
        session.connector.createCommand(14, new Object[] {presence}, request, false);
        session.connector.sendRequest(request, false);
        contacts.getOwnContact().level = level;
    }

    public final void queuePresence(String id)
    {
        // A contact is queued once, however often its presence changes before the flush.
        if (!changedContacts.contains(id))
        {
            changedContacts.addElement(id);
        }
    }

    /**
     * Passes the contacts queued by queuePresence to the community, which refreshes the list.
     */
    public final void flushPresence()
    {
        // Copied and cleared before the hand-over, so contacts queued during handleContacts wait
        // for the next flush. An empty queue still calls it with length 0.
        String[] changed = new String[changedContacts.size()];
        changedContacts.copyInto(changed);
        changedContacts.removeAllElements();
        controller.handleContacts(changed, changed.length);
    }

    public final void onNewMessage(String from)
    {
        ChatController.getInstance().receiveMessage(from, communityId());
    }

    /**
     * Downloads the content whose link starts the text; returns the transaction id.
     */
    public final int startDownload(String text)
    {
        String url = text;
        // Only the text up to the first space is the link. For example, "x.png nice" downloads
        // "x.png".
        if (url.indexOf(' ') != -1)
        {
            url = url.substring(0, url.indexOf(' '));
        }
        TransactionBuffer request = session.createRequest();
        request.setDetail("download");
        request.setName("download");
        request.setServer(url);
        int tr = TransactionBuffer.nextId();
        request.setObject(new Object[] {url, new Integer(tr)}, request.addTransaction(tr));
        session.connector.processAsync(request, new Object[] {null, url, "GET", new Integer(-1)});
        return tr;
    }

    /**
     * Sends the choice made on a billing offer (its sender, the option, the verification code) to
     * the billing server as a system-message reply.
     */
    public final void requestBilling(Vector list, boolean general)
    {
        TransactionBuffer request = session.createRequest();
        request.setServer(general ? Config.getStringProperty("generalBillingURL", "ErrorNoGeneralBillingURL")
                : Config.getCommunityStringProperty(communityId(), "billingURL", "ErrorNoBillingURL"));
        // a background request: a lost reply goes back to the billing manager
        request.setObject(new Object[] {new Boolean(true)}, request.addTransaction(TransactionBuffer.nextId()));
        session.connector.createCommand(28, new Object[] {list}, request, false);
        session.connector.sendRequest(request, false);
    }

    // ---------------------------------------------------------------- replies from MessageProcessor

    public final void onLoginDone()
    {
        loginInProgress = false;
        session.setSuspended(true);
        // Nothing is waited for now, so finishRequest and onDataDownload ignore late replies.
        controller.pendingRequest = -1;
        // the progress screen's hold on alerts ends with the sign-in
        AlertManager.getInstance().clear(communityId(), false);
        AppController.getInstance().showScreen(communityId(), 5);
        AppController.getInstance().refreshActiveScreen();
    }

    public final void onLogout(boolean clearAlerts)
    {
        loginInProgress = false;
        session.setSuspended(false);
        // Presence changes queued in the ended session are dropped, not passed on.
        changedContacts.removeAllElements();
        // the stored contacts and chats stay (RMS) for the next sign-in
        contacts.resetOwnContact();
        controller.disconnect(clearAlerts);
    }

    /**
     * The server ended the session: says so, at once when asked, otherwise when the sign-in form
     * it returns to shows.
     */
    public final void onServerClose(boolean showAlert, int tr)
    {
        Hashtable args = new Hashtable();
        args.put("title", Strings.get(communityId(), Strings.SERVER_NOTICE_TITLE));
        args.put("text", Strings.get(communityId(), Strings.SERVER_NOTICE_TEXT));
        AlertManager.getInstance().showAlert(communityId(), 32, showAlert, args);
        onLogout(false);
    }

    public final void showForcedUpgrade(int tr, int alertId)
    {
        // The sign-in ends here without onLoginDone; the community sends a hello again instead.
        loginInProgress = false;
        controller.sendHello();
    }

    /**
     * A stored request or notice waits for the user; shows it as a request alert.
     */
    public final void handleAuthorization(int id)
    {
        // the billing server's offer (a system message, 64), and while a billing runs its answer
        if (DownloadManager.isPreLogin() || id == 64 || DownloadManager.isRunning(communityId()))
        {
            DownloadManager.forCommunity(communityId()).billingRequest(id);
            return;
        }
        AlertManager.getInstance().showAlert(communityId(), 2, true, null);
    }

    /**
     * Login progress, shown on the progress screen.
     */
    public final void notifyStatusChange(int tr, int state)
    {
        controller.onTransactionState(tr, state);
    }

    public final void notifyContactsChanged()
    {
        ContactRegistry.getInstance(communityId()).handleEvent(true);
    }

    /** The billing server's paid answer (200) to the choice requestBilling sent (YS): ends the billing. */
    public final void updateViewState(int tr, boolean allowed)
    {
        controller.setEnabled(allowed);
    }

    public final void onContactBlocked(int tr, String id, boolean automatic)
    {
        // the last reply of a delete-and-block pair stores the block; the block reply stored none
        if (automatic)
        {
            contacts.addBlocked(id, false);
        }
        ChatController.updateListItem(communityId(), id);
        notifyContactsChanged();
        finishRequest(tr);
    }

    public final void onContactUnblocked(int tr, String id, boolean added)
    {
        ChatController.updateListItem(communityId(), id);
        notifyContactsChanged();
        finishRequest(tr);
    }

    /**
     * Shows downloaded content, or an error when the download failed. A reply the user no longer
     * waits for is dropped.
     */
    public final void onDataDownload(int tr, boolean ok, String info, byte[] data)
    {
        // Only the reply to the waited-for request is shown; -1 means nothing is waited for.
        if (controller.pendingRequest == -1 || tr != controller.pendingRequest)
        {
            return;
        }
        controller.pendingRequest = -1;
        if (ok)
        {
            Hashtable params = new Hashtable();
            params.put("imageData", data);
            params.put("isScalingNeeded", new Boolean(true));
            params.put("width", new Integer(0));
            AppController.getInstance().pushScreen(communityId(), 25, params);
        } else {
            AppController.getInstance().restorePreviousScreen(communityId());
            Hashtable args = new Hashtable();
            args.put("title", Strings.get(communityId(), Strings.ALERT_TITLE));
            // The text for -1 is shown, the same text getErrorText falls back to; info is not
            // used.
            args.put("text", getErrorText(-1));
            AlertManager.getInstance().showAlert(communityId(), 32, true, args);
        }
        AppController.getInstance().refreshActiveScreen();
    }

    /**
     * A request failed on the server. During sign-in the community shows the error and returns to
     * the sign-in form; otherwise the waiting screen is left and the error is shown as an alert.
     */
    public final void onMessageError(int tr, int code, int alertId, String text)
    {
        // The error is kept first, so the screens that follow can take it with mapErrorCode.
        reportErrorMessage(tr, code, text);
        if (loginInProgress)
        {
            loginInProgress = false;
            // Held alerts are cleared before the community returns to the sign-in form.
            AlertManager.getInstance().clear(communityId(), false);
            controller.onTransactionState(tr, 5);
            return;
        }
        // Outside sign-in, the waiting screen is left only when tr is the request waited for. The
        // alerts are refreshed in any case.
        finishRequest(tr);
        AlertManager.getInstance().refresh(communityId());
    }

    // ---------------------------------------------------------------- errors

    public final void reportError(int tr, int code)
    {
        reportErrorMessage(tr, code, null);
    }

    /**
     * Keeps the code for the request until it is shown; a code the error table does not know keeps
     * the server's text.
     */
    public final void reportErrorMessage(int tr, int code, String text)
    {
        errors.registerMessage(tr, code, text, communityId());
    }

    /**
     * Takes the error code kept for the request; -1 when none.
     */
    public final int mapErrorCode(int tr)
    {
        return errors.removePending(tr);
    }

    public final String getErrorText(int code)
    {
        try
        {
            return ErrorMessages.lookupMessage(code, communityId());
        } catch (Exception ex) {
            // Any failed lookup, such as an unknown code, gives the text for -1 instead of an
            // exception.
            return ErrorMessages.lookupMessage(-1, communityId());
        }
    }

    /**
     * When the reply answers the request the user waits for, leaves the waiting screen.
     */
    private void finishRequest(int tr)
    {
        // A reply to any other request leaves the screens as they are.
        if (controller.pendingRequest != -1 && tr == controller.pendingRequest)
        {
            controller.pendingRequest = -1;
            AppController.getInstance().restorePreviousScreen(communityId());
            AppController.getInstance().refreshActiveScreen();
        }
    }
}
