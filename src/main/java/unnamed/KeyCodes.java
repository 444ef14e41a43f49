/*
 * Holds canvas key constants: init fills a table of negative device key codes and mode values,
 * indexOfKey maps a key code to its table slot, and isDialKey accepts the digit keys and the star
 * key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyCodes {
    public static int keyStar = Canvas.KEY_STAR;
    public static int keyHash = Canvas.KEY_POUND;

    public static int modeFlags;
    public static int modeDefault;
    public static int modeExtra;

    private static int[] keyCodes;

    /**
     * Needs init to run first, because the table is only assigned there; an unmatched code comes
     * back unchanged, so -3 gives 2 and 53 gives 53.
     */
    public static int indexOfKey(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                return i;
            }
        }
        return keyCode;
    }

    public static void init() {
        keyCodes = new int[]{ -6, -7, -3, -4, -2, -1, -5, -10, -8, -11 };
        modeFlags = 65536;
        modeDefault = 0;
        modeExtra = 2;

        keyStar = Canvas.KEY_STAR;
        keyHash = Canvas.KEY_POUND;

    }

    public static boolean isDialKey(int key) {
        boolean isNumber = false;
        // Star counts as a dial key (slot 10 of a key map); hash does not, it cycles the key maps.
        if ((key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) || key == keyStar) {
            isNumber = true;
        }
        return isNumber;
    }
}
