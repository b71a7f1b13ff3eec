/*
 * Boots the game and swaps MicroEmulator's bridge emulator for a dynamic proxy. The proxy records
 * each platformRequest and notifyDestroyed call in a shared list and passes every other call to
 * the emulator that was in place after boot. The test then moves the main-menu cursor to entry 5
 * and fires. It waits for the game loop to end and for both calls to be recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The more games link: /gmg names http://localhost:8080/games, so the main menu shows entry 21;
 * choosing it (cmd 6) asks the host to open the link and quits. The host is wrapped so that
 * platformRequest is only recorded (MicroEmulator headless would just log it; nothing is fetched).
 */
public class LinkTest {
    /**
     * Filled from the proxy, possibly on the game's thread, so additions are synchronized. An
     * entry is the method name, followed by a space and the URL for platformRequest.
     */
    static final List<String> host = new ArrayList<>();

    @BeforeClass
    public static void boot() {
        Game.boot();
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
                        synchronized (host) {
                            host.add(m.getName() + (m.getName().equals("platformRequest") ? " " + a[0] : ""));
                        }
                        if (m.getName().equals("platformRequest")) {
                            // platformRequest is answered with false and never reaches the real
                            // emulator. notifyDestroyed is recorded and then falls through, so the
                            // MIDlet is still destroyed.
                            return false;
                        }
                    }
                    try {
                        return m.invoke(real, a);
                    } catch (InvocationTargetException e) {
                        // Rethrows the emulator's own exception rather than the reflective
                        // wrapper.
                        throw e.getCause();
                    }
                }));
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    @Test
    public void moreGamesOpensTheLinkAndQuits() {
        Game.toMainMenu();
        assertEquals("http://localhost:8080/games", Game.get("linkUrl"));
        int entry = ((int[][]) Game.get("menuTexts"))[2][5];
        assertEquals("entry 5 is text 21, shown", 21, entry);
        assertEquals(6, ((byte[][]) Game.get("menuCommands"))[2][5]);
        // Capped at 12 presses, so an entry that is never reached fails at the assertion below
        // instead of looping forever.
        for (int n = 0; n < 12 && Game.i("cursorIndex") != 5; n++) {
            Game.press(Game.DOWN);
        }
        assertEquals(5, Game.i("cursorIndex"));
        Game.keyDown(Game.FIRE);
        Game.waitUntil("the game loop ended", () -> Game.gameThread() == null, Game.timeout);
        // Two entries: one platformRequest and one notifyDestroyed.
        Game.waitUntil("the link was requested", () -> host.size() == 2, Game.timeout);
        assertTrue(host.contains("platformRequest http://localhost:8080/games"));
        assertTrue(host.contains("notifyDestroyed"));
        assertEquals(1, Game.i("CMIDlet.destroyed"));
        assertNotEquals("MicroEmulator dropped the MIDlet", "CMIDlet",
                MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
