/*
 * Keeps one conversation: its Alert messages, its participant names and the times of its last
 * message and last incoming message. addMessage appends a message, trims the list to a
 * per-community limit and passes incoming messages to the caller's pending vector. rewind and
 * nextMessage form a read cursor. writeState and readState persist the fields in a fixed order and
 * must be kept in step with each other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MessageHistory
  implements RmsPersistable
{
  private int lastFlagsCount;
  private int readIndex;
  private int instanceId;
  private Vector messages;
  private Vector participants;
  private long lastIncomingTime;
  private long lastMessageTime;
  /**
   * This counter is shared by every instance. Ids run 1 to 10000, and the instance after 10000
   * gets 0, because the pre-increment yields 10001 and is then reset.
   */
  private static int instanceCounter = 0;

  public MessageHistory() {
    this.lastIncomingTime = -1L;
    this.lastMessageTime = -1L;

    // Instance ids wrap around after 10000
    if (++instanceCounter > 10000) {
      instanceCounter = 0;
    }
    this.instanceId = instanceCounter;

    this.messages = new Vector();
    this.participants = new Vector();

    this.lastFlagsCount = 0;
    // The cursor starts at -1; rewind sets it to 0 before reading with nextMessage.
    this.readIndex = -1;
  }

  public final Vector getMessages()
  {
    return this.messages;
  }

  public final Vector getParticipants() {
    return this.participants;
  }

  public final boolean addMessage(Alert message, Vector pending, int communityId) {
    String sender;
    String recipient;
    boolean incoming;
    // The roles of key and note flip with direction. For an incoming message the key is the
    // sender; for an outgoing one the note is.
    if (incoming = !message.isOutgoing()) {
      sender = message.getKey();
      recipient = message.getNote();
    } else {
      sender = message.getNote();
      recipient = message.getKey();
    }
    // The first message stores its recipient as the first participant.
    if (this.participants.isEmpty()) {
      this.participants.addElement(recipient);
    }
    // A sender is added when it is new. It is also added when it equals the recipient, even if it
    // is already present.
    if ((!this.participants.contains(sender)) || (sender.equals(recipient))) {
      this.participants.addElement(sender);
    }
    int maxMessages = Config.getCommunityIntProperty(communityId, "maxMsgsNumber", -1);

    // A limit of -1 means unlimited. Otherwise the oldest message at index 0 is dropped first, so
    // with a limit of 50 and 50 stored, the count stays 50.
    if ((this.messages.size() >= maxMessages) && (maxMessages != -1)) {
      this.messages.removeElementAt(0);
    }
    this.messages.addElement(message);
    this.lastMessageTime = message.getTimestamp();

    // Only incoming messages go into the caller's pending vector and move lastIncomingTime.
    if (incoming) {
      pending.addElement(message);
      this.lastIncomingTime = message.getTimestamp();
    }
    return true;
  }

  public final void rewind()
  {
    this.readIndex = 0;
  }

  public final Alert nextMessage() {
    Alert message = null;

    // Returns null once the cursor reaches the end; each hit advances the cursor by one.
    if (this.messages.size() > this.readIndex) {
      message = (Alert)this.messages.elementAt(this.readIndex);
      this.readIndex += 1;
    }
    return message;
  }

  public final int countAll() {
    // A mask of 255 matches any priority that has one of its low eight bits set.
    return countMatching(255);
  }

  public final int countMatching(int flags) {
    int i = 0;

    for (int j = 0; j < this.messages.size(); ++j) {
      Alert msg;
      // Counts only fresh messages whose priority shares at least one bit with the mask.
      if (((msg = (Alert)this.messages.elementAt(j)).isFresh()) && ((msg.getPriority() & flags) > 0))
        ++i;
    }
    return i;
  }

  public final void writeState(DataOutputStream stream)
    throws IOException
  {
    stream.writeInt(this.lastFlagsCount);
    stream.writeInt(this.readIndex);
    stream.writeInt(this.instanceId);

    int msgCount = this.messages.size();

    // The message block is written only when this property is true. readState checks the same
    // property, so its value must not change between a write and a read, or the stream will be
    // misread.
    if (Config.getBooleanProperty("rmsSaveTextMessages", false)) {
      stream.writeInt(msgCount);
      for (int i = 0; i < msgCount; ++i) {
        ((Alert)this.messages.elementAt(i)).writeState(stream);
      }
    }

    int participantCount = this.participants.size();
    stream.writeInt(participantCount);
    for (int i = 0; i < participantCount; ++i)
      stream.writeUTF((String)this.participants.elementAt(i));
    stream.writeLong(this.lastMessageTime);
    stream.writeLong(this.lastIncomingTime);
  }

  public final void readState(DataInputStream stream)
    throws IOException
  {
    this.lastFlagsCount = stream.readInt();
    this.readIndex = stream.readInt();
    this.instanceId = stream.readInt();

    if (Config.getBooleanProperty("rmsSaveTextMessages", false)) {
      int msgCount = stream.readInt();
      // When the property is false, the existing messages vector is kept unchanged.
      this.messages = new Vector(msgCount);
      for (int i = 0; i < msgCount; ++i) {
        Alert alert = new Alert();
        alert.readState(stream);
        this.messages.addElement(alert);
      }
    }

    // Participants are always read and always replace the current vector.
    int participantCount = stream.readInt();
    this.participants = new Vector(participantCount);
    for (int i = 0; i < participantCount; ++i) {
      this.participants.addElement(stream.readUTF());
    }

    this.lastMessageTime = stream.readLong();
    this.lastIncomingTime = stream.readLong();
  }

  public final String getStoreName() {
    return null;
  }

  public final void reset() {
  }

  public final long getLastMessageTime() {
    return this.lastMessageTime;
  }

  public final long getLastIncomingTime()
  {
    return this.lastIncomingTime;
  }
}
