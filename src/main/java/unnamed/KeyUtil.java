/*
 * Supplies the shared settings and state for a polling worker whose run loop and checkpoint
 * sending subclasses provide. The constructor loads the poll rates, keep-alive, reconnect rate and
 * related flags from Config into static fields, so every instance shares them. Each instance keeps
 * only its own delay, elapsed time and request flags. Per-slot tables (TCP enabled, pinned) are
 * built lazily, sized by the community count, and then cached for the life of the class.
 */
package unnamed;

public abstract class KeyUtil extends ThreadUtil {
   public static String lastError = "";
   public static boolean smsEnabled = false;
   protected static int slotCount = 0;
   protected static Protocol connection = null;
   protected static boolean cirPollingEnabled;
   protected static boolean allowFastPoll = true;
   protected static boolean noPollEnabled = true;
   protected static boolean lowPower = false;
   protected static boolean paused = false;
   protected static int keepAliveMs;
   protected static long reconnectRate = 0L;
   private static boolean useOverrideRate = true;
   private static boolean checkpointSet = false;
   protected static int pollLimit;
   private static boolean[] pinnedSlots;
   private static boolean[] tcpEnabled;
   protected static long fastPollRate = 3000L;
   protected static long normalPollRate = 7000L;
   protected static long fastNormalTransition = 20000L;
   protected static long cirCheckPointRate = 0L;
   protected static long normalNoPollTransition = 1800000L;
   protected static long overrideRate = -1L;
   protected static String pollProfile = "";
   protected long nextPollDelay;
   protected long elapsed;
   protected boolean pollRequested;
   protected boolean busy;
   protected boolean active;
   protected boolean running;
   protected String endpoint;

   protected KeyUtil(Protocol protocol) {
      this.nextPollDelay = fastPollRate;
      this.elapsed = 0L;
      noPollEnabled = Config.getIntProperty("NoPollStateEnabled", 1) == 1;
      // Each setting uses the current static value as its default. A later instance therefore
      // falls back to values set by an earlier one rather than to the initializers.
      fastPollRate = Config.getIntProperty("FastPollRate", (int)fastPollRate);
      normalPollRate = Config.getIntProperty("NormalPollRate", (int)normalPollRate);
      fastNormalTransition = Config.getIntProperty("FastNormalTransition", (int)fastNormalTransition);
      normalNoPollTransition = Config.getIntProperty("NormalNoPollTransition", (int)normalNoPollTransition);
      cirCheckPointRate = Config.getLongProperty("CIRCheckPointRate", cirCheckPointRate);
      Config.getIntProperty("reconnectAttemptsCount", 3);
      reconnectRate = Config.getIntProperty("reconnectRate", 0);
      connection = protocol;
      cirPollingEnabled = Config.getBooleanProperty("cirPollingEnabled", true);
      keepAliveMs = Config.getIntProperty("KeepAlive", 180000);
      initSlotCount();
   }

   /**
    * slotCount 0 means "not yet read", so the count and the SMS flag are loaded once. If the
    * community count is 0, they are read again on every call.
    */
   private static int initSlotCount() {
      if (slotCount == 0) {
         slotCount = Config.getCommunityCount();
         smsEnabled = Config.getBooleanProperty("cirSMSEnabled", false);
      }

      return slotCount;
   }

   public static final int getSlotCount() {
      return initSlotCount();
   }

   public final void setActive(boolean active) {
      this.active = active;
      this.running = active;
   }

   protected final void resetDelay() {
      this.elapsed = 0L;
      this.nextPollDelay = fastPollRate;
      // notifyAll needs the object's monitor. It wakes a thread waiting on this instance, so that
      // thread sees the reset delay at once.
      synchronized(this) {
         this.notifyAll();
      }
   }

   public final void pollImmediately() {
      // Subclass hook first, then the flag that the run loop can check for an early poll.
      this.sendCheckpoint();
      this.pollRequested = true;
   }

   public static final void setOverrideRate(long rate) {
      overrideRate = rate;
      // useOverrideRate starts true and nothing in this class changes it, so every call here also
      // replaces normalPollRate.
      if (useOverrideRate) {
         normalPollRate = overrideRate;
      }

   }

   public final void requestPoll() {
      this.pollRequested = true;
   }

   /**
    * Each message gets the channel's current mode, the given status, this worker's endpoint, the
    * current time, the "CIR" detail and a new transaction id.
    */
   protected TransactionBuffer buildMessage(int status) {
      int mode = ChannelManager.getInstance().getMode();
      TransactionBuffer message = new TransactionBuffer(mode);
      message.setStatus(status);
      message.setServer(this.endpoint);
      message.setTimestamp(System.currentTimeMillis());
      message.setDetail("CIR");
      message.addTransaction(TransactionBuffer.nextId());
      return message;
   }

   public abstract void run();

   public abstract void sendCheckpoint();

   // the argument is ignored; the flag is always set
   protected static void markCheckpoint(boolean flag) {
      checkpointSet = true;
   }

   protected static boolean hasCheckpoint() {
      return checkpointSet;
   }

   public static final boolean isTcpEnabled(int slot) {
      // Filled from each community's "cirTCPEnabled" setting (default true) on the first call.
      // Later config changes are not seen.
      if (tcpEnabled == null) {
         tcpEnabled = new boolean[slotCount];

         for(int i = 0; i < slotCount; ++i) {
            tcpEnabled[i] = Config.getCommunityBooleanProperty(i, "cirTCPEnabled", true);
         }
      }

      return tcpEnabled[slot];
   }

   public static void pinSlot(int slot) {
      // Pins are only ever set here. Nothing in this class unpins a slot.
      if (pinnedSlots == null) {
         pinnedSlots = new boolean[initSlotCount()];
      }

      pinnedSlots[slot] = true;
   }

   public static boolean isSlotPinned(int slot) {
      if (pinnedSlots == null) {
         pinnedSlots = new boolean[initSlotCount()];
      }

      return pinnedSlots[slot];
   }
}
