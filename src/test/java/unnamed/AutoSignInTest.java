package unnamed;

import static harness.Phone.*;

import org.junit.After;
import org.junit.Test;

/** Issue 8: "sign in automatically" is stored with the password and used at the next start. */
public class AutoSignInTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void nextStartSignsInByItself() throws Exception {
        start();
        waitScreen("LoginForm");
        type("alice");
        key(DOWN);
        type("secret");
        // Ticking the box brings up a notice that has to be dismissed before the form takes keys
        // again.
        keys(DOWN, DOWN, FIRE);               // tick "Sign in automatically"
        waitFor("its notice", () -> shows("signed in automatically"));
        key(SOFT_LEFT);                       // OK
        waitScreen("LoginForm");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");   // the community's terms
        key(SOFT_LEFT);                       // Accept
        waitScreen("ContactRegistry");       // signed in: the exit below signs out
        String first = session("alice");
        restart();                            // signs out on the way down; RMS stays
        // The id has to differ from the first one. The exit signed out, so only a sign-in at the
        // next start can make a new session.
        waitFor("a new session", () -> session("alice") != null && !session("alice").equals(first));
        waitScreen("ContactRegistry");
    }
}
