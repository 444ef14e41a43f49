package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import gateway.ImpsGateway;

/**
 * Issues 17 and 26: the billing asked before any community starts, and a community's billing when
 * out of credit; the stand-in answers the choice unpaid (902) unless a test sets it paid.
 */
public class PreLoginBillingTest {
    @After
    public void tearDown() {
        // The billing and credit flags are static in the gateway. Clearing them gives the next
        // test the unpaid default, with no one out of credit.
        ImpsGateway.setBillingPaid(false);
        ImpsGateway.setOutOfCredit(null);
        stop();
    }

    @Test
    public void unpaidAnswerEndsTheProgram() throws Exception {
        start("generalBillingEnabled: true", "generalBillingShowVerificationScreen: true");
        waitScreen("OptionDialog");                // the billing server's offer and its options
        assertTrue(shows("Choose how to pay") && shows("1 day 0.99"));
        keys(DOWN, FIRE, DOWN, FIRE);              // pick "1 month 4.99"
        key(SOFT_LEFT);                            // OK
        waitScreen("ContactForm2");                // the verification code
        key(DOWN);
        type("12345");                             // the field keeps four characters
        assertEquals("1234", call(get(screen(), "addressField"), "getText"));
        // Two clears leave "12", a code shorter than the four characters.
        keys(CLEAR, CLEAR);
        key(SOFT_LEFT);                            // a short code is sent and refused unpaid
        waitFor("the unpaid answer", () -> shows("Out of credit"));
        key(SOFT_LEFT);                            // OK
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet()) == null);
        // An unpaid answer before sign-in ends the program before AppController sets up any
        // community.
        assertNull("no community was set up", get(cls("AppController"), "communities"));
    }

    @Test
    public void paidAnswerGoesOnToTheSignInForm() throws Exception {
        start("generalBillingEnabled: true", "generalBillingShowVerificationScreen: true");
        waitScreen("OptionDialog");
        // Set while the offer shows, before the code is sent, so the code's answer comes back
        // paid.
        ImpsGateway.setBillingPaid(true);
        key(SOFT_LEFT);                            // OK on the first option
        waitScreen("ContactForm2");
        key(DOWN);
        type("1234");
        key(SOFT_LEFT);                            // the code is sent and answered paid
        waitScreen("LoginForm");
    }

    /**
     * Closes an alert with this text (the 902 error that a message's answer shows beside the billing,
     * a keep-alive's 604 notice) when it shows; whether the screen shows.
     */
    private static boolean closing(String alert, String screen) {
        if (shows(alert)) {
            key(SOFT_RIGHT);                       // OK
        }
        // Meant for waitFor: each poll closes the alert if it shows, until the screen is on show.
        return screen.equals(screenName());
    }

    /** Signed in, on Bob's chat and out of credit: a message is sent and answered 902. */
    private static void outOfCreditOnTheChat() {
        waitFor("Bob in the list", () -> shows("Bob"));
        keys(DOWN, FIRE, FIRE);                    // Bob, then Start chat
        waitScreen("ConversationScreen");
        // Set only once the chat shows, so that the sign-in and the chat's opening are not
        // answered 902.
        ImpsGateway.setOutOfCredit("alice");
        type("hi");
        key(FIRE);                                 // answered 902: billing against billingURL
    }

    @Test
    public void outOfCreditAfterAnEarlier604ShowsTheOfferAndUnpaidGoesBackToTheChat() throws Exception {
        signIn();
        signInOther("alice", "secret");            // alice signs in elsewhere: the next request gets 604
        keys(FIRE, RIGHT, FIRE);                   // own status Away
        waitFor("the session-closed notice", () -> shows("The server ended the session"));
        key(SOFT_RIGHT);                           // OK
        waitScreen("LoginForm");
        type("secret");
        key(SOFT_RIGHT);                           // Sign in again
        // The new sign-in can bring the old 604 notice again. Closing it on each poll lets the
        // list show.
        waitFor("the list", () -> closing("The server ended the session", "ContactRegistry"));
        outOfCreditOnTheChat();
        waitFor("the billing offer", () -> "AlertRequest".equals(screenName()) && shows("Continue"));
        key(SOFT_RIGHT);                           // Continue
        waitScreen("OptionDialog");
        key(SOFT_LEFT);                            // OK on "1 day 0.99"
        waitScreen("ContactForm2");
        key(SOFT_LEFT);                            // OK: the choice is refused unpaid
        // The 902 alert can cover the dialog. The offer's Out of credit text must show once it is
        // closed.
        waitFor("the unpaid answer", () -> closing("(code:902)", "OptionDialog") && shows("Out of credit"));
        key(SOFT_LEFT);                            // OK
        waitFor("back on the chat", () -> closing("(code:902)", "ConversationScreen"));
    }

    @Test
    public void outOfCreditAnsweredPaidStaysOnTheChatSignedIn() throws Exception {
        signIn();
        String signedIn = session("alice");
        ImpsGateway.setBillingPaid(true);
        outOfCreditOnTheChat();                    // the billing server answers paid at once
        // A fixed pause, so the paid answer is handled while alice is still out of credit.
        sleep(2000);                               // its answer is handled
        ImpsGateway.setOutOfCredit(null);          // paid: her credit is back
        waitFor("the chat", () -> closing("(code:902)", "ConversationScreen"));
        type("again");
        key(FIRE);
        waitFor("the message at the gateway", () -> ConversationsTest.got("bob", "again"));
        assertEquals("ConversationScreen", screenName());
        // The paid answer keeps the session, so no new sign-in took place.
        assertEquals("still the same session", signedIn, session("alice"));
    }
}
