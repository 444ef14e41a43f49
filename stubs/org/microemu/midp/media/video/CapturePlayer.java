/*
 * Device stand-in: the camera Player that a phone's Manager.createPlayer("capture://video")
 * returns, with its VideoControl. The host emulator (MicroEmulator 2.0.4) has no camera: its
 * Manager.createPlayer(String) always answers null and has no hook (no property, handler
 * registry or class lookup), so this class only takes part in a run when the host's Manager is
 * made to hand it out (see createPlayer below). There is no picture to show, so the direct
 * video only records its place and size; a snapshot is a small generated picture.
 */
package org.microemu.midp.media.video;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * A camera: realize, getControl("VideoControl"), initDisplayMode, start, then getSnapshot.
 */
public class CapturePlayer implements Player, VideoControl {
    private static final int DEFAULT_WIDTH = 160;
    private static final int DEFAULT_HEIGHT = 120;

    private final String locator;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private boolean displayReady;
    private boolean visible;
    private int displayX;
    private int displayY;
    private int displayWidth = DEFAULT_WIDTH;
    private int displayHeight = DEFAULT_HEIGHT;
    private int shots;

    public CapturePlayer(String locator) {
        this.locator = locator;
    }

    /**
     * What the host's Manager.createPlayer(String) should answer: a camera for "capture://video"
     * (or "capture://camera"), otherwise null, which is what the host answers for everything.
     */
    public static Player createPlayer(String locator) throws MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            return null;
        }
        String device = locator.substring("capture://".length());
        int params = device.indexOf('?');
        if (params != -1) {
            device = device.substring(0, params);
        }
        if (!device.equals("video") && !device.equals("camera")) {
            throw new MediaException("No capture device: " + locator);
        }
        return new CapturePlayer(locator);
    }

    // ----- Player

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
        }
        notifyListeners(PlayerListener.STARTED, new Long(0));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        notifyListeners(PlayerListener.STOPPED, new Long(0));
    }

    public synchronized void deallocate() {
        checkNotClosed();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            visible = false;
        }
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        throw new MediaException("A camera has no media time to set");
    }

    /**
     * This always answers TIME_UNKNOWN, even for a closed player, unlike MMAPI, which throws
     * IllegalStateException once the player is CLOSED.
     */
    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * As with getMediaTime, a closed player is not refused here, where MMAPI throws
     * IllegalStateException.
     */
    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /**
     * The state is not checked here, unlike MMAPI, which throws IllegalStateException for an
     * UNREALIZED or CLOSED player.
     */
    public String getContentType() {
        return "video/raw";
    }

    /**
     * The loop count is ignored and only a closed player is refused here, unlike MMAPI, which also
     * throws IllegalArgumentException for a count of 0 and IllegalStateException while the player
     * is STARTED.
     */
    public void setLoopCount(int count) {
        checkNotClosed();
    }

    public void addPlayerListener(PlayerListener playerListener) {
        checkNotClosed();
        if (playerListener != null && !listeners.contains(playerListener)) {
            listeners.addElement(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        checkNotClosed();
        listeners.removeElement(playerListener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {this};
    }

    public Control getControl(String controlType) {
        checkRealized();
        if ("VideoControl".equals(controlType)
                || "javax.microedition.media.control.VideoControl".equals(controlType)) {
            return this;
        }
        return null;
    }

    // ----- VideoControl

    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (displayReady) {
            throw new IllegalStateException("Display mode already set");
        }
        // arg is never looked at in this stub, so any value, null included, is accepted, unlike
        // MMAPI, which throws IllegalArgumentException when USE_DIRECT_VIDEO is not given a
        // Canvas.
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("Unsupported display mode: " + mode);
        }
        displayReady = true;
        return null;
    }

    public synchronized void setDisplayLocation(int x, int y) {
        checkDisplay();
        displayX = x;
        displayY = y;
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        checkDisplay();
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Bad display size " + width + "x" + height);
        }
        displayWidth = width;
        displayHeight = height;
    }

    public synchronized void setVisible(boolean visible) {
        checkDisplay();
        this.visible = visible;
    }

    /**
     * A generated picture: a colour gradient with a frame and one bar per shot taken, so two shots
     * differ. imageType is "encoding=png" or "encoding=jpeg", with optional "&width=..&height=..";
     * null gives PNG at 160x120.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        int picture;
        synchronized (this) {
            checkDisplay();
            picture = ++shots;
        }
        if (imageType != null) {
            String type = imageType;
            while (type.length() > 0) {
                int amp = type.indexOf('&');
                String param = amp == -1 ? type : type.substring(0, amp);
                type = amp == -1 ? "" : type.substring(amp + 1);
                int eq = param.indexOf('=');
                String key = eq == -1 ? param : param.substring(0, eq);
                String value = eq == -1 ? "" : param.substring(eq + 1);
                try {
                    if (key.equals("encoding")) {
                        encoding = value;
                    } else if (key.equals("width")) {
                        width = Integer.parseInt(value);
                    } else if (key.equals("height")) {
                        height = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("Bad snapshot parameter: " + param);
                }
            }
        }
        if (encoding.equals("jpg")) {
            encoding = "jpeg";
        }
        if (!encoding.equals("png") && !encoding.equals("jpeg")) {
            throw new MediaException("Unsupported snapshot encoding: " + encoding);
        }
        if (width < 1 || height < 1 || width > 1024 || height > 1024) {
            throw new MediaException("Unsupported snapshot size: " + width + "x" + height);
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Blocks of one colour, so the picture stays small once compressed.
                int r = (x * 8 / width) * 255 / 7;
                int g = (y * 6 / height) * 255 / 5;
                int b = (picture * 40) & 0xff;
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, width - 1, height - 1);
        for (int i = 0; i < picture && 4 + i * 6 < width - 4; i++) {
            g.fillRect(4 + i * 6, height - 12, 4, 8);
        }
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("No writer for " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException("Snapshot failed: " + e.getMessage());
        }
        return out.toByteArray();
    }

    // ----- helpers

    private void notifyListeners(String event, Object data) {
        Vector copy;
        synchronized (this) {
            copy = (Vector) listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            ((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player closed: " + locator);
        }
    }

    private void checkRealized() {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("Player not realized: " + locator);
        }
    }

    private void checkDisplay() {
        checkRealized();
        if (!displayReady) {
            throw new IllegalStateException("initDisplayMode not called");
        }
    }
}
