package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 14: typing a message on the keypad, emoticons, the T9 / full keyboard toggle. */
public class ChatTextEntryTest {
    @After
    public void tearDown() {
        stop();
    }

    private static void openChatWithBob(String... jadLines) throws Exception {
        signIn(jadLines);
        waitFor("Bob in the list", () -> shows("Bob"));
        keys(DOWN, FIRE, FIRE);               // Bob, then Start chat
        waitScreen("ConversationScreen");
    }


    /** Whether the gateway holds a new message for bob with this MC field. */
    private static boolean bobGot(String mc) {
        // The stub gateway's queue is walked while its monitor is held, as every other read of its
        // state in these tests does.
        synchronized (gateway) {
            Object bob = ((Map<?, ?>) get(gateway, "users")).get("bob");
            for (Object item : (List<?>) get(bob, "queue")) {
                // The "MC=" prefix and the trailing space make the whole field match. So
                // bobGot("i") is not met by a message "hi", and quoted values must include their
                // quotes.
                if (((String[]) item)[1].contains("MC=" + mc + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void escapesAboveU8000AndShortOnesAreRead() {
        assertEquals("\u8bf4 x", TextUtil.unescapeUnicode("\\u8bf4 x"));
        assertEquals("a\\u12 \\u", TextUtil.unescapeUnicode("a\\u12 \\u"));
    }

    @Test
    public void keypadMessageIsSentAsTyped() throws Exception {
        openChatWithBob();
        type("hi 42x");
        key(CLEAR);                           // deletes the x
        keys('#', '2', '*');                  // capitals: A, then the star key's first character
        key(FIRE);                            // send
        waitFor("the message at the gateway", () -> bobGot("\"hi 42A*\""));
        waitFor("the message in the chat", () -> shows("hi 42A*"));
    }

    @Test
    public void holdingADigitAtTheStartOfAFullFieldLeavesTheText() throws Exception {
        openChatWithBob("maxCharactersPerOutgoingMessage_MSN: 2");
        type("hi");
        keys(LEFT, LEFT, '2');                // the cursor before the h; the full field takes no a
        // The key repeat goes straight to the display, because key() only presses and releases.
        // This is the held key.
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyRepeated('2');   // held
        // Waits until the repeat has been handled, so the keys below act on the text it left.
        sync();
        keys(RIGHT, CLEAR, FIRE);             // deletes the h, sends
        // With a limit of 2, "hi" fills the field. Neither the press nor the hold of 2 changes it,
        // and deleting the h leaves "i".
        waitFor("the message at the gateway", () -> bobGot("i"));
    }

    @Test
    public void messageOfThreeLinesIsClearedKeyByKey() throws Exception {
        openChatWithBob();
        // 30 × 3 keys = 90 characters, so exactly 90 CLEARs empty the field. bobGot("ok") then
        // matches only if nothing is left before the "ok".
        for (int i = 0; i < 30; i++) {
            keys('2', '3', '0');              // "ad " thirty times: three lines, the last two shown
        }
        for (int i = 0; i < 90; i++) {
            key(CLEAR);
        }
        type("ok");
        key(FIRE);
        waitFor("the message at the gateway", () -> bobGot("ok"));
    }

    @Test
    public void emoticonIsSentAndDrawnAsImageAndT9IsRemembered() throws Exception {
        openChatWithBob();
        menu("Emoticons");
        waitScreen("SignInPanel");
        key(RIGHT);                           // the second emoticon, sad
        key(SOFT_LEFT);                       // OK inserts its code
        waitScreen("ConversationScreen");
        key(FIRE);
        waitFor("the emoticon at the gateway", () -> bobGot("\":(\""));
        Object[] history = (Object[]) call(get(screen(), "secondaryBar"), "getChildren");
        Object text = get(history[history.length - 1], "textItem");
        // This is the first range on the first line of the newest history entry.
        Object range = ((Object[]) ((Object[]) get(text, "lines"))[0])[0];
        assertEquals("an emoticon cell", 2, get(range, "kind"));
        assertNotNull(call(call(cls("EmoticonSet"), "getInstance", 0), "getEmoticonImage", ":(", 0, 2));

        menu("Turn T9 on");
        assertEquals(Boolean.TRUE, get(cls("ChatInputScreen"), "fullKeyboard"));
        key(FIRE);                            // full keyboard: fire opens the phone's own text box
        waitFor("the text box", () -> Display.getDisplay(midlet()).getCurrent() instanceof TextBox);
        restart();
        waitScreen("LoginForm");
        assertEquals(Boolean.TRUE, get(cls("ChatInputScreen"), "fullKeyboard"));
    }
}
