package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Issues 37 and 44: the TCP push channel wakes the client for each message, also past the
 * listener's keep-alive period.
 */
public class TcpPushTest {
    @After
    public void tearDown() {
        // Runs after every test, also a failing one, so each test's signIn starts without the
        // previous session.
        stop();
    }

    @Test
    public void eachMessageIsPolledAtOncePastTheKeepAlivePeriod() throws Exception {
        signIn("KeepAlive: 1000");            // SMS wake-up off: there is no SMS timer
        String bob = signInOther("bob", "hunter2");
        timeout = 5000;                       // well inside the 30 s between the keep-alive polls
        try {
            // A second message checks that the push still wakes the client after the first poll
            // chain has ended.
            for (String text : new String[] { "first", "second" }) {
                sleep(1500);                  // past the listener's keep-alive period
                other("WV12SM1 SI=" + bob + " SE=wv:bob DE=F RE=wv:alice MC=" + text);
                waitFor("\"" + text + "\" polled by the push", () -> !ConversationsTest.got("alice", text));
            }
        } finally {
            // Reset in finally, because timeout is shared static state and a failed wait would
            // otherwise leave the shorter value for later tests.
            timeout = 20000;
        }
    }

    @Test
    public void messagesOnThePushChannelKeepTheSmsWakeUp() throws Exception {
        signIn("KeepAlive: 1000", "cirSMSEnabled: true", "totalMidletPush: 1", "Dynamic_MIDlet-Push-1: sms://:16013");
        Object channels = call(cls("ChannelManager"), "getInstance");
        String cookie = (String) call(call(cls("SessionRequestBuilder"), "getInstance"), "getCookie", 0);
        waitFor("the SMS port", () -> Connection.deliver("sms://+4400:16013", "CIR " + cookie));
        waitFor("the woken community", () -> Boolean.TRUE.equals(call(channels, "isWoken", 0)));
        sleep(2500);                          // the SMS's poll is over; past the listener's keep-alive period
        other("WV12SM1 SI=" + signInOther("bob", "hunter2") + " SE=wv:bob DE=F RE=wv:alice MC=pushed");
        waitFor("the message polled by the push", () -> !ConversationsTest.got("alice", "pushed"));
        assertEquals("a line on the push channel is activity", Boolean.TRUE, call(channels, "isWoken", 0));
    }
}
