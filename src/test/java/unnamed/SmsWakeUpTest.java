package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Issue 13: an SMS holding a community's session cookie makes that community poll at once. */
public class SmsWakeUpTest {
    /**
     * The same port, 16013, as the push registration given at sign-in.
     */
    private static final String PORT = "sms://+4400:16013";

    @After
    public void tearDown() {
        stop();
    }

    /** One request to the gateway, as another client would send it; returns the reply. */
    private static String post(String request) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort() + "/wv").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(request.getBytes(StandardCharsets.UTF_8));
        }
        StringBuilder reply = new StringBuilder();
        try (InputStream in = http.getInputStream()) {
            // Each byte becomes one char, so the reply must be single-byte text.
            for (int c; (c = in.read()) != -1;) {
                reply.append((char) c);
            }
        }
        return reply.toString();
    }

    @Test
    public void smsWithTheSessionCookieWakesItsCommunity() throws Exception {
        signIn("cirSMSEnabled: true", "cirTCPEnabled: false", "totalMidletPush: 1", "Dynamic_MIDlet-Push-1: sms://:16013");
        Object channels = call(cls("ChannelManager"), "getInstance");

        // an SMS without this community's cookie does not mark it as woken
        waitFor("the SMS port", () -> Connection.deliver(PORT, "CIR bob#W980i#1"));
        // The SMS gets time to be handled before the test checks that it woke nothing.
        sleep(500);
        assertEquals(Boolean.FALSE, call(channels, "isWoken", 0));

        // bob writes while alice has no TCP push channel; the SMS with the SC of alice's login fetches it
        String bob = post("WV12LR0 UI=wv:bob CI=WV://X PW=hunter2");
        String si = bob.substring(bob.indexOf("SI=") + 3).trim();
        post("WV12SM1 SI=" + si + " SE=wv:bob DE=F RE=wv:alice MC=wakeup");
        // This is the cookie the community sent at login. Only an SMS carrying it must wake that
        // community.
        String cookie = (String) call(call(cls("SessionRequestBuilder"), "getInstance"), "getCookie", 0);
        assertTrue(Connection.deliver(PORT, "CIR " + cookie));
        timeout = 5000;                       // well inside the 30 s between the keep-alive polls
        try {
            waitFor("the woken community", () -> Boolean.TRUE.equals(call(channels, "isWoken", 0)));
            waitFor("bob's message", () -> shows("wakeup"));
        } finally {
            // Restores the default wait so later tests are not cut short.
            timeout = 20000;
        }
    }
}
