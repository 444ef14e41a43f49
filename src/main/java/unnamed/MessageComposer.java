/*
 * Lets the user pick several contacts of one community and send them one typed message. The
 * contact list comes from the community with blocked titles removed. A ListNavigator shows it,
 * asks this class for row panels through getFirstItem, getSecondItem and setItemSelected, and
 * toggles rows through executeItem. The entries Vector and the selected array run in parallel, and
 * selectedCount mirrors the number of true flags, which getSelectedNames relies on. SEND and BACK
 * arrive as MessageTask events in handleEvent, and digit and star keys go straight to the T9 text
 * box.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageComposer extends CarouselScreen implements Selectable, KeyHandler, ActionHandler
{
    /**
     * Panel reused for the row bound with isActive true; executeItem updates only this panel's
     * check mark.
     */
    private EntryPanel selectedPanel;
    /**
     * Panel reused for every row bound with isActive false.
     */
    private EntryPanel unselectedPanel;
    private ListNavigator listNavigator;
    private Vector entries;
    /**
     * One flag per entry at the same index. It is sized after blocked contacts are removed, so the
     * two stay aligned.
     */
    private boolean[] selected;
    /**
     * Upper bound on selectedCount; executeItem refuses a new selection once it is reached.
     */
    private int maxSelections;
    private int selectedCount;
    private T9TextBox messageInput;
    private SoftKey backCommand;
    private SoftKey sendCommand;
    
    public MessageComposer(final int index, final int maxSelections) {
        super(index);
        this.backCommand = new SoftKey(Strings.get(this.communityIndex, Strings.BACK), new MessageTask("BACK"));
        this.sendCommand = new SoftKey(Strings.get(this.communityIndex, Strings.SEND), new MessageTask("SEND"));
        // Send is the first command and back the second.
        this.commands = new Command2(this.sendCommand, this.backCommand);
        this.maxSelections = maxSelections;
        this.overlayCarousel.setChildren(new Item[] { this.displayHeaderBar ? new StatusItem(index) : null, new Header(index, Strings.get(index, Strings.SEND_TO_MANY)) });
        this.selectedPanel = new EntryPanel(index, 2);
        this.unselectedPanel = new EntryPanel(index, 2);
        (this.listNavigator = new ListNavigator(this, new CarouselItem(index, 1))).enableAltMode(2);
        final CommunityUIHandler account = AppController.getCommunity(this.communityIndex);
        // Whether offline contacts are included follows the community's send-to-offline setting; a
        // null result becomes an empty list.
        this.entries = account.contacts.copyContacts(ChatController.isSendingToOfflineEnabled(this.communityIndex));
        if (this.entries == null) {
            this.entries = new Vector();
        }
        else {
            final CommunityUIHandler account2 = AppController.getCommunity(this.communityIndex);
            // drop contacts that are blocked; the index only advances when nothing was removed
            int n = 0;
            while (n < this.entries.size()) {
                final Conversation conversation = (Conversation)this.entries.elementAt(n);
                if (account2.isBlockedIgnoreCase(conversation.title)) {
                    this.entries.removeElementAt(n);
                    continue;
                }
                ++n;
            }
        }
        this.selected = new boolean[this.entries.size()];
        this.selectedCount = 0;
        this.listNavigator.selectIndex(0);
        this.listNavigator.reset();
        // The input length limit comes from maxCharactersPerOutgoingMessage, which defaults to
        // 200.
        this.messageInput = new T9TextBox(index, Config.getCommunityIntProperty(index, "maxCharactersPerOutgoingMessage", 200), 0, 0);
        this.thirdBar.setChildren(new Item[] { this.messageInput });
        // With contacts, the list takes focus. Otherwise a focusable NO_CONTACTS text takes the
        // list's place and focus goes to the input bar.
        if (this.entries.size() > 0) {
            this.container.setChildren(new Item[] { this.overlayCarousel, this.listNavigator, this.thirdBar });
            this.listNavigator.selectIndex(0);
            this.setFocus(this.listNavigator);
        }
        else {
            final TextBlock emptyText;
            (emptyText = new TextBlock(index)).setText(Strings.get(index, Strings.NO_CONTACTS));
            emptyText.setFont(Resources.DEFAULT_STYLE);
            emptyText.setAlignment(0);
            emptyText.setAlignment(0, 0);
            emptyText.focusable = true;
            this.secondaryBar.setChildren(new Item[] { emptyText });
            this.container.setChildren(new Item[] { this.overlayCarousel, this.secondaryBar, this.thirdBar });
            this.setFocus(this.thirdBar);
        }
        this.container.invalidate();
    }
    
    public final Item getFirstItem() {
        return this.selectedPanel;
    }
    
    public final int size() {
        return this.entries.size();
    }
    
    public final Item getSecondItem() {
        return this.unselectedPanel;
    }
    
    /**
     * Flips the flag for entry index and keeps selectedCount equal to the number of true flags.
     * Returns false only when a new selection would pass maxSelections; the flag is left unchanged
     * then and a notice is shown.
     */
    public final boolean executeItem(final int index) {
        final boolean nowSelected;
        if (this.selected[index]) {
            nowSelected = false;
            --this.selectedCount;
        }
        else if (this.selectedCount >= this.maxSelections) {
            final Hashtable hashtable;
            (hashtable = new Hashtable()).put("title", Strings.get(this.communityIndex, Strings.NOTICE_TITLE));
            hashtable.put("text", Strings.get(this.communityIndex, Strings.TOO_MANY_RECIPIENTS));
            AlertManager.getInstance().addAlert(this.communityIndex, 32, hashtable);
            return false;
        }
        else {
            nowSelected = true;
            ++this.selectedCount;
        }
        this.selected[index] = nowSelected;
        this.selectedPanel.setChecked(nowSelected);
        return true;
    }
    
    /**
     * Loads entry index into the selected or the unselected panel, depending on isActive, and syncs
     * its check mark.
     */
    public final void setItemSelected(final int index, final boolean isActive) {
        final EntryPanel entryPanel;
        (entryPanel = isActive ? this.selectedPanel : this.unselectedPanel).bind((Conversation)this.entries.elementAt(index), isActive);
        entryPanel.setChecked(this.selected[index]);
    }
    
    private String[] getSelectedNames() {
        // Sized by selectedCount, so every true flag has a slot; names come out in list order.
        final String[] names = new String[this.selectedCount];
        int n = 0;
        final int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            if (this.selected[i]) {
                names[n++] = ((Conversation)this.entries.elementAt(i)).title;
            }
        }
        return names;
    }
    
    public final void handleEvent(final Object event) {
        // Events are compared by reference. This matches because the MessageTasks were given the
        // same string literals, which Java interns.
        if (event == "BACK") {
            AppController.getInstance().restorePreviousScreen(this.communityIndex);
            AppController.getInstance().refreshActiveScreen();
            return;
        }
        if (event == "SEND") {
            final Hashtable hashtable = new Hashtable();
            // An empty message only moves focus to the input, and this is checked before the
            // recipients.
            if (this.messageInput.isTextEmpty()) {
                this.setFocus(this.thirdBar);
                return;
            }
            if (this.selectedCount == 0) {
                hashtable.put("title", Strings.get(this.communityIndex, Strings.NOTICE_TITLE));
                hashtable.put("text", Strings.get(this.communityIndex, Strings.NO_RECIPIENT_SELECTED));
                AlertManager.getInstance().addAlert(this.communityIndex, 32, hashtable);
                return;
            }
            // Sends one message to every checked title, then clears the input. Checked rows stay
            // checked for another send.
            AppController.getCommunity(this.communityIndex).sendMessageToContacts(this.getSelectedNames(), this.messageInput.getText());
            hashtable.put("title", Strings.get(this.communityIndex, Strings.NOTICE_TITLE));
            hashtable.put("text", Strings.get(this.communityIndex, Strings.MESSAGE_SENT));
            AlertManager.getInstance().addAlert(this.communityIndex, 16, hashtable);
            this.messageInput.submitText("", true);
            // Commands are reset to send and back after a successful send.
            this.commands = new Command2(this.sendCommand, this.backCommand);
        }
    }
    
    public final boolean handleKey(final int keyCode) {
        // Key code 6 sends only while the input has focus.
        if (keyCode == 6 && this.messageInput.focused) {
            this.handleEvent("SEND");
            return true;
        }
        // Codes 48 to 57 are the characters 0 to 9, and 42 is '*'. These keys move focus to the
        // input and are typed there.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42) {
            this.setFocus(this.thirdBar);
            return this.messageInput.handleKey(keyCode);
        }
        return super.handleKey(keyCode);
    }
}
