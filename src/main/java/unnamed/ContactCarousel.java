/*
 * Supplies the items of a contact carousel. Chat histories sorted by participant name come first,
 * then the extra contact ids from the community's contact list, and each index maps to a name, an
 * icon and an open action. reload rebuilds both lists and the total count, and restores the
 * scroller's selection once setListener has attached one. activateItem opens a chat for a history
 * index or runs a pending screen action for an extra index. It passes a direction that was either
 * set beforehand through setDirection or is worked out from the index change. The icon array is
 * static and shared by all instances.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ContactCarousel implements ImageSource
{
   private Vector contacts;
   private String[] extraContacts;
   private int communityId;
   private Carousel2 scroller;
   private Carousel2 overlay;

   /**
    * Number of histories plus the number of extra contacts, set by reload.
    */
   private int count;

   // for caching
   private static Image[] icons = null;
   /**
    * Last index handed to the scroller or chosen through activateItem, used to tell the movement
    * direction.
    */
   private int selectedIndex;

   /**
    * -1 means no direction was set, so activateItem works it out from the index change; any other
    * value is used once and then cleared.
    */
   private int pendingDirection;

   public ContactCarousel(int aCommunityId)
   {
      communityId = aCommunityId;
      pendingDirection = -1;
      // scroller is still null here, so reload does not restore a selection yet.
      reload();
      // the icon images are shared and loaded once, unless the conversations tab is displayed
      if(null == icons)
      {
         // Icons are loaded only when the conversations tab is not displayed. Their order matches
         // the indexes getIconIndex returns, with the cursor variant first in each pair.
         if(!ConversationTab.displayConversationsTab)
         {
            icons = new Image[]{
               Resources.loadImage("CS_unread_chat_02.png"),
                  Resources.loadImage("CS_unread_chat_01.png"),
                  Resources.loadImage("CS_open_chat_02.png"),
                  Resources.loadImage("CS_open_chat_01.png"),
                  Resources.loadImage("CM_Me_busy_02.png"),
                  Resources.loadImage("CM_Me_busy_01.png")};
         }
      }
   }

   public final void setListener(Carousel2 aScroller)
   {
      this.scroller = aScroller;
      // The overlay is created once per instance and added to each scroller passed in, unless the
      // DisplayOverlayCarousel property is false.
      if(Config.getBooleanProperty("DisplayOverlayCarousel", true))
      {
         if(overlay == null)
         {
            overlay = new Carousel2(new NavListModel(this, true));
         }
         aScroller.addOverlay(overlay);
      }
   }

   public final int getCount()
   {
      return count;
   }

   public final boolean activateItem(int index)
   {
      UiNode screen = GameCanvas.getInstance().getActiveScreen();
      // Activating the contact whose conversation is already on screen does nothing and returns
      // false.
      if((screen instanceof ConversationScreen) && ((ConversationScreen)screen).getContact().title.equals(getContactName(index)))
      {
         return false;
      }

      int direction;
      if(pendingDirection == -1)
      {
         // With selectedIndex 2, index 5 gives 1, and index 2 or lower gives 2, so reactivating
         // the same index also counts as 2.
         if(index > selectedIndex)
         {
            direction = 1;
         }
         else
         {
            direction = 2;
         }
      }
      else
      {
         direction = pendingDirection;
         pendingDirection = -1;
      }
      selectedIndex = index;

      // Indexes below the history count open an existing chat; higher ones belong to
      // extraContacts.
      if(index < contacts.size())
      {
         ChatController.getInstance().openChat(ChatController.getInstance().findEntry(getContactName(index),
            communityId), communityId, direction);
      }
      else
      {
         Hashtable keyValues = new Hashtable();
         keyValues.put("contact", getContactName(index));
         CommunityUIHandler community = AppController.getCommunity(communityId);
         String name = getContactName(index);
         // The timestamp is the first 16 characters of Date.toString for the message found under
         // that contact name.
         keyValues.put("timeStamp", new Date(community.contacts.findMessage(name).getTimestamp()).toString()
            .substring(0, 16));
         PendingScreenAction pa = new PendingScreenAction(communityId, 15, keyValues);
         // The direction travels as the action's progress value.
         pa.setProgress(direction);
         pa.run();
      }

      return true;
   }

   public final void setData(Object data)
   {
   }

   public final void load()
   {
      restoreSelection();
   }

   public final void reset()
   {
   }

   protected final void restoreSelection()
   {
      // Starts from the scroller's current selection.
      int selIndex = scroller.getSelectedIndex();

      // Prefer the index of the contact shown in the conversation screen, if it is listed.
      if(GameCanvas.getInstance().getBaseScreen() instanceof ConversationScreen)
      {
         Conversation current = ((ConversationScreen)GameCanvas.getInstance().getBaseScreen()).getContact();
         int newSel = indexOfContact(current.title);
         if(newSel > -1)
         {
            selIndex = newSel;
         }
      }

      // may need to adjust it if out of range.
      if(selIndex == -1)
      {
         // For example, a selection of -1 becomes 0, and with count 4 a selection of 6 becomes 3.
         selIndex = 0;
      }
      else if(selIndex >= count)
      {
         selIndex = count - 1;
      }
      scroller.setSelectedIndex(selIndex);
      selectedIndex = selIndex;
   }

   public final int indexOfContact(String name)
   {
      // Checks histories first, then extra contacts; the first match wins and -1 means the name is
      // absent.
      for(int i = 0; i < count; i++)
      {
         if(getContactName(i).equals(name))
         {
            return i;
         }
      }
      return -1;
   }

   // =========================================================================
   // Methods of interface ImageSource
   // =========================================================================
   public final int getFlags()
   {
      return 3;
   }

   public final Image getImage(int id, boolean cursor)
   {
      return icons[getIconIndex(id, cursor)];
   }

   public final int getIconIndex(int id, boolean cursor)
   {
      // For example, a history with unread messages under the cursor gives 0, and an extra contact
      // not under the cursor gives 5.
      if(id < contacts.size())
      {
         if(((MessageHistory)contacts.elementAt(id)).countAll() > 0)
         {
            // has unread messages
            return cursor ? 0 /* unread, cursored */: 1 /* unread */;
         }
         // opened but with no unread.
         return cursor ? 2 : 3;
      }
      return cursor ? 4 : 5;
   }

   public final int getItemWidth()
   {
      return 24;
   }

   public final int getItemHeight()
   {
      return 28;
   }

   private String getContactName(int id)
   {
      if(id < contacts.size())
      {
         // A history's contact is element 1 of its participant vector.
         return (String)(((MessageHistory)contacts.elementAt(id)).getParticipants()).elementAt(1);
      }
      // Extra contacts follow the histories, so with 3 histories id 4 reads extraContacts[1].
      int index = id - contacts.size();
      return extraContacts[index];
   }

   public final String getName(int id)
   {
      // Prefers the subject of a matching conversation entry and falls back to the contact name.
      Conversation c = ChatController.getInstance().findEntry(getContactName(id), communityId);
      if(c != null)
      {
         return c.subject;
      }

      return getContactName(id);
   }

   /**
    * Inserts before the first entry whose name compares greater, so the vector stays in
    * String.compareTo order and equal names keep their arrival order.
    */
   private void insertSorted(MessageHistory contact)
   {
      int count = contacts.size();
      String name = (String)(contact.getParticipants()).elementAt(1);
      for(int i = 0; i < count; i++)
      {
         MessageHistory c = (MessageHistory)contacts.elementAt(i);
         String cName = (String)(c.getParticipants()).elementAt(1);
         if(cName.compareTo(name) > 0)
         {
            contacts.insertElementAt(contact, i);
            return;
         }
      }
      contacts.addElement(contact);
   }

   public final void reload()
   {
      // A fresh vector replaces the old one rather than clearing it.
      contacts = new Vector();
      Vector history = ChatController.getInstance().getAllConversations(communityId);
      for(int i = 0, siz = history.size(); i < siz; i++)
      {
         insertSorted((MessageHistory)history.elementAt(i));
      }
      CommunityUIHandler comm = AppController.getInstance().getCommunity(communityId);
      extraContacts = comm.contacts.getMessageIds();
      count = contacts.size();
      count += extraContacts.length;

      // The selection is restored only when there are items and a scroller to restore it in.
      if(count > 0)
      {
         if((scroller != null))
         {
            restoreSelection();
         }
      }
   }

   public final boolean isReady()
   {
      return true;
   }

   public final boolean isEmpty()
   {
      // Only histories count here; extra contacts alone still leave the carousel empty.
      if(contacts.size() == 0)
      {
         return true;
      }
      return false;
   }

   public final int getSelectedIndex()
   {
      // Clamps to the last history index; with 3 histories a selectedIndex of 4 becomes 2, and
      // with none it becomes -1.
      if(selectedIndex > (contacts.size() - 1))
      {
         selectedIndex = contacts.size() - 1;
      }
      return selectedIndex;
   }

   /**
    * The number of chat histories with unread messages; system messages are not counted.
    */
   public final int countUnread()
   {
      int unread = 0;
      for(int i = 0; i < contacts.size(); i++)
      {
         if(((MessageHistory)contacts.elementAt(i)).countAll() > 0)
         {
            unread++;
         }
      }
      return unread;
   }

   public final int getHistoryCount()
   {
      return contacts.size();
   }

   public final void setDirection(int direction)
   {
      // Consumed by the next activateItem call only.
      this.pendingDirection = direction;
   }
}
