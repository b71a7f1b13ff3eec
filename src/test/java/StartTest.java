import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start and the first run's language menu: splash, loading, menu 0, menu 1, main menu. */
public class StartTest {
    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    @Test
    public void firstRunReachesTheMainMenu() {
        assertNotNull("the game loop runs", Game.gameThread());
        Game.waitForMenu(0);
        int c = Game.i("cursorIndex");
        Game.press(Game.DOWN);
        assertEquals(c + 1, Game.i("cursorIndex"));
        Game.press(Game.UP);
        assertEquals(c, Game.i("cursorIndex"));
        Game.press(Game.FIRE);
        Game.waitForMenu(1);
        Game.press(Game.FIRE);
        Game.waitForMenu(2);
        assertEquals(3, Game.i("gameState"));
        // The host's window is resized: the canvas gets a new, blank buffer, and the menu is drawn
        // into that one.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().sizeChanged();
        Game.waitUntil("the menu in the new buffer", () -> Game.screen().getRGB(160, 120) != -1, Game.timeout);
    }
}
