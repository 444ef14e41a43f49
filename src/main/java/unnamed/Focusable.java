package unnamed;

/**
 * Key handler whose selected entry the OK soft key can run, and that can be switched on or off.
 */
public interface Focusable extends KeyHandler {
	boolean executeSelected();
	boolean isSelectable();
	boolean isFocusable();
	void activate();
	void deactivate();
}
