package unnamed;

import static harness.Phone.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import gateway.ImpsGateway;

/** Issue 16: help, the About page and the gateway's notices. */
public class HelpAndNoticesTest {
    @After
    public void tearDown() {
        // The upgrade flag is static in the gateway. It is reset so a failed test does not pass it
        // on to later tests.
        ImpsGateway.setUpgradeRequired(false);
        stop();
    }


    @Test
    public void helpShowsTheGatewaysTextAndAboutShowsTheVersion() throws Exception {
        // The help directory given here supplies the help text checked below.
        start(new File("stubs/gateway/users.txt"), new File("stubs/gateway/help"));
        signInOnForm();
        waitScreen("ContactRegistry");
        menu("Help");
        waitFor("the help text", () -> shows("switch between communities"));
        key(SOFT_RIGHT);                      // Back
        waitScreen("ContactRegistry");
        menu("About");
        waitFor("the version", () -> "MainMenuScreen".equals(screenName()) && shows("Version 6.0.0.0"));
    }

    @Test
    public void forcedUpgradeAndSessionCloseShowTheirScreens() throws Exception {
        start();
        signInOnForm();
        waitScreen("ContactRegistry");
        // alice signs in elsewhere: the gateway ends this session
        call(gateway, "imps", "WV12LR0 UI=wv:alice CI=WV://VENDOR/W980i PW=secret SC=alice#W980i#2");
        keys(FIRE, RIGHT, FIRE);              // own status Away: that request learns of it (a keep-alive comes only every 30 s)
        waitFor("the session-closed notice", () -> shows("The server ended the session"));

        // Set before the restart so the next sign-in's answer carries the upgrade notice.
        ImpsGateway.setUpgradeRequired(true);
        // The restart keeps the stored user name, so only the password is typed below.
        restart();
        waitScreen("LoginForm");
        type("secret");                       // the stored user name puts focus in the password
        key(SOFT_RIGHT);
        waitFor("the upgrade notice", () -> "FriendsScreen".equals(screenName()) && shows("new version"));
    }
}
