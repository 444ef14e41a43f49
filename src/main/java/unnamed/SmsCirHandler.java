/*
 * Keeps server sessions alive over SMS, holding one session cookie per community slot and
 * persisting them through RmsStorage. run first sends command 19 for each unpinned cookie and
 * sends the SMS handshake when hasCheckpoint allows. It then sends logout commands when the
 * handshake fails or is not possible, and enters pollLoop. pollLoop waits on a delay that backs
 * off from fastPollRate to normalPollRate, then sends refresh or reconcile commands per cookie.
 * SMS arriving on push connections reach notifyIncomingMessage, which refreshes the community
 * whose cookie appears in the text, or every community when none matches.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsCirHandler extends KeyUtil implements RmsPersistable, MessageListener
{
   private String callbackClassName;
   /**
    * Push connections opened by registerPushConnections; this handler listens on each of them.
    */
   private MessageConnection[] connections;
   private String[] sessionCookies;
   boolean active;
   /**
    * One flag per slot, set when an incoming SMS contains that slot's cookie.
    */
   boolean[] received;
   boolean connected;
   // The handshake SMS goes to sms://smsNumber:smsPort; without a number none is sent.
   private String smsNumber = Config.getStringProperty("smsNumber", null);
   private String smsPort = Config.getStringProperty("smsPort", "");

   /**
    * Restores cookies from RMS, sets this community's cookie, clears the received flags, saves,
    * and starts the thread at minimum priority. community must be below slotCount.
    */
   public SmsCirHandler(Protocol protocol, String cookie, int community)
   {
      super(protocol);
      try
      {
         RmsStorage.load(this);
      }
      catch(Exception e)
      {
         DebugLog.logEvent("SMSCIRHandler::RMS-SMSCIR notFound", 8);
      }
      if(sessionCookies == null)
      {
         // When RMS held nothing, every slot starts null.
         sessionCookies = new String[slotCount];
      }
      // A null cookie keeps any cookie restored from RMS.
      sessionCookies[community] = cookie == null ? sessionCookies[community] : cookie;
      received = new boolean[slotCount];
      for(int i = 0; i < slotCount; i++)
      {
         received[i] = false;
      }
      callbackClassName = Config.getStringProperty("callBackClassName", null);
      markCheckpoint(true);
      try
      {
         RmsStorage.save(this);
      }
      catch(Exception e)
      {
         DebugLog.logEvent("SMSCIRHandler::setSessionCookie-rmsSave Error", 8);
      }
      setPriority(Thread.MIN_PRIORITY);
      start();
   }

   public SmsCirHandler()
   {
      // Builds a handler with a null protocol that only restores cookies from RMS and does not
      // start the thread.
      super(null);
      active = true;
      connected = false;
      try
      {
         RmsStorage.load(this);
      }
      catch(Exception e)
      {
         DebugLog.logEvent("SMSCIRHandler::RMS-SMSCIR notFound", 8);
      }
   }

   public final boolean setCookie(int community, String cookie)
   {
      // Returns true when, after storing this cookie, no slot holds a non-empty cookie. Clearing
      // the last one with null returns true, and the cookies are saved either way.
      boolean noCookies = true;
      sessionCookies[community] = cookie;
      for(int i = 0; i < sessionCookies.length; i++)
      {
         if(((sessionCookies[i]) != null) && (((sessionCookies[i]).length()) > 0))
         {
            noCookies = false;
            break;
         }
      }
      try
      {
         RmsStorage.save(this);
      }
      catch(Exception e)
      {
         DebugLog.logEvent("SMSCIRHandler::setSessionCookie-rmsSave Error", 8);
      }
      return noCookies;
   }

   public final void shutdown()
   {
      // busy is set even when nothing is bound.
      busy = true;
      // unbind to the push port
      if(connections == null)
         return;
      connected = false;
      for(int i = 0; i < connections.length; i++)
      {
         try
         {
            // Each connection is detached and closed on its own, so a failure on one does not stop
            // the others.
            connections[i].setMessageListener(null);
            connections[i].close();
         }
         catch(Exception e)
         {
         }
      }
      connections = null;
   }

   void registerPushConnections()
   {
      connected = true;
      // Reads totalMidletPush entries named Dynamic_MIDlet-Push-1 to -N. Text after the first
      // comma is the push filter, which defaults to "*".
      int numOfPushers = Config.getIntProperty("totalMidletPush", 0);
      connections = new MessageConnection[numOfPushers];
      for(int i = 1; i < numOfPushers + 1; i++)
      {
         String url = Config.getStringProperty("Dynamic_MIDlet-Push-" + i, null);
         try
         {
            String filter = "*";

            // registers a dynamic push connection
            int sep = url.indexOf(",");
            if(sep != (-1))
            {
               filter = url.substring(sep + 1);
               url = url.substring(0, sep);
            }
            // A failed registration is ignored and the connection is still opened. A missing entry
            // makes both steps throw and leaves its slot null.
            PushRegistry.registerConnection(url, callbackClassName, filter);
         }
         catch(Exception e1)
         {
         }

         // SET MESSAGE LISTENER ON THE PUSH CONNECTION
         try
         {
            connections[i - 1] = (MessageConnection)Connector.open(url);
            connections[i - 1].setMessageListener(this);
         }
         catch(Exception ex)
         {
         }
      }
   }

   private boolean sendHandshake()
   {
      if(smsEnabled)
      {
         registerPushConnections();
      }

      try
      {
         // overrideRate takes cirCheckPointRate before sending, so later reconcile commands and
         // pollLoop use it even if the SMS fails.
         overrideRate = cirCheckPointRate;
         // Without a number no SMS goes out, but the connection is still disabled and true is
         // returned.
         if(smsNumber != null && smsNumber.length() > 0)
         {
            // Waits two seconds before opening the SMS connection.
            ThreadUtil.sleep(2000L);
            MessageConnection conn = (MessageConnection)Connector.open("sms://" + smsNumber + ":" + smsPort);
            try
            {
               try
               {
                  // registers a dynamic push connection
                  PushRegistry.registerConnection("sms://" + smsNumber + ":" + smsPort, callbackClassName, "*");
               }
               catch(Exception e)
               {
               }
               TextMessage textMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
               // The handshake text is "HELO ".
               textMsg.setPayloadText("HELO ");
               conn.send(textMsg);
            }
            catch(Exception e)
            {
               // a handshake not sent fails as a connection not opened does, below
               throw e;
            }
            finally
            {
               // Closed whether the send succeeded or threw.
               conn.close();
            }

         }
         // Disabling the protocol connection is what lets pollLoop's override branch apply.
         connection.setEnabled(false);
         return true;
      }
      catch(Exception ex)
      {
         // Any failure logs and returns false.
         DebugLog.logEvent("PushRegistry.registerConnection (2) - Failed", 8);
         System.out.println("&&&&&&&&&&&&&&&&&&&&");
         System.out
            .println("-----> Exception caught- Just Printing - printStackTrace - Can be ignored if you pressed the (NO) Key \nSMSCIR WILL NOT WORK :)");
         System.out.println("&&&&&&&&&&&&&&&&&&&&");
         ex.printStackTrace();
      }
      return false;
   }

   public final void sendCheckpoint()
   {
      // Over SMS the checkpoint is the handshake, as at the start of run.
      lowPower = sendHandshake();
   }

   private void pollLoop()
   {
      setPriority(Thread.MIN_PRIORITY);
      // Checks once a second until running is set.
      while(!running)
      {
         ThreadUtil.sleep(1000L);
      }
      nextPollDelay = fastPollRate;
      elapsed = 0L;
      while(running)
      {
         synchronized(this)
         {
            try
            {
               // The wait ends early on notify or on timeout. A pending poll request leaves the
               // loop and falls through to shutdown.
               this.wait(nextPollDelay);
               if(pollRequested)
               {
                  break;
               }
               if(!running)
               {
                  // Returns to the loop condition, which ends the loop.
                  continue;
               }

               // A set overrideRate takes over the wait while connectable and the protocol is
               // disabled.
               if((overrideRate > 0) && hasCheckpoint() && !connection.getEnabled())
               {
                  nextPollDelay = overrideRate;
               }
               else
               {
                  // A delay shorter than fastPollRate restarts the schedule at fastPollRate with
                  // elapsed cleared.
                  if(nextPollDelay < fastPollRate)
                  {
                     elapsed = 0L;
                     nextPollDelay = fastPollRate;
                  }

                  // For example, with fastPollRate 30000 and fastNormalTransition 120000, elapsed
                  // reaches 150000 on the fifth wait and the delay switches to normalPollRate.
                  elapsed += nextPollDelay;
                  // After more than fastNormalTransition at fastPollRate, backs off to normalPollRate.
                  if((nextPollDelay == fastPollRate) && (elapsed > fastNormalTransition))
                  {
                     nextPollDelay = normalPollRate;
                     elapsed = 0L;
                  }

                  // Sends a logout per cookie once normalPollRate has lasted longer than normalNoPollTransition.
                  if(noPollEnabled && (nextPollDelay == normalPollRate) && (elapsed > normalNoPollTransition))
                  {
                     // elapsed is not cleared here, so the logouts repeat on each later wait while
                     // these conditions hold.
                     int j = 0;
                     while(j < sessionCookies.length)
                     {
                        if(((sessionCookies[j]) != null) && (((sessionCookies[j]).length()) > 0))
                        {
                           DebugLog.logEvent("SMS-Cir : logout for [CommunitiyId][" + j + "]", 8);
                           TransactionBuffer msgBody = createMessage(j);
                           // Each logout carries Boolean true as object 0 and uses command 4 with
                           // a Boolean false argument.
                           msgBody.setObject(new Object[]{new Boolean(true)}, 0);
                           connection.createCommand(4, new Boolean[]{new Boolean(false)}, msgBody, false);
                           connection.sendRequest(msgBody, false);
                        }
                        j++;
                     }
                  }
               }
            }
            catch(Exception e)
            {
            }
         }
         if(!running)
         {
            continue;
         }
         // An inactive handler keeps waiting but sends nothing.
         if(!active)
         {
            continue;
         }

         // With allowFastPoll, command 17 goes out for every slot holding a cookie.
         if(allowFastPoll)
         {
            // SEND REFRESH FOR ALL SERVICES
            for(int i = 0; i < sessionCookies.length; i++)
            {
               if(sessionCookies[i] != null)
               {
                  TransactionBuffer msgBody = createMessage(i);
                  connection.createCommand(17, null, msgBody, false);
                  connection.sendRequest(msgBody, false);
               }
            }
         }
         else
         // CIR RECONCILE FOR ALL SESSION COOKIES
         {
            for(int i = 0; i < sessionCookies.length; i++)
            {
               // Reconcile goes only to unpinned slots with both a cookie and a non-empty session
               // id. Its argument is overrideRate in seconds, so 600000 ms gives 600.
               if(!isSlotPinned(i))
               {
                  String session = connection.getSessionId(i);
                  if(sessionCookies[i] != null && session != null && session.length() > 0)
                  {
                     TransactionBuffer msgBody = createMessage(i);
                     connection.createCommand(19, new Integer[]{new Integer((int)(overrideRate / 1000L))},
                        msgBody, false);
                     connection.sendRequest(msgBody, false);
                  }
               }
            }
         }

      }
      // make sure that we leave behind a clean workspace when terminating
      shutdown();
   }

   protected final TransactionBuffer createMessage(int community)
   {
      /*
      * Retieve the mode
      */
      int mode = ChannelManager.getInstance().getMode();
      // The buffer uses the channel's current mode. Its status holds the community index, and its
      // server is that community's postLoginURL, empty by default. It also gets detail "CIR" and a
      // fresh transaction id.
      TransactionBuffer msgBody = new TransactionBuffer(mode);
      msgBody.setStatus(community);
      endpoint = Config.getCommunityProperty(community, "postLoginURL", "");

      msgBody.setServer(endpoint);
      msgBody.setTimestamp(System.currentTimeMillis());
      msgBody.setDetail("CIR");
      msgBody.addTransaction(TransactionBuffer.nextId());
      return msgBody;
   }

   public final void run()
   {
      busy = false;
      // SEND INITIAL CIR RECONCILE FOR ALL SESSION COOKIES
      for(int i = 0; i < sessionCookies.length; i++)
      {
         if(sessionCookies[i] != null)
         {
            if(!isSlotPinned(i))
            {
               TransactionBuffer msgBody = createMessage(i);
               // The initial argument is overrideRate in seconds plus 100, so 600000 ms gives 700.
               // The request is sent only when createCommand leaves a non-empty name.
               connection.createCommand(19, new Integer[]{new Integer(
                  (int)(overrideRate / 1000L) + 100)}, msgBody, false);
               if(msgBody.getName() != null && msgBody.getName().length() > 0)
               {
                  connection.sendRequest(msgBody, false);
               }
            }
         }
      }
      // The protocol connection is disabled before waiting for running.
      connection.setEnabled(false);

      allowFastPoll = false;
      while(!running)
      {
         // Checks every five seconds until running is set.
         ThreadUtil.sleep(5000L);
      }

      if(hasCheckpoint())
      {
         try
         {
            // The handshake result is kept in lowPower.
            lowPower = sendHandshake();
         }
         catch(Exception e)
         {
         }
      }
      // Logouts go out when the handshake failed and pollLimit is at most 0, or when hasCheckpoint
      // is false.
      if((!lowPower && pollLimit <= 0) || !hasCheckpoint())
      {
         int invalidSession = 0;
         for(int i = 0; i < sessionCookies.length; i++)
         {
            if(sessionCookies[i] != null && !isSlotPinned(i))
            {
               invalidSession++;
               TransactionBuffer msgBody = createMessage(i);
               msgBody.setObject(new Object[]{new Boolean(true)}, 0);
               connection.createCommand(4, new Boolean[]{new Boolean(false)}, msgBody, false);
               connection.sendRequest(msgBody, false);
            }
         }
         // Polling stops only when exactly slotCount - 1 sessions were logged out and there
         // is no connectivity.
         if(invalidSession == (slotCount - 1) && !hasCheckpoint())
         {
            requestPoll();
         }
      }

      // pollLoop runs on this thread until it ends and then calls shutdown.
      pollLoop();
   }

   private int indexOfCookie(String msgReceived)
   {
      if(sessionCookies != null)
      {
         for(int i = 0; i < sessionCookies.length; i++)
         {
            if(sessionCookies[i] != null)
            {
               // Substring match, so the first slot whose cookie occurs anywhere in the text wins.
               if(msgReceived.indexOf(sessionCookies[i]) != -1)
               {
                  return i;
               }
            }
         }
      }
      return -1;
   }

   public final void notifyIncomingMessage(MessageConnection conn)
   {
      DebugLog.logEvent("new SMS received", 16);
      Message pushMessage = null;
      try
      {
         // A failed receive leaves pushMessage null, so matchCommunity sees no text and gives -1.
         pushMessage = conn.receive();
      }
      catch(Exception e1)
      {
         DebugLog.logEvent("processMessage.receive " + e1, 16);
      }
      // With -1, every slot holding a cookie is refreshed below.
      int community = matchCommunity(pushMessage);
      if(community >= 0)
      // MARK THE COMMUNITY AS HAVING RECEIVED AN SMS
      {
         received[community] = true;
      }
      DebugLog.logEvent("community Id: " + community, 16);
      if(community != -1)
      {
         // REFRESH THE MATCHED COMMUNITY
         endpoint = Config.getCommunityProperty(community, "postLoginURL", "http://203.0.113.10/web/wv.dll");
         TransactionBuffer msgBody = createMessage(community);
         connection.createCommand(17, null, msgBody, false);
         connection.sendRequest(msgBody, false);
      }
      else
      // KEY DID NOT MATCH
      {
         for(int i = 0; i < sessionCookies.length; i++)
         {
            if(sessionCookies[i] != null)
            {
               endpoint = Config.getCommunityProperty(i, "postLoginURL", "http://203.0.113.10/web/wv.dll");
               TransactionBuffer msgBody = createMessage(i);
               connection.createCommand(17, null, msgBody, false);
               connection.sendRequest(msgBody, false);
            }
         }
      }
   }

   private int matchCommunity(Message pushMessage)
   {
      String msgReceived = "";
      int community = -1;
      if(pushMessage instanceof TextMessage)
      {
         // Text payloads are used directly, while binary ones are turned into a String with the
         // platform default charset. Other or null messages leave "" and so give -1.
         msgReceived = ((TextMessage)pushMessage).getPayloadText();
      }
      else if(pushMessage instanceof BinaryMessage)
      {
         msgReceived = new String(((BinaryMessage)pushMessage).getPayloadData());
         DebugLog.logEvent("message is: " + msgReceived, 16);
      }

      DebugLog.logEvent("msgReceived.length: " + (msgReceived == null ? 0 : msgReceived.length()), 16);
      if(msgReceived != null)
      {
         // LOOK FOR A SESSION COOKIE IN THE MESSAGE
         community = indexOfCookie(msgReceived);
      }
      return community;
   }

   public final int fetchReceivedSms()
   {
      DebugLog.logEvent("fetchReceivedSMS sms received", 16);
      int community = -1;
      String[] connections = null;
      MessageConnection conn = null;
      boolean received = false;
      // listConnections(true) lists only push connections with input waiting, and only the first
      // of them is read.
      connections = PushRegistry.listConnections(true);
      DebugLog.logEvent("fetchReceivedSMS - number of connections: " + connections.length, 16);
      if(connections.length > 0)
      {
         received = true;
      }
      if(received)
      {
         try
         {
            conn = (MessageConnection)Connector.open(connections[0]);
            Message pushMessage = conn.receive();
            community = matchCommunity(pushMessage);
            DebugLog.logEvent("Selected Community " + community, 16);
         }
         catch(Exception ex)
         {
            DebugLog.logEvent("processMessage.receive " + ex, 16);
         }
         try
         {
            if(conn != null)
            {
               // Closed even when receive failed.
               conn.close();
            }
         }
         catch(Exception ex)
         {
         }
      }
      return community;
   }

   // ---------- implementation of RmsPersistable interface
   public final String getStoreName()
   {
      // Name of the RMS store holding the cookies.
      return "SMSCIR_HANDLER";
   }

   public void reset()
   {
   }

   public void readState(DataInputStream dis)
   {
      try
      {
         // The array length comes from slotCount, so it must match the count used when the
         // state was written.
         sessionCookies = new String[slotCount];
         for(int i = 0; i < slotCount; i++)
         {
            // Empty strings are read back as null, matching writeState, so null slots survive the
            // round trip.
            sessionCookies[i] = dis.readUTF();
            if(sessionCookies[i].length() == 0)
            {
               sessionCookies[i] = null;
            }
         }
      }
      catch(Throwable t)
      {
         throw rethrow(t);
      }
   }

   public void writeState(DataOutputStream dos)
   {
      try
      {
         for(int i = 0; i < slotCount; i++)
         {
            if(sessionCookies[i] == null)
            {
               // A null slot is written as "".
               dos.writeUTF("");
            }
            else
            {
               dos.writeUTF(sessionCookies[i]);
            }
         }
      }
      catch(Throwable t)
      {
         throw rethrow(t);
      }
   }

   // passes a checked exception on to the caller without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
   {
      // The cast to T is unchecked, so the throwable leaves unchanged. The declared return type
      // lets callers write throw rethrow(t).
      throw (T)thrown;
   }
}
