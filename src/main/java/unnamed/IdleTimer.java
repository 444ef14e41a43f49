package unnamed;

/**
 * A single background thread that shows the idle layer after idleTimeout ms without activity.
 * Notifications wake the wait loop so it can re-check its state.
 */
public final class IdleTimer extends Thread {
    private static long lastActivityTime = 0L;
    protected static boolean layerShown;
    private static IdleTimer instance;
    private static boolean running;
    static boolean paused;

    protected IdleTimer() {
        DebugLog.logEvent("*** Idle Layer Timer Created ***", 2);
        layerShown = false;
        instance = this;
        running = true;
        paused = false;
        resetIdleTimer();
    }

    /**
     * The argument is not used. A new thread is started only when none exists.
     */
    public static void ensureStarted(boolean var0) {
        if (instance == null) {
            instance = new IdleTimer();
            instance.start();
        }

    }

    public final void run() {
        DebugLog.logEvent("*** Idle Layer Timer Started ***", 2);
        int var1 = Config.getIntProperty("idleTimeout", 500000);

        // A wake caused by notify, such as resetIdleTimer, just starts a fresh wait. The layer is
        // shown only after a full timeout with no activity and not paused. A thread that kill
        // replaced ends even when a new timer has set running again.
        while (running && instance == this) {
            try {
                synchronized (this) {
                    if (layerShown) {
                        // While the layer is up, the thread waits with no timeout until
                        // hideIdleLayer or kill notifies it.
                        this.wait();
                    } else {
                        this.wait((long) var1);
                        if (!paused && running && !layerShown && System.currentTimeMillis() - lastActivityTime > (long) var1) {
                            DebugLog.logEvent("*** Idle Layer Displayed ***", 2);
                            layerShown = true;
                            flushPendingEvents();
                            CommunityInfoScreen var2 = new CommunityInfoScreen(GameCanvas.getInstance().getActiveScreen().communityId);
                            GameCanvas.getInstance().setScreen(var2);
                        }
                    }
                }
            } catch (Throwable var6) {
                Throwable var4 = var6;
                var6.printStackTrace();
            }
        }

    }

    /**
     * Tells the server which mode to use. Showing the layer sends a SYNC request (type 27)
     * carrying false. Hiding it restarts the CIR listener when an address is set and sends a CIR
     * request (type 17).
     */
    private static void flushPendingEvents() {
        for (int var0 = 0; var0 < Config.getCommunityCount(); ++var0) {
            if (AppController.getInstance().getCommunityState(var0).isConnected()) {
                CommunityUIHandler var1 = AppController.getInstance().getCommunity(var0);
                if (layerShown) {
                    TransactionManager var2 = var1.session;
                    boolean var3 = false;
                    TransactionBuffer var4 = var2.createRequest();
                    int var7 = TransactionBuffer.nextId();
                    int var5;
                    Object[] var6;
                    // The transaction index returned by addTransaction is where the Boolean
                    // payload is stored.
                    int var8 = var5 = var4.addTransaction(var7);
                    (var6 = new Object[1])[0] = new Boolean(false);
                    var4.setObject(var6, var5);
                    var4.setDetail("SYNC");
                    var2.connector.createCommand(27, (Object[]) null, var4, true);
                    var2.connector.sendRequest(var4, false);
                } else {
                    TransactionManager var2 = var1.session;
                    if (var2.transactionAddress != null && var2.transactionAddress.length() > 0) {
                        ChannelManager.getInstance().registerKeyAction(var2.transactionAddress, var2.port, var2.instanceId, var2.token);
                    }

                    if (Config.getBooleanProperty("cirSMSEnabled", false)) {
                        ChannelManager.getInstance().startSmsCir(var2.instanceId, var2.connector.getCookie(var2.instanceId));
                        ChannelManager.getInstance().setRunning(true);
                    }

                    TransactionBuffer var4 = var2.createRequest();
                    var4.setDetail("CIR");
                    int var7 = TransactionBuffer.nextId();
                    var4.addTransaction(var7);
                    var2.connector.createCommand(17, (Object[]) null, var4, true);
                    var2.connector.sendRequest(var4, false);
                }
            }
        }

    }

    /**
     * Does nothing until the timer exists, so activity before ensureStarted is not recorded.
     */
    public static void resetIdleTimer() {
        if (instance != null) {
            lastActivityTime = System.currentTimeMillis();
            synchronized (instance) {
                instance.notify();
            }

        }
    }

    /**
     * Clears running before notifying so the woken loop exits. Setting instance to null lets
     * ensureStarted create a new thread.
     */
    public static void kill() {
        if (instance != null) {
            DebugLog.logEvent("*** Idle Layer Timer Killed ***", 2);
            running = false;
            synchronized (instance) {
                instance.notify();
            }

            instance = null;
        }
    }

    public static void pause() {
        if (instance != null) {
            DebugLog.logEvent("*** Idle Layer Timer Paused ***", 2);
            paused = true;
        }
    }

    public static void resumeTimer() {
        if (instance != null) {
            DebugLog.logEvent("*** Idle Layer Timer Resumed ***", 2);
            paused = false;

            try {
                synchronized (instance) {
                    resetIdleTimer();
                    instance.notify();
                }
            } catch (Throwable var2) {
                Throwable var0 = var2;
                var2.printStackTrace();
            }

        }
    }

    /**
     * layerShown is cleared before flushPendingEvents, because that method picks its branch from
     * the flag.
     */
    public static void hideIdleLayer() {
        if (layerShown) {
            DebugLog.logEvent("*** Idle Layer Hidden ***", 2);
            layerShown = false;
            GameCanvas.getInstance().clearDialogLayer(5);
            flushPendingEvents();
            resetIdleTimer();
        }

    }
}
