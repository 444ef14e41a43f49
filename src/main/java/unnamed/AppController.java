/*
 * Keeps per-community state in static arrays indexed by community id (UI handler, state model,
 * current screen and one saved previous screen), plus app-wide fields that are persisted through
 * RmsStorage. getInstance creates the single instance lazily, and initialize must then run before
 * the static accessors, because it allocates the arrays sized by Config.getCommunityCount(). The
 * screen methods only swap entries in screens and previousScreens, and pushActiveScreen hands the
 * entry for activeCommunity to GameCanvas. waitAndExit polls every community's session state,
 * logging out sessions in state 2, and only then destroys the application.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import ui.Main;

public final class AppController implements RmsPersistable {

    private static AppController instance = null;
    /**
     * These four arrays are parallel, one slot per community id, and are created in initialize;
     * before that any static getter indexing them throws NullPointerException.
     */
    private static CommunityUIHandler[] communities;
    private static Community[] communityStates;
    private static UiNode[] screens;
    /**
     * A single level of history per community: pushScreen, replaceActiveScreen and setActiveScreen
     * overwrite it, and restorePreviousScreen consumes it.
     */
    private static UiNode[] previousScreens;
    private String alertSound;
    private boolean exiting;
    /**
     * Index read by every "active" accessor; setActiveCommunity also moves the carousel selection
     * to it once the carousel exists.
     */
    private static int activeCommunity;
    /**
     * Starts at 0 and nothing in this class reads or changes it.
     */
    private static int startupPhase = 0;
    private PendingScreenAction screenFactory;
    //state
    private int selection;
    private boolean ready;
    /**
     * Set by setDisplayOn and combined with the DisplayOverlayCarousel config flag in
     * isOverlayEnabled.
     */
    private boolean overlayOn = false; //ignored if config disables overlay
    private Carousel2 carousel;
    private ContactBarView menu;

    /**
     * Persisted fields are loaded first, and any exception from loading is swallowed so
     * construction still finishes and the screen factory is always created.
     */
    private  AppController() {
        try {
            RmsStorage.load(this);
        } catch (Exception ex) {
        }
        screenFactory = new PendingScreenAction();
    }

    /**
     * Runs in two passes: the first builds every handler and state model and links them both ways,
     * and the second tries to rebind or auto sign in each community. Each iteration sets i as the
     * active community first, so static lookups made during that step see index i.
     */
    public final void initialize() {
        int defaultCommunity = -1;
        int firstSignedin = -1;
        boolean carouselSelected = false;

        communities = new CommunityUIHandler[Config.getCommunityCount()];
        communityStates = new Community[Config.getCommunityCount()];
        screens = new UiNode[Config.getCommunityCount()];
        previousScreens = new UiNode[Config.getCommunityCount()];

        // -1 means no community woke the application; any other id takes precedence when picking
        // the community to show at the end.
        int id = ChannelManager.getInstance().getWokenCommunity();

        // Initialize 1st Screen
        CommunityFactory.initProtocol();
        for (int i = 0; i < Config.getCommunityCount(); i++) {
            setActiveCommunity(i);
            communities[i] = CommunityFactory.createCommunity(i);
            previousScreens[i] = null;
            communityStates[i] = new Community(i, communities[i]);
            // Back-link, so each handler can reach its own state model.
            communities[i].controller = communityStates[i];
            screens[i] = PendingScreenAction.createScreen(i, 2, null);
            LoginForm.requestFocus(i);
        }

        // restore screens for rebind or sign-in
        for (int i = 0; i < Config.getCommunityCount(); i++) {
            setActiveCommunity(i);
            CommunityUIHandler community = communities[i];
            // -1 means no session could be rebound; any other value is stored as the community's
            // pending request.
            int status = community.rebindSession();
            if (status != -1) {
                communityStates[i].pendingRequest = status;
                DebugLog.logEvent("*** rebind: community id=" + i, 2);
                if (firstSignedin == -1) {
                    firstSignedin = i;
                }
                // The signing-in message carries a cancel soft key that dispatches
                // UserControllerAction(i, 5) for the same community.
                UserControllerAction.showMessage(i, Strings.get(i, Strings.signingInText), 0,
                        new Command2(null, new SoftKey(Strings.get(i, Strings.cancelSignInLabel),
                        new UserControllerAction(i, 5))), false);
                // Only the first community that is rebound or auto-signed-in gets selected in the
                // carousel; later ones leave that selection alone.
                if (!carouselSelected) {
                    getCarousel().setSelectedIndex(i);
                    carouselSelected = true;
                }
            } else {
                Community communityState = communityStates[i];
                if (communityState.autoLogin) {
                    DebugLog.logEvent("*** auto sign-in: community id=" + i, 2);
                    if (firstSignedin == -1) {
                        firstSignedin = i;
                    }
                    // Auto sign-in is queued as a task with the start parameters rather than run
                    // inline.
                    Task.dispatch(new UserControllerAction(i, 2, Main.startParams));
                    if (!carouselSelected) {
                        getCarousel().setSelectedIndex(i);
                        carouselSelected = true;
                    }
                } else {
                    DebugLog.logEvent("*** sign-in: community id=" + i, 2);
                    screens[i] = PendingScreenAction.createScreen(i, 2, null);
                }
            }
        }

        // Precedence is woken id, then first rebound or auto-signed-in community, then 0. For
        // example, with three communities, none woken and only community 1 rebound, community 1 is
        // shown.
        if (id != -1) {
            defaultCommunity = id;
        } else if (firstSignedin != -1) {
            defaultCommunity = firstSignedin;
        } else {
            defaultCommunity = 0;
        }

        setActiveCommunity(defaultCommunity);
        showActiveScreen(1);
    }

    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }

        return instance;
    }

    /**
     * Turning the display on always starts the idle timer; turning it off stops the timer and
     * clears the overlay only if no created community reports isConnected().
     */
    public final void setDisplayOn(int id, boolean displayOn) {
        Community community = null;

        if (displayOn) {
            IdleTimer.ensureStarted(false);
            overlayOn = true;
            getCarousel().setData("ON");
        } else {
            boolean clear = true;
            int totalcommunities = Config.getCommunityCount();
            for (int communityIndex = 0; communityIndex < totalcommunities; communityIndex++) {
                community = communityStates[communityIndex];
                if (community != null) {
                    if (community.isConnected()) {
                        clear = false;
                        break;
                    }
                }
            }

            if (clear) {
                IdleTimer.kill();
                overlayOn = false;
                getCarousel().setData("OFF");
            }
        }
    }

    public final void markReady(boolean fade) {
        ready = true;
    }

    public final boolean isReady() {
        return ready;
    }

    public static UiNode getActiveScreen() {
        return screens[activeCommunity];
    }

    public static UiNode getScreen(int id) {
        return screens[id];
    }

    public final void showScreen(int id, int screenType) {
        pushScreen(id, screenType, null);
    }

    public static void setScreen(int id, UiNode screen) {
        screens[id] = screen;
    }

    /**
     * Only replaces the stored entry and does not display it; a caller shows it with
     * showActiveScreen. A ProgressScreen is never saved as previous, so restoring afterwards
     * returns to the screen that was current before it.
     */
    public final void pushScreen(int id, int screenType, Hashtable initParams) {
        //keep previous screen for all except progress
        if (!(screens[id] instanceof ProgressScreen)) {
            previousScreens[id] = screens[id];
        }

        screens[id] = PendingScreenAction.createScreen(id, screenType, initParams);
    }

    /**
     * Shows a screen that is not tied to a community.
     */
    public final void pushCommandScreen(int screenType, int cmd) {
        // Built with id -1 and sent straight to GameCanvas in mode 1, so it never enters screens
        // or previousScreens.
        GameCanvas.getInstance().setScreenWithMode(PendingScreenAction.createScreen(-1, screenType, null),
                1);
    }

    public final void pushSystemScreen(int screenType, Hashtable initParams, int cmd) {
        GameCanvas.getInstance().setScreenWithMode(PendingScreenAction.createScreen(-1, screenType, initParams),
                1);
    }

    /**
     * Unlike pushScreen, this saves the current screen as previous even when it is a
     * ProgressScreen.
     */
    public final void replaceActiveScreen(int screenType) {
        previousScreens[activeCommunity] = screens[activeCommunity];
        screens[activeCommunity] = PendingScreenAction.createScreen(activeCommunity, screenType, null);
    }

    public static void setActiveScreen(CarouselScreen screen) {
        previousScreens[activeCommunity] = screens[activeCommunity];
        screens[activeCommunity] = screen;
    }

    public final void refreshActiveScreen() {
        showActiveScreen(0);
    }

    /**
     * Displays only when id is the active community and its screen exists; otherwise it just logs
     * and the canvas keeps its current screen.
     */
    public final void pushActiveScreen(int id, int action) {
        UiNode screen = screens[activeCommunity];
        if (screen == null || activeCommunity != id) {
            DebugLog.logEvent("!!! showActiveCommunityScreen: Screen is null", 2);
        } else {
            GameCanvas.getInstance().setScreenWithMode(screen, action);
        }
    }

    public final void showActiveScreen(int action) {
        pushActiveScreen(activeCommunity, action);
    }

    /**
     * Restores once, then clears the saved entry, so a second call in a row falls back to
     * pushScreen with type 5.
     */
    public final void restorePreviousScreen(int communityId) {
        if (previousScreens[communityId] != null) {
            screens[communityId] = previousScreens[communityId];
            previousScreens[communityId] = null;
        } else {
            pushScreen(communityId, 5, null);
            DebugLog.logEvent("Previous screen is null", 2);
        }
    }

    /**
     * Read-only: the arrays are left unchanged, and the fallback builds a new screen on every
     * call.
     */
    public final UiNode getPreviousScreen(int communityId) {
        if (previousScreens[communityId] != null) {
            return previousScreens[communityId];
        } else {
            DebugLog.logEvent("Previous screen is null", 2);
            return PendingScreenAction.createScreen(communityId, 5, null);
        }
    }

    public static void setActiveCommunity(int activeCommunity) {
        AppController.activeCommunity = activeCommunity;
        // The carousel is not created here; before getCarousel has run only the index changes.
        if (instance != null && instance.carousel != null) {
            instance.carousel.setSelectedIndex(activeCommunity);
        }
    }


    public static CommunityUIHandler getCommunity(int id) {
        return communities[id];
    }

    public static Community getCommunityState(int id) {
        return communityStates[id];
    }

    public static int getActiveCommunity() {
        return activeCommunity;
    }

    /**
     * Credentials for the content server: the session token of the active community.
     */
    public static String getCredentials() {
        // Reads the session token of the active community's handler.
        return communities[activeCommunity].session.token;
    }

    /**
     * Saves persisted fields and ignores any storage error.
     */
    public final void release() {
        try {
            RmsStorage.save(this);
        } catch (Exception ignore) {
        }
    }

    public final String getStoreName() {
        return "AppCtrl";
    }

    /**
     * Defaults: no selection (-1), not ready, keyboard flag from alwaysUseT9, and the alert sound
     * label picked by the alertVolume property (default index 0).
     */
    public final void reset() {
        selection = -1;
        ready = false;
        ChatInputScreen.fullKeyboard = Config.getBooleanProperty("alwaysUseT9", false);
        alertSound = Config.getAlertSoundLabels()[Config.getIntProperty("alertVolume", 0)];
    }

    /**
     * Field order must match writeState exactly: int, boolean, boolean, UTF string.
     */
    public final void readState(DataInputStream stream) throws IOException {
        selection = stream.readInt();
        ready = stream.readBoolean();
        ChatInputScreen.fullKeyboard = stream.readBoolean();
        alertSound = stream.readUTF();
    }

    /**
     * The same order is read back by readState; changing one side alone misaligns the stream.
     */
    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeInt(selection);
        stream.writeBoolean(ready);
        stream.writeBoolean(ChatInputScreen.fullKeyboard);
        stream.writeUTF(alertSound);
    }

    /**
     * Use to indicate if the user has any active chats
     */
    public static boolean isSignedIn() {
        // True when ChatController has any open conversation, not from session state.
        return ChatController.getInstance().hasOpenConversations();
    }

    /**
     * @return chat screen
     */
    public static CarouselScreen getSessionScreen() {
        return ChatController.getInstance().findNewestChat();
    }

    public final boolean isOverlayEnabled() {
        // Both the config flag (default true) and overlayOn must hold.
        if (Config.getBooleanProperty("DisplayOverlayCarousel", true) && overlayOn) {
            return true;
        }

        return false;
    }

    public final Carousel2 getCarousel() {
        if (carousel == null) {
            // Built lazily with a CarouselOverlay source, so the first call anywhere fixes the
            // instance that setActiveCommunity later updates.
            carousel = new Carousel2(new CarouselOverlay());
        }

        return carousel;
    }

    public final ContactBarView getMenu() {
        if (menu == null) {
            menu = new ContactBarView();
        }

        return menu;
    }


    public final String getAlertSound() {
        return alertSound;
    }

    public final void setAlertSound(String alertSound) {
        this.alertSound = alertSound;
    }

    /**
     * Counts handlers whose session state is nonzero; a zero state counts as inactive.
     */
    public final int countActiveCommunities() {
        int count = 0;
        byte state;
        for (int i = 0; i < Config.getCommunityCount(); i++) {
            state = communities[i].getSessionState();
            if (state != 0) {
                count++;
            }
        }
        return count;
    }

    /** Waits until all communities have finished their sessions, then exits the application. */
    public final void waitAndExit() {
        // Set before waiting, so Carousel2.handleKey stops changing selection while sessions
        // close.
        exiting = true;
        int count = countActiveCommunities();

        if (count > 0) {
            int i;
            int communityCount;
            int status;
            boolean finishedAll = false;
            Community model;
            CommunityUIHandler controller;

            communityCount = Config.getCommunityCount();

            // Each pass starts assuming all are finished. State 1 keeps waiting, and state 2 also
            // keeps waiting but triggers a logout; any other state counts as finished. Passes
            // repeat with a 2-second sleep until one pass sees no community in state 1 or 2.
            while (!finishedAll) {
                finishedAll = true;
                for (i = 0; i < communityCount; i++) {
                    controller = communities[i];
                    status = controller.getSessionState();
                    DebugLog.logEvent("status: " + status, 32);
                    switch (status) {
                        case 1:
                            finishedAll = false;
                            break;
                        case 2:
                            finishedAll = false;
                            int communityId = i;
                            // The state model and the handler that logs out are both looked up
                            // through the state's accountId rather than index i, and the logout
                            // result becomes that model's pending request.
                            model = communityStates[AppController.getInstance().communityStates[communityId].accountId];
                            communityId = AppController.getInstance().communityStates[communityId].accountId;
                            controller = communities[communityId];
                            status = controller.logout(true);
                            model.pendingRequest = status;
                            break;
                    }
                }

                //wait for processing
                if (!finishedAll) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Reached either immediately, when no session was active, or after the polling loop ends.
        Main.app.destroyApp(false);
        Main.app.notifyDestroyed();
    }

    public final boolean isExiting() {
        return exiting;
    }

}
