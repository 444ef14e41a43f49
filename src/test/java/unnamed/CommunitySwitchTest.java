package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Issues 8 and 34: right on the community bar switches to the next community's screen. */
public class CommunitySwitchTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void rightSwitchesToTheNextCommunity() throws Exception {
        start();
        waitScreen("LoginForm");
        key(RIGHT);
        // Communities are numbered from 0, so RIGHT from the first makes community 1 active.
        assertEquals(1, call(cls("AppController"), "getActiveCommunity"));
        assertEquals(1, get(screen(), "communityId"));
        assertEquals("LoginForm", screenName());
    }

    @Test
    public void aCommunityWithoutAConfigFileShowsItsSignInForm() throws Exception {
        start("EnabledCommunities: MSN,YAHOO,ICQ,AIM");
        waitScreen("LoginForm");
        // Three RIGHTs from community 0 reach community 3, the fourth of the four enabled.
        keys(RIGHT, RIGHT, RIGHT);
        waitFor("the fourth community's form", () -> "LoginForm".equals(screenName()) && get(screen(), "communityId").equals(3));
    }

    @Test
    public void rightFromAFormAfterASwitchFromAListGoesToTheNextCommunity() throws Exception {
        signIn();
        key(RIGHT);                           // from the first community's list
        waitFor("the second community's form", () -> "LoginForm".equals(screenName()) && get(screen(), "communityId").equals(1));
        key(RIGHT);
        waitFor("the third community's form", () -> get(screen(), "communityId").equals(2));
    }

    @Test
    public void aNoticeWaitingForTheCommunitySwitchedToShowsAndItsFormTakesKeys() throws Exception {
        signIn();
        String other = signInOther("alice", "secret");   // alice signs in elsewhere: the gateway ends this session
        synchronized (gateway) {              // held: the status request learns of it after the switch
            keys(FIRE, RIGHT, FIRE);          // own status Away
            key(RIGHT);                       // the second community
            waitFor("the second community", () -> get(screen(), "communityId").equals(1));
        }
        // The first community's own screen is checked, because the screen shown now belongs to the
        // second one.
        waitFor("the first community signed out", () -> "LoginForm".equals(call(cls("AppController"), "getScreen", 0).getClass().getSimpleName()));
        key(LEFT);                            // back: the sign-in form slides in, the notice waits for it
        waitFor("the session-closed notice", () -> shows("The server ended the session"));
        key(SOFT_RIGHT);                      // OK
        waitScreen("LoginForm");
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        // The session must differ from the one signInOther made for alice elsewhere, which the
        // gateway kept.
        waitFor("alice signed in again", () -> session("alice") != null && !other.equals(session("alice")));
    }
}
