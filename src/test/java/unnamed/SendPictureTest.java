package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Issue 12: a picture taken with the camera in a chat is uploaded and its link sent to the contact. */
public class SendPictureTest {
    @After
    public void tearDown() {
        stop();
    }


    /** The MC of the first new message waiting at the gateway for bob, or null. */
    private static String bobsMessage() {
        // The gateway handles requests under this lock, so bob's queue does not change while it is
        // iterated.
        synchronized (gateway) {
            Object bob = ((Map<?, ?>) get(gateway, "users")).get("bob");
            for (Object item : (List<?>) get(bob, "queue")) {
                String[] entry = (String[]) item;
                // Queue entries are [kind, fields], and only NM entries carry a new message.
                if (entry[0].equals("NM")) {
                    String fields = entry[1];
                    // The MC value ends at the next space, so another field must follow MC in the
                    // entry.
                    int mc = fields.indexOf("MC=") + 3;
                    return fields.substring(mc, fields.indexOf(' ', mc));
                }
            }
        }
        return null;
    }

    /** Signs in, opens the chat with Bob and takes a shot; returns the camera once the shot shows with its menu. */
    private Object shotInBobsChat() throws Exception {
        signIn("CameraUsageEnabled_MSN: true");
        waitFor("Bob in the list", () -> shows("Bob"));
        keys(DOWN, FIRE, FIRE);               // Bob, then Start chat
        waitScreen("ConversationScreen");
        menu("Send picture");
        waitScreen("ImageViewer");
        // Fetched before the shot so that its data can be polled until the picture exists.
        Object camera = call(cls("CameraCapture"), "getInstance", 0, false);
        key(FIRE);                            // takes the shot
        waitFor("the picture", () -> get(camera, "data") != null);
        call(camera, "isActive");             // synchronized: returns once the shot is on screen with its menu
        return camera;
    }

    @Test
    public void pictureIsTakenUploadedAndItsLinkSent() throws Exception {
        Object camera = shotInBobsChat();
        menu("Send");
        waitFor("the link at the gateway", () -> bobsMessage() != null);

        String url = bobsMessage();
        String prefix = "http://127.0.0.1:" + gateway.httpPort() + "/content/im/bob/public/";
        assertTrue(url, url.startsWith(prefix) && url.endsWith(".png"));
        Object[] stored;
        synchronized (gateway) {
            // Content is keyed by the path from /content/ on, without host and port.
            stored = (Object[]) ((Map<?, ?>) get(gateway, "content")).get(url.substring(url.indexOf("/content/")));
        }
        assertNotNull("the picture stored at the link", stored);
        assertEquals("image/png", stored[0]);
        // The stored bytes must be exactly the camera's data.
        assertArrayEquals((byte[]) get(camera, "data"), (byte[]) stored[1]);
        waitFor("the link in alice's chat", () -> shows(url));
    }

    @Test
    public void discardClosesTheMenuAndTheNextShotIsSent() throws Exception {
        Object camera = shotInBobsChat();
        menu("Discard");
        // Discard must remove the menu, or the FIRE below would pick a menu entry instead of
        // taking a shot.
        waitScreen("ImageViewer");            // the viewfinder, no menu left over it
        key(FIRE);                            // the next shot
        waitFor("the next picture", () -> get(camera, "data") != null);
        // Returns only once the new shot shows with its menu, so the Send below finds that menu.
        call(camera, "isActive");
        menu("Send");
        waitFor("the link at the gateway", () -> bobsMessage() != null);
    }
}
