/*
 * Lists one community's conversations and system messages, and acts as the data source of a
 * ListNavigator. The constructor records the instance for its account index, builds the command
 * bar, the header carousel and a title bar, and shows the title bar in place of the list. It also
 * marks loading as pending. The first onStateChanged then builds the item list and swaps the
 * navigator in, but only if the list has entries. The navigator shows all entries through just two
 * reusable ContactRow objects, which setItemSelected fills for a given index.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Screen listing conversations and system messages.
 */
public final class ContactListScreen extends CarouselScreen implements Selectable {
	
	private Vector items;
	private ContactRow primaryItem, secondaryItem;
	private EntryPanel headerItem;
	private Item[] headerItems;
	private TextBlock titleBar;
	private ListNavigator scrollPanel;
	private String[] systemMessages;
	private boolean reloadPending = false;
	/**
	 * One slot per community, indexed by account index; building a second screen for the same
	 * index replaces the first in its slot.
	 */
	private static ContactListScreen[] instances = new ContactListScreen[Config.getCommunityCount()];

	/**
	 * The screen last built for the community (the constructor records it), or null.
	 */
	public static ContactListScreen getInstance(int accountIndex) {
		// Yields null until a screen for that index has been constructed.
		return instances[accountIndex];
	}

	/**
	 * initializes contact list screen
	 * @param accountIndex 
	 */
	public ContactListScreen(int accountIndex) {
		super(accountIndex);
		instances[accountIndex] = this;
		
		commands = new Command2(
			new SoftKey(Strings.get(accountIndex, Strings.menuLabel), new ChatMenuTask(11, accountIndex)),
			new SoftKey(Strings.get(accountIndex, Strings.cancelLabel), new PendingScreenAction(accountIndex, 5))
		);
		
		headerItem = new EntryPanel(accountIndex, 3);
		headerItem.setVisible(false);
		headerItems = new Item[] { headerItem, ConversationTab.getInstance(accountIndex) };
		overlayCarousel.setChildren(headerItems);
		overlayCarousel.setVisible(false); 
	
		this.titleBar = new TextBlock(accountIndex);
		this.titleBar.setText(Strings.get(accountIndex, Strings.titleText));
		this.titleBar.setText(Resources.defaultText);
		this.titleBar.setAlignment(0);
		this.titleBar.setAlignment(0, 0);
		this.titleBar.focusable = true;
		this.titleBar.setPadding(4,4,4,4);
		secondaryBar.setChildren( new Item[] { this.titleBar });
		
		// primaryItem is filled for the active (selected) row and secondaryItem for the inactive
		// one; see setItemSelected.
		primaryItem = new ContactRow(accountIndex, 1);
		secondaryItem = new ContactRow(accountIndex, 1);
		
		scrollPanel = new ListNavigator(this, new CarouselItem(accountIndex, 1));
		scrollPanel.enableAltMode(2);
		// Loading is deferred until the screen first gets a state change, so the constructor does
		// not touch the community's contacts or sessions.
		reloadPending = true;
		DebugLog.logEvent("****************************** ContactList-EVENT POSTPONED *****************************", 2);
		
		container.setChildren(new Item[] { overlayCarousel, secondaryBar, thirdBar });
	}

	/**
	 * load conversation items
	 */
	public final void onStateChanged(UiNode screen, boolean gaining, int reason) {
		ConversationTab.getInstance(accountIndex).setDisplayed(true);
		setFocus(scrollPanel);
			
		setFocus(scrollPanel);
		container.invalidate();
		
		// The flag is cleared at once, so the list is built only once per screen; later calls only
		// refocus and refresh the tab.
		if (reloadPending) {
			reloadPending = false;
			
			headerItem.bind(AppController.getInstance().getCommunity(accountIndex).contacts.getOwnContact(), true);
			
			Vector lst = null, activeSessions = new Vector(), inactiveSessions = new Vector(), newContacts = new Vector();
			MessageHistory history = null;

			// all sessions
			lst = ChatController.getInstance().getAllConversations(accountIndex);

			for (int i = 0; i < lst.size(); i++) {
				history = (MessageHistory) lst.elementAt(i);
				
				// is there a contact on the local friendlist?
				Conversation conv = AppController.getInstance().getCommunity(accountIndex).findContact((String) history.getParticipants().elementAt(1));
				// The participant at index 1 of each history is looked up. Known contacts appear
				// only if their session holds at least one message, but sessions with no known
				// contact are always listed.
				if (conv != null) {
					// if contact is active its listed on top
					if (conv.active) {
						if (conv.session != null && conv.session.getMessages() != null && conv.session.getMessages().size() > 0) {
							activeSessions.addElement(conv);
						}
					} else if (conv.session != null && conv.session.getMessages() != null && conv.session.getMessages().size() > 0) {
						inactiveSessions.addElement(conv);
					}
				} else {
					// no known contact, build one from the session
					conv = new Conversation();
					conv.initName((String) history.getParticipants().elementAt(1));
					conv.setSubject((String) history.getParticipants().elementAt(1));
					conv.setActive(false);
					conv.attachSession(history);
					newContacts.addElement(conv);
				}
			}

			// Final order is active contacts, then inactive contacts, then unknown participants,
			// each group sorted separately, with system message ids appended last.
			Vector tempList = TextUtil.sortEntries(activeSessions);
			
			Vector tmp = TextUtil.sortEntries(inactiveSessions);
			Vector tmpNew = TextUtil.sortEntries(newContacts);

			// add inactive sessions
			for (int i = 0; i < tmp.size(); i++) {
				tempList.addElement(tmp.elementAt(i));
			}
			
			// add sessions without a known contact
			for (int i = 0; i < tmpNew.size(); i++) {
				tempList.addElement(tmpNew.elementAt(i));
			}
			// items mixes Conversation objects and system message id Strings, and positions in it
			// are the indices the navigator passes back.
			items = tempList;
			
			// add system messages
			systemMessages = AppController.getInstance().getCommunity(accountIndex).contacts.getMessageIds();
			for(int i = 0; i < systemMessages.length; i++) {
				items.addElement(systemMessages[i]);
			}

			// With no entries the navigator is never shown, and the title bar stays in its place.
			if (items.size() > 0) {
				container.setChildren( new Item[] { overlayCarousel, scrollPanel, thirdBar });
				scrollPanel.selectIndex(0);
				scrollPanel.invalidate();
			}
			else {
				ConversationTab.getInstance(accountIndex).setDisplayed(true);
				container.setChildren( new Item[] { overlayCarousel, secondaryBar, thirdBar });
			}
		}
		
		scrollPanel.setFocused(true);
		
		ConversationTab.getInstance(accountIndex).refresh(false);
	}
	
	/**
	 * The selected entry (a Conversation or a system message id), or null when none is selected.
	 */
	public final Object getSelectedItem() {
		int index = scrollPanel.getSelectedIndex();
		return index >= 0 && items != null && index < items.size() ? items.elementAt(index) : null;
	}
	
	public final int size() {
		// items is null until the first load in onStateChanged, so this needs that load to have
		// run.
		return items.size();
	}
	
	public final boolean executeItem(int index) {
		Object item = items.elementAt(index);
		if (item instanceof Conversation) {
			ChatController.getInstance().openConversation((Conversation) item, accountIndex);
		} else { // system message
			Hashtable params = new Hashtable();
			params.put("contact", item);
			// System messages are handed to a screen action as the "contact" parameter and run
			// immediately at progress zero.
			PendingScreenAction action = new PendingScreenAction(accountIndex, 15, params);
			action.setProgress(0);
			action.run();
		}
		return true;
	}
	
	public final Item getFirstItem() {
		return primaryItem;
	}
	
	public final Item getSecondItem() {
		return secondaryItem;
	}
	
	public final void setItemSelected(int index, boolean isActive) {
		ContactRow row = isActive ? primaryItem : secondaryItem;
		if (items.elementAt(index) instanceof Conversation) {
			row.setState(0);
			row.bind((Conversation) items.elementAt(index), isActive);
		} else if (items.elementAt(index) instanceof String) {
			row.setState(1);
			row.setIcon(Resources.loadImage(accountIndex, "read_system_message16.png"));
			row.setTitle((String)items.elementAt(index), null);
		}
		// Only filling the active row refreshes the conversation tab.
		if (isActive) {
			ConversationTab.getInstance(accountIndex).refresh(false);
		}
	}
	
	public final void onLeave(UiNode screen, boolean gained) {
		// Nothing happens unless gained is true, including the call to the superclass.
		if (gained) {
			ConversationTab.getInstance(accountIndex).setDisplayed(false);
			super.onLeave(screen, gained);
		}
	}
}
