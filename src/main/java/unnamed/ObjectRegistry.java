/*
 * Runs HTTP requests for queued TransactionBuffers on one worker thread and reports each outcome
 * to a ResourceListener. Callers add buffers with enqueue under queueLock, and run takes them from
 * the head one at a time. sendWithRetry sends the buffer's name as a GET URL or as a POST body,
 * and run passes the response to the listener registered under the buffer's info key.
 * cancelTransaction marks matching transaction ids in the current and queued buffers, and the
 * retry loop reads the recorded id. handlers is created only by getInstance, so getInstance must
 * run before registerHandler or any lookup.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import ui.Main;

public final class ObjectRegistry extends Thread {
    private HttpConnection httpConnection = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private static ObjectRegistry instance = null;
    private boolean active = false;
    /**
     * Holds the id that the last cancel call touched, or -1. sendWithRetry consults it after a
     * failed attempt, and cancelCurrentTransaction resets it.
     */
    private int cancelledId = -1;
    private static Hashtable handlers = null;
    private TransactionBuffer currentTransaction = null;
    private Vector queue = null;
    private static Object queueLock = new Object();

    public static ObjectRegistry getInstance() {
        if (instance == null) {
            instance = new ObjectRegistry();
            handlers = new Hashtable();
        }

        return instance;
    }

    private ObjectRegistry() {
        if (this.queue == null) {
            this.queue = new Vector();
        }

    }

    /**
     * Returns the decoded response body, or null when every attempt failed. The loop stops early
     * on a response, on a "-5105" error, on a cancel that covers the whole buffer, or once the
     * elapsed time exceeds connectionLostErrorWaitingTime. The connection is always closed before
     * returning.
     */
    private String sendWithRetry() {
        String responseString = null;
        boolean gcRequired = false;
        long startTime = 0L;
        long comparison = 0L;
        int retryCount = Config.getIntProperty("reconnectAttemptsCount", 3);
        startTime = System.currentTimeMillis();

        for(int i = 0; i < retryCount && responseString == null; ++i) {
            try {
                try {
                    if (this.currentTransaction != null) {
                        // A name starting with "http" is itself the URL and is fetched with GET.
                        // Any other name is POSTed as the body to the buffer's server, opened with
                        // mode 3 (Connector.READ_WRITE) and timeouts on.
                        this.httpConnection = (HttpConnection)Connector.open(this.currentTransaction.getName().startsWith("http") ? this.currentTransaction.getName() : this.currentTransaction.getServer(), 3, true);
                        String method = this.currentTransaction.getName().startsWith("http") ? "GET" : "POST";
                        this.httpConnection.setRequestMethod(method);
                        if (method.equals("POST")) {
                            // The XML content type is used only when the body contains the
                            // XMLRequestIdent marker.
                            this.httpConnection.setRequestProperty("Content-Type", this.currentTransaction.getName().indexOf(Config.getStringProperty("XMLRequestIdent", "WV-CSP-Message")) == -1 ? Config.getStringProperty("MessageContentType", "application/vnd.wv.csp.sms") : Config.getStringProperty("XMLContentType", "application/vnd.wv.csp.xml"));
                            this.httpConnection.setRequestProperty("Content-Language", Config.getStringProperty("defaultLang", "en"));
                            this.httpConnection.setRequestProperty("ifollow_imps_j2me_agent", "SEW980iv");
                            this.httpConnection.setRequestProperty("User-Agent", "SEW980iv");
                            this.httpConnection.setRequestProperty("ifollow_imps_j2me_version", Config.getVersion());
                            boolean supportClientSideUpgrade = Config.getBooleanProperty("SelfUpgradeable", false);
                            if (supportClientSideUpgrade) {
                                this.httpConnection.setRequestProperty("client_self_upgrade", "1");
                            }

                            boolean closeConnection = Config.getBooleanProperty("CloseConnection", true);
                            if (closeConnection) {
                                this.httpConnection.setRequestProperty("Connection", "close");
                            }

                            // The buffer's status value is passed as the community id that selects
                            // per-community billing headers.
                            this.addBillingHeaders(this.httpConnection, this.currentTransaction.getStatus());
                            if (this.httpConnection != null) {
                                // Each attempt opens the streams of its own connection: a failed
                                // attempt closes them and resets them to null.
                                if (this.outputStream == null) {
                                    this.outputStream = this.httpConnection.openOutputStream();
                                }

                                this.outputStream.write(Protocol.toUtf8Bytes(this.currentTransaction.getName()));
                                if (Protocol.flushEnabled) {
                                    this.outputStream.flush();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    this.outputStream = null;
                    DebugLog.logError(this, e, "Error in Transport.openHTTPConnection");
                    // The wrapper carries the original message, so the outer handler can still
                    // find the "-5105" code in it.
                    throw new Exception(new StringBuffer().append("Error in openHTTPConnection [Transport] :").append(e.getMessage()).toString());
                }

                int responseCode = this.httpConnection.getResponseCode();
                // Only 200 and 100 count as answers. Any other code closes the connection, leaves
                // the response null and lets the loop try again.
                if (responseCode != 200 && responseCode != 100) {
                    responseString = null;
                    this.closeConnection();
                } else {
                    if (this.inputStream == null) {
                        this.inputStream = this.httpConnection.openInputStream();
                    }

                    byte[] responseData = null;
                    int len = (int)this.httpConnection.getLength();
                    int dataPos;
                    if (len > 0) {
                        responseData = new byte[len];
                        DataInputStream dis = new DataInputStream(this.inputStream);
                        dis.readFully(responseData);
                    } else if (len == 0) {
                        responseData = new byte[0];
                    } else {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];

                        // The body is read in 1024-byte chunks while its length is unknown.
                        // responseData is refreshed after every chunk, so a stream that ends
                        // before any byte leaves it null and the attempt counts as failed.
                        for(dataPos = 0; (dataPos = this.inputStream.read(buffer)) != -1; responseData = baos.toByteArray()) {
                            baos.write(buffer, 0, dataPos);
                        }
                    }

                    if (responseData == null) {
                        responseString = null;
                    } else {
                        responseString = Protocol.fromUtf8Bytes(responseData);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError("Transport", e, e.getMessage());
                String message = e.getMessage();
                // This error fails the transaction at once: it is renamed TERMINAL_ERROR, its
                // listener gets onFailure here, and retrying stops.
                if (message != null && message.indexOf("-5105") > -1) {
                    DebugLog.logEvent("Flight mode bug detected", 16);
                    if (this.currentTransaction != null) {
                        this.currentTransaction.setName("TERMINAL_ERROR");
                        String info = this.currentTransaction.getInfo();
                        ResourceListener listener = (ResourceListener)handlers.get(info);
                        listener.onFailure(this.currentTransaction);
                    }
                    break;
                }

                gcRequired = true;
                responseString = null;
                this.closeConnection();
                // A cancel recorded during the attempt ends retrying only when every entry of the
                // current buffer matches the cancelled id.
                if (this.cancelledId != -1 && this.cancelCurrentTransaction()) {
                    break;
                }
            }

            comparison = System.currentTimeMillis();
            // The time is measured from the first attempt. With the default 60000 ms, attempts
            // that have taken 61 s in total stop the loop even if retries remain.
            if (Config.getLongProperty("connectionLostErrorWaitingTime", 60000L) < comparison - startTime || responseString != null) {
                break;
            }
        }

        if (gcRequired) {
            System.gc();
        }

        this.closeConnection();
        return responseString;
    }

    private void closeConnection() {
        if (this.inputStream != null) {
            try {
                this.inputStream.close();
            } catch (Exception e) {
                DebugLog.logEvent("exception in closeHTTPConnection", 4);
            }

            this.inputStream = null;
        }

        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception e) {
                DebugLog.logEvent("exception in closeHTTPConnection", 4);
            }

            this.outputStream = null;
        }

        if (this.httpConnection != null) {
            try {
                this.httpConnection.close();
            } catch (Exception e) {
                DebugLog.logEvent("exception in closeHTTPConnection", 4);
            }
        }

    }

    /**
     * A priority buffer goes to the head, so the worker takes it next. The timestamp is set at
     * enqueue time.
     */
    public final void enqueue(TransactionBuffer tBuffer, boolean priority) {
        synchronized(queueLock) {
            stampTime(tBuffer);
            if (priority) {
                this.queue.insertElementAt(tBuffer, 0);
            } else {
                this.queue.addElement(tBuffer);
            }

        }
    }

    private static void stampTime(TransactionBuffer tBuffer) {
        if (tBuffer != null) {
            tBuffer.setTimestamp(System.currentTimeMillis());
        }

    }

    /**
     * Loops forever: it drains the queue, then sleeps 2 s. Each buffer is taken and removed under
     * queueLock, so enqueue and cancel never see it half removed. An exception in one buffer is
     * logged, and the loop moves on.
     */
    public final void run() {
        DebugLog.logEvent("start running Transport", 4);

        while(true) {
            if (this.queue != null) {
                while(this.queue.size() > 0) {
                    try {
                        synchronized(queueLock) {
                            this.currentTransaction = (TransactionBuffer)this.queue.firstElement();
                            DebugLog.logEvent(new StringBuffer().append("handling transaction:").append(this.currentTransaction.getFirstTransaction()).toString(), 4);
                            stampTime(this.currentTransaction);
                            this.queue.removeElementAt(0);
                        }

                        DebugLog.logEvent(new StringBuffer().append("Community:").append(this.currentTransaction.getStatus()).append(" Post Request:").append(this.currentTransaction.getName()).toString(), 4);
                        String responseData = this.sendWithRetry();
                        stampTime(this.currentTransaction);
                        DebugLog.logEvent(new StringBuffer().append("Got Response:").append(responseData).toString(), 4);
                        // A transaction failed at once as TERMINAL_ERROR has had its callback.
                        if (this.currentTransaction != null && !"TERMINAL_ERROR".equals(this.currentTransaction.getName())) {
                            // The response string, or null, is stored as the buffer's description
                            // before the listener runs. Null goes to onFailure and anything else
                            // to onSuccess.
                            this.currentTransaction.setDescription(responseData);
                            String info = this.currentTransaction.getInfo();
                            ResourceListener listener = (ResourceListener)handlers.get(info);
                            if (listener != null) {
                                if (responseData == null) {
                                    listener.onFailure(this.currentTransaction);
                                } else {
                                    listener.onSuccess(this.currentTransaction);
                                }
                            }
                        }

                        stampTime(this.currentTransaction);
                        DebugLog.logEvent(new StringBuffer().append("handled transaction:").append(this.currentTransaction.getFirstTransaction()).toString(), 4);
                        this.currentTransaction = null;
                        // Buffers with no registered listener are dropped silently after the
                        // request.
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.logEvent("exception at Transport", 16);
                    }
                }
            } else {
                DebugLog.logEvent("Network Message Queue is not declared", 4);
            }

            try {
                sleep(2000L);
            } catch (Exception e) {
                DebugLog.logEvent("exception at sleep", 4);
            }
        }
    }

    /**
     * Calls setValid(true, i) on each entry whose id equals cancelledId. It returns true only when
     * every entry matches: with 3 entries of which 2 match, it returns false. A buffer with 0
     * entries gives 0 == 0, so true. cancelledId is reset to -1 in every case.
     */
    private boolean cancelCurrentTransaction() {
        boolean cancelled = false;
        int count;
        if (this.currentTransaction == null) {
            count = -1;
        } else {
            count = this.currentTransaction.getCount();
        }

        if (count != -1) {
            int cancelledCount = 0;

            for(int i = 0; i < count; ++i) {
                if (this.currentTransaction.getTransaction(i) == this.cancelledId) {
                    this.currentTransaction.setValid(true, i);
                    ++cancelledCount;
                }
            }

            if (cancelledCount == count) {
                cancelled = true;
            }
        }

        this.cancelledId = -1;
        return cancelled;
    }

    /**
     * Marks each matching entry with setValid(true) and setEnabled(stop). It records tId for the
     * retry loop whenever the buffer is non-null, even if nothing matched.
     */
    private boolean cancel(TransactionBuffer tBuffer, int tId, boolean stop) {
        boolean cancelled = false;
        int count;
        if (tBuffer == null) {
            count = -1;
        } else {
            count = tBuffer.getCount();
        }

        if (count != -1) {
            for(int i = 0; i < count; ++i) {
                if (tBuffer.getTransaction(i) == tId) {
                    tBuffer.setValid(true, i);
                    tBuffer.setEnabled(stop, i);
                    DebugLog.logEvent(new StringBuffer().append("-------------Transport.cancel: [").append(tBuffer.getName()).append("], tId: [").append(tId).append("] ").toString(), 4);
                    cancelled = true;
                }
            }

            this.cancelledId = tId;
        }

        return cancelled;
    }

    /**
     * Returns 0 when any buffer, current or queued, had a matching entry, and 1 otherwise.
     */
    public final int cancelTransaction(int tId, boolean stop) {
        int failed;
        synchronized(queueLock) {
            failed = this.cancel(this.currentTransaction, tId, stop) ? 0 : 1;

            if (this.queue != null && this.queue.size() > 0) {
                for(int i = 0; i < this.queue.size(); ++i) {
                    TransactionBuffer tBuffer = (TransactionBuffer)this.queue.elementAt(i);
                    if (this.cancel(tBuffer, tId, stop)) {
                        failed = 0;
                    }
                }
            }
        }

        return failed;
    }

    /**
     * The buffer being sent at that moment is no longer in the queue, so it is not affected.
     */
    public final void clearQueue() {
        synchronized(queueLock) {
            this.queue.removeAllElements();
        }
    }

    /**
     * The key is matched against a buffer's info value, or against "Protocol" in handleResponse.
     */
    public static void registerHandler(ResourceListener rL, String key) {
        handlers.put(key, rL);
    }

    /**
     * Sends one POST outside the queue and returns the status code, or -1 on any exception. That
     * includes a method other than "POST" in options[2] and an options array too short to hold the
     * entries read. options[3] is the content type, and a non-null options[5] is Base64-encoded
     * into a Basic Authorization header.
     */
    public static int sendPost(byte[] post, String url, Object[] options) {
        int responseCode = -1;
        HttpConnection connection = null;
        OutputStream outputStream = null;

        try {
            try {
                connection = (HttpConnection)Connector.open(url);
                if (!options[2].equals("POST")) {
                    throw new IllegalArgumentException("Method not implemented");
                }

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", (String)options[3]);
                if (options[5] != null) {
                    String user = (String)options[5];
                    connection.setRequestProperty("Authorization", new StringBuffer().append("Basic ").append(TextUtil.encodeBase64(user)).toString());
                }

                outputStream = connection.openOutputStream();
                outputStream.write(post);
                responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();
                System.out.println(new StringBuffer().append(responseCode).append(") ").append(responseMessage).toString());
            } catch (Exception e) {
                System.out.println(">>> " + e.toString());
                responseCode = -1;
                return responseCode;
            }

            return responseCode;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Returns the body as a byte array, or Integer 53 or 54. 53 comes from a status other than 200
     * or 201, or from a failure while the length is found. 54 comes from a body longer than
     * maxLength or from any other exception.
     */
    public static Object fetchData(String url, int length, int maxLength) {
        HttpConnection httpConnection = null;
        Object data = null;

        try {
            try {
                DataInputStream in = null;
                httpConnection = (HttpConnection)Connector.open(url);
                int resp = httpConnection.getResponseCode();
                if (resp != 200 && resp != 201) {
                    return new Integer(53);
                }

                in = new DataInputStream(httpConnection.openInputStream());
                // A length of -1 asks the server for it. If the server gives none either, the
                // stream is read byte by byte and aborted with 54 once it passes maxLength: with
                // maxLength 1000, the 1001st byte triggers it.
                if (length == -1) {
                    try {
                        length = (int)httpConnection.getLength();
                        if (length > maxLength) {
                            return new Integer(54);
                        }

                        if (length == -1) {
                            ByteArrayOutputStream o = new ByteArrayOutputStream();

                            int b;
                            while ((b = in.read()) != -1) {
                                o.write(b);
                                if (o.size() > maxLength) {
                                    o.close();
                                    return new Integer(54);
                                }
                            }

                            data = o.toByteArray();
                            o.close();
                        } else {
                            data = new byte[length];
                        }
                    } catch (Exception e) {
                        return new Integer(53);
                    }
                }

                // A caller-supplied length is checked against maxLength too: 1500 against 1000
                // gives 54.
                if (length > maxLength) {
                    return new Integer(54);
                }

                // without a known length the body has already been read to the end
                if (length != -1) {
                    if (data == null) {
                        data = new byte[length];
                    }
                    in.readFully((byte[])data);
                }
                in.close();
            } catch (Exception e) {
                data = new Integer(54);
                return data;
            }

            return data;
        } finally {
            try {
                if (httpConnection != null) {
                    httpConnection.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * An Integer response becomes the description as its decimal text. "upload" buffers are
     * forwarded as they are. For "download" buffers the first object must be an array of at least
     * two entries: it is replaced by those two entries plus the response.
     */
    public static void handleResponse(TransactionBuffer tBuffer, Object response) {
        if (tBuffer != null) {
            DebugLog.logEvent(new StringBuffer().append("Resonse Type ").append(response.getClass().getName()).toString(), 8);
            if (response instanceof Integer) {
                tBuffer.setDescription(((Integer)response).toString());
            }

            ResourceListener listener = (ResourceListener)handlers.get("Protocol");
            if (listener != null) {
                if (tBuffer.getDetail().equals("upload")) {
                    listener.onAsynchResponse(tBuffer);
                } else if (tBuffer.getDetail().equals("download")) {
                    if (!(response instanceof Integer)) {
                        tBuffer.setDescription("download");
                    }

                    Object[] resp = (Object[])tBuffer.getFirstObject();
                    Object[] request = new Object[]{resp[0], resp[1], response};
                    tBuffer.setObject(request, 0);
                    listener.onAsynchResponse(tBuffer);
                }
            }

        }
    }

    /**
     * Adds up to four billing headers. Two come from the community's settings for siteId and two
     * from global settings. The global values are also skipped when they equal "null" in any
     * letter case. An exception stops the remaining headers, but the request still goes out.
     */
    private void addBillingHeaders(HttpConnection httpConnection, int siteId) {
        try {
            String str = Config.getCommunityProperty(siteId, "X-H3G-CC", (String)null);
            if (str != null && str.length() > 0) {
                httpConnection.setRequestProperty("X-H3G-CC", str);
            }

            str = Config.getStringProperty("X-H3G-MSISDN", (String)null);
            if (str != null && str.length() > 0 && !Main.equalsIgnoreCase(str, "null")) {
                httpConnection.setRequestProperty("X-H3G-MSISDN", str);
            }

            str = Config.getCommunityProperty(siteId, "X-H3G-ORG-ID", (String)null);
            if (str != null && str.length() > 0) {
                httpConnection.setRequestProperty("X-H3G-ORG-ID", str);
            }

            str = Config.getStringProperty("X-H3G-PARTY-ID", (String)null);
            if (str != null && str.length() > 0 && !Main.equalsIgnoreCase(str, "null")) {
                httpConnection.setRequestProperty("X-H3G-PARTY-ID", str);
            }
        } catch (Exception e) {
            DebugLog.logEvent("Error at addBillingHeaders", 4);
        }

    }

    /**
     * The index advances only when nothing is removed, so neighbouring matches are not skipped;
     * this runs under queueLock, so the worker takes no head buffer meanwhile.
     */
    public final void removeById(int communityId) {
        synchronized(queueLock) {
            if (this.queue != null) {
                for(int i = 0; i < this.queue.size(); ) {
                    TransactionBuffer tB = (TransactionBuffer)this.queue.elementAt(i);
                    // The status value serves as the community id here, the same value that
                    // sendWithRetry passes to addBillingHeaders.
                    if (tB.getStatus() == communityId) {
                        this.queue.removeElementAt(i);
                    } else {
                        ++i;
                    }
                }
            }
        }

    }
}
