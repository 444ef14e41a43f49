/*
 * Checks that a picture link received in a chat can be opened. The test uploads a PNG to the
 * gateway's content store over HTTP, and bob signs in and sends alice a message holding its URL.
 * It then selects that line in alice's chat, checks that the first menu entry is "Open content",
 * and expects ImageViewer to load the picture.
 */
package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/** Issues 11/12: a received content link is selected in the chat and opened in ImageViewer. */
public class OpenContentTest {
    @After
    public void tearDown() {
        stop();
    }

    @Test
    public void receivedPictureLinkOpensInImageViewer() throws Exception {
        signIn();
        waitFor("Bob in the list", () -> shows("Bob"));
        keys(DOWN, FIRE, FIRE);               // Bob, then Start chat
        waitScreen("ConversationScreen");

        // bob uploads a picture and sends alice its link
        String url = "http://127.0.0.1:" + gateway.httpPort() + "/content/im/alice/public/77.png";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 20 by 10 RGB image is enough, since only its upload and later loading are
        // checked.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "image/png");
        try (OutputStream out = post.getOutputStream()) {
            out.write(png.toByteArray());
        }
        // A 201 answer shows that the gateway stored the upload under the URL.
        assertEquals(201, post.getResponseCode());
        String reply = (String) call(gateway, "imps", "WV12LR0 UI=wv:bob CI=WV://VENDOR/W980i PW=hunter2 SC=bob#W980i#1");
        // The session id is everything after "SI=" in bob's sign-in reply, and the URL follows
        // "look" in the message text.
        call(gateway, "imps", "WV12SM1 SI=" + reply.substring(reply.indexOf("SI=") + 3)
                + " SE=wv:bob DE=F RE=wv:alice RI= RG= RM= MC=\"look " + url + "\"");
        waitFor("the link in the chat", () -> shows(url));

        key(UP);                              // onto the history, where the link line is selected
        key(FIRE);                            // the line's menu
        waitScreen("Menu");
        Object[] items = (Object[]) call(screen(), "getItems");
        assertEquals("Open content", get(items[0], "text"));
        key(FIRE);
        waitScreen("ImageViewer");
        // The viewer's pageImage field becomes non-null once the picture has loaded from the URL.
        waitFor("the picture", () -> get(screen(), "pageImage") != null);
    }
}
