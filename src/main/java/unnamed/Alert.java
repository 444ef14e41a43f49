/*
 * Holds one alert record: label, key, URL, note, timestamp, priority, several flags, a serial
 * number and an optional payload and entry list. Every instance draws its serial from one static
 * counter shared by the class. writeState and readState move the stored fields through data
 * streams in one fixed order, and readState must read them back in exactly that order. The
 * payload, the entry list and the finished flag are never written, so they do not survive a save
 * and load.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Alert
  implements RmsPersistable
{
  /**
   * Set only by finish(), never reset, and not written by writeState.
   */
  private boolean finished = false;
  private static int counter = 0;
  private String url;
  private String key;
  private String label;
  private String note;
  private long timestamp;
  private boolean dirty;
  private int priority;
  private int serial;
  private boolean flagged;
  /**
   * Starts true for a new alert and is cleared by consumeFresh or markRead.
   */
  private boolean fresh;
  private Object payload;
  private Vector entries;

  // serial numbers wrap back to 0 after 10000
  private static int nextSerial()
  {
    // The counter is raised before the range check, so serials run 1, 2, … 10000, then 0, 1, and
    // so on.
    ++counter;
    if (counter > 10000)
      counter = 0;
    return counter;
  }

  public Alert()
  {
    this.serial = nextSerial();
    // One chained assignment sets all four text fields to "", so an alert built here has no null
    // strings.
    this.label = (this.key = this.url = this.note = "");
    this.timestamp = 0L;
    this.dirty = false;
    this.priority = 0;
    this.fresh = true;
    this.flagged = false;
    this.payload = null;
    this.entries = null;
  }

  public Alert(String label, String key, String url, long timestamp, boolean dirty, int priority, boolean flagged, Object payload)
  {
    this.label = label;
    this.key = key;
    this.url = url;
    this.timestamp = timestamp;
    this.dirty = false;
    this.priority = 1;
    this.serial = nextSerial();
    this.flagged = false;
    this.fresh = true;
    this.payload = null;
  }

  public final boolean equals(Object other)
  {
    boolean result = false;
    // Equality depends only on the key. A null argument fails instanceof and yields false.
    if ((other instanceof Alert))
      result = this.key.equals(((Alert)other).key);
    return result;
  }

  public final void finish()
  {
    this.finished = true;
  }

  public final boolean isFinished()
  {
    return this.finished;
  }

  public final boolean setLabel(String label)
  {
    boolean result = false;
    // An empty label is rejected with false and the old value is kept.
    if (label.length() > 0)
    {
      result = true;
      this.label = label;
    }
    return result;
  }

  public final String getLabel()
  {
    return this.label;
  }

  public final boolean setKey(String key)
  {
    boolean result = false;
    // Unlike the other setters, a null or empty key does not leave the old value in place: the key
    // becomes "" and the call returns false.
    if ((key != null) && (key.length() > 0))
    {
      result = true;
      this.key = key;
    }
    else
    {
      this.key = "";
    }
    return result;
  }

  public final String getKey()
  {
    return this.key;
  }

  public final String getUrl()
  {
    return this.url;
  }

  public final boolean setUrl(String url)
  {
    boolean result = false;
    if (url.length() > 0)
    {
      result = true;
      this.url = url;
    }
    return result;
  }

  public final String getNote()
  {
    return this.note;
  }

  public final boolean setNote(String note)
  {
    boolean result = false;
    if (note.length() > 0)
    {
      result = true;
      this.note = note;
    }
    return result;
  }

  public final boolean setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
    return true;
  }

  public final long getTimestamp()
  {
    return this.timestamp;
  }

  // the argument is ignored; the flag is always set
  public final boolean markDirty(boolean value)
  {
    this.dirty = true;
    return true;
  }

  public final boolean isDirty()
  {
    return this.dirty;
  }

  public final int getPriority()
  {
    return this.priority;
  }

  public final boolean setPriority(int priority)
  {
    boolean result = false;
    // Only 1 to 127 is accepted. For example, 0 or 128 returns false and keeps the old priority.
    if ((priority > 0) && (priority < 128))
    {
      this.priority = priority;
      result = true;
    }
    return result;
  }

  public final int getSerial()
  {
    return this.serial;
  }

  public final boolean consumeFresh()
  {
    // Read-and-clear: the first call after creation returns true and later calls return false
    // until setUnread(true).
    boolean result = this.fresh;
    this.fresh = false;
    return result;
  }

  public final boolean isFresh()
  {
    return this.fresh;
  }

  public final boolean isFlagged()
  {
    return this.flagged;
  }

  public final boolean setFlagged(boolean flagged)
  {
    this.flagged = flagged;
    return true;
  }

  public final Object getPayload()
  {
    return this.payload;
  }

  public final boolean setPayload(Object payload)
  {
    this.payload = payload;
    return true;
  }

  public final Vector getEntries()
  {
    return this.entries;
  }

  public final boolean setEntries(Vector entries)
  {
    this.entries = entries;
    return true;
  }

  public final void reset()
  {
  }

  public final void markRead() { this.fresh = false; }
  public final void setUnread(boolean unread) { this.fresh = unread; }

  /**
   * Only a message sent from here names the contact it went to, so a message with a note is
   * outgoing.
   */
  public final boolean isOutgoing()
  {
    return (this.note != null) && (this.note.length() > 0);
  }

  public final void writeState(DataOutputStream out)
    throws IOException
  {
    // DataOutputStream.writeUTF cannot take null, so null fields are replaced with "" first. The
    // replacement stays in the fields afterwards.
    if (this.label == null)
      this.label = "";
    if (this.key == null)
      this.key = "";
    if (this.url == null)
      this.url = "";
    if (this.note == null)
      this.note = "";
    // Layout: four UTF strings, a long, a boolean, an int, two booleans and an int. readState
    // depends on this order.
    out.writeUTF(this.label);
    out.writeUTF(this.key);
    out.writeUTF(this.url);
    out.writeUTF(this.note);
    out.writeLong(this.timestamp);
    out.writeBoolean(this.dirty);
    out.writeInt(this.priority);
    out.writeBoolean(this.fresh);
    out.writeBoolean(this.flagged);
    out.writeInt(this.serial);
  }

  public final void readState(DataInputStream in)
    throws IOException
  {
    this.label = in.readUTF();
    this.key = in.readUTF();
    this.url = in.readUTF();
    this.note = in.readUTF();
    this.timestamp = in.readLong();
    this.dirty = in.readBoolean();
    this.priority = in.readInt();
    this.fresh = in.readBoolean();
    this.flagged = in.readBoolean();
    // The stored serial replaces the one drawn in the constructor, although the shared counter has
    // already moved forward.
    this.serial = in.readInt();
  }

  public final String getStoreName()
  {
    return null;
  }
}
