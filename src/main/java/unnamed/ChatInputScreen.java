/*
 * Abstract key-driven text input item whose editing, scrolling, cancelling and painting are left
 * to subclasses. handleKey routes each key code: digits and star go to handleNumber, up and down
 * go to scrollBy, hash cycles the keymaps, and other codes go to cancel, send or soft keys. On a
 * full-keyboard device it hands editing to a native TextBox; handleKey ignores every key until
 * commandAction gets OK or Cancel and returns to the canvas. In multi-tap mode the active flag,
 * toggled by key 6, decides through canSend whether the non-digit keys are handled at all.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public abstract class ChatInputScreen extends Item implements KeyHandler, CommandListener, ActionHandler {

	protected int mode; 
	protected StringBuffer text;
	protected boolean active;

	/**
	 * Constraint bits passed to the native TextBox; in SMS mode the constructor ORs
	 * KeyCodes.modeFlags into them.
	 */
	private int inputConstraints;
	protected boolean multiTapEnabled;
	
	/** Current keymap index */
	protected int keyMapIndex;
	
	/** Keymaps */
	protected KeyMap[] keyMaps;

	/** Number of key presses for each key */
	int[] keyPressCounts = new int[11];

	/** Flag indicating whether there's a key pending or not. */
	protected boolean keyPending;

	/** Last key time */
	protected long lastKeyTime = 0;
	
	/**
	 * Created by openTextBox and set to null again on cancel or send, so commandAction can tell
	 * its two commands apart by identity.
	 */
	private Command sendCommand;
	private Command cancelCommand;
	private TextBox textBox;
	
	protected SoftKey menuItem;
	

	/** does the device have a full keyboard? */
	public static boolean fullKeyboard = false;

	/** t9 allowed */
	private boolean t9Allowed = this instanceof MultiTapTextField && 
			Config.getBooleanProperty("T9InConversationOnly", true);
	
	/** whether up/down keys may switch between conversations */
	private boolean conversationSwitchAllowed = this instanceof T9TextBox 
			&& Config.getBooleanProperty("supportedConversationSwitchOnMultiLine", false);

	
	/** Maximum text length */
	protected int maxLength;

	protected boolean pendingSend;
	
	protected int languageIndex;

	protected boolean autoSend;
	
	boolean smsMode;

	protected boolean lastKeyHandled;
	protected int lastKeyCode;
	
	/**
	 * True while the native TextBox is on screen; handleKey returns true for every key until
	 * commandAction clears it.
	 */
	private boolean textBoxOpen;
	
	
	protected ChatInputScreen(int flags, int inputConstraints) {
        this.inputConstraints = inputConstraints;
        // Bit 0x10000 of flags turns SMS mode on; bit 0x20000 turns multi-tap off, so multi-tap is
        // on only while that bit is clear.
        this.smsMode = (flags & 0x10000) == 0x10000;
        if (smsMode) {
            this.inputConstraints |= KeyCodes.modeFlags;
        }
        this.multiTapEnabled = (flags & 0x20000) != 0x20000;
        this.autoSend = false;
	}


	public void commandAction(Command cmd, Displayable displayable) {
		// Cleared first on either command, so keys reach handleKey again once the canvas is back.
		textBoxOpen = false;
		boolean ok = false;
		if (cmd == cancelCommand) {
			// reset commands so they can get recreated
			cancelCommand = null;
			sendCommand = null;
			textBox = null;
            
			onCancel(); 
			
		} else if (cmd == sendCommand) {
			ok = true;
			String message = textBox.getString();
			// Reset before submitting, so the TextBox and its commands are dropped and every
			// multi-tap press count starts again at zero.
			resetInput();
			submitText(message, true);
		}
        // Resumes the idle timer paused by openTextBox, then brings the game canvas back in place
        // of the TextBox.
        IdleTimer.resumeTimer();
		GameCanvas.getInstance().showCanvas();
		// Only an OK, never a cancel, also forwards "SEND" to the base screen when it is a
		// conversation or a message composer.
		if (ok && GameCanvas.getInstance().getBaseScreen() instanceof ConversationScreen) {
		    ((ConversationScreen) GameCanvas.getInstance().getBaseScreen()).handleEvent("SEND");
		} else if (ok && GameCanvas.getInstance().getBaseScreen() instanceof MessageComposer) {
			((MessageComposer) GameCanvas.getInstance().getBaseScreen()).handleEvent("SEND");
		}
	}
	
	
	
	public final void handleEvent(Object object) {
		// Feeds key code 8 to whatever screen is active; in handleKey here that code leads to
		// onCancel when canSend allows it.
		GameCanvas.getInstance().getActiveScreen().handleKey(8);
	}



	/**
	 * Clears the pending send, drops any TextBox and its commands, and restarts multi-tap
	 * counting, so the next open builds fresh ones.
	 */
	protected void resetInput() {
		pendingSend = false;
		sendCommand = null;
		cancelCommand = null;
		textBox = null;
		clearKeyPressCounts();
	}

	/*
	 * Just resets the number of times each key has been pressed.
	 */
	protected final void clearKeyPressCounts() {
		for (int i = 0; i < keyPressCounts.length; i++) {
			keyPressCounts[i] = 0;
		}
	}

	/**
	 * Submits text when OK/Send is pressed.
	 * @param text
	 */
	public abstract void submitText(String text, boolean close);

	/**
	 * Always closes the input and turns autoSend off after the subclass has taken the text.
	 */
	public final void submitMessage(String text) {
		submitText(text, true);
		autoSend = false;		
	}

	public final boolean isFullKeyboardMode() {
		// t9Allowed is true only for a MultiTapTextField with T9InConversationOnly on, so such a
		// field never uses full-keyboard mode, even on a full keyboard.
		return fullKeyboard && !t9Allowed;
	}

	/**
	 * Opens a native text box with the current text.
	 * 
	 * @param title
	 */
	private void openTextBox(String title) {
		// Pauses the idle timer and blocks handleKey before switching the display, then prefills
		// the box with the current text within maxLength and the stored constraints, with OK and
		// Cancel labels in the current language.
		textBoxOpen = true;
		IdleTimer.pause();
		textBox = new TextBox(title, getText(), maxLength, inputConstraints);
		sendCommand = new Command(Strings.get(languageIndex, Strings.OK_ID), Command.OK, 1);
		cancelCommand = new Command(Strings.get(languageIndex, Strings.CANCEL_ID), Command.BACK, 0);
		textBox.addCommand(sendCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
        GameCanvas.getInstance().setDisplayable(textBox);
	}

	/**
	 * With end index length - 1 the inclusive substring below returns the whole buffer; for "abc"
	 * it copies indices 0 to 2.
	 */
	public String getText() {
		if (text == null) {
			return "";
		}
		return substring(0, text.length() - 1);
	}

	/**
	 * Unlike String.substring, endIndex here is inclusive: substring(1, 2) on "abcd" returns "bc".
	 * An empty or null buffer returns "" for any indices.
	 */
	protected String substring(int startIndex, int endIndex) {
		if (text == null || text.length() == 0) {
			return "";
		}
		
		if (startIndex < 0 || endIndex > text.length()) {
			throw new IllegalArgumentException("Illegal arguments. Debug:\n"
					+ "startIndex = " + startIndex + "\n"
					+ "endIndex = " + endIndex + "\n"
					+ "buffer.size() = " + text.length());
		}
		// One extra slot because both ends are included.
		char[] data = new char[endIndex - startIndex + 1]; 
		
		for (int i = startIndex; i <= endIndex; i++) {
			data[i - startIndex] = text.charAt(i);
		}
		
		return "" + new String(data);		
	}

	/**
	 * Rejects an empty string, or one that would exceed maxLength: with maxLength 10 and 8
	 * characters held, "abc" gives 11 and nothing is appended. Otherwise each character goes
	 * through appendChar, and wrapText runs once at the end.
	 */
	public final boolean appendText(String s) {
		int sLength = s.length();
		if (sLength == 0 || (sLength + text.length() > maxLength)) {
			return false;
		}
		for (int i = 0; i < sLength; i++) {
			this.appendChar(s.charAt(i));
		}
		wrapText();
		return true;
	}

	protected abstract boolean appendChar(char key);

	/**
	 * Lays the text out again after appendText; a field that lays out on each appendChar keeps
	 * this empty one.
	 */
	protected void wrapText() {
	}

	/**
	 * Looks up the title text for the current input mode.
	 */
	protected final void updateTitle(boolean smsActive) {
		String title;
		// A languageIndex of -1 selects the generic text; any other index selects that language's
		// hint.
		if (languageIndex == -1) {
			title = Strings.get(Strings.GENERIC_TEXT);
		} else {
			title = Strings.get(languageIndex, Strings.EMPTY_HINT);
		}

		UiNode screen = GameCanvas.getInstance().getActiveScreen();
		if (screen == null) {
			return;
		}
	}

	/**
	 * Returns false only when multi-tap is on and the field is inactive; without multi-tap it
	 * always returns true.
	 */
	public final boolean canSend() {
		if (multiTapEnabled && !(multiTapEnabled && active)) {
			return false; 
		}
		return true;
	}

	public final boolean isTextEmpty() {
		return text.length() == 0;
	}

	/**
	 * Only values past the end wrap back to 0, and press counts are cleared so the next press
	 * starts at the new map's first character.
	 */
	public final void setKeyMapIndex(int value) {
		keyMapIndex = value;
		if (keyMapIndex >= keyMaps.length) {
			keyMapIndex = 0;
		}
		clearKeyPressCounts();
	}

	public final int getKeyMapIndex() {
		return keyMapIndex;
	}
	
	protected final void setActive(boolean value) {
		this.active = value;
		// Deactivating also drops any pending multi-tap key.
		if (!value) {
			updateTitle(false);
			keyPending = false;
		} else {
			updateTitle(pendingSend);
		}
		
	}
	
	/**
	 * Handles all that gets past the key filters of the OSD.
	 * 
	 * <p>Responsibilities:<br/>
	 *             * Scroll <br/>
	 *             * Keypad number handling <br/>
	 *             * Backspace <br/>
	 * </p>
	 */
	public boolean handleKey(final int keyCode) {
		// While the native TextBox is open every key is claimed here so nothing reaches the hidden
		// canvas.
		if (textBoxOpen) {
			return true;
		}
		lastKeyCode = keyCode;
		// In multi-tap mode key 6 toggles active: inactive makes canSend false, so
		// setActive(true); active makes it true, so setActive(false).
		if (keyCode == 6 && multiTapEnabled) {
			setActive(!canSend());
			return true;
		} else if (keyCode == 6 && isFullKeyboardMode() && isTextEmpty()) {
			// With a full keyboard and empty text, key 6 opens the native editor instead.
			openTextBox("");
			return true;
		}
		
		keyPending = false;
		// Any dial key first activates multi-tap input; on a full keyboard it submits the current
		// text and opens the native editor instead.
		if (KeyCodes.isDialKey(keyCode)) {
			if (isFullKeyboardMode()) {
				submitText(getText(), true);
				openTextBox("");
				return true;
			}
			if (multiTapEnabled) {
				setActive(true);
			}
			// Star uses slot 10 of the 11 key slots; the digits use 0 to 9.
			if (keyCode == KeyCodes.keyStar) {
				return handleNumber(10);
			} 
            // A digit code gives its value, e.g. '7' - '0' = 7.
            return handleNumber(keyCode - '0');			
		}
	    
		// Keys other than dial keys are handled only when canSend allows; lastKeyTime is reset so
		// no multi-tap timeout carries over.
		if (canSend()) {
			lastKeyTime = 0;
			if (keyCode == 8) {
				return onCancel();
			} else if (keyCode == 2 && !isFullKeyboardMode()) {
				// With the menu open, or when conversation switching applies to empty text, up and
				// down fall through to false for other handlers.
				if (!GameCanvas.getInstance().isMenuOpen() && !(conversationSwitchAllowed && isTextEmpty())) {
					return scrollBy(-1);
				}
			} else if (keyCode == 3 && !isFullKeyboardMode()) {
				if (!GameCanvas.getInstance().isMenuOpen() && !(conversationSwitchAllowed && isTextEmpty())) {
					return scrollBy(1);
				}
			} else if (keyCode == KeyCodes.keyHash && !isFullKeyboardMode()) {
				// An OwnedPanel with empty text leaves hash unhandled.
				if (this instanceof OwnedPanel && isTextEmpty()) {
					return false;
				}
				// Hash steps to the next keymap, wrapping from the last to the first, and restarts
				// press counting.
				keyMapIndex++;
				if (keyMapIndex >= keyMaps.length) {
		            keyMapIndex = 0;
		        }
		        clearKeyPressCounts();
		        return true;
	        } else if (keyCode == 6 && GameCanvas.getInstance().getBaseScreen() instanceof ConversationScreen) {
	        	((ConversationScreen) GameCanvas.getInstance().getBaseScreen()).handleEvent("SEND");
				return true;        
	        } else if (keyCode == 4) {
	        	// Key 4 passes right = false and key 5 passes right = true.
	        	return handleSoftKey(false);
	        } else if (keyCode == 5) {
	        	return handleSoftKey(true);
	        }
		}

		return false;
	}

	/**
	 * Releases key
	 * @param keyCode
	 */
	public abstract boolean handleKeyRelease(int keyCode);

	/**
	 * Handles numeric keys.
	 * @param number
	 */
	protected abstract boolean handleNumber(int number);

	/**
	 * Handles cancel key.
	 */
	protected abstract boolean onCancel();

	/**
	 * Handles scroll for input (up, down keys).
	 * @param delta
	 */
	protected abstract boolean scrollBy(int delta);
	
	/**
	 * Default leaves soft keys unhandled; subclasses override to claim them.
	 */
	protected boolean handleSoftKey(boolean right) {
		return false;
	}

	
	/**
	 * Hiding drops the pending key and, in multi-tap mode, deactivates input; showing updates the
	 * title with the pending-send state.
	 */
	public final void setVisible(boolean shown) {
        super.setVisible(shown);
        
		updateTitle(shown && pendingSend);
		keyPending = false;
        
		if (multiTapEnabled && !shown) {
			setActive(false);
		}
	}

	public final int getMode() {
		return mode;
	}

	/**
	 * Paints the content with phase 0.
	 */
	public void paint(Graphics g) {
	    paintContent(g, 0);
	}
	
	public abstract void paintContent(Graphics g, int phase);

}
