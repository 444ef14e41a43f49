package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands for the IMPS (Wireless Village CSP 1.2) gateway the client signs in to, which cannot be
 * had here. A small desktop server on 127.0.0.1 that does the real work for the requests the
 * client sends, in the compact text form it speaks:
 * <ul>
 * <li>HTTP (any path): LR, SQ, CP, GL, GB, LM, SB, CA, UP, GP, SM, PO, KA, OR, BE, RP, YS, and the
 * XML presence request; one reply per transaction, with the request's sequence number.</li>
 * <li>TCP push channel: "HELO &lt;session&gt;" and "PING" get "OK"; "WVCI 1.2 &lt;session&gt;" is
 * written when something is queued; the client then sends PO, one queued item per reply, and an
 * empty 200 reply ends its poll chain.</li>
 * <li>GET /help/&lt;file&gt; serves files of the help folder; POST /content/im/.../public/&lt;file&gt;
 * stores a picture, GET of the same URL gives it back.</li>
 * <li>/billing...: a billing login gets an offer (SY), the choice sent back (YS) is answered out of
 * credit (ST 902); a test's setBillingPaid makes both answer paid (ST 200).</li>
 * </ul>
 * Start: java -cp target/classes gateway.ImpsGateway HTTP_PORT TCP_PORT USERS_FILE [HELP_FOLDER]
 * <p>
 * Users file, read once at start (changes made by requests are kept in memory only): one user a
 * line, columns separated by spaces, "-" for an empty column, '#' starts a comment line:
 * <pre>
 * user password contacts blocked accepted
 * alice secret bob=Bob,carol=Carol%20C dave -
 * </pre>
 * contacts: ids, each optionally "=nick" (URL-encoded); blocked: ids; accepted: ids whose
 * request to see this user's presence was accepted. A user shows presence to his own contacts
 * and accepted users; adding someone who has neither you as contact nor accepted you queues a
 * PR (authorisation request) for them. Configure the client with loginURL and postLoginURL
 * http://127.0.0.1:HTTP_PORT/wv, billingURL http://127.0.0.1:HTTP_PORT/billing,
 * HelpFolder http://127.0.0.1:HTTP_PORT/help/ and ContentServerURL 127.0.0.1:HTTP_PORT.
 */
public final class ImpsGateway {
    /** The one contact list every user has; the client lower-cases list ids. */
    static final String LIST = "friends";
    static final String KEEP_ALIVE_SECONDS = "30";
    private static volatile boolean billingPaid = false;
    private static volatile boolean upgradeRequired = false;
    private static volatile String outOfCredit = null;

    /** For tests only: makes the billing URLs answer as paid. Nothing else changes it. */
    public static void setBillingPaid(boolean paid) {
        billingPaid = paid;
    }

    /** For tests only: sign-ins are refused with a forced upgrade (503 with ER 5031). */
    public static void setUpgradeRequired(boolean required) {
        upgradeRequired = required;
    }

    /** For tests only: this user's sign-ins and messages are answered out of credit (902); null for none. */
    public static void setOutOfCredit(String user) {
        outOfCredit = user;
    }

    /** One account: its lists, its presence and the items waiting for its next PO. */
    static final class User {
        final String id;
        final String password;
        final Map<String, String> contacts = new LinkedHashMap<>();   // id -> nick
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> accepted = new LinkedHashSet<>();
        final Set<String> requests = new LinkedHashSet<>();   // PR sent, no RP yet
        final Map<String, String[]> presence = new LinkedHashMap<>(); // attr -> {qualifier, value}
        final LinkedList<String[]> queue = new LinkedList<>();  // {type, fields}
        String session;
        String token;
        Socket channel;   // the TCP push connection of this session

        User(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Object[]> content = new HashMap<>();  // raw path -> {type, bytes}
    private final SecureRandom random = new SecureRandom();
    private final File helpFolder;
    private final HttpServer http;
    private final ServerSocket tcp;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);   // the HTTP server's own thread keeps the program running
        return t;
    });
    private int messageCount = 0;

    public ImpsGateway(int httpPort, int tcpPort, File usersFile, File helpFolder) throws IOException {
        this.helpFolder = helpFolder;
        loadUsers(usersFile);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(tcpPort, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 50);
        http.setExecutor(workers);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", new byte[0]);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java gateway.ImpsGateway HTTP_PORT TCP_PORT USERS_FILE [HELP_FOLDER]");
            System.exit(2);
        }
        ImpsGateway g = new ImpsGateway(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
                args.length > 3 ? new File(args[3]) : null);
        g.start();
        System.out.println("IMPS gateway: http://127.0.0.1:" + g.httpPort() + "/wv, TCP push 127.0.0.1:" + g.tcpPort());
    }

    public void start() {
        http.start();
        Thread t = new Thread(this::acceptPushChannels, "push-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
        try {
            tcp.close();
        } catch (IOException e) {
        }
        synchronized (this) {
            users.values().forEach(ImpsGateway::dropChannel);
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    private void loadUsers(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] col = line.split("\\s+");
            if (col.length < 2) {
                throw new IOException("users file: need at least user and password: " + line);
            }
            User u = new User(col[0].toLowerCase(), col[1]);
            for (String c : column(col, 2)) {
                int eq = c.indexOf('=');
                String id = (eq == -1 ? c : c.substring(0, eq)).toLowerCase();
                u.contacts.put(id, eq == -1 ? id : URLDecoder.decode(c.substring(eq + 1), "UTF-8"));
            }
            for (String c : column(col, 3)) {
                u.blocked.add(c.toLowerCase());
            }
            for (String c : column(col, 4)) {
                u.accepted.add(c.toLowerCase());
            }
            users.put(u.id, u);
        }
    }

    private static String[] column(String[] col, int i) {
        return i < col.length && !col[i].equals("-") ? col[i].split(",") : new String[0];
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        byte[] body = readAll(ex.getRequestBody());
        if (path.startsWith("/content/im/") && path.indexOf("/public/") != -1) {
            handleContent(ex, method, path, body);
        } else if (path.startsWith("/help/") && method.equals("GET")) {
            handleHelp(ex, ex.getRequestURI().getPath().substring("/help/".length()));
        } else if (path.startsWith("/billing")) {
            String text = new String(body, "UTF-8").trim();
            send(ex, 200, "application/vnd.wv.csp.sms", log(text, billing(text)).getBytes("UTF-8"));
        } else if (method.equals("POST")) {
            String text = new String(body, "UTF-8").trim();
            if (text.indexOf("WV-CSP-Message") != -1) {
                send(ex, 200, "application/vnd.wv.csp.xml", log(text, xmlPresence(text)).getBytes("UTF-8"));
            } else {
                send(ex, 200, "application/vnd.wv.csp.sms", log(text, imps(text)).getBytes("UTF-8"));
            }
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    /** Always sends a Content-Length (0 for an empty body): the client fails an empty body without one. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String log(String request, String reply) {
        System.out.println("> " + request.replaceAll(" PW=(\"[^\"]*\"|\\S*)", " PW=***"));
        System.out.println("< " + reply);
        return reply;
    }

    private void handleContent(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("POST") || method.equals("PUT")) {
            if (body.length == 0 || body.length > 1000000) {
                send(ex, 413, "text/plain", "empty or too large".getBytes("UTF-8"));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                content.put(path, new Object[] { type == null ? "application/octet-stream" : type, body });
            }
            send(ex, 201, "text/plain", new byte[0]);
            return;
        }
        Object[] stored;
        synchronized (this) {
            stored = content.get(path);
        }
        if (stored == null) {
            send(ex, 404, "text/plain", "no such picture".getBytes("UTF-8"));
        } else {
            send(ex, 200, (String) stored[0], (byte[]) stored[1]);
        }
    }

    private void handleHelp(HttpExchange ex, String name) throws IOException {
        File file = helpFolder == null ? null : new File(helpFolder, name);
        if (file == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(helpFolder.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "no such help file".getBytes("UTF-8"));
            return;
        }
        send(ex, 200, "text/plain; charset=utf-8", Files.readAllBytes(file.toPath()));
    }

    /**
     * The billing server: a billing login gets a fixed offer (two options, then a verification
     * code); the choice sent back is answered out of credit (902). A test's setBillingPaid makes
     * both answer paid (200).
     */
    private synchronized String billing(String text) {
        WvMessage m = null;
        try {
            m = WvMessage.parseBody(text).get(0);
        } catch (IllegalArgumentException e) {
        }
        String seq = m == null ? "0" : m.seq;
        if (billingPaid) {
            return "WV12ST" + seq + " ST=200";
        }
        if (m != null && m.type.equals("LR")) {
            return m.reply("SY", "SQ=((billing,T,\"Choose how to pay for the service\","
                    + "((day,\"1 day 0.99\"),(month,\"1 month 4.99\")),"
                    + "\"Enter the 4-digit code sent to you by SMS\"))");
        }
        return "WV12ST" + seq + " ST=(902,\"Out of credit\")";
    }

    /** The avatar request (XML GetPresence): no pictures are kept for presence, so none is sent. */
    private synchronized String xmlPresence(String text) {
        int a = text.indexOf("<SessionID>");
        int b = text.indexOf("</SessionID>");
        String sid = a == -1 || b < a ? null : text.substring(a + "<SessionID>".length(), b);
        String status = sessions.containsKey(sid) ? "<Code>200</Code>"
                : "<Code>604</Code><Description>Session not valid</Description>";
        return "<WV-CSP-Message><Status>" + status + "</Status></WV-CSP-Message>";
    }

    // ---------------------------------------------------------------- IMPS transactions

    synchronized String imps(String body) {
        if (body.length() == 0) {
            // the client posts an empty body when it still holds an old session: make it sign in again
            return "WV12DI0 ST=(604,\"Session not valid\")";
        }
        StringBuffer replies = new StringBuffer();
        List<WvMessage> requests;
        try {
            requests = WvMessage.parseBody(body);
        } catch (IllegalArgumentException e) {
            return "WV12ST0 ST=(400,\"Bad request\")";
        }
        for (WvMessage m : requests) {
            String reply = answer(m);
            if (reply.length() > 0) {
                replies.append(replies.length() > 0 ? " & " : "").append(reply);
            }
        }
        return replies.toString();
    }

    private String answer(WvMessage m) {
        if (m.type.equals("LR")) {
            return login(m);
        }
        User u = sessions.get(m.str("SI"));
        if (u == null) {
            return m.reply("DI", "ST=(604,\"Session not valid\")");
        }
        String t = m.type;
        if (t.equals("SQ")) {
            return m.reply("QS", "ST=200");
        } else if (t.equals("CP")) {
            return m.reply("PC", "AP=((MT,1),(TA,127.0.0.1),(TP," + tcpPort() + "))");
        } else if (t.equals("GL")) {
            return m.reply("LG", "CL=" + LIST);
        } else if (t.equals("GB")) {
            List<String> blocked = new ArrayList<>();
            for (String id : u.blocked) {
                blocked.add("wv:" + id);
            }
            return m.reply("BG", "BU=T BL=" + paren(blocked));
        } else if (t.equals("LM")) {
            return listManage(u, m);
        } else if (t.equals("SB")) {
            if (!u.contacts.isEmpty()) {
                queue(u, "PN", "PR=" + presenceOf(u.contacts.keySet(), u));
            }
            return m.reply("ST", "ST=200");
        } else if (t.equals("CA") || t.equals("YS")) {
            return m.reply("ST", "ST=200");
        } else if (t.equals("UP")) {
            for (Object entry : m.list("UV")) {
                String attr = WvMessage.item(entry, 0).trim();
                if (attr.length() > 0) {
                    u.presence.put(attr, new String[] { WvMessage.item(entry, 1), WvMessage.item(entry, 2) });
                }
            }
            notifyWatchers(u);
            return m.reply("ST", "ST=200");
        } else if (t.equals("GP")) {
            List<String> ids = new ArrayList<>();
            for (Object id : m.list("UI")) {
                ids.add(userId(WvMessage.asString(id)));
            }
            if (ids.isEmpty()) {
                ids.add(u.id);
            }
            return m.reply("PG", "PR=" + presenceOf(ids, u));
        } else if (t.equals("SM")) {
            return sendMessage(u, m);
        } else if (t.equals("PO")) {
            String[] item = u.queue.poll();
            return item == null ? "" : m.reply(item[0], item[1]);
        } else if (t.equals("KA")) {
            return m.reply("AK", "KA=" + KEEP_ALIVE_SECONDS);
        } else if (t.equals("OR")) {
            if (!m.has("EB")) {   // with EB (MD,SP) the client only goes idle: keep the session
                closeSession(u);
            }
            return m.reply("ST", "ST=200");
        } else if (t.equals("BE")) {
            for (Object id : m.list("BL")) {
                u.blocked.add(userId(WvMessage.asString(id)));
                u.requests.remove(userId(WvMessage.asString(id)));
            }
            for (Object id : m.list("UU")) {
                u.blocked.remove(userId(WvMessage.asString(id)));
            }
            notifyWatchers(u);
            return m.reply("ST", "ST=200");
        } else if (t.equals("RP")) {
            String requester = userId(m.str("UI"));
            u.requests.remove(requester);
            u.queue.removeIf(item -> item[0].equals("PR") && item[1].equals("UI=wv:" + requester));
            if ("T".equals(m.str("AC"))) {
                u.accepted.add(requester);
                notifyWatchers(u);
            }
            return m.reply("ST", "ST=200");
        }
        return m.reply("ST", "ST=(501,\"Not implemented\")");
    }

    private String login(WvMessage m) {
        if (upgradeRequired) {
            return m.reply("ST", "ST=(503,\"Upgrade required\") EB=(http://127.0.0.1,(ER,5031))");
        }
        User u = users.get(userId(m.str("UI")));
        if (u == null) {
            return m.reply("ST", "ST=(531,\"Unknown user\")");
        }
        String token = null;
        boolean wantsToken = false;
        for (Object eb : m.all("EB")) {
            token = token != null ? token : pairValue(eb, "LT");
            wantsToken |= "T".equals(pairValue(eb, "TR"));
        }
        boolean ok = token != null ? token.equals(u.token) : u.password.equals(m.str("PW"));
        if (!ok) {
            return m.reply("ST", "ST=(409,\"Invalid password\")");
        }
        if (u.id.equals(outOfCredit)) {
            return m.reply("ST", "ST=(902,\"Out of credit\")");
        }
        String fields = "SI=" + openSession(u);
        if (wantsToken) {
            u.token = newId("t");
            fields += " EB=((http://127.0.0.1,((LT," + u.token + "))))";
        }
        return m.reply("RL", fields);
    }

    /** The second element of the first (KEY,value) pair found anywhere in a value, or null. */
    private static String pairValue(Object v, String key) {
        if (!(v instanceof List)) {
            return null;
        }
        List<?> l = (List<?>) v;
        if (l.size() >= 2 && key.equals(l.get(0))) {
            return WvMessage.asString(l.get(1));
        }
        for (Object o : l) {
            String found = pairValue(o, key);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String openSession(User u) {
        sessions.remove(u.session);
        dropChannel(u);
        u.session = newId("s");
        sessions.put(u.session, u);
        // presence waits for the client's UP; requests not answered yet are asked again
        u.queue.removeIf(item -> !item[0].equals("NM"));
        for (String requester : u.requests) {
            u.queue.add(new String[] { "PR", "UI=wv:" + requester });
        }
        return u.session;
    }

    private void closeSession(User u) {
        sessions.remove(u.session);
        u.session = null;
        u.presence.remove("OS");
        dropChannel(u);
        u.queue.removeIf(item -> item[0].equals("PN") || item[0].equals("PG"));
        notifyWatchers(u);
    }

    private static void dropChannel(User u) {
        if (u.channel != null) {
            close(u.channel);
            u.channel = null;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    /** Writes one CRLF-ended line to a push channel; a failed write closes it. */
    private static void push(Socket s, String line) {
        try {
            OutputStream out = s.getOutputStream();
            out.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
        } catch (IOException e) {
            close(s);
        }
    }

    /** LM: get members (CL only), add or rename (AN=((nick,wv:id))), delete (RN=((,wv:id))). */
    private String listManage(User u, WvMessage m) {
        for (Object entry : m.list("AN")) {
            String id = userId(WvMessage.item(entry, 1));
            User other = users.get(id);
            if (other == null || other == u) {
                return m.reply("ML", "ST=(531,\"Unknown user\") UN=");
            }
            String nick = WvMessage.item(entry, 0);
            boolean added = !u.contacts.containsKey(id);
            u.contacts.put(id, nick.length() > 0 ? nick : id);
            if (added && !other.contacts.containsKey(u.id) && !other.accepted.contains(u.id)
                    && !other.blocked.contains(u.id) && other.requests.add(u.id)) {
                queue(other, "PR", "UI=wv:" + u.id);
            }
            if (added) {
                queue(u, "PN", "PR=" + presenceOf(Collections.singleton(id), u));
            }
        }
        for (Object entry : m.list("RN")) {
            u.contacts.remove(userId(WvMessage.item(entry, 1)));
        }
        List<String> members = new ArrayList<>();
        for (Map.Entry<String, String> c : u.contacts.entrySet()) {
            members.add("(" + WvMessage.q(c.getValue()) + ",wv:" + c.getKey() + ")");
        }
        return m.reply("ML", "ST=200 UN=" + paren(members) + " CP=((DN,Friends))");
    }

    private String sendMessage(User u, WvMessage m) {
        if (u.id.equals(outOfCredit)) {
            return m.reply("MS", "ST=(902,\"Out of credit\")");
        }
        String text = m.str("MC");
        String unknown = null;
        for (Object r : m.list("RE")) {
            User to = users.get(userId(WvMessage.asString(r)));
            if (to == null) {
                unknown = WvMessage.asString(r);
            } else if (!to.blocked.contains(u.id)) {
                SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                queue(to, "NM", "SE=wv:" + u.id + " MC=" + WvMessage.q(text == null ? "" : text)
                        + " DT=" + utc.format(new Date()) + " MI=m" + (++messageCount));
            }
        }
        return m.reply("MS", unknown == null ? "ST=200" : "ST=(531," + WvMessage.q("Unknown user " + unknown) + ")");
    }

    // ---------------------------------------------------------------- presence and queues

    /** "((wv:id,((OS,T,T),(ST,T,1),...)),...)": what each user shows to the viewer. */
    private String presenceOf(Iterable<String> ids, User viewer) {
        List<String> entries = new ArrayList<>();
        for (String id : ids) {
            User of = users.get(id);
            // online unless the client published OS false or invisible ("(OS,F,)"); a user always sees his own
            String[] os = of == null ? null : of.presence.get("OS");
            boolean visible = of == viewer || of != null && of.session != null && os != null && os[0].equals("T") && os[1].equals("T")
                    && !of.blocked.contains(viewer.id) && (of.contacts.containsKey(viewer.id) || of.accepted.contains(viewer.id));
            List<String> attrs = new ArrayList<>();
            attrs.add("(OS,T," + (visible ? "T" : "F") + ")");
            if (visible) {
                for (Map.Entry<String, String[]> a : of.presence.entrySet()) {
                    if (!a.getKey().equals("OS")) {
                        attrs.add("(" + a.getKey() + "," + a.getValue()[0] + "," + WvMessage.q(a.getValue()[1]) + ")");
                    }
                }
            }
            entries.add("(wv:" + id + "," + paren(attrs) + ")");
        }
        return paren(entries);
    }

    /** Queues a PN with u's presence for every signed-in user who has u as a contact. */
    private void notifyWatchers(User u) {
        for (User w : users.values()) {
            if (w != u && w.session != null && w.contacts.containsKey(u.id)) {
                queue(w, "PN", "PR=" + presenceOf(Collections.singleton(u.id), w));
            }
        }
    }

    private void queue(User to, String type, String fields) {
        to.queue.add(new String[] { type, fields });
        if (to.channel != null && to.session != null) {
            push(to.channel, "WVCI 1.2 " + to.session);
        }
    }

    private static String userId(String wire) {
        if (wire == null) {
            return "";
        }
        String id = wire.trim().toLowerCase();
        return id.startsWith("wv:") ? id.substring(3) : id;
    }

    /** "(a,b,...)", or "" for no items (an empty value, which the client reads as an empty list). */
    private static String paren(List<String> items) {
        return items.isEmpty() ? "" : "(" + String.join(",", items) + ")";
    }

    private String newId(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------- TCP push channel

    private void acceptPushChannels() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                workers.execute(() -> servePushChannel(s));
            } catch (Exception e) {
                // closed by stop(), or the pool is shut down
            }
        }
    }

    private void servePushChannel(Socket s) {
        User user = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                synchronized (this) {
                    if (line.startsWith("HELO")) {
                        User u = sessions.get(line.substring(4).trim());
                        if (u == null) {
                            push(s, "ERROR");
                            continue;
                        }
                        if (u.channel != s) {
                            dropChannel(u);
                        }
                        u.channel = s;
                        user = u;
                        push(s, "OK");
                        if (!u.queue.isEmpty()) {
                            push(s, "WVCI 1.2 " + u.session);
                        }
                    } else if (line.equals("PING")) {
                        if (user == null || user.channel != s) {
                            break;   // session gone: closing makes the client fall back to HTTP
                        }
                        push(s, "OK");
                    }
                }
            }
        } catch (IOException e) {
            // client went away
        } finally {
            synchronized (this) {
                if (user != null && user.channel == s) {
                    user.channel = null;
                }
            }
            close(s);
        }
    }
}
