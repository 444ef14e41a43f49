/*
 * Keeps one current alert per community slot and a stack of queued alerts, and decides when each
 * one reaches the game canvas. showAlert either stores and displays a new alert, or queues
 * priority-32 alerts while the slot is active or IdleTimer.layerShown is set. checkPending later
 * picks what comes next, in this order: a fresh current alert, a pending error code, the last
 * queued alert, then (type 0 only) a contact request and a contact message. display turns the
 * chosen alert into an AlertRequest with soft keys. acknowledge, dismiss and clear release the
 * slot so the next alert can surface.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public final class AlertManager {
    /**
     * Per-community flag that the slot is held by a shown alert or an open screen. markActive sets
     * it; clear and acknowledge reset it. It lives on the single instance, while the alert arrays
     * are static.
     */
    private boolean[] active = new boolean[Config.getCommunityCount()];
    private static AppController notifier = AppController.getInstance();

    /**
     * Current alert per community, or null when none. clear keeps entries of priority 32 or 16, so
     * those outlive a plain clear.
     */
    private static Alert[] alerts = new Alert[Config.getCommunityCount()];
    /**
     * Vectors created on first use by showAlert. Alerts are appended at the end and checkPending
     * takes them from the end, so the newest queued alert comes out first.
     */
    private static Vector[] alertQueues = new Vector[Config.getCommunityCount()];

    private static AlertManager instance = null;

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static AlertManager getInstance() {
        if (instance == null) {
            instance = new AlertManager();
        }
        return instance;
    }

    private AlertManager() {
    }

    /**
     * Returns true only when the flag changes from false to true, so a second call for an already
     * active slot returns false. An appId of -1 stands for no community and is ignored; other
     * indexes must lie within Config.getCommunityCount().
     */
    public final boolean markActive(final int appId) {
        if (appId != -1) {
            if (!active[appId]) {
                active[appId] = true;
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * -1 is ignored; otherwise clear runs with fromScreen true, so checkPending can bring up the
     * next alert.
     */
    public final void dismiss(int appId) {
        if (appId != -1)
            clear(appId, true);
    }

    /**
     * Alerts of priority 32 or 16 are left in place together with the active flag. Any other
     * alert, or none, releases the slot: a priority-1 message, for example, leaves active false
     * and alerts null.
     */
    public final void clear(final int appId, final boolean fromScreen) {
        if (alerts[appId] == null
                || (alerts[appId].getPriority() != 32 && alerts[appId]
                .getPriority() != 16)) {
            active[appId] = false;
            alerts[appId] = null;
        }


        // Only releases that come from the screen look for a follow-up. A kept priority-32 alert
        // that is still fresh is displayed again by this call.
        if (fromScreen) {
            checkPending(appId, 0);
        }

    }

    /**
     * Same as checkPending with type 0, so contact requests and messages are considered too.
     */
    public final void refresh(int appId) {
        checkPending(appId, 0);
    }

    /**
     * Stops at the first source that yields an alert. A type other than 0 limits the search to the
     * current alert, error codes and the queue.
     */
    public final void checkPending(int appId, final int type) {
        // A slot held active without an alert, such as by an open form, must not be covered by a
        // new alert.
        if (active[appId] && alerts[appId] == null) {
            return;
        }

        if (DownloadManager.isPreLogin()) {
            return;
        }

        // A fresh current alert is shown again under its own priority, not the local default.
        if (alerts[appId] != null && alerts[appId].isFresh()) {
            display(appId, alerts[appId].getPriority());
            return;
        }

        // Default for error alerts and queued alerts, which display through the priority-32 case.
        // The request and message branches below overwrite it with 2 and 1.
        int priority = 32;

        CommunityUIHandler community = AppController.getInstance().getCommunity(appId);

        Command2 command;
        // -1 means no error is waiting. Any other code replaces whatever non-fresh alert the slot
        // still holds.
        int errorCode = community.errors.removeNextPending();

        if (errorCode != -1) {
            command = new Command2(
                    null,
                    new SoftKey(Strings.get(appId, Strings.OK_LABEL),
                            new UserControllerAction(appId,
                                    98)));
            // Code 503 swaps the OK key's action for PendingScreenAction(appId, 2) instead of
            // UserControllerAction 98.
            if (errorCode == 503) {
                command = new Command2(null, new SoftKey(Strings.get(appId, Strings.OK_LABEL), new PendingScreenAction(appId, 2)));
            }

            alerts[appId] = new Alert();
            alerts[appId].setKey(Strings.get(appId, Strings.ALERT_TITLE));
            // For error text "Failed" and code 7, the label becomes "Failed.\n(code:7)".
            alerts[appId].setLabel(AppController.getInstance().getCommunity(appId).getErrorText(errorCode)
                    + ".\n(code:" + errorCode + ")");
            alerts[appId].setPayload(command);
            alerts[appId].setPriority(32);
        }

        // Runs only when no error code produced an alert.
        if (alerts[appId] == null) {
            // take the most recently queued alert
            Alert queued = null;
            if (alertQueues[appId] != null && alertQueues[appId].size() > 0
                    && (queued = (Alert) alertQueues[appId].lastElement()) != null) {
                alertQueues[appId].removeElementAt(alertQueues[appId].size() - 1);
            }
            alerts[appId] = queued;
        }

        // Contact requests are pulled only for type 0; priority 2 routes display to the request
        // case.
        if (alerts[appId] == null && type == 0) {
            alerts[appId] = community.contacts.nextRequest();
            priority = 2;
        }

        Alert pendingMessage;
        // A message whose own priority is 16 is not taken as the current alert.
        if (alerts[appId] == null && type == 0 &&
                (pendingMessage = community.contacts.nextMessage()) != null
                && pendingMessage.getPriority() != 16) {
            alerts[appId] = pendingMessage;
            priority = 1;
        }

        // Only a fresh alert is shown; otherwise it stays stored until a later call.
        if (alerts[appId] != null && alerts[appId].isFresh()) {
            display(appId, priority);
        }
    }

    /**
     * Marks the slot active, then derives the title, text, soft keys and dialog type from the
     * priority argument and hands an AlertRequest to GameCanvas. An unmatched priority falls to
     * the default case and keeps "Empty Title", "Empty Text", a single OK key and type 2.
     */
    private void display(int appId, int priority) {
        markActive(appId);
        String title = "Empty Title";
        String message = "Empty Text";
        Command2 softkeys = new Command2(null, new SoftKey(Strings.get(appId, Strings.OK_LABEL), new UserControllerAction(appId, 98)));
        int type = 2;
        Conversation conv = null;

        // The selector is the argument, not the alert's own priority. checkPending passes 1 for
        // any message, and the message's own priority then decides how its label is read.
        switch (priority) {
            case 1: {
                title = "Message";
                String text = alerts[appId].getLabel();
                // The label of a priority-16 message must be a decimal reason code;
                // Integer.parseInt throws NumberFormatException on anything else.
                if (alerts[appId].getPriority() == 16) {
                    int reasonCode = Integer.parseInt(text);
                    message = ErrorMessages.lookupMessage(reasonCode, appId);
                } else {
                    message = text;
                }
                type = 1;
                String contactName = alerts[appId].getKey();
                // The alert key is the contact name. When no conversation exists, a placeholder
                // Conversation is built so the Open key still has a target.
                conv = AppController.getCommunity(appId).findContact(contactName);
                if (conv == null) {
                    conv = new Conversation(contactName, "", "domain", "group", "device", true, 1);
                }

                softkeys.leftCommand = new SoftKey(Strings.get(appId, Strings.CLOSE_LABEL), new UserControllerAction(appId, 98));
                softkeys.rightCommand = new SoftKey(Strings.get(appId, Strings.OPEN_LABEL),
                        new UserControllerAction(appId, 10, conv));
                break;
            }
            case 2: {
                title = Strings.get(appId, Strings.ADD_REQUEST_TITLE);
                message = alerts[appId].getKey() + Strings.get(appId, Strings.ADD_REQUEST_NOTICE);
                type = 2;
                // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy". The first 16 characters keep
                // weekday, month, day, hours and minutes.
                String time = new Date(alerts[appId].getTimestamp()).toString().substring(0, 16);
                Hashtable props = new Hashtable();
                props.put("contact", alerts[appId].getKey());
                props.put("timeStamp", time);
                softkeys.leftCommand = new SoftKey(Strings.get(appId, Strings.CLOSE_LABEL), new UserControllerAction(appId, 98));
                softkeys.rightCommand = new SoftKey(Strings.get(appId, Strings.OPEN_LABEL),
                        new PendingScreenAction(appId, 15, props));
                break;
            }
            // Priorities 8 and 32 use the alert's payload as the soft keys; a payload that is not
            // a Command2 throws ClassCastException.
            case 8:
            case 32:
                title = alerts[appId].getKey();
                message = alerts[appId].getLabel();
                softkeys = (Command2) alerts[appId].getPayload();
                type = 2;
                break;
            case 16:
                title = alerts[appId].getKey();
                message = alerts[appId].getLabel();
                softkeys = (Command2) alerts[appId].getPayload();
                type = 2;
                break;
            default:
                break;
        }

        // With a conversation, the request uses the constructor that carries it.
        if (conv != null) {
            GameCanvas.getInstance().showAlert(new AlertRequest(appId, title, message, type, conv, softkeys));
            return;
        }
        GameCanvas.getInstance().showAlert(new AlertRequest(appId, title, message, type, softkeys));
    }

    /**
     * Always shows the alert at once when this community is on screen.
     */
    public final void addAlert(int appId, int alertType, Hashtable properties) {
        showAlert(appId, alertType, true, properties);
    }

    /**
     * Releases the slot and lets checkPending show whatever is next.
     */
    public final void showAlertDefault(int appId) { clear(appId, true); }

    /**
     * Displays, stores or queues an alert of the given type; properties may supply "title", "text"
     * and "cmdLine". While the slot is blocked, any type other than 32 is dropped.
     */
    public final void showAlert(int appId, int alertType, boolean activateScreen, Hashtable properties) {
        int activeCommunity = AppController.getInstance().getActiveCommunity();
        // With no active screen, the screen community counts as the controller's active one, so
        // only the appId check below remains.
        int screenCommunity = activeCommunity;
        UiNode activeScreen = GameCanvas.getInstance().getActiveScreen();
        if (activeScreen != null) {
            screenCommunity = activeScreen.appId;
        }
        Command2 defaultCommands = new Command2(null, new SoftKey(Strings.get(appId, Strings.OK_LABEL), new UserControllerAction(appId, 98)));
        String title = null;
        String message = null;
        Command2 commandLine = null;
        // While the service is active or IdleTimer.layerShown is set, only type 32 alerts are kept
        // (queued); other types are dropped. Types 8 and 16 go past this check unless the lock is
        // set.
        if (active[appId] && alertType != 8 && alertType != 16 || IdleTimer.layerShown) {
            if (alertType == 32) {
                if (properties != null) {
                    message = (String) properties.get("text");
                    title = (String) properties.get("title");
                    commandLine = (Command2) properties.get("cmdLine");
                }
                Alert queued = new Alert();
                // Missing properties fall back to "Error", "ERROR" and a single OK key.
                queued.setKey(title != null ? title : "Error");
                queued.setLabel(message != null ? message : "ERROR");
                queued.setPayload(commandLine != null ? commandLine : defaultCommands);
                queued.setPriority(32);
                if (alertQueues[appId] == null) {
                    alertQueues[appId] = new Vector();
                }
                // Inserting at index size() appends, so checkPending's take-from-end yields the
                // most recent.
                alertQueues[appId].insertElementAt(queued, alertQueues[appId].size());
            }
        } else {
            // The current alert is replaced even when the type matches no case; an unknown type
            // such as 4 leaves the slot empty and shows nothing.
            alerts[appId] = null;
            if (properties != null) {
                message = (String) properties.get("text");
                title = (String) properties.get("title");
                commandLine = (Command2) properties.get("cmdLine");
            }
            switch (alertType) {
                case 1:
                    // Types 1 and 2 ignore the properties and pull the next message or request
                    // from the contact lists.
                    alerts[appId] = AppController.getCommunity(appId).contacts.nextMessage();
                    break;
                case 2:
                    alerts[appId] = AppController.getCommunity(appId).contacts.nextRequest();
                    break;
                case 8:
                    title = title != null ? title : "Error";
                    message = message != null ? message : "ERROR";
                    commandLine = commandLine != null ? commandLine : defaultCommands;
                    alerts[appId] = new Alert();
                    alerts[appId].setKey(title);
                    alerts[appId].setLabel(message);
                    alerts[appId].setPayload(commandLine);
                    alerts[appId].setPriority(8);
                    break;
                case 16:
                    title = title != null ? title : "Error";
                    message = message != null ? message : "ERROR";
                    // Each supplied soft key keeps its label, but its action is wrapped in
                    // UserControllerAction(appId, 98, originalAction). A side that was not
                    // supplied stays null in the rebuilt Command2.
                    if (commandLine != null) {
                        SoftKey leftCommand = null;
                        SoftKey rightCommand = null;
                        if (commandLine.leftCommand != null) {
                            leftCommand = new SoftKey(commandLine.leftCommand.getLabel(), new UserControllerAction(appId, 98, commandLine.leftCommand.getAction()));
                        }
                        if (commandLine.rightCommand != null) {
                            rightCommand = new SoftKey(commandLine.rightCommand.getLabel(), new UserControllerAction(appId, 98, commandLine.rightCommand.getAction()));
                        }
                        commandLine = new Command2(leftCommand, rightCommand);
                    }

                    commandLine = commandLine != null ? commandLine : defaultCommands;
                    alerts[appId] = new Alert();
                    alerts[appId].setKey(title);
                    alerts[appId].setLabel(message);
                    alerts[appId].setPayload(commandLine);
                    alerts[appId].setPriority(16);
                    break;
                case 32:
                    title = title != null ? title : "Error";
                    message = message != null ? message : "ERROR";
                    commandLine = commandLine != null ? commandLine : defaultCommands;
                    alerts[appId] = new Alert();
                    alerts[appId].setKey(title);
                    alerts[appId].setLabel(message);
                    alerts[appId].setPayload(commandLine);
                    alerts[appId].setPriority(32);
                    break;
                default:
                    break;
            }

            // The alert is shown only when both the controller's current service and the active
            // screen's service are this one; otherwise it waits as alerts[appId] for checkPending.
            if (alerts[appId] != null && activateScreen && activeCommunity == appId && screenCommunity == activeCommunity) {
                // alertType doubles as the display priority, so types 1 and 2 reach the message
                // and request cases.
                display(appId, alertType);
            }
        }
    }

    /**
     * Consumes the current alert: errors and confirmations are simply dropped, while messages and
     * requests are removed from the contact lists by title before the dismiss.
     */
    public final void acknowledge(int appId) {
        // the screen coming back may offer the next alert: the one answered is the one shown now
        Alert shown = alerts[appId];
        // Dispatched before the stored alert is released.
        Task.dispatch(new ActionTask(3));
        // Priorities 32, 16 and 8 have no contact-list entry, so clearing the slot is all they
        // need.
        if (shown != null && (shown.getPriority() == 32 || shown.getPriority() == 16 || shown.getPriority() == 8)) {
            active[appId] = false;
            alerts[appId] = shown = null;
        }
        if (shown != null) {
            // Priority 1 is hidden by key; any other priority, such as a request's 2, is marked
            // read with that priority.
            if (shown.getPriority() == 1) {
                AppController.getCommunity(appId).contacts.hideMessage(shown.getKey());
            } else {
                AppController.getCommunity(appId).contacts.markMessageAsRead(shown.getKey(), shown.getPriority());
            }
        }

        // dismiss leads through clear to checkPending, which may bring up the next alert before
        // the screen refresh.
        dismiss(appId);
        AppController.getInstance().refreshActiveScreen();
    }
}
