import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shooting gallery on a saved campaign at level 1: the door of the squad section leads to the
 * shooting gallery; crosshair, view, a hit, thirty targets done win the level. GridTest uses the
 * helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    static Object cursor() {
        return Game.get("commandCursor");
    }

    /** Holds key until the cursor's x or y is within near of to, or stands still (a bound). */
    static void hold(int key, String axis, int to, int near) {
        int d = Integer.signum(to - Game.at(cursor(), axis));
        int[] still = {0, Game.at(cursor(), axis)};
        Game.keyDown(key);
        Game.waitUntil(() -> {
            Game.sleep(10);
            int v = Game.at(cursor(), axis);
            still[0] = v == still[1] ? still[0] + 1 : 0;
            still[1] = v;
            return (to - v) * d <= near || still[0] > 15;
        }, 5000);
        Game.keyUp(key);
    }

    /** Moves the cursor (commandCursor) with the arrow keys until it is within 3 pixels of x, y. */
    static void steer(int x, int y) {
        for (int tries = 0; tries < 60; tries++) {
            int dx = x - Game.at(cursor(), "x"), dy = y - Game.at(cursor(), "y");
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                return;
            }
            boolean across = Math.abs(dx) > 3;
            int key = across ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            if (Math.abs(across ? dx : dy) > 16) {
                hold(key, across ? "x" : "y", across ? x : y, 16);
            } else {
                Game.press(key);
            }
        }
        throw new AssertionError("cursor not steered to " + x + "," + y);
    }

    /**
     * From the first start to the section behind the door: a saved campaign at level (the main
     * menu offers continue), its briefing, the current unit walked past trigger 0 to the
     * stage-ending trigger at (560, 300), its message (text line) shown, the script skipped.
     */
    static void playToDoor(int level, int state, int line) {
        Game.waitForMenu(0);
        Game.press(Game.FIRE);
        Game.waitForMenu(1);
        byte[] save = (byte[]) Game.get("saveData");
        save[3] = (byte) level;
        save[6] = 1;
        Game.press(Game.FIRE);
        Game.waitForMenu(2);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE); // continue
        Game.waitForMenu(6);
        Game.press(Game.FIRE); // start
        Game.waitUntil("play", () -> Game.i("gameState") == 2, 20000);
        assertEquals(level, Game.i("levelIndex"));
        Object unit = Game.actor(0);
        for (int[] leg : new int[][] {{220, 240}, {370, 240}, {520, 280}}) {
            steer(leg[0], leg[1]);
            Game.fire();
            if (leg[0] < 520) {
                Game.waitUntil("unit arrives", () -> Game.num(unit, "state") == 0
                        && Math.abs(Game.at(unit, "x") - leg[0]) < 12, 30000);
            }
        }
        Game.waitUntil("the stage-ending script runs", () -> Game.i("scriptIndex") == 1, 30000);
        Game.waitForLine(line);
        Game.press(Game.SOFT_LEFT); // skip
        Game.waitUntil("the section behind the door",
                () -> Game.i("gameState") == 2 && Game.i("screenState") == state, 20000);
    }

    /** The level is won: the debrief, then level complete with the next level's briefing ahead. */
    static void debriefThenLevelComplete(int next) {
        Game.waitUntil("debrief", () -> Game.i("gameState") == 4, 10000);
        assertEquals("won", 2, Game.i("levelResult"));
        Game.sleep(3000);
        Game.shot(next == 2 ? "gallery-debrief" : "grid-debrief");
        Game.press(Game.FIRE);
        Game.waitUntil("level complete", () -> Game.i("menuId") == 18 && Game.i("gameState") == 3, 20000);
        assertEquals(next, Game.i("levelIndex"));
    }

    static int hits() {
        return ((short[]) Game.get("eventCounts"))[0] - ((short[]) Game.get("savedEventCounts"))[0];
    }

    /** The target under way (slots 1-30) that reaches x soonest, or null. */
    static Object nextTo(int x) {
        Object best = null;
        int soonest = Integer.MAX_VALUE;
        for (int i = 1; i <= 30; i++) {
            Object t = Game.actor(i);
            int speed = t == null ? 0 : Game.num(t, "speedX");
            int frames = speed == 0 ? -1 : (x - Game.at(t, "x")) / speed;
            if (frames >= 0 && frames < soonest && Game.at(t, "animation") != 25) {
                soonest = frames;
                best = t;
            }
        }
        return best;
    }

    @Test
    public void a_levelOneLeadsToTheGalleryWhereTargetsCross() {
        playToDoor(1, 1, 147);
        assertNotNull("the gun", Game.actor(0));
        assertEquals(31, Game.i("actorCount"));
        Game.waitUntil("a target crosses", () -> nextTo(320) != null, 5000);
        Object t = nextTo(320);
        int x = Game.at(t, "x");
        Game.waitUntil("it moves on", () -> Math.abs(Game.at(t, "x") - x) > 20, 2000);
        Game.sleep(1500);
        Game.shot("gallery");
    }

    @Test
    public void b_theArrowsMoveTheCrosshairWithinTheRangeAndTheViewFollows() {
        int max = Game.i("GameWorld.maxScrollX");
        hold(Game.RIGHT, "x", 9999, 0);
        assertEquals(max + 299, Game.at(cursor(), "x"));
        assertEquals(max, Game.i("scrollX"));
        steer(300, 97);
        assertEquals(Game.at(cursor(), "x") - 160, Game.i("scrollX"));
        hold(Game.LEFT, "x", -9999, 0);
        assertEquals(21, Game.at(cursor(), "x"));
        assertEquals(0, Game.i("scrollX"));
        hold(Game.UP, "y", -9999, 0);
        assertEquals(41, Game.at(cursor(), "y"));
        hold(Game.DOWN, "y", 9999, 0);
        assertEquals(154, Game.at(cursor(), "y"));
        steer(320, 97);
        assertEquals(Game.at(cursor(), "x") - 160, Game.i("scrollX"));
    }

    @Test
    public void c_fireHitsTheTargetUnderTheCrosshairOnly() {
        Game.waitUntil("a target sets off", () -> {
            Object t = nextTo(320);
            return t != null && Math.abs(Game.at(t, "x") - 320) > 200;
        }, 20000);
        Object t = nextTo(320);
        int slot = java.util.Arrays.asList((Object[]) Game.get("GameWorld.actors")).indexOf(t);
        int hits = hits();
        steer(320, Game.at(t, "y") - 16);
        Game.press(Game.FIRE); // the trigger stays down
        assertTrue(((boolean[]) Game.get("flags"))[21]);
        Game.waitUntil("shots fly", () -> Game.num(Game.actor(0), "cooldown") > 0, 1000);
        assertTrue("shots beside it miss", Game.at(t, "animation") != 25 && hits() == hits);
        Game.waitUntil("the shots strike it",
                () -> Game.field(t, "sprite") == null || Game.at(t, "animation") == 25, 5000);
        assertNotNull("struck before it left", Game.field(t, "sprite"));
        Game.shot("gallery-hit");
        int x = Game.at(t, "x"), cx = Game.at(cursor(), "x");
        assertTrue("hit under the crosshair at " + cx + ", target at " + x, x - 12 <= cx && cx < x + 12);
        assertEquals("one hit", hits + 1, hits());
        Game.waitUntil("it falls and is done", () -> Game.actor(slot) == null, 3000);
        assertTrue(Game.i("targetsDone") >= 1);
    }

    @Test
    public void d_thirtyTargetsDoneWinTheLevel() {
        // The trigger stays down; the crosshair waits in the middle on the row of the next target.
        int hits = hits(), done = 0;
        long end = System.currentTimeMillis() + 120000;
        while (Game.i("screenState") == 1 && Game.i("gameState") == 2 && System.currentTimeMillis() < end) {
            Object t = nextTo(320);
            int dy = t == null ? 0 : Game.at(t, "y") - 16 - Game.at(cursor(), "y");
            if (Math.abs(dy) > 6) {
                hold(dy > 0 ? Game.DOWN : Game.UP, "y", Game.at(t, "y") - 16, 6);
            }
            assertTrue(Game.i("targetsDone") >= done);
            done = Game.i("targetsDone");
            hits = Math.max(hits, hits());
            Game.sleep(20);
        }
        assertEquals(30, done);
        assertTrue("hits: " + hits, hits > 1);
        debriefThenLevelComplete(2);
    }
}
