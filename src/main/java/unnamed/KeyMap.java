package unnamed;

/**
 * Multi-tap table with one char string for each of 11 keys: digits 0-9 plus star at 10.
 */
public final class KeyMap {

	/** Characters mapped to each key. */
	private String[] keys = new String[11]; 

	/** Prefix */
	String prefix = "";

	public static KeyMap PRIMARY;
	public static KeyMap SECONDARY;
	public static KeyMap NUMERIC;
	public static KeyMap SYMBOLS;

	public KeyMap(String prefix, String[] values) {
		super();
		if (values.length != 11) {
			throw new IllegalArgumentException("KeyMap should have all keys mapped.");
		}
		this.keys = values;
		// The prefix must have at least 3 chars or substring throws; only the first 3 are kept.
		this.prefix = prefix.substring(0, 3);
	}

	/**
	 * Gets char for key and current iteration.
	 * @param key
	 * @param iteration
	 */
	public final char getChar(int key, int iteration) {
	    String values = keys[key];
		// Repeated presses cycle through the chars; with "abc", iteration 4 gives 'b'.
		return values.charAt(iteration % values.length());
	}

	/**
	 * Gets length for key mapping.
	 * @param key
	 */
	public final int getLength(int key) {
		return keys[key].length();
	}

}
