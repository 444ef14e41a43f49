/*
 * Thread that keeps a connection alive by pinging it while the connection is running and the
 * pinger is not stopped. ping writes PING up to twice and pauses up to 10 s on this object's
 * monitor after each write. It reports success once the shared KeyUtil.paused flag is false, and a
 * failed ping makes run ask the connection to reconnect. stopPinging sets the stop flag and
 * notifies, which ends a pending pause early.
 */
package unnamed;

final class TcpPinger extends ThreadUtil {
    
    private final KeyAction connection;
    private boolean stopped;
    
    
    TcpPinger(KeyAction connection) {
        this.connection = connection;
        stopped = false;
    }
    
    /**
     * A failed ping sets the poll delay to 4. A successful one waits lastPingTime ms, or until
     * stopPinging() wakes it.
     */
    public final void run() {
        DebugLog.logEvent("start run TCPCIRPinger", 8);
        try {
            while(connection.running && !stopped) {
                if(connection.socket!=null) {
                    if (!ping()) {
                        connection.reconnect(4);
                    } else {
                        if(connection.running && !stopped) {
                            pause(connection.tcpPingRate);
                        }
                    }
                }
            }
        } catch(Exception ex) {
           DebugLog.logEvent("CIR-Error1\n"+ex.getMessage(), 8);
        }
    }
    
    /**
     * Synchronized because Object.wait needs the monitor; the notifyAll in stopPinging ends the
     * wait early.
     */
    private synchronized void pause(long wait) throws InterruptedException {
        wait(wait);
    }
    
    public final synchronized void stopPinging() {
        stopped = true;
        try {
            notifyAll();
        } catch(Exception ex) {
            DebugLog.logEvent("CIR-notifyAll\n"+ex.getMessage(), 8);
        }
    }
    
    public final synchronized boolean ping() {
        KeyUtil.paused = true;
        // Example: if the flag is cleared during the first 10 s pause, the loop stops after one
        // PING and ping returns true.
        for (int i = 0; i < 2 && KeyUtil.paused; i++) {
            if(connection.running && !stopped) {
                connection.writeLine("PING");  
                try {    
                    pause(10000);
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else {
                // When the pinger or the connection has stopped, the flag is cleared, which ends
                // the loop and makes ping return true, so run does not call reconnect.
                KeyUtil.paused = false;
            }
        }     
        return KeyUtil.paused ? false : true;
    }
}
