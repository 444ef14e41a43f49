/*
 * Groups conversations into six per-bucket Vectors so that listing code can take them out in
 * bucket order. Buckets 0 to 2 form the subset used when includeOffline is false. add keeps each
 * bucket sorted, remove drops entries by title, and collectItems flattens the list header plus its
 * entries into a caller-supplied Vector. Only enabled, name and title go through readState and
 * writeState; the buckets themselves are not stored.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * List of conversations bucketed by getBucket, which must be in 0..5. Each bucket is sorted
 * by lower-cased subject.
 */
public final class ItemList implements RmsPersistable {
    public String title;
    
    public String name;
    
    private Vector[] itemsByType;
    /**
     * Raised in add and lowered in remove; countItems(true) returns it directly.
     */
    private int itemCount;
    public boolean enabled;
    
    public ItemList() {
        itemsByType = new Vector[6];
        for (int i = 0; i < 6; i++) {
            itemsByType[i] = new Vector();
        }
        itemCount = 0;
        enabled = true;
    }
    
    /**
     * The scan stops at the first entry whose lower-cased subject sorts after the new one, so
     * equal subjects keep arrival order. Example: bucket [alice, carol] plus "Bob" gives "bob"
     * before "carol", so insertAt is 1 and the result is [alice, Bob, carol].
     */
    public final void add(Conversation contact) {
        int insertAt = -1;
        Vector itemsOfType = itemsByType[contact.getBucket()];
        
        String subject = contact.subject.toLowerCase();
     for (int i = 0; insertAt == -1 && i < itemsOfType.size(); i++) {
         Conversation otherContact = (Conversation) itemsOfType.elementAt(i);
         String otherSubject = otherContact.subject.toLowerCase();
         if (otherSubject.compareTo(subject) > 0) {
             insertAt = i;
         }
     }
     if (insertAt == -1) {
         insertAt = itemsOfType.size();
     }
     itemsOfType.insertElementAt(contact, insertAt);
        itemCount++;
    }
    
    /**
     * Searches only the bucket the contact reports now and matches titles exactly, case included.
     */
    public final void remove(Conversation contact) {
        int type = contact.getBucket();
        for (int i = 0; i < itemsByType[type].size(); i++) {
            Conversation otherContact = (Conversation) itemsByType[type].elementAt(i);
            if (contact.title.equals(otherContact.title)) {
                itemsByType[type].removeElementAt(i);
                itemCount--;
            }
        }
    }
    
    public final Vector collectItems(Vector buffer, boolean scrollSelect,
            boolean includeOffline) {
        // The list itself goes in first even when disabled, so a disabled list contributes just
        // its header entry.
        buffer.addElement(this);
        if (enabled) {
            // With includeOffline all six buckets are gathered; otherwise only buckets 0 to 2.
            int limit = 6;
            if (!includeOffline) {
                limit = 3;
            }
            for (int i = 0; i < limit; i++) {
                for (int j = 0; j < itemsByType[i].size(); j++) {
                    buffer.addElement(itemsByType[i].elementAt(j));
                }
            }
        }
        return buffer;
    }
    
    public final Vector collectItemsOfType(Vector buffer, int type) {
        for (int j = 0; j < itemsByType[type].size(); j++) {
            buffer.addElement(itemsByType[type].elementAt(j));
        }
        return buffer;
    }
    
    /**
     * With includeOffline the stored count is returned; otherwise buckets 0 to 2 are counted.
     */
    public final int countItems(boolean includeOffline) {
        int count = itemCount;
        if (!includeOffline) {
            count = 0;
            for (int i = 0; i < 3; i++) {
                count += itemsByType[i].size();
            }
        }
        return count;
    }
    
    public final String getStoreName() {
        return null;
    }
    
    /**
     * The read order (boolean, name, title) must match writeState.
     */
    public final void readState(DataInputStream in) throws IOException {
        enabled = in.readBoolean();
        name = in.readUTF();
        title = in.readUTF();
    }
    
    public final void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(enabled);
        out.writeUTF(name);
        out.writeUTF(title);
    }
    
    public final void reset() {
    }
}
