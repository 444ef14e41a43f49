/*
 * These tests cover chats as the user sees them and as the stub gateway records them. Each test
 * signs alice in, has other users sign in and send messages with say, then presses keys and checks
 * the screen, ChatController or ConversationTab state, or the gateway's queued messages through
 * got. openChat moves the list selection onto a contact and starts the chat. chatWith reads whose
 * chat is on screen, and historySize reads how many messages a stored chat holds. Two tests
 * restart the app to check that a chat's history outlives it.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Issue 11: open and switch chats, receive, send to many, quick texts, close, history. */
public class ConversationsTest {
    @After
    public void tearDown() {
        // Stops the app after each test, pass or fail, so the next test's sign-in starts it again.
        stop();
    }

    /** Selects the contact's row in the list and starts the chat. */
    private static void openChat(String id) {
        // Waits until the community can find the contact, so its row exists before the selection
        // moves.
        waitFor(id + " in the list", () -> call(call(cls("AppController"), "getCommunity", 0), "findContact", id) != null);
        // Presses DOWN at most six times, stopping once the focused item is the selection and the
        // selected contact is id. If it never matches, FIRE lands on another row and the waitFor
        // below fails.
        for (int i = 0; i < 6 && !(get(screen(), "focusedItem") == get(screen(), "selection")
                && id.equals(get(call(screen(), "getSelectedContact"), "title"))); i++) {
            key(DOWN);
        }
        keys(FIRE, FIRE);                     // the row's actions, then Start chat
        waitFor("the chat with " + id, () -> id.equals(chatWith()));
    }

    private static String chatWith() {
        // Returns null on any screen other than a chat, which callers use to mean "no chat open".
        return "ConversationScreen".equals(screenName()) ? (String) get(get(screen(), "contact"), "title") : null;
    }


    private static void say(String session, String from, String text) {
        // Sends straight through the gateway's imps entry with the sender's session and the text
        // quoted: say(s, "bob", "hi") sends "... SE=wv:bob ... MC=\"hi\"".
        call(gateway, "imps", "WV12SM1 SI=" + session + " SE=wv:" + from + " DE=F RE=wv:alice RI= RG= RM= MC=\"" + text + "\"");
    }

    /** Whether the gateway holds a new message for the user with this MC field. */
    static boolean got(String user, String mc) {
        // Holds the gateway's monitor while reading its user map and walking the queue.
        synchronized (gateway) {
            Object u = ((Map<?, ?>) get(gateway, "users")).get(user);
            for (Object item : (List<?>) get(u, "queue")) {
                // Element 1 of each queued item is the raw line. The trailing space stops a prefix
                // match: mc "ok" matches "MC=ok " but not "MC=okay ".
                if (((String[]) item)[1].contains("MC=" + mc + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void threeChatsOpenAndLeftRightSwitchesBetweenThem() throws Exception {
        signIn();
        say(signInOther("bob", "hunter2"), "bob", "from bob");
        say(signInOther("carol", "pw"), "carol", "from carol");
        say(signInOther("dave", "pw"), "dave", "from dave");   // not in alice's list
        // Three chats are expected, including dave's, although dave is not in alice's list.
        waitFor("three chats", () -> ((Vector<?>) call(cls("ChatController"), "getAllConversations", 0)).size() == 3);
        // waitFor calls this again and again, so each call closes one alert until the contact list
        // is back.
        waitFor("the alerts closed", () -> {
            if ("AlertRequest".equals(screenName())) {
                key(SOFT_LEFT);               // Close
            }
            return "ContactRegistry".equals(screenName());
        });
        key(DOWN);                            // the conversations tab opens into its list
        key(FIRE);                            // and starts the chat chosen there
        waitFor("a chat", () -> chatWith() != null);
        Object chats = call(call(cls("ConversationTab"), "getInstance", 0), "getConversations");
        // For example, at = 2 gives LEFT to chats 1 and 0, then RIGHT back to 1 and 2. With at = 0
        // the first loop does nothing.
        int at = (Integer) call(chats, "indexOfContact", chatWith());
        for (int to = at - 1; to >= 0; to--) {
            key(LEFT);
            String name = (String) call(chats, "getContactName", to);
            waitFor("the chat with " + name, () -> name.equals(chatWith()));
        }
        // Starts at 1 because the loop above always ends on chat 0.
        for (int to = 1; to < 3; to++) {
            key(RIGHT);
            String name = (String) call(chats, "getContactName", to);
            waitFor("the chat with " + name, () -> name.equals(chatWith()));
        }
    }

    @Test
    public void strangersNudgeAlertsAndAddingHimKeepsTheChatCount() throws Exception {
        // The extra line turns nudges on for this community; with nudges off, the same text would
        // not be expected to raise the nudge alert.
        signIn("enableNudge_MSN: true");
        say(signInOther("dave", "pw"), "dave", "( ( Nudge ) )");   // not in alice's list
        waitFor("the nudge alert", () -> "AlertRequest".equals(screenName()) && shows("dave sent you a nudge!"));
        key(SOFT_RIGHT);                      // Open
        waitFor("the chat with dave", () -> "dave".equals(chatWith()));
        menu("Add contact");
        waitFor("dave added", () -> shows("dave was added"));
        key(SOFT_RIGHT);                      // OK
        waitFor("the chat with dave", () -> "dave".equals(chatWith()));
        menu("End chat");
        waitScreen("ContactRegistry");
        // Adding dave from his chat must not leave a second chat for him, so after End chat none
        // is left.
        assertEquals(0, call(PresenceTest.contacts(), "getConversationCount"));
    }

    @Test
    public void messageToTheOpenChatShowsThere() throws Exception {
        signIn();
        String bob = signInOther("bob", "hunter2");
        openChat("bob");
        say(bob, "bob", "are you there");
        waitFor("the message in the chat", () -> shows("are you there"));
        assertTrue(chatWith() != null);
    }

    @Test
    public void newMessagesInTheOpenChatScrollIntoView() throws Exception {
        signIn();
        String bob = signInOther("bob", "hunter2");
        openChat("bob");
        for (int i = 0; i < 10; i++) {
            say(bob, "bob", "line " + i);
        }
        Object history = get(screen(), "secondaryBar");
        // The newest line must be both drawn and scrolled to, not just present in the history.
        waitFor("the newest message in view", () -> shows("line 9") && (Boolean) call(history, "isAtEnd"));
    }

    @Test
    public void sendToManyReachesTwoContacts() throws Exception {
        signIn();
        menu("Send to many");
        waitScreen("MessageComposer");
        keys(FIRE, DOWN, FIRE);               // Bob and Carol C
        type("to all");
        key(SOFT_LEFT);                       // Send
        // got matches the quoted form because the text holds a space.
        waitFor("bob's copy", () -> got("bob", "\"to all\""));
        waitFor("carol's copy", () -> got("carol", "\"to all\""));
    }

    @Test
    public void quickTextIsInsertedAndSent() throws Exception {
        signIn();
        openChat("bob");
        menu("Quick texts");
        waitScreen("ChoiceEditScreen");
        key(SOFT_RIGHT);                      // OK inserts the first text
        waitScreen("ConversationScreen");
        key(FIRE);                            // send
        waitFor("the quick text at the gateway", () -> got("bob", "\"Hi! How are you?\""));
    }

    /** How many messages the chat with this id holds; 0 for none. */
    private static int historySize(String id) {
        Object history = call(PresenceTest.contacts(), "getConversation", id);
        // Returns 0 when no chat is stored for the id, so it can be polled before the first
        // message arrives.
        return history == null ? 0 : ((Vector<?>) call(history, "getMessages")).size();
    }

    @Test
    public void longHistoryIsKeptOverRestart() throws Exception {
        // A 200 ms save delay lets the history be written soon after the messages arrive.
        signIn("dataSaveWaitTime: 200");
        String bob = signInOther("bob", "hunter2");
        for (int i = 0; i < 130; i++) {
            say(bob, "bob", "line " + i);
        }
        // dirty being false is taken to mean the 130 lines are stored and not just held in memory,
        // so they survive the restart.
        waitFor("130 lines stored", () -> historySize("bob") == 130 && Boolean.FALSE.equals(get(PresenceTest.contacts(), "dirty")));
        restart();
        waitScreen("LoginForm");
        assertEquals(130, historySize("bob"));
    }

    @Test
    public void sendMessageToABlockedAddressWithTheChosenDomainIsRefused() throws Exception {
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        Files.write(users.toPath(), "alice@im.test secret bob erin@im.test -\n".getBytes(StandardCharsets.UTF_8));
        // @im.test is the first domain, so it is the one chosen when alice signs in and when she
        // types the address below.
        start(users, null, "domains_MSN: @im.test,Other");
        waitScreen("LoginForm");
        key(DOWN);                            // from the domain to the user name
        signInOnForm();                       // alice with the first domain, @im.test
        waitScreen("ContactRegistry");
        menu("Send message to");
        waitScreen("ContactForm2");
        key(DOWN);                            // from the domain to the address
        type("erin");
        key(SOFT_LEFT);                       // Start chat
        waitFor("the refusal", () -> shows("This contact is blocked"));
        // The refusal must not open a chat.
        assertNull(chatWith());
    }

    @Test
    public void historyShowsAfterRestartAndEndClosesTheChat() throws Exception {
        signIn("dataSaveWaitTime: 200");
        openChat("bob");
        type("keep me");
        key(FIRE);
        // Waits for both, since restarting before the store finishes could lose the message from
        // the history.
        waitFor("sent and stored", () -> got("bob", "\"keep me\"") && Boolean.FALSE.equals(get(PresenceTest.contacts(), "dirty")));
        restart();
        waitScreen("LoginForm");              // the user name is remembered
        type("secret");
        key(SOFT_RIGHT);
        waitScreen("ContactRegistry");
        openChat("bob");
        assertTrue(shows("keep me"));
        menu("End chat");
        waitScreen("ContactRegistry");
        // End chat removes the stored chat, not just the screen.
        assertNull(call(PresenceTest.contacts(), "getConversation", "bob"));
    }
}
