package unnamed;

/**
 * Lazily created singleton; getInstance is not synchronized, so first use is expected from one
 * thread.
 */
public final class ChannelManager {
   	private static ChannelManager instance;
   	private ChannelManager() {
   		this.keyActions = new KeyAction[KeyUtil.getSlotCount()];
   		this.smsCir = null;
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

	public final void registerKeyAction(String host, int port, int communityId, String sessionId) {
		// A code is bound only once: an existing action must be released before it can be
		// re-registered, and nothing is bound until a listener is set.
		if (this.listener != null && this.keyActions != null && this.keyActions[communityId] == null && KeyUtil.isTcpEnabled(communityId)) {
			this.keyActions[communityId] = new KeyAction(this.listener, host, port, communityId, sessionId);
		}
	}

	/**
	 * The first call creates the SMS CIR handler and keeps the community's cookie; later calls
	 * replace it only when the cookie is non-empty, and reconnect if not connected.
	 */
	public final void startSmsCir(int communityId, String cookie) {
		if (this.smsCir == null) {
			this.smsCir = new SmsCirHandler(this.listener, cookie, communityId);
		} else {
			if (cookie != null && cookie.length() > 0) {
				this.smsCir.setCookie(communityId, cookie);
			}
			if (!this.smsCir.connected) {
				this.smsCir.registerPushConnections();
			}
		}
	}

	public final void cancelSmsCir(int communityId) {
		if (this.smsCir != null) {
			// Passing null clears the cookie of this community; the handler shuts down only when
			// setCookie reports that no cookie is left.
			boolean noCookieLeft = this.smsCir.setCookie(communityId, null);
			if (noCookieLeft) {
				this.smsCir.shutdown();
			}
		}
	}

	/**
	 * Stops the action before dropping it so no held state survives once the slot is freed.
	 */
	public final void releaseKey(int communityId) {
		if (this.keyActions != null && this.keyActions[communityId] != null) {
			this.keyActions[communityId].stopCir();
			this.keyActions[communityId].setActive(false);
			this.keyActions[communityId] = null;
		}
	}

	public final void setCirActive(int communityId, boolean active) {
		if (this.keyActions != null && this.keyActions[communityId] != null) {
			this.keyActions[communityId].setActive(active);
		}
		if (active && this.smsCir != null && KeyUtil.hasCheckpoint()) {
			this.smsCir.setActive(active);
		}
	}

	public static void pinSlot(int communityId) {
		KeyAction.pinSlot(communityId);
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

	public static int getWokenCommunity() {
		return new SmsCirHandler().fetchReceivedSms();
	}

	/**
	 * False while there is no SMS CIR handler (startSmsCir has not run).
	 */
	public final boolean isWoken(int communityId) {
		return this.smsCir != null && this.smsCir.received[communityId];
	}

	public final void clearWoken(int communityId) {
		if (this.smsCir != null) {
			this.smsCir.received[communityId] = false;
		}
	}

	public final void setRunning(boolean flag) {
		if (this.smsCir != null) {
			this.smsCir.active = flag;
		}
	}

	private KeyAction[] keyActions;
	private SmsCirHandler smsCir;
	private Protocol listener;
	private int mode;

}
