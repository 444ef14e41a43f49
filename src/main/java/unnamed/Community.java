/*
 * Holds one account's settings, avatar cache and event callbacks. RmsStorage loads the settings in
 * the constructor and saves them in unregister, through readState and writeState, which must keep
 * the same field order. Session callbacks (contact list, user data, contacts, transaction state,
 * billing transfer) update the contact registry, alerts and the visible screen. Avatars are stored
 * as raw bytes in two parallel vectors, guarded by cacheLock when written or looked up, and
 * bounded to cacheSize entries with the oldest dropped first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Community implements RmsPersistable {


    public CommunityUIHandler account;
    
    /** Community identifier */
    public int accountId;

	/** Pending status */
	public String pendingStatus;

	/** User nick name */
	public String nickname;

	/** Sign-in password; saved only while rememberPassword is set. */
	public String password;

	/** Whether the password is remembered. */
	public boolean rememberPassword;

	/** Whether to sign in automatically at start. */
	public boolean autoLogin;

	/** Whether the greeting message has been shown. */
	public boolean welcomeSent;

	
	/** Notify on message flag. */
	public boolean notifyOnMessage;

	/** Notify when contacts come online. */
	public boolean notifyOnOnline;

	/** Show offline contacts */
	public boolean showOffline;
	
	/** Group setting */
	public boolean groupsEnabled;
	
	/** Display name set in the settings screen. */
	public String displayName;
	
	/**
	 * Quick texts, edited in the quick text screen.	 
	 */
	public String[] quickTexts = new String[Strings.QUICK_TEXTS_COUNT];

	
	/**
	 * Nudge notification option.
	 */
	public boolean notifyNudge;

	
	/** Id of the request the user waits for, or -1. */
	public int pendingRequest = -1;
	
	
	/** Avatar cache size */
	public int cacheSize;

	/**
	 * Avatar data cache.
	 */
	public Vector avatarBytes;

	/** Avatar cache identifier. */
	public Vector avatarIds;

	/** Avatar cache lock. */
	public Object cacheLock;
	
	/** When set, the next disconnect keeps the current screen. */
	public boolean keepScreenOnDisconnect;
	
	
	/**
	 * Constructor.
	 */
	public Community(final int clientIndex, CommunityUIHandler account) {
	    // cacheSize comes from the account's avatarCachingNumber property, default 5, and sizes
	    // both parallel vectors.
	    super();
	    this.cacheLock = new Object();
	    this.keepScreenOnDisconnect = false;
	    this.account = account;
		this.accountId = clientIndex;
		this.cacheSize = Config.getCommunityIntProperty(clientIndex, "avatarCachingNumber", 5);
        this.avatarBytes = new Vector(cacheSize);
        this.avatarIds = new Vector(cacheSize);
        // Set before loading and never written by writeState, so the greeting is shown at most
        // once per Community instance.
        this.welcomeSent = false;

		// Any exception while loading is swallowed, so construction always completes.
		try {
			RmsStorage.load(this);
		} catch (Exception ioex) {
		}
	}

	public final void onContactListUpdated() {
		DebugLog.logEvent("Contact List Updated", 8);
		// The registry is refreshed first; when isConnected is false, the right command is also
		// taken off an active progress screen.
		ContactRegistry.getInstance(accountId).handleEvent(false);
		
		if (!isConnected()) {
			UiNode screen = GameCanvas.getInstance().getActiveScreen();
			if (screen instanceof ProgressScreen) {
				((ProgressScreen) screen).commands.rightCommand = null;
			}				
		}		
	}
	
	public final void onUserDataUpdated() {
		DebugLog.logEvent("User Data Updated", 8);		
		UiNode screen = GameCanvas.getInstance().getActiveScreen();
		// on the contact list (a resumed session's own presence) there is nothing to go back from
		if (screen instanceof CarouselScreen && !(screen instanceof ContactRegistry)) {
			AppController.getInstance().restorePreviousScreen(accountId);
			ContactRegistry.getInstance(accountId).handleEvent(false);
			AppController.getInstance().refreshActiveScreen();
		} else {
			ContactRegistry.getInstance(accountId).handleEvent(true);
		}
	}

	public final void handleContacts(String[] contacts, int length) 
	{
		boolean vibrated = false;

		// Only the first length entries are read, and null or empty names are skipped.
		for (int i = 0; i < length; i++) {
			try {
				if (contacts[i] == null || "".equals(contacts[i])) {
					continue;
				}

				Conversation entry = AppController.getCommunity(accountId).findContact(contacts[i]);
				// The sound plays at most once per call, for the first contact found going from
				// inactive to active while notifyOnOnline is set.
				if (entry != null && !entry.previousActive && entry.active) {
					if (AppController.getCommunityState(accountId).notifyOnOnline && !vibrated) {
						MonitorHolder.getInstance().playContactSound();					
						vibrated = true;
					}
				}
					
		        ChatController.refreshIfActive(contacts[i]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		
		ContactRegistry.getInstance(accountId).handleEvent(true);
		
	}

	public final void onTransactionState(int reason, int value) {
		// State value 5 shows an error alert. The first "$" in the mapped error text becomes the
		// title, and the code is appended: "Cannot reach $" with code 7 gives "Cannot reach
		// <title>.\n(code: 7)". The alert has an OK soft key, and the account switches to screen
		// 2.
		if (value == 5) {
			Hashtable params = new Hashtable();
            AppController appController = AppController.getInstance();
            int mapErrorCode = AppController.getCommunity(accountId).mapErrorCode(reason);
            String errorText = AppController.getCommunity(accountId).getErrorText(mapErrorCode);
			String msg = TextUtil.replaceFirst(errorText, 
					"$", 
					Strings.get(accountId, Strings.TITLE_ID));
			
			params.put("title", Strings.get(accountId, Strings.TITLE_ID));
			params.put("text", msg + ".\n(code: " + mapErrorCode + ")");
			
			SoftKey okItem = new SoftKey(Strings.get(accountId, Strings.OK_ID), 
						new UserControllerAction(accountId, 98));
			
			params.put("cmdLine", new Command2(null, okItem));
			AlertManager.getInstance().showAlert(accountId, 32, false, params);
			appController.showScreen(accountId, 2);
			appController.refreshActiveScreen();
			// Returns before the log line below, so only non-error states are logged.
			return;
		}
		// Any reason other than -1 builds a status line and shows it only on this account's
		// progress screen while login is in progress.
		if (reason != -1) {
			// first get state text format
			String format = TextUtil.replaceFirst(Strings.get(accountId, Strings.STATE_FORMAT), 
					"$", 
					Strings.get(accountId, Strings.TITLE_ID));
			String message = format + " " + nickname;
			DebugLog.logEvent("on state: [" + message + "]", 16);
			CarouselScreen screen = GameCanvas.getInstance().getBaseScreen();
			if (screen.communityId == accountId && screen instanceof ProgressScreen) {
				if (account.loginInProgress) {
					((ProgressScreen) screen).setMessage(message);
				}
			}
			GameCanvas.getInstance().requestFullRepaint();
		}
		DebugLog.logEvent("Transaction State " + reason + 
				" state " + value, 8);
	}

	public final void sendHello() {
		// Before login the greeting goes through the billing screen; after login screen 27 is
		// pushed for every configured community, each followed by pushActiveScreen with 0.
		if (!welcomeSent) {
			welcomeSent = true;
			Hashtable table = new Hashtable();
			table.put("TEXT", Strings.get(Strings.UPGRADE_TEXT));
			if (DownloadManager.isPreLogin()) {
				DownloadManager.pushBillingScreen(accountId, 27, table);
			} else {
				for (int i = 0; i < Config.getCommunityCount(); i++) {
					AppController.getInstance().pushScreen(i, 27, table);
					AppController.getInstance().pushActiveScreen(i, 0);
				}
			}
		}
	}


	public final void storeAvatar(String user, String imageData) {
	    if (imageData != null) {
	        // The string's bytes are cached, not the decoded image; getAvatar decodes them later.
	        byte[] data = ByteUtil.copyRange(imageData.getBytes(), 0, imageData.length());
	        synchronized (cacheLock) {
	            // When full, the oldest pair at index 0 is removed from both vectors, keeping ids
	            // and bytes aligned: with cacheSize 5 the sixth user evicts the first. Storing the
	            // same user again adds another entry, and indexOf lookups find the earlier one.
	            if (avatarIds.size() == cacheSize) {
	                avatarIds.removeElementAt(0);
	                avatarBytes.removeElementAt(0);
	            }
            
	            avatarIds.addElement(user);
	            avatarBytes.addElement(data);
	        }

	        // After the lock is released, the active screen is refreshed only if it shows this
	        // user's account info or conversation.
	        UiNode screen = GameCanvas.getInstance().getActiveScreen();
	        Conversation contact = ChatController.findEntry(user, accountId);
	        if (screen instanceof AccountInfoScreen && user.equals(((AccountInfoScreen) screen).account.title)) {
	            ((AccountInfoScreen) screen).refresh(true);
	        } else if (screen instanceof ConversationScreen
	                && ((ConversationScreen) screen).getContact() == contact) {
	            ((ConversationScreen) screen).refresh();
	        }
	    }
	}

	public final void commitPending() {
		pendingStatus = nickname;
	}

	public final boolean isAvatarSupported() {
		return Config.getCommunityBooleanProperty(accountId, "avatarSupport", false);
	}

	public final boolean isNudgeEnabled() {
		return Config.getCommunityBooleanProperty(accountId, "enableNudge", false);
	}

    public final boolean isGroupsHandled() {
        return Config.
            getCommunityBooleanProperty(accountId, "handleGroups", false);
    }

	
	/**
	 * Save errors are swallowed.
	 */
	public final void unregister() {
		try {
			RmsStorage.save(this);
		} catch (Exception ioex) {
		}
	}

	/**
	 * Restores defaults: credentials and texts are empty, the notify and display flags come from
	 * this account's configuration, and quick texts are the localized defaults.
	 */
	public final void reset() {
		nickname = "";
		password = "";
		rememberPassword = false;
		autoLogin = false;
		pendingStatus = "";
		notifyOnMessage = Config.getCommunityBooleanProperty(accountId, "notifyWhenReceivingMessage", true);
		notifyOnOnline = Config.getCommunityBooleanProperty(accountId, "notifyContactsComeOnline", true);
		notifyNudge = Config.getCommunityBooleanProperty(accountId, "notifyNudgeVibration", true);
		showOffline = Config.getCommunityBooleanProperty(accountId, "showOfflineContacts", true);
		
		groupsEnabled = Config.getCommunityBooleanProperty(accountId, "groupsMode", true);
		displayName = "";
		pendingRequest = -1;
		
		for (int i = 0; i < Strings.QUICK_TEXTS_COUNT; i++) {
		    quickTexts[i] = Strings.get(Strings.QUICK_TEXTS_BASE + i);		    
		}
		
	}

	/**
	 * Gets name for save.
	 */
	public final String getStoreName() {
		// One store per account, e.g. "community2" for account 2.
		return "community" + accountId;
	}

	/**
	 * Reads fields in exactly writeState's order, including QUICK_TEXTS_COUNT quick texts;
	 * changing either side alone breaks stored records.
	 */
	public final void readState(DataInputStream input) throws IOException {
		this.nickname = input.readUTF();
		this.password = input.readUTF();
		this.rememberPassword = input.readBoolean();
		this.autoLogin = input.readBoolean();
		this.pendingStatus = input.readUTF();
		this.notifyOnMessage = input.readBoolean();
		this.notifyOnOnline = input.readBoolean();
		this.showOffline  = input.readBoolean();
        this.groupsEnabled = input.readBoolean();
        this.displayName = input.readUTF();
		this.pendingRequest = input.readInt();
        this.notifyNudge = input.readBoolean();
		for (int i = 0; i < Strings.QUICK_TEXTS_COUNT; i++) {
		    quickTexts[i] = input.readUTF();
		}       
	}

	public final void writeState(DataOutputStream output) throws IOException {
		// Every string field must be non-null here, since DataOutputStream.writeUTF throws
		// NullPointerException on null.
		output.writeUTF(this.nickname);
		// Without rememberPassword an empty password and autoLogin false are saved, so stale values are
		// not restored. readState must read the fields in this same order.
		if (rememberPassword) {
			output.writeUTF(this.password);
		} else {
			output.writeUTF("");
		}

		output.writeBoolean(this.rememberPassword);
		if (rememberPassword) {
			output.writeBoolean(this.autoLogin);
		} else {
			output.writeBoolean(false);
		}
		output.writeUTF(this.pendingStatus);
		output.writeBoolean(this.notifyOnMessage);
		output.writeBoolean(this.notifyOnOnline);			
		output.writeBoolean(this.showOffline);
		output.writeBoolean(this.groupsEnabled);
		output.writeUTF(this.displayName);
		output.writeInt(this.pendingRequest);
        output.writeBoolean(this.notifyNudge);
		for (int i = 0; i < Strings.QUICK_TEXTS_COUNT; i++) {
		    output.writeUTF(quickTexts[i]);		    
		}
	}

	/**
	 * Sets active/online status.
	 * @param state
	 */
	public final void setActive(boolean state) {
        AppController.getInstance().setDisplayOn(accountId, state);
	}

	/**
	 * Whether the session of this community is connected.
	 */
	public final boolean isConnected() {
		return account.session.isSuspended();
	}

	/**
	 * Gets the configured domains, or null when there are none.
	 */
	public final String[] getDomains() {
		// Only the account at Config.msnIndex has domains; getField is 1-based, so field i goes to
		// slot i - 1.
		if (accountId == Config.msnIndex) {
			String domains = Config.getCommunityProperty(accountId, "domains", "");
			int count = TextUtil.countSeparated(domains, ',');
			if (count == 0) {
				return null;
			}
			String[] result = new String[count];
			for (int i = 1; i <= count; i++) {
				result[i - 1] = TextUtil.getField(domains, ',', i);
			}
			return result;
		}
		return null;
	}

	/**
	 * Goes offline: clears cached data and shows the offline screen.
	 */
	public void disconnect(boolean clearAlerts) {
		// Goes offline, empties the avatar cache and contact registry, and marks login-form focus
		// for this account before any screen change.
		setActive(false);
		clearCache();
		ContactRegistry.getInstance(accountId).clearContacts();
		LoginForm.markFocusRequest(accountId);
		if (clearAlerts) {
			AlertManager.getInstance().clear(accountId, false);
		}
		// keepScreenOnDisconnect spares only one disconnect from the screen change; it is always
		// cleared after.
		if (!keepScreenOnDisconnect) {
			AppController.getInstance().showScreen(accountId, 2);
			// The active screen is refreshed only if it belongs to this account and the idle timer
			// is not paused.
			if (accountId == GameCanvas.getInstance().getActiveScreen().communityId && !IdleTimer.paused) {
				AppController.getInstance().refreshActiveScreen();
			}
		}
		keepScreenOnDisconnect = false;
	}

	/**
	 * 
	 * @param id
	 */
	public final boolean isValid(String id) {
		
		if (id == null) {
			return false;
		}
		
		// Rules by network: the aim and yahoo accounts need a non-empty id, icq a base-10 long,
		// msn an '@' after at least one character ("@x" fails). Any other account accepts every
		// non-null id.
		if (accountId == Config.aimIndex) {
			if (id.length() == 0) {
				return false;
			}
		} else if (accountId == Config.icqIndex) {
			try {
				Long.parseLong(id, 10);
			} catch (NumberFormatException nex) {
				return false;
			}
		} else if (accountId == Config.msnIndex) {
			if (id.indexOf("@") < 1) {
				return false;
			}
		} else if (accountId == Config.yahooIndex) {
			if (id.length() == 0) {
				return false;
			}
		}
		return true;
	}

	public final void requestAvatar(String id) {
		byte[] imagebytes = null;
		synchronized (cacheLock) {
			// The lock covers only the lookup; screens are refreshed after it is released.
			if (this.avatarIds.contains(id)) {
				imagebytes = (byte[]) this.avatarBytes.elementAt(avatarIds.indexOf(id));
			}
		}
		if (imagebytes != null) {
            UiNode screen = GameCanvas.getInstance().getActiveScreen();
            Conversation contact = ChatController.findEntry(id, accountId);
            if (screen instanceof AccountInfoScreen && id.equals(((AccountInfoScreen) screen).account.title)) {
				((AccountInfoScreen) screen).refresh(true);
			} else if (screen instanceof ConversationScreen
			        && ((ConversationScreen) screen).getContact() == contact) {
				((ConversationScreen) screen).refresh();
			}
		} else {
			// On a cache miss the request sends transaction type 22 with the id as payload, under
			// a fresh request id; if that id is -1 a send failure is reported.
			CommunityUIHandler handler = AppController.getCommunity(accountId);
			TransactionManager session = handler.session;
			Object[] payload = new Object[2];
			payload[0] = new Integer(22);
			payload[1] = new String(id);
			TransactionBuffer request = session.createRequest();
			int requestId = TransactionBuffer.nextId();
			request.setObject(payload, request.addTransaction(requestId));
			session.connector.createCommand(22, payload, request, false);
			session.connector.sendRequest(request, false);
			if (requestId == -1) {
				handler.reportError(requestId, ErrorMessages.SEND_FAILED);
			}
		}		
	}

	public final boolean hasAvatar(String user) {
        return avatarIds.contains(user);
    }

	/**
	 * Bytes are fetched under the lock and decoded outside it; returns null when the user has no
	 * cached avatar.
	 */
	public final Image getAvatar(String user) {
	    byte[] data = null;
	    synchronized (cacheLock) {
	        int at = avatarIds.indexOf(user);
	        if (at != -1) {
	            data = (byte[]) this.avatarBytes.elementAt(at);
	        }
	    }
	    return data == null ? null : 
	            Image.createImage(data, 0, data.length);
	}

	/**
	 * Clears cache.
	 */
	public void clearCache() {        
        avatarBytes.removeAllElements();
        avatarIds.removeAllElements();
	}

	public final void onBillingFileTransfer(String id, boolean isReported, String text, 
	        String type) {
	    // A reported transfer sends text to id as a message; otherwise the type string is shown in
	    // an alert and error messages are removed from an open conversation.
	    if (isReported) {
            AppController appController = AppController.getInstance();
            AppController.getCommunity(accountId).sendMessage(id, text);
        } else {
			Hashtable params = new Hashtable();
			params.put("title", Strings.get(accountId, Strings.TITLE_ID));
			params.put("text", type);
			AlertManager.getInstance().showAlert(accountId, 32, true, params);
			CarouselScreen screen = GameCanvas.getInstance().getBaseScreen();
			if (screen instanceof ConversationScreen) {
			    ((ConversationScreen) screen).removeErrorMessages();
			}
        }
	}

	/**
	 * Enables/disables this community.
	 */
	public final void setEnabled(boolean enabled) {
        // Passes the flag to this account's download manager to finish billing.
        DownloadManager.forCommunity(accountId).finishBilling(enabled);
	}

}
