package harness;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import gateway.ImpsGateway;

/**
 * Test harness: the gateway stand-in on free ports and ui.Main in MicroEmulator's headless mode,
 * both in the test JVM. The program's classes are loaded from target/classes by MicroEmulator's
 * MIDletClassLoader, a fresh one per start (fresh statics), so reach them through cls/get/call, not
 * by naming them in the test. RMS is in memory: empty at start, kept over restart(). One phone at a
 * time, everything static; call stop() in @After. Run from the project directory (Maven does).
 */
public final class Phone {
    /** Raw key codes of the soft and navigation keys (KeyCodes.init); digits are '0'-'9', '*', '#'. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            FIRE = -5, CLEAR = -8, SEND = -10, END = -11;
    /** How long waitFor waits, in ms. */
    public static long timeout = 20000;
    /** MultiTapTextField takes a press of the same key within 800 ms as the next letter on it. */
    static final long MULTI_TAP_PAUSE = 1000;
    /** The default Latin key map (GENERAL/keyMapConfig.txt), keys 0-9. */
    static final String[] KEYS = { " 0", ".,?!'1-()@/:;_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

    public static ImpsGateway gateway;
    private static Common emulator;
    private static MIDlet midlet;
    private static int lastKey;
    private static long lastKeyTime;

    private Phone() {
    }

    /** Gateway with stubs/gateway/users.txt, then ui.Main; jadLines are extra descriptor lines, e.g. "idleTimeout: 60". */
    public static void start(String... jadLines) throws Exception {
        // The path is relative, so the tests must run from the project directory.
        start(new File("stubs/gateway/users.txt"), null, jadLines);
    }

    /** As start(jadLines), with another users file and a help folder (may be null). */
    public static void start(File users, File helpFolder, String... jadLines) throws Exception {
        // Clears any phone a failed test left behind, since all state is static.
        stop();
        gateway = new ImpsGateway(0, 0, users, helpFolder);
        gateway.start();
        // the descriptor: im.jad pointed at the gateway's port, plus the test's lines
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("im.jad").toPath()),
                StandardCharsets.UTF_8).replace("127.0.0.1:8080", "127.0.0.1:" + gateway.httpPort()));
        for (String line : jadLines) {
            // Extra lines go after the file's text, so im.jad must end with a newline or the first
            // one joins its last line.
            jad.append(line).append('\n');
        }
        File file = File.createTempFile("phone", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));
        Logger.setLocationEnabled(false);
        // Headless.main adds "--rms memory" and starts the MIDlet (startApp) before it returns
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(),
                "--appclasspath", new File("target/classes").getAbsolutePath(), "ui.Main" });
        emulator = (Common) get(Common.class, "instance");
        started();
    }

    /** Ends ui.Main and starts it again (new class loader, fresh statics); RMS and gateway stay. */
    public static void restart() {
        destroy();
        emulator.initMIDlet(true);
        started();
    }

    /** The phone goes off and on: ui.Main ends without signing out (destroyApp(false)), its push channel with it, and starts again; RMS and gateway stay. */
    public static void restartWithoutSignOut() {
        // call matches by name and argument count, so this picks the one-argument getCommunity.
        call(get(call(cls("AppController"), "getCommunity", 0), "session"), "updateCirConnection", true);
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        // destroyApp(false) through the MIDlet itself, unlike the destroyApp(true) in destroy().
        call(midlet, "destroyApp", false);
        MIDletBridge.destroyMIDletContext(context);
        emulator.initMIDlet(true);
        started();
    }

    private static void started() {
        midlet = MIDletBridge.getCurrentMIDlet();
        // Everything here reaches the program through this MIDlet's class loader, so another
        // current MIDlet, such as the launcher, is refused.
        if (midlet == null || !midlet.getClass().getName().equals("ui.Main")) {
            throw new AssertionError("ui.Main did not start: " + midlet);
        }
        // the canvas, and the display it is shown on (made when the first screen is)
        waitFor("the MIDlet's canvas", () -> canvas() != null && MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null);
    }

    /** Destroys the MIDlet (its threads and timers end with its context) and stops the gateway. */
    public static void stop() {
        // The finally stops the gateway even when ending the MIDlet throws.
        try {
            destroy();
        } finally {
            if (gateway != null) {
                gateway.stop();
                gateway = null;
            }
        }
    }

    private static void destroy() {
        if (midlet != null) {
            MIDletContext context = MIDletBridge.getMIDletContext(midlet);
            // Cleared first, so canvas() returns null from here on and a second stop() does not
            // destroy it again.
            midlet = null;
            try {
                // The error is printed, not thrown, so the context is still destroyed and the
                // launcher still ended.
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MIDletBridge.destroyMIDletContext(context);
        }
        // ui.Main ends with notifyDestroyed, on which MicroEmulator starts its launcher MIDlet; end that too,
        // as initMIDlet would, or its repaints can reach the next start's device before it is sized
        MIDletAccess launcher = MIDletBridge.getMIDletAccess();
        if (launcher != null) {
            try {
                launcher.destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The running ui.Main. */
    public static MIDlet midlet() {
        return midlet;
    }

    /** A class of the program as the MIDlet's loader has it; a name without a package is in unnamed. */
    public static Class<?> cls(String name) {
        try {
            // For example, "GameCanvas" loads unnamed.GameCanvas, while "ui.Main" is loaded as
            // given.
            return midlet.getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** GameCanvas.getInstance(), or null before the MIDlet made it. */
    public static Object canvas() {
        return midlet == null ? null : get(cls("GameCanvas"), "instance");
    }

    /** The screen keys go to: GameCanvas.getActiveScreen(). */
    public static Object screen() {
        Object c = canvas();
        return c == null ? null : call(c, "getActiveScreen");
    }

    /** The simple class name of screen(), e.g. "LoginForm", "ContactRegistry", "AlertRequest". */
    public static String screenName() {
        Object s = screen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    public static void waitScreen(String simpleName) {
        waitFor("screen " + simpleName, () -> simpleName.equals(screenName()));
    }

    /**
     * Every String and StringBuffer in the item tree of the top screen (GameCanvas.getCurrentScreen():
     * an alert or dialog over the base screen, else the base screen), soft key labels included, one
     * a line. Text fields show their plain text.
     */
    public static String screenText() {
        StringBuilder out = new StringBuilder();
        Object top = call(canvas(), "getCurrentScreen");
        collect(top, top, out, new IdentityHashMap<>(), 0);
        return out.toString();
    }

    public static boolean shows(String text) {
        return screenText().contains(text);
    }

    private static void collect(Object o, Object root, StringBuilder out, Map<Object, Object> seen, int depth) {
        // Objects are tracked by identity, and put returns the earlier entry, so each object is
        // visited once. The depth cap of 12 bounds deep graphs.
        if (o == null || depth > 12 || seen.put(o, o) != null) {
            return;
        } else if (o instanceof String || o instanceof StringBuffer) {
            out.append(o).append('\n');
        } else if (o instanceof Vector) {
            // A Vector is walked as its array at the same depth; its elements come one level down.
            collect(((Vector<?>) o).toArray(), root, out, seen, depth);
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                collect(e, root, out, seen, depth + 1);
            }
        } else if (o == root || cls("Item").isInstance(o) || cls("SoftKey").isInstance(o)) {
            // down through items only: not into other screens, data or the parent
            for (Class<?> c = o.getClass(); c != null && c.getClassLoader() == root.getClass().getClassLoader(); c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Skipping "parent" keeps the walk from climbing back from an item to its
                    // screen.
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive() && !f.getName().equals("parent")) {
                        collect(get(o, f), root, out, seen, depth + 1);
                    }
                }
            }
        }
    }

    /** The session id the gateway holds for this user, or null when he is not signed in. */
    public static String session(String user) {
        synchronized (gateway) {
            Object u = ((Map<?, ?>) get(gateway, "users")).get(user);
            return u == null ? null : (String) get(u, "session");
        }
    }

    /**
     * start(jadLines), then signs alice in with password secret from the sign-in form, accepts the
     * community's terms (BillingConfirmDialog) and waits for the contact list (ContactRegistry).
     */
    public static void signIn(String... jadLines) throws Exception {
        start(jadLines);
        signInOnForm();
        waitScreen("ContactRegistry");
    }

    /** On the sign-in form: alice / secret, Sign in, then Accept on the terms screen. */
    public static void signInOnForm() {
        waitScreen("LoginForm");
        type("alice");
        key(DOWN);
        type("secret");
        key(SOFT_RIGHT);                      // Sign in
        waitScreen("BillingConfirmDialog");   // terms
        key(SOFT_LEFT);                       // Accept
    }

    /** Opens the menu on the left soft key and runs its entry with this label. */
    public static void menu(String label) {
        key(SOFT_LEFT);
        waitScreen("Menu");
        Object[] items = (Object[]) call(screen(), "getItems");
        // Presses DOWN once for each entry before the match, so focus must start on the first
        // entry. A missing label runs past the array and throws.
        for (int i = 0; !label.equals(get(items[i], "text")); i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Another user's request, sent straight to the gateway; returns the reply. */
    public static String other(String request) {
        return (String) call(gateway, "imps", request);
    }

    /** Signs another user in at the gateway (LR); returns the session id. */
    public static String signInOther(String user, String password) {
        String reply = other("WV12LR0 UI=wv:" + user + " CI=WV://VENDOR/W980i PW=" + password + " SC=" + user + "#W980i#1");
        // Takes everything after the first "SI=" to the end of the reply: "... SI=s1" gives "s1".
        return reply.substring(reply.indexOf("SI=") + 3);
    }

    /**
     * Presses and releases a key as the user would, once the screen transition (which drops keys) is
     * over, and returns when the MIDlet has handled it. code: '0'-'9', '*', '#' or SOFT_LEFT ...
     */
    public static void key(int code) {
        // Boolean.TRUE.equals also treats a null field as not transitioning.
        waitFor("the end of the screen transition", () -> !Boolean.TRUE.equals(get(canvas(), "transitioning")));
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        lastKey = code;
        lastKeyTime = System.currentTimeMillis();
        // Waiting here means the next key meets the state this one left.
        sync();
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Types lower-case letters, digits, space and .,?!'-()@/:;_ by multi-tap, pausing between letters on one key. */
    public static void type(String text) {
        for (char ch : text.toCharArray()) {
            int k = 0;
            // The first key whose letters hold ch: 'k' is found on key 5, "jkl5".
            while (k < KEYS.length && KEYS[k].indexOf(ch) < 0) {
                k++;
            }
            if (k == KEYS.length) {
                throw new IllegalArgumentException("no key for '" + ch + "'");
            }
            // Only a digit key can match here; the soft and navigation codes are negative.
            if (lastKey == '0' + k) {
                // Waits until MULTI_TAP_PAUSE after the last press on the same key, so the new
                // letter is not taken as the next one on it. A time already past gives a negative
                // value, which sleep clamps to 0.
                sleep(lastKeyTime + MULTI_TAP_PAUSE - System.currentTimeMillis());
            }
            // Presses the key once more than the letter's index: 'c' in "abc2" is three presses of
            // '2', and ' ' is one press of '0'.
            for (int i = KEYS[k].indexOf(ch); i >= 0; i--) {
                key('0' + k);
            }
        }
    }

    /** Returns once the MIDlet's event thread has handled all events posted before. */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        try {
            // callSerially runs after the events already queued, so the latch opens only once they
            // are handled.
            Display.getDisplay(midlet).callSerially(done::countDown);
        } catch (NullPointerException e) {
            return;                           // the key ended the MIDlet: its display is gone
        }
        try {
            // await's result is ignored, so after `timeout` this returns without failing.
            done.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Polls the condition every 50 ms; fails the test when it does not hold within `timeout`. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeout;
        while (!condition.getAsBoolean()) {
            // The condition is tested once more before each timeout check, so a condition that
            // already holds passes at once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + screenName());
            }
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            // Thread.sleep throws on a negative time, so the time is clamped at 0.
            Thread.sleep(Math.max(ms, 0));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field's value by name, any visibility, from the class or a superclass; target a Class for a static. */
    public static Object get(Object target, String name) {
        // The most derived class's field of that name wins over a shadowed one higher up.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    // A null target reads a static field.
                    return get(target instanceof Class ? null : target, f);
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + target);
    }

    private static Object get(Object target, Field f) {
        try {
            f.setAccessible(true);
            return f.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count, any visibility; target a Class for a static. */
    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with the name and count wins; among overloads with the same
                // count, which one is found depends on getDeclaredMethods' order.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    // A method handle: after 15 Method.invoke calls the JDK makes an accessor class,
                    // which the MIDletClassLoader cannot load.
                    try {
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        // An instance method's handle is bound to the target; a static one takes
                        // the arguments as they are.
                        return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
                    } catch (Throwable e) {
                        // Exceptions the method itself throws are wrapped here too, with the
                        // method's name as the message.
                        throw new RuntimeException(name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + target);
    }
}
