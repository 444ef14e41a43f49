package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import harness.Phone;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;

/** Issue 8: a session not signed out is stored and rebound at the next start, without a new login. */
public class RebindSessionTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void nextStartRebindsTheSavedSession() throws Exception {
        signIn();
        String first = session("alice");
        // the phone goes off: the MIDlet ends without signing out (destroyApp(false)), its
        // connections with it
        call(get(call(cls("AppController"), "getCommunity", 0), "session"), "updateCirConnection", true);
        MIDletContext context = MIDletBridge.getMIDletContext(midlet());
        call(midlet(), "destroyApp", false);
        MIDletBridge.destroyMIDletContext(context);
        ((Common) get(Phone.class, "emulator")).initMIDlet(true);   // the next start; RMS stays
        call(Phone.class, "started");
        waitScreen("ContactRegistry");                     // signed in by the rebind
        assertEquals("the same session, no new sign-in", first, session("alice"));
    }
}
