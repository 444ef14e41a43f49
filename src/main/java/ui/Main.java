/*
 * Entry point of the MIDlet: the constructor publishes the running instance in three static
 * fields, and the first startApp loads configuration, key maps, resources, key codes and strings
 * before handing control to the action queue. Any exception while loading prints its trace and
 * ends the MIDlet, so nothing is logged or dispatched. Later startApp calls, after a pause, only
 * log a resume event. destroyApp waits on AppController before logging only when the red button
 * ended the app. The shared Boolean constants are aliases of two objects, so payload flags can be
 * told apart by reference.
 */
package ui;

import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.Config;
import unnamed.DebugLog;
import unnamed.KeyCodes;
import unnamed.Resources;
import unnamed.Strings;
import unnamed.Task;
import unnamed.UserControllerAction;

public class Main extends MIDlet {
	/**
	 * True only when both are non-null, the lengths match and a case-insensitive regionMatches
	 * over the whole length succeeds, so ("Abc", "aBC") is true, ("Abc", "Ab") fails on length and
	 * two nulls give false.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a != null && b != null && b.length() == a.length() && a.regionMatches(true, 0, b,
																																	0, a.length())) {
			return true;
		} else {
			return false;
		}
	}
	public static Main instance;
	public static Main app;
	public static Main midlet;
	/**
	 * Every alias below points at one of these two objects, so a reference comparison matches
	 * across aliases of the same value, for example primaryFlag == LOCAL_ID.
	 */
	public static final Boolean FALSE = new Boolean(false);
	public static final Boolean TRUE = new Boolean(true);
	/** The GetList flag of the SYNC request (Protocol case 15 compares by reference); the other asks for the block list. */
	public static final Boolean TRUE_VALUE = TRUE;
	public static final Boolean primaryFlag = TRUE;
	public static final Boolean secondaryFlag = FALSE;
	/** Which of a block-and-delete pair a reply belongs to. */
	public static final Boolean LOCAL_ID = TRUE;
	public static final Boolean REMOTE_ID = FALSE;
	/** Payload of an automatic sign-in at start: not LOCAL_ID, so it leaves the active screen alone. */
	public static final Boolean startParams = REMOTE_ID;
	/**
	 * startApp is called again after each resume, so this flag keeps the loading and the first
	 * dispatch to a single run.
	 */
	private boolean started;
	
	public Main() {
		instance = app = midlet = this;
	}
	
	public void startApp() {
		if (!started) {
			started = true;
			try {
				Config.loadCommunities();
				Config.loadKeyMaps();
				Resources.init();
				KeyCodes.init();
				Strings.getInstance().load();
			} catch (Exception e) {
				e.printStackTrace();
				notifyDestroyed();
				return;
			}
			DebugLog.logEvent("Device vendor is: " + Config.getDeviceVendor(), 16);
			DebugLog.logEvent("Device name is: " + Config.getDeviceModel(), 16);
			// Screen size, clear key and SMS entries are logged as fixed literals, not read from
			// the device.
			DebugLog.logEvent("Screen width is: " + 240, 16);
			DebugLog.logEvent("Screen height is: " + 320, 16);
			DebugLog.logEvent("Clear key: " + "YES", 16);
			DebugLog.logEvent("SMS Sending: " + "NO", 16);
			DebugLog.logEvent("Image capture Engine: " + Config.getMediaType(), 16);
			// Startup ends by queuing the first action through Task.dispatch instead of running it
			// inline.
			Task.dispatch(new UserControllerAction(-1, 0));
		} else {
			DebugLog.logEvent("*** MIDLET RESUMED [1] ***", 16);
		}
	}
	
	public void pauseApp() {
		DebugLog.logEvent("*** MIDLET PAUSED [1] ***", 16);
	}
	
	public void destroyApp(boolean redButton) {
		// With redButton set, AppController.waitAndExit has to return before the destroyed event
		// is logged.
		if (redButton) {
			AppController.getInstance().waitAndExit();
			DebugLog.logEvent("*** MIDLET DESTROYED (RED BUTTON) ***", 16);
		} else {
			DebugLog.logEvent("*** MIDLET DESTROYED (EXIT) ***", 16);
		}
	}
}
