/*
 * Keeps the account's in-memory model: contacts keyed by title, blocked contacts, watchers,
 * conversations with senders outside the contact list, named contact groups, and several lists of
 * alerts. It persists all of this through RmsStorage with a writeState/readState pair. Methods
 * that change a contact's conversation or read state first remove the contact from its group's
 * ItemList, make the change, then add it back. Most mutators save at once when saveEnabled is set;
 * addConversationMessage and markConversationRead only set a dirty flag, and saveIfDirty flushes
 * it. Saved data is a run of optional sections chosen by config flags, so the flags must be the
 * same when loading as when saving.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataModel implements RmsPersistable
{
  /**
   * Conversation per title. A contact's session field holds its MessageHistory, or null when it
   * has no conversation.
   */
  private Hashtable contacts;
  /**
   * Uses the same keys as contacts. When the key is also a contact, the value is that same
   * Conversation object; otherwise it is a placeholder built only from the key.
   */
  private Hashtable blockedContacts;
  private Hashtable watchers;
  /**
   * MessageHistory per key for senders with no entry in contacts. addContact moves a matching
   * entry from here onto the new contact.
   */
  private Hashtable nonContactConversations;
  /**
   * ItemList per group name. Each contact is listed in the group named by its group field, if that
   * group exists.
   */
  private Hashtable groups;
  /**
   * Holds at most one Alert per priority, keyed by the priority's decimal string; priority 3 is
   * stored under "3".
   */
  private Hashtable messagesByType;
  /**
   * Counts contacts whose session was attached by an attachSession call that returned true. It is
   * saved and restored as a number, not recomputed from contacts.
   */
  private int sessionCount = 0;
  /**
   * Keys of alerts hidden through hideMessage. Only the presence of a key matters; every value is
   * hiddenMarker.
   */
  private Hashtable hiddenMessageIds;
  /**
   * Passed to MessageHistory.addMessage and drained from its end by nextMessage and hideMessage.
   */
  private Vector pendingMessages;
  /**
   * Kept free of duplicates by addMessage's contains check. findMessage and removeMessage search
   * it from the front; nextRequest searches it from the back.
   */
  private Vector messages;
  private Conversation ownContact;
  private String accountName;
  private String accountId;

  public DataModel()
  {
    initialize();
  }

  /**
   * Empties every collection and the two account strings and clears dirty. It leaves saveEnabled
   * and dataModelId as they are, so resetState drops all data but keeps the save settings.
   */
  private void initialize()
  {
    contacts = new Hashtable();
    blockedContacts = new Hashtable();
    watchers = new Hashtable();
    nonContactConversations = new Hashtable();
    groups = new Hashtable();
    messagesByType = new Hashtable();
    hiddenMessageIds = new Hashtable();
    pendingMessages = new Vector();
    messages = new Vector();
    ownContact = new Conversation();
    accountName = "";
    accountId = "";
    dirty = false;
  }

  public final Conversation getContact(String key)
  {
    // Hashtable.get throws NullPointerException on a null key, so null is answered here instead.
    if (key == null)
    {
      return null;
    }
    return (Conversation)contacts.get(key);
  }

  /**
   * When not flattening, items are gathered type by type across all groups, types 0 to 2, or 0 to
   * 5 with offline contacts included, so output is ordered by type first and group second.
   */
  public final Vector collectContacts(boolean includeOffline, boolean flattenGroups)
  {
    Vector collected = new Vector();
    Vector groupList = new Vector();
    int idx;

    // The groups are copied into a Vector once, so the nested loops below walk them in one fixed
    // order; Hashtable enumeration order itself is unspecified.
    Enumeration e = groups.elements();
    while (e.hasMoreElements())
    {
      groupList.addElement((ItemList)e.nextElement());
    }

    if (flattenGroups)
    {
      for (idx = 0; idx < groupList.size(); idx++)
      {
        ItemList gl = (ItemList)groupList.elementAt(idx);
        // collectItems appends to the accumulator and returns it. In flat mode the output is
        // therefore ordered group by group.
        collected = gl.collectItems(collected, true, includeOffline);
      }
    } else {
      int maxType = 3;
      if (includeOffline)
      {
        maxType = 6;
      }
      for (int type = 0; type < maxType; type++)
      {
        for (int groupIdx = 0; groupIdx < groupList.size(); groupIdx++)
        {
          ItemList gl = (ItemList)groupList.elementAt(groupIdx);
          collected = gl.collectItemsOfType(collected, type);
        }
      }
    }
    return collected;
  }

  /**
   * Builds new Conversation objects from the fields of each collected contact, without offline
   * contacts unless asked. The source's session reference is handed to attachSession as is, so the
   * copies are separate objects that still point at the same histories.
   */
  public final Vector copyContacts(boolean includeOffline)
  {
    Vector copy = new Vector();
    Vector original = collectContacts(includeOffline, false);

    for (int idx = 0; idx < original.size(); idx++)
    {
      Conversation src = (Conversation)original.elementAt(idx);
      Conversation copied = new Conversation(src.title, src.subject, src.server, src.group, src.device, src.active, src.level);
      copied.attachSession(src.session);
      copy.addElement(copied);
    }
    return copy;
  }

  public final Hashtable getContacts()
  {
    return contacts;
  }

  public final int getContactCount()
  {
    // Guards against a null table, although initialize always creates one.
    if (contacts != null)
    {
      return contacts.size();
    }
    return 0;
  }

  /**
   * Returns a fresh Vector snapshot in Hashtable enumeration order. Adding to or removing from it
   * does not change the blocked map.
   */
  public final Vector getBlockedList()
  {
    Vector list = new Vector();
    Enumeration e = blockedContacts.elements();
    while (e.hasMoreElements())
    {
      list.addElement((Conversation)e.nextElement());
    }
    return list;
  }

  public final Hashtable getBlockedMap()
  {
    return blockedContacts;
  }

  /**
   * A title that is already a contact is not replaced and the method returns false. The save step
   * below still runs in that case.
   */
  public final boolean addContact(Conversation newContact)
  {
    String title = newContact.title;
    boolean added = false;

    if (!contacts.containsKey(title))
    {
      added = true;
      contacts.put(title, newContact);
      // The blocked entry may be a placeholder made from the key alone. It is swapped for the real
      // contact, so both maps share one object.
      if (blockedContacts.containsKey(title))
      {
        blockedContacts.put(title, newContact);
      }
      if (nonContactConversations.containsKey(title))
      {
        // The conversation now counts as the contact's, as removeConversation expects.
        if (newContact.attachSession((MessageHistory)nonContactConversations.get(title)))
        {
          sessionCount++;
        }
        nonContactConversations.remove(title);
      }
      String grp = newContact.group;
      // The contact joins a group list only if that group already exists. If addGroup has not run
      // for it, the contact sits in contacts but appears in no group.
      if (groups.containsKey(grp))
      {
        ItemList itemList = (ItemList)groups.get(grp);
        itemList.add(newContact);
      }
    }

    // Saving is gated by the config flag and saveEnabled, not by whether anything was added.
    if (Config.getBooleanProperty("rmsSaveContactList", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel1", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return added;
  }

  /**
   * Title and name both start as the group name. setGroupName later changes only name; the key
   * stays the same. Saving needs only saveEnabled, with no config flag.
   */
  public final boolean addGroup(String groupName)
  {
    boolean result = false;
    if (!groups.containsKey(groupName))
    {
      ItemList list = new ItemList();
      list.title = groupName;
      list.name = groupName;
      groups.put(groupName, list);
      result = true;
    }
    if (saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel2", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return result;
  }

  /**
   * Always returns true. With ignore set, a placeholder may still be built but nothing is stored;
   * only the optional save runs.
   */
  public final boolean addBlocked(String key, boolean ignore)
  {
    Conversation contact = null;
    if (contacts.containsKey(key))
    {
      contact = (Conversation)contacts.get(key);
    } else {
      contact = new Conversation();
      contact.initName(key);
    }

    if (!ignore)
    {
      blockedContacts.put(key, contact);
    }

    if (Config.getBooleanProperty("rmsSaveBlockedList", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel3", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return true;
  }

  public final boolean removeContact(String key)
  {
    Conversation contact = (Conversation)contacts.get(key);
    boolean removed = false;

    if (contact != null)
    {
      removed = true;
      // The group is read before the contact is removed, so its ItemList can still be found.
      String grp = contact.group;
      contacts.remove(key);
      if (blockedContacts.containsKey(key))
      {
        blockedContacts.remove(key);
      }
      if (groups.containsKey(grp))
      {
        ItemList itemList = (ItemList)groups.get(grp);
        itemList.remove(contact);
      }
    }

    if (Config.getBooleanProperty("rmsSaveContactList", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel4", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return removed;
  }

  /**
   * Dropping a contact's session lowers the session counter by one, mirroring the increment in
   * addConversationMessage. The return value is true only when a session or non-contact
   * conversation was actually removed.
   */
  public final boolean removeConversation(String key)
  {
    Conversation contact = (Conversation)contacts.get(key);
    ItemList list = null;
    boolean removed = false;

    if (contact != null)
    {
      // The contact is taken out of its group list before its session is cleared and put back
      // after, matching the other methods that change a contact.
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.remove(contact);
      }
      removed = false;
      if (contact.session != null)
      {
        removed = true;
        contact.session = null;
      }
      if (removed)
      {
        sessionCount--;
      }
      if (list != null)
      {
        list.add(contact);
      }
    } else if (nonContactConversations.containsKey(key)) {
      removed = true;
      nonContactConversations.remove(key);
    }

    if (Config.getBooleanProperty("rmsSaveConversations", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel6", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return removed;
  }

  /**
   * When the key names a contact, the non-contact map is never consulted. A contact without a
   * session therefore yields null.
   */
  public final MessageHistory getConversation(String key)
  {
    MessageHistory result = null;
    Conversation contact = (Conversation)contacts.get(key);
    if (contact != null)
    {
      result = contact.session;
    } else {
      result = (MessageHistory)nonContactConversations.get(key);
    }
    return result;
  }

  /**
   * Contact sessions come first, in contact enumeration order, followed by every non-contact
   * conversation.
   */
  public final Vector getAllConversations()
  {
    Vector result = new Vector();
    MessageHistory conv = null;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      Conversation contact = (Conversation)e.nextElement();
      if ((conv = contact.session) != null)
      {
        result.addElement(conv);
      }
    }
    for (Enumeration en = nonContactConversations.elements(); en.hasMoreElements();)
    {
      result.addElement((MessageHistory)en.nextElement());
    }
    return result;
  }

  /**
   * Duplicates are detected with Vector.contains, which uses equals. The save runs even when the
   * alert was already present.
   */
  public final boolean addMessage(Alert alert)
  {
    boolean added = false;
    if (!messages.contains(alert))
    {
      added = true;
      messages.addElement(alert);
    }
    if (saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel8", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return added;
  }

  /**
   * Only the first alert with a matching key is removed. A null recipientKey throws
   * NullPointerException. The save is attempted even when nothing matched.
   */
  public final Alert removeMessage(String recipientKey)
  {
    Alert found = null;
    Alert msg = null;
    for (int idx = 0; idx < messages.size(); idx++)
    {
      msg = (Alert)messages.elementAt(idx);
      if (recipientKey.equals(msg.getKey()))
      {
        messages.removeElementAt(idx);
        found = msg;
        break;
      }
    }
    if (saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel9", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error[" + ex + "]", 8);
      }
    }
    return found;
  }

  /**
   * Works from the tail. Entries that are not fresh, or whose key is hidden, are dropped for good;
   * the first usable one is returned but stays queued. With the queue [a fresh, b read, c hidden],
   * c and b are dropped, a is returned, and the queue becomes [a].
   */
  public final Alert nextMessage()
  {
    Alert candidate = null;
    Alert msg = null;
    while (pendingMessages.size() > 0)
    {
      candidate = (Alert)pendingMessages.lastElement();
      if (candidate.isFresh())
      {
        if (!hiddenMessageIds.containsKey(candidate.getKey()))
        {
          msg = candidate;
          break;
        }
      }
      pendingMessages.removeElementAt(pendingMessages.size() - 1);
    }
    return msg;
  }

  /**
   * Marks every fresh message in the key's conversation as read. It sets dirty only when at least
   * one message changed and saving is enabled, and leaves the actual save to saveIfDirty.
   */
  public final void markConversationRead(String key)
  {
    Conversation contact = getContact(key);
    MessageHistory conv = getConversation(key);
    ItemList list = null;
    boolean changed = false;

    if (contact != null)
    {
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.remove(contact);
      }
    }
    if (conv != null)
    {
      Vector msgs = conv.getMessages();
      if (msgs != null)
      {
        for (int idx = 0; idx < msgs.size(); idx++)
        {
          Alert m = (Alert)msgs.elementAt(idx);
          if (m.isFresh() == true)
          {
            changed = true;
            m.markRead();
          }
        }
      }
    }
    if (contact != null)
    {
      if (list != null)
      {
        list.add(contact);
      }
    }
    if (saveEnabled && changed == true)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - markMessagesAsRead", 8);
        if (saveEnabled == true)
        {
          dirty = true;
        }
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error[" + ex + "]", 8);
      }
    }
  }

  /**
   * type is compared with each message's priority. Every matching message in the conversation is
   * marked read, plus the first alert in messages with this key. Unlike markConversationRead, this
   * saves at once whenever saveEnabled is set.
   */
  public final void markMessageAsRead(String key, int type)
  {
    Conversation contact = getContact(key);
    MessageHistory conv = getConversation(key);
    ItemList list = null;

    if (contact != null)
    {
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.remove(contact);
      }
    }
    if (conv != null)
    {
      Vector msgs = conv.getMessages();
      if (msgs != null)
      {
        for (int idx = 0; idx < msgs.size(); idx++)
        {
          Alert msg = (Alert)msgs.elementAt(idx);
          if (msg.getPriority() == type)
          {
            msg.markRead();
          }
        }
      }
    }
    // findMessage returns only the first alert with this key, so a later alert with the same key
    // keeps its state.
    Alert latest = findMessage(key);
    if (latest != null && latest.getPriority() == type)
    {
      latest.markRead();
    }
    if (contact != null)
    {
      if (list != null)
      {
        list.add(contact);
      }
    }
    if (saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - markMessageAsRead", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error[" + ex + "]", 8);
      }
    }
  }

  /**
   * Returns the newest fresh alert by scanning from the end, or null. Nothing is removed from the
   * list.
   */
  public final Alert nextRequest()
  {
    Alert result = null;
    Alert msg = null;

    if (messages.size() > 0)
    {
      for (int idx = messages.size() - 1; idx > -1; idx--)
      {
        msg = (Alert)messages.elementAt(idx);
        if (msg.isFresh())
        {
          result = msg;
          break;
        }
      }
    }
    return result;
  }

  /**
   * Linear search on key equality; the first match wins. A null recipientKey throws
   * NullPointerException.
   */
  public final Alert findMessage(String recipientKey)
  {
    Alert found = null;
    Alert msg = null;
    for (int idx = 0; idx < messages.size(); idx++)
    {
      msg = (Alert)messages.elementAt(idx);
      if (recipientKey.equals(msg.getKey()))
      {
        found = msg;
        break;
      }
    }
    return found;
  }

  /**
   * One entry per alert in list order. Two alerts with the same key produce repeated ids.
   */
  public final String[] getMessageIds()
  {
    String[] ids = new String[messages.size()];
    for (int idx = 0; idx < ids.length; idx++)
    {
      ids[idx] = ((Alert)messages.elementAt(idx)).getKey();
    }
    return ids;
  }

  public final Conversation getOwnContact()
  {
    return ownContact;
  }

  /**
   * Without force, only an empty or null id is replaced. With id "a", setAccountId("b", false)
   * keeps "a", while setAccountId("b", true) sets "b".
   */
  public final void setAccountId(String accountId, boolean force)
  {
    if (this.accountId == null || this.accountId.length() == 0 || force)
    {
      this.accountId = accountId;
    }
  }

  public final String getDefaultName()
  {
    return accountId;
  }

  /**
   * The first alert stored for a priority wins. A later alert with the same priority returns false
   * and does not replace it. The save runs either way when enabled.
   */
  public final boolean putMessageByType(Alert alert)
  {
    int type = alert.getPriority();
    boolean added = false;
    if (!messagesByType.containsKey(new String(type + "")))
    {
      added = true;
      messagesByType.put(new String(type + ""), alert);
    }
    if (saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel12", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
    return added;
  }

  /**
   * Returns null when nothing is stored for the type. Otherwise the entry is removed, so a second
   * call returns null.
   */
  public final Alert takeMessageByType(int type)
  {
    Alert msg = (Alert)messagesByType.get(new String(type + ""));
    messagesByType.remove(new String(type + ""));
    return msg;
  }

  /**
   * Keys are matched with Vector.contains, so they must be equal strings. Contacts of a removed
   * group stay in contacts. A save follows each single removal.
   */
  public final void removeGroupsNotIn(Vector keys)
  {
    Enumeration e = groups.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (!keys.contains(key))
      {
        // group "2" is always kept
        if (!key.equals("2"))
        {
          groups.remove(key);
          if (saveEnabled)
          {
            try
            {
              DebugLog.logEvent("RMS_SAVE - DataModel11", 8);
              RmsStorage.save(this);
            } catch (Exception ex) {
              DebugLog.logEvent("RMS_SAVE - Error", 8);
            }
          }
        }
      }
    }
  }

  public final void addConversationMessage(Alert alert)
  {
    String key = null;
    boolean outgoing = alert.isOutgoing();
    // For outgoing alerts the conversation is keyed by the note; for incoming ones, by the alert's
    // own key.
    if (outgoing == true)
    {
      key = alert.getNote();
    } else {
      key = alert.getKey();
    }
    MessageHistory conv = getConversation(key);
    Conversation contact = getContact(key);
    ItemList list = null;

    if (contact != null)
    {
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.remove(contact);
      }
    }
    if (conv != null)
    {
      // The shared pendingMessages vector and this model's id are handed to the history along with
      // the alert.
      conv.addMessage(alert, pendingMessages, dataModelId);
    } else {
      conv = new MessageHistory();
      conv.addMessage(alert, pendingMessages, dataModelId);
      if (contact != null)
      {
        // A new history goes onto the contact when there is one, adding to sessionCount if
        // attachSession succeeds. Otherwise it is stored as a non-contact conversation.
        if (contact.attachSession(conv))
        {
          sessionCount++;
        }
      } else {
        nonContactConversations.put(key, conv);
      }
    }
    if (contact != null)
    {
      if (list != null)
      {
        list.add(contact);
      }
    }
    // Only marks the model dirty; saveIfDirty performs the write.
    if (Config.getBooleanProperty("rmsSaveTextMessages", false) && saveEnabled)
    {
      dirty = true;
    }
  }

  /**
   * Only the keys of blockedMap are used; its values are ignored. Entries are merged into the
   * blocked map without clearing what is already there.
   */
  public final void setBlockedList(Hashtable blockedMap)
  {
    Enumeration e = blockedMap.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (contacts.containsKey(key))
      {
        blockedContacts.put(key, contacts.get(key));
      } else {
        Conversation contact = new Conversation();
        contact.initName(key);
        blockedContacts.put(key, contact);
      }
    }
    if (Config.getBooleanProperty("rmsSaveBlockedList", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel16", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
  }

  public final void setOwnContactStatus(int status)
  {
    ownContact.level = 1;
  }

  public final void resetState()
  {
    // Same as a fresh construction, except that saveEnabled and dataModelId keep their values.
    initialize();
  }

  /**
   * A new sign-in starts from a fresh own contact; the stored contacts and their conversations
   * are kept, and the server's list and presence are merged into them.
   */
  public final void resetOwnContact()
  {
    ownContact = new Conversation();
  }

  public final void removeBlocked(String key)
  {
    // Does nothing to the contact itself, which stays in contacts and in its group.
    if (blockedContacts.containsKey(key))
    {
      blockedContacts.remove(key);
    }
    if (Config.getBooleanProperty("rmsSaveContactList", false) && saveEnabled)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - DataModel17", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
    }
  }

  /**
   * Used as the value in hiddenMessageIds because Hashtable rejects null values.
   */
  private static final Object hiddenMarker = new Object();

  public final void hideMessage(String recipientKey)
  {
    // The key is recorded first, so nextMessage also skips any matching alert queued later.
    hiddenMessageIds.put(recipientKey, hiddenMarker);
    int idx = 0;
    Alert msg = null;
    // The index advances only when nothing was removed. With [x, x, y] and key x, both x entries
    // go and only y remains.
    while (idx < pendingMessages.size())
    {
      msg = (Alert)pendingMessages.elementAt(idx);
      if (recipientKey.equals(msg.getKey()))
      {
        pendingMessages.removeElementAt(idx);
      } else {
        idx++;
      }
    }
  }

  public final void unhideMessage(String recipientKey)
  {
    // Alerts that hideMessage already removed from the pending queue are not restored.
    hiddenMessageIds.remove(recipientKey);
  }

  public final void clearHiddenIds()
  {
    hiddenMessageIds.clear();
  }

  public final Vector getGroupNames()
  {
    Vector ids = new Vector();
    Enumeration e = groups.keys();
    while (e.hasMoreElements())
    {
      ids.addElement((String)e.nextElement());
    }
    return ids;
  }

  /**
   * Together with addContactToGroup, lets a caller bracket a change to a contact the same way this
   * class's own methods do. Unknown keys and missing groups are ignored.
   */
  public final void removeContactFromGroup(String key)
  {
    Conversation contact = getContact(key);
    ItemList list = null;

    if (contact != null)
    {
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.remove(contact);
      }
    }
  }

  public final void addContactToGroup(String key)
  {
    Conversation contact = getContact(key);
    ItemList list = null;

    if (contact != null)
    {
      list = (ItemList)groups.get(contact.group);
      if (list != null)
      {
        list.add(contact);
      }
    }
  }

  /**
   * Static, so it serialises writes and table reads across every DataModel instance, not just this
   * one.
   */
  private static final Object saveLock = new Object();

  /**
   * Writes the entry count, then each key followed by its value. A Vector value is written as its
   * size followed by its strings; a persistable value writes its own state. Any other value only
   * logs, so its key is written with no body. Exceptions thrown inside the loop are logged and not
   * rethrown.
   */
  private static void writeTable(Hashtable ht, DataOutputStream dos) throws IOException
  {
    dos.writeInt(ht.size());
    try
    {
      String key = null;
      Object obj = null;
      for (Enumeration keyList = ht.keys(); keyList.hasMoreElements();)
      {
        key = (String)keyList.nextElement();
        dos.writeUTF(key);
        obj = ht.get(key);
        if (obj instanceof Vector)
        {
          dos.writeInt(((Vector)obj).size());
          for (int idx = 0; idx < ((Vector)obj).size(); idx++)
          {
            dos.writeUTF((String)((Vector)obj).elementAt(idx));
          }
        }
        else
        {
          if (obj instanceof RmsPersistable)
          {
            ((RmsPersistable)obj).writeState(dos);
          } else {
            DebugLog.logEvent("DataModel - writeRmsHashTable", 16);
          }
        }
      }
    } catch (Exception e) {
      DebugLog.logEvent("DataModel - hashtable Save", 8);
    }
  }

  /**
   * Sections are written in a fixed order, each gated by its own config flag, followed always by
   * account name, account id and the session counter; readState relies on this exact layout.
   */
  public final void writeState(DataOutputStream dos) throws IOException
  {
    synchronized (saveLock)
    {
      if (Config.getBooleanProperty("rmsSaveContactList", false))
      {
        writeTable(contacts, dos);
      }
      if (Config.getBooleanProperty("rmsSaveBlockedList", false))
      {
        writeTable(blockedContacts, dos);
      }
      if (Config.getBooleanProperty("rmsSaveWatchersList", false))
      {
        writeTable(watchers, dos);
      }
      if (Config.getBooleanProperty("rmsSaveNonContactConversationsList", false))
      {
        writeTable(nonContactConversations, dos);
      }
      if (Config.getBooleanProperty("rmsSaveGroupsList", false))
      {
        writeTable(groups, dos);
      }
      if (Config.getBooleanProperty("rmsSaveTextMessages", false))
      {
        // Written as the alert count, then each alert's state, then the by-type table. readState
        // reads them back in the same order.
        dos.writeInt(messages.size());
        int vectorLen;
        vectorLen = messages.size();
        RmsPersistable obj = null;
        for (int vIdx = 0; vIdx < vectorLen; vIdx++)
        {
          obj = (RmsPersistable)messages.elementAt(vIdx);
          obj.writeState(dos);
        }
        writeTable(messagesByType, dos);
      }
      // A null name or id is written as an empty string, so after a reload it comes back as ""
      // rather than null.
      if (accountName == null)
      {
        dos.writeUTF("");
      } else {
        dos.writeUTF(accountName);
      }
      if (accountId == null)
      {
        dos.writeUTF("");
      } else {
        dos.writeUTF(accountId);
      }
      dos.writeInt(sessionCount);
    }
  }

  /**
   * Clears the target table first, then builds every value with the kind selected by type.
   */
  private static void readTable(Hashtable ht, DataInputStream dis, int type) throws IOException
  {
    synchronized (saveLock)
    {
      RmsPersistable obj = null;
      String key = null;
      int size;
      size = dis.readInt();
      // Entries not in the stored data are dropped.
      ht.clear();
      for (int idx = 0; idx < size; idx++)
      {
        key = dis.readUTF();
        // 0: contact, 1: conversation history, 2: message, 3: group
        switch (type)
        {
          case 0:
            obj = new Conversation();
            break;
          case 1:
            obj = new MessageHistory();
            break;
          case 2:
            obj = new Alert();
            break;
          case 3:
            obj = new ItemList();
            break;
        }
        obj.readState(dis);
        ht.put(key, obj);
      }
    }
  }

  public final void readState(DataInputStream dis) throws IOException
  {
    if (Config.getBooleanProperty("rmsSaveContactList", false))
    {
      readTable(contacts, dis, 0);
    }
    if (Config.getBooleanProperty("rmsSaveBlockedList", false))
    {
      readTable(blockedContacts, dis, 0);
    }
    if (Config.getBooleanProperty("rmsSaveWatchersList", false))
    {
      readTable(watchers, dis, 0);
    }
    if (Config.getBooleanProperty("rmsSaveNonContactConversationsList", false))
    {
      readTable(nonContactConversations, dis, 1);
    }
    if (Config.getBooleanProperty("rmsSaveGroupsList", false))
    {
      readTable(groups, dis, 3);
    }
    // Group membership is not stored inside the saved contacts, so each loaded contact is re-added
    // to the group named by its group field.
    Conversation ct = null;
    ItemList list = null;
    String grp = null;
    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      ct = (Conversation)e.nextElement();
      grp = ct.group;
      // Contacts with a null group, or a group absent from groups, are loaded but not listed in
      // any group.
      if (grp != null && groups.containsKey(grp))
      {
        list = (ItemList)groups.get(grp);
        if (list != null)
        {
          list.add(ct);
        }
      }
    }
    if (Config.getBooleanProperty("rmsSaveTextMessages", false))
    {
      int type = 2;
      int count;
      count = dis.readInt();
      // The loaded alerts replace any that were there before.
      messages.removeAllElements();
      Alert obj = null;
      for (int idx = 0; idx < count; idx++)
      {
        obj = new Alert();
        obj.readState(dis);
        messages.addElement(obj);
      }
      readTable(messagesByType, dis, type);
    }
    // These three values are always present at the end, whatever the flags say.
    accountName = dis.readUTF();
    accountId = dis.readUTF();
    sessionCount = dis.readInt();
  }

  /**
   * With id 3 the name is "DataModel_3", so models with different ids use different names.
   */
  public final String getStoreName()
  {
    return "DataModel_" + dataModelId;
  }

  public final void reset()
  {
  }

  /**
   * Stays 0 until setDataModelId is called. It also goes to MessageHistory.addMessage.
   */
  private int dataModelId;

  public final void setDataModelId(int id)
  {
    dataModelId = id;
  }

  /**
   * False until setSaveEnabled(true), so nothing is saved and dirty is never set before then.
   */
  private boolean saveEnabled = false;

  public final void setSaveEnabled(boolean flag)
  {
    saveEnabled = flag;
  }

  private boolean dirty;

  /**
   * dirty is cleared after the save attempt whether or not it threw.
   */
  public final void saveIfDirty()
  {
    if (dirty)
    {
      try
      {
        DebugLog.logEvent("RMS_SAVE - Outside source", 8);
        RmsStorage.save(this);
      } catch (Exception ex) {
        DebugLog.logEvent("RMS_SAVE - Error", 8);
      }
      dirty = false;
    }
  }

  /**
   * Only the display name changes; the group is still looked up by groupKey.
   */
  public final void setGroupName(String groupKey, String newName)
  {
    ItemList list = null;
    if (groups.containsKey(groupKey))
    {
      list = (ItemList)groups.get(groupKey);
      if (list != null)
      {
        list.name = newName;
      }
    }
  }

  public final void clearPendingMessages()
  {
    // Empties the pending queue; hidden ids are left as they are.
    pendingMessages.removeAllElements();
  }

  /**
   * The total is the stored counter plus one for every non-contact conversation, so each such
   * conversation counts as one regardless of how many messages it holds.
   */
  public final int getConversationCount()
  {
    int total = 0;
    int conversations = 0;
    conversations += nonContactConversations == null ? 0 : nonContactConversations.size();
    total = conversations + sessionCount;
    return total;
  }

  /**
   * Returns the key whose history has the smallest last-message time, or null when there are no
   * conversations. Among contacts, the first one found wins a tie. Given contact A at 50, contact
   * B at 20 and non-contact key C at 30, the result is B.
   */
  public final String getOldestConversation()
  {
    String result = null;
    long oldest = Long.MAX_VALUE;
    MessageHistory history = null;
    Conversation contact = null;
    String key = null;

    for (Enumeration e = contacts.elements(); e.hasMoreElements();)
    {
      contact = (Conversation)e.nextElement();
      if ((history = contact.session) != null)
      {
        long last = history.getLastMessageTime();
        if (oldest > last)
        {
          oldest = last;
          result = contact.title;
        }
      }
    }
    for (Enumeration k = nonContactConversations.keys(); k.hasMoreElements();)
    {
      key = (String)k.nextElement();
      history = (MessageHistory)nonContactConversations.get(key);
      long last = history.getLastMessageTime();
      if (oldest > last)
      {
        oldest = last;
        result = key;
      }
    }
    return result;
  }
}
