package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One contact of a community together with its open chat. Stored inside the DataModel tables, so
 * it has no store of its own; readState reads exactly what writeState wrote.
 */
public final class Conversation implements RmsPersistable
{
    /** Contact id, the key in the DataModel tables. */
    public String title;

    /** Display name. */
    public String subject;

    /** Domain of the contact. */
    public String server;

    /** Name of the group the contact is listed in. */
    public String group;

    /** Device key. */
    public String device;

    public boolean active;

    /** Value of active before the last setActive call. */
    public boolean previousActive;

    /** Presence level: 1 online, 2 offline, 5 invisible, other values as in Config.getStatusIcon. */
    public int level;

    /** Status text. */
    public String note;

    /** The chat with this contact, or null when none is open. */
    public MessageHistory session;

    public Conversation()
    {
        // Every field starts non-null; text() in writeState covers only null values set later
        // through the public fields or setters.
        reset();
    }

    public Conversation(String title, String subject, String server, String group,
            String device, boolean active, int level)
    {
        reset();
        this.title = title;
        this.subject = subject;
        this.server = server;
        this.group = group;
        this.device = device;
        this.active = active;
        this.previousActive = active;
        this.level = level;
    }

    /**
     * Sets the id; the display name defaults to the id while it is empty.
     */
    public final void initName(String id)
    {
        title = id;
        // An existing non-empty name is kept; the id fills in only a missing one.
        if (subject == null || subject.length() == 0)
        {
            subject = id;
        }
    }

    public final void setSubject(String subject)
    {
        // Null becomes "", so the display name is never null after this call.
        this.subject = subject == null ? "" : subject;
    }

    public final void setGroup(String group)
    {
        this.group = group;
    }

    public final void setActive(boolean active)
    {
        // Kept so a caller can tell whether the contact just came online or went offline.
        previousActive = this.active;
        this.active = active;
    }

    /**
     * Returns true only when the session changed, so the caller counts a newly opened chat once.
     */
    public final boolean attachSession(MessageHistory history)
    {
        if (session == history)
        {
            return false;
        }
        session = history;
        return true;
    }

    /**
     * Bucket used by ItemList: 0 unread chat, 1 open chat, 2 no chat; offline contacts add 3, so
     * buckets 0 to 2 hold the online contacts. Only active and the chat decide the bucket, and
     * DataModel takes the contact out of its group before changing either.
     */
    public final int getBucket()
    {
        int bucket = 2;
        if (session != null)
        {
            bucket = 1;
            Vector msgs = session.getMessages();
            for (int idx = 0; idx < msgs.size(); idx++)
            {
                // One fresh message is enough for bucket 0.
                if (((Alert)msgs.elementAt(idx)).isFresh())
                {
                    bucket = 0;
                    break;
                }
            }
        }
        // For example, an offline contact with an open chat and no fresh message gets 1 + 3 = 4.
        return active ? bucket : bucket + 3;
    }

    public final String getStoreName()
    {
        return null;
    }

    public final void reset()
    {
        title = "";
        subject = "";
        server = "";
        group = "";
        device = "";
        active = false;
        previousActive = false;
        // Starts offline (level 2) until a presence arrives.
        level = 2;
        note = "";
        session = null;
    }

    /**
     * The chat is stored after a presence flag; previousActive is not stored.
     */
    public final void writeState(DataOutputStream out) throws IOException
    {
        // The field order must match readState exactly. writeUTF throws when a string encodes to
        // more than 65535 bytes.
        out.writeUTF(text(title));
        out.writeUTF(text(subject));
        out.writeUTF(text(server));
        out.writeUTF(text(group));
        out.writeUTF(text(device));
        out.writeBoolean(active);
        out.writeInt(level);
        out.writeUTF(text(note));
        out.writeBoolean(session != null);
        if (session != null)
        {
            session.writeState(out);
        }
    }

    public final void readState(DataInputStream in) throws IOException
    {
        title = in.readUTF();
        subject = in.readUTF();
        server = in.readUTF();
        group = in.readUTF();
        device = in.readUTF();
        active = in.readBoolean();
        // Not stored, so it starts equal to active, and the next setActive gives a real previous
        // value.
        previousActive = active;
        level = in.readInt();
        note = in.readUTF();
        // Cleared first, so a stored false flag leaves no chat from an earlier read.
        session = null;
        if (in.readBoolean())
        {
            session = new MessageHistory();
            session.readState(in);
        }
    }

    private static String text(String s)
    {
        return s == null ? "" : s;
    }
}
