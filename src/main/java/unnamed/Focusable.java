package unnamed;

/**
 * Key handler that can also be highlighted and switched on or off.
 */
public interface Focusable extends KeyHandler {
	boolean isHighlighted();
	boolean isSelectable();
	boolean isFocusable();
	void activate();
	void deactivate();
}
