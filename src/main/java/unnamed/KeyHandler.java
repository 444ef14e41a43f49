package unnamed;

/**
 * Key events sent to the focused component; a false return lets the caller handle the key.
 */
public interface KeyHandler {

	/**
	 * Notifies key press.
	 * @param keyCode
	 * 
	 * @return true if key was handled; otherwise returns false
	 */
	boolean handleKey(int keyCode);

	/**
	 * Notifies that key was released.
	 * @param keyCode
	 * 
	 * @return true if key was handled; otherwise returns false
	 */
	boolean handleKeyRelease(int keyCode);

}
