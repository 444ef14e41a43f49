package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issues 8 and 35: signing in from the sign-in form. */
public class SignInTest {
    @After
    public void tearDown() {
        stop();
    }

    private static void signIn(String password) {
        waitScreen("LoginForm");
        type("alice");
        key(DOWN);
        type(password);
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");   // the community's terms, shown for a new user
        key(SOFT_LEFT);                       // Accept
    }

    @Test
    public void rightPasswordSignsInAndShowsContactList() throws Exception {
        start();
        signIn("secret");
        waitFor("alice's session", () -> session("alice") != null);
        waitScreen("ContactRegistry");
    }

    @Test
    public void holdingADigitAtTheStartOfAFullUserNameLeavesIt() throws Exception {
        start("usernameCapacity_MSN: 5");
        waitScreen("LoginForm");
        type("alice");
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, '2');   // the cursor before the a; the full field takes no other a
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyRepeated('2');   // held
        sync();
        key(DOWN);
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");
        key(SOFT_LEFT);                       // Accept
        waitFor("alice's session", () -> session("alice") != null);
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysSignedOut() throws Exception {
        start();
        signIn("wrong");
        waitFor("the error", () -> shows("Invalid password"));
        assertNull(session("alice"));
    }

    @Test
    public void cancelledSignInEndsOnTheFormAndTheNextSignInWorks() throws Exception {
        start();
        synchronized (gateway) {              // held: the answer, an error, comes after the Cancel
            signIn("wrong");
            waitScreen("ProgressScreen");
            key(SOFT_RIGHT);                  // Cancel
        }
        waitFor("the error over the form", () -> shows("Invalid password"));
        key(SOFT_RIGHT);                      // OK
        waitScreen("LoginForm");
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("ContactRegistry");
    }
}
