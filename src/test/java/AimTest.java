import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The aiming mode and the timed mission on level 3, from the level select: the aiming mode
 * (screenState 3: one unit, the aim point commandCursor.targetX/Y on screen, type-13 enemies that
 * come back), its stage-ending script whose door (variant 6) leads to the timed mission
 * (screenState 4: squad play, grenades that do not run out, lost at elapsedTime 1800, won by its
 * script before). The methods run in name order on one boot. Run with -Dshots=DIR to save the
 * screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AimTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.toMainMenu();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    static int aim(String axis) {
        return Game.num(Game.get("commandCursor"), axis);
    }

    /** Moves the aim point (targetX/Y, on screen) with the arrows to x, y. */
    static void steerAim(int x, int y) {
        for (int tries = 0; Math.abs(x - aim("targetX")) > 3 || Math.abs(y - aim("targetY")) > 3; tries++) {
            assertTrue("aim steered to " + x + "," + y, tries < 200);
            int dx = x - aim("targetX"), dy = y - aim("targetY");
            int key = Math.abs(dx) > 3 ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            if (Math.abs(Math.abs(dx) > 3 ? dx : dy) > 40) {
                Game.hold(key, 150);
            } else {
                Game.press(key);
            }
        }
    }

    /** Aims at the middle of an enemy's body on screen. */
    static void aimAt(Object enemy) {
        steerAim(Game.at(enemy, "x") - Game.i("scrollX"), Game.at(enemy, "y") - 14 - Game.i("scrollY"));
    }

    @Test
    public void a_level3StartsInTheAimingModeWithItsHud() {
        Game.playLevel(3);
        assertEquals(3, Game.i("levelIndex"));
        assertEquals(3, Game.i("screenState"));
        assertEquals(1, Game.i("unitCount"));
        assertEquals(3, Game.num(Game.actor(0), "variant"));
        Object turret = ((Object[]) Game.get("turretSprites"))[3]; // a variant-3 unit's four turrets
        Game.waitUntil("the turrets placed high above the unit", () -> Game.at(turret, "y") < 0, 2000);
        int y = Game.at(turret, "y");
        Game.waitUntil("the turrets come down", () -> Game.at(turret, "y") > y, 2000);
        for (int image : new int[] {8, 13, 32, 33, 48}) {
            assertNotNull("image " + image, ((Object[]) Game.get("images"))[image]);
        }
        assertEquals("the state-3 HUD set", 24, Game.num(Game.get("hudPanel"), "spriteSet"));
        assertEquals("cursor variant of level 3", 2, Game.num(Game.get("hudPanel"), "variant"));
        Game.waitUntil("the HUD under the playfield", () -> (Game.screen().getRGB(300, 230) & 0xFFFFFF) == 0, 10000);
        Game.shot("aim-start");
    }

    @Test
    public void b_theAimPointMovesWithTheArrowsStaysOnThePlayfieldAndKeepsClearOfTheUnit() {
        Game.hold(Game.RIGHT, 1500);
        assertEquals(319, aim("targetX"));
        Game.hold(Game.UP, 1500);
        assertEquals(0, aim("targetY"));
        Object unit = Game.actor(0);
        int ux = Game.at(unit, "x") - Game.i("scrollX"), uy = Game.at(unit, "y") - Game.i("scrollY");
        steerAim(ux + 80, uy - 20);
        for (int n = 0; n < 20 && aim("targetX") > ux; n++) {
            Game.press(Game.LEFT); // along the unit's line: pushed up, off the unit
        }
        int dx = aim("targetX") - ux, dy = aim("targetY") - uy;
        assertTrue("pushed away: " + dx + "," + dy, dy < -20 && dx * dx + dy * dy > 2500);
        assertEquals("the crosshair sits on the aim point", Game.i("scrollX") + aim("targetX"), Game.at(Game.get("commandCursor"), "x"));
        Game.shot("aim-pushed");
    }

    @Test
    public void c_fireHitsTheEnemyUnderTheAimPointAndItComesBack() {
        Object enemy = Game.actor(2);
        int x = Game.at(enemy, "x"), y = Game.at(enemy, "y");
        aimAt(enemy);
        Game.press(Game.FIRE);
        Game.waitUntil("hit", () -> Game.num(enemy, "health") == 30, 2000);
        Game.shot("aim-hit");
        Game.sleep(400);
        Game.press(Game.FIRE);
        Game.waitUntil("down", () -> Game.num(enemy, "health") <= 0, 2000);
        assertEquals(14, Game.i("Actor.killsLeft"));
        Game.waitUntil("back where it was placed", () -> Game.num(enemy, "health") == 60 && Game.num(enemy, "status") == 2, 5000);
        assertEquals(x, Game.at(enemy, "x"));
        assertEquals(y, Game.at(enemy, "y"));
        assertEquals("counted as a kill", 1, ((short[]) Game.get("eventCounts"))[0]);
    }

    @Test
    public void d_theLastKillSendsTheUnitToTheTriggerWhoseDoorLeadsToTheTimedMission() {
        Game.set("Actor.killsLeft", 1); // stands for 13 more kills
        Object enemy = Game.actor(2);
        aimAt(enemy);
        Game.press(Game.FIRE);
        Game.sleep(400);
        Game.press(Game.FIRE);
        Game.waitUntil("goal reached", () -> Game.i("Actor.killsLeft") == 0, 2000);
        Game.waitUntil("the unit walks to the stage-ending trigger's script", () -> Game.i("scriptIndex") == 1, 15000);
        Game.waitForLine(153);
        Game.press(Game.SOFT_LEFT); // skip
        Game.waitUntil("timed mission", () -> Game.i("screenState") == 4 && Game.i("gameState") == 2, 20000);
        assertEquals(3, Game.i("levelIndex"));
        assertEquals(3, Game.i("unitCount"));
        long t = Game.i("elapsedTime");
        Game.sleep(1000);
        long frames = Game.i("elapsedTime") - t;
        assertTrue("one count a frame at 20 fps: " + frames, frames > 10 && frames < 25);
        int[] left = Game.shot("aim-timed").getRGB(250, 204, 30, 12, null, 0, 30);
        Game.waitUntil("the seconds left count down in the HUD",
                () -> !Arrays.equals(left, Game.shot("aim-timed").getRGB(250, 204, 30, 12, null, 0, 30)), 3000);
    }

    @Test
    public void e_grenadesDoNotRunOut() {
        Game.walk(240, 250);
        ((short[]) Game.get("Actor.grenades"))[0] = 0; // stands for all of them thrown
        Object enemy = Game.actor(3); // at (420, 160), more than 100 px off: the grenade mode
        Game.steer(Game.at(enemy, "x"), Game.at(enemy, "y") - 12);
        Game.waitUntil("grenade mode", () -> Game.at(Game.get("commandCursor"), "animation") == 4, 2000);
        Game.sleep(1000); // fire is held back for 15 frames after the cursor's mode changed
        Game.press(Game.FIRE);
        Game.waitUntil("thrown", () -> Game.num(enemy, "health") < 60, 3000);
        assertEquals(-1, ((short[]) Game.get("Actor.grenades"))[0]);
    }

    @Test
    public void f_theTimedMissionIsWonByItsScriptBeforeTheTimeIsUp() {
        Game.walk(240, 300);
        Game.walk(450, 300);
        Game.steer(520, 300); // trigger 1 at (560, 300) ends the stage
        Game.press(Game.FIRE);
        Game.waitUntil("script", () -> Game.i("scriptIndex") == 1, 10000);
        Game.waitForLine(154);
        assertTrue(Game.i("elapsedTime") < 1800);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("level won", () -> Game.i("menuId") == 18 && Game.i("gameState") == 3, 20000);
        assertEquals(2, Game.i("levelResult"));
    }

    @Test
    public void g_andLostWhenTheTimeIsUp() {
        Game.press(Game.SOFT_LEFT); // next: free play goes back to the level select
        Game.waitForMenu(7);
        while (Game.i("cursorIndex") != 4) {
            Game.press(Game.i("cursorIndex") < 4 ? Game.DOWN : Game.UP);
        }
        Game.press(Game.FIRE);
        Game.waitForMenu(5);
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("aiming mode", () -> Game.i("screenState") == 3 && Game.i("gameState") == 2, 20000);
        Game.sleep(300);
        d_theLastKillSendsTheUnitToTheTriggerWhoseDoorLeadsToTheTimedMission();
        Game.set("elapsedTime", 1790); // stands for 89.5 s of play
        assertEquals(0, Game.i("levelResult"));
        Game.waitUntil("lost", () -> Game.i("levelResult") == 4, 3000);
        assertTrue(Game.i("elapsedTime") >= 1800);
        Game.waitForMenu(17);
        Game.sleep(1000);
        Game.shot("aim-lost");
    }
}
