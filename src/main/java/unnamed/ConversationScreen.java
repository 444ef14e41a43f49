/*
 * Runs the chat screen for one conversation: the message history is in secondaryBar, the text
 * input is in thirdBar, and the conversation list overlay comes from ConversationTab. New data
 * arrives through scheduleRefresh or refresh. When the screen is not active, scheduleRefresh only
 * sets refreshPending, and updateHistory applies the change on the next qualifying onStateChanged.
 * updateHistory rebuilds or extends the items through loadHistory from ChatController's
 * MessageHistory, trims them to maxMsgsNumber and decides the scroll position. Each menu item
 * carries a string code that matches a branch of handleEvent. Draft text is parked with
 * ChatController.putPending in onLeave and put back through popPending in onStateChanged.
 */
package unnamed;

import java.util.Hashtable;

public final class ConversationScreen extends CarouselScreen implements ActionHandler {
    private Conversation contact;
    private MenuItem sendCommand;
    private MenuItem sendPicCommand;
    private MenuItem emoticonCommand;
    private MenuItem quickTextCommand;
    private MenuItem t9Command;
    private MenuItem endCommand;
    private MenuItem blockCommand;
    private MenuItem backCommand;
    private MenuItem addContactCommand;
    private MenuItem textActivatedCommand;
    private SoftKey backSoftKey;
    private ChatInputScreen inputField;
    private EntryPanel messageHistory;
    /**
     * Upper bound on history items kept in secondaryBar; updateHistory drops the oldest beyond it
     * (community default 30).
     */
    private int maxMsgsNumber;
    /**
     * Set by scheduleRefresh when the update cannot run now; read and cleared at the start of
     * updateHistory.
     */
    private boolean refreshPending = false;
    /**
     * Worked out in updateHistory before reloading: true when the user was already at the end or
     * nothing overflowed, so the view should follow new messages to the end.
     */
    private boolean allowRefresh;
    private boolean supportLastMessageTime = false;
    /**
     * Limits the avatar request in onStateChanged to the first qualifying state change of this
     * screen.
     */
    private boolean firstSend;
    private Header lastMessageItem;
    /**
     * Static, so it is shared by every conversation screen; -1 means nothing saved yet. onLeave
     * stores the input's key map here and the next screen entered restores it, so the input mode
     * carries across conversations.
     */
    private static int lastKeyMapIndex = -1;
    
    public ConversationScreen(int groupId, Conversation icscontact) {
        super(groupId);
        sendPicCommand = null;
        
        // Read per community, falling back to 30 items.
        this.maxMsgsNumber = Config.getCommunityIntProperty(groupId, "maxMsgsNumber", 30);
        contact = icscontact;
        
        firstSend = true;
        
        sendCommand = new MenuItem(new MessageTask("SEND", this), 
                Strings.get(communityIndex, Strings.SEND));
        
        // When the camera is disabled, sendPicCommand stays null and createMenu passes a null in
        // that slot.
        boolean CameraUsageEnabled = Config.getCommunityBooleanProperty(communityIndex, "CameraUsageEnabled", false);
        if (CameraUsageEnabled) {
            sendPicCommand = new MenuItem(new MessageTask("SENDPIC", this), 
                    Strings.get(communityIndex, Strings.SEND_PIC), -1, 2);
        }
        
        textActivatedCommand = new MenuItem(new MessageTask("TEXT_ACTIVATED", this), 
                Strings.get(communityIndex, Strings.MESSAGE_OPTIONS));
        
        emoticonCommand = new MenuItem(new MessageTask("EMOTICON", this), 
                Strings.get(communityIndex, Strings.EMOTICON));
        
        quickTextCommand = new MenuItem(new MessageTask("QUICK_TEXT", this), 
                Strings.get(communityIndex, Strings.QUICK_TEXT));
        
        t9Command = new MenuItem(new MessageTask("T9", this), 
                Strings.get(communityIndex, Strings.TURN_T9_ON));
        
        endCommand = new MenuItem(new MessageTask("END", this), 
                Strings.get(communityIndex, Strings.END));
        
        // The soft key and the menu item are separate objects; createMenu compares
        // commands.rightCommand with backSoftKey to decide whether the menu needs its own Back
        // entry.
        backSoftKey = new SoftKey(Strings.get(communityIndex, Strings.BACK), new MessageTask("BACK"));
        backCommand = new MenuItem(new MessageTask("BACK"), 
                Strings.get(communityIndex, Strings.BACK));
        
        // A contact already in the list cannot be added. The block item is also dropped when the
        // case-insensitive check matches or the community is the yahoo one; createMenu works the
        // block item out again each time it opens.
        if (AppController.getInstance().getCommunity(
                communityIndex).isInContactList(contact.title)) {
            addContactCommand = null;
            if (AppController.getInstance().getCommunity(
                    communityIndex).isBlockedIgnoreCase(contact.title) || communityIndex == Config.yahooIndex) {
                blockCommand = null;
            } else {
                blockCommand = new MenuItem(new MessageTask("BLOCK", this), 
                        Strings.get(communityIndex, Strings.BLOCK));
            }
        } else {
            addContactCommand = new MenuItem(new MessageTask("ADD_CONTACT", this), 
                    Strings.get(communityIndex, Strings.ADD_CONTACT));
            blockCommand = new MenuItem(new MessageTask("BLOCK", this), 
                    Strings.get(communityIndex, Strings.BLOCK));
        }
        
        // The left soft key opens the chat menu through ChatMenuTask(9); the right one is the Back
        // soft key kept in backSoftKey.
        commands = new Command2(new SoftKey(Strings.get(groupId, Strings.MENU), 
                new ChatMenuTask(9, groupId)), backSoftKey);
        
        messageHistory = new EntryPanel(groupId, 4);
        messageHistory.bind(contact, true);
        
        ConversationTab.getInstance(groupId);
        // The overlay tab is marked displayed here except while ConversationTab reports its first
        // load.
        if (!ConversationTab.isFirstLoad())
            ConversationTab.getInstance(groupId).setDisplayed(true);
        
        // The overlay carousel shows the history panel alongside the conversation tab.
        overlayCarousel.setChildren(new Item[] {
                messageHistory,
                ConversationTab.getInstance(groupId)});
        
        secondaryBar.setValue(LabeledTextItem.getFontHeight());
        // The history starts empty, so the first updateHistory takes the full-load path in
        // loadHistory.
        secondaryBar.setChildren(new Item[0]);
        // A global property rather than a per-community one; when off, lastMessageItem is never
        // created and loadHistory skips the header logic.
        supportLastMessageTime = Config.getBooleanProperty("supportLastMessageTime", false);
        if (supportLastMessageTime) {
            lastMessageItem = new Header(groupId, "");
            lastMessageItem.setFont(Resources.HEADER_FONT);
            lastMessageItem.setBackgroundColor(Resources.HEADER_BG);
            lastMessageItem.setTextColor(Resources.HEADER_COLOR);
            lastMessageItem.setPadding(1, 0);
            lastMessageItem.setVisible(true);
            lastMessageItem.setFocusable(true);
        }
        // Maximum length of an outgoing message, 200 characters unless the community overrides it.
        int maxSize = Config.getCommunityIntProperty(groupId, "maxCharactersPerOutgoingMessage", 200);
        
        inputField = new T9TextBox(groupId, maxSize, 0, 0);
        thirdBar.setChildren(new Item[] {inputField});
        
        // Focus starts on the input bar so typing goes straight into the text box.
        setFocus(thirdBar);
        GameCanvas.getInstance().requestRepaint();
        // With force false this only sets refreshPending; the history is actually loaded when
        // onStateChanged next runs updateHistory.
        scheduleRefresh(false);
    }
    
    /**
     * A null contact marks a local line and gets the NO_CONTACT label with the header flag;
     * otherwise the label is the subject, or the title when the subject is empty.
     */
    private LabeledTextItem makeMessage(Conversation contact, long timestamp, String text) {
        String who;
        
        boolean headerFlag;
        
        if (contact == null) {
            who = Strings.get(communityIndex, Strings.NO_CONTACT);
            headerFlag = true;
        } else {
            who = (TextUtil.isNonEmpty(contact.subject)) ? contact.subject :
                contact.title;
            headerFlag = false;
        }
        
        // Made selectable so the user can move onto it and createMenu can offer the message
        // options for the selected line.
        LabeledTextItem item = new LabeledTextItem(communityIndex, who, headerFlag,
                timestamp, text);
        item.setSelectable(true);
        return item;
    }
    
    /**
     * The style marks the kind of line: 2 for notices and errors, which removeErrorMessages
     * strips, and 1 for plain notices such as dirty outgoing messages.
     */
    private LabeledTextItem makeMessage(String text, int style) {
        return new LabeledTextItem(communityIndex, text, style);
    }
    
    /**
     * The first block runs when entering for reason 0 or 1, or whenever the other node is a
     * BaseScreen. It restores the key map, applies any deferred refresh and stops the tab
     * flashing. The second block runs on entering for reason 0, on reason 2 while no menu is open,
     * on reason 3, or again for a BaseScreen. It shows the default alert and requests the avatar
     * once. Pending draft text is checked on every call.
     */
    public final void onStateChanged(UiNode from, boolean entering, int reason) {
        if (entering && (reason == 0 || reason == 1) ||
                from instanceof BaseScreen) {

            if (lastKeyMapIndex != -1) {
                inputField.setKeyMapIndex(lastKeyMapIndex);
            }
            ConversationTab.getInstance(communityIndex).setVisible(ConversationTab.getInstance(communityIndex).isVisible());
            // With false, this does work only when refreshPending was set while the screen was
            // away.
            updateHistory(false);
            ConversationTab.getInstance(communityIndex).setFlashing(false);
            GameCanvas.getInstance().requestRepaint();
        }
        
        
        if ((entering && reason == 0) || 
                (reason == 2 &&
                ! GameCanvas.getInstance().isMenuOpen()) || reason == 3 ||
                from instanceof BaseScreen) {
            
            AlertManager.getInstance().showAlertDefault(communityIndex);
            
            if (AppController.getInstance().getCommunityState(communityIndex).isAvatarSupported() && firstSend) {
                AppController.getInstance().getCommunityState(communityIndex)
                        .requestAvatar(contact.title);
                firstSend = false;
            }
        }
        
        String text;
        // Draft text parked by onLeave for this contact title is put back into the input.
        if ((text = ChatController.popPending(contact.title)) != null) {
            inputField.submitText(text, true);
        }
    }
    
    private boolean isActive() {
        boolean result;
        if (GameCanvas.getInstance().getActiveScreen() == this)
        {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
    
    /**
     * Does nothing unless a refresh is pending or forced, and it clears the pending flag either
     * way.
     */
    private void updateHistory(boolean forceUpdate) {
        boolean refresh = refreshPending;
        refreshPending = false;
        if (!refresh && !forceUpdate) {
            return;
        }
        
        allowRefresh = secondaryBar.isAtEnd() || !secondaryBar.hasOverflow();
        messageHistory.bind(contact, true);
        // With items already shown, only fresh messages are appended. An empty bar gets a full
        // load and always jumps to the end.
        if (secondaryBar.getChildren().length > 0) {
            loadHistory(true);
        } else {
            allowRefresh = true;
            loadHistory(false);
        }

        Item[] items = secondaryBar.getChildren();

        int length = items.length;
        // Example: 35 items with a limit of 30 keep items 5 to 34, and totalHeight becomes the
        // selected offset minus the heights of items 0 to 4. Scrolling there keeps the same
        // content in view for a user reading mid-history.
        if (length > maxMsgsNumber) {
            int totalHeight = secondaryBar.getSelectedOffset();
            Item[] newItems = new Item[maxMsgsNumber];
            int idx = 0;
            for (int i = length - maxMsgsNumber; i < length; i++) {
                newItems[idx] = items[i];
                idx++;
            }
            for (int i = 0; i < length - maxMsgsNumber; i++) {
                totalHeight -= items[i].getHeight();
            }
            secondaryBar.setChildren(newItems);
            secondaryBar.invalidate();

            // Since something has been removed from the history, make sure the
            // scroll position stays the same even though the items have changed.
            if (!allowRefresh && secondaryBar.hasOverflow()) {
                secondaryBar.scrollTo(totalHeight);
            }
        } else {
            secondaryBar.invalidate();
        }

        // Jump to the end of the history.
        if (allowRefresh) {
            secondaryBar.scrollTo(Integer.MAX_VALUE);
        }
    }
    
    /**
     * The remote party information has changed.
     * We may need to update the GUI.
     */
    public final void refresh() {
        messageHistory.bind(contact, true);
        
        // Repaints only when this screen is showing; otherwise the bind above is picked up on the
        // next display.
        if (isActive()) {
            GameCanvas.getInstance().requestRepaint();
            GameCanvas.getInstance().requestFullRepaint();
        }
    }
    
    public final void handleEvent(Object cmdCode) {
        if (cmdCode.equals("T9")) {
            // Flips the static full-keyboard flag shared by all input screens; createMenu reads it
            // to label this item TURN_T9_ON or TURN_T9_OFF.
            ChatInputScreen.fullKeyboard = !ChatInputScreen.fullKeyboard;
            AppController.getInstance().release();
            GameCanvas.getInstance().clearOverlays();
            return;
        } else if (cmdCode.equals("EMOTICON")) {
            // The panel's OK posts EMOTICON_OK, which takes the chosen code from the panel title
            // and inserts it into the input.
            Command2 softKeys = new Command2(new SoftKey(Strings.get(communityIndex, Strings.OK), new MessageTask("EMOTICON_OK", this)),
                    new SoftKey(Strings.get(communityIndex, Strings.EXIT_LABEL), new MessageTask("EMOTICON_CANCEL",  this)));
            SignInPanel emoticonPanel = new SignInPanel(Strings.get(communityIndex, Strings.EMOTICON),
                    communityIndex, softKeys);
            GameCanvas.getInstance().setScreenWithMode(emoticonPanel, 5);
            GameCanvas.getInstance().clearOverlays();
            return;
        } else if (cmdCode.equals("QUICK_TEXT")) {
            Hashtable data = new Hashtable();
            // The screen pushed as 18 receives this conversation screen under the key convScreen.
            data.put("convScreen", this);
            AppController.getInstance().pushScreen(communityIndex, 18, data);
            AppController.getInstance().refreshActiveScreen();
            return;
        } else if (cmdCode.equals("EMOTICON_OK")) {
            SignInPanel emoticonPanel = (SignInPanel) GameCanvas.getInstance().getActiveScreen();
            String code = emoticonPanel.getTitle();
            GameCanvas.getInstance().resetToBaseScreen();
            insertText(code);
            return;
        } else if (cmdCode.equals("EMOTICON_CANCEL")) {
            GameCanvas.getInstance().resetToBaseScreen();
            return;
        } else if (cmdCode.equals("SEND")) {
            GameCanvas.getInstance().clearOverlays();
            
            String text = inputField.getText();

            if (!text.equals("")) {
                if (AppController.getInstance().getCommunity(communityIndex).isBlockedIgnoreCase(contact.title)) {
                    DebugLog.logEvent("Attention: Sending a message to blocked contact.", 16);
                    Item newMsg = makeMessage(null, System.currentTimeMillis(), text);
                    secondaryBar.appendItem(newMsg);
                    newMsg = makeMessage(Strings.get(communityIndex, Strings.BLOCKED_SEND), 2);
                    secondaryBar.appendItem(newMsg);
                    inputField.submitText("", true);
                } else if (!ChatController.canSendTo(contact, communityIndex)) {
                    DebugLog.logEvent("Attention: Sending a message to an offline contact, while enableSendingToOffline is disabled.", 16);
                    Item newMsg = makeMessage(null, System.currentTimeMillis(), text);
                    secondaryBar.appendItem(newMsg);
                    newMsg = makeMessage(Strings.get(communityIndex, Strings.OFFLINE_SEND), 2);
                    secondaryBar.appendItem(newMsg);
                    inputField.submitText("", true);
                } else if (ChatController.canSendWhenInvisible(communityIndex)) {
                    AppController.getInstance().getCommunity(communityIndex).sendMessage(contact.title, text);
                    inputField.submitText("", true);
                } else {
                    Item newMsg = makeMessage(null, System.currentTimeMillis(), text);
                    secondaryBar.appendItem(newMsg);
                    String errMsg = Strings.get(communityIndex, Strings.SEND_FAILED);
                    // Only the first '%' in the failure text is replaced with the STATUS_INVISIBLE
                    // name; without a '%' the text is shown as it is.
                    if(errMsg.indexOf('%') != -1){
                        errMsg = errMsg.substring(0 , errMsg.indexOf('%')) 
                        + Strings.get(communityIndex, Strings.STATUS_INVISIBLE, false)
                        + errMsg.substring(errMsg.indexOf('%') + 1,errMsg.length());
                    }
                    newMsg = makeMessage(errMsg, 2);
                    secondaryBar.appendItem(newMsg);
                    inputField.submitText("", true);
                    updateHistory(true);
                }
                // A forced reload after every non-empty send, so the appended lines and any stored
                // history are trimmed and scrolled together.
                updateHistory(true);
            }
            
            return;
        } else if (cmdCode.equals("BACK")) {
            // Hides and undisplays the overlay tab, then shows screen 5 and refreshes it.
            ContactRegistry.getInstance(communityIndex).handleEvent(false);
            ConversationTab.getInstance(communityIndex).setVisible(false);
            AppController.getInstance().showScreen(communityIndex, 5);
            ConversationTab.getInstance(communityIndex).setDisplayed(false);
            AppController.getInstance().refreshActiveScreen();
            return;
        } else if (cmdCode.equals("END")) {
            // Closes the conversation, then reuses the BACK branch to leave the screen.
            ChatController.getInstance().closeConversation(communityIndex, contact);
            handleEvent("BACK");
            return;
        } else if (cmdCode.equals("BLOCK")) {
            // Dispatches action 7 for this contact and refreshes the tab. Only the yahoo community
            // also closes the conversation and leaves; elsewhere the screen stays and createMenu
            // re-evaluates the block item.
            Task task = new UserControllerAction(communityIndex, 7, contact);
            Task.dispatch(task);
            ConversationTab.getInstance(communityIndex).requestRefresh(true);
            if(communityIndex == Config.yahooIndex){
                ChatController.getInstance().closeConversation(communityIndex, contact);
                handleEvent("BACK");
            }
        } else if (cmdCode.equals("SENDPIC")) {
            DebugLog.logEvent("Capturing was activated", 16);
            // Any exception from creating or starting the camera is reported to the user through
            // CameraCapture.showMessage.
            try {
                CameraCapture cameraInstance = CameraCapture.getInstance(communityIndex, false);
                DebugLog.logEvent("Camera created", 2);
                
                AlertManager.getInstance().markActive(communityIndex);
                cameraInstance.start();
                DebugLog.logEvent("Camera started", 2);
            } catch (Exception ex) {
                CameraCapture.showMessage(ex.getMessage());
            }
            return;
        } else if (cmdCode.equals("ADD_CONTACT")) {
            GameCanvas.getInstance().resetToBaseScreen();
            // Action 17 is dispatched for this contact after returning to the base screen.
            UserControllerAction action = new UserControllerAction(
                    communityIndex, 17, contact);
            Task.dispatch(action);
        } else if (cmdCode.equals("TEXT_ACTIVATED")) {
            // Relies on createMenu offering this item only when the selected history child is a
            // LabeledTextItem with non-null text; the cast depends on that.
            Item item = secondaryBar.getChildren()[secondaryBar.getSelectedIndex()];
            Hashtable params = new Hashtable();
            params.put("text", ((LabeledTextItem) item).getText());
            params.put("style", new Integer(1));
            Task.dispatch(new ChatMenuTask(18, params, communityIndex));
        }
    }
    
    /**
     * Creates a menu for the different options for the chat form
     * @return Menu
     */
    public final Menu createMenu() {
        boolean extendedMenu;
        MenuItem backCmd = null;
        
        // Message options are offered only when a history item is selected, is a LabeledTextItem
        // and has text.
        extendedMenu = secondaryBar.getChildren().length > 0;
        int index;
        index = secondaryBar.getSelectedIndex();
        
        if (extendedMenu && index > -1) {
            Item item = secondaryBar.getChildren()[index];          
            if (item == null || !(item instanceof LabeledTextItem)) {
                extendedMenu = false;
            }
            else  if (((LabeledTextItem)item).getText() == null)
                extendedMenu = false;
        } else {
            extendedMenu = false;
        }
        
        // When the right soft key is no longer Back, Back is added to the menu instead.
        if (commands.rightCommand != backSoftKey) {
            backCmd = backCommand;
        }
        
        if (ChatInputScreen.fullKeyboard) {
            t9Command.setText(Strings.get(communityIndex, Strings.TURN_T9_OFF));
        } else {
            t9Command.setText(Strings.get(communityIndex, Strings.TURN_T9_ON));
        }
        
        // The block item is worked out again on each opening: none when the contact is already
        // blocked, none for a listed contact on the yahoo community, otherwise a fresh item.
        if (AppController.getInstance().getCommunity(
                communityIndex).isBlockedIgnoreCase(contact.title)) {
            blockCommand = null;
        } else {
            if (communityIndex == Config.yahooIndex && 
                    AppController.getInstance().getCommunity(
                            communityIndex).isInContactList(contact.title)) {
                blockCommand = null;
            } else {
                blockCommand = new MenuItem(new MessageTask("BLOCK", this), 
                        Strings.get(communityIndex, Strings.BLOCK));
            }
        }
            
        // Fixed order; slots may be null for message options, picture sending, add contact, block
        // and back.
        Menu menu = new Menu(new MenuItem[] {extendedMenu ? textActivatedCommand
                : null, sendCommand, sendPicCommand, emoticonCommand, addContactCommand, quickTextCommand,
                t9Command, blockCommand, backCmd, endCommand});
        
        return menu;
    }
    
    /**
     * Returns false when ChatController has no history for this contact, leaving secondaryBar
     * untouched. With newOnly, only messages marked fresh are appended.
     */
    private boolean loadHistory(boolean newOnly) {
        MessageHistory history = ChatController.findConversation(communityIndex, contact.title);
        if (supportLastMessageTime) {
            String lastMsgTime;
            if (history != null && (lastMsgTime = TextUtil.formatDate(history.getLastIncomingTime())) != null) {
                lastMessageItem.setText(Strings.get(communityIndex, Strings.LAST_MESSAGE, lastMsgTime));
                // One child means only the input is shown, so the header is added above it. The
                // nested scheduleRefresh can re-enter updateHistory, but that pass sees two
                // children and does not repeat the layout change.
                if (thirdBar.getChildren().length == 1) {
                    thirdBar.setChildren(new Item[] {lastMessageItem, inputField});
                    GameCanvas.getInstance().requestRepaint();
                    scheduleRefresh(true);
                }
            } else {
                // No formatted time, so the header is removed if it is present.
                if (thirdBar.getChildren().length > 1) {
                    thirdBar.setChildren(new Item[] {inputField});
                    thirdBar.invalidate();
                    scheduleRefresh(true);
                }
            }
        }
        
        if (history != null) {
            Alert touchHistoryMessage;

            if (!newOnly) {
                // A full load clears the bar before rebuilding from the start of the history.
                secondaryBar.setChildren(new Item[0]);
            }
            history.rewind();
            while ((touchHistoryMessage = history.nextMessage()) != null) {
                if (newOnly && !touchHistoryMessage.isFresh()) {
                    continue;
                }
                LabeledTextItem newMsg;
                // Priority 16 entries hold an error index as a decimal string in their label; the
                // shown text comes from ErrorMessages as a style-2 notice.
                if (touchHistoryMessage.getPriority() == 16) {
                    int index = Integer.parseInt(touchHistoryMessage.getLabel());
                    String text = ErrorMessages.lookupMessage(index, communityIndex);
                    newMsg = makeMessage(text, 2);
                } else {
                    // Incoming messages are labelled with the contact, and messages from self
                    // with null (NO_CONTACT, "Me"); notices use style 1.
                    if (!touchHistoryMessage.isOutgoing()) {
                        newMsg = makeMessage(contact, touchHistoryMessage.getTimestamp(),
                                touchHistoryMessage.getLabel());
                    } else {
                        // A dirty outgoing message is shown as a style-1 plain line with no sender
                        // or timestamp.
                        if (touchHistoryMessage.isDirty()) {
                            newMsg = makeMessage(touchHistoryMessage.getLabel(), 1);
                        } else {
                            newMsg = makeMessage(null, touchHistoryMessage.getTimestamp(),
                                    touchHistoryMessage.getLabel());
                        }
                    }
                }
                
                secondaryBar.appendItem(newMsg);
            }
            
            // After loading, the conversation is marked read and the tab is asked to refresh its
            // unread state.
            AppController.getInstance().getCommunity(communityIndex).contacts.markConversationRead(
                    contact.title);
            ConversationTab.getInstance(communityIndex).requestRefresh(true);
            return true;
        }
        
        return false;
    }
    
    public final void appendMessage(String message) {
        // Style 2 lets removeErrorMessages take it out later; the forced refresh shows it at once
        // when active.
        LabeledTextItem newMsg = makeMessage(message, 2);
        secondaryBar.appendItem(newMsg);
        scheduleRefresh(true);
    }
    
    /**
     * Removes every style-2 notice item and keeps the order of the rest; keptCount ends as the
     * number of items kept.
     */
    public final void removeErrorMessages() {
        Item[] items = secondaryBar.getChildren();
        int keptCount = 0;

        // Example: five items with two style-2 notices give keptCount 3, and the second loop
        // copies the three survivors in order.
        for (int i = 0; i < items.length; i++) {
            keptCount++;
            if (items[i] instanceof LabeledTextItem &&
                    ((LabeledTextItem) items[i]).getStyle() == 2) {
                items[i] = null;
                keptCount--;
            }
        }
        Item[] newItems = new Item[keptCount];
        int index = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                newItems[index++] = items[i];
            }
        }
        // The bar is reset before the shorter array is set, so selection and scroll state start
        // over.
        secondaryBar.reset();
        secondaryBar.setChildren(newItems);
        secondaryBar.invalidate();
    }
    
    /**
     * Inform this screen that new data has become available.
     * @param force Instruct the screen to refresh immediately rather than when
     * it becomes visible next time.
     */
    public final void scheduleRefresh(boolean force) {
        // An immediate update happens only when forced and this screen is showing; every other
        // case defers to the pending flag.
        if (force && isActive()) {
            updateHistory(true);
            GameCanvas.getInstance().requestFullRepaint();
        } else {
            refreshPending = true;
        }
    }
    
    /**
     * Getter for the associated conversation/conversation group.
     * 
     * @return Conversation
     */
    public final Conversation getContact() {
        return contact;
    }
    
    /**
     * Appends text to the input field.
     * 
     * @param verbatim String text to be appended
     */
    
    public final void insertText(String verbatim) {
        // Hides the overlay tab, appends the text, forces a refresh, jumps to the end and returns
        // focus to the input item.
        if (ConversationTab.getInstance(communityIndex).isVisible())
            ConversationTab.getInstance(communityIndex).setVisible(false);
        inputField.appendText(verbatim);
        scheduleRefresh(true);
        secondaryBar.scrollTo(Integer.MAX_VALUE);
        setFocus(thirdBar);
        thirdBar.selectIndex(thirdBar.indexOf(inputField));
    }
    
    public final boolean handleKey(int code) {
        boolean moved = false;
        
        // Dial keys bypass the parent's handling and go straight to the input through
        // handleAction.
        if (KeyCodes.isDialKey(code)) {
            return handleAction(code);
        }
        if (super.handleKey(code)) {
            return true;
        }
        // Up/down move the selection in the conversation list.
        int selection = 0;
        // While the overlay is hidden, codes 2 and 3 step through the conversation list, record
        // direction 2 or 1, and execute the new selection.
        if (!displayOverlayCarousel) {
            if (code == 2) {
                moved = ConversationTab.getInstance(communityIndex).getListView().selectPrevious();
                selection = 2;
            } else if (code == 3) {
                moved = ConversationTab.getInstance(communityIndex).getListView().selectNext();
                selection = 1;
            }
            
            if (moved) {
                ConversationTab.getInstance(communityIndex).getConversations().setDirection(selection);
                ConversationTab.getInstance(communityIndex).getListView().execute();
                return true;
            }
        }
        
        return false;
    }
    
    public final Carousel2 getFooter() {
        // The session screen serves as the footer only while the overlay carousel is displayed.
        if (displayOverlayCarousel)
            return ConversationTab.getInstance(communityIndex).getListView().getSessionScreen();
        else
            return null;
    }
    
    public final void onLeave(UiNode to, boolean one_time) {
        String store;
        // The draft is parked on every leave; the rest runs only when one_time is set.
        if ((store = inputField.getText()) != null) {
            ChatController.putPending(contact.title, store);
        }
        
        if (one_time) {
            lastKeyMapIndex = inputField.getKeyMapIndex();
            
            ConversationTab.getInstance(communityIndex).setDisplayed(false);
            
            // The tab state is set to true when conversations remain open; it is left alone when
            // there are none.
            if (ChatController.getInstance().countItems(communityIndex) > 0)
                ConversationTab.getInstance(communityIndex).setState(true);
            
            super.onLeave(to, one_time);
        }
    }
    
    /**
     * ActionHandler method
     */
    public final boolean handleAction(int keyCode) {
        // A key arriving while focus is elsewhere, such as mid-history, hides the overlay, jumps
        // to the end and refocuses the input before the key is typed.
        if (focusedItem != thirdBar) {
            if (ConversationTab.getInstance(communityIndex).isVisible())
                ConversationTab.getInstance(communityIndex).setVisible(false);
            // if we were in the middle of the history (when receiving a new key event), we 
            // jump again back to the end of history
            scheduleRefresh(true);
            secondaryBar.scrollTo(Integer.MAX_VALUE);
            setFocus(thirdBar);
        }
        
        return inputField.handleKey(keyCode);
    }
}
