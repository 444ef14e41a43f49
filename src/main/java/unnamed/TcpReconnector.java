/*
 * Reconnects a KeyAction session on its own thread. When CIR polling is enabled, it first turns on
 * fast polling through KeyUtil.connection. It then calls initiateSession repeatedly with growing
 * waits from retryDelays while the connection stays active. On success it turns fast polling off,
 * restarts the connection's threads and CIR polling and, with CIR polling off, sends one request
 * through KeyUtil.connection. Every exit other than an exception clears connection.reconnector.
 */
package unnamed;

final class TcpReconnector extends ThreadUtil {
    private final KeyAction connection;

    TcpReconnector(KeyAction connection) {
        this.connection = connection;
    }

    public final synchronized void run() {
        boolean connected = false;
        DebugLog.logEvent("start run TCPCIRReconnector", 8);

        try {
            if (KeyUtil.cirPollingEnabled) {
                KeyUtil.allowFastPoll = true;
                KeyUtil.connection.setEnabled(true);
                this.connection.resetDelay();
            }

            // An inactive connection is not retried: its CIR handling is stopped at once.
            if (!this.connection.active) {
                this.connection.reconnector = null;
                this.connection.stopCir();
            } else {
                for(int retryCount = 0; this.connection.active && !connected; ++retryCount) {
                    // The wait index is capped at 2. Attempts 0 and 1 use their own delays, and
                    // every later attempt reuses retryDelays[2], so attempt 5 waits
                    // retryDelays[2].
                    int delayIndex = Math.min(retryCount, 2);
                    // A delay of zero or less ends reconnecting before the attempt is made.
                    if (this.connection.retryDelays[delayIndex] <= 0L) {
                        this.connection.reconnector = null;
                        return;
                    }

                    DebugLog.logEvent(new StringBuffer().append("TCPCIRReconnector ----- > reconnectAttemptsCount :").append(retryCount).toString(), 8);

                    connected = this.connection.initiateSession(this.connection.host, this.connection.port);

                    if (connected) {
                        KeyUtil.connection.setEnabled(false);
                        KeyUtil.allowFastPoll = false;
                        this.connection.resetDelay();
                        this.connection.startThreads();
                        this.connection.stopping = false;
                        this.connection.startPollingCir();
                    }

                    DebugLog.logEvent(new StringBuffer().append("TCPCIRReconnector, time: :").append(System.currentTimeMillis()).toString(), 8);
                    if (!connected) {
                        try {
                            // Waits on this object's monitor, which run holds because it is
                            // synchronized, so a notify on this object can cut the delay short.
                            this.wait(this.connection.retryDelays[delayIndex]);
                        } catch (Exception ignored) {
                        }
                    }

                    // Checked after each wait, so a connection deactivated meanwhile ends the loop
                    // without another attempt.
                    if (!this.connection.active) {
                        this.connection.reconnector = null;
                        return;
                    }
                }

                // Without CIR polling, the new session is followed by one request for the
                // connection's community, built with command 4 and "20" as its first object and
                // sent without priority.
                if (!KeyUtil.cirPollingEnabled) {
                    TransactionBuffer request = this.connection.buildMessage(this.connection.communityId);
                    request.setObject(new StringBuffer().append(20).append("").toString(), 0);
                    Boolean[] params = new Boolean[]{new Boolean(false)};
                    KeyUtil.connection.createCommand(4, params, request, false);

                    KeyUtil.connection.sendRequest(request, false);
                }

                this.connection.reconnector = null;
            }
        } catch (Exception e) {
            DebugLog.logError(this, e, "TCPCIRReconnector failed");
        }

    }
}
