/*
 * Runs a background thread that shows a CommunityInfoScreen as an idle layer once no activity has
 * been reported for the idleTimeout property, default 500000 milliseconds. It also sends a request
 * to every connected community each time the layer is shown or hidden. All state is static: the
 * single live instance, the last activity time and the running, paused and shown flags.
 * ensureStarted creates and starts the thread once; resetIdleTimer records activity and wakes the
 * thread; pause and resumeTimer gate the display; hideIdleLayer removes the layer; kill ends the
 * thread.
 */
package unnamed;

public final class IdleTimer extends Thread {
    private static long lastActivityTime = 0L;
    protected static boolean layerShown;
    private static IdleTimer instance;
    private static boolean running;
    static boolean paused;

    protected IdleTimer() {
        DebugLog.logEvent("*** Idle Layer Timer Created ***", 2);
        layerShown = false;
        // instance is set before resetIdleTimer, which does nothing while instance is null, so the
        // activity time starts at creation.
        instance = this;
        running = true;
        paused = false;
        resetIdleTimer();
    }

    public static void ensureStarted(boolean unused) {
        if (instance == null) {
            instance = new IdleTimer();
            instance.start();
        }

    }

    public final void run() {
        DebugLog.logEvent("*** Idle Layer Timer Started ***", 2);
        int idleTimeout = Config.getIntProperty("idleTimeout", 500000);

        // A wake caused by notify, such as resetIdleTimer, just starts a fresh wait. The layer is
        // shown only after a full timeout with no activity and not paused. A thread that kill
        // replaced ends even when a new timer has set running again.
        while (running && instance == this) {
            try {
                synchronized (this) {
                    // While the layer is shown, the thread waits with no timeout until a notify
                    // from resetIdleTimer, resumeTimer or kill.
                    if (layerShown) {
                        this.wait();
                    } else {
                        this.wait(idleTimeout);
                        if (!paused && running && !layerShown && System.currentTimeMillis() - lastActivityTime > idleTimeout) {
                            DebugLog.logEvent("*** Idle Layer Displayed ***", 2);
                            layerShown = true;
                            // layerShown is set before flushPendingEvents, because that method
                            // picks its request by this flag.
                            flushPendingEvents();
                            CommunityInfoScreen idleScreen = new CommunityInfoScreen(GameCanvas.getInstance().getActiveScreen().communityId);
                            GameCanvas.getInstance().setScreen(idleScreen);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure is printed and the loop goes back to waiting.
                e.printStackTrace();
            }
        }

    }

    /**
     * For each connected community: while the layer is shown, sends a SYNC request with command 27
     * and a single false Boolean. Otherwise, it re-registers the session's transaction address if
     * there is one, starts the SMS channel when cirSMSEnabled is set, and sends a CIR request with
     * command 17. Callers must set layerShown first.
     */
    private static void flushPendingEvents() {
        for (int communityIndex = 0; communityIndex < Config.getCommunityCount(); ++communityIndex) {
            if (AppController.getInstance().getCommunityState(communityIndex).isConnected()) {
                CommunityUIHandler community = AppController.getInstance().getCommunity(communityIndex);
                if (layerShown) {
                    TransactionManager session = community.session;
                    TransactionBuffer request = session.createRequest();
                    int transactionId = TransactionBuffer.nextId();
                    int slot;
                    Object[] payload;
                    slot = request.addTransaction(transactionId);
                    (payload = new Object[1])[0] = new Boolean(false);
                    request.setObject(payload, slot);
                    request.setDetail("SYNC");
                    session.connector.createCommand(27, null, request, true);
                    session.connector.sendRequest(request, false);
                } else {
                    TransactionManager session = community.session;
                    if (session.transactionAddress != null && session.transactionAddress.length() > 0) {
                        ChannelManager.getInstance().registerKeyAction(session.transactionAddress, session.port, session.instanceId, session.token);
                    }

                    if (Config.getBooleanProperty("cirSMSEnabled", false)) {
                        ChannelManager.getInstance().startSmsCir(session.instanceId, session.connector.getCookie(session.instanceId));
                        ChannelManager.getInstance().setRunning(true);
                    }

                    TransactionBuffer request = session.createRequest();
                    request.setDetail("CIR");
                    int transactionId = TransactionBuffer.nextId();
                    request.addTransaction(transactionId);
                    session.connector.createCommand(17, null, request, true);
                    session.connector.sendRequest(request, false);
                }
            }
        }

    }

    public static void resetIdleTimer() {
        if (instance != null) {
            lastActivityTime = System.currentTimeMillis();
            synchronized (instance) {
                instance.notify();
            }

        }
    }

    /**
     * running is cleared before the notify so the woken thread leaves its loop; instance is
     * cleared last so a later ensureStarted builds a new timer.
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

    /**
     * Only blocks the display; the thread still wakes on each timeout.
     */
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
                    // Resetting the activity time makes the full timeout count again from the
                    // resume.
                    resetIdleTimer();
                    instance.notify();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Does nothing unless the layer is shown. The flag is cleared before flushPendingEvents so the
     * CIR branch runs, and the reset restarts the countdown.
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
