package unnamed;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Takes a picture with the phone camera for a chat, one instance per community. The viewfinder is
 * the camera's video drawn straight onto the canvas inside ImageViewer. The shot is taken on a
 * timer thread (RefreshTask), since a snapshot may block or ask the user for permission.
 * States passed to setState: 0 = stop the camera and drop the picture, 1 = take the picture,
 * 2 = discard it and go back to the viewfinder, 3 = keep it for upload and stop the camera.
 */
public final class CameraCapture {
    /** Snapshot encoding; PNG is the one format every MIDP device can decode for the preview. */
    private static final String FORMAT = "png";

    /**
     * Created on first use with one slot per community, so a communityId outside
     * Config.getCommunityCount() throws.
     */
    private static CameraCapture[] instances;
    /** The instance that started last; showMessage reports through its viewer. */
    private static CameraCapture current;

    private final int communityId;
    private Player player;
    private VideoControl videoControl;
    private ImageViewer viewer;
    private Timer timer;
    private byte[] data;
    private long timestamp;

    private CameraCapture(int communityId) {
        this.communityId = communityId;
    }

    /**
     * With reset set, the community's current instance is closed and replaced by a new one.
     */
    public static CameraCapture getInstance(int communityId, boolean reset) {
        if (instances == null) {
            instances = new CameraCapture[Config.getCommunityCount()];
        }
        if (reset && instances[communityId] != null) {
            instances[communityId].close();
            instances[communityId] = null;
        }
        if (instances[communityId] == null) {
            instances[communityId] = new CameraCapture(communityId);
        }
        return instances[communityId];
    }

    /**
     * Shows ImageViewer and opens the camera in it. On failure the camera is released again and
     * the exception goes to the caller, which reports it with showMessage.
     */
    public final void start() throws IOException, MediaException {
        // Releases any camera left open by an earlier start and drops its picture, so the new
        // session can take a shot.
        close();
        data = null;
        current = this;
        viewer = ImageViewer.getInstance(communityId);
        viewer.setViewListener(this);
        viewer.setLoading(true);
        // Menu (Continue) and Back are there from the start, so a camera that fails can be left.
        viewer.showMessage(13, -1, null);
        AppController.setActiveScreen(viewer);
        AppController.getInstance().refreshActiveScreen();
        boolean started = false;
        try {
            // The lock is held while the player is built, so setState and the snapshot task, which
            // lock the same object, never see player set before timer and the video control exist.
            synchronized (this) {
                player = Manager.createPlayer("capture://" + Config.getMediaType());
                player.realize();
                videoControl = (VideoControl) player.getControl("VideoControl");
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, GameCanvas.getInstance());
                videoControl.setDisplayLocation(0, viewer.getContentHeight());
                videoControl.setDisplaySize(viewer.getScreenWidth(), viewer.getScreenHeight());
                videoControl.setVisible(true);
                player.start();
                timer = new Timer();
                viewer.setPlayer(player);
                viewer.setVideoControl(videoControl);
            }
            started = true;
        } finally {
            if (!started) {
                close();
            }
        }
        viewer.setLoading(false);
        DebugLog.logEvent("Camera viewfinder on", 16);
    }

    public final synchronized void setState(int state) {
        switch (state) {
            case 0:
                close();
                data = null;
                break;
            case 1:
                // Only one shot per viewfinder session; a second request waits for discard.
                if (isActive() && data == null) {
                    // A delay of 0 runs the snapshot at once, but on the timer's thread rather
                    // than the caller's.
                    timer.schedule(new RefreshTask(this), 0);
                }
                break;
            case 2:
                // After state 0 or 3 the camera is closed, so a discard then does nothing and a
                // kept picture stays.
                if (isActive()) {
                    data = null;
                    viewer.setImage(null);
                    videoControl.setVisible(true);
                    viewer.showMessage(13, -1, null);
                }
                break;
            case 3:
                // Unlike state 0, the picture is kept, so getData still returns it for the upload.
                close();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the picture from the running camera, keeps it for getData and shows it in the viewer
     * with the Send / Discard menu.
     */
    static void captureSnapshot(CameraCapture capture) {
        synchronized (capture) {
            // Checked again under the lock, because the camera may have closed or a picture been
            // taken between scheduling and running.
            if (!capture.isActive() || capture.data != null) {
                return;
            }
            try {
                byte[] bytes = capture.videoControl.getSnapshot("encoding=" + FORMAT);
                capture.data = bytes;
                capture.timestamp = System.currentTimeMillis();
                // The direct video is hidden, or it would cover the still picture the viewer
                // draws.
                capture.videoControl.setVisible(false);
                capture.viewer.loadImage(bytes);
                capture.viewer.showMessage(14, -1, null);
                GameCanvas.getInstance().requestRepaint();
                DebugLog.logEvent("Camera picture taken, " + bytes.length + " bytes", 16);
            } catch (Exception e) {
                DebugLog.logError(capture, e, "Camera snapshot failed");
                showMessage(e.getMessage());
            }
        }
    }

    /**
     * Reports a camera error in the header of the camera screen.
     */
    public static void showMessage(String message) {
        DebugLog.logEvent("Camera: " + message, 2);
        if (current != null && current.viewer != null) {
            // An exception without a message still shows "ERROR" rather than an empty header.
            current.viewer.setStatus(message != null ? message : "ERROR");
            current.viewer.refresh();
        }
    }

    /**
     * Stops the timer and releases the camera. The picture, if any, is kept.
     */
    public final synchronized void close() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (player != null) {
            player.close();
            player = null;
        }
        // The video control belongs to the player closed above, so it is dropped with it.
        videoControl = null;
        if (viewer != null) {
            viewer.setPlayer(null);
            viewer.setVideoControl(null);
            viewer.setLoading(false);
        }
    }

    public final synchronized boolean isActive() {
        return player != null;
    }

    /**
     * Null until a picture is taken, and again after state 0 or 2.
     */
    public final byte[] getData() {
        return data;
    }

    /** The picture's encoding, the subtype of its "image/..." content type. */
    public final String getFormat() {
        return FORMAT;
    }

    /** When the picture was taken. */
    public final long getTimestamp() {
        // Not reset when the picture is dropped, so it only means something while getData is not
        // null.
        return timestamp;
    }
}
