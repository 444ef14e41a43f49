package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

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
        // Tokens that match at the gateway prove the start rebound the stored session rather than
        // signing in anew.
        restartWithoutSignOut();                          // the phone goes off and on; RMS stays
        waitScreen("ContactRegistry");                     // signed in by the rebind
        assertEquals("the same session, no new sign-in", first, session("alice"));
    }
}
