/*
 * Carries a deferred screen change and holds the factory that turns a screen-type number into a
 * screen. run either pushes a system screen, or pushes a community screen and shows it with the
 * stored progress value. createScreen reads optional params by fixed keys for each type and builds
 * the matching screen. It returns null for unknown types and for a conversation request without
 * params. Several screens get a soft key whose task is another UserControllerAction or
 * PendingScreenAction, so screens chain back through this class.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A deferred screen change run as a Task. A communityId of -1 selects a system screen. Any other
 * value is passed to pushScreen together with the screen type.
 */
public final class PendingScreenAction extends Task
{
    private int screenType;
    private int communityId;
    private Hashtable params;
    /**
     * Passed to showActiveScreen after a community push; stays 0 unless setProgress is called
     * before run.
     */
    private int progress;

    /**
     * Leaves the fields at their defaults: communityId and screenType 0, params null.
     */
    public PendingScreenAction()
    {
        super(false);
    }

    /**
     * Argument order is communityId first, then screenType, the same as in the three-argument
     * constructor.
     */
    public PendingScreenAction(int communityId, int screenType)
    {
        this(communityId, screenType, null);
    }

    public PendingScreenAction(int communityId, int screenType, Hashtable params)
    {
        super(false);
        this.screenType = screenType;
        this.communityId = communityId;
        this.params = params;
        this.progress = 0;
    }

    public final void setProgress(int progress)
    {
        this.progress = progress;
    }

    public final void run()
    {
        // -1 pushes a system screen instead of a community screen
        if(this.communityId == -1)
        {
            // For system screens progress is not used, and the last argument is fixed at 1.
            AppController.getInstance().pushSystemScreen(this.screenType, this.params, 1);
            return;
        }

        AppController.getInstance().pushScreen(this.communityId, this.screenType, this.params);
        AppController.getInstance().showActiveScreen(this.progress);
    }

    // Builds the screen for the given screen type; unknown types give null
    public static UiNode createScreen(int community, int screenType, Hashtable params)
    {
        CarouselScreen screen = null;
        String text = "";
        String title = "";
        int mode = 0;
        Command2 commandBar = null;
        switch(screenType)
        {
        // Types 19 and 20 are fixed notices whose only soft key runs UserControllerAction 99.
        case 19: 
            commandBar = new Command2(new SoftKey(Strings.get(community, Strings.okLabel), new UserControllerAction(community, 99)), null);
            screen = new FriendsScreen(community, Strings.get(community, Strings.noticeTitle), Strings.get(community, Strings.rememberPasswordNoticeText), commandBar, true);
            break;

        case 20: 
            commandBar = new Command2(new SoftKey(Strings.get(community, Strings.okLabel), new UserControllerAction(community, 99)), null);
            screen = new FriendsScreen(community, Strings.get(community, Strings.noticeTitle), Strings.get(community, Strings.autoLoginNoticeText), commandBar, true);
            break;

        case 11:
            // params, when present, supplies text, title and command bar; without it they stay "",
            // "" and null.
            if(params != null)
            {
                text = (String)params.get("messageText");
                title = (String)params.get("messageTitle");
                commandBar = (Command2)params.get("commandLine");
            }

            screen = new FriendsScreen(community, title, text, commandBar, false);
            break;

        case 16:
            title = Strings.get(community, Strings.helpLabel);
            int previousScreenId = -1;
            if(params != null)
            {
                text = (String)params.get("text");
                Object value;
                if((value = params.get("mode")) != null)
                {
                    mode = ((Integer)params.get("mode")).intValue();
                }

                if((value = params.get("previousScreenID")) != null)
                {
                    previousScreenId = ((Integer)value).intValue();
                }

                // Back reopens the previous screen through a PendingScreenAction, with community
                // as its communityId.
                commandBar = new Command2(null, new SoftKey(Strings.get(community, Strings.backLabel), new PendingScreenAction(community, previousScreenId)));
            }

            // Without params or a previousScreenID entry the id stays -1, and Back runs
            // UserControllerAction 99 instead; with previousScreenID 9, Back pushes screen 9 for
            // this community.
            if(previousScreenId == -1)
            {
                commandBar = new Command2(null, new SoftKey(Strings.get(community, Strings.backLabel), new UserControllerAction(community, 99)));
            }

            screen = new FriendsScreen(community, title, text, commandBar, false, mode);
            break;

        case 4: 
            boolean isBilling = false;
            if(params != null)
            {
                text = (String)params.get("messageText");
                // When params is given it must hold progressMode as an Integer; isBilling is
                // optional and defaults to false.
                mode = ((Integer)params.get("progressMode")).intValue();
                commandBar = (Command2)params.get("commandLine");
                Boolean billingFlag;
                if((billingFlag = (Boolean)params.get("isBilling")) != null)
                {
                    isBilling = billingFlag.booleanValue();
                }
            }

            screen = new ProgressScreen(community, text, mode, commandBar, isBilling);
            break;

        case 27: 
            if(params != null)
            {
                text = (String)params.get("TEXT");
            }

            // Type 27 uses global strings and an Exit key that runs ActionTask 0.
            screen = new FriendsScreen(community, Strings.get(Strings.textDialogTitle), text, new Command2(new SoftKey(Strings.get(Strings.exitLabel), new ActionTask(0)), null), false);
            break;

        case 2: 
            screen = new LoginForm(community);
            break;

        case 21: 
            screen = new PageListScreen(community);
            break;

        case 22: 
            // Recipient limit comes from community config, 5 when the property is absent.
            screen = new MessageComposer(community, Config.getCommunityIntProperty(community, "maxMultipileRecepients", 5));
            break;

        case 3: 
            screen = new BillingConfirmDialog(community, Strings.get(community, Strings.communityInfoTitle), Strings.get(community, Strings.communityInfoText));
            break;

        case 1: 
            screen = new BillingConfirmDialog(community, Strings.get(Strings.infoTitle), Strings.get(Strings.infoText));
            break;

        case 18: 
            ConversationScreen convScreen = null;
            if(params != null)
            {
                convScreen = (ConversationScreen)params.get("convScreen");
            }

            screen = new ChoiceEditScreen(community, convScreen);
            break;

        case 6: 
            Conversation contact;
            if(params != null)
            {
                contact = (Conversation)params.get("contact");
                CarouselScreen baseScreen;
                // If the base screen already shows a conversation with the same contact title,
                // that screen is returned instead of a new one.
                if((baseScreen = GameCanvas.getInstance().getBaseScreen()) instanceof ConversationScreen && ((ConversationScreen)baseScreen).getContact().title.equals(contact.title))
                {
                    screen = baseScreen;
                    break;
                }

                screen = new ConversationScreen(community, contact);
                break;
            }

            // With no params this case logs and leaves screen null.
            DebugLog.logEvent("No contact found while trying to open conversation", 16);
            break;

        case 8: 
            screen = new ContactForm2(community, 1);
            break;

        case 7: 
            screen = new ContactForm2(community, 0);
            break;

        case 17: 
            screen = new ContactCarouselScreen(community);
            break;

        case 5: 
            // Type 5 returns the per-community ContactRegistry instance rather than a new screen.
            screen = ContactRegistry.getInstance(community);
            break;

        case 9: 
            screen = new MainMenuScreen(community);
            break;

        case 10: 
            screen = new SettingsScreen(community);
            break;

        case 26: 
            screen = new ContactListScreen(community);
            break;

        case 15: 
            screen = new ContactForm(community, params);
            break;

        case 23: 
            Alert message = null;
            if(params != null)
            {
                message = (Alert)params.get("message");
            }

            // message stays null when params is absent.
            screen = new OptionDialog(community, message);
            break;

        case 12: 
            if(params != null)
            {
                text = (String)params.get("text");
            }

            screen = new ContactForm2(community, 2, text);
            break;

        case 13: 
            // Type 13 requires params with a contact entry.
            contact = (Conversation)params.get("contact");
            screen = new AccountInfoScreen(community, contact, "About.png");
            break;

        case 14: 
            int index = -1;
            if(params != null)
            {
                text = (String)params.get("text");
                // With params, index must be present as an Integer; without params index is -1 and
                // text "".
                index = ((Integer)params.get("index")).intValue();
            }

            screen = new ContactForm2(community, 3, text, index);
            break;

        case 24: 
            if(params != null)
            {
                text = (String)params.get("text");
            }

            // Type 24 also hands the whole params table to the form.
            screen = new ContactForm2(community, 4, text, 0, params);
            break;

        case 25: 
            ImageViewer viewer = new ImageViewer(community);
            byte[] imageData = null;
            if(params != null)
            {
                ((Boolean)params.get("isScalingNeeded")).booleanValue();
                imageData = (byte[])params.get("imageData");
                ((Integer)params.get("width")).intValue();
            }

            // The viewer is loaded with the imageData entry and given a Back key that runs
            // UserControllerAction 99.
            viewer.loadImage(imageData);
            viewer.commands = new Command2(null, new SoftKey(Strings.get(community, Strings.backLabel), new UserControllerAction(community, 99)));
            screen = viewer;
        }

        return screen;
    }
}
