/*
 * Device stand-in: the SMS MessageConnection that a phone's Connector.open("sms://...") returns.
 * The host emulator (MicroEmulator 2.0.4) has no SMS support. Its ConnectorImpl resolves a URL by
 * protocol name: it loads org.microemu.cldc.<protocol>.Connection with Class.forName, makes one
 * with newInstance() and, as this class is a ConnectionImplementation, returns
 * openConnection(name, mode, timeouts). ConnectorImpl loads it through its own class loader, so
 * this class must be on the emulator's own classpath, with javax.wireless.messaging beside it.
 *
 * There is no radio: sent messages are kept in an outbox (takeSent) and deliver(address, text)
 * plays an SMS arriving on the phone.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * "sms://number:port" is a client connection that sends to number; "sms://:port" is a server
 * connection that receives what is delivered to port. Only one server connection may hold a
 * port at a time.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private static final String PREFIX = "sms://";

    /** Open server connections by port. */
    private static final Hashtable servers = new Hashtable();

    /** Messages sent by the program, oldest first. */
    private static final Vector outbox = new Vector();

    private String address;
    private String port;
    private boolean server;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name == null || !name.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Not an SMS address: " + name);
        }
        String target = name.substring(PREFIX.length());
        int sep = target.indexOf(':');
        String number = sep == -1 ? target : target.substring(0, sep);
        port = sep == -1 ? "" : target.substring(sep + 1);
        server = number.length() == 0;
        if (server) {
            if (port.length() == 0) {
                throw new IllegalArgumentException("A server connection needs a port: " + name);
            }
            synchronized (servers) {
                if (servers.containsKey(port)) {
                    throw new IOException("SMS port already in use: " + port);
                }
                servers.put(port, this);
            }
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        // Only "text" is taken here; a phone also makes a BinaryMessage for "binary".
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Unsupported message type: " + type);
        }
        return new SmsMessage(server ? null : address, null);
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        checkOpen();
        // A null msg gives IllegalArgumentException here, where WMA's send throws
        // NullPointerException.
        if (!(msg instanceof SmsMessage) || ((SmsMessage) msg).getAddress() == null) {
            throw new IllegalArgumentException("Message has no address");
        }
        synchronized (outbox) {
            outbox.addElement(msg);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        checkOpen();
        if (!server) {
            throw new IOException("Not a server connection: " + address);
        }
        synchronized (this) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("Connection closed: " + address);
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Interrupted");
                }
            }
            Message msg = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return msg;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        checkOpen();
        if (!server) {
            throw new IOException("Not a server connection: " + address);
        }
        // Messages already waiting are not announced to the new listener here, though WMA
        // announces each of them at once.
        this.listener = l;
    }

    public void close() throws IOException {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            listener = null;
            notifyAll();
        }
        if (server) {
            synchronized (servers) {
                if (servers.get(port) == this) {
                    servers.remove(port);
                }
            }
        }
    }

    private synchronized void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("Connection closed: " + address);
        }
    }

    /**
     * Plays an SMS arriving on the phone. address is where it was sent, "sms://[number]:port"; its
     * port picks the open server connection. The message is queued for receive() and the
     * connection's listener is told on a thread of its own, as a phone does. Returns false when no
     * server connection is open on that port.
     */
    public static boolean deliver(String address, String text) {
        int sep = address.lastIndexOf(':');
        String port = sep == -1 ? address : address.substring(sep + 1);
        final Connection conn;
        synchronized (servers) {
            conn = (Connection) servers.get(port);
        }
        if (conn == null) {
            return false;
        }
        final MessageListener l;
        synchronized (conn) {
            if (conn.closed) {
                return false;
            }
            conn.inbox.addElement(new SmsMessage(address, text));
            conn.notifyAll();
            l = conn.listener;
        }
        if (l != null) {
            new Thread() {
                public void run() {
                    l.notifyIncomingMessage(conn);
                }
            }.start();
        }
        return true;
    }

    /**
     * Takes the oldest message the program has sent, or null when there is none.
     */
    public static SmsMessage takeSent() {
        synchronized (outbox) {
            if (outbox.isEmpty()) {
                return null;
            }
            SmsMessage msg = (SmsMessage) outbox.elementAt(0);
            outbox.removeElementAt(0);
            return msg;
        }
    }
}
