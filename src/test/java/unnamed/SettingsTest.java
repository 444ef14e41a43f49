package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Issues 16 and 32: the settings screen. */
public class SettingsTest {
    @After
    public void tearDown() {
        stop();
    }


    @Test
    public void displayNameAndAlertSoundAreSavedAndSent() throws Exception {
        signIn();

        menu("Settings");
        waitScreen("SettingsScreen");
        type(" w");                           // the name field has focus: "alice" becomes "alice w"
        keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);   // the alert sound list
        keys(DOWN, FIRE);                     // Quiet
        key(SOFT_LEFT);                       // Save
        waitScreen("ContactRegistry");

        // bob asks the gateway for alice's presence and gets the new alias
        String bob = (String) call(gateway, "imps", "WV12LR0 UI=wv:bob CI=WV://VENDOR/W980i PW=hunter2 SC=bob#W980i#1");
        String bobSession = bob.substring(bob.indexOf("SI=") + 3);
        // Asks the gateway for alice's presence with bob's session until the AI attribute reads
        // "alice w".
        waitFor("the alias at the gateway", () -> ((String) call(gateway, "imps",
                "WV12GP1 SI=" + bobSession + " UI=wv:alice")).indexOf("(AI,T,\"alice w\")") != -1);
        sleep(3000);                          // the gateway's answer to the alias is handled
        // The alias answer must leave the list on screen.
        assertEquals("ContactRegistry", screenName());

        restart();                            // the sound comes back from RMS, the name from the gateway
        waitScreen("LoginForm");
        // Read before signing in, so the sound can only have come from RMS.
        assertEquals("Quiet", call(call(cls("AppController"), "getInstance"), "getAlertSound"));
        type("secret");                       // the user name is kept, the password has focus
        key(SOFT_RIGHT);                      // Sign in
        // the own presence can show the list before the sign-in ends, and its end shows the list anew
        waitFor("the own row with the name", () -> "ContactRegistry".equals(screenName()) && shows("alice w")
                && !(Boolean) get(call(cls("AppController"), "getCommunity", 0), "loginInProgress"));
        menu("Settings");
        waitScreen("SettingsScreen");
        assertEquals("alice w", call(get(screen(), "nameField"), "getText"));
    }

    @Test
    public void aResumedSessionShowsTheOwnNameAndStatus() throws Exception {
        signIn();
        menu("Settings");
        waitScreen("SettingsScreen");
        type(" w");                           // "alice w"
        key(SOFT_LEFT);                       // Save
        // The test waits until the gateway holds the alias, so the resumed session has a name to
        // fetch.
        waitFor("the alias at the gateway", () -> "alice w".equals(PresenceTest.aliceAtGateway("AI")));

        restartWithoutSignOut();              // the stored session is resumed
        waitFor("the own row with the name", () -> "ContactRegistry".equals(screenName()) && shows("alice w"));
        // The resumed session must restore the own status level, 1 here.
        assertEquals("the own status", 1, get(call(PresenceTest.contacts(), "getOwnContact"), "level"));
        menu("Settings");
        waitScreen("SettingsScreen");
        assertEquals("alice w", call(get(screen(), "nameField"), "getText"));
    }
}
