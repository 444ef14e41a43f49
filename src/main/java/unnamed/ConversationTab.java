/*
 * Keeps one tab item per account that shows a header about unread conversations and, when opened,
 * a list of conversations drawn beneath a bar. getInstance creates tabs lazily. refresh reloads
 * the ContactCarousel, recounts unread conversations through updateHeader and sets focusability,
 * while requestRefresh either refreshes at once or leaves a pending flag for the next refresh.
 * paintPass picks one of three layouts from the collapsed flag, the unread count and the static
 * firstLoad flag, and schedules itself again through GameCanvas. firstLoad is shared, so one tab's
 * construction or first getInstance changes how every tab sizes, paints and handles keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConversationTab extends Item implements Triggerable, KeyHandler {

   /**
    * One slot per community, sized in the static block, so getInstance needs 0 <= accountId <
    * Config.getCommunityCount(); any other index throws ArrayIndexOutOfBoundsException.
    */
   private static ConversationTab[] instances;
   private int accountId;
   private Label header;
   /**
    * True while the conversation list is drawn below the bar; getHeight, paintPass and execute
    * branch on it, and refresh always resets it to false.
    */
   private boolean collapsed;
   private boolean hidden;
   private int unreadCount;
   private Carousel2 listView;
   private ContactCarousel conversations;
   private boolean flashing;
   private static boolean firstLoad;
   private static boolean displayUnread;
   public static boolean displayConversationsTab;
   /**
    * Set by requestRefresh when the tab cannot be refreshed at once, and consumed by the next call
    * to refresh.
    */
   private boolean pendingRefresh;

   public static ConversationTab getInstance(int accountId) {
      if(instances[accountId] == null) {
         instances[accountId] = new ConversationTab(accountId);
      }

      // Only with the tabs configured on does the first getInstance after a construction clear
      // firstLoad and ask for a refresh; without that setting firstLoad stays true.
      if(displayConversationsTab) {
         ConversationTab tab = instances[accountId];
         boolean wasFirstLoad = firstLoad;
         firstLoad = false;
         if(wasFirstLoad) {
            tab.requestRefresh(true);
         }
      }

      return instances[accountId];
   }

   private ConversationTab(int accountId) {
      this.pendingRefresh = false;
      this.accountId = accountId;
      this.header = new Label();
      this.header.setHeight(Resources.tabHeight);
      this.header.setAlignment(0, 1);
      this.header.setFont(Resources.tabFont);
      this.header.setTextColor(Resources.tabTextColor);
      this.header.setScrolling(true);
      this.conversations = new ContactCarousel(accountId);
      this.listView = new Carousel2(this.conversations);
      this.listView.setColor(Resources.separatorColor);
      firstLoad = true;
      this.collapsed = false;
      this.hidden = false;
      this.refresh(true);
   }

   public final void invalidate() {
      super.invalidate();
      this.header.invalidate();
      this.listView.invalidate();
   }

   public final void setWidth(int newWidth) {
      super.setWidth(newWidth);
      this.header.setWidth(newWidth);
      this.listView.setWidth(newWidth);
   }

   public final int getHeight() {
      // With the list open the height is bar plus list plus the 1-pixel separator: tabBarHeight 20
      // and content height 60 give 81. With nothing unread during firstLoad it is the bar alone,
      // otherwise the full tab height.
      return this.collapsed?Resources.tabBarHeight + this.listView.getContentHeight() + 1:(this.unreadCount <= 0 && firstLoad?Resources.tabBarHeight:Resources.tabHeight);
   }

   public static boolean isFirstLoad() {
      return firstLoad;
   }

   private boolean showArrows() {
      // Arrows need firstLoad cleared, at least one unread conversation and a ConversationScreen
      // on top.
      return !firstLoad && this.conversations.countUnread() > 0 && GameCanvas.getInstance().getCurrentScreen() instanceof ConversationScreen?true:false;
   }

   public final void paint(Graphics graphics) {
      this.paintPass(graphics, 0);
   }

   public final void paintPass(Graphics graphics, int pass) {
      // Flashing runs only while unread conversations exist: off a BaseScreen, pass 2 flips the
      // flag while new messages exist, and on a BaseScreen an active flash is stopped and the
      // header text restored.
      if(displayUnread && this.unreadCount > 0) {
         if(!(GameCanvas.getInstance().getCurrentScreen() instanceof BaseScreen)) {
            if(pass == 2) {
               if(ChatController.countNewMessages(this.accountId) > 0 && !(GameCanvas.getInstance().getCurrentScreen() instanceof BaseScreen)) {
                  this.flashing =!this.flashing;
                  this.updateHeader();
               }
            }
         } else if(this.flashing) {
            this.flashing = false;
            this.updateHeader();
         }
      }

      int padding = this.showArrows()?Resources.tabPaddingWithArrows:Resources.tabPadding;
      this.header.setPadding(padding, 0, padding, 0);
      // On a scroll pass only the header strip is redrawn: the background is painted under the
      // header's clip, then the text is painted again for this pass.
      if(pass == 1 && this.header.isOverflowing()) {
         if(!this.collapsed) {
            if(!this.focused) {
               this.header.clipArea(graphics);
               paint(graphics, this.positionX, this.positionY, this.accountId, true, false);
               this.header.restoreClip(graphics);
               this.header.paintText(graphics, pass);
            }
         }
      } else if(this.collapsed) {
         paint(graphics, this.positionX, this.positionY, this.accountId, false, false);
         this.listView.setLocation(this.positionX, this.positionY + Resources.tabBarHeight);
         this.listView.paint(graphics);
         graphics.setColor(Resources.separatorColor);
         graphics.fillRect(this.positionX, this.positionY + Resources.tabBarHeight + this.listView.getContentHeight(), this.width, 1);
      } else if(this.unreadCount <= 0 && firstLoad) {
         paint(graphics, this.positionX, this.positionY, this.accountId, false, false);
      } else {
         // The tab is highlighted only while focused and the account's ContactRegistry reports the
         // self entry selected.
         boolean highlighted = this.focused && ContactRegistry.getInstance(this.accountId).isSelfSelected();
         paint(graphics, this.positionX, this.positionY, this.accountId, true, highlighted);
         this.header.setLocation(this.positionX, this.positionY);
         this.header.paint(graphics);
         if(this.showArrows()) {
            // Centers the arrows vertically: with tabHeight 30 and arrowHeight 10 they start 10
            // pixels below the tab's top.
            int arrowY = this.positionY + (Resources.tabHeight - Resources.arrowHeight) / 2;
            graphics.setColor(Resources.arrowColor);
            BorderPainter.drawRectRows(graphics, this.positionX + Resources.arrowMargin, arrowY, Resources.leftArrow);
            BorderPainter.drawRectRows(graphics, this.positionX + this.width - Resources.arrowMargin - Resources.arrowWidth, arrowY, Resources.rightArrow);
         }
      }

      // Pass 1 animates the scrolling header, pass 2 toggles the unread flash.
      if(this.header.isOverflowing()) {
         GameCanvas.getInstance().addEffectWithType(50, this, 1);
      } else if(displayUnread) {
         if(!(GameCanvas.getInstance().getCurrentScreen() instanceof BaseScreen)) {
            GameCanvas.getInstance().addEffectWithType(2000, this, 2);
         }
      }
   }

   public static void paint(Graphics graphics, int x, int y, int accountId, boolean expanded, boolean highlighted) {
      Image image;
      if(accountId == -1) {
         image = Resources.loadImage("CB_coll_VF.png");
      } else {
         image = Resources.loadImage(accountId, "CB_exp.png");
      }

      if(expanded) {
         // Copies the bottom rows of the image, as many as the tab or bar is tall: a 60-row image
         // with tabHeight 30 copies rows 30 to 59, unrotated, with x, y as its top-left corner.
         graphics.drawRegion(image, 0, image.getHeight() - Resources.tabHeight, image.getWidth(), Resources.tabHeight, 0, x, y, 0);
      } else {
         graphics.drawRegion(image, 0, image.getHeight() - Resources.tabBarHeight, image.getWidth(), Resources.tabBarHeight, 0, x, y, 0);
      }
   }

   public final boolean execute() {
      if(this.collapsed) {
         // Closes the list before running the selected entry and reopens it only if the list
         // reports it did nothing; the method always returns false.
         this.setVisible(false);
         if(!this.listView.execute()) {
            this.setVisible(true);
         }
      }

      return false;
   }

   public final boolean handleKey(int keyCode) {
      if(this.focused) {
         // Keys are handled only during firstLoad; once it is cleared every key passes through.
         if(!firstLoad) {
            return false;
         }

         if(KeyCodes.isDialKey(keyCode)) {
            if(AppController.getScreen(this.accountId) instanceof ConversationScreen) {
               return ((ConversationScreen)AppController.getScreen(this.accountId)).handleAction(keyCode);
            }
         }

         if(this.listView.handleKey(keyCode)) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   public final boolean handleKeyRelease(int keyCode) {
      return this.handleKey(keyCode);
   }

   /**
    * Focus opens the tab into its list of conversations, and losing it closes the list again.
    */
   public final void setFocused(boolean focused) {
      super.setFocused(focused);
      this.setVisible(focused);
   }

   public final void setVisible(boolean visible) {
      if(visible) {
         // Refreshing first matters, since refresh resets collapsed to false before the lines
         // below set it.
         this.refresh(true);
      }

      super.setVisible(visible);
      // The list opens or closes with visibility only during firstLoad and only if the account has
      // items; otherwise the tab stays a single header.
      if(firstLoad) {
         if(ChatController.countItems(this.accountId) > 0) {
            this.listView.setVisible(visible);
            this.collapsed = visible;
         }
      }

   }

   public final void refresh(boolean force) {
      // The pending flag is cleared on every call, so a deferred refresh runs once, at the next
      // call, whether forced or not.
      boolean wasPending = this.pendingRefresh;
      this.pendingRefresh = false;
      if(wasPending || force) {
         this.conversations.reload();
         this.collapsed = false;
         this.updateHeader();
         this.setState(this.unreadCount > 0);
      }
   }

   public final void setState(boolean state) {
      if(!this.hidden) {
         this.focusable = state;
      } else {
         this.focusable = false;
      }
   }

   /**
    * Passing true hides the tab and drops focusability at once; passing false only clears the
    * flag, and focusability returns with the next setState or refresh.
    */
   public final void setDisplayed(boolean hidden) {
      this.hidden = hidden;
      if(hidden) {
         this.focusable = false;
      }
   }

   public final void setFlashing(boolean flashing) {
      this.flashing = flashing;
      this.updateHeader();
   }

   public final void deactivate() {
      this.refresh(true);
   }

   public final void requestRefresh(boolean refreshNow) {
      if(refreshNow) {
         byte onScreen;
         // Refreshes now only when the tab belongs to the screen being shown and is not focused,
         // since refresh resets collapsed and would close an open list.
         if(this.getRoot().equals(GameCanvas.getInstance().getCurrentScreen().container) && !this.focused) {
            onScreen = 1;
         } else {
            onScreen = 0;
         }

         if(onScreen != 0) {
            this.refresh(true);
            this.getRoot().invalidate();
            GameCanvas.getInstance().requestRepaint();
            return;
         }
      }

      this.pendingRefresh = true;
   }

   public final int indexOfConversation(String contact) {
      return this.conversations.indexOfContact(contact);
   }

   public final Carousel2 getListView() {
      return this.listView;
   }

   public final void updateHeader() {
      this.unreadCount = this.conversations.countUnread();
      if(this.flashing) {
         int newMessages = ChatController.countNewMessages(this.accountId);
         String text;
         if(newMessages > 1) {
            text = newMessages + " " + Strings.get(this.accountId, Strings.NEW_MESSAGES);
         } else {
            text = newMessages + " " + Strings.get(this.accountId, Strings.NEW_MESSAGE);
         }

         if(newMessages != 0) {
            this.header.setText(text);
            return;
         }

         // With no new messages flashing stops, and the second call, no longer flashing, shows the
         // unread count; it cannot recurse further.
         this.flashing = false;
         this.updateHeader();
      } else if(this.unreadCount > 0) {
         String text;
         if(this.unreadCount > 1) {
            text = Strings.format(this.accountId, Strings.UNREAD_CONVERSATIONS, this.unreadCount);
         } else {
            text = Strings.format(this.accountId, Strings.UNREAD_CONVERSATION, this.unreadCount);
         }
         this.header.setText(text);
      } else {
         if(firstLoad) {
            this.header.setText("");
            return;
         }

         this.header.setText(Strings.get(this.accountId, Strings.NO_UNREAD_CONVERSATIONS));
      }

   }

   public final ContactCarousel getConversations() {
      return this.conversations;
   }

   static {
      instances = new ConversationTab[Config.getCommunityCount()];
      displayUnread = Config.getBooleanProperty("displayUnreadMessagesOnConversation", false);
      displayConversationsTab = Config.getBooleanProperty("DisplayConversationsTab", false);
   }
}
