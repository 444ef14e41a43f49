package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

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
    public void signInWithAnOnlinePatternWithoutUserAgentSendsTheOwnPresence() throws Exception {
        start("statusPatterns0_MSN: 1;T;null;1;null;null;");
        signIn("secret");
        waitFor("online at the gateway", () -> "1".equals(PresenceTest.aliceAtGateway("ST")));
    }

    @Test
    public void cancelMarksTheAnswerWaitingForTheProcessor() {
        MessageProcessor processor = new MessageProcessor(null, null);
        TransactionBuffer answer = new TransactionBuffer();
        answer.addTransaction(7);
        processor.enqueue(answer);
        assertTrue(processor.markQueuedMessages(7, true));
        assertTrue(answer.isValid(0) && answer.isEnabled(0));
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
