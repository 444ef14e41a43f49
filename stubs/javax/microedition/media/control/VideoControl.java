/*
 * Stand-in for the device's MMAPI (JSR-135) javax.microedition.media.control.VideoControl, which
 * the host emulator does not supply (its javax.microedition.media has only VolumeControl and
 * ToneControl). Only the members the program calls are declared; on a phone this interface
 * extends GUIControl, which the program does not use.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Shows a player's video and takes still pictures from it. A camera player ("capture://video")
 * hands one out through getControl("VideoControl").
 */
public interface VideoControl extends Control {

    /** Display mode that draws the video straight onto a Canvas given to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    /** Must be called once before the video is shown. With USE_DIRECT_VIDEO, arg is the Canvas. */
    Object initDisplayMode(int mode, Object arg);

    /** Places the video on the Canvas, relative to its top left corner. */
    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /**
     * Takes a picture of the current frame, encoded as imageType asks ("encoding=png", ...; null
     * for the device's default).
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
