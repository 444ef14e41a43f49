/*
 * Timer task that, on every run, has CameraCapture take a snapshot for its owner.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    /** Owner */
    private final CameraCapture owner;

    /** Constructor*/
    RefreshTask(final CameraCapture owner) {
        super();
        this.owner = owner;
    }

    public final void run() {
        CameraCapture.captureSnapshot(owner);
    }
}
