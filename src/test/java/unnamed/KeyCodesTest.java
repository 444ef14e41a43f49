package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class KeyCodesTest {
    @Test
    public void softAndNavigationKeysMapToSlotsAndStarIsADialKey() {
        // Init must run before the lookups. A negative code maps to a slot, and a digit's code
        // maps to itself.
        KeyCodes.init();
        assertEquals(0, KeyCodes.indexOfKey(-6));
        assertEquals(6, KeyCodes.indexOfKey(-5));
        assertEquals(Canvas.KEY_NUM5, KeyCodes.indexOfKey(Canvas.KEY_NUM5));
        // star is slot 10 of a key map; hash cycles the key maps
        assertTrue(KeyCodes.isDialKey(Canvas.KEY_STAR));
        assertFalse(KeyCodes.isDialKey(Canvas.KEY_POUND));
    }
}
