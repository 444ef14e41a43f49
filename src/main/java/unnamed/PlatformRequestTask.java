package unnamed;

import ui.Main;

/**
 * Performs a platform request as a task.
 */
public final class PlatformRequestTask extends Task {

    /**
     * The URL to visit.
     */
    private String url;

    public PlatformRequestTask(String url) {
        super(false);
        this.url = url;
    }

    public final void run() {
        DebugLog.logEvent(new StringBuffer().append("PLATFORM REQUEST: ").append(url).toString(), 4);
        // Any throwable is logged and swallowed, so the task never propagates it.
        try {
            if (url.startsWith("www")) { //add the missing protocol
                url = new StringBuffer().append("http://").append(url).toString();
            }
            boolean callSuccess = Main.instance.platformRequest(url);

            //clean up the ui
            GameCanvas.getInstance().clearOverlays();
            if (callSuccess) {
                Task.dispatch(new ActionTask(0));
                return;
            }
            //when the request fails, pause the app
            Main.instance.pauseApp();
            return;
        } catch (Throwable t) {
            DebugLog.logError(this, t, "");
            return;
        }
    }
}
