package gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the gateway over real HTTP with the client's own request text. */
public class ImpsGatewayTest {
    private ImpsGateway gateway;

    @Before
    public void start() throws Exception {
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        Files.write(users.toPath(), "alice secret bob\nbob hunter2 alice\n".getBytes(StandardCharsets.UTF_8));
        gateway = new ImpsGateway(0, 0, users, null);
        gateway.start();
    }

    @After
    public void stop() {
        gateway.stop();
    }

    private String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort() + "/wv").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/vnd.wv.csp.sms");
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            reply.write(b);
        }
        assertEquals(reply.size(), c.getContentLength());   // the client needs Content-Length, 0 included
        return new String(reply.toByteArray(), StandardCharsets.UTF_8);
    }

    private String login(int seq, String user, String password) throws Exception {
        return post("WV12LR" + seq + " UI=wv:" + user + " CI=WV://VENDOR/W980i PW=" + password + " SC=" + user + "#W980i#1");
    }

    private static String session(String reply) {
        Matcher m = Pattern.compile("^WV12RL\\d+ SI=(\\S+)").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        session(login(0, "alice", "secret"));
        assertEquals("WV12ST1 ST=(409,\"Invalid password\")", login(1, "alice", "wrong"));
    }

    @Test
    public void messageFromAliceReachesBobThroughPoll() throws Exception {
        String alice = session(login(0, "alice", "secret"));
        String bob = session(login(1, "bob", "hunter2"));
        assertEquals("WV12MS2 ST=200",
                post("WV12SM2 SI=" + alice + " SE=wv:alice DE=F RE=wv:bob RI= RG= RM= MC=\"hi bob, \"\"you\"\"\""));
        assertTrue(post("WV12PO3 SI=" + bob).matches("WV12NM3 SE=wv:alice MC=\"hi bob, \"\"you\"\"\" DT=\\S+ MI=\\S+"));
        assertEquals("", post("WV12PO4 SI=" + bob));   // empty 200 ends the client's poll chain
    }
}
