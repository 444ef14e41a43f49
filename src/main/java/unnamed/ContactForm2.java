/*
 * A form screen whose fields, soft keys and actions depend on a mode number: add a contact, start
 * a conversation, edit status text, edit a quick-text template, or confirm a billing step. The
 * constructor builds soft keys that emit message strings, fills the header carousel and the
 * secondary bar with that mode's items, then focuses the bar. handleEvent receives those strings
 * and calls the matching controller. In the address modes the typed name gets a suffix from the
 * domain selector unless it already contains "@". A static slot keeps one form while the help page
 * is shown, so onStateChanged can restore it afterwards.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ContactForm2 extends CarouselScreen implements ActionHandler {

    /**
     * Set when help is opened from the add-contact form; onStateChanged clears it on the next
     * successful state change and shows the stored form again if the modes match.
     */
    private static ContactForm2 pendingForm;

    private TextFieldItem addressField;
    private TextFieldItem nickField;
    private TextBlock messageItem; // Billing

    private OptionSelector domainChoice;
    private int mode;    // 0 = new contact, 1 = new conversation, 2 = set status, 3 = set template, 4 = billing verification
    private String cancelLabel;
    private String[] domains; // may be null
    private boolean showVerification = false;
    private Hashtable params;

    /**
     * Stays -1 unless the template constructor supplies it; mode 3 stores the saved text at this
     * index in quickTexts.
     */
    private int templateIndex = -1;

    public ContactForm2(int accountIndex, int mode) {

        this(accountIndex, mode, "", -1, null);
    }

    public ContactForm2(int accountIndex, int mode, String address) {
        // Always builds the set-status form (mode 2), with address pre-filled in the field.
        this(accountIndex, 2, address, -1, null);
    }

    public ContactForm2(int accountIndex, int mode, String address, int templateIndex) {
        // Always builds the template form (mode 3), with address as the starting text.
        this(accountIndex, 3, address, templateIndex, null);
    }

    /**
     * input pre-fills the address field in modes 0 to 3, and also the nick field in mode 0; in
     * mode 4 it becomes the message text. params is only read by the billing OK action.
     */
    public ContactForm2(int accountIndex, int mode, String input, int templateIndex, Hashtable params) {
        super(accountIndex, null);
        this.params = params;
        this.templateIndex = templateIndex;
        this.mode = mode;

        if (mode == 0) {// Add Contact
            // In mode 0 the left key opens help through ChatMenuTask 6 and the right key sends
            // "ADD" to this form.
            commands = new Command2(new SoftKey(Strings.get(accountIndex, Strings.helpLabel),
                    new ChatMenuTask(6, accountIndex)),
                                                 new SoftKey(Strings.get(accountIndex, Strings.addLabel),
                    new MessageTask("ADD")));

            nickField = new TextFieldItem(accountIndex, 262144,
                    Config.getCommunityIntProperty(accountIndex, "usernameCapacity", 64), input, "NickName", "", 0);
        } else if (mode == 1) { // Start Conversation
            // In modes 1 to 3 the cancel key dispatches controller action 99 instead of a message
            // to this form.
            commands = new Command2(new SoftKey(Strings.get(accountIndex, Strings.sendLabel),
                    new MessageTask("SEND")),
                                                 new SoftKey(Strings.get(accountIndex, Strings.cancel),
                    new UserControllerAction(accountIndex, 99)));
        } else if (mode == 2 || mode == 3) {
            commands = new Command2(new SoftKey(Strings.get(accountIndex, Strings.saveLabel),
                    new MessageTask("SAVE")),
                                                 new SoftKey(Strings.get(accountIndex, Strings.cancel),
                    new UserControllerAction(accountIndex, 99)));

        } else if (mode == 4) {

            // Before login, a global property decides whether the verification code field appears;
            // after login, the account's community property decides.
            showVerification = DownloadManager.isPreLogin() ?
                    Config.getBooleanProperty("generalBillingShowVerificationScreen", false) :
                    Config.getCommunityBooleanProperty(accountIndex, "billingShowVerificationScreen", false);

            String okLabel;
            // An account index of -1 takes the soft key labels from the global string set.
            if (accountIndex == -1) {

                cancelLabel = Strings.get(Strings.cancelGlobal);
                okLabel = Strings.get(Strings.okGlobal);
            } else {

                cancelLabel = Strings.get(accountIndex, Strings.cancelLabel);
                okLabel = Strings.get(accountIndex, Strings.okLabel);
            }

            commands = new Command2(new SoftKey(okLabel, new MessageTask("OK")),
                    new SoftKey(cancelLabel, new MessageTask("CANCEL")));

            messageItem = new TextBlock(accountIndex);
            messageItem.setFont(Resources.messageFont);
            messageItem.focusable = true;
            messageItem.setText(input);
        }

        String hintText = "";
        if (mode == 0) {
            hintText = Strings.get(accountIndex, Strings.addHint);
        } else if (mode == 1) {
            hintText = Strings.get(accountIndex, Strings.sendHint);
        } else if (mode == 2) {
            hintText = Strings.get(accountIndex, Strings.saveHint);
        } else if (mode == 3) {
            hintText = Strings.get(accountIndex, Strings.templateHint);
        } else if (mode == 4) {

            hintText = (accountIndex == -1) ? Strings.get(Strings.verifyHintGlobal) : Strings.get(accountIndex, Strings.verifyHint);
        }

        // Either slot can be null: the status item appears only with the header bar shown or
        // before login, and the hint header is left out before login.
        overlayCarousel.setChildren(new Item[]{(displayHeaderBar || DownloadManager.isPreLogin()) ? new StatusItem(accountIndex, mode == 4) : null, DownloadManager.isPreLogin() ? null : new Header(accountIndex, hintText)
        });

        int constraints = 0;
        String fieldLabel;

        // Modes 2 to 4 get an empty field label and no constraints; modes 0 and 1 use the username
        // label and constraint 262144.
        if (mode == 2 || mode == 3) {
            fieldLabel = "";
        } else if (mode == 4) {
            fieldLabel = "";
        } else {
            fieldLabel = Strings.get(accountIndex, Strings.usernameLabel) + ":";
            constraints = 262144;
        }
        int capacityLimit = 0;
        String defaultValue = null;

        if (mode == 4) {

            // The verification code is limited to 4 characters and starts empty.
            capacityLimit = 4;
            defaultValue = "";
        } else {
            if (mode == 3) {
                capacityLimit = Config.getCommunityIntProperty(accountIndex, "maxCharactersPerUserTemplate", 90);
                System.out.println("================CAPACITY: " + capacityLimit);
            } else {
                capacityLimit = Config.getCommunityIntProperty(accountIndex, "usernameCapacity", 64);
            }
            defaultValue = input;
        }

        // Without verification there is no field, and the billing OK action sends an empty string
        // in its place.
        if (mode == 4 && !showVerification) {

            addressField = null;
        } else {
            addressField = new TextFieldItem(accountIndex, constraints,
                    capacityLimit, defaultValue, fieldLabel, "", 0);
        }

        boolean addNick = false;

        // Before login there is never a domain selector or a nick field.
        if (DownloadManager.isPreLogin()) {

            domains = null;
        } else {

            addNick = Config.getCommunityBooleanProperty(accountIndex, "supportedAddContactNewNick", false);
            domains = AppController.getInstance().getCommunityState(accountIndex).getDomains();
        }

        if (mode == 4 || mode == 3 || mode == 2) {

            if (mode == 4) {

                secondaryBar.setChildren(new Item[]{messageItem, addressField
                });
            } else {
                secondaryBar.setChildren(new Item[]{addressField});
            }
        } else {

            if (domains != null) {

                // The selector style comes from a global property, default 0, and starts at the
                // first domain.
                int type = Config.getIntProperty("SignInDomainSelectionType", 0);
                domainChoice = new OptionSelector(accountIndex, new MessageTask("DOMAIN_CHANGED"),
                        type, domains, 0, "");

                // With domains the nick field comes first; without them it follows the address
                // field.
                if (mode == 0 && addNick) {

                    secondaryBar.setChildren(new Item[]{nickField, domainChoice, addressField
                    });
                } else {
                    secondaryBar.setChildren(new Item[]{domainChoice, addressField
                    });
                }

            } else {

                if (mode == 0 && addNick) {

                    secondaryBar.setChildren(new Item[]{addressField, nickField});
                } else {
                    secondaryBar.setChildren(new Item[]{addressField});
                }
            }
        }
        // The bar is attached and focused last, after its children are set, and then the container
        // is laid out again.
        secondaryBar.attachTo(new CarouselItem(accountIndex, 3));
        setFocus(secondaryBar);
        container.invalidate();
    }

    public final void handleEvent(final Object action) {

        // HELP is honored only in mode 0; other modes fall through to the branches below.
        if (action.equals("HELP") && mode == 0) {

            // Stored so the form can be shown again when control returns from the help page.
            pendingForm = this;
            final String helpUrl = Strings.get(accountIndex, Strings.helpText);
            Task.dispatch(new UserControllerAction(accountIndex, 14, helpUrl));

        } else if (action.equals("DOMAIN_CHANGED")) {

            // The last domain entry means no suffix, and getDomainSuffix adds nothing for it.
            // Picking it replaces the field's text with the empty-domain string plus a colon; any
            // other entry puts the username string there. Either way nothing further happens
            // below, because the mode branches ignore this action.
            if (domainChoice.getSelectedIndex() == domains.length - 1) {

                addressField.setText(Strings.get(accountIndex, Strings.emptyDomainLabel) + ":");
                addressField.invalidate();
                secondaryBar.invalidate();

            } else {
                addressField.setText(Strings.get(accountIndex, Strings.usernameLabel) + ":");
                addressField.invalidate();
                secondaryBar.invalidate();
            }

        } else if (mode == 0 || mode == 1) {

            // In modes 0 and 1, every action except CANCEL first checks the full address with the
            // community. On failure it shows alert type 16 and returns before any mode-specific
            // work.
            if (!action.equals("CANCEL")) {
                final Community community = AppController.getInstance().getCommunityState(accountIndex);
                final String contact = addressField.getText() + getDomainSuffix();
                if (!community.isValid(contact)) {
                    // Whatever mapErrorCode returns for -1 is shown in the alert text as "(code:
                    // N)".
                    final int errorCode = AppController.getInstance().getCommunity(accountIndex).mapErrorCode(-1);
                    final Hashtable parameters = new Hashtable();
                    parameters.put("title", Strings.get(accountIndex, Strings.errorTitle));
                    parameters.put("text", Strings.get(accountIndex, Strings.invalidAddressText) + ".\n(code: " + errorCode + ")");
                    parameters.put("cmdLine", new Command2(null, new SoftKey(Strings.get(accountIndex, Strings.okLabel),
                            new UserControllerAction(accountIndex, 98))));
                    AlertManager.getInstance().addAlert(accountIndex, 16, parameters);
                    return;
                }
            }
        }

        if (mode == 0) {
            if (action.equals("ADD")) {

                final Conversation newContact = new Conversation();
                // The contact name is the typed text plus the domain suffix; typing "bob" with an
                // entry "@host" selected gives "bob@host".
                newContact.initName(addressField.getText() + getDomainSuffix());

                // The nickname becomes the subject only when it is non-empty; nickField always
                // exists in mode 0.
                if (!"".equals(nickField.getText())) {
                    newContact.setSubject(nickField.getText());
                }

                Task.dispatch(new UserControllerAction(accountIndex, 17, newContact));
            } else if (action.equals("CANCEL")) {
                // Cancel first shows screen type 4 with the cancel message, progress mode 0 and an
                // empty command line, redraws, and then asks the community to cancel the pending
                // request.
                final Hashtable fields = new Hashtable();
                fields.put("messageText", Strings.get(accountIndex, Strings.cancelMessage));
                fields.put("progressMode", new Integer(0));
                fields.put("commandLine", new Command2(null, null));

                AppController.getInstance().pushScreen(accountIndex, 4, fields);
                AppController.getInstance().refreshActiveScreen();

                // If the community reports no current contact for the pending request, the UI drops
                // back to the base screen.
                final boolean cancelled = AppController.getInstance().getCommunity(accountIndex).cancelRequest(AppController.getInstance().getCommunityState(accountIndex).pendingRequest, true);
                if (!cancelled) {
                    GameCanvas.getInstance().resetToBaseScreen();
                }
            }

        } else if (mode == 1) {
            if (action.equals("SEND")) {

                final String contact = addressField.getText() + getDomainSuffix();
                // The conversation is looked up before validation but opened only if the address
                // passes both checks below.
                final Conversation conv = ChatController.getInstance().findEntry(contact, accountIndex);

                // These checks run after isValid: email format first, then the block list, matched
                // ignoring case.
                if (TextUtil.isInvalidEmail(contact)) {

                    final Hashtable paramsAlert = new Hashtable();
                    paramsAlert.put("title", Strings.get(accountIndex, Strings.errorTitle));
                    paramsAlert.put("text", Strings.get(accountIndex, Strings.invalidAddressError));
                    paramsAlert.put("cmdLine", new Command2(null, new SoftKey(Strings.get(accountIndex, Strings.okLabel),
                            new UserControllerAction(accountIndex, 98))));
                    AlertManager.getInstance().addAlert(accountIndex, 16, paramsAlert);
                } else if (AppController.getInstance().getCommunity(accountIndex).isBlockedIgnoreCase(contact)) {
                    final Hashtable paramsAlert = new Hashtable();
                    paramsAlert.put("title", Strings.get(accountIndex, Strings.errorTitle));
                    paramsAlert.put("text", Strings.get(accountIndex, Strings.blockedContactError));
                    paramsAlert.put("cmdLine", new Command2(null, new SoftKey(Strings.get(accountIndex, Strings.okLabel),
                            new UserControllerAction(accountIndex, 98))));
                    AlertManager.getInstance().addAlert(accountIndex, 16, paramsAlert);
                } else {
                    ChatController.getInstance().openConversation(conv, accountIndex);
                }
            }
        } else if (mode == 2) {
            if (action.equals("SAVE")) {

                // The current level of the own contact is kept; only the status text changes.
                AppController.getInstance().getCommunity(accountIndex).setStatus(AppController.getInstance().getCommunity(accountIndex).contacts.getOwnContact().level, addressField.getText());
                AppController.getInstance().restorePreviousScreen(accountIndex);
                AppController.getInstance().refreshActiveScreen();
            }
        } else if (mode == 3) {
            if (action.equals("SAVE")) {

                DebugLog.logEvent("SAVING TEMPLATE TEXT", 2);
                String message = addressField.getText();

                // An empty template is replaced with the global default template string.
                if (message.equals("")) {
                    message = Strings.get(Strings.defaultTemplate);

                }
                AppController.getInstance().getCommunityState(accountIndex).quickTexts[templateIndex] = message;
                AppController.getInstance().getCommunityState(accountIndex).unregister();

                AppController.getInstance().restorePreviousScreen(accountIndex);
                AppController.getInstance().refreshActiveScreen();
            }
        } else if (mode == 4) {

            if (action.equals("OK")) {
                // Both values come from the params given to the constructor; the local Vector
                // declared next hides that field.
                final Alert alert = (Alert) params.get("message");
                final String selectedOptionID = (String) params.get("selectedOption");
                // The list is sent in a fixed order: alert key, selected option ID, then the code
                // text or an empty string.
                final Vector params = new Vector();
                params.addElement(alert.getKey());
                params.addElement(selectedOptionID);
                if (showVerification) {
                    params.addElement(addressField.getText());
                } else {
                    params.addElement("");
                }
                DownloadManager.forCommunity(accountIndex).processBillingList(params);

            } else if (action.equals("CANCEL")) {
                // Cancelling ends the billing flow with false.
                DownloadManager.forCommunity(accountIndex).finishBilling(false);
            }
        }
    }

    public final void onStateChanged(final UiNode child, boolean success, int reason) {
        if (success && pendingForm != null) {
            final ContactForm2 form = pendingForm;
            pendingForm = null;

            // A stored form in another mode is dropped, because the slot has already been cleared.
            if (form.mode == mode) {
                AppController.getInstance().setScreen(accountIndex, form);
                AppController.getInstance().refreshActiveScreen();
                return;
            }
        }
        if (mode != 1) {
            AlertManager.getInstance().markActive(accountIndex);
        }

        if (mode == 4 || mode == 3 || mode == 2) {
        } else {
            // The caret goes one before the text length; for "abc" that is index 2.
            addressField.setCaretPosition(addressField.getText().length() - 1);
        }

        // After login the default alert is shown when an add-contact change succeeds with reason
        // 0, on reason 2 while no menu is open, or on reason 3.
        if ((mode == 0 && success && reason == 0)
                || (reason == 2 && !GameCanvas.getInstance().isMenuOpen())
                || (reason == 3)) {

            if (!DownloadManager.isPreLogin()) {
                AlertManager.getInstance().showAlertDefault(accountIndex);
            }
        }

        // The base handling runs in every case except the early return after a restore.
        super.onStateChanged(child, success, reason);
    }

    private String getDomainSuffix() {

        String domainSuffix = "";
        final int atIndex = addressField.getText().indexOf("@");

        // Returns the selected domain only when the text has no "@", a domain list exists and the
        // last entry is not selected; otherwise it returns "".
        if (atIndex == -1 && domains != null) {

            if (domainChoice.getSelectedIndex() != domains.length - 1) {
                domainSuffix = domains[domainChoice.getSelectedIndex()];
            }
        }

        return domainSuffix;
    }
}
