import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Test harness: runs the real CMIDlet in MicroEmulator's headless mode inside the test JVM and
 * drives it with key events. The game keeps its state in statics and MicroEmulator is a singleton,
 * so there is one boot per JVM; surefire forks a fresh JVM for each test class.
 *
 * The game's classes are loaded by MicroEmulator's MIDlet class loader (which serves the
 * resources), so never name GameScreen etc. in test code: read and write their statics by name
 * with get/set ("field" means GameScreen.field, "Class.field" another class).
 *
 * <pre>
 * &#64;BeforeClass public static void boot() { Game.boot(); }
 * &#64;AfterClass public static void shutdown() { Game.shutdown(); }
 * &#64;Test public void t() {
 *     Game.waitForMenu(0);                 // fails with dump(): state, game thread stack, errors
 *     Game.press(Game.DOWN);               // press, a frame sees it, release, a frame sees that
 *     Game.press(Game.FIRE);
 *     Game.waitUntil("lang", () -&gt; ((byte[]) Game.get("saveData"))[2] == 1, Game.timeout);
 *     ImageIO.write(Game.screen(), "png", file);
 * }
 * </pre>
 */
public final class Game {
    /** MicroEmulator's key codes for the default device, as CMIDlet receives them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = '*', POUND = '#',
            KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4',
            KEY_5 = '5', KEY_6 = '6', KEY_7 = '7', KEY_8 = '8', KEY_9 = '9';
    /** Default timeout of the waits in milliseconds. */
    public static long timeout = 20000;

    /** Exceptions MicroEmulator logged, e.g. the one that ended the game thread. */
    public static final List<Throwable> errors = new ArrayList<>();

    private static ClassLoader loader;
    private static MIDlet midlet;

    private Game() {
    }

    /** Starts CMIDlet headless at 320x240 with an in-memory record store; once per JVM. */
    public static synchronized void boot() {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Logger.addAppender(event -> {
            if (event.getThrowable() != null) {
                synchronized (errors) {
                    errors.add(event.getThrowable());
                }
            }
        });
        String jad = new File(System.getProperty("basedir", "."), "game.jad").getAbsolutePath();
        Headless.main(new String[] {"--resizableDevice", "320", "240", "CMIDlet", "--propertiesjad", jad});
        waitUntil("CMIDlet is the current MIDlet", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m.getClass().getName().equals("CMIDlet");
        }, timeout);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitUntil("startApp created GameScreen and made it current",
                () -> canvas() != null && canvas().getClass().getName().equals("GameScreen"), timeout);
        // The first frame after showNotify runs handleShow, which clears firstShow and the keys;
        // keys pressed before that would be lost.
        waitUntil("the game loop handled the first showNotify",
                () -> i("firstShow") == 0 && i("resumePending") == 0, timeout);
    }

    /**
     * Destroys the MIDlet as the host does on exit and waits briefly for the game loop to end. An
     * exception from destroyApp is printed, not thrown: tests of exiting check it themselves.
     */
    public static synchronized void shutdown() {
        if (midlet == null) {
            return;
        }
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception | Error e) {
            System.err.println("Game.shutdown: destroyApp threw " + e);
            e.printStackTrace();
        }
        waitUntil(() -> gameThread() == null, 3000);
    }

    // ---- state ----

    /** A class of the game, as loaded by MicroEmulator. */
    public static Class<?> cls(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Field field(String name) {
        int dot = name.lastIndexOf('.');
        Class<?> c = cls(dot < 0 ? "GameScreen" : name.substring(0, dot));
        try {
            Field f = c.getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of the game, e.g. get("menuId"), get("CMIDlet.midlet"). */
    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static number or boolean field as an int (true = 1). */
    public static int i(String name) {
        Object v = get(name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static void set(String name, Object value) {
        try {
            Field f = field(name);
            Class<?> t = f.getType();
            if (value instanceof Number && t.isPrimitive() && t != boolean.class) {
                Number n = (Number) value;
                value = t == byte.class ? (Object) n.byteValue() : t == short.class ? (Object) n.shortValue()
                        : t == long.class ? (Object) n.longValue() : (Object) n.intValue();
            }
            f.set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of GameScreen ("m") or another class ("Class.m") with the given args. */
    public static Object call(String name, Object... args) {
        int dot = name.lastIndexOf('.');
        Class<?> c = cls(dot < 0 ? "GameScreen" : name.substring(0, dot));
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    /** The current Displayable (the GameScreen while the game runs). */
    public static Displayable canvas() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
    }

    // ---- waiting ----

    public static boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
    }

    /** Waits for the condition; on timeout fails with the game's state and the game thread's stack. */
    public static void waitUntil(String what, BooleanSupplier condition, long ms) {
        if (!waitUntil(condition, ms)) {
            throw new AssertionError("timed out after " + ms + " ms waiting for: " + what + "\n" + dump());
        }
    }

    /** Waits (default timeout) until the static field has the value. */
    public static void waitFor(String name, int value) {
        waitUntil(name + " == " + value, () -> i(name) == value, timeout);
    }

    /** Waits until the game shows menu id (gameState 3, menuId id). */
    public static void waitForMenu(int id) {
        waitUntil("menu " + id, () -> i("gameState") == 3 && i("menuId") == id, timeout);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- keys ----

    /** The game's mask for a key code (GameScreen.keyToMask). */
    public static int mask(int key) {
        return (Integer) call("keyToMask", key);
    }

    /** Sends a key press and returns once GameScreen.keyPressed has run (on MicroEmulator's event thread). */
    public static void keyDown(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        flushEvents();
    }

    /** Sends a key release and returns once GameScreen.keyReleased has run. */
    public static void keyUp(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        flushEvents();
    }

    /** Waits until MIDletBridge's event thread has handled every event queued so far. */
    public static void flushEvents() {
        CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(done::countDown);
        try {
            if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("MicroEmulator's event thread is stuck\n" + dump());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Presses and releases a key as a player would, in step with the game's 20 fps frames: waits
     * until the game takes input (inputCooldown 0), presses, waits until a frame has taken the key
     * into keyState (or the game dropped it, e.g. clearKeys while loading), releases, and waits
     * until a frame has seen the release.
     */
    public static void press(int key) {
        int m = mask(key);
        waitUntil("input accepted before key " + key, () -> i("inputCooldown") == 0, timeout);
        keyDown(key);
        waitUntil("a frame took key " + key, () -> (i("keyState") & m) != 0 || (i("heldKeys") & m) == 0, timeout);
        keyUp(key);
        waitUntil("a frame saw the release of key " + key, () -> (i("keyState") & m) == 0, timeout);
    }

    public static void press(int key, int times) {
        for (int n = 0; n < times; n++) {
            press(key);
        }
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int key, long ms) {
        keyDown(key);
        sleep(ms);
        keyUp(key);
    }

    // ---- screen and diagnostics ----

    /** The game's 320x240 screen (the GameCanvas off-screen buffer) as an image. */
    public static BufferedImage screen() {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            Image img = (Image) f.get(canvas());
            int w = img.getWidth(), h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            out.setRGB(0, 0, w, h, rgb, 0, w);
            return out;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The thread running GameScreen.run, or null. */
    public static Thread gameThread() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("GameScreen") && s.getMethodName().equals("run")) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    /** The main state fields and where the game thread is. */
    public static String dump() {
        StringBuilder sb = new StringBuilder();
        if (loader == null) {
            return "MIDlet not started: " + MIDletBridge.getCurrentMIDlet();
        }
        for (String n : new String[] {"gameState", "menuId", "cursorIndex", "loadStep", "screenState",
                "inputCooldown", "keyState", "heldKeys", "lastKeyCode", "quitRequested", "paused"}) {
            try {
                sb.append(n).append('=').append(get(n)).append(' ');
            } catch (RuntimeException e) {
                sb.append(n).append("=? ");
            }
        }
        Thread t = gameThread();
        sb.append("\ngame thread: ").append(t == null ? "not running" : t.getName());
        if (t != null) {
            StackTraceElement[] st = t.getStackTrace();
            for (int n = 0; n < Math.min(12, st.length); n++) {
                sb.append("\n  at ").append(st[n]);
            }
        }
        synchronized (errors) {
            for (Throwable e : errors.subList(Math.max(0, errors.size() - 3), errors.size())) {
                sb.append("\nlogged: ").append(e);
                StackTraceElement[] st = e.getStackTrace();
                for (int n = 0; n < Math.min(6, st.length); n++) {
                    sb.append("\n  at ").append(st[n]);
                }
            }
        }
        return sb.toString();
    }

    // ---- play ----

    /**
     * From the main menu: level select with every level unlocked (saveData[7] = 7 stands for a
     * campaign that reached level 6), then level's briefing and its start; returns in play.
     */
    public static void playLevel(int level) {
        ((byte[]) get("saveData"))[7] = 7;
        press(DOWN);
        press(FIRE);
        waitForMenu(7);
        press(UP, 6 - level); // the cursor starts on level 6
        press(FIRE);
        waitForMenu(5);
        press(SOFT_LEFT);
        waitUntil("play", () -> i("gameState") == 2, 20000);
    }

    /** From the first start: the language menu, the sound prompt, then the main menu. */
    public static void toMainMenu() {
        waitForMenu(0);
        press(FIRE);
        waitForMenu(1);
        press(FIRE);
        waitForMenu(2);
    }

    /** From the main menu with no campaign: new game, its briefing, start; level 0 is played. */
    public static void newGame() {
        press(FIRE);
        waitForMenu(5);
        press(SOFT_LEFT);
        waitUntil("play", () -> i("gameState") == 2, 20000);
    }

    public static Object field(Object o, String name) {
        try {
            return o.getClass().getField(name).get(o);
        } catch (Exception e) {
            throw new AssertionError(name, e);
        }
    }

    public static Object actor(int slot) {
        Object[] actors = (Object[]) get("GameWorld.actors");
        return actors == null ? null : actors[slot];
    }

    /** x or y of an actor's sprite. */
    public static int at(Object actor, String axis) {
        return (Integer) field(field(actor, "sprite"), axis);
    }

    /** Moves the command cursor with the arrow keys until it is within 3 pixels of x, y. */
    public static void steer(int x, int y) {
        for (int tries = 0; tries < 400; tries++) {
            Object c = Game.get("commandCursor");
            int dx = x - at(c, "x"), dy = y - at(c, "y");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                return;
            }
            int key = Math.abs(dx) > 3 ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            if (Math.abs(Math.abs(dx) > 3 ? dx : dy) > 40) { // far along the axis being steered
                Game.hold(key, 150);
            } else {
                Game.press(key);
            }
        }
        throw new AssertionError("cursor not steered to " + x + "," + y + " but at " + at(get("commandCursor"), "x") + ","
                + at(get("commandCursor"), "y") + ", camera panning " + ((boolean[]) get("flags"))[8] + "\n" + dump());
    }

    /** Waits until the running script's message box shows text line, one of the level's own. */
    public static void waitForLine(int line) {
        waitUntil("the message box shows text " + line, () -> i("screenState") == 6 && i("messageId") == line, 30000);
    }

    /** Fire, once the 15 frames are over in which leaving an attack mode holds fire back. */
    public static void fire() {
        waitUntil("fire accepted", () -> i("fireLockTimer") < 0, 2000);
        press(FIRE);
    }

    /** Orders the current unit to x, y and waits until it stands there. */
    public static void walk(int x, int y) {
        steer(x, y);
        fire();
        Object unit = actor(Game.i("playerIndex"));
        Game.waitUntil("unit arrives", () -> (Byte) field(unit, "state") == 0 && Math.abs(at(unit, "x") - x) < 12, 30000);
    }

    /** A number or boolean field of o as an int. */
    public static int num(Object o, String name) {
        Object v = field(o, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** GameScreen.renderFrame is drawing a frame. */
    public static boolean painting() {
        try {
            return Game.canvas().getClass().getField("painting").getBoolean(Game.canvas());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A whole frame: Game.screen() reads the buffer while the game may be drawing into it
     * (drawMenuFrame sleeps 20 ms after the backdrop), so copy it between two frames (painting
     * false, no new frame counted in replayTicks[0]) and save it under -Dshots.
     */
    public static BufferedImage shot(String name) {
        BufferedImage img;
        while (true) {
            Game.waitUntil("between frames", () -> !painting(), Game.timeout);
            int frame = ((int[]) Game.get("replayTicks"))[0];
            img = Game.screen();
            if (!painting() && ((int[]) Game.get("replayTicks"))[0] == frame) {
                break;
            }
        }
        String dir = System.getProperty("shots");
        if (dir != null) {
            try {
                ImageIO.write(img, "png", new File(dir, name + ".png"));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        return img;
    }
}
