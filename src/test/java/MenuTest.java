import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The menus (language, sound and vibration, help, about, high scores, exit) as a player runs them
 * from a first start; the methods run in name order on one boot and each goes on from where the
 * previous one left the game. Run with -Dshots=DIR to save what the screen shows at each step.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /** Durations passed to Display.vibrate (MicroEmulator's device ignores them; see boot). */
    private static final List<Integer> vibrations = new ArrayList<>();

    @BeforeClass
    public static void boot() throws Exception {
        Game.boot();
        // Display.vibrate calls DeviceFactory.getDevice().vibrate, which MicroEmulator's device
        // answers with false and no trace: wrap the device to record the calls.
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device real = (Device) f.get(null);
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return m.invoke(real, args);
                }));
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    /** Each step starts where the previous one left the game: after a failure, skip the rest. */
    private static boolean failed;

    @Rule
    public final TestWatcher watcher = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description d) {
            failed = true;
        }
    };

    @Before
    public void previousStepsPassed() {
        Assume.assumeFalse("an earlier step failed", failed);
    }

    @Test
    public void a_firstRunAsksForTheLanguageAndLoadsItsTexts() {
        Game.waitForMenu(0);
        assertEquals("English under the cursor", 1, Game.i("cursorIndex"));
        assertEquals("Select", text(1));
        Game.shot("0-language");
        Game.press(Game.DOWN);
        Game.shot("0-language-hover-french");
        Game.press(Game.FIRE);
        Game.waitForMenu(1);
        assertEquals(1, saveData()[2]);
        assertEquals("texts reloaded from block 1", "Choisir", text(1));
        assertEquals("the choice is in the record store", 1, stored()[2]);
    }

    @Test
    public void b_soundPromptTogglesWithChangeAndSavesOnNext() {
        Game.waitForMenu(1);
        Game.shot("1-sound-prompt");
        assertFalse(musicPlays());
        Game.press(Game.SOFT_RIGHT); // "change" on the sound entry
        assertEquals(1, saveData()[0]);
        assertEquals(11, label(1, 1));
        Game.press(Game.DOWN);
        Game.press(Game.SOFT_RIGHT); // vibration off: no vibration
        assertEquals(1, saveData()[1]);
        assertEquals(14, label(1, 2));
        assertTrue(vibrations.isEmpty());
        Game.press(Game.UP);
        Game.press(Game.SOFT_RIGHT); // sound on again: the menu music starts
        assertEquals(0, saveData()[0]);
        assertEquals(10, label(1, 1));
        assertTrue("music plays", musicPlays());
        Game.shot("1-sound-prompt-changed");
        Game.press(Game.FIRE); // next
        Game.waitForMenu(2);
        byte[] s = stored();
        assertEquals(0, s[0]);
        assertEquals(1, s[1]);
    }

    @Test
    public void c_mainMenuSkipsHiddenEntries() {
        Game.waitForMenu(2);
        // no campaign (2: continue) and no saved game (4: load) are hidden; /gmg names a link (5)
        assertEquals(1, Game.i("cursorIndex"));
        int[] seen = new int[8];
        for (int n = 0; n < seen.length; n++) {
            Game.press(Game.DOWN);
            seen[n] = Game.i("cursorIndex");
            if (seen[n] == 10) {
                Game.shot("2-main-menu-scrolled"); // seven of the eight entries, the cursor on the last
            }
        }
        assertArrayEquals(new int[] {3, 5, 6, 7, 8, 9, 10, 1}, seen);
        Game.press(Game.UP);
        assertEquals("up wraps to the last entry", 10, Game.i("cursorIndex"));
        Game.press(Game.DOWN);
    }

    @Test
    public void d_nextStartReadsTheSettingsBack() {
        // A second boot is not possible: pause the game loop and run what the next start runs
        // (startup step 0 reads the record store, 13 loads the texts, 14 the default scores).
        byte[] saved = stored();
        String[] names = ((String[]) Game.get("entryNames")).clone();
        long[] scores = ((long[]) Game.get("entryScores")).clone();
        Game.set("paused", true);
        Game.sleep(200);
        Game.waitUntil("the frame ended", () -> !Game.painting(), Game.timeout);
        short step = (short) Game.i("loadStep");
        try {
            flags()[0] = false;
            Arrays.fill(saveData(), (byte) 0);
            Arrays.fill((String[]) Game.get("entryNames"), null);
            Arrays.fill((long[]) Game.get("entryScores"), 0);
            Game.set("texts", null);
            for (int n : new int[] {0, 13, 14}) {
                Game.set("loadStep", n);
                Game.call("runStartupStep", (Graphics) null);
            }
            assertFalse("a record exists: menu 1 comes first, not the language menu", flags()[0]);
            assertArrayEquals(saved, saveData());
            assertEquals(1, saveData()[2]);
            assertEquals("Choisir", text(1));
            assertArrayEquals(names, (String[]) Game.get("entryNames"));
            assertArrayEquals(scores, (long[]) Game.get("entryScores"));
        } finally {
            Game.set("loadStep", step);
            Game.set("paused", false);
        }
    }

    @Test
    public void e_optionsLanguageReopensTheLanguageMenu() {
        open(7, 8); // options
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE); // language (cmd 23)
        Game.waitForMenu(0);
        assertEquals("the cursor is on the saved language", 2, Game.i("cursorIndex"));
        assertEquals("back replaces the empty right soft key", 2, label(0, 7));
        Game.shot("0-language-from-options");
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForMenu(8);
        assertEquals(0, saveData()[2]);
        assertEquals("Select", text(1));
        assertEquals(0, stored()[2]);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
    }

    @Test
    public void f_optionsSwitchVibrationOnAndItVibrates() {
        // (options -> sound off/on and the music: SoundTest)
        open(7, 8);
        assertEquals("labels from the settings", 10, label(8, 1));
        assertEquals(14, label(8, 2));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, saveData()[1]);
        assertEquals(13, label(8, 2));
        assertEquals(Arrays.asList(200), vibrations);
        Game.shot("8-options");
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
    }

    @Test
    public void g_helpPagesTurnWithTheSoftKeysWithinBounds() {
        open(8, 9);
        Game.press(Game.FIRE); // help pages (cmd 24)
        Game.waitForMenu(10);
        String[] groups = text(119).split(" ");
        for (int page = 0; page < groups.length; page++) {
            assertEquals(page, Game.i("helpPage"));
            assertEquals("page " + page, texts(groups[page].chars().map(c -> 105 + c - 'a').toArray()), shown());
            assertEquals("next", page < groups.length - 1 ? 54 : 0, label(10, 1));
            assertEquals("back or previous", page > 0 ? 55 : 2, label(10, 2));
            if (page == 0) {
                Game.shot("10-help-page-0");
            }
            Game.press(Game.SOFT_LEFT);
        }
        assertEquals("no page after the last", groups.length - 1, Game.i("helpPage"));
        Game.shot("10-help-last-page");
        Game.press(Game.SOFT_RIGHT, groups.length - 1);
        assertEquals(0, Game.i("helpPage"));
        assertEquals(texts(105, 106, 107, 108, 114), shown());
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(9);
    }

    @Test
    public void h_instructionsScrollWithUpAndDown() {
        Game.waitForMenu(9);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // instructions (cmd 25)
        Game.waitForMenu(11);
        int[] ids = new int[29];
        Arrays.setAll(ids, n -> 67 + n);
        assertEquals(texts(ids), shown());
        int last = Game.i("lineCount") - 10;
        assertTrue("more than one screen of lines", last > 0);
        Game.press(Game.UP);
        assertEquals(0, Game.i("lineIndex"));
        Game.shot("11-instructions-top");
        for (int n = 1; n <= last + 1; n++) {
            Game.press(Game.DOWN);
            assertEquals(Math.min(n, last), Game.i("lineIndex"));
        }
        Game.shot("11-instructions-bottom");
        Game.press(Game.UP);
        assertEquals(last - 1, Game.i("lineIndex"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(9);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
    }

    @Test
    public void i_aboutShowsTheVersionFromTheDescriptor() {
        open(9, 12);
        assertEquals(texts(98, 99, 100, 101) + text(102) + "1.0.0" + texts(103, 104), shown());
        Game.shot("12-about");
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
    }

    @Test
    public void j_highScoresShowTheDefaultTable() {
        open(6, 20);
        assertEquals(10, saveData()[11]);
        assertEquals(Arrays.asList("Nova", "Lynx", "Kite", "Jet", "Hawk", "Fox", "Echo", "Dash", "Bolt", "Ace"),
                Arrays.asList((String[]) Game.get("entryNames")));
        for (int n = 0; n < 10; n++) {
            assertEquals(10000 - 1000 * n, ((long[]) Game.get("entryScores"))[n]);
        }
        // The table is on screen as drawScores draws it: drawing it again over the frame changes
        // nothing, while on a black image it draws something in each of the ten rows.
        BufferedImage frame = Game.shot("20-high-scores");
        assertArrayEquals(rgb(frame.getRGB(0, 0, 320, 240, null, 0, 320)), withScores(frame));
        int[] scores = withScores(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB));
        for (int row = 0; row < 10; row++) {
            int y = 100 + 12 * row;
            assertTrue("row " + row, Arrays.stream(scores, 320 * y, 320 * (y + 10)).anyMatch(p -> p != 0));
        }
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
    }

    @Test
    public void k_exitNoReturnsToTheMainMenu() {
        open(10, 13);
        Game.shot("13-exit");
        Game.press(Game.SOFT_RIGHT); // no
        Game.waitForMenu(2);
        assertEquals(1, Game.i("cursorIndex"));
        assertNotNull(Game.gameThread());
    }

    @Test
    public void l_exitYesSavesAndDestroysTheMidlet() throws Exception {
        open(10, 13);
        RecordStore.deleteRecordStore("DF");
        Game.waitFor("inputCooldown", 0);
        Game.keyDown(Game.SOFT_LEFT); // yes: the loop ends in the frame that takes it
        Game.waitUntil("run() ended", () -> Game.gameThread() == null, Game.timeout);
        assertEquals(1, Game.i("CMIDlet.destroyed"));
        assertNull("MicroEmulator dropped the MIDlet", MIDletBridge.getMIDletContext((MIDlet) Game.get("CMIDlet.midlet")));
        assertArrayEquals("the settings are saved", Arrays.copyOf(saveData(), 13), Arrays.copyOf(stored(), 13));
        assertEquals("vibration as switched on in the options", 0, stored()[1]);
        assertTrue("logged: " + Game.errors, Game.errors.isEmpty());
    }

    // ---- helpers ----

    private static byte[] saveData() {
        return (byte[]) Game.get("saveData");
    }

    private static boolean[] flags() {
        return (boolean[]) Game.get("flags");
    }

    private static String text(int id) {
        return (String) Game.call("getText", id);
    }

    private static String texts(int... ids) {
        return Arrays.stream(ids).mapToObj(MenuTest::text).collect(Collectors.joining());
    }

    /** The menu's wrapped text lines joined (wrapping keeps every character but a final space). */
    private static String shown() {
        String[] lines = (String[]) Game.get("lines");
        return String.join("", Arrays.copyOf(lines, Game.i("lineCount")));
    }

    /** The text id in slot k of menu m's row (entries, then the two soft keys). */
    private static int label(int m, int k) {
        return ((int[][]) Game.get("menuTexts"))[m][k];
    }

    private static boolean musicPlays() {
        Player p = ((Player[]) Game.get("players"))[0];
        return p != null && p.getState() == Player.STARTED && Game.i("currentTrackId") == 0;
    }

    /** Picks main-menu entry `entry` with down and fire, and waits for menu `menu`. */
    private static void open(int entry, int menu) {
        Game.waitForMenu(2);
        for (int n = 0; n < 12 && Game.i("cursorIndex") != entry; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForMenu(menu);
    }

    /** The only record of the store "DF". */
    private static byte[] stored() {
        try {
            RecordStore rs = RecordStore.openRecordStore("DF", false);
            try {
                assertEquals(1, rs.getNumRecords());
                return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The pixels of frame with drawScores drawn over it (RGB). */
    private static int[] withScores(BufferedImage frame) {
        int[] px = frame.getRGB(0, 0, 320, 240, null, 0, 320);
        Image img = Image.createImage(320, 240);
        Graphics g = img.getGraphics();
        g.drawRGB(px, 0, 320, 0, 0, 320, 240, false);
        Game.call("drawScores", g);
        img.getRGB(px, 0, 320, 0, 0, 320, 240);
        return rgb(px);
    }

    private static int[] rgb(int[] px) {
        return Arrays.stream(px).map(p -> p & 0xffffff).toArray();
    }
}
