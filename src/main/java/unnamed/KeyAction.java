/*
 * Runs a per-community thread that keeps a TCP push channel open alongside HTTP polling. run first
 * tears down any earlier channel, may send a timing command and waits until the session is active.
 * It then opens a socket with a HELO handshake and starts listener and pinger threads, or, if TCP
 * fails or is off, falls back to a poll request or fast polling before entering the polling loop.
 * startPollingCir waits between polls with a delay that moves from the fast rate to the normal
 * rate, and stopCir closes every stream and drops the thread handles. Writes go through writeLine
 * under writeLock, so lines from several callers don't interleave.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class KeyAction extends KeyUtil {
  int communityId;
  String host = null;
  int port = -1;
  SocketConnection socket = null;
  OutputStream output = null;
  private InputStream input = null;
  TcpPinger pinger;
  private TcpCirListener listener;
  TcpReconnector reconnector;
  long tcpPingRate;
  long[] retryDelays;
  boolean stopping = false;
  private int openedCount;
  private Object writeLock = new Object();
  
  public KeyAction(Protocol protocol, String host, int port, int communityId, String service) {
    super(protocol);
    this.connection.setSessionId(communityId, service);
    // Retry delays are 5 minutes, then 10 minutes, then the inherited reconnect rate.
    this.retryDelays = new long[3];
    this.retryDelays[0] = 300000L;
    this.retryDelays[1] = 600000L;
    this.retryDelays[2] = this.reconnectRate;
    this.communityId = communityId;
    this.port = port;
    this.host = host;
    this.endpoint = Config.getCommunityStringProperty(this.communityId, "postLoginURL", "http://203.0.113.10/web/wv.dll");
    // The default of 1560000 ms is 26 minutes.
    this.tcpPingRate = Config.getLongProperty("tcpPingRate", 1560000L);
    setPriority(1);
    this.stopping = false;
    // The thread starts at once, so every field must be set before this call.
    start();
  }
  
  public final void run() {
    // Closes any earlier channel and takes its count off pollLimit before a new attempt.
    stopCir();
    this.stopping = false;
    this.busy = false;
    if (!isSlotPinned(this.communityId)) {
      TransactionBuffer cmd = buildMessage(this.communityId);
      // The rate is sent in seconds plus 100, e.g. an override of 600000 ms gives 700.
      this.connection.createCommand(19, new Integer[] { new Integer((int)(this.overrideRate / 1000L) + 100) }, cmd, false);
      // An empty name means no command was built, so nothing is sent and polling state is
      // unchanged.
      if (cmd.getName() != null && cmd.getName().length() > 0) {
        this.connection.sendRequest(cmd, false);
        this.connection.setEnabled(false);
        this.allowFastPoll = false;
      }
    }
    // Checks every 5 s until active; a stopCir call in the meantime ends the thread.
    while (!this.active) {
      ThreadUtil.sleep(5000L);
      if (this.stopping)
        return;
    }
    if (isTcpEnabled(this.communityId)) {
      boolean tcpGood = false;
      if (initiateSession(this.host, this.port)) {
        startThreads();
        tcpGood = true;
      } else {
        reconnect(1);
      }
      // openedCount adds this thread's live TCP channel to the shared pollLimit, and stopCir
      // subtracts it again.
      this.openedCount = (tcpGood ? 1 : 0);
      this.pollLimit += this.openedCount;
    }
    // Fallback polling runs with neither a checkpoint nor TCP, or when one exists but no TCP
    // channel opened and power is not low.
    if (((hasCheckpoint() || isTcpEnabled(this.communityId)) && !this.lowPower && this.openedCount != 1) || (!hasCheckpoint() && !isTcpEnabled(this.communityId))) {
      if (this.cirPollingEnabled) {
        this.allowFastPoll = true;
        this.connection.setEnabled(true);
        resetDelay();
      } else if ((!hasCheckpoint() && !isTcpEnabled(this.communityId)) || (!isTcpEnabled(this.communityId) && !this.lowPower)) {
        this.requestPoll();
        TransactionBuffer cmd = buildMessage(this.communityId);
        cmd.setObject(new Object[] { new Boolean(true) }, 0);
        this.connection.createCommand(4, new Boolean[] { new Boolean(false) }, cmd, false);
        this.connection.sendRequest(cmd, false);
      }
    }
    startPollingCir();
  }
  
  public final void stopCir() {
    DebugLog.logEvent("stopCIR ,Open TCPCirs " + this.pollLimit + " minus " + this.openedCount, 8);
    this.pollLimit -= this.openedCount;
    this.openedCount = 0;
    this.stopping = true;
    this.busy = true;
    try {
      this.pinger.stopPinging();
    } catch(Exception e) {
      DebugLog.logError(this, e, "can't close tcpCIRPinger");
    }
    try {
      this.listener.stopped = true;
    } catch(Exception e) {
      DebugLog.logError(this, e, "can't close tcpCIRListener");
    }
    if (this.output != null)
      writeLine("PING");
    try {
      this.output.close();
    } catch(Exception e) {
      DebugLog.logError(this, e, "can't close tcpCIROutputStream");
    }
    try {
      this.input.close();
    } catch(Exception e) {
      DebugLog.logError(this, e, "can't close tcpCIRInputStream");
    }
    try {
      this.socket.close();
    } catch(Exception e) {
      DebugLog.logError(this, e, "can't close tcpCIRConn");
    }
    this.pinger = null;
    this.listener = null;
    this.input = null;
    this.output = null;
    this.socket = null;
  }
  
  public final void startPollingCir() {
    DebugLog.logEvent("start TCPCIR " + "startPollingCIR", 8);
    setPriority(1);
    while (!this.active) {
      ThreadUtil.sleep(1000L);
      if (this.stopping)
        return;
    }
    // Starts at the fast rate and adds each wait to elapsed; once elapsed exceeds
    // fastNormalTransition the normal rate takes over. E.g. fast 30 s and transition 60 s: elapsed
    // goes 30, 60, 90, so after the third wait the rate becomes normal.
    for (this.nextPollDelay = this.fastPollRate, this.elapsed = 0L; this.active && !this.stopping; ) {
      synchronized (this) {
        try {
          wait(this.nextPollDelay);
          // A requested poll leaves the loop, which then closes the channel.
          if (this.pollRequested)
            break;
          if (this.active) {
            // With TCP listening and the connection disabled, the override rate replaces the
            // backoff schedule.
            if (this.overrideRate > 0L && isTcpEnabled(this.communityId) && this.listener != null && !this.connection.getEnabled()) {
              this.nextPollDelay = this.overrideRate;
            } else {
              // A delay below the fast rate, such as a shorter override, restarts the schedule at
              // the fast rate.
              if (this.nextPollDelay < this.fastPollRate) {
                this.elapsed = 0L;
                this.nextPollDelay = this.fastPollRate;
              }
              this.elapsed += this.nextPollDelay;
              if (this.nextPollDelay == this.fastPollRate && this.elapsed > this.fastNormalTransition) {
                this.nextPollDelay = this.normalPollRate;
                this.elapsed = 0L;
              }
              // elapsed is not reset here, so once past normalNoPollTransition the no-poll command
              // is sent again after every later wait.
              if (this.noPollEnabled && this.nextPollDelay == this.normalPollRate && this.elapsed > this.normalNoPollTransition) {
                TransactionBuffer cmd = buildMessage(this.communityId);
                cmd.setObject(new Object[] { new Boolean(true) }, 0);
                this.connection.createCommand(4, new Boolean[] { new Boolean(false) }, cmd, false);
                this.connection.sendRequest(cmd, false);
              }
            }
          }
        }catch (Exception e) {
          DebugLog.logEvent("CIR-Error2\n" + e.getMessage(), 8);
        }
      }
      if (this.active && !this.stopping)
        try {
          TransactionBuffer cmd = buildMessage(this.communityId);
          // Unlike run, the rate is sent without the extra 100.
          this.connection.createCommand(19, new Integer[] { new Integer((int)(this.overrideRate / 1000L)) }, cmd, false);
          if (cmd.getName() != null && cmd.getName().length() > 0 && !this.stopping)
            this.connection.sendRequest(cmd, false);
        }catch (Exception e) {
          DebugLog.logEvent("CIR-Error3\n" + e.getMessage(), 8);
        }
    }
    // Reached when the session goes inactive, stopping is set or a poll is requested.
    stopCir();
  }  

  final void writeLine(String text) {
    try {
      synchronized (this.writeLock) {
        // Lines end in CRLF and are flushed only when flushing is enabled.
        this.output.write(new StringBuffer().append(text).append("\r\n").toString().getBytes());
        if (Protocol.flushEnabled)
          this.output.flush();
      }
    } catch (Exception e){
      System.out.println(new StringBuffer().append("CIR @ writeLine : failed ").append(e.getMessage()).toString());
    }
  }

  final String readLine() throws IOException {
    byte[] buffer = new byte[300];
    int lineSize = 0;
    while (true) {
      int c = this.input.read();
      // Reads up to a newline (10) or end of stream; bytes past 300 are dropped, and trim removes
      // a trailing CR.
      if (c == -1 || c == 10)
        break;
      if (lineSize < buffer.length)
        buffer[lineSize++] = (byte)c;
    }
    return new String(buffer, 0, lineSize).trim();
  }
  
  final boolean initiateSession(String host, int port) {
    int retries;
    try {
      this.socket = (SocketConnection)Connector.open(new StringBuffer().append("socket://").append(host).append(":").append(port).toString());
      // DELAY 0 turns off Nagle batching and KEEPALIVE 1 turns on keepalive probes.
      this.socket.setSocketOption(SocketConnection.DELAY, 0);
      this.socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
      if (this.socket == null) {
        return false;
      }
      this.input = this.socket.openInputStream();
      synchronized (this.writeLock) {
        this.output = this.socket.openOutputStream();
        retries = 0;
      }
      // Sends HELO with the session id up to 3 times and succeeds on the first reply of "OK".
      for (; retries < 3; retries++) {
        writeLine(new StringBuffer().append("HELO ").append(this.connection.getSessionId(this.communityId)).toString());
        String response = null;
        if ((response = readLine()) != null && response.trim().equals("OK"))
          return true;
      }
      return false;
    } catch (Exception e){
      System.out.println(new StringBuffer().append("CIR-Error4\ninitiateTCPSession:").append(e.getMessage()).toString());
      return false;
    }
  }
  
  final void startThreads() {
    this.listener = new TcpCirListener(this);
    this.listener.start();
    this.pinger = new TcpPinger(this);
    this.pinger.start();
  }

  public final void sendCheckpoint() {
    // Over TCP the checkpoint is a PING on the open socket; the listener reads the OK.
    if (this.output != null)
      writeLine("PING");
  }
  
  void reconnect(int failReason) {
    // Reason 3 or an inactive session skips reconnecting entirely.
    if (failReason == 3 || !this.active)
      return;
    // stopCir sets busy to true, so the prior value is saved and restored; when busy, only the
    // teardown happens.
    boolean busy = this.busy;
    stopCir();
    this.busy = busy;
    DebugLog.logEvent(new StringBuffer().append("reconnect with failReason : ").append(failReason).toString(), 8);
    if (this.busy)
      return;
    // A live reconnector is reused; otherwise a new one is created and started.
    if (this.reconnector == null || !this.reconnector.isAlive())
      this.reconnector = new TcpReconnector(this);
    if (!this.reconnector.isAlive())
      this.reconnector.start();
  }
}
