import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Save and load in the first level: a player fires a trigger, an enemy is killed, unit 1 is
 * selected and walks, the game is saved from the pause menu, play goes on, then quit to the main
 * menu and load: the level comes back as it was saved. A second boot in one JVM is not possible, so
 * the load is the game's own (main menu, load), and the bytes round trip through the record store
 * "DF". Then the byte layout: every actor record kind written is read back in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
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

    static void set(Object o, String name, Object value) {
        try {
            o.getClass().getField(name).set(o, value);
        } catch (Exception e) {
            throw new AssertionError(name, e);
        }
    }

    static void pick(int k) {
        for (int n = 0; n < 12 && Game.i("cursorIndex") != k; n++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** What a player sees of the level: actors, spent triggers, bonuses, camera, unit and cursor. */
    static String level() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            Object a = Game.actor(i);
            sb.append(a == null ? "-" : Game.at(a, "x") + "," + Game.at(a, "y") + " " + Game.field(a, "health")).append(" | ");
        }
        Object c = Game.get("commandCursor");
        return sb + Arrays.toString((boolean[]) Game.get("GameWorld.triggerFired")) + Arrays.toString((short[]) Game.get("eventCounts"))
                + " camera " + Game.i("scrollX") + "," + Game.i("scrollY") + " unit " + Game.i("playerIndex")
                + " cursor " + Game.at(c, "x") + "," + Game.at(c, "y");
    }

    static byte[] stored() {
        try {
            RecordStore rs = RecordStore.openRecordStore("DF", false);
            try {
                return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void a_aSavedGameLoadsBackAsItWasSaved() {
        Game.steer(240, 160); // unit 0 walks into trigger 0 at (260, 160): its message shows
        Game.press(Game.FIRE);
        Game.waitFor("screenState", 6);
        for (int n = 0; n < 40 && Game.i("screenState") == 6; n++) {
            Game.press(Game.KEY_5); // the text types itself out; 5 then closes it
            Game.sleep(300);
        }
        Game.waitUntil("script over", () -> Game.i("screenState") == 0 && Game.i("scriptIndex") < 0, 10000);
        Object enemy = Game.actor(3); // at (420, 160), 60 health: two shots
        Game.walk(340, 150); // out of reach of the enemy in slot 4
        Game.steer(420, 148);
        Game.waitUntil("shoot mode", () -> Game.at(Game.get("commandCursor"), "animation") == 3, 2000);
        // a fire within 15 frames of the cursor leaving shoot mode is swallowed (fireLockTimer)
        Game.waitUntil("aimed", () -> Game.i("fireLockTimer") < 0, 2000);
        Game.press(Game.FIRE);
        Game.waitUntil("hit", () -> (Short) Game.field(enemy, "health") < 60, 3000);
        Game.sleep(300);
        Game.press(Game.FIRE);
        Game.waitUntil("enemy gone", () -> Game.actor(3) == null, 10000);
        Game.press(Game.KEY_0); // unit 1
        assertEquals(1, Game.i("playerIndex"));
        Game.walk(300, 120);
        Game.sleep(1500); // the camera settles

        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(14);
        String saved = level(); // play stands still in the menus
        pick(4); // save
        Game.waitForMenu(21);
        Game.press(Game.FIRE); // yes: play resumes
        Game.waitFor("gameState", 2);
        byte[] state = (byte[]) Game.get("saveData");
        assertEquals(0, state[12]); // the level saved
        assertArrayEquals(Arrays.copyOf(state, 1001), stored());

        Game.walk(200, 200); // play goes on after the save
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(14);
        pick(7); // main menu
        Game.waitForMenu(16);
        Game.press(Game.FIRE);
        Game.waitUntil("main menu", () -> Game.i("gameState") == 3 && Game.i("menuId") == 2, 20000);
        assertEquals(20, ((int[][]) Game.get("menuTexts"))[2][4]); // "load game" is shown
        pick(4);
        Game.waitForMenu(22);
        Game.press(Game.FIRE); // yes
        Game.waitFor("gameState", 5);
        Game.waitFor("gameState", 2);
        assertEquals(saved, level());
        assertNull(Game.actor(3));
    }

    @Test
    public void b_everyActorRecordKindIsReadBackInOrder() {
        // The host pauses the game, so its loop stands still while save and load run here.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Object unit = Game.actor(2), respawner = Game.actor(4), object = Game.actor(5); // types 0, 2 variant 4, 14
        assertEquals(4, Game.field(respawner, "variant"));
        set(unit, "health", (short) 77);
        set(Game.field(unit, "sprite"), "x", 123);
        set(Game.field(unit, "sprite"), "y", 234);
        set(respawner, "health", (short) 0);
        set(respawner, "lives", (byte) 2);
        set(object, "health", (short) 9);
        Game.call("syncGameState", true); // slot 3 is empty since the kill
        int written = Game.i("bufPos");
        set(respawner, "lives", (byte) 0);
        Game.call("syncGameState", false); // the actors are reset, then their records read
        assertEquals(written, Game.i("bufPos"));
        assertEquals("123,234 77", Game.at(unit, "x") + "," + Game.at(unit, "y") + " " + Game.field(unit, "health"));
        assertEquals((short) 0, Game.field(respawner, "health"));
        assertEquals((byte) 2, Game.field(respawner, "lives"));
        assertTrue("dying, to come back", (Boolean) Game.field(respawner, "waiting"));
        assertEquals((short) 9, Game.field(object, "health"));
        assertNull(Game.actor(3));
    }

    @Test
    public void c_aSaveWhoseSelectedUnitHadFallenLoadsWithTheNextUnitSelected() {
        // still paused by the host
        Game.set("playerIndex", 0);
        set(Game.actor(0), "health", (short) 0);
        Game.call("syncGameState", true);
        Game.call("syncGameState", false);
        assertNull(Game.actor(0));
        assertEquals(1, Game.i("playerIndex"));
    }
}
