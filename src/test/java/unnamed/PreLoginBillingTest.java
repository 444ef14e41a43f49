package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 17: the billing asked before any community starts; the stand-in answers unpaid (902). */
public class PreLoginBillingTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void unpaidAnswerEndsTheProgram() throws Exception {
        start("displayGeneralTerms: true", "generalBillingEnabled: true");
        waitScreen("BillingConfirmDialog");   // the general terms come first
        key(SOFT_LEFT);                       // Accept: the billing is asked next
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet()) == null);
        assertNull("no community was set up", get(cls("AppController"), "communities"));
    }
}
