/*
 * Screen for picking one of the community's quick texts and inserting it into a conversation. The
 * constructor lists the texts in a selector and puts its own menu and OK soft keys in place of the
 * current ones. handleEvent then opens the editor for the selected text, inserts it into the saved
 * ConversationScreen, or simply returns there. After an accepted edit, onStateChanged rebuilds the
 * selector over the same array.
 */
package unnamed;

import java.util.Hashtable;

public final class ChoiceEditScreen extends CarouselScreen implements ActionHandler
{
    private String[] choices;
    private OptionSelector choiceField;
    private ConversationScreen convScreen;
    /**
     * The command bar in place before the constructor replaced it; OK puts it back before leaving.
     */
    private Command2 previousCommand;

    public ChoiceEditScreen(int community, ConversationScreen convScreen)
    {
        super(community, null);
        this.convScreen = convScreen;
        this.previousCommand = this.commands;
        this.commands = new Command2(new SoftKey(Strings.get(community, Strings.menuLabel), new ChatMenuTask(10, community)), new SoftKey(Strings.get(community, Strings.okLabel), new MessageTask("OK")));
        this.overlayCarousel.setChildren(new Item[]
        {
            this.displayHeaderBar ? new StatusItem(community) : null, new Header(community, Strings.get(community, Strings.choiceHeader))
        }
        );
        // Holds the community state's array itself, so changed entries show when the selector is
        // rebuilt.
        this.choices = AppController.getInstance().getCommunityState(community).quickTexts;
        this.choiceField = new OptionSelector(community, 0, this.choices, 0, "");
        this.secondaryBar.setChildren(new Item[]
        {
            this.choiceField
        }
        );
        this.secondaryBar.attachTo(new CarouselItem(community, 3));
        this.setFocus(this.secondaryBar);
        GameCanvas.getInstance().requestRepaint();
    }

    public final void onStateChanged(UiNode closed, boolean accepted, int result)
    {
        // After an accepted ContactForm2 edit, the selector is rebuilt, keeping the selected
        // index, and laid out (the canvas laid the screen out before this call), so the changed
        // choices show.
        if(closed instanceof ContactForm2 && accepted)
        {
            this.choiceField = new OptionSelector(this.communityIndex, 0, this.choices, this.choiceField.getSelectedIndex(), "");
            this.secondaryBar.setChildren(new Item[]
            {
                null, this.choiceField
            }
            );
            this.setFocus(this.secondaryBar);
            this.container.invalidate();
            GameCanvas.getInstance().requestRepaint();
        }
    }

    public final void handleEvent(Object command)
    {
        String choice = this.choices[this.choiceField.getSelectedIndex()];
        if(command.equals("EDIT"))
        {
            Hashtable params = new Hashtable();
            // The placeholder shown for an empty slot becomes "" before use, under EDIT and OK
            // alike.
            if(choice.equals(Strings.get(Strings.emptyChoiceText)))
            {
                choice = "";
            }

            params.put("index", new Integer(this.choiceField.getSelectedIndex()));
            params.put("text", choice);
            // Screen type 14 builds a ContactForm2 editor seeded with this text and slot index.
            AppController.getInstance().setActiveScreen((CarouselScreen)new PendingScreenAction().createScreen(this.communityIndex, 14, params));
            AppController.getInstance().refreshActiveScreen();
            return;
        }

        if(command.equals("OK"))
        {
            if(choice.equals(Strings.get(Strings.emptyChoiceText)))
            {
                choice = "";
            }

            // The old soft keys are restored and the conversation made active before the text is
            // inserted into it.
            this.commands = this.previousCommand;
            AppController.getInstance().setActiveScreen(this.convScreen);
            AppController.getInstance().refreshActiveScreen();
            this.convScreen.insertText(choice);
            return;
        }

        if(command.equals("BACK"))
        {
            AppController.getInstance().setActiveScreen(this.convScreen);
            AppController.getInstance().refreshActiveScreen();
        }
    }
}
