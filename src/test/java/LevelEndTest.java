import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ends of levels: a level lost when its last unit falls, restarted from the failed menu,
 * left for the main menu, then continued; winning the campaign's last level, the name entry and
 * the high-score table; a level picked in level select (free play).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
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

    static void setHealth(int slot, int health) {
        try {
            Game.actor(slot).getClass().getField("health").set(Game.actor(slot), (short) health);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Chooses the entry with text id text in the current menu and presses fire. */
    static void choose(int text) {
        int[] entries = ((int[][]) Game.get("menuTexts"))[Game.i("menuId")];
        for (int tries = 0; tries < entries.length && entries[Game.i("cursorIndex")] != text; tries++) {
            Game.press(Game.DOWN);
        }
        assertEquals(text, entries[Game.i("cursorIndex")]);
        Game.press(Game.FIRE);
    }

    @Test
    public void a_theLevelIsLostWhenNoUnitIsLeftAndRestartsWhole() {
        setHealth(1, 0);
        setHealth(2, 0);
        setHealth(0, 4);
        Game.walk(100, 250); // round trigger 0 at (260, 160), towards the enemy at (460, 260)
        Game.steer(380, 250);
        Game.fire();
        Game.waitUntil("lost", () -> Game.i("levelResult") == 4, 20000);
        Game.waitUntil("debrief", () -> Game.i("gameState") == 4, 10000);
        Game.sleep(3000);
        Game.press(Game.FIRE);
        Game.waitUntil("failed menu", () -> Game.i("menuId") == 17 && Game.i("gameState") == 3, 30000);
        assertEquals(0, Game.i("levelIndex"));
        choose(29); // restart
        Game.waitUntil("play again", () -> Game.i("gameState") == 2, 20000);
        assertEquals((short) 100, Game.field(Game.actor(0), "health"));
        assertEquals((short) 100, Game.field(Game.actor(2), "health"));
    }

    @Test
    public void b_quitToTheMenuThenContinueTheCampaign() {
        Game.press(Game.SOFT_RIGHT); // pause
        Game.waitForMenu(14);
        choose(15); // main menu
        Game.waitForMenu(16);
        Game.press(Game.SOFT_LEFT); // yes
        Game.waitUntil("main menu", () -> Game.i("menuId") == 2 && Game.i("gameState") == 3, 20000);
        choose(17); // continue
        Game.waitForMenu(6);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("play", () -> Game.i("gameState") == 2, 20000);
        assertEquals(0, Game.i("levelIndex"));
        assertEquals(1, ((byte[]) Game.get("saveData"))[5]);
    }

    @Test
    public void c_winningTheLastLevelCompletesTheCampaignAndTheNameEntersTheScores() {
        Game.set("levelIndex", (byte) 6); // the campaign's last level is being played
        Game.walk(100, 250);
        Game.walk(330, 250); // round trigger 0; trigger 1 at (560, 300) ends the stage
        Game.steer(540, 290);
        Game.fire();
        Game.waitUntil("script runs", () -> Game.i("scriptIndex") == 1, 30000);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("level complete", () -> Game.i("menuId") == 18 && Game.i("gameState") == 3, 30000);
        assertEquals(-1, Game.i("levelIndex"));
        byte[] saved = (byte[]) Game.get("saveData");
        assertEquals("campaign over", -1, saved[3]);
        assertEquals("every level unlocked", 7, saved[7]);
        int score = Game.i("currentScore");
        assertTrue(score > 0);
        Game.press(Game.SOFT_LEFT); // next
        Game.waitForMenu(19);
        Game.press(Game.FIRE);
        Game.waitForMenu(4);
        Game.press(Game.UP); // A -> B
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN); // A -> Z
        Game.press(Game.SOFT_LEFT); // OK
        Game.waitForMenu(2);
        String[] names = (String[]) Game.get("entryNames");
        long[] scores = (long[]) Game.get("entryScores");
        int at = 0;
        while (scores[at] > score) {
            at++;
        }
        assertEquals("BZAA", names[at]);
        assertEquals(score, scores[at]);
        assertEquals(10, ((byte[]) Game.get("saveData"))[11]);
    }

    @Test
    public void d_levelSelectPlaysALevelOutsideTheCampaign() {
        choose(18); // level select
        Game.waitForMenu(7);
        int[] levels = ((int[][]) Game.get("menuTexts"))[7];
        assertEquals("after the campaign every level can be picked", 0, levels[7] & 0x80);
        choose(39); // level 0
        Game.waitForMenu(5);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("play", () -> Game.i("gameState") == 2, 20000);
        assertEquals(0, ((byte[]) Game.get("saveData"))[5]);
    }
}
