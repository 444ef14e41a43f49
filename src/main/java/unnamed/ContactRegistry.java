/*
 * Shows one community's contact screen: the user's own contact at the top, a scrolling list of
 * conversations and group headings, and a search field below. getInstance caches one instance per
 * community index. Refreshes are deferred. handleEvent(boolean) only sets refreshPending, and
 * paint calls refresh(false), which rebuilds only while that flag is set (or when forced). A
 * rebuild fetches or filters the contacts, swaps the container between the list view and a hint
 * label, and then restores the earlier selection by title. The list navigator is built with this
 * object. setItemSelected binds a row's item to one of two shared panels, and executeItem acts on
 * a chosen row.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ContactRegistry extends CarouselScreen implements Selectable, ActionHandler {
   private boolean showOffline;
   private boolean displayCarousel;
   private boolean grouped;
   private boolean refreshPending = false;
   /**
    * Sized once from the community count. An index outside that range throws
    * ArrayIndexOutOfBoundsException in getInstance.
    */
   private static ContactRegistry[] instances = new ContactRegistry[Config.getCommunityCount()];
   /**
    * Carries the "Select" command string that handleEvent(Object) matches.
    */
   private SoftKey selectCommand = new SoftKey(Strings.get(Strings.SELECT), new MessageTask("Select"));
   private EntryPanel contactSection;
   private EntryPanel activePanel;
   private EntryPanel inactivePanel;
   private Vector contacts;
   private ListNavigator selection;
   private OwnedPanel searchField;
   private TextBlock hintLabel;

   public static ContactRegistry getInstance(int communityIndex) {
      if (instances[communityIndex] == null) {
         instances[communityIndex] = new ContactRegistry(communityIndex);
      }

      return instances[communityIndex];
   }

   private ContactRegistry(int communityIndex) {
      super(communityIndex, new Command2(new SoftKey(Strings.get(communityIndex, Strings.MENU), new ChatMenuTask(4, communityIndex)), null));
      this.displayCarousel = Config.getBooleanProperty("DisplayUserCarousel", true);
      this.contactSection = new EntryPanel(communityIndex, 3);
      // The menu slot is null when the overlay carousel is displayed, matching getHeader.
      Item[] children = new Item[]{this.displayOverlayCarousel ? null : AppController.getInstance().getMenu(), this.contactSection, ConversationTab.getInstance(communityIndex)};
      this.overlayCarousel.setChildren(children);
      this.hintLabel = new TextBlock(communityIndex);
      this.hintLabel.setText(Strings.get(communityIndex, Strings.NO_CONTACTS));
      this.hintLabel.setFont(Resources.defaultFont);
      this.hintLabel.setTextColor(0);
      this.hintLabel.setAlignment(0, 0);
      this.hintLabel.focusable = true;
      this.hintLabel.setPadding(4, 4, 4, 4);
      // The secondary bar holds only the hint label. refresh swaps it in when the list is empty.
      children = new Item[]{this.hintLabel};
      this.secondaryBar.setChildren(children);
      this.activePanel = new EntryPanel(communityIndex, 0);
      this.inactivePanel = new EntryPanel(communityIndex, 0);
      this.selection = new ListNavigator(this, new CarouselItem(communityIndex, 1));
      this.selection.enableAltMode(2);
      this.searchField = new OwnedPanel(communityIndex, Config.getCommunityIntProperty(communityIndex, "usernameCapacity", 64), this);
      this.thirdBar.attachTo(new CarouselItem(communityIndex, 2));
      // The third bar holds the search field, whose text refresh uses as the filter.
      children = new Item[]{this.searchField};
      this.thirdBar.setChildren(children);
   }

   public final void onShow() {
      // Marks a refresh as pending, so the next paint rebuilds the list.
      this.handleEvent(false);
      this.setFocus(this.overlayCarousel);
      if (ChatController.getInstance().countItems(this.accountId) > 0) {
         this.overlayCarousel.isFocusable();
      } else {
         this.contactSection.setFocused(true);
         this.overlayCarousel.isSelectable();
      }

      this.container.invalidate();
   }

   public final void clearContacts() {
      // Nulling the list makes the next refresh treat the previous state as empty. Clearing the
      // search text makes that refresh load the full list.
      this.contacts = null;
      this.selection.reset();
      this.searchField.submitText("", true);
      this.searchField.deactivate();
   }

   public final Object getSelectedContact() {
      int index;
      // Returns null when nothing is selected or the list is null or empty.
      if ((index = this.selection.getSelectedIndex()) >= 0 && this.contacts != null && this.contacts.size() > 0) {
         return this.contacts.elementAt(index);
      } else {
         return null;
      }
   }

   public final int size() {
      return this.contacts != null ? this.contacts.size() : 0;
   }

   public final boolean executeItem(int index) {
      if (this.contacts.size() > 0) {
         Object item;
         // An element is either a Conversation or an ItemList group heading. Anything that is not
         // a Conversation is cast to ItemList.
         if ((item = this.contacts.elementAt(index)) instanceof Conversation) {
            if (this.displayCarousel) {
               return this.activePanel.execute();
            }

            Conversation conversation = (Conversation)item;
            // Without an active session, sending is blocked when the community forbids sending
            // while invisible. The user gets a notice alert and the call returns false.
            if (!ChatController.canSendWhenInvisible(this.accountId) && conversation.session == null) {
               Hashtable params;
               (params = new Hashtable()).put("title", Strings.get(this.accountId, Strings.NOTICE_TITLE));
               String text;
               if ((text = Strings.get(this.accountId, Strings.INVISIBLE_NOTICE)).indexOf(37) != -1) {
                  // replace the first '%' with the formatted string
                  text = text.substring(0, text.indexOf(37)) + Strings.get(this.accountId, 5, false) + text.substring(text.indexOf(37) + 1, text.length());
               }

               params.put("text", text);
               AlertManager.getInstance().showAlert(this.accountId, 16, true, params);
               return false;
            }

            // The second gate checks per-conversation permission, again only when no session
            // exists.
            if (!ChatController.canSendTo(conversation, this.accountId) && conversation.session == null) {
               Hashtable params;
               (params = new Hashtable()).put("title", Strings.get(this.accountId, Strings.NOTICE_TITLE));
               params.put("text", Strings.get(this.accountId, Strings.CANNOT_SEND_NOTICE));
               AlertManager.getInstance().showAlert(this.accountId, 16, true, params);
               return false;
            }

            ChatController.getInstance().openConversation(ChatController.findEntry(conversation.title, this.accountId), this.accountId);
         } else {
            ItemList group;
            // Only a group with visible members (under the current showOffline setting) toggles.
            // The toggle forces a rebuild, so members appear or disappear. An empty group returns
            // false.
            if ((group = (ItemList)item).countItems(this.showOffline) > 0) {
               group.enabled = !group.enabled;
               this.refresh(true);
               return true;
            }
         }
      }

      return false;
   }

   public final Item getFirstItem() {
      return this.activePanel;
   }

   public final Item getSecondItem() {
      return this.inactivePanel;
   }

   public final void setItemSelected(int index, boolean selected) {
      // The selected row is bound to the active panel and every other row to the shared inactive
      // panel.
      EntryPanel panel = selected ? this.activePanel : this.inactivePanel;
      Object item = this.contacts.elementAt(index);
      if (item instanceof Conversation) {
         panel.bind((Conversation)item, selected);
      } else {
         panel.bindGroup((ItemList)item);
      }
   }

   public final void onStateChanged(UiNode source, boolean changed, int kind) {
      Community state = AppController.getInstance().getCommunityState(this.accountId);
      // showOffline comes from the showOffline setting of the community state.
      this.showOffline = state.showOffline;
      Community groupState = AppController.getInstance().getCommunityState(this.accountId);
      // Grouping applies only when the community both enables groups and reports them as handled.
      this.grouped = groupState.groupsEnabled && groupState.isGroupsHandled();
      // && binds tighter than ||: rebuild for a change of kind 0 or 1, or for any event from a
      // BaseScreen.
      if (changed && (kind == 0 || kind == 1) || source instanceof BaseScreen) {
         this.refresh(false);
         ConversationTab.getInstance(this.accountId).setFlashing(false);
         this.container.invalidate();
      }

      // Alerts show for a change of kind 0, for kind 2 only while the menu is closed, for kind 3,
      // or for a BaseScreen source. For example, kind 2 with the menu open shows nothing.
      if (changed && kind == 0 || kind == 2 && !GameCanvas.getInstance().isMenuOpen() || kind == 3 || source instanceof BaseScreen) {
         AlertManager.getInstance().showAlertDefault(this.accountId);
      }

   }

   public final boolean isSelfSelected() {
      return this.equals(GameCanvas.getInstance().getActiveScreen());
   }

   public final void refresh(boolean force) {
      // The pending flag is read and cleared first, so a forced refresh also uses up any queued
      // request.
      boolean pending = this.refreshPending;
      this.refreshPending = false;
      if (pending || force) {
         DebugLog.logEvent("********************REFRESHING*********************", 2);
         this.contactSection.bind(AppController.getInstance().getCommunity(this.accountId).contacts.getOwnContact(), true);
         Object selected = this.getSelectedContact();
         String selectedTitle = null;
         String groupTitle = null;
         boolean selectedIsGroup = false;
         boolean wasExpanded = false;
         int selectedIndex = 0;
         int selectedOffset = 0;
         int actionState = this.activePanel.getActionIndex();
         // Selection details are saved only when the list itself has focus. Otherwise nothing is
         // restored after the rebuild.
         if (selected != null && this.focusedItem.equals(this.selection)) {
            selectedIndex = this.selection.getSelectedIndex();
            selectedOffset = this.selection.getSelectedOffset();
            if (selectedIsGroup = selected instanceof ItemList) {
               selectedTitle = ((ItemList)selected).title;
            } else {
               selectedTitle = ((Conversation)selected).title;
               if (this.grouped) {
                  // find the group heading above the selected contact
                  for(int index = selectedIndex - 1; index >= 0; --index) {
                     if (this.contacts.elementAt(index) instanceof ItemList) {
                        groupTitle = ((ItemList)this.contacts.elementAt(index)).title;
                        break;
                     }
                  }
               }

               wasExpanded = this.activePanel.isExpanded();
            }
         }

         String filter = this.searchField.getText();
         DebugLog.logEvent("////////////////////// CONTACT-LIST FILTERING //////////////////////", 2);
         boolean wasEmpty = this.contacts == null || this.contacts.size() == 0;
         CommunityUIHandler community = AppController.getInstance().getCommunity(this.accountId);
         if (filter.equals("")) {
            this.contacts = community.getContacts(this.showOffline, this.grouped);
         } else {
            String lowerFilter = filter.toLowerCase();
            // Filtering always uses the flat, ungrouped list, so group headings never appear in
            // search results.
            Vector all = community.contacts.collectContacts(this.showOffline, false);
            Vector matches = new Vector();

            for(int i = 0; i < all.size(); ++i) {
               Conversation conversation = (Conversation)all.elementAt(i);
               String name;
               // Matching uses the subject, or the title when the subject is null or empty. The
               // match is a case-insensitive substring test, so a filter "an" matches a subject
               // "Diana".
               if ((name = conversation.subject) == null || "".equals(name)) {
                  name = conversation.title;
               }

               if (name.toLowerCase().indexOf(lowerFilter) != -1) {
                  matches.addElement(conversation);
               }
            }

            this.contacts = matches;
         }

         int contactCount = AppController.getInstance().getCommunity(this.accountId).contacts.getContactCount();
         boolean isEmpty = this.contacts.size() == 0;
         boolean expanded = this.contactSection.isExpanded();
         boolean filtering = filter != null && !filter.equals("");
         // A non-empty list shows the navigator. An empty one shows the hint label in its place,
         // with the search bar kept in both layouts.
         if (!isEmpty) {
            this.selection.selectIndex(0);
            this.selection.invalidate();
            boolean selectionFocused = this.selection.equals(this.focusedItem);
            if (wasEmpty && !selectionFocused) {
               this.container.setChildren(new Item[]{this.overlayCarousel, this.selection, this.thirdBar});
               this.setFocus(this.overlayCarousel);
               // The own-contact panel's expansion is reapplied only when no search is active and
               // the community has no open conversations.
               if (!filtering && ChatController.getInstance().countItems(this.accountId) < 1) {
                  this.contactSection.trySetExpanded(expanded);
               }
            } else {
               this.container.setChildren(new Item[]{this.overlayCarousel, this.selection, this.thirdBar});
               if (selectionFocused) {
                  this.setFocus(this.selection);
               } else {
                  this.setFocus(this.overlayCarousel);
                  if (!filtering && ChatController.getInstance().countItems(this.accountId) < 1) {
                     this.contactSection.trySetExpanded(expanded);
                  }
               }
            }

            this.container.invalidate();
            this.selection.selectIndex(0);
         } else {
            boolean carouselFocused = this.overlayCarousel.equals(this.focusedItem);
            this.container.setChildren(new Item[]{this.overlayCarousel, this.secondaryBar, this.thirdBar});
            if (carouselFocused) {
               this.setFocus(this.overlayCarousel);
               this.overlayCarousel.setFocused(carouselFocused);
               if (!filtering && ChatController.getInstance().countItems(this.accountId) < 1) {
                  this.contactSection.trySetExpanded(expanded);
               }
            } else {
               this.setFocus(this.overlayCarousel);
               this.overlayCarousel.setFocused(true);
               if (!filtering && ChatController.getInstance().countItems(this.accountId) < 1) {
                  // With an empty list and the focus elsewhere, the own-contact panel is expanded
                  // outright rather than kept in its earlier state.
                  this.contactSection.trySetExpanded(true);
               }
            }

            this.container.invalidate();
            this.commands.rightCommand = null;
            // Hint text: with no filter, "no contacts" when the community has none, otherwise "no
            // online contacts". With a filter, "no matches".
            if (filter.equals("")) {
               if (contactCount == 0) {
                  this.hintLabel.setText(Strings.get(this.accountId, Strings.NO_CONTACTS) + ".");
               } else {
                  this.hintLabel.setText(Strings.get(this.accountId, Strings.NO_ONLINE_CONTACTS) + ".");
               }
            } else {
               this.hintLabel.setText(Strings.get(this.accountId, Strings.NO_MATCHES) + ".");
            }

            this.hintLabel.invalidate();
         }

         this.commands.rightCommand = this.displayCarousel ? this.selectCommand : null;
         // restore the previous selection in the rebuilt list
         if (this.contacts.size() > 0 && selectedTitle != null && this.focusedItem.equals(this.selection)) {
            int index;
            if (this.grouped) {
               if (selectedIsGroup) {
                  index = this.findIndex(selectedTitle, true);
               } else {
                  index = this.findIndex(selectedTitle, false);
                  // In grouped mode, a contact that is no longer listed falls back to the group it
                  // was under.
                  if (index < 0 && groupTitle != null) {
                     index = this.findIndex(groupTitle, true);
                  }
               }
            } else {
               index = this.findIndex(selectedTitle, false);
            }

            if (index >= 0) {
               this.selection.selectIndex(index);
               // The scroll offset is restored only when the item kept its row index. This keeps
               // the view from jumping.
               if (index == selectedIndex) {
                  this.selection.scrollTo(selectedOffset);
               }

               // Reopens the active panel and its chosen action if the selected contact was
               // expanded before the rebuild.
               if (wasExpanded) {
                  this.activePanel.trySetExpanded(true);
                  this.activePanel.setActionIndex(actionState);
               }
            }
         }

      }
   }

   /**
    * Returns the first row whose kind (group or conversation) and exact title match, or -1 when
    * none does.
    */
   private int findIndex(String title, boolean group) {
      int count = this.contacts.size();

      for(int i = 0; i < count; ++i) {
         Object item = this.contacts.elementAt(i);
         if (group) {
            if (item instanceof ItemList && ((ItemList)item).title.equals(title)) {
               return i;
            }
         } else if (item instanceof Conversation && ((Conversation)item).title.equals(title)) {
            return i;
         }
      }

      return -1;
   }

   public final void handleEvent(boolean immediate) {
      // Both branches mark a refresh as pending. When this screen is active and the request is
      // immediate, a repaint is also requested, and paint then runs the rebuild.
      if (immediate && this.isSelfSelected()) {
         this.refreshPending = true;
         GameCanvas.getInstance().requestFullRepaint();
         return;
      }

      this.refreshPending = true;
      DebugLog.logEvent("****************************** ContactList-EVENT POSTPONED *****************************", 2);
   }

   public final boolean handleKey(int keyCode) {
      // The search field gets each key first. If it consumes the key and rows exist, focus moves
      // to the list so the filtered results can be navigated.
      if (this.searchField.handleKey(keyCode)) {
         if (this.contacts.size() > 0) {
            this.setFocus(this.selection);
            this.container.invalidate();
         }

         return true;
      } else {
         return super.handleKey(keyCode);
      }
   }

   public final boolean handleKeyRelease(int keyCode) {
      return this.searchField.handleKeyRelease(keyCode) ? true : super.handleKeyRelease(keyCode);
   }

   public final void paint(Graphics graphics) {
      // Runs any deferred rebuild just before drawing, so the list shown is always up to date.
      this.refresh(false);
      super.paint(graphics);
   }

   public final void handleEvent(Object command) {
      // Select goes to the first focused target: own contact, conversation tab, then the list row.
      // The result of executeItem is ignored.
      if (command.equals("Select")) {
         if (this.contactSection.focused) {
            this.contactSection.execute();
            return;
         }

         if (ConversationTab.getInstance(this.accountId).focused) {
            ConversationTab.getInstance(this.accountId).execute();
            return;
         }

         int index;
         if ((index = this.selection.getSelectedIndex()) >= 0 && this.contacts != null && this.contacts.size() > 0) {
            this.executeItem(index);
            return;
         }
      }

   }

   /**
    * The header menu and the footer session screen are mutually exclusive, chosen by
    * displayOverlayCarousel.
    */
   public final KeyHandler getHeader() {
      return this.displayOverlayCarousel ? null : AppController.getInstance().getMenu();
   }

   public final Carousel2 getFooter() {
      return this.displayOverlayCarousel ? AppController.getInstance().getCarousel().getSessionScreen() : null;
   }
}
