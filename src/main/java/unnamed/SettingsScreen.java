/*
 * Builds the per-community settings list from stored state and writes the edits back on SAVE. The
 * constructor reads the community state, the own contact and global flags into check boxes, a name
 * field and an alert-sound selector. Key handlers switch the right soft key between Back and Help
 * by focus. SAVE copies the controls into the state, sends a request carrying the display name and
 * status, reloads the contact list and then runs BACK. HELP parks this screen in a static
 * per-community slot so that onStateChanged can put it back when the help screen closes.
 */
package unnamed;

import java.util.Hashtable;

import ui.Main;

public final class SettingsScreen extends CarouselScreen implements ActionHandler
{
    /**
     * Maximum name length from config, 32 when the property is absent.
     */
    private int nameCapacity;
    private CheckBoxItem autoReplyToggle;
    private CheckBoxItem notifyOnMessageToggle;
    private CheckBoxItem notifyOnOnlineToggle;
    private CheckBoxItem showOfflineToggle;
    private CheckBoxItem nudgeToggle;
    private CheckBoxItem fullKeyboardToggle;
    private CheckBoxItem groupsToggle;
    private TextFieldItem nameField;
    private TextBlock advancedItem;
    private TextBlock secondaryItem;
    private OptionSelector alertSoundChoice;
    private SoftKey backCommand;
    private SoftKey saveCommand;
    private SoftKey helpCommand;
    private Community settings;
    /**
     * One slot per community for a screen waiting on its help screen; filled by HELP and cleared
     * by onStateChanged.
     */
    private static SettingsScreen[] instances;

    static
    {
        instances = new SettingsScreen[Config.getCommunityCount()];
    }

    public SettingsScreen(int community)
    {
        super(community, new Command2(new SoftKey(Strings.get(community, Strings.saveLabel), new MessageTask("SAVE")), null));
        this.backCommand = new SoftKey(Strings.get(community, Strings.backLabel), new MessageTask("BACK"));
        this.saveCommand = new SoftKey(Strings.get(community, Strings.saveLabel), new MessageTask("SAVE"));
        this.helpCommand = new SoftKey(Strings.get(community, Strings.helpLabel), new MessageTask("HELP"));
        // Starts with Save and Back; the key handlers later swap the second key for Help while
        // autoReplyToggle is focused.
        this.commands = new Command2(this.saveCommand, this.backCommand);
        this.overlayCarousel.setChildren(new Item[]
        {
            this.displayHeaderBar ? new StatusItem(community) : null, new Header(community, Strings.get(community, Strings.settingsHeader))
        }
        );
        this.settings = AppController.getInstance().getCommunityState(community);
        this.nameCapacity = Config.getCommunityIntProperty(community, "displayNameCapacity", 32);
        this.nameField = new TextFieldItem(community, 0, this.nameCapacity, "", new StringBuffer().append(Strings.get(community, Strings.displayNameLabel)).append(":").toString(), Strings.get(community, Strings.displayNameHint), 0);
        String subject;
        // The own contact's subject is shown as the name, falling back to its title when the
        // subject is empty.
        if("".equals(subject = AppController.getInstance().getCommunity(community).contacts.getOwnContact().subject))
        {
            this.nameField.setEditorText(AppController.getInstance().getCommunity(community).contacts.getOwnContact().title);
        }
        else
        {
            this.nameField.setEditorText(subject);
        }

        this.autoReplyToggle = new CheckBoxItem(community, this.settings.autoLogin, Strings.get(community, Strings.autoLoginLabel));
        this.fullKeyboardToggle = new CheckBoxItem(community, ChatInputScreen.fullKeyboard, Strings.get(community, Strings.fullKeyboardLabel));
        this.advancedItem = createItem(Strings.get(community, Strings.advancedHeader));
        // Section headings are padded by twice the item spacing, the alert selector by the spacing
        // once.
        this.advancedItem.setPadding(0, Resources.itemSpacing << 1, 0, 0);
        this.notifyOnMessageToggle = new CheckBoxItem(community, this.settings.notifyOnMessage, Strings.get(community, Strings.notifyOnMessageLabel));
        this.notifyOnOnlineToggle = new CheckBoxItem(community, this.settings.notifyOnOnline, Strings.get(community, Strings.notifyOnOnlineLabel));
        // nudgeToggle and groupsToggle stay null when their feature is off. The save path
        // checks the same conditions before reading them.
        if(this.settings.isNudgeEnabled())
        {
            this.nudgeToggle = new CheckBoxItem(community, this.settings.notifyNudge, Strings.get(community, Strings.notifyNudgeLabel));
        }

        this.alertSoundChoice = new OptionSelector(community, 0, Config.getAlertSoundLabels(), indexOfValue(AppController.getInstance().getAlertSound()), Strings.get(community, Strings.alertSoundLabel));
        this.alertSoundChoice.setPadding(0, Resources.itemSpacing, 0, 0);
        this.secondaryItem = createItem(Strings.get(community, Strings.secondaryHeader));
        this.secondaryItem.setPadding(0, Resources.itemSpacing << 1, 0, 0);
        this.showOfflineToggle = new CheckBoxItem(community, this.settings.showOffline, Strings.get(community, Strings.showOfflineLabel));
        if(this.settings.isGroupsHandled())
        {
            this.groupsToggle = new CheckBoxItem(community, this.settings.groupsEnabled, Strings.get(community, Strings.groupsLabel));
        }

        // The auto-reply row is only listed while the password is remembered.
        boolean online = AppController.getInstance().getCommunityState(community).rememberPassword;
        this.secondaryBar.setChildren(new Item[]
        {
            this.nameField, online ? this.autoReplyToggle : null, this.fullKeyboardToggle, this.advancedItem, this.notifyOnMessageToggle, this.notifyOnOnlineToggle, this.nudgeToggle, this.alertSoundChoice, this.secondaryItem, this.showOfflineToggle, this.groupsToggle
        }
        );
        this.secondaryBar.attachTo(new CarouselItem(community, 3));
        this.setFocus(this.secondaryBar);
        GameCanvas.getInstance().requestRepaint();
    }

    /**
     * Case-insensitive lookup of the stored alert sound among the labels; no match gives 0, so an
     * unknown name selects the first label.
     */
    private static int indexOfValue(String value)
    {
        for(int index = 0; index < Config.getAlertSoundLabels().length; ++index)
        {
            if(Main.equalsIgnoreCase(value, Config.getAlertSoundLabels()[index]))
            {
                return index;
            }
        }

        return 0;
    }

    /**
     * Plain text row with this screen's community styling, used for the section headings.
     */
    private TextBlock createItem(String text)
    {
        TextBlock block;
        (block = TextItem.createTextBlock(this.communityIndex)).setText(text);
        return block;
    }

    public final boolean handleKey(int key)
    {
        // The base class handles the key first; the soft-key swap below only reacts to keys 4 and
        // 5.
        boolean handled = super.handleKey(key);
        if(key == 5 || key == 4)
        {
            if(this.autoReplyToggle.focused)
            {
                if(key == 6 && this.autoReplyToggle.isChecked())
                {
                    AppController.getInstance().showScreen(this.communityIndex, 20);
                    AppController.getInstance().refreshActiveScreen();
                }

                // While autoReplyToggle is focused the right key offers Help; elsewhere it goes
                // back to Back, but only once the name field holds text.
                this.commands.rightCommand = this.helpCommand;
            }
            else if(this.commands.rightCommand != this.backCommand && !this.nameField.isEmpty())
            {
                this.commands.rightCommand = this.backCommand;
            }
        }

        // Checking auto-reply with key 6 shows the auto sign-in notice, screen type 20.
        if(this.autoReplyToggle.focused && key == 6 && this.autoReplyToggle.isChecked())
        {
            AppController.getInstance().showScreen(this.communityIndex, 20);
            AppController.getInstance().refreshActiveScreen();
        }

        return handled;
    }

    public final boolean handleKeyRelease(int key)
    {
        // On release the right key follows focus alone, Help on autoReplyToggle and Back
        // elsewhere, whatever the name field holds.
        boolean handled = super.handleKeyRelease(key);
        if(this.autoReplyToggle.focused)
        {
            this.commands.rightCommand = this.helpCommand;
        }
        else
        {
            this.commands.rightCommand = this.backCommand;
        }

        return handled;
    }

    public final void handleEvent(Object command)
    {
        if(command.equals("SAVE"))
        {
            DebugLog.logEvent("Saving Settings Data...", 16);
            // fullKeyboard is a static on ChatInputScreen, so the change reaches every community.
            if(this.fullKeyboardToggle.isChecked() != ChatInputScreen.fullKeyboard)
            {
                ChatInputScreen.fullKeyboard = this.fullKeyboardToggle.isChecked();
            }

            AppController.getInstance().setAlertSound(Config.getAlertSoundLabels()[this.alertSoundChoice.getSelectedIndex()]);
            AppController.getInstance().release();
            this.settings.notifyOnMessage = this.notifyOnMessageToggle.isChecked();
            this.settings.notifyOnOnline = this.notifyOnOnlineToggle.isChecked();
            this.settings.showOffline = this.showOfflineToggle.isChecked();
            // The name is stored in the local state as well as sent in the request below.
            this.settings.displayName = this.nameField.getText();
            CommunityUIHandler community = AppController.getInstance().getCommunity(this.communityIndex);
            String displayName = this.nameField.getText();
            TransactionManager session = community.session;
            // Queues request 26 carrying the new display name
            Hashtable request = new Hashtable();
            // AI carries the display name; ST, added below, carries the status.
            request.put("AI", displayName);
            String note = AppController.getInstance().getCommunity(session.instanceId).contacts.getOwnContact().note;
            String[] sessionInfo;
            // When rebinding returns info, entry 3 becomes the status, and a non-empty note is
            // appended after ';'. For example, "away" with note "lunch" gives "away;lunch". Without
            // entry 3 the note alone is the status; the shared pattern is left as it is.
            if((sessionInfo = session.findEntryById(AppController.getInstance().getCommunity(session.instanceId).contacts.getOwnContact().level)) != null)
            {
                String status = sessionInfo[3];
                if(status == null)
                {
                    status = note;
                }
                else if(note != null && !note.equals(""))
                {
                    status = new StringBuffer().append(status).append(';').append(note).toString();
                }

                if(status != null)
                {
                    request.put("ST", status);
                }
            }

            Object[] message = new Object[2];
            message[0] = new Integer(26);
            message[1] = request;
            // The request goes out as one transaction in a new buffer: the table fills the slot
            // for a fresh id, command 26 wraps it, then sendRequest sends the buffer.
            TransactionBuffer packet = session.createRequest();
            int requestId = TransactionBuffer.nextId();
            int slot = packet.addTransaction(requestId);
            packet.setObject(message[1], slot);
            session.connector.createCommand(26, message, packet, true);
            session.connector.sendRequest(packet, false);
            // A requestId of -1 from nextId is reported to the user as a send failure.
            if(requestId == -1)
            {
                community.reportError(requestId, ErrorMessages.sendFailed);
            }

            AppController.getInstance().setAlertSound(Config.getAlertSoundLabels()[this.alertSoundChoice.getSelectedIndex()]);
            this.settings.autoLogin = this.autoReplyToggle.isChecked();
            if(this.settings.isNudgeEnabled())
            {
                this.settings.notifyNudge = this.nudgeToggle.isChecked();
            }

            if(this.settings.isGroupsHandled())
            {
                this.settings.groupsEnabled = this.groupsToggle.isChecked();
            }

            // After unregistering and reloading the contact list, BACK returns to the previous screen.
            this.settings.unregister();
            ContactRegistry.getInstance(this.communityIndex).handleEvent(false);
            this.handleEvent("BACK");
            return;
        }

        if(command.equals("BACK"))
        {
            AppController.getInstance().restorePreviousScreen(this.communityIndex);
            AppController.getInstance().refreshActiveScreen();
            return;
        }

        if(command.equals("HELP"))
        {
            // The screen is kept so onStateChanged can reinstate it; help is shown through
            // UserControllerAction 14 with text looked up for the active screen's community.
            instances[this.communityIndex] = this;
            Task.dispatch(new UserControllerAction(this.communityIndex, 14, Strings.get(GameCanvas.getInstance().getActiveScreen().communityIndex, Strings.settingsHelpText)));
        }
    }

    public final void onStateChanged(UiNode source, boolean state, int value)
    {
        // A parked screen for this community is reinstated once and its slot cleared; otherwise
        // the base class handles the change.
        if(instances[this.communityIndex] != null)
        {
            SettingsScreen saved = instances[this.communityIndex];
            instances[this.communityIndex] = null;
            AppController.getInstance().setScreen(this.communityIndex, saved);
            AppController.getInstance().refreshActiveScreen();
            return;
        }

        super.onStateChanged(source, state, value);
    }
}
