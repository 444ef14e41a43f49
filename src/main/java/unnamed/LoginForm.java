/*
 * Sign-in screen for one community, built from that community's stored state: a username field, a
 * password field, two checkboxes and, when the community has domains, a domain chooser. handleKey
 * caches the username and domain index, lets the base screen handle the key, then reacts to
 * checkbox changes and clears the password once the username has changed. handleEvent validates
 * and saves the form on "SIGNIN" and swaps the username label on domain events. onStateChanged
 * chooses focus when the screen is entered. The static pendingFocus flags are set by
 * markFocusRequest and requestFocus and are consumed there.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

import ui.Main;

public final class LoginForm extends CarouselScreen implements ActionHandler {
    /**
     * One flag per community id; a set flag makes the next entry focus the password field, and
     * that entry clears it.
     */
    private static boolean[] pendingFocus = new boolean[Config.getCommunityCount()];

    private TextFieldItem usernameField;
    /**
     * Username before the current key; after the key is handled, handleKey compares it with the
     * field text to decide whether to call resetFields.
     */
    private String lastUsername = "";
    private int usernameCapacity;

    private TextFieldItem passwordField;
    private int passwordCapacity;

    private OptionSelector domainChooser;
    private String[] domains;
    /**
     * Chooser index from before a change; a DOMAIN_CHANGED event calls resetFields only when the
     * current index differs from it.
     */
    private int lastDomainIndex;

    private CheckBoxItem rememberCheckbox;
    private CheckBoxItem autoLoginCheckbox;

    private SoftKey signInCommand;
    private SoftKey cancelCommand;

    private Community accountSettings;

    public LoginForm(int screen_id) {
        super(screen_id, new Command2(new SoftKey(Strings.get(Strings.EXIT_LABEL), new ActionTask(0)), null));

        accountSettings = AppController.getInstance().getCommunityState(screenId);
        signInCommand = new SoftKey(Strings.get(screen_id, Strings.SIGN_IN), new MessageTask("SIGNIN"));

        cancelCommand = new SoftKey(Strings.get(screen_id, Strings.EXIT_LABEL), new UserControllerAction(screen_id, 26));
        // Replaces the exit-only command line given to super with cancel first and sign-in second;
        // sign-in posts "SIGNIN", which handleEvent handles.
        commands = new Command2(cancelCommand, signInCommand);

        // The capacities fall back to 64 and 20 characters when the community defines no property.
        usernameCapacity = Config.getCommunityIntProperty(screen_id, "usernameCapacity", 64);
        passwordCapacity = Config.getCommunityIntProperty(screen_id, "passwordCapacity", 20);

        // Configure overlay carousel
        overlayCarousel.setChildren(new Item[] {
            displayOverlayCarousel ? AppController.getInstance().getCarousel() : AppController.getInstance().getMenu(),
            displayHeaderBar ? new StatusItem(screen_id) : null
        });

        usernameField = new TextFieldItem(
            screen_id,
            TextField.SENSITIVE,
            usernameCapacity,
            "",
            new StringBuffer().append(Strings.get(screen_id, Strings.USERNAME_LABEL)).append(":").toString(),
            Strings.get(screen_id, Strings.USERNAME_HINT),
            0
        );
        // Unlike the username field, which passes 0, the password field gets KeyCodes.modeFlags,
        // and that is 65536 only once KeyCodes.init has run.
        passwordField = new TextFieldItem(
            screen_id,
            TextField.PASSWORD,
            passwordCapacity,
            "",
            new StringBuffer().append(Strings.get(screen_id, Strings.PASSWORD_LABEL)).append(":").toString(),
            Strings.get(screen_id, Strings.PASSWORD_HINT),
            KeyCodes.modeFlags
        );

        rememberCheckbox = new CheckBoxItem(screen_id, false, Strings.get(screen_id, Strings.REMEMBER_ME));
        autoLoginCheckbox = new CheckBoxItem(screen_id, false, Strings.get(screen_id, Strings.AUTO_LOGIN));

        // domains may be null, and every chooser step below checks for that. Its last entry acts
        // as a catch-all: findDomainIndex falls back to it, and sign-in appends no suffix for it.
        domains = accountSettings.getDomains();

        if (domains != null) {
            int type = Config.getIntProperty("SignInDomainSelectionType", 0);
            domainChooser = new OptionSelector(
                screen_id,
                new MessageTask("DOMAIN_CHANGED"),
                type, domains, 0,
                new StringBuffer().append(Strings.get(screen_id, Strings.DOMAIN_LABEL)).append(":").toString()
            );
        }

        // Assign & format content
        String username = accountSettings.nickname;

        // A known domain is shown in the chooser, so the username field keeps only the part before '@'
        if (domains != null && username.indexOf("@") != -1) {
            domainChooser.setSelectedIndex(findDomainIndex());
            if (findDomainIndex() != domains.length - 1) {
                username = username.substring(0, username.indexOf("@"));
            }
        }

        usernameField.setEditorText(username);

        if (accountSettings.rememberPassword) {
            passwordField.setEditorText(accountSettings.password);
        } else {
            passwordField.setEditorText("");
        }

        // Both boxes are created unchecked, so they are changed through execute only when the
        // stored flag is true.
        if (accountSettings.rememberPassword) {
            rememberCheckbox.execute();
        }
        if (accountSettings.autoLogin) {
            autoLoginCheckbox.execute();
        }

        if (domains != null) {
            // An empty username selects the first domain; otherwise the index comes from the
            // stored nickname, not from the field text.
            if (Main.equalsIgnoreCase(usernameField.getText(), "")) {
                domainChooser.setSelectedIndex(0);
            } else {
                domainChooser.setSelectedIndex(findDomainIndex());
            }
            // When a chooser exists it goes first, ahead of the username field.
            secondaryBar.setChildren(new Item[] { domainChooser, usernameField, passwordField, rememberCheckbox, autoLoginCheckbox });
        } else {
            secondaryBar.setChildren(new Item[] { usernameField, passwordField, rememberCheckbox, autoLoginCheckbox });
        }

        secondaryBar.attachTo(new CarouselItem(screen_id, 3));
    }

    public final boolean handleKey(int keyCode) {
        // Cache values in case this key action causes
        // something to change.
        if (!usernameField.focused) {
            // The value is cached only while the field is unfocused, so text typed while it has
            // focus is compared with the value from before focusing.
            lastUsername = usernameField.getText();
        }
        if (keyCode == 6 && (domains != null && domainChooser.focused)) {
            // Taken before super handles key 6, so a domain event raised by that key compares
            // against the old index.
            lastDomainIndex = domainChooser.getSelectedIndex();
        }

        boolean handled = super.handleKey(keyCode);

        // The checkbox state is read after super.handleKey, so it is already the new state.
        // Checking 'remember' opens screen 19, and clearing it also clears auto login.
        if (keyCode == 6 && rememberCheckbox.focused && rememberCheckbox.isChecked()) {
            AppController.getInstance().showScreen(screenId, 19);

            AppController.getInstance().refreshActiveScreen();

        } else if (keyCode == 6 && rememberCheckbox.focused && !rememberCheckbox.isChecked()) {
            autoLoginCheckbox.setChecked(false);
        } else if (keyCode == 6 && autoLoginCheckbox.focused && autoLoginCheckbox.isChecked()) {
            // Auto login always checks 'remember'; the dialog is skipped for these communities
            // when 'remember' was already checked
            boolean isPasswordDialog = true;

            if (screenId == Config.icqIndex || screenId == Config.yahooIndex) {
                if (rememberCheckbox.isChecked()) {
                    isPasswordDialog = false;
                }
            }

            rememberCheckbox.setChecked(true);

            if (isPasswordDialog) {
                AppController.getInstance().showScreen(screenId, 20);

                AppController.getInstance().refreshActiveScreen();
            }
        }

        if (
            !usernameField.focused
            ||
            (usernameField.focused && keyCode == 6)
           )
        {
            // The comparison ignores case. Editing "joe" to "jo" clears the password and both
            // boxes, while "Joe" to "joe" keeps them.
            if (!Main.equalsIgnoreCase(lastUsername, usernameField.getText())) {
                resetFields();
            }
        }

        return handled;
    }

    public final void resetFields() {
        passwordField.setEditorText("");
        rememberCheckbox.setChecked(false);
        autoLoginCheckbox.setChecked(false);
    }

    public final void handleEvent(Object source) {
        if ("SIGNIN".equals(source)) {
            boolean validUsr = true;
            boolean validPsw = true;

            int userCount = usernameField.getText().length();
            int pwdCount = passwordField.getText().length();

            String message = null;
            int minLength = -1;
            // The username is checked before the password, and only the first failure is reported.
            // An empty field gets the generic message with code 403; a non-empty field that is too
            // short gets the length message and records the minimum.
            if (userCount < Config.getCommunityIntProperty(screenId, "usernameMin", 0)) {
                validUsr = false;
                if (userCount == 0) {
                    message = new StringBuffer().append(Strings.get(screenId, Strings.EMPTY_FIELD_ERROR)).append(".\n(code: ").append(403).append(")").toString();
                } else {
                    message = Strings.get(screenId, Strings.USERNAME_LENGTH_ERROR);
                    minLength = Config.getCommunityIntProperty(screenId, "usernameMin", 0);
                }
            } else if (pwdCount < Config.getCommunityIntProperty(screenId, "passwordMin", 0)) {
                validPsw = false;
                if (pwdCount == 0) {
                    message = new StringBuffer().append(Strings.get(screenId, Strings.EMPTY_FIELD_ERROR)).append(".\n(code: ").append(403).append(")").toString();
                } else {
                    message = Strings.get(screenId, Strings.PASSWORD_LENGTH_ERROR);
                    minLength = Config.getCommunityIntProperty(screenId, "passwordMin", 0);
                }
            }

            boolean validUserPass = (validUsr && validPsw);

            if (!validUserPass) {
                Hashtable params = new Hashtable();
                if (userCount != 0 || pwdCount != 0) {
                    if (minLength != -1) {
                        // The minimum replaces the first '%' in the message, so "At least % chars"
                        // with a minimum of 6 becomes "At least 6 chars"; minLength stays -1 for
                        // empty fields, so those messages are left as they are.
                        message = new StringBuffer().append(message.substring(0, message.indexOf('%'))).append(minLength).append(message.substring(message.indexOf('%') + 1, message.length())).toString();
                    }
                }
                params.put("text", message);
                params.put("title", Strings.get(screenId, Strings.TITLE));
                // The alert's single soft key is OK, and it runs controller action 98 for this
                // community.
                params.put("cmdLine", new Command2(null, new SoftKey(Strings.get(screenId, Strings.OK), new UserControllerAction(screenId, 98))));

                AlertManager.getInstance().showAlert(screenId, 16, true, params);
                return;
            }

            if (validUserPass) {
                Community community = AppController.getInstance().getCommunityState(screenId);

                StringBuffer nickname = new StringBuffer().append(usernameField.getText()).append(
                    (
                        usernameField.getText().indexOf("@") == -1
                            &&
                        domains != null
                            &&
                        domainChooser.getSelectedIndex() != domains.length - 1
                    ) ? domains[domainChooser.getSelectedIndex()] : "");

                String password = passwordField.getText();
                boolean remember = rememberCheckbox.isChecked();
                boolean autoLogin = autoLoginCheckbox.isChecked();
                community.nickname = nickname.toString();
                community.password = password;
                community.rememberPassword = remember;
                community.autoLogin = autoLogin;

                if (screenId == Config.icqIndex) {
                    community.commitPending();
                }

                // loggingIn is false when the saved nickname equals pendingStatus; controller
                // action 2 is then dispatched instead of showing screen 3.
                boolean loggingIn = !(community.nickname != null && community.nickname.equals(community.pendingStatus));

                if (!loggingIn) {
                    Task.dispatch(new UserControllerAction(screenId, 2));
                } else {
                    AppController.getInstance().showScreen(screenId, 3);
                    // The refresh happens only when this community's screen is the one currently
                    // active.
                    if (screenId == GameCanvas.getInstance().getActiveScreen().screenId) {
                        AppController.getInstance().refreshActiveScreen();
                    }
                }
            }
        } else if ("DOMAIN_CHANGED".equals(source) || "DOMAIN_CHANGED_ENTERING".equals(source)) {
            if (domains != null) {
                // "DOMAIN_CHANGED_ENTERING" comes from onStateChanged and only records the index;
                // a real change resets the fields only when the index actually moved.
                if ("DOMAIN_CHANGED_ENTERING".equals(source)) {
                    lastDomainIndex = domainChooser.getSelectedIndex();
                } else {
                    if (lastDomainIndex != domainChooser.getSelectedIndex()) {
                        resetFields();
                    }
                }
            }

            // The caret position is saved before the label is replaced and restored after the
            // relayout. The last, catch-all entry shows the any-domain label; no chooser or any
            // other entry shows the normal username label.
            int selected = usernameField.getCaretPosition();

            if (domainChooser == null || domainChooser.getSelectedIndex() != domains.length - 1) {
                usernameField.setText(new StringBuffer().append(Strings.get(screenId, Strings.USERNAME_LABEL)).append(":").toString());
            } else {
                usernameField.setText(new StringBuffer().append(Strings.get(screenId, Strings.ANY_DOMAIN)).append(":").toString());
            }
            usernameField.refreshIfNeeded();

            secondaryBar.invalidate();

            usernameField.setCaretPosition(selected);
        }
    }

    public final void onStateChanged(UiNode from, boolean in, int type) {
        String userName = usernameField.getText();

        // Entering with type 0 or 1 focuses the password field only when a request is pending, the
        // password is empty and the username without its domain is non-empty; the request flag is
        // cleared only in that case.
        if (in && (type == 0 || type == 1)) {
            int cid = screenId;
            String password = passwordField.getText();

            boolean focusPassword = false;

            String shortName = checkUserDomain(userName, cid);

            if (pendingFocus[cid] && password.equals("") && !shortName.equals("")) {
                focusPassword = true;
                pendingFocus[cid] = false;
            }

            if (focusPassword) {
                setFocus(secondaryBar); // body
            } else {
                setFocus(overlayCarousel);
            }

            container.invalidate();

            lastUsername = userName;

            if (focusPassword) {
                // The selection runs after the container is invalidated, so the index is looked up
                // in the current child list.
                secondaryBar.selectIndex(secondaryBar.indexOf(passwordField));
            }
        }

        if (in) {
            if (domains != null) {
                handleEvent("DOMAIN_CHANGED_ENTERING");
            }
            usernameField.setCaretPosition(0); // move to home

            if (userName.indexOf("@") != -1) {
                usernameField.setCaretPosition(userName.indexOf("@") - 1);
            } else {
                usernameField.setCaretPosition(userName.length() - 1);
            }
        }

        // Pending alerts are checked on entry with type 0, with type 2 only when the menu is
        // closed, and with type 3.
        if (
            ((in && type == 0)
                ||
            (type == 2 && !GameCanvas.getInstance().isMenuOpen())
                ||
            (type == 3))
        ) {
            AlertManager.getInstance().checkPending(screenId, 1);
        }

        // The community state is marked to keep its screen on the next disconnect on every transition.
        AppController.getInstance().getCommunityState(screenId).keepScreenOnDisconnect = true;
    }

    private String checkUserDomain(String userName, int cid) {
        if (domains != null) {
            if (userName.indexOf("@") != -1) {
                userName = userName.substring(0, userName.indexOf("@"));
            }
        }
        return userName;
    }

    public static void markFocusRequest(int cid) {
        // Unlike requestFocus, the request is recorded only when the base screen belongs to this
        // community.
        if (GameCanvas.getInstance().getBaseScreen().screenId == cid) {
            pendingFocus[cid] = true;
        }
    }

    public static void requestFocus(int cid) {
        pendingFocus[cid] = true;
    }

    /**
     * Finds the first domain that appears anywhere in the stored nickname as a substring, so the
     * order of the list decides ties; no match returns the last, catch-all index.
     */
    private int findDomainIndex() {
        String nick = accountSettings.nickname;

        for (int c = 0; c < domains.length; c++) {
            if (nick.indexOf(domains[c]) > -1) {
                return c;
            }
        }
        return domains.length - 1;
    }

    /**
     * The header is the carousel when the overlay carousel is shown, and the menu otherwise; the
     * footer below uses the same test.
     */
    public final KeyHandler getHeader() {
        if (displayOverlayCarousel) {
            return AppController.getInstance().getCarousel();
        } else {
            return AppController.getInstance().getMenu();
        }
    }

    public final Carousel2 getFooter() {
        if (displayOverlayCarousel) {
            return AppController.getInstance().getCarousel().getSessionScreen();
        } else {
            return null;
        }
    }

    public final void onLeave(UiNode to, boolean wasOff) {
        super.onLeave(to, wasOff);
        // The screen is kept on the next disconnect only when the screen was already on.
        AppController.getInstance().getCommunityState(screenId).keepScreenOnDisconnect = !wasOff;
    }
}
