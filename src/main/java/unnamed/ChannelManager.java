package unnamed;

/**
 * Lazily created singleton; getInstance is not synchronized, so first use is expected from one
 * thread.
 */
public final class ChannelManager {
   	private static ChannelManager instance;
   	private ChannelManager() {
   		this.keyActions = new KeyAction[KeyUtil.getSlotCount()];
   		this.timer = null;
   		this.listener = null;
   		this.mode = 0;
   	}

	public static ChannelManager getInstance() {
   		if (instance == null) {
   			instance = new ChannelManager();
   		}
		return instance;
	}

	public final void setListener(Protocol pr) {
		this.listener = pr;
	}

	public final void registerKeyAction(String pressedXml, int pressedTextID, int pressedCode, String heldXml) {
		// A code is bound only once: an existing action must be released before it can be
		// re-registered, and nothing is bound until a listener is set.
		if (this.listener != null && this.keyActions != null && this.keyActions[pressedCode] == null && KeyUtil.isTcpEnabled(pressedCode)) {
			this.keyActions[pressedCode] = new KeyAction(this.listener, pressedXml, pressedTextID, pressedCode, heldXml);
		}
	}

	/**
	 * The first call creates the timer and keeps its xml and timeout; later calls replace them
	 * only when xml is non-empty, and reconnect if not connected.
	 */
	public final void startTimer(int timeout, String xml) {
		if (this.timer == null) {
			this.timer = new SmsCirHandler(this.listener, xml, timeout);
		} else {
			if (xml != null && xml.length() > 0) {
				this.timer.setCookie(timeout, xml);
			}
			if (!this.timer.connected) {
				this.timer.registerPushConnections();
			}
		}
	}

	public final void cancelTimer(int pressedCode) {
		if (this.timer != null) {
			// Passing null clears the entry for this code; the timer shuts down only when
			// setCookie reports it was found.
			boolean timerFound = this.timer.setCookie(pressedCode, null);
			if (timerFound) {
				this.timer.shutdown();
			}
		}
	}

	/**
	 * Stops the action before dropping it so no held state survives once the slot is freed.
	 */
	public final void releaseKey(int pressedCode) {
		if (this.keyActions != null && this.keyActions[pressedCode] != null) {
			this.keyActions[pressedCode].stopCir();
			this.keyActions[pressedCode].setActive(false);
			this.keyActions[pressedCode] = null;
		}
	}

	public final void setKeyHeld(int code, boolean held) {
		if (this.keyActions != null && this.keyActions[code] != null) {
			this.keyActions[code].setActive(held);
		}
		if (held && this.timer != null && KeyUtil.hasCheckpoint()) {
			this.timer.setActive(held);
		}
	}

	public static void resetKey(int pressedCode) {
		KeyAction.pinSlot(pressedCode);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final int getMode() {
		return this.mode;
	}

	public static void setDelay(long delay) {
		KeyUtil.setOverrideRate(delay);
	}

	public static int getDefaultCount() {
		return new SmsCirHandler().fetchReceivedSms();
	}

	/**
	 * False while there is no SMS timer (startTimer has not run).
	 */
	public final boolean isKeySet(int pressedCode) {
		return this.timer != null && this.timer.received[pressedCode];
	}

	public final void clearKeySet(int pressedCode) {
		if (this.timer != null) {
			this.timer.received[pressedCode] = false;
		}
	}

	public final void setRunning(boolean flag) {
		if (this.timer != null) {
			this.timer.active = flag;
		}
	}

	private KeyAction[] keyActions;
	private SmsCirHandler timer;
	private Protocol listener;
	private int mode;

}
