import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The grid game on a saved campaign at level 2: the door of the squad section leads to the grid;
 * the cursor moves by cell; struck targets score; specials let go hurt the player until it is gone
 * and the level is lost; restarted, striking everything wins it. Throughout, at most three are up,
 * each in a cell of its own that stepGridGame marks taken.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    static short bonus(int i) {
        return ((short[]) Game.get("eventCounts"))[i];
    }

    /** The first target (with specials: or special) up and not yet struck or done. */
    static Object nextUp(boolean specials) {
        for (int i = 1; i <= 40; i++) {
            Object a = Game.actor(i);
            if (a != null && Game.num(a, "active") == 1 && Game.num(a, "delay") == 0 && Game.num(a, "expired") == 0
                    && Game.at(a, "animation") != 25 && (specials || Game.num(a, "type") == 2)) {
                return a;
            }
        }
        return null;
    }

    /** At most three up, one a cell, slotFree false for theirs only (read twice: reads race frames). */
    static void checkCells() {
        String error = null;
        for (int read = 0; read < 2 && (read == 0 || error != null); read++) {
            Game.sleep(read * 5);
            boolean[] free = (boolean[]) Game.get("slotFree");
            boolean[] taken = new boolean[9];
            int up = 0;
            error = null;
            for (int i = 1; i <= 40; i++) {
                Object a = Game.actor(i);
                if (a != null && Game.num(a, "active") == 1) {
                    error = taken[Game.num(a, "slotIndex")] ? "two in cell " + Game.num(a, "slotIndex") : error;
                    taken[Game.num(a, "slotIndex")] = true;
                    up++;
                }
            }
            for (int c = 0; c < 9; c++) {
                error = free[c] == taken[c] ? "cell " + c + " marked wrongly" : error;
            }
            error = up > 3 ? up + " up" : error;
        }
        if (error != null) {
            fail(error);
        }
    }

    /** Moves the cursor cell by cell to the cell; it stands on the grid point. */
    static void moveTo(int cell) {
        while (Game.i("endX") != cell % 3) {
            Game.press(Game.i("endX") < cell % 3 ? Game.RIGHT : Game.LEFT);
        }
        while (Game.i("endY") != cell / 3) {
            Game.press(Game.i("endY") < cell / 3 ? Game.DOWN : Game.UP);
        }
        Object cursor = GalleryTest.cursor();
        assertEquals(((short[]) Game.get("gridColumnX"))[cell % 3], Game.at(cursor, "x"));
        assertEquals(((short[]) Game.get("gridRowY"))[cell / 3] - 16, Game.at(cursor, "y"));
    }

    /** Strikes a; true if it was still up: a target then scores, a special counts and dims, both sink. */
    static boolean strike(Object a) {
        moveTo(Game.num(a, "slotIndex"));
        boolean special = Game.num(a, "type") == 5;
        int hits = bonus(0), specials = bonus(4);
        Game.waitUntil("the strike is ready", () -> Game.actor(0) == null || Game.num(Game.actor(0), "cooldown") == 0, 1000);
        Game.press(Game.FIRE);
        if (Game.num(a, "expired") == 1 || Game.at(a, "animation") != 25) {
            return false;
        }
        assertEquals(special ? hits : hits + 1, bonus(0));
        assertEquals(special ? specials + 1 : specials, bonus(4));
        assertTrue("dim", !special || Game.num(Game.actor(0), "dimTimer") > 0);
        return true;
    }

    @Test
    public void a_levelTwoLeadsToTheGrid() {
        GalleryTest.playToDoor(2, 2, 150);
        assertEquals(41, Game.i("actorCount"));
        int specials = 0;
        for (int i = 1; i <= 40; i++) {
            specials += Game.num(Game.actor(i), "type") == 5 ? 1 : Game.num(Game.actor(i), "type") == 2 ? 0 : 100;
        }
        assertEquals("30 targets, 10 specials", 10, specials);
        Game.waitUntil("three up", () -> Game.i("activeTargets") == 3, 3000);
        checkCells();
        Game.sleep(1200);
        Game.shot("grid");
    }

    @Test
    public void b_theCursorMovesByCellInsideTheGrid() {
        for (int key : new int[] {Game.LEFT, Game.UP, Game.RIGHT, Game.DOWN}) {
            Game.press(key, 3);
            int at = key == Game.LEFT || key == Game.RIGHT ? Game.i("endX") : Game.i("endY");
            assertEquals("after 3 presses", key == Game.LEFT || key == Game.UP ? 0 : 2, at);
            moveTo(Game.i("endX") + 3 * Game.i("endY"));
        }
        moveTo(4);
    }

    /** Specials that are gone or expired, of the slots that held one (the bot of c strikes none). */
    static int specialsLetGo(boolean[] slots) {
        int n = 0;
        for (int i = 1; i <= 40; i++) {
            Object a = Game.actor(i);
            n += slots[i] && (a == null || Game.num(a, "expired") == 1) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void c_specialsLetGoHurtThePlayerUntilItIsGoneAndTheLevelIsLost() {
        boolean[] slots = new boolean[41];
        for (int i = 1; i <= 40; i++) {
            slots[i] = Game.actor(i) != null && Game.num(Game.actor(i), "type") == 5;
        }
        int struck = 0;
        boolean dimmed = false;
        Object player;
        while (Game.i("gameState") == 2 && (player = Game.actor(0)) != null) {
            checkCells();
            int hurt = 3 - Game.num(player, "health");
            int letGo = specialsLetGo(slots);
            assertTrue(hurt + " hurt, specials let go: " + letGo, hurt <= letGo);
            if (!dimmed && hurt > 0 && Game.num(player, "dimTimer") > 0) {
                Game.shot("grid-dim");
                dimmed = true;
            }
            Object a = nextUp(false);
            struck += a != null && strike(a) ? 1 : 0;
        }
        assertTrue(struck > 0);
        assertTrue(specialsLetGo(slots) >= 3);
        assertNull("the player is gone", Game.actor(0));
        // A strike still on its way may already have closed the debrief.
        Game.waitUntil("debrief", () -> Game.i("gameState") == 4 || Game.i("menuId") == 17, 5000);
        assertEquals("lost", 4, Game.i("levelResult"));
        if (Game.i("gameState") == 4) {
            Game.sleep(3000);
            Game.press(Game.FIRE);
        }
        Game.waitForMenu(17);
    }

    @Test
    public void d_restartedStrikingEverythingWins() {
        Game.press(Game.FIRE); // restart
        Game.waitUntil("the grid again", () -> Game.i("gameState") == 2 && Game.i("screenState") == 2, 20000);
        assertEquals(0, Game.i("targetsDone"));
        int struck = 0;
        while (Game.i("gameState") == 2 && Game.i("screenState") == 2) {
            checkCells();
            Object a = nextUp(true);
            struck += a != null && strike(a) ? 1 : 0;
            assertTrue("the player is still there", Game.actor(0) != null || Game.i("gameState") != 2);
        }
        assertEquals(40, Game.i("targetsDone"));
        assertTrue("struck " + struck, struck > 30);
        GalleryTest.debriefThenLevelComplete(3);
    }
}
