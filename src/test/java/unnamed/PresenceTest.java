/*
 * Tests own status and contacts' presence against the stub gateway. Helpers walk the menus by
 * entry label, read alice's presence attributes straight from the gateway's users map, and reach
 * the first community's contact model through AppController. Own status changes must reach the
 * gateway's ST attribute. Bob's updates, sent on his own session, must show in alice's contact
 * list, and a status without text must clear the old note.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Issue 10: own status, status text, contacts' presence. */
public class PresenceTest {
    @After
    public void tearDown() {
        stop();
    }

    /** Runs the entry with this label of the menu on show. */
    private static void pick(String label) {
        Object[] items = (Object[]) call(screen(), "getItems");
        // The label must be among the items, because the loop has no other bound and moves down
        // one row per entry until it matches.
        for (int i = 0; !label.equals(get(items[i], "text")); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Opens My status in the menu and runs its entry with this label. */
    private static void myStatus(String label) {
        key(SOFT_LEFT);
        waitScreen("Menu");
        Object menu = screen();
        pick("My status");
        // The screen name stays Menu when the status submenu replaces the main menu, so the wait
        // also needs a different screen object.
        waitFor("the status menu", () -> "Menu".equals(screenName()) && screen() != menu);
        pick(label);
    }

    /** The value of alice's presence attribute as the gateway holds it. */
    static String aliceAtGateway(String attr) {
        // Reads under the gateway's monitor, so the maps are not read halfway through a change the
        // gateway makes while holding it.
        synchronized (gateway) {
            Object alice = ((Map<?, ?>) get(gateway, "users")).get("alice");
            String[] value = (String[]) ((Map<?, ?>) get(alice, "presence")).get(attr);
            // value[1] holds the attribute's value; for ST this is the level, then ';' and the
            // text when one is set, as in "1;at work".
            return value == null ? null : value[1];
        }
    }

    /** The first community's contacts (its DataModel). */
    static Object contacts() {
        return get(call(cls("AppController"), "getCommunity", 0), "contacts");
    }

    @Test
    public void ownStatusIsSent() throws Exception {
        signIn();
        myStatus("Busy");
        waitScreen("ContactRegistry");
        waitFor("busy at the gateway", () -> "6".equals(aliceAtGateway("ST")));
        assertEquals(6, get(call(contacts(), "getOwnContact"), "level"));
    }

    @Test
    public void ownStripOpensAboveTheListAndSetsTheStatus() throws Exception {
        signIn();
        key(FIRE);                            // the own row opens its status strip
        Object header = get(screen(), "overlayCarousel");
        // The strip's bottom edge (positionY plus height) must meet the selected row's top, so the
        // strip sits directly above the list.
        assertEquals((int) get(header, "positionY") + (int) get(header, "height"), get(get(screen(), "selection"), "positionY"));
        keys(RIGHT, FIRE);                    // Online, Away
        waitFor("away at the gateway", () -> "4".equals(aliceAtGateway("ST")));
    }

    @Test
    public void statusTextIsSentWithTheStatus() throws Exception {
        signIn();
        myStatus("Change status message");
        waitScreen("ContactForm2");
        type("at work");
        key(SOFT_LEFT);                       // Save
        waitFor("the text at the gateway", () -> "1;at work".equals(aliceAtGateway("ST")));
    }

    @Test
    public void contactsNewStatusAndTextShowInTheList() throws Exception {
        signIn();
        String bob = signInOther("bob", "hunter2");
        other("WV12UP1 SI=" + bob + " UV=((OS,T,T),(UA,T,MP),(ST,T,\"6;busy now\"))");
        Object contact = call(contacts(), "getContact", "bob");
        waitFor("bob's status", () -> "busy now".equals(get(contact, "note")) && Integer.valueOf(6).equals(get(contact, "level")));
        key(DOWN);                            // Bob's row
        waitFor("bob's status text in the list", () -> shows("busy now"));
    }

    @Test
    public void contactsStatusWithoutTextClearsTheOldText() throws Exception {
        signIn();
        String bob = signInOther("bob", "hunter2");
        Object contact = call(contacts(), "getContact", "bob");
        other("WV12UP1 SI=" + bob + " UV=((OS,T,T),(ST,T,\"4;at the shop\"))");
        waitFor("bob's status text", () -> "at the shop".equals(get(contact, "note")));
        // An ST holding only the level 1, with no text, must reset the contact's note to an empty
        // string.
        other("WV12UP2 SI=" + bob + " UV=((ST,T,1))");
        waitFor("bob's text cleared", () -> "".equals(get(contact, "note")));
        key(DOWN);                            // Bob's row
        other("WV12UP3 SI=" + bob + " UV=((ST,T,\"4;back soon\"))");
        waitFor("bob's new text in the list", () -> shows("back soon") && !shows("at the shop"));
    }
}
