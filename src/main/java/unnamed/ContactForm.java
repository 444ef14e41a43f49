/*
 * Screen for answering a contact add request. It offers a service-specific list of options and
 * carries out the chosen one in handleEvent. Accepting starts acceptContact and shows a progress
 * screen, or raises a priority-16 alert on failure. Blocking, rejecting and ignoring dispatch
 * controller actions and release the alert slot. While the form is open, onStateChanged holds the
 * alert slot active, so AlertManager queues type-32 alerts and drops lower types instead of
 * covering the form.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactForm extends CarouselScreen implements ActionHandler {
    public UiNode previousScreen = null;

    private String contact;
    private String[] choices;
    private OptionSelector choiceGroup;
    private boolean busy;

    public ContactForm(int appId, final Hashtable inviteProps) {
        super(appId, null);
        // Each service gets its own options and order. handleEvent identifies the selection by
        // comparing label text, so both places must use the same Strings lookups.
        if (appId == Config.msnIndex) {
            choices = new String[2];
            choices[0] = Strings.get(appId, Strings.ACCEPT_OPTION);
            choices[1] = Strings.get(appId, Strings.BLOCK_OPTION);
        } else if (appId == Config.yahooIndex) {
            choices = new String[4];
            choices[0] = Strings.get(appId, Strings.ACCEPT_OPTION);
            choices[1] = Strings.get(appId, Strings.REJECT_OPTION);
            choices[2] = Strings.get(appId, Strings.BLOCK_OPTION);
            choices[3] = Strings.get(appId, Strings.IGNORE_OPTION);
        } else if (appId == Config.icqIndex) {
            choices = new String[3];
            choices[0] = Strings.get(appId, Strings.ACCEPT_OPTION);
            choices[1] = Strings.get(appId, Strings.REJECT_OPTION);
            choices[2] = Strings.get(appId, Strings.BLOCK_OPTION);
        } else if (appId == Config.aimIndex) {
            choices = new String[3];
            choices[0] = Strings.get(appId, Strings.ACCEPT_OPTION);
            choices[1] = Strings.get(appId, Strings.BLOCK_OPTION);
            choices[2] = Strings.get(appId, Strings.IGNORE_OPTION);
        }

        // The keys' message strings, "OK" and "Cancel_Back", match branches in handleEvent.
        commands = new Command2(new SoftKey(Strings.get(appId, Strings.OK_LABEL),
                new MessageTask("OK")),
                new SoftKey(Strings.get(appId, Strings.BACK_LABEL),
                        new MessageTask("Cancel_Back")));

        // The status item is added only when displayHeaderBar is set; otherwise the first child is
        // null.
        overlayCarousel.setChildren(new Item[] { displayHeaderBar ? new StatusItem(appId) : null,
                new Header(appId, Strings.get(appId, Strings.ADD_REQUEST_TITLE))
        });
        // inviteProps must contain "contact"; it names the requester in the prompt and in every
        // action below.
        contact = (String) inviteProps.get("contact");
        choiceGroup = new OptionSelector(appId, 0, choices, 0, contact
                + Strings.get(appId, Strings.ADD_REQUEST_TEXT));

        secondaryBar.setChildren(new Item[] { choiceGroup });
        secondaryBar.attachTo(new CarouselItem(appId, 3));

        setFocus(secondaryBar);

        container.invalidate();
        busy = false;

        // Acknowledges the alert that led here. For a request of priority 2, this marks it read
        // and dismisses it, which can bring up the next alert.
        AlertManager.getInstance().acknowledge(appId);
    }

    public final void onStateChanged(UiNode lastScreen, boolean forward, int eventId) {
        // Re-holds the slot on each state change, so a returning screen keeps other alerts from
        // covering the form.
        AlertManager.getInstance().markActive(appId);
        previousScreen = GameCanvas.getInstance().getPreviousBaseScreen();

        AppController.getInstance().getCommunity(appId).getRequestByKey(contact);

        ConversationTab.getInstance(appId).setFlashing(false);
    }

    public final void handleEvent(final Object message) {
        if (message.equals("OK")) {
            if (choices[choiceGroup.getSelectedIndex()].equals(Strings.get(appId,
                    Strings.ACCEPT_OPTION))) {

                // send the response to the accept request
                Community community = AppController.getInstance().getCommunityState(appId);
                // The handle from acceptContact is stored in the community state so the "CANCEL"
                // branch can pass it to cancelRequest. A value of -1 means the request could not
                // start.
                community.pendingRequest = AppController.getInstance().getCommunity(
                        appId).acceptContact(contact, true);
                community = AppController.getInstance().getCommunityState(appId);

                if (community.pendingRequest == -1) {
                    int errorCode = AppController.getInstance().getCommunity(appId).mapErrorCode(-1);

                    Hashtable errorProps = new Hashtable();
                    String errorText = AppController.getInstance().getCommunity(
                            appId).getErrorText(errorCode);

                    // Every failure raises an alert; the contact-limit error's text also gets the
                    // limit.
                    if (errorCode == ErrorMessages.CONTACT_LIMIT) {
                        int maxNum = Config.getCommunityIntProperty(appId, "maxContactsNumber", 150);
                        errorText = errorText.substring(0, errorText.indexOf('%'))
                                + maxNum
                                + errorText.substring(
                                errorText.indexOf('%') + 1,
                                errorText.length());
                    }

                    errorProps.put("title", Strings.get(appId,
                            Strings.ALERT_TITLE));
                    errorProps.put("text", (errorText + ".\n(code: "
                            + errorCode + ")"));

                    errorProps.put("cmdLine", new Command2(
                            null, new SoftKey(Strings.get(appId,
                            Strings.OK_LABEL), new UserControllerAction(appId,
                            98))));
                    // Priority 16 passes AlertManager's active check, so the error shows even
                    // though this form holds the slot.
                    AlertManager.getInstance().addAlert(appId,
                            16, errorProps);
                } else {
                    Hashtable barProps = null;
                    // process request
                    barProps = new Hashtable();
                    barProps.put("messageText", Strings.get(appId,
                            Strings.PROCESSING_TEXT));
                    // progressMode 0 and a single Cancel key running UserControllerAction 18
                    // configure screen 4.
                    barProps.put("progressMode", new Integer(0));
                    barProps.put("commandLine", new Command2(null,
                            new SoftKey(Strings.get(appId,
                                    Strings.CANCEL_LABEL),
                                    new UserControllerAction(appId,
                                            18))));
                    AppController.getInstance().pushScreen(appId,
                            4, barProps);
                    AppController.getInstance().refreshActiveScreen();

                }
            } else if (choices[choiceGroup.getSelectedIndex()].equals(Strings.get(
                    appId, Strings.BLOCK_OPTION))) {
                // Blocking first returns to the previous screen so that the confirmation or action
                // appears over it.
                AppController.getInstance().restorePreviousScreen(appId);

                AppController.getInstance().refreshActiveScreen();

                if (appId == Config.yahooIndex) {
                    final String title = Strings.get(appId, Strings.ALERT_TITLE);
                    final String confirmText = Strings.get(appId, Strings.BLOCK_CONFIRM_TEXT);
                    final String reportLabel = Strings
                            .get(appId, Strings.REPORT_LABEL);
                    final String blockLabel = Strings
                            .get(appId, Strings.BLOCK_LABEL);

                    Hashtable props = new Hashtable();
                    props.put("title", title);
                    props.put("text", confirmText);
                    // Left key dispatches action 47 and right key action 46, both with the
                    // contact. Other services skip this confirmation and go straight to 46.
                    Command2 confirmCommands = new Command2(
                            new SoftKey(blockLabel, new UserControllerAction(
                                    appId, 47,
                                    contact)), new SoftKey(reportLabel,
                            new UserControllerAction(appId,
                                    46,
                                    contact)));
                    props.put("cmdLine", confirmCommands);
                    AlertManager.getInstance().showAlert(appId, 8, true, props);
                } else {
                    Task.dispatch(new UserControllerAction(appId, 46, contact));
                }
            } else if (choices[choiceGroup.getSelectedIndex()].equals(Strings.get(appId, Strings.REJECT_OPTION))) {
                // Rejecting answers the request with false, releases the slot and dispatches
                // action 99.
                AppController.getInstance().getCommunity(appId).acceptContact(contact, false);
                AlertManager.getInstance().dismiss(appId);

                Task.dispatch(new UserControllerAction(appId, 99));

            } else if (choices[choiceGroup.getSelectedIndex()].equals(Strings.get(appId, Strings.IGNORE_OPTION))) {
                (new UserControllerAction(appId, 47, contact)).run();
                AlertManager.getInstance().dismiss(appId);

            }

            // Runs after every OK choice. It releases the slot unless the current alert has
            // priority 32 or 16, and it does not look for a follow-up alert.
            AlertManager.getInstance().clear(appId, false);
        } else if (message.equals("CANCEL")) {
            // interrupt the accept task
            Hashtable barProps = null;
            barProps = new Hashtable();
            barProps.put("messageText", Strings.get(appId,
                    Strings.CANCELLING_TEXT));
            barProps.put("progressMode", new Integer(0));
            // The cancelling screen has no soft keys, so it cannot be cancelled again.
            barProps.put("commandLine", new Command2(null, null));

            AppController.getInstance().pushScreen(appId,
                    4, barProps);
            AppController.getInstance().refreshActiveScreen();

            // pendingRequest holds the handle that acceptContact returned. If the removal is not taken
            // up, the screen goes back at once instead of waiting for the task to finish.
            if (!AppController.getInstance().getCommunity(appId).cancelRequest(
                    AppController.getInstance().getCommunityState(appId).pendingRequest, true)) {
                GameCanvas.getInstance().goBack();
            }
        } else if (message.equals("Cancel_Back")) {
            // Backing out releases the slot before the previous screen returns.
            AlertManager.getInstance().dismiss(appId);
            AppController.getInstance().restorePreviousScreen(appId);
            AppController.getInstance().refreshActiveScreen();
        }
    }
}
