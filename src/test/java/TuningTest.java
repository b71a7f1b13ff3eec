import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The radio tuning (screenState 5), as a player reaches it: level 4 from the level select,
 * its squad walked to the stage-ending trigger, whose door (variant 3) starts the tuning. Up/down
 * set amplitude (10-50), left/right halfWavelength (10-60); the target is targetAmplitude and
 * targetHalfWavelength. The methods run in name order on one boot. Run with -Dshots=DIR to save
 * the screens.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TuningTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.toMainMenu();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    /** The tuning panel's text as shown. */
    static String shown() {
        String[] lines = (String[]) Game.get("lines");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Game.i("lineCount"); i++) {
            s.append(lines[i]);
        }
        return s.toString().trim();
    }

    static int dots(String s) {
        return s.length() - s.replace(".", "").length();
    }

    static String text(int id) {
        return (String) Game.call("getText", id);
    }

    /** Height of the player's (green) wave on screen: 2 x amplitude. */
    static int waveHeight() {
        BufferedImage s = Game.screen();
        int top = 240, bottom = -1;
        for (int y = 0; y < 240; y++) {
            for (int x = 121; x < 281; x++) {
                if ((s.getRGB(x, y) & 0xFFFFFF) == 0x46CB6C) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return bottom - top;
    }

    /** Moves the dial with single presses until amplitude and halfWavelength are off the target by df and da. */
    static void tune(int df, int da) {
        for (int tries = 0; tries < 200 && Game.i("tuneStage") == 0; tries++) {
            int f = Game.i("targetAmplitude") + df - Game.i("amplitude"), a = Game.i("targetHalfWavelength") + da - Game.i("halfWavelength");
            if (f == 0 && a == 0) {
                return;
            }
            Game.press(f > 0 ? Game.UP : f < 0 ? Game.DOWN : a > 0 ? Game.RIGHT : Game.LEFT);
        }
    }

    @Test
    public void a_level4sStageEndingDoorStartsTheTuning() {
        Game.playLevel(4);
        assertEquals(4, Game.i("levelIndex"));
        assertEquals(0, Game.i("screenState"));
        Game.set("lightningTimer", -3); // stands for the half minute of rain before the lightning
        Game.waitUntil("a lightning flash, then the next wait", () -> Game.i("lightningTimer") < -400, 10000);
        Game.walk(150, 300); // round trigger 0 at (260, 160)
        Game.walk(400, 300);
        Game.steer(520, 300); // trigger 1 at (560, 300) ends the stage
        Game.fire();
        Game.waitUntil("script", () -> Game.i("scriptIndex") == 1, 30000);
        Game.waitForLine(156);
        Game.press(Game.SOFT_LEFT); // skip
        Game.waitFor("screenState", 5);
        Game.sleep(200); // a frame or more of the tuning screen
        assertEquals(2, Game.i("gameState"));
        assertEquals(45, Game.i("amplitude"));
        assertEquals(44, Game.i("halfWavelength"));
        assertTrue(Game.i("targetHalfWavelength") >= 20 && Game.i("targetHalfWavelength") < 40 && Game.i("targetAmplitude") >= 20 && Game.i("targetAmplitude") < 35);
        assertNotNull("the panel's picture", ((Object[]) Game.get("images"))[20]);
        String message = text(191);
        assertEquals("scrambled: every letter a dot", message.replaceAll("[^ ]", "."), shown());
        Game.shot("tuning-start");
        assertEquals(2 * 45, waveHeight(), 2);
    }

    @Test
    public void b_theKeysChangeThePlayersWaveWithinTheirRanges() {
        Game.press(Game.UP);
        assertTrue(Game.i("amplitude") > 45);
        Game.hold(Game.UP, 1000);
        assertEquals(50, Game.i("amplitude"));
        Game.hold(Game.DOWN, 3000);
        assertEquals(10, Game.i("amplitude"));
        Game.sleep(200);
        assertEquals(2 * 10, waveHeight(), 2);
        Game.shot("tuning-low");
        Game.hold(Game.RIGHT, 1500);
        assertEquals(60, Game.i("halfWavelength"));
        Game.hold(Game.LEFT, 3000);
        assertEquals(10, Game.i("halfWavelength"));
    }

    @Test
    public void c_theMessageShowsFewerDotsAsTheValuesCloseIn() {
        int far = dots(shown());
        assertEquals("far off: every letter a dot", text(191).replace(" ", "").length(), far);
        tune(6, 0); // 6 off on amplitude, on target on halfWavelength: 6 letters hidden at most
        int near = dots(shown());
        assertTrue(far + " dots far, " + near + " near", near <= 6 + dots(text(191)) && near > 0);
        Game.sleep(100);
        Game.shot("tuning-near");
    }

    @Test
    public void d_anExactMatchShowsTheFoundTextThenTheMessageThenWinsTheLevel() {
        tune(0, 0); // within 3 on both the dial snaps onto the target
        Game.waitFor("tuneStage", 1);
        assertEquals(Game.i("targetAmplitude"), Game.i("amplitude"));
        assertEquals(Game.i("targetHalfWavelength"), Game.i("halfWavelength"));
        assertEquals(text(178), shown());
        Game.sleep(100);
        Game.shot("tuning-found");
        Game.waitFor("tuneStage", 2);
        Game.sleep(100);
        assertEquals(text(191), shown());
        Game.shot("tuning-message");
        Game.waitUntil("level won", () -> Game.i("menuId") == 18 && Game.i("gameState") == 3, 20000);
        assertEquals(2, Game.i("levelResult"));
        assertNull("the panel's picture is let go", ((Object[]) Game.get("images"))[20]);
    }
}
