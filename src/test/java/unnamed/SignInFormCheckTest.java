package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Issue 8: with a minimum length set, the sign-in form itself refuses an empty user name. */
public class SignInFormCheckTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void emptyUserNameIsRefusedByTheForm() throws Exception {
        start("usernameMin_MSN: 1");
        waitScreen("LoginForm");
        key(SOFT_RIGHT);                      // Sign in with nothing typed
        // The form shows the refusal with code 403 before anything is sent.
        waitFor("the form's message", () -> shows("(code: 403)"));
        Object community = call(cls("AppController"), "getCommunity", 0);
        // Because the form refused the name, no sign-in request was started.
        assertFalse("no sign-in was started", (Boolean) get(community, "loginInProgress"));
    }
}
