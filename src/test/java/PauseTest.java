import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause and interruption as a player meets them in the first level: the pause menu (right soft) and
 * each of its entries, the help page of key 1, and the host hiding and showing the game (what
 * MicroEmulator's window does on minimise and restore: MIDletAccess.pauseApp and startApp), in play
 * and in the main menu. The methods run in name order on one boot. Run with -Dshots=DIR to save the
 * pause menu and menu 24 as PNG files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.toMainMenu();
        Game.newGame();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    /** Where unit 0 stands, as "x,y". */
    static String unit0() {
        return Game.at(Game.actor(0), "x") + "," + Game.at(Game.actor(0), "y");
    }

    /** Opens the pause menu from play. */
    static void pause() {
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(14);
    }

    /** Moves the menu cursor to entry k and fires it. */
    static void pick(int k) {
        for (int n = 0; n < 12 && Game.i("cursorIndex") != k; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** The host shows the game again; returns once the game has handled it. */
    static void show() {
        try {
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Game.waitUntil("shown", () -> Game.i("pausePending") == 0 && Game.i("resumePending") == 0, 5000);
    }

    static boolean soundPlays() {
        for (Player p : (Player[]) Game.get("players")) {
            if (p != null && p.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_rightSoftPausesAndResumeGoesOnWherePlayWas() {
        String at = unit0();
        pause();
        Game.shot("pause-menu");
        int[] row = ((int[][]) Game.get("menuTexts"))[14];
        // continue, restart, save, options, help, main menu, exit; "skip mission" is hidden
        int[] shown = {17, 29, 19, 23, 24, 15, 26};
        for (int k = 0, n = 1; n < row.length - 2; n++) {
            if ((row[n] & 128) == 0) {
                assertEquals("entry " + n, shown[k++], row[n]);
            }
        }
        long frame = (Long) Game.get("playTicks");
        Game.sleep(300);
        assertEquals("play stands still in the menu", frame, (long) (Long) Game.get("playTicks"));
        pick(1); // continue
        Game.waitUntil("play goes on", () -> Game.i("gameState") == 2 && (Long) Game.get("playTicks") > frame, 5000);
        assertEquals(0, Game.i("screenState"));
        assertEquals(at, unit0());
    }

    @Test
    public void b_key1ShowsTheHelpPageOfTheModePlayed() {
        Game.press(Game.KEY_1);
        Game.waitForMenu(10);
        // page 0 (squad play) is the first letter group of text 119: its first text comes first
        String group = ((String) Game.call("getText", 119)).split(" ")[0];
        String first = (String) Game.call("getText", 105 + group.charAt(0) - 'a');
        String line = ((String[]) Game.get("lines"))[0];
        assertTrue(line, first.startsWith(line.trim()));
        Game.press(Game.SOFT_RIGHT); // back
        Game.waitFor("gameState", 2);
    }

    @Test
    public void c_optionsAndHelpOpenAndComeBack() {
        pause();
        pick(5); // options
        Game.waitForMenu(8);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(14);
        pick(6); // help
        Game.waitForMenu(9);
        Game.press(Game.FIRE); // how to play
        Game.waitForMenu(10);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(9);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(14);
        Game.press(Game.SOFT_RIGHT); // back to play
        Game.waitFor("gameState", 2);
    }

    @Test
    public void d_restartAsksAndReloadsTheLevel() {
        Game.hold(Game.RIGHT, 600);
        Game.press(Game.FIRE); // unit 0 walks off
        Game.waitUntil("unit 0 moved", () -> !unit0().equals("100,150"), 5000);
        pause();
        pick(3); // restart
        Game.waitForMenu(15);
        Game.press(Game.SOFT_RIGHT); // no
        Game.waitForMenu(14);
        pick(3);
        Game.waitForMenu(15);
        Game.press(Game.SOFT_LEFT); // yes
        Game.waitFor("gameState", 5);
        Game.waitFor("gameState", 2);
        assertEquals(0, Game.i("levelIndex"));
        assertEquals("100,150", unit0());
    }

    @Test
    public void e_hidingInPlayStopsSoundAndTimeAndShowingOpensThePauseMenu() {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertEquals(1, Game.i("paused"));
        assertTrue(!soundPlays());
        long frame = (Long) Game.get("playTicks");
        Game.sleep(500);
        assertEquals("frozen", frame, (long) (Long) Game.get("playTicks"));
        show();
        // in play the pause menu is where the player comes back to (menu 24 is for the menus)
        Game.waitForMenu(14);
        assertEquals(2, Game.i("savedGameState"));
        pick(1); // continue
        Game.waitUntil("play goes on", () -> Game.i("gameState") == 2 && (Long) Game.get("playTicks") > frame, 5000);
    }

    @Test
    public void f_quitToTheMainMenuAsks() {
        pause();
        pick(7); // main menu
        Game.waitForMenu(16);
        Game.press(Game.FIRE); // yes
        Game.waitFor("gameState", 6);
        Game.waitForMenu(2);
        Game.waitUntil("menu music", PauseTest::soundPlays, 5000);
    }

    @Test
    public void g_hidingInAMenuShowsMenu24AndBackReturnsToIt() {
        assertTrue(soundPlays());
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(!soundPlays());
        show();
        Game.waitForMenu(24);
        Game.shot("menu-24");
        assertEquals(28, ((int[]) Game.get("currentMenuTexts"))[0]); // "Paused"
        Game.press(Game.SOFT_RIGHT); // back
        Game.waitForMenu(2);
        Game.waitUntil("menu music again", PauseTest::soundPlays, 5000);
    }

    @Test
    public void h_exitAsksAndQuits() {
        Game.press(Game.FIRE); // new game: a campaign runs, so it asks first
        Game.waitForMenu(3);
        Game.press(Game.SOFT_LEFT);
        Game.waitForMenu(5);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("play", () -> Game.i("gameState") == 2, 20000);
        pause();
        pick(8); // exit
        Game.waitForMenu(13);
        Game.keyDown(Game.FIRE); // yes (no frame follows to see the release)
        Game.waitUntil("the game loop ended", () -> Game.gameThread() == null, 5000);
        assertEquals(1, Game.i("CMIDlet.destroyed"));
    }
}
