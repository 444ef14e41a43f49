/*
 * Tests signing in from the form against the stub gateway. The cases are the right and the wrong
 * password, an online status pattern, a held key in a full user-name field, a Cancel while the
 * answer is held back, and a login URL whose first HTTP answer is cut short. One test works on
 * MessageProcessor and TransactionBuffer directly. The signIn helper fills the form and accepts
 * the community's terms dialog.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issues 8, 35, 44 and 46: signing in from the sign-in form. */
public class SignInTest {
    @After
    public void tearDown() {
        stop();
    }

    /**
     * Expects the form with focus on the user name, and the password field one row below it.
     */
    private static void signIn(String password) {
        waitScreen("LoginForm");
        type("alice");
        key(DOWN);
        type(password);
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");   // the community's terms, shown for a new user
        key(SOFT_LEFT);                       // Accept
    }

    @Test
    public void rightPasswordSignsInAndShowsContactList() throws Exception {
        start();
        signIn("secret");
        waitFor("alice's session", () -> session("alice") != null);
        waitScreen("ContactRegistry");
    }

    @Test
    public void signInWithAnOnlinePatternWithoutUserAgentSendsTheOwnPresence() throws Exception {
        start("statusPatterns0_MSN: 1;T;null;1;null;null;");
        signIn("secret");
        waitFor("online at the gateway", () -> "1".equals(PresenceTest.aliceAtGateway("ST")));
    }

    @Test
    public void cancelMarksTheAnswerWaitingForTheProcessor() {
        // Queues an answer holding one transaction, 7, then marks the queued messages for 7; the
        // call must report a match and leave entry 0 valid and enabled.
        MessageProcessor processor = new MessageProcessor(null, null);
        TransactionBuffer answer = new TransactionBuffer();
        answer.addTransaction(7);
        processor.enqueue(answer);
        assertTrue(processor.markQueuedMessages(7, true));
        assertTrue(answer.isValid(0) && answer.isEnabled(0));
    }

    @Test
    public void holdingADigitAtTheStartOfAFullUserNameLeavesIt() throws Exception {
        start("usernameCapacity_MSN: 5");
        waitScreen("LoginForm");
        type("alice");
        keys(LEFT, LEFT, LEFT, LEFT, LEFT, '2');   // the cursor before the a; the full field takes no other a
        // keyRepeated sends a repeat event for '2', as when the key is held; the later sign-in as
        // alice shows that the name was left as typed.
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyRepeated('2');   // held
        sync();
        key(DOWN);
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");
        key(SOFT_LEFT);                       // Accept
        waitFor("alice's session", () -> session("alice") != null);
    }

    @Test
    public void wrongPasswordShowsErrorAndStaysSignedOut() throws Exception {
        start();
        signIn("wrong");
        waitFor("the error", () -> shows("Invalid password"));
        assertNull(session("alice"));
    }

    @Test
    public void cancelledSignInEndsOnTheFormAndTheNextSignInWorks() throws Exception {
        start();
        synchronized (gateway) {              // held: the answer, an error, comes after the Cancel
            signIn("wrong");
            waitScreen("ProgressScreen");
            key(SOFT_RIGHT);                  // Cancel
        }
        // The late error still shows over the form, and the same form then signs in with the right
        // password.
        waitFor("the error over the form", () -> shows("Invalid password"));
        key(SOFT_RIGHT);                      // OK
        waitScreen("LoginForm");
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("ContactRegistry");
    }

    @Test
    public void signInWhoseFirstAnswerBreaksOffIsSentAgain() throws Exception {
        // the login URL: the first answer ends before its length, later requests go on to the gateway
        try (ServerSocket login = new ServerSocket(0)) {
            new Thread(() -> {
                // n counts the accepted connections, and only the first, with n == 0, gets the
                // broken answer.
                for (int n = 0; !login.isClosed(); n++) {
                    try (Socket s = login.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        int length = 0;
                        // Reads header lines up to the empty line that ends them, and keeps the
                        // Content-Length value.
                        for (String line; (line = in.readLine()).length() > 0;) {
                            if (line.toLowerCase().startsWith("content-length:")) {
                                // 15 is the length of "content-length:".
                                length = Integer.parseInt(line.substring(15).trim());
                            }
                        }
                        byte[] body = new byte[length];
                        in.readFully(body);
                        // The first reply is the two characters "WV" while its header announces
                        // 100, so the body ends early. Later bodies go to the gateway through
                        // other(), and its reply is sent back with its real length.
                        String reply = n == 0 ? "WV" : other(new String(body, StandardCharsets.UTF_8).trim());
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (n == 0 ? 100 : reply.length())
                                + "\r\n\r\n" + reply).getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                    }
                }
            }).start();
            // The community's login URL points at this socket instead of the gateway.
            start("loginURL_MSN: http://127.0.0.1:" + login.getLocalPort() + "/wv");
            signIn("secret");
            waitScreen("ContactRegistry");
        }
    }
}
