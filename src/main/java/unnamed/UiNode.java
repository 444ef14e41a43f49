/*
 * Holds a screen's commands, root item and focused item, passing key presses and releases to the
 * focused item and moving focus between sibling items. setFocus switches focus between Item
 * instances with setFocused, whereas moveFocusForward and moveFocusBackward swap the reference
 * after calling deactivate or activate on the item being left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class UiNode {

   public Command2 commands;
   public Item container;
   public int itemId;
   /** The screen's community id, under the names the screens read it by. */
   public int accountIndex, accountId, communityIndex, communityId, screenId, appId;
   public Focusable focusedItem;


   public UiNode(int itemId, Command2 commands) {
      // All id fields start equal to itemId but are separate ints, so assigning one later leaves
      // the others unchanged.
      this.itemId = this.accountIndex = this.accountId = this.communityIndex = this.communityId = this.screenId = this.appId = itemId;
      this.commands = commands;
   }

   public void paint(Graphics graphics) {
      if(this.container != null) {
         this.container.paint(graphics);
      }

   }

   public boolean handleKey(int keyCode) {
      // Returns false when nothing is focused, leaving the key to the caller.
      if(this.focusedItem != null && this.focusedItem.handleKey(keyCode)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean handleKeyRelease(int keyCode) {
      if(this.focusedItem != null && this.focusedItem.handleKeyRelease(keyCode)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Empty hooks for subclasses to override.
    */
   public void onStateChanged(UiNode source, boolean state, int value) {}

   public void onLeave(UiNode source, boolean state) {}

   /**
    * Only Item instances are focused. The previous item loses focus and the new one gains it, so
    * exactly one of them stays focused.
    */
   public final void setFocus(Focusable focusable) {
      // Non-Item focusables are ignored and focus stays where it was.
      if(focusable instanceof Item) {
         Item target;
         if((target = (Item)focusable).hasSelectable()) {
            if(this.focusedItem != null && this.focusedItem instanceof Item) {
               ((Item)this.focusedItem).setFocused(false);
            }

            target.setFocused(true);
            this.focusedItem = focusable;
         } else {
            // Skip items that cannot take focus and try the next one.
            Item next;
            // Recurses through following siblings in the container until one has something
            // selectable; it stops without a change at the end or at a sibling that is not
            // Focusable.
            if((next = this.container.getNextSibling(target)) != null && next instanceof Focusable) {
               this.setFocus((Focusable)next);
            }
         }

      }
   }

   public final boolean moveFocusForward() {
      // Moves only to the next sibling under the same parent, and only if it is selectable;
      // otherwise returns false with focus unchanged.
      if(this.focusedItem == null ||!(this.focusedItem instanceof Item)) {
         return false;
      } else {
         Item current = (Item)this.focusedItem;
         Item parent;
         if((parent = current.getParent()) == null) {
            return false;
         } else {
            Item next;
            Focusable candidate;
            if((next = parent.getNextSibling(current)) != null && next instanceof Focusable && (candidate = (Focusable)next).isSelectable()) {
               // The item left gets deactivate rather than setFocused(false), and nothing is
               // called on the new item.
               this.focusedItem.deactivate();
               this.focusedItem = candidate;
               parent.invalidate();
               return true;
            } else {
               return false;
            }
         }
      }
   }

   public final boolean moveFocusBackward() {
      if(this.focusedItem == null ||!(this.focusedItem instanceof Item)) {
         return false;
      } else {
         Item current = (Item)this.focusedItem;
         Item parent;
         if((parent = current.getParent()) == null) {
            return false;
         } else {
            Item previous;
            Focusable candidate;
            // Moving back requires isFocusable rather than isSelectable, and calls activate on the
            // item being left.
            if((previous = parent.getPreviousSibling(current)) != null && previous instanceof Focusable && (candidate = (Focusable)previous).isFocusable()) {
               this.focusedItem.activate();
               this.focusedItem = candidate;
               parent.invalidate();
               return true;
            } else {
               return false;
            }
         }
      }
   }
}
