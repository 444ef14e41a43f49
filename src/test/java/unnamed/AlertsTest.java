/*
 * These tests run the app through the harness's phone keys and a stub gateway. They check that an
 * incoming message or contact request brings up the AlertRequest screen, that the Settings
 * alert-sound choice sets the message sound's volume, and that idle mode keeps the session and
 * still delivers messages. Other users sign in on the gateway with signInOther and send raw
 * protocol lines through other(...), and waitFor then polls the screen until the expected state
 * shows.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/** Issue 15: alerts, the alert sound and the idle layer. */
public class AlertsTest {
    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so each test begins with its own
        // start.
        stop();
    }


    @Test
    public void errorCodeOutsideTheTableShowsItsFallbackText() {
        // Code 411 has no text until it is registered; the registration below uses the same last
        // argument, 0, that the lookup passes.
        assertEquals("", ErrorMessages.lookupMessage(ErrorMessages.CODE_23, 0));
        new ErrorMessages().registerMessage(1, 411, "Length required", 0);
        assertEquals("Length required", ErrorMessages.lookupMessage(411, 0));
    }

    @Test
    public void messageAndContactRequestRaiseAlerts() throws Exception {
        signIn();
        String bob = signInOther("bob", "hunter2");
        // The MC text is quoted because it holds a space; with MC=hi later in the file, no quotes
        // are needed.
        other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice RI= RG= RM= MC=\"hi alice\"");
        // Both conditions must hold at once: a message alert for some other text would not pass.
        waitFor("the message alert", () -> "AlertRequest".equals(screenName()) && shows("hi alice"));
        key(SOFT_RIGHT);                      // Open
        waitScreen("ConversationScreen");
        assertTrue(shows("hi alice"));

        String dave = signInOther("dave", "pw");  // alice is not dave's contact: adding her again asks her
        // The RN line takes alice off dave's friends list and the AN line adds her back, so the
        // add reaches alice as a request showing dave's name.
        other("WV12LM1 SI=" + dave + " CL=friends RN=((,wv:alice))");
        other("WV12LM2 SI=" + dave + " CL=friends AN=((Alice,wv:alice))");
        waitFor("the contact request alert", () -> "AlertRequest".equals(screenName()) && shows("dave"));
    }

    @Test
    public void messageAlertShowsAfterHelpAndBack() throws Exception {
        // The help directory gives the Help screen the text that the wait below looks for.
        start(new File("stubs/gateway/users.txt"), new File("stubs/gateway/help"));
        signInOnForm();
        waitScreen("ContactRegistry");
        menu("Help");
        waitFor("the help text", () -> shows("switch between communities"));
        key(SOFT_RIGHT);                      // Back
        waitScreen("ContactRegistry");
        String bob = signInOther("bob", "hunter2");
        other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice RI= RG= RM= MC=\"hi alice\"");
        waitFor("the message alert", () -> "AlertRequest".equals(screenName()) && shows("hi alice"));
    }

    @Test
    public void alertSoundSettingSetsTheMessageSoundVolume() throws Exception {
        signIn();
        menu("Settings");
        waitScreen("SettingsScreen");
        // The fifth entry down is the alert sound list, and FIRE opens it.
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);   // the alert sound list
        keys(DOWN, FIRE);                     // Quiet
        key(SOFT_LEFT);                       // Save
        waitScreen("ContactRegistry");

        // While the test holds the player's monitor, the queued sound waits there to be looked at.
        Object player = call(cls("MonitorHolder"), "getInstance");
        Object[] sound;
        synchronized (player) {
            // Bob signs in and sends inside the block, so the sound is queued while the monitor is
            // still held.
            String bob = signInOther("bob", "hunter2");
            other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice RI= RG= RM= MC=hi");
            // Queued sounds are keyed by their resource path, and each value is an array whose
            // element 3 is checked below.
            Hashtable<?, ?> queued = (Hashtable<?, ?>) get(player, "soundData");
            waitFor("the message sound", () -> queued.get("/GENERAL/msg.mid") != null);
            sound = (Object[]) queued.get("/GENERAL/msg.mid");
        }
        // The Quiet choice saved above gives a volume of 30.
        assertEquals(30, ((Integer) sound[3]).intValue());
    }

    @Test
    public void idleLayerShowsAfterTimeoutAndKeyFetchesWhatCameMeanwhile() throws Exception {
        // With a 5000 ms idle timeout, the contact list goes idle during the waits below.
        start("idleTimeout: 5000");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Captures the error stream, where a stack trace from the idle request's answer would be
        // printed.
        System.setErr(new PrintStream(output, true));
        try {
            signInOnForm();                   // the list goes idle 5 s after the last key
            waitScreen("CommunityInfoScreen");
            sleep(1000);                      // the answer to the idle-mode request
        } finally {
            // Restored in finally so that the real error stream is back even if signing in or
            // waiting fails.
            System.setErr(err);
        }
        // On failure, the assertion message is the captured output, which shows the stack trace.
        assertFalse(output.toString(), output.toString().contains("at unnamed.TransactionManager"));  // the idle request's answer
        assertTrue(session("alice") != null);  // idle mode keeps the session
        String bob = signInOther("bob", "hunter2");
        other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice RI= RG= RM= MC=\"while idle\"");
        // Any key leaves the idle layer, and the message sent meanwhile must then show as an
        // alert.
        key(DOWN);
        waitFor("the message sent while idle", () -> "AlertRequest".equals(screenName()) && shows("while idle"));
    }
}
