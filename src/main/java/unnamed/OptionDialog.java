/*
 * Shows an Alert's text in a dialog, with a selector of choices when the alert carries entries,
 * and turns the user's OK or CANCEL into billing or platform requests. The constructor reads the
 * alert once into flags: needsReply from isFlagged, isNew when its url is not empty, isPresent
 * when that url has a URL prefix, and hasOptions when entries exist. handleEvent then routes on
 * those flags to DownloadManager or a PlatformRequestTask. Any state change of the dialog
 * dismisses the community's alert.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import ui.Main;

public final class OptionDialog extends CarouselScreen implements ActionHandler {
    private String[] optionTexts;
    private String[] optionValues;
    private String[] currentOption;
    private OptionSelector optionSelector;
    private TextBlock messageView;
    private Alert conversationItem;
    private boolean needsReply = false;
    private boolean isNew = false;
    private boolean isPresent = false;
    private boolean hasOptions = false;
    private String pendingText = "";

    public OptionDialog(int var1, Alert var2) {
        super(var1, (Command2) null);
        String var3;
        String var4;
        // Before login, the labels come from the default strings rather than from community var1.
        if (DownloadManager.isPreLogin()) {
            var3 = Strings.get(Strings.DEFAULT_OK);
            var4 = Strings.get(Strings.DEFAULT_CANCEL);
        } else {
            var3 = Strings.get(var1, Strings.OK_LABEL);
            var4 = Strings.get(var1, Strings.CANCEL_LABEL);
        }

        this.conversationItem = var2;
        if (!Main.equalsIgnoreCase("", var2.getUrl())) {
            this.isNew = true;
        }

        // The CANCEL key exists only when the alert has entries; otherwise only OK is offered.
        if (var2.getEntries() != null && var2.getEntries().size() > 0) {
            this.hasOptions = true;
            this.commands = new Command2(new SoftKey(var3, new MessageTask("OK")), new SoftKey(var4, new MessageTask("CANCEL")));
        } else {
            this.commands = new Command2(new SoftKey(var3, new MessageTask("OK")), (SoftKey) null);
        }

        this.needsReply = var2.isFlagged();
        String var5;
        if (DownloadManager.isPreLogin()) {
            var5 = Strings.get(Strings.DEFAULT_HEADER);
        } else {
            var5 = Strings.get(var1, Strings.HEADER);
        }

        if (var1 == -1) {
            this.displayHeaderBar = true;
        }

        // The status item appears with the header bar or before login, and the header appears only
        // after login.
        this.overlayCarousel.setChildren(new Item[]{!this.displayHeaderBar && !DownloadManager.isPreLogin() ? null : new StatusItem(var1, true), !DownloadManager.isPreLogin() ? new Header(var1, var5) : null});
        this.messageView = new TextBlock(var1);
        this.messageView.setFont(Resources.TEXT_STYLE);
        Item var6 = this.messageView;
        boolean var7 = true;
        TextBlock var8 = (TextBlock) var6;
        var6.focusable = true;
        this.messageView.setText(var2.getLabel());
        this.pendingText = var2.getUrl();
        this.isPresent = TextUtil.containsUrlPrefix(this.pendingText);
        if (this.hasOptions) {
            this.optionTexts = new String[var2.getEntries().size()];
            this.optionValues = new String[var2.getEntries().size()];

            // Each entry is a String array with the value to send at index 0 and the text to show
            // at index 1.
            for (int var9 = 0; var9 < var2.getEntries().size(); ++var9) {
                this.currentOption = (String[]) ((String[]) var2.getEntries().elementAt(var9));
                this.optionValues[var9] = this.currentOption[0];
                this.optionTexts[var9] = this.currentOption[1];
            }

            // The selector starts on the first choice.
            this.optionSelector = new OptionSelector(var1, 0, this.optionTexts, 0, "");
            this.secondaryBar.setChildren(new Item[]{this.messageView, this.optionSelector});
        } else {
            this.secondaryBar.setChildren(new Item[]{this.messageView});
        }

        CarouselItem var10 = new CarouselItem(var1, 3);
        this.secondaryBar.attachTo(var10);
        this.setFocus(this.secondaryBar);
        this.container.invalidate();
    }

    /**
     * OK routes by flags. With needsReply and isNew, a URL-prefixed link is opened and billing is
     * finished; otherwise billing screen 24 gets the url, the alert and the chosen value. With
     * needsReply alone, the alert key and the chosen value go to processBillingList. With isNew
     * alone, the link is opened or billing screen 2 is pushed. With neither, billing is finished.
     * CANCEL finishes billing, and other events are ignored.
     */
    public final void handleEvent(Object var1) {
        if (var1.equals("OK")) {
            if (this.needsReply) {
                if (this.isNew) {
                    if (this.isPresent) {
                        Task.dispatch(new PlatformRequestTask(this.pendingText));
                        DownloadManager.forCommunity(this.communityId).finishBilling(false);
                    } else {
                        Hashtable var3;
                        (var3 = new Hashtable()).put("text", this.conversationItem.getUrl());
                        var3.put("message", this.conversationItem);
                        var3.put("selectedOption", this.optionValues[this.optionSelector.getSelectedIndex()]);
                        DownloadManager.pushBillingScreen(this.communityId, 24, var3);
                    }
                } else {
                    Vector var2 = new Vector();
                    var2.addElement(this.conversationItem.getKey());
                    var2.addElement(this.optionValues[this.optionSelector.getSelectedIndex()]);
                    DownloadManager.forCommunity(this.communityId).processBillingList(var2);
                }
            } else if (this.isNew) {
                if (this.isPresent) {
                    Task.dispatch(new PlatformRequestTask(this.pendingText));
                } else {
                    DownloadManager.pushBillingScreen(this.communityId, 2, (Hashtable) null);
                }
            } else {
                DownloadManager.forCommunity(this.communityId).finishBilling(false);
            }
        } else if (var1.equals("CANCEL")) {
            DownloadManager.forCommunity(this.communityId).finishBilling(false);
        }

    }

    /**
     * No footer is shown before login.
     */
    public final Carousel2 getFooter() {
        return !DownloadManager.isPreLogin() ? AppController.getInstance().getCarousel().getSessionScreen() : null;
    }

    public final void onStateChanged(UiNode var1, boolean var2, int var3) {
        AlertManager var4;
        (var4 = AlertManager.getInstance()).dismiss(this.communityId);
    }
}
