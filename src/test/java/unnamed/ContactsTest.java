package unnamed;

import static harness.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Issues 9 and 44: the contact list and the contact jobs, each run from its menu entry or contact
 * option; the server's list and invitation answers as the parser reads them.
 */
public class ContactsTest {
    @After
    public void tearDown() {
        stop();
    }

    /**
     * This hides the harness signIn. It also waits for both contacts, bob and carol, to reach the
     * list before a test goes on.
     */
    private static void signIn() {
        signInOnForm();
        waitScreen("ContactRegistry");
        waitFor("the contact list", () -> listed().size() == 2);
    }

    /** The ids the contact list shows now. */
    private static Vector<String> listed() {
        Vector<String> ids = new Vector<String>();
        Vector<?> rows = (Vector<?>) get(call(cls("ContactRegistry"), "getInstance", 0), "contacts");
        // The rows are null until the list first arrives. An empty result stands for that state as
        // well.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            ids.add((String) get(rows.elementAt(i), "title"));
        }
        return ids;
    }

    /** One of alice's lists on the gateway: contacts, blocked or accepted. */
    private static Collection<?> gatewayList(String list) {
        synchronized (gateway) {
            Object alice = ((Map<?, ?>) get(gateway, "users")).get("alice");
            Object value = get(alice, list);
            // A gateway list is either a map, whose keys are the ids, or a plain collection.
            return value instanceof Map ? ((Map<?, ?>) value).keySet() : (Collection<?>) value;
        }
    }

    /** Expands the selected row into its contact options and runs the one at this place. */
    private static void contactOption(int place) {
        key(FIRE);
        // place counts RIGHT steps from the first option, so 0 runs the first option.
        for (int i = 0; i < place; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** dave, who has not got alice as a contact, adds her: she gets his authorisation request. */
    private static void daveAsksAlice() {
        String dave = signInOther("dave", "pw");
        other("WV12LM1 SI=" + dave + " CL=friends RN=((,wv:alice))");
        other("WV12LM2 SI=" + dave + " CL=friends AN=((Alice,wv:alice))");
    }

    /** Opens dave's request alert and answers it with the form's first choice, Accept. */
    private static void acceptTheRequestAlert() {
        waitFor("the request alert", () -> "AlertRequest".equals(screenName()) && shows("dave"));
        key(SOFT_RIGHT);                      // Open
        waitScreen("ContactForm");
        key(SOFT_LEFT);                       // OK on "Accept"
    }

    /** A request and the server's answer to it, as the parser hands them on. */
    private static Vector<?> parsed(String request, String answer, Object[] reference) throws Exception {
        // The request and the answer are set on one buffer, and the parser's result is read back
        // from that same buffer.
        Object buffer = cls("TransactionBuffer").getConstructor().newInstance();
        call(buffer, "setObject", reference, call(buffer, "addTransaction", 1));
        call(buffer, "setName", request);
        call(buffer, "setDescription", answer);
        call(cls("ProtocolParser").getConstructor().newInstance(), "applyBatchResponse", buffer);
        return (Vector<?>) call(buffer, "getList", 0);
    }

    @Test
    public void listAndInvitationWithoutTheirOptionalPartsAreRead() throws Exception {
        start();
        // a list with no members: the answer has no member list
        Vector<?> list = parsed("WV12LM3 SI=s CL=friends RL=T", "WV12ML3 ST=200", new Object[] { 21, "friends" });
        // Element 3 is the member array. With no member list in the answer it is empty, not
        // missing.
        assertEquals(0, ((String[]) list.elementAt(3)).length);
        // an invitation from a plain id, with no nickname after a separator
        Vector<?> invitation = parsed("WV12PO4 SI=s", "WV12IU4 SE=wv:dave II=7", null);
        // With no nickname, the note falls back to the id without its "wv:" prefix.
        assertEquals("dave", call(invitation.elementAt(4), "getNote"));
    }

    @Test
    public void listShowsContactsAndTypingFilters() throws Exception {
        start();
        signIn();
        assertEquals("[bob, carol]", listed().toString());
        // Key 2 first types "a". The filter keeps rows whose name contains it, and "Bob" does not.
        key('2');                             // "a": only "Carol C" has it
        waitFor("the filtered list", () -> listed().toString().equals("[carol]"));
    }

    /** A row's avatar is drawn at the size avatarPreferredDimensions gives (EntryPanel). */
    @Test
    public void avatarIsScaledToTheRowsSize() throws Exception {
        start();
        int red = 0xffff0000, blue = 0xff0000ff;
        // The avatar is a 2×1 image of red then blue. Scaled to 4×2, each source pixel covers a
        // 2×2 block.
        Image avatar = Image.createRGBImage(new int[] { red, blue }, 2, 1, false);
        Image row = Image.createImage(4, 2);
        call(cls("BorderPainter"), "drawScaledImage", row.getGraphics(), avatar, 0, 0, 4, 2);
        int[] drawn = new int[8];
        // Scan length 4 reads the two rows of four pixels one after the other into the 8 slots.
        row.getRGB(drawn, 0, 4, 0, 0, 4, 2);
        assertArrayEquals(new int[] { red, red, blue, blue, red, red, blue, blue }, drawn);
    }

    @Test
    public void addContactRefusesABadNameThenAdds() throws Exception {
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        // erin is added to a temporary copy of the users file, so the shared stub file is left
        // unchanged for other tests.
        Files.write(users.toPath(), (new String(Files.readAllBytes(new File("stubs/gateway/users.txt").toPath()),
                StandardCharsets.UTF_8) + "erin@im.test pw - - -\n").getBytes(StandardCharsets.UTF_8));
        start(users, null);
        signIn();
        key(SOFT_LEFT);
        key(FIRE);                            // Add contact
        waitScreen("ContactForm2");
        // The trailing "(" is refused. The single CLEAR below deletes just that character, leaving
        // a valid name.
        type("erin@im.test(");
        key(SOFT_RIGHT);                      // Add
        waitFor("the refusal", () -> shows("The name may not contain"));
        key(SOFT_RIGHT);                      // OK
        key(CLEAR);
        key(SOFT_RIGHT);                      // Add
        waitFor("erin on the server", () -> gatewayList("contacts").contains("erin@im.test"));
        waitFor("erin in the list", () -> listed().contains("erin@im.test"));
    }

    @Test
    public void deleteContactAfterConfirming() throws Exception {
        start();
        signIn();
        keys(DOWN, DOWN);                     // Carol
        contactOption(2);                     // Start chat, Contact info, Delete contact
        waitFor("the question", () -> shows("Do you want to delete Carol C"));
        key(SOFT_RIGHT);                      // OK
        waitFor("carol gone from the server", () -> !gatewayList("contacts").contains("carol"));
        waitFor("carol gone from the list", () -> listed().toString().equals("[bob]"));
    }

    @Test
    public void blockThenUnblockContact() throws Exception {
        start();
        signIn();
        key(DOWN);                            // Bob
        contactOption(3);                     // Start chat, Contact info, Delete contact, Block
        key(SOFT_RIGHT);                      // OK
        waitFor("bob blocked on the server", () -> gatewayList("blocked").contains("bob"));
        waitScreen("ContactRegistry");
        contactOption(2);                     // a blocked contact: Contact info, Delete contact, Unblock
        waitFor("bob unblocked on the server", () -> gatewayList("blocked").isEmpty());
        waitScreen("ContactRegistry");
        assertEquals("[bob, carol]", listed().toString());
    }

    @Test
    public void deleteAndBlockListsTheContactAsBlocked() throws Exception {
        start();
        signIn();
        key(DOWN);                            // Bob
        contactOption(4);                     // Start chat, Contact info, Delete contact, Block, Delete and block
        key(SOFT_RIGHT);                      // OK
        waitFor("bob gone from the list", () -> listed().toString().equals("[carol]"));
        menu("Blocked contacts");
        waitScreen("ContactCarouselScreen");
        assertTrue(shows("bob"));
    }

    @Test
    public void contactInfoShowsTheContact() throws Exception {
        start();
        signIn();
        key(DOWN);                            // Bob
        contactOption(1);                     // Contact info
        waitScreen("AccountInfoScreen");
        assertTrue(shows("Bob") && shows("bob") && shows("Not blocked"));
    }

    @Test
    public void acceptAuthorisationRequest() throws Exception {
        start();
        signIn();
        daveAsksAlice();
        acceptTheRequestAlert();
        waitFor("dave accepted on the server", () -> gatewayList("accepted").contains("dave"));
        waitFor("dave in the list", () -> listed().contains("dave"));
    }

    @Test
    public void requestThatCameUnderACancelledDialogShowsAfterIt() throws Exception {
        start();
        signIn();
        key(DOWN);                            // Bob
        contactOption(2);                     // Delete contact
        waitFor("the question", () -> shows("Do you want to delete Bob"));
        daveAsksAlice();
        // Waits until the request is queued under the question. Cancelling then has to bring up a
        // request that arrived while the dialog was open.
        waitFor("the request under the question", () -> call(PresenceTest.contacts(), "nextRequest") != null);
        key(SOFT_LEFT);                       // Cancel
        acceptTheRequestAlert();
        waitFor("dave in the list", () -> listed().contains("dave"));
    }
}
