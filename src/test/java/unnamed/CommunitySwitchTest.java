package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Issue 8: right on the community bar switches to the next community's screen. */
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
        assertEquals(1, call(cls("AppController"), "getActiveCommunity"));
        assertEquals(1, get(screen(), "communityId"));
        assertEquals("LoginForm", screenName());
    }

    @Test
    public void rightFromAFormAfterASwitchFromAListGoesToTheNextCommunity() throws Exception {
        signIn();
        key(RIGHT);                           // from the first community's list
        waitFor("the second community's form", () -> "LoginForm".equals(screenName()) && get(screen(), "communityId").equals(1));
        key(RIGHT);
        waitFor("the third community's form", () -> get(screen(), "communityId").equals(2));
    }
}
