package unnamed;

/**
 * Listener class to handle the TCPCIR socket and handle reading data from the inputStream.
 */
final class TcpCirListener extends ThreadUtil 
{
    boolean stopped;
    private long lastActivity;
    private final KeyAction connection;
    
    TcpCirListener(KeyAction connection) 
	{
        this.connection = connection;
        stopped = false;
        lastActivity = System.currentTimeMillis(); 
    }

    public final void run() 
	{
         DebugLog.logEvent("start run TCPCIRListener", 8);
		 try 
		 {
			// Read lines from the connection while it is running.
			while (connection.running && !stopped && KeyUtil.connection != null) 
			{
				// Once the timeout has passed since the last line (or the start), clear the woken flag and disconnect.
				if (KeyUtil.keepAliveMs > 0 && System.currentTimeMillis()-lastActivity > KeyUtil.keepAliveMs)
				{
					if (ChannelManager.getInstance().isWoken(connection.communityId)) 
					{
						ChannelManager.getInstance().clearWoken(connection.communityId);
						if (connection.pinger == null || !connection.pinger.isAlive())
						{
							connection.reconnect(4);
						}
					}
				}
				
				// A null line throws a NullPointerException in startsWith, which goes to the catch
				// below.
				String line = connection.readLine();
				lastActivity = System.currentTimeMillis();
				   
				if (line.startsWith("OK")) 
				{
					// Received OK, reset waiting flag and notify sender.
					KeyUtil.paused = false;
					
					if (connection.pinger != null) 
					{
					  synchronized (connection.pinger) 
					  {
					      connection.pinger.notify();
					  }
					}
					// Success
					continue;
				} 
				else if (line.startsWith("WVCI")) 
				{
					// WV200 Message received so parse into message destination.
					// Exit if not running.
					if (!connection.running || stopped) 
					{
						break;
					}
					
					// Takes the pending transaction for this key before dispatch.
					TransactionBuffer con = connection.buildMessage(connection.communityId);
					// Inform session data ready on TCPCIR connection.
					KeyUtil.connection.createCommand(17, null,con, false);       
					// Must be WV200 message.
					KeyUtil.connection.sendRequest(con, false);
					// Success
					continue;
				} 

				// Remote disconnect: the listener ends (reason 3 starts no reconnection).
				connection.reconnect(3);
				break;
			}
		 } 
		 catch (Exception e) 
		 {
	 		DebugLog.logEvent("CIR-Error5\n" + e.getMessage(), 8);
	 		// Disconnects only while the connection is still running, otherwise just closes it.
	 		if (connection.running) 
			{
				connection.reconnect(3);
			} 
			else 
			{
				connection.stopCir();
			}
		 }
    }    
}
/* file end */
