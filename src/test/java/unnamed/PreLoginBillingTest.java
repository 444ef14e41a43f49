package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 17: the billing asked before any community starts; the stand-in answers the choice unpaid (902). */
public class PreLoginBillingTest {
    @After
    public void tearDown() {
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
}
