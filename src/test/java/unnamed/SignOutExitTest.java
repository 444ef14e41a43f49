/*
 * Signs alice in, opens the menu and checks both ways out. Sign out must end the session at the
 * gateway, return to the form and clear the stored session token. Exit must ask for confirmation,
 * end the session and end the MIDlet.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 8: signing out of a community, and exiting while signed in. */
public class SignOutExitTest {
    @After
    public void tearDown() {
        stop();
    }

    private static void signInAndOpenMenu() throws Exception {
        signIn();
        waitFor("alice's session", () -> session("alice") != null);
        key(SOFT_LEFT);                       // Menu
    }

    @Test
    public void signOutLogsOutAndShowsSignInForm() throws Exception {
        signInAndOpenMenu();
        // Nine steps down from the top entry reach Sign out.
        for (int i = 0; i < 9; i++) {
            key(DOWN);                        // Sign out, the entry before Exit
        }
        key(SOFT_LEFT);                       // OK
        waitFor("the logout at the gateway", () -> session("alice") == null);
        waitScreen("LoginForm");
        Object session = get(call(cls("AppController"), "getCommunity", 0), "session");
        // An empty token means no session is kept for a rebind at the next start.
        assertEquals("the saved session is cleared", "", get(session, "token"));
    }

    @Test
    public void exitLogsOutAndEndsTheMidlet() throws Exception {
        signInAndOpenMenu();
        // From the top entry, UP wraps to the last entry.
        key(UP);                              // Exit, the last entry
        key(SOFT_LEFT);                       // OK
        waitFor("the confirmation", () -> shows("Sign out and exit"));
        key(SOFT_RIGHT);                      // OK
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet()) == null);
        assertNull(session("alice"));
    }
}
