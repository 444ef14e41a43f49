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
        keys(CLEAR, CLEAR);
        key(SOFT_LEFT);                            // a short code is sent and refused unpaid
        waitFor("the unpaid answer", () -> shows("Out of credit"));
        key(SOFT_LEFT);                            // OK
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet()) == null);
        assertNull("no community was set up", get(cls("AppController"), "communities"));
    }

    @Test
    public void paidAnswerGoesOnToTheSignInForm() throws Exception {
        start("generalBillingEnabled: true", "generalBillingShowVerificationScreen: true");
        waitScreen("OptionDialog");
        ImpsGateway.setBillingPaid(true);
        key(SOFT_LEFT);                            // OK on the first option
        waitScreen("ContactForm2");
        key(DOWN);
        type("1234");
        key(SOFT_LEFT);                            // the code is sent and answered paid
        waitScreen("LoginForm");
    }

    @Test
    public void outOfCreditShowsTheOfferAndUnpaidGoesBackToTheChat() throws Exception {
        signIn();
        waitFor("Bob in the list", () -> shows("Bob"));
        keys(DOWN, FIRE, FIRE);                    // Bob, then Start chat
        waitScreen("ConversationScreen");
        ImpsGateway.setOutOfCredit("alice");
        type("hi");
        key(FIRE);                                 // answered 902: billing against billingURL
        waitFor("the billing offer", () -> "AlertRequest".equals(screenName()) && shows("Continue"));
        key(SOFT_RIGHT);                           // Continue
        waitScreen("OptionDialog");
        key(SOFT_LEFT);                            // OK on "1 day 0.99"
        waitScreen("ContactForm2");
        key(SOFT_LEFT);                            // OK: the choice is refused unpaid
        waitFor("the unpaid answer", () -> {
            if (shows("(code:902)")) {
                key(SOFT_RIGHT);                   // OK on the error alert
            }
            return "OptionDialog".equals(screenName()) && shows("Out of credit");
        });
        key(SOFT_LEFT);                            // OK
        waitScreen("ConversationScreen");
    }
}
