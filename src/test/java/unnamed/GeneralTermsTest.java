/*
 * Drives the emulated phone through the general-terms dialog the descriptor turns on: Cancel must
 * end the MIDlet, and Accept must lead to the sign-in form and be stored so that a restart skips
 * the dialog.
 */
package unnamed;

import static harness.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue 17: the general terms at the first start, when the descriptor turns them on. */
public class GeneralTermsTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void cancelEndsTheProgram() throws Exception {
        start("displayGeneralTerms: true");
        waitScreen("BillingConfirmDialog");
        key(SOFT_RIGHT);                      // Cancel
        // The MIDlet has ended once the bridge no longer holds a context for it.
        waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(midlet()) == null);
    }

    @Test
    public void acceptIsStoredAndNotAskedAgain() throws Exception {
        start("displayGeneralTerms: true");
        waitScreen("BillingConfirmDialog");
        key(SOFT_LEFT);                       // Accept
        waitScreen("LoginForm");
        restart();
        waitScreen("LoginForm");
    }
}
