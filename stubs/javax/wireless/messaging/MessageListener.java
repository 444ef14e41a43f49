/*
 * Stand-in for the device's Wireless Messaging API (JSR-120),
 * javax.wireless.messaging.MessageListener, which the host emulator does not supply.
 */
package javax.wireless.messaging;

/**
 * Told when a message has arrived on a server connection; the message is then fetched with
 * MessageConnection.receive().
 */
public interface MessageListener {

    void notifyIncomingMessage(MessageConnection conn);
}
