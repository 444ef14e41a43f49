/*
 * Stand-in for the device's Wireless Messaging API (JSR-120),
 * javax.wireless.messaging.MessageConnection, which the host emulator does not supply. Only the
 * members the program calls are declared. Connector.open("sms://...") returns one; on the host
 * that is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * "sms://number:port" opens a client connection that sends to number; "sms://:port" opens a
 * server connection that receives the messages sent to that port.
 */
public interface MessageConnection extends javax.microedition.io.Connection {

    /** Type argument of newMessage for a TextMessage. */
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;

    /** Blocks until a message arrives on a server connection. */
    Message receive() throws IOException, InterruptedIOException;

    /** A listener is told of each arriving message; null removes it. */
    void setMessageListener(MessageListener l) throws IOException;
}
