/*
 * Runs one user-interface command for one account: run() switches on the integer mode chosen at
 * construction, and each case shows screens or alerts, or builds and sends session requests for
 * contact delete, block, unblock, add, help, download, sign-in, sign-out and camera image upload.
 * Modes 6, 7, 9, 12, 15 and 26 first call showDialog, whose OK softkey is a copy of this action
 * with confirmed set, so running that copy does the work. Request-sending cases store the request
 * id in the account's Community.pendingRequest and show a progress message whose cancel softkey is
 * a mode-18 action that cancels that same pending request. The static core controller is shared by
 * every instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import ui.Main;

public final class UserControllerAction extends Task {

    private int accountId;           // indice della communa a cui appartiene questa action
    private int mode;                // modo attuale di utilizzo dell'action
    /**
     * Taken from the payload in the constructor: a Conversation's title or the String itself; any
     * other payload, such as an Integer or Hashtable, leaves it null.
     */
    private String userName;
    private Object payload = null;   // payload generico
    /**
     * Set to true only on the copy built by showDialog, or in mode 12 when no chat items are open;
     * the confirmed cases reset it to false before acting, so running the action again asks again.
     */
    private boolean confirmed;       // l'utente ha approvato o meno un'azione

    /**
     * Fetched once when the class is initialised and shared by all instances; getCore exposes it
     * inside the package.
     */
    private static AppController core = AppController.getInstance();

    /**
     * Payload meaning depends on mode: a Conversation for the contact and dialog modes, a String
     * for modes 14 and 24, an Integer for mode 11, a Hashtable for mode 57, or a Task for mode 98.
     */
    public UserControllerAction(int accountId, int mode, Object payload) {
        super(false);
        this.accountId = accountId;
        this.mode = mode;
        this.payload = payload;
        if (payload != null && payload instanceof Conversation) {
            this.userName = ((Conversation)payload).title;
        } else if (payload != null && payload instanceof String) {
            this.userName = (String)payload;
        }
    }

    /**
     * Used for actions that need no payload, such as the mode-18 cancel and mode-98 dismiss
     * softkeys.
     */
    public UserControllerAction(int accountId, int mode) {
        this(accountId, mode, null);
    }

    /**
     * Pushes screen 4 with the text and the command line under the keys messageText, progressMode
     * and commandLine; the active screen is redrawn only when refresh is true, so callers can
     * batch further changes first.
     */
    public static void showMessage(int accountId, String messageText, int progressMode, Command2 cmdLine, boolean refresh) {
        Hashtable args = new Hashtable();
        args.put("messageText", messageText);
        args.put("progressMode", new Integer(0));
        args.put("commandLine", cmdLine);
        core.pushScreen(accountId, 4, args);
        if (refresh) core.refreshActiveScreen();
    }

    /**
     * Deletes userName from the contact list, also blocking it when block is true (mode 9; mode 7
     * passes false). The contact's entry is hidden before the requests go out and unhidden again
     * if the request id is -1. The request id, or -1 when the contact is not found, becomes the
     * pending request that a mode-18 cancel can cancel.
     */
    private void deleteContact(boolean block) {
        Community community = AppController.getCommunityState(accountId);
        CommunityUIHandler ch = AppController.getCommunity(accountId);
        int id;
        // Blocking checks existence with checkContactExists(userName, true), plain deletion with
        // hasContact; when the check fails no request is sent and the pending request becomes -1.
        if (block ? ch.checkContactExists(userName, true) : ch.hasContact(userName)) {
            Conversation conv = ch.contacts.getContact(userName);
            String oldNick;
            if (conv != null) {
                // The contact's group is sent as the third parameter; without a Conversation the
                // list's default name is used instead.
                oldNick = conv.group;
            } else {
                oldNick = ch.contacts.getDefaultName();
            }
            ch.contacts.hideMessage(userName);
            TransactionManager session = ch.session;
            boolean blockAfterDelete = Config.getCommunityBooleanProperty(session.instanceId, "blockAfterDelete", false);
            // parametri della richiesta di blocco (6) e di cancellazione (7)
            Object[] blockParams = new Object[block ? 4 : 3];
            blockParams[0] = new Integer(6);
            blockParams[1] = userName;
            blockParams[2] = oldNick;
            Object[] deleteParams = new Object[block ? 4 : 3];
            deleteParams[0] = new Integer(7);
            deleteParams[1] = userName;
            deleteParams[2] = oldNick;
            // One id is shared by every transaction below, including the SYNC one, and it is the
            // value later stored as the pending request.
            int requestId = TransactionBuffer.nextId();
            TransactionBuffer request = session.createRequest();
            int blockIndex = 0;
            int deleteIndex = request.addTransaction(requestId);
            // Separate requests are used only when blocking and multi-transactions are off or
            // multiTrans is at most 1; otherwise both commands go into one request.
            if (block && (!session.multiTransActive || session.multiTrans <= 1)) {
                // richieste separate, seguite da una richiesta di SYNC
                TransactionBuffer blockRequest = session.createRequest();
                int index = blockRequest.addTransaction(requestId);
                blockRequest.setObject(blockParams, index);
                request.setObject(deleteParams, deleteIndex);
                session.connector.createCommand(6, blockParams, blockRequest, true);
                session.connector.createCommand(7, deleteParams, request, true);
                // With blockAfterDelete true the block request is sent before the delete request
                // and the delete parameters carry LOCAL_ID; with it false the delete request goes
                // first and the block parameters carry LOCAL_ID.
                if (blockAfterDelete) {
                    deleteParams[3] = Main.LOCAL_ID;
                    blockParams[3] = Main.REMOTE_ID;
                    session.connector.sendRequest(blockRequest, false);
                    session.connector.sendRequest(request, false);
                } else {
                    blockParams[3] = Main.LOCAL_ID;
                    deleteParams[3] = Main.REMOTE_ID;
                    session.connector.sendRequest(request, false);
                    session.connector.sendRequest(blockRequest, false);
                }
                // The SYNC request is sent after both others, with true as the second argument of
                // sendRequest, unlike the two requests before it.
                TransactionBuffer syncRequest = session.createRequest();
                syncRequest.addTransaction(requestId);
                Object[] syncParams = new Object[1];
                syncParams[0] = Main.LOCAL_ID;
                syncRequest.setDetail("SYNC");
                session.connector.createCommand(15, syncParams, syncRequest, true);
                session.connector.sendRequest(syncRequest, true);
            } else {
                // blocco e cancellazione nella stessa richiesta
                if (block && blockAfterDelete) {
                    blockIndex = deleteIndex;
                    session.connector.createCommand(6, blockParams, request, true);
                    deleteIndex = request.addTransaction(requestId);
                }
                session.connector.createCommand(7, deleteParams, request, true);
                if (block && !blockAfterDelete) {
                    blockIndex = request.addTransaction(requestId);
                    session.connector.createCommand(6, blockParams, request, true);
                }
                // The fourth slot is filled only when blocking, because only then is it allocated;
                // writing it for a plain delete would overflow the three-element arrays.
                if (block && blockAfterDelete) {
                    deleteParams[3] = Main.LOCAL_ID;
                    blockParams[3] = Main.REMOTE_ID;
                } else if (block) {
                    blockParams[3] = Main.LOCAL_ID;
                    deleteParams[3] = Main.REMOTE_ID;
                }
                request.setObject(blockParams, blockIndex);
                request.setObject(deleteParams, deleteIndex);
                session.connector.sendRequest(request, false);
            }
            // On failure the contact hidden above is made visible again, but the -1 is still
            // stored as the pending request.
            if (requestId == -1) {
                ch.reportError(requestId, ErrorMessages.DELETE_CONTACT_FAILED);
                ch.contacts.unhideMessage(userName);
            }
            id = requestId;
        } else {
            id = -1;
        }
        community.pendingRequest = id;
        Object currentScreen = GameCanvas.getInstance().getCurrentScreen();
        // Blocking always closes the conversation; a plain delete closes it only when the current
        // screen is not a ConversationScreen. The payload is cast to Conversation here.
        if (block || !(currentScreen instanceof ConversationScreen)) {
            ChatController.getInstance().closeConversation(accountId, (Conversation) payload);
        }
        String message = Strings.get(accountId, Strings.BLOCKING_CONTACT_TEXT);
        if (block) {
            message = Strings.get(accountId, Strings.DELETING_AND_BLOCKING_TEXT);
        }
        // Cancelling runs a mode-18 action, which cancels community.pendingRequest set just above.
        showMessage(accountId, message, 0, 
                new Command2(null, new SoftKey(Strings.get(accountId, Strings.SOFTKEY_CANCEL), new UserControllerAction(accountId, 18))), true);
    }

    /**
     * Unblocks userName with command 8; removeFromList is false for mode 8 and true for mode 19,
     * where the contact is also re-added to the list. The contact is unhidden first and hidden
     * again if the request id is -1.
     */
    private void blockContact(boolean removeFromList) {
        Community community = AppController.getCommunityState(accountId);
        CommunityUIHandler ch = AppController.getCommunity(accountId);
        int id = -1;
        if (ch.hasContact(userName)) {
            ch.contacts.unhideMessage(userName);
            Conversation conv = ch.contacts.getContact(userName);
            // Starts empty so that both a missing Conversation and an empty group fall back to the
            // list's default name.
            String oldNick = "";
            if (conv != null) {
                oldNick = conv.group;
            }
            if ("".equals(oldNick)) {
                oldNick = ch.contacts.getDefaultName();
            }
            TransactionManager session = ch.session;
            // The command gets only the user name, while the transaction object keeps code 8, the
            // name and the removeFromList flag.
            Object[] params = {new String(userName)};
            Object[] requestParams = new Object[3];
            requestParams[0] = new Integer(8);
            requestParams[1] = userName;
            requestParams[2] = new Boolean(removeFromList);
            TransactionBuffer request = session.createRequest();
            int requestId = TransactionBuffer.nextId();
            request.setObject(requestParams, request.addTransaction(requestId));
            session.connector.createCommand(8, params, request, true);
            session.connector.sendRequest(request, false);
            // The add is tied to the same request id, and it is issued before the id is checked
            // for -1.
            if (removeFromList) {
                session.addContact(userName, userName, oldNick, true, requestId);
            }
            id = requestId;
            if (requestId == -1) {
                ch.reportError(id, ErrorMessages.UNBLOCK_CONTACT_FAILED);
                ch.contacts.hideMessage(userName);
            }
        }
        community.pendingRequest = id;
        String message = Strings.get(accountId, Strings.UNBLOCKING_CONTACT_TEXT);
        if (removeFromList) {
            message = Strings.get(accountId, Strings.UNBLOCKING_AND_ADDING_TEXT);
        }
        showMessage(accountId, message, 0, new Command2(
                null, new SoftKey(Strings.get(accountId, Strings.SOFTKEY_CANCEL),
                new UserControllerAction(accountId, 18))), true);
    }

    /**
     * Shows a confirmation alert (type 8) for the given mode, whose OK softkey runs a confirmed
     * copy of this action and whose Cancel softkey runs a mode-98 action. A mode without a case
     * gets an empty title and text.
     */
    private void showDialog(int mode) {
        String message = "";
        String title = "";
        String user = "";

        // For contact dialogs the shown name is the Conversation's subject, or its title when the
        // subject is null or empty; a non-null payload that is not a Conversation would fail the
        // cast.
        if ((mode == 6 || mode == 7 || mode == 9) && payload != null) {
            user = ((Conversation)payload).subject;
            if (user == null || user.length() < 1) {
                user = ((Conversation)payload).title;
            }
        }

        UserControllerAction confirmAction = null;

        switch (mode) {
            case 26:
                title = Strings.get(accountId, Strings.EXIT_TITLE);
                message = Strings.get(accountId, Strings.EXIT_TEXT);
                break;
            case 7:
                title = Strings.get(accountId, Strings.BLOCK_CONTACT_TITLE);
                message = Strings.get(accountId, Strings.PREFIX_WORD) + " " + Strings.get(accountId, Strings.WORD_BLOCK) + " " + user + "? " + Strings.get(accountId, Strings.WORD_THEN) + " " + user + " " + Strings.get(accountId, Strings.WORD_CANNOT_REACH_YOU);
                break;
            case 9:
                title = Strings.get(accountId, Strings.DELETE_AND_BLOCK_TITLE);
                message = Strings.get(accountId, Strings.PREFIX_WORD) + " " + Strings.get(accountId, Strings.WORD_BLOCK) + " " + Strings.get(accountId, Strings.WORD_AND) + " " + Strings.get(accountId, Strings.WORD_DELETE) + " " + user + " " + Strings.get(accountId, Strings.WORD_FROM_LIST) + "? " + Strings.get(accountId, Strings.WORD_THEN) + " " + user + " " + Strings.get(accountId, Strings.WORD_CANNOT_REACH_YOU);
                break;
            case 6:
                title = Strings.get(accountId, Strings.DELETE_CONTACT_TITLE);
                // For example the delete text is PREFIX_WORD, WORD_DELETE, the user,
                // WORD_FROM_LIST and a question mark, joined by single spaces.
                message = Strings.get(accountId, Strings.PREFIX_WORD) + " " + Strings.get(accountId, Strings.WORD_DELETE) + " " + user + " " + Strings.get(accountId, Strings.WORD_FROM_LIST) + "?";
                break;
            case 15:
                title = Strings.get(accountId, Strings.CLOSE_CONVERSATIONS_TITLE);
                message = Strings.get(accountId, Strings.CLOSE_CONVERSATIONS_TEXT);
                break;
            case 12:
                title = Strings.get(accountId, Strings.SIGN_OUT_TITLE);
                message = Strings.get(accountId, Strings.SIGN_OUT_TEXT);
                break;
        }

        Hashtable args = new Hashtable();
        args.put("text", message);
        args.put("title", title);

        // The copy takes this.mode rather than the parameter; every caller passes its own mode, so
        // they match. Payload and userName are copied so the confirmed run acts on the same
        // contact.
        confirmAction = new UserControllerAction(accountId, this.mode);
        confirmAction.confirmed = true;
        confirmAction.payload = payload;
        confirmAction.userName = userName;

        // The Cancel action has no payload, so mode 98 only acknowledges the alert and resets its
        // own flag.
        Command2 cmdLine = new Command2(
                new SoftKey(Strings.get(accountId, Strings.LABEL_CANCEL), new UserControllerAction(accountId, 98)),
                new SoftKey(Strings.get(accountId, Strings.LABEL_OK), confirmAction));

        args.put("cmdLine", cmdLine);
        AlertManager.getInstance().addAlert(accountId, 8, args);
    }

    /**
     * Every case ends by returning or breaking out of the switch, and nothing follows the switch,
     * so each run performs only one mode. Modes without a case are only logged.
     */
    public final void run() {
        switch (mode) {
            case 0: {
                // The splash image is shown for 1500 ms, blocking the running thread; an
                // interrupted sleep is ignored.
                boolean usplash = Config.getBooleanProperty("displaySplashScreen", false);
                if (usplash) {
                    ImageViewer iv = new ImageViewer(-1);
                    iv.setImage(Resources.loadImage("splash.png"));
                    GameCanvas.getInstance().setScreen(iv);
                    try {
                        Thread.sleep(1500);
                    } catch (Exception ex) {
                    }
                }
                boolean licensePage = Config.getBooleanProperty("displayGeneralTerms", false);
                // The terms screen is shown only while core is not ready and the config asks for
                // it; the active community is reset to -1 and pre-login is skipped for this run.
                if (!core.isReady() && licensePage) {
                    // non è ancora stato richiamato Core, mostra le condizioni generali di utilizzo
                    AppController.setActiveCommunity(-1);
                    core.pushCommandScreen(1, 1);
                    return;
                }
                DownloadManager.forCommunity(accountId).startPreLogin();
                break;
            }
            case 1:
                core.initialize();
                return;
            case 2: {
                // The first "$" of SIGNING_IN_FORMAT is replaced by TITLE_DEFAULT and the nickname
                // is appended after a space.
                String message = TextUtil.replaceFirst(Strings.get(accountId,
                        Strings.SIGNING_IN_FORMAT), "$", Strings.get(accountId,
                        Strings.TITLE_DEFAULT));
                message += " " + AppController.getCommunityState(accountId).nickname;
                // The cancel softkey runs mode 5. The screen is refreshed only when the payload is
                // null or equals Main.LOCAL_ID.
                showMessage(accountId, message, 0, new Command2(
                        null, new SoftKey(Strings.get(accountId, Strings.SOFTKEY_CANCEL_ALT),
                        new UserControllerAction(accountId, 5))),
                        payload == null || payload.equals(Main.LOCAL_ID));
                Community community = AppController.getCommunityState(accountId);
                // Registration and cache are cleared before login, and the value login returns is
                // stored as the pending request so mode 5 can cancel it.
                community.unregister();
                community.clearCache();

                int lastState = community.account.login(community.nickname, community.password, community.rememberPassword);
                community.pendingRequest = lastState;
                return;
            }
            case 3:
                core.showScreen(accountId, 5);
                core.refreshActiveScreen();
                return;
            case 4:
                core.showScreen(accountId, 2);
                core.refreshActiveScreen();
                return;
            case 5: {
                // The progress message has no softkeys, so this cancellation cannot itself be
                // cancelled.
                showMessage(accountId, Strings.get(accountId, Strings.CANCELLING_SIGN_IN_TEXT), 0,
                        new Command2(null, null), true);

                CommunityUIHandler ch = AppController.getCommunity(accountId);
                Community community = AppController.getCommunityState(accountId);
                // The pending request is reset to -1 after cancelling so a later mode 18 or 5 does
                // not cancel it twice.
                ch.cancelRequest(community.pendingRequest, true);
                community.pendingRequest = -1;
                return;
            }
            case 6: {
                if (!confirmed) {
                    showDialog(6);
                    return;
                }
                confirmed = false;
                AlertManager.getInstance().acknowledge(accountId);
                Conversation conv = AppController.getCommunity(accountId).findContact(userName);
                // The contact is looked up and its group read before checkContactExists runs.
                String oldNick = conv.group;
                Community community = AppController.getCommunityState(accountId);
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                int rq = -1;
                if (ch.checkContactExists(userName, true)) {
                    TransactionManager session = ch.session;
                    // Sends command 6 with the user name and the group; the same array is also
                    // kept as the transaction's object.
                    Object[] params = new Object[3];
                    params[0] = new Integer(6);
                    params[1] = new String(userName);
                    params[2] = new String(oldNick);
                    TransactionBuffer request = session.createRequest();
                    int requestId = TransactionBuffer.nextId();
                    request.setObject(params, request.addTransaction(requestId));
                    session.connector.createCommand(6, params, request, true);
                    session.connector.sendRequest(request, false);
                    rq = requestId;
                    // A -1 id is reported, yet still stored as the pending request and followed by
                    // the progress message.
                    if (rq == -1) {
                        ch.reportError(rq, ErrorMessages.BLOCK_CONTACT_FAILED);
                    }
                }
                community.pendingRequest = rq;
                String message = Strings.get(accountId, Strings.DELETING_CONTACT_TEXT);
                showMessage(accountId, message, 0,
                        new Command2(null, new SoftKey(Strings.get(accountId,
                        Strings.SOFTKEY_CANCEL), new UserControllerAction(accountId,
                        18))), true);
                return;
            }
            case 7:
                if (!confirmed) {
                    showDialog(7);
                    return;
                }
                confirmed = false;
                AlertManager.getInstance().acknowledge(accountId);
                deleteContact(false);
                return;
            case 8:
                blockContact(false);
                return;
            case 9:
                if (!confirmed) {
                    showDialog(9);
                    return;
                }
                confirmed = false;
                AlertManager.getInstance().acknowledge(accountId);
                deleteContact(true);
                return;
            case 10: {
                // The limit applies only to conversations without a session; one that already has
                // a session opens even when no slot is free.
                if (!ChatController.hasFreeSlot(accountId) && ((Conversation) payload).session == null) {
                    // limite di conversazioni raggiunto
                    Hashtable args = new Hashtable();
                    args.put("title", Strings.get(accountId, Strings.TITLE_DEFAULT));
                    String text = Strings.get(accountId, Strings.TEXT_CONVERSATION_LIMIT);
                    // Only the first '%' in the text is replaced, with the string
                    // Strings.get(accountId, 5, false); text without '%' is shown unchanged.
                    if (text.indexOf('%') != -1) {
                        text = text.substring(0, text.indexOf('%')) + Strings.get(accountId, 5, false)
                                + text.substring(text.indexOf('%') + 1, text.length());
                    }
                    args.put("text", text);
                    AlertManager.getInstance().showAlert(accountId, 16, true, args);
                    return;
                }
                ChatController.getInstance().openConversation((Conversation) payload, accountId);
                AlertManager.getInstance().dismiss(accountId);
                return;
            }
            case 11: {
                // The payload must be an Integer status value; the own contact's current note is
                // passed along so it is kept.
                int value = ((Integer) payload).intValue();
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                ch.setStatus(value, AppController.getCommunity(accountId).contacts.getOwnContact().note);
                GameCanvas.getInstance().clearOverlays();
                return;
            }
            case 12: {
                // With no chat items open the confirmation dialog is skipped and sign-out runs at
                // once.
                if (ChatController.getInstance().countItems(accountId) == 0) {
                    confirmed = true;
                }
                if (!confirmed) {
                    showDialog(12);
                    return;
                }
                confirmed = false;
                cleanup();
                AlertManager.getInstance().dismiss(accountId);
                AlertManager.getInstance().markActive(accountId);
                Community community = AppController.getCommunityState(accountId);
                // The value logout returns is stored as the pending request; the sign-out message
                // has no softkeys.
                community.pendingRequest = AppController.getCommunity(accountId).logout(false);
                showMessage(accountId, Strings.get(accountId, Strings.SIGNING_OUT_TEXT), 0, new Command2(null, null), true);
                return;
            }
            case 13: {
                Hashtable args = new Hashtable();
                args.put("contact", payload);
                AlertManager.getInstance().markActive(accountId);
                core.pushScreen(accountId, 13, args);
                core.refreshActiveScreen();
                return;
            }
            case 14: {
                String contact = (String) payload;
                Community community = AppController.getCommunityState(accountId);
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                // A -1 from requestHelp is reported, but the loading message with its mode-18
                // cancel is still shown.
                int rq = ch.session.requestHelp(contact);
                if (rq == -1) {
                    ch.reportError(rq, ErrorMessages.REQUEST_FAILED);
                }
                community.pendingRequest = rq;
                String message = Strings.get(accountId, Strings.LOADING_HELP_TEXT);
                showMessage(accountId, message, 0,
                        new Command2(null, new SoftKey(Strings.get(accountId,
                        Strings.SOFTKEY_CANCEL_ALT), new UserControllerAction(accountId,
                        18))), true);
                return;
            }
            case 15:
                if (!confirmed) {
                    showDialog(15);
                    return;
                }
                confirmed = false;
                // Clears all conversations of the account and goes back to screen 5.
                cleanup();
                return;
            case 16:
                GameCanvas.getInstance().requestRepaint();
                return;
            case 17: {
                // The payload is a Conversation whose title is the contact to add and whose
                // subject is its nickname, falling back to the title when empty.
                Conversation conv = (Conversation)payload;
                String defaultName = AppController.getCommunity(accountId).contacts.getDefaultName();
                String newconversation = conv.title;
                String nickname = conv.subject;
                if (nickname.equals("")) {
                    nickname = newconversation;
                }
                
                // controllo correttezza nuovo interlocutore
                boolean isOk = newconversation.indexOf("\"") == -1
                            && newconversation.indexOf("/") == -1
                            && newconversation.indexOf(":") == -1
                            && newconversation.indexOf("*") == -1
                            && newconversation.indexOf("?") == -1
                            && newconversation.indexOf("\"") == -1
                            && newconversation.indexOf("<") == -1
                            && newconversation.indexOf(">") == -1
                            && newconversation.indexOf("(") == -1
                            && newconversation.indexOf(")") == -1
                            && newconversation.indexOf("|") == -1;
                // A name containing any of the characters " / : * ? < > ( ) | is rejected with an
                // alert and no request is sent.
                if (isOk == false) {
                    // presentazione errore: uno o più caratteri del nome non sono validi
                    Hashtable errorArgs = new Hashtable();
                    errorArgs.put("title", Strings.get(accountId, Strings.TITLE_DEFAULT));
                    errorArgs.put("text", Strings.get(accountId, Strings.TEXT_INVALID_NAME));
                    Command2 errorCmdLine = new Command2(null, 
                        new SoftKey(Strings.get(accountId, Strings.LABEL_OK_ALT),
                            new UserControllerAction(accountId, 98)));
                    errorArgs.put("cmdLine", errorCmdLine);
                    AlertManager.getInstance().addAlert(accountId, 16, errorArgs);
                    return;
                }

                Community community = AppController.getCommunityState(accountId);
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                
                // rq stays -1 when checkContactExists(name, false) fails or the contact limit is
                // reached, and both cases lead to the error alert below.
                int rq = -1;
                if (ch.checkContactExists(newconversation, false)) {
                    if (!ch.isContactLimitReached()) {
                        // aggiungo nuovo interlocutor per l'utente
                        rq = ch.session.addContact(newconversation, nickname, defaultName, false, -1);
                        if (rq == -1) {
                            ch.reportError(rq, ErrorMessages.ADD_CONTACT_FAILED);
                        }
                    }
                }
                community.pendingRequest = rq;
                if (community.pendingRequest == -1) {
                    // stampo un messaggio d'errore
                    DebugLog.logEvent("Error when trying to add contact", 16);
                    // The alert text comes from mapErrorCode(-1) and getErrorText, with the code
                    // appended on its own line as "(code: N)".
                    int error = ch.mapErrorCode(-1);
                    DebugLog.logEvent("Error key from CORE: [" + error + "]", 8);
                    DebugLog.logEvent("Error description from CORE: [" + ch.getErrorText(error) + "]", 8);
                    Hashtable args = new Hashtable();
                    String messageText = ch.getErrorText(error);
                    
                    // For the contact-limit error the first '%' becomes maxContactsNumber (default
                    // 150); a second '%' then becomes the nickname. For example "limit % reached
                    // for %" with the default and nickname N reads "limit 150 reached for N".
                    if (error == ErrorMessages.CONTACT_LIMIT_REACHED) {
                        int maxAllow = Config.getCommunityIntProperty(accountId,
                            "maxContactsNumber", 150);
                        messageText = messageText.substring(0, messageText.indexOf('%')) + maxAllow +
                            messageText.substring(messageText.indexOf('%') + 1, messageText.length());
                    }
            
                    args.put("title", Strings.get(accountId, Strings.TITLE_DEFAULT));
                    if (messageText.indexOf('%') != -1) {
                        messageText = messageText.substring(0, messageText.indexOf('%')) + nickname + 
                            messageText.substring(messageText.indexOf('%') + 1, messageText.length());
                    }
                    args.put("text", messageText + "\n(code: " + error + ")");
                    Command2 cmdLine = new Command2(null, 
                        new SoftKey(Strings.get(accountId, Strings.LABEL_OK_ALT), 
                            new UserControllerAction(accountId, 98)));
                    args.put("cmdLine", cmdLine);
                    AlertManager.getInstance().addAlert(accountId, 16, args); 
                    return;
                }
                // Reached only with a valid request id; cancelling runs mode 18.
                showMessage(accountId, Strings.get(accountId, Strings.ADDING_CONTACT_TEXT), 0, new Command2(null, new SoftKey(Strings.get(accountId, Strings.SOFTKEY_CANCEL), new UserControllerAction(accountId, 18))), true);
                return;
            }
            // Used as the cancel softkey of the progress messages: it cancels the pending request,
            // resets it to -1 and returns to the previous screen.
            case 18: {
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                ch.cancelRequest(AppController.getCommunityState(accountId).pendingRequest, true);
                Community community = AppController.getCommunityState(accountId);
                community.pendingRequest = -1;
                // Both branches restore the previous screen; after a MainMenuScreen the screen is
                // refreshed once more before the final refresh.
                if (core.getPreviousScreen(accountId) instanceof MainMenuScreen) {
                    AppController.getInstance().restorePreviousScreen(accountId);
                    AppController.getInstance().refreshActiveScreen();
                } else {
                    core.restorePreviousScreen(accountId);
                }
                core.refreshActiveScreen();
                return;
            }
            case 19:
                blockContact(true);
                return;
            case 20:
                CameraCapture.getInstance(accountId, false).setState(1);
                return;
            case 21:
                CameraCapture.getInstance(accountId, false).setState(2);
                GameCanvas.getInstance().clearOverlays();
                return;
            // Sends the captured image to the content server for the conversation in view: the
            // previous screen is restored first, and from a contact list the selected contact's
            // conversation is opened. With no conversation found nothing is sent.
            case 22: {
                AlertManager.getInstance().clear(accountId, false);
                AppController.getInstance().restorePreviousScreen(accountId);
                AppController.getInstance().refreshActiveScreen();
                CameraCapture capture = CameraCapture.getInstance(accountId, false);
                capture.setState(3);
                String format = capture.getFormat();
                UiNode screen = AppController.getActiveScreen();
                Conversation conv = null;
                if (screen instanceof ContactListScreen) {
                    conv = (Conversation) ContactListScreen.getInstance(accountId).getSelectedItem();
                    ChatController.getInstance().openConversation(conv, accountId);
                } else if (screen instanceof ConversationScreen) {
                    conv = ((ConversationScreen) screen).getContact();
                }
                if (conv == null) {
                    return;
                }
                String recipient = conv.title;
                // The active screen is cast to ConversationScreen, so it must be one after the
                // open above.
                AppController.getInstance().refreshActiveScreen();
                ((ConversationScreen) AppController.getActiveScreen()).appendMessage(Strings.get(accountId, Strings.TEXT_UPLOADING));
                // completa l'indirizzo del destinatario con il server
                if (recipient.indexOf("@") == -1) {
                    if (!conv.server.equals("")) {
                        recipient = recipient + "@" + conv.server;
                    } else if (recipient.indexOf("@") == recipient.length() - 1) {
                        recipient = recipient + conv.server;
                    }
                }
                CommunityUIHandler ch = AppController.getCommunity(accountId);
                byte[] data = CameraCapture.getInstance(accountId, false).getData();
                long timestamp = capture.getTimestamp();
                String contentType = "image/" + format;
                String fileName;
                try {
                    // The file name is a random token seeded with the handler hash and the current
                    // time; if that throws, a product of a random int and the time is used
                    // instead.
                    fileName = TextUtil.makeRandomToken(Math.abs(ch.hashCode() * (System.currentTimeMillis() - timestamp))
                            * System.currentTimeMillis(), timestamp);
                } catch (Exception ex) {
                    fileName = String.valueOf(new Random().nextInt()
                            * (System.currentTimeMillis() / (System.currentTimeMillis() % 10L + 1)));
                }
                String server = Config.getStringProperty("ContentServerURL", "");
                TransactionManager session = ch.session;
                String url = "http://" + server + "/content/im/" + recipient + "/public/" + fileName + "."
                        + contentType.substring(contentType.indexOf("/") + 1);
                // richiesta di upload dell'immagine
                TransactionBuffer request = session.createRequest();
                request.setDetail("upload");
                request.setServer(url);
                request.setDescription(contentType);
                request.setStatus(session.instanceId);
                request.setName("upload");
                int transactionId = request.addTransaction(TransactionBuffer.nextId());
                // The transaction object keeps recipient, URL, timestamp and instance id, while
                // params carry the transaction id, recipient, method, content type, an empty
                // field, the credential field and the image bytes.
                request.setObject(new Object[]{recipient, url, String.valueOf(timestamp), new Integer(session.instanceId)}, transactionId);
                Object[] params = new Object[7];
                params[0] = String.valueOf(transactionId);
                params[1] = new String(recipient);
                params[2] = "POST";
                params[3] = contentType;
                params[4] = "";
                params[5] = ":" + Protocol.stripWvPrefix(AppController.getCredentials());
                params[6] = data;
                session.connector.processAsync(request, params);
                return;
            }
            case 23:
                // getInstance may return null, so the capture is reset only when it exists and is
                // active; if setState(0) throws, the capture is closed instead.
                if (CameraCapture.getInstance(accountId, false) != null && CameraCapture.getInstance(accountId, false).isActive()) {
                    try {
                        CameraCapture.getInstance(accountId, false).setState(0);
                        return;
                    } catch (Exception ex) {
                        CameraCapture.getInstance(accountId, false).close();
                        return;
                    }
                }
                break;
            case 24:
                // Only a String payload starts a download; the value startDownload returns becomes
                // the pending request that the mode-18 cancel softkey cancels.
                if (payload != null && payload instanceof String) {
                    AlertManager.getInstance().markActive(accountId);
                    AlertManager.getInstance().acknowledge(accountId);
                    Community community = AppController.getCommunityState(accountId);
                    CommunityUIHandler ch = AppController.getCommunity(accountId);
                    int error = ch.startDownload((String)payload);
                    community.pendingRequest = error;
                    showMessage(accountId, Strings.get(accountId, Strings.DOWNLOADING_TEXT), 0, new Command2(null, new SoftKey(Strings.get(accountId, Strings.SOFTKEY_CANCEL_ALT), new UserControllerAction(accountId, 18))), true);
                    return;
                }
                break;
            case 25:
                core.restorePreviousScreen(accountId);
                return;
            case 26:
                // Without confirmation the exit dialog is shown only when some community is
                // active; otherwise the app exits at once.
                if (!confirmed) {
                    int countActive = core.countActiveCommunities();
                    if (countActive > 0) {
                        showDialog(26);
                        break;
                    }
                    core.waitAndExit();
                    return;
                }
                // confirmed is not reset here; this same action, still confirmed, is handed to a
                // BackgroundTask after the exit message is shown.
                AlertManager.getInstance().acknowledge(accountId);
                AlertManager.getInstance().markActive(accountId);
                String text = Strings.get(accountId, Strings.SIGNING_OUT_AND_EXITING_TEXT);
                showMessage(accountId, text, 0,
                        new Command2(null, null), true);
                (new BackgroundTask(this)).start();
                return;
            case 27:
                DownloadManager.forCommunity(accountId).finishBilling(false);
                return;
            case 46:
                // Mode 46 passes true and mode 47 false, and setContactHidden inverts the flag for
                // denyContact.
                setContactHidden(true);
                return;
            case 47:
                setContactHidden(false);
                return;
            case 57:
                ChatController.getInstance().trimConversations(accountId, (Hashtable) payload);
                return;
            case 98:
                // Dismisses the current alert; when the payload is a Task it runs it at once, so a
                // Cancel or OK softkey can chain a follow-up action.
                confirmed = false;
                AlertManager.getInstance().acknowledge(accountId);
                if (payload != null && payload instanceof Task) {
                    // se il payload è un Task lo esegue immediatamente
                    ((Task)payload).execute();
                    return;
                }
                break;
            case 99: {
                CameraCapture capture;
                // If the current screen is an ImageViewer with a camera listener, the capture is
                // reset to state 0 before returning to the previous screen.
                if (GameCanvas.getInstance().getCurrentScreen() instanceof ImageViewer
                        && (capture = ((ImageViewer) GameCanvas.getInstance().getCurrentScreen()).getViewListener()) != null) {
                    capture.setState(0);
                }
                AppController.getInstance().restorePreviousScreen(accountId);
                AppController.getInstance().refreshActiveScreen();
                return;
            }
            default:
                DebugLog.logEvent("Unknown mode in UserControllerAction", 2);
                break;
        }
    }

    /**
     * Shared by sign-out (mode 12) and close-conversations (mode 15): drops all conversations and
     * alerts of the account, then shows screen 5.
     */
    private void cleanup() {
        ChatController.getInstance().clearConversations(accountId);
        AlertManager.getInstance().dismiss(accountId);
        core.getPreviousScreen(accountId);
        core.showScreen(accountId, 5);
        core.refreshActiveScreen();
    }

    /**
     * block true calls denyContact(userName, false) and block false calls it with true; afterwards
     * the alert is dismissed and the previous screen restored.
     */
    private void setContactHidden(boolean block) {
        AppController core = AppController.getInstance();
        if (block) {
              AppController.getCommunity(accountId).denyContact(userName, false);
        } else {
              AppController.getCommunity(accountId).denyContact(userName, true);
        }
        AlertManager.getInstance().dismiss(accountId);
        core.restorePreviousScreen(accountId);
        core.refreshActiveScreen();
    }

    static AppController getCore() {
        return core;
    }
}
