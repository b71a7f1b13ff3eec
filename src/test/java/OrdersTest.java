import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The special orders on the campaign's first level, in name order on one boot: drive the
 * vehicle (cursor mode 5) into an enemy, creep up on one with unit 2 (mode 6), man the gun (mode
 * 9) and let its lock-on fire (a game saved there loads there), throw at the object (mode 14),
 * unit 1's remote view (*).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrdersTest {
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

    static void waitMode(int mode) {
        Game.waitUntil("cursor mode " + mode, () -> Game.at(Game.get("commandCursor"), "animation") == mode, 2000);
    }

    static Object[] linked() {
        return (Object[]) Game.get("GameWorld.drivenActors");
    }

    @Test
    public void a_theDrivenVehicleBlowsUpTheEnemyInItsWay() {
        Object vehicle = Game.actor(6); // at (300, 160); enemy 3 at (420, 160) lies ahead of unit 0
        Game.steer(300, 148);
        waitMode(5);
        Game.fire();
        Game.waitUntil("driven off", () -> Game.actor(6) == null, 2000);
        assertSame(vehicle, linked()[0]);
        Game.shot("drive");
        assertEquals(3, Game.i("Actor.driveCharges"));
        Game.waitUntil("enemy 3 blown up", () -> Game.actor(3) == null, 10000);
        assertTrue(Game.at(vehicle, "x") > 380);
        Game.waitUntil("the vehicle gone", () -> linked()[0] == null, 2000);
        Game.waitUntil("the drive at rest", () -> Game.i("Actor.driveTimer") == -10, 5000);
    }

    @Test
    public void b_unit2CreepsUpOnAnEnemyAndTakesItDown() {
        Game.steer(250, 160); // trigger 0's message unlocks key 0
        Game.fire();
        Game.waitFor("screenState", 6);
        Game.waitUntil("the page is typed out", () -> !((boolean[]) Game.get("flags"))[18], 10000);
        Game.press(Game.KEY_5);
        Game.waitUntil("script over", () -> Game.i("screenState") == 0 && Game.i("scriptIndex") < 0, 10000);
        SquadTest.nextUnit();
        SquadTest.nextUnit();
        assertEquals(2, Game.i("playerIndex"));
        Object enemy = Game.actor(4); // at (460, 260), comes back twice
        Game.walk(330, 250); // the cursor keeps within a screen of the unit
        Game.steer(460, 248);
        waitMode(6);
        Game.fire();
        Game.waitUntil("aiming", () -> Game.i("Actor.aimTimer") > 0, 30000);
        assertTrue(Math.abs(Game.at(Game.actor(2), "x") - 460) < 8);
        assertEquals(60, Game.num(enemy, "health"));
        Game.waitUntil("taken down", () -> Game.num(enemy, "waiting") == 1, 5000);
        assertEquals(-1, Game.i("Actor.aimTimer"));
    }

    @Test
    public void c_theManAtTheGunAimsItsLockOnWhichFiresOnceReloaded() {
        Object enemy = Game.actor(4);
        Game.waitUntil("enemy 4 back", () -> Game.num(enemy, "waiting") == 0, 6000);
        SquadTest.nextUnit();
        Game.walk(380, 300);
        Game.steer(460, 348); // the gun at (460, 360)
        waitMode(9);
        Game.fire();
        Object unit = Game.actor(0);
        Game.waitUntil("at the gun", () -> Game.num(unit, "state") == 12, 10000);
        assertEquals(260, Game.at(Game.get("commandCursor"), "y")); // 100 above the gun: on enemy 4
        Game.shot("gun");
        Game.waitUntil("first hit", () -> Game.num(enemy, "health") == 30, 3000);
        long first = Game.i("elapsedTime");
        Game.waitUntil("second hit", () -> Game.num(enemy, "health") <= 0, 3000);
        assertTrue("reloads", Game.i("elapsedTime") - first >= 25);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp(); // play stands still
        Game.call("syncGameState", true); // save
        Game.call("syncGameState", false); // load: the unit is reset, its record says it was at the gun
        assertEquals(0, Game.num(unit, "state"));
        PauseTest.show();
        Game.waitForMenu(14);
        PauseTest.pick(1); // continue
        Game.waitUntil("back at the gun", () -> Game.num(unit, "state") == 12, 3000);
        Game.press(Game.RIGHT);
        assertEquals(85, Game.num(Game.actor(7), "turnAngle"));
        Game.press(Game.FIRE); // lets go of the gun
        Game.waitUntil("off the gun", () -> Game.num(unit, "state") == 0, 2000);
    }

    @Test
    public void d_aGrenadeBreaksTheObject() {
        short grenades = ((short[]) Game.get("Actor.grenades"))[0];
        Game.steer(300, 308); // the object at (300, 320)
        waitMode(14);
        Game.fire();
        Game.waitUntil("broken", () -> Game.actor(5) == null, 5000);
        assertEquals(grenades - 1, ((short[]) Game.get("Actor.grenades"))[0]);
    }

    @Test
    public void e_unit1sRemoteViewReachesBeyondAScreenAndOnlyFires() {
        SquadTest.nextUnit();
        Object unit = Game.actor(1);
        int x = Game.at(unit, "x");
        Game.press(Game.STAR);
        Game.waitUntil("remote view", () -> ((boolean[]) Game.get("flags"))[19], 2000);
        Game.steer(x + 330, Game.at(unit, "y"));
        Game.press(Game.FIRE); // no move order here
        Game.sleep(500);
        assertEquals(x, Game.at(unit, "x"));
        Object enemy = Game.actor(4);
        Game.waitUntil("enemy 4 back", () -> Game.num(enemy, "waiting") == 0, 6000);
        Game.steer(460, 248);
        waitMode(4);
        Game.fire();
        Game.waitUntil("hit from afar", () -> Game.num(enemy, "health") < 60, 3000);
        Game.press(Game.STAR);
        Game.waitUntil("the squad's view again", () -> !((boolean[]) Game.get("flags"))[19], 2000);
    }
}
