package unnamed;

import static harness.Phone.*;

import org.junit.After;
import org.junit.Test;

/** Issue 37: the TCP push channel wakes the client for each message, also past the listener's keep-alive period. */
public class TcpPushTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void eachMessageIsPolledAtOncePastTheKeepAlivePeriod() throws Exception {
        signIn("KeepAlive: 1000");            // SMS wake-up off: there is no SMS timer
        String bob = signInOther("bob", "hunter2");
        timeout = 5000;                       // well inside the 30 s between the keep-alive polls
        try {
            for (String text : new String[] { "first", "second" }) {
                sleep(1500);                  // past the listener's keep-alive period
                other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice MC=" + text);
                waitFor("\"" + text + "\" polled by the push", () -> !ConversationsTest.got("alice", text));
            }
        } finally {
            timeout = 20000;
        }
    }
}
