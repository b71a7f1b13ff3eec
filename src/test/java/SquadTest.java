import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Squad play on one run of the campaign's first level: new game, moving the cursor
 * and the units, a trigger's message, the next unit, a kill, a close attack on an enemy that
 * comes back, the weapon switch, the stage-ending script and the level's end up to the next
 * briefing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SquadTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.toMainMenu();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    /** Key 0, then the wait until the camera has panned to the unit (no orders meanwhile). */
    static void nextUnit() {
        Game.press(Game.KEY_0);
        Game.waitUntil("camera on the unit", () -> !((boolean[]) Game.get("flags"))[8], 5000);
    }

    @Test
    public void a_newGameLoadsTheFirstLevel() {
        Game.press(Game.FIRE); // new game: no campaign yet, so straight to the briefing
        Game.waitForMenu(5);
        Game.press(Game.SOFT_LEFT); // start
        Game.waitUntil("play", () -> Game.i("gameState") == 2, 20000);
        assertEquals(0, Game.i("levelIndex"));
        assertEquals(0, Game.i("screenState"));
        assertEquals(3, Game.i("unitCount"));
        assertEquals(0, Game.i("playerIndex"));
    }

    @Test
    public void b_theCursorMovesAndTheUnitWalksWithTheCameraFollowing() {
        Object unit = Game.actor(0);
        Game.walk(180, 120);
        assertTrue("camera followed", Game.i("scrollX") > 0);
        assertTrue(Game.at(unit, "x") > 160);
        Game.press(Game.POUND); // the squad in formation round the cursor
        Game.waitUntil("the squad gathers", () -> Math.abs(Game.at(Game.actor(1), "x") - 180) < 16
                && Math.abs(Game.at(Game.actor(2), "x") - 180) < 16, 20000);
    }

    @Test
    public void c_aTriggerShowsItsMessageAndUnlocksTheNextUnitKey() {
        Game.steer(250, 160); // within 60 pixels of trigger 0 at (260, 160)
        Game.fire();
        Game.waitFor("screenState", 6);
        assertEquals(83, Game.i("messageId"));
        Game.waitUntil("the page is typed out", () -> !((boolean[]) Game.get("flags"))[18], 10000);
        Game.press(Game.KEY_5);
        Game.waitUntil("script over", () -> Game.i("screenState") == 0 && Game.i("scriptIndex") < 0, 10000);
        Game.waitUntil("unit arrived", () -> (Byte) Game.field(Game.actor(0), "state") == 0, 5000);
        assertEquals(1, Game.i("GameWorld.pendingEvent")); // trigger 0's result: a move soon pays
        Game.walk(230, 200);
        assertEquals(1, ((short[]) Game.get("eventCounts"))[4]);
        assertEquals(0, Game.i("GameWorld.pendingEvent"));
        assertTrue("key 0 unlocked", ((boolean[]) Game.get("flags"))[25]);
        nextUnit();
        assertEquals(1, Game.i("playerIndex"));
        nextUnit();
        nextUnit();
        assertEquals(0, Game.i("playerIndex"));
    }

    @Test
    public void d_aShotKillsAnEnemyForABonus() {
        Object enemy = Game.actor(3); // at (420, 160), 60 health
        Game.walk(360, 160);
        Game.steer(420, 148);
        Game.waitUntil("shoot mode", () -> (Integer) Game.field(Game.field(Game.get("commandCursor"), "sprite"), "animation") == 3, 2000);
        short ammo = ((short[]) Game.get("Actor.ammo"))[0];
        Game.fire();
        Game.waitUntil("hit", () -> (Short) Game.field(enemy, "health") < 60, 3000);
        assertEquals(ammo - 1, ((short[]) Game.get("Actor.ammo"))[0]);
        Game.sleep(300);
        Game.press(Game.FIRE);
        Game.waitUntil("enemy removed", () -> Game.actor(3) == null, 5000);
        assertEquals(1, ((short[]) Game.get("eventCounts"))[0]);
    }

    @Test
    public void e_aCloseAttackDownsAnEnemyThatComesBackAndAnEmptyWeaponIsSkipped() {
        Object enemy = Game.actor(4); // type 2 variant 4 at (460, 260): 60 health, comes back twice
        Game.walk(430, 250);
        Game.steer(460, 248);
        Game.waitUntil("close attack mode", () -> Game.num(Game.field(Game.get("commandCursor"), "sprite"), "animation") == 2, 2000);
        Game.fire();
        Game.waitUntil("struck", () -> Game.num(enemy, "health") == 20, 5000);
        Game.waitUntil("ready again", () -> Game.i("Actor.attackCooldown") == 0, 3000);
        Game.fire();
        Game.waitUntil("down and waiting", () -> Game.num(enemy, "waiting") == 1, 5000);
        Game.waitUntil("back", () -> Game.num(enemy, "waiting") == 0, 6000);
        assertEquals(60, Game.num(enemy, "health"));
        assertEquals("one life spent", 1, Game.num(enemy, "lives"));

        ((short[]) Game.get("Actor.ammo"))[1] = 0;
        Game.press(Game.SOFT_LEFT); // next weapon: weapon 1 has nothing left
        assertEquals(2, ((byte[]) Game.get("Actor.selectedWeapon"))[0]);
    }

    @Test
    public void f_theStageEndingScriptWinsTheLevelAndLeadsToTheNextBriefing() {
        Game.walk(520, 280); // trigger 1 at (560, 300) ends the stage
        Game.waitUntil("script runs", () -> Game.i("scriptIndex") == 1, 5000);
        Game.press(Game.SOFT_LEFT); // skip to the end of the script
        Game.waitUntil("debrief", () -> Game.i("gameState") == 4, 15000);
        assertEquals(2, Game.i("levelResult"));
        Game.sleep(3000);
        Game.press(Game.FIRE);
        Game.waitUntil("level complete", () -> Game.i("menuId") == 18 && Game.i("gameState") == 3, 20000);
        assertEquals(1, Game.i("levelIndex"));
        Game.press(Game.SOFT_LEFT); // next
        Game.waitForMenu(5);
    }
}
