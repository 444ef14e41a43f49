package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** Issue 8: signing in from the sign-in form. */
public class SignInTest {
    @After
    public void tearDown() {
        stop();
    }

    private static void signIn(String password) throws Exception {
        start();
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
        signIn("secret");
        waitFor("alice's session", () -> session("alice") != null);
        waitScreen("ContactRegistry");
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysSignedOut() throws Exception {
        signIn("wrong");
        waitFor("the error", () -> shows("Invalid password"));
        assertNull(session("alice"));
    }
}
