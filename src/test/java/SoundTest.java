/*
 * Checks the game's sound bank and how it plays sound, all through the Game helper on one boot.
 * The bank test reads the resource "/m", parses its little-endian offset table and compares each
 * sound with the stream the game cut from it. It also checks that every literal playTrack id in
 * the game's source is below soundCount. The menu test goes through menus 0, 1 and 2 and checks
 * the music player, muting and the track change. It then puts logging proxies into the effect
 * slots and turns sound off and on from the options. Its assertions read the shared calls log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Music and sound effects, and the sound setting of the sound menu. This machine may have no audio
 * device: MicroEmulator's MIDI player is then created without a sequencer and start() only sets
 * STARTED, and its WAV player cannot be created at all (AudioSystem.getLine throws, the game
 * catches it), so the effect checks put recording players into the game's slots.
 */
public class SoundTest {
    /**
     * Log of "name start", "name stop" and "name close" entries written by the recorder proxies;
     * the game may call them from its own thread, so writes lock on the list.
     */
    static final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    @AfterClass
    public static void shutdown() {
        Game.shutdown();
    }

    static Player[] players() {
        return (Player[]) Game.get("players");
    }

    /** A player that keeps the MIDP states and logs "name start" / "name stop". */
    static Player recorder(String name) {
        // A one-element array lets the lambda change the state; it starts as PREFETCHED, so the
        // game sees an idle player.
        int[] state = {Player.PREFETCHED};
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (p, m, a) -> {
                    // Only start, stop and close fall through to the log. getState, hashCode,
                    // equals and toString return before it, and hashCode and equals use identity
                    // so a proxy can be compared. Any other method returns null without being
                    // logged.
                    switch (m.getName()) {
                        case "getState": return state[0];
                        case "start": state[0] = Player.STARTED; break;
                        case "stop": state[0] = Player.PREFETCHED; break;
                        case "close": state[0] = Player.CLOSED; break;
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == a[0];
                        case "toString": return name;
                        default: return null;
                    }
                    synchronized (calls) {
                        calls.add(name + " " + m.getName());
                    }
                    return null;
                });
    }

    /** Plays sound id as an action does, its cooldown (replayTicks) over. */
    static void effect(int id) {
        ((int[]) Game.get("replayTicks"))[id - 4] = 100;
        // replayTicks is indexed by id - 4, so sound 7 uses entry 3.
        Game.call("playTrack", id, false);
    }

    static byte[] all(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reading stops when read returns 0 or -1.
        for (int n; (n = in.read(buf)) > 0; ) {
            o.write(buf, 0, n);
        }
        return o.toByteArray();
    }

    @Test
    public void theBankHoldsEverySoundTheCodePlays() throws Exception {
        Game.waitUntil("startup step 10 made the players", () -> Game.get("players") != null, Game.timeout);
        byte[] file;
        try (InputStream in = Game.cls("GameScreen").getResourceAsStream("/m")) {
            file = all(in);
        }
        // The first 4 bytes are skipped. Then come a short count n and n int offsets, and the
        // sound data starts at table = 4 + 2 + 4n. For example n = 3 gives table 18. Sound k spans
        // table+off[k] to table+off[k+1], so n offsets bound n - 1 sounds.
        ByteBuffer b = ByteBuffer.wrap(file, 4, file.length - 4).order(ByteOrder.LITTLE_ENDIAN);
        int n = b.getShort(), table = 4 + 2 + 4 * n;
        int[] off = new int[n];
        for (int k = 0; k < n; k++) {
            off[k] = b.getInt();
        }
        int soundCount = Game.i("soundCount");
        assertEquals("n offsets bound n - 1 sounds", n - 1, soundCount);
        String src = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
                "src/main/java/GameScreen.java")), StandardCharsets.UTF_8);
        // Only calls whose first argument is a literal number match. The count > 10 check shows
        // that the pattern found the game's calls at all.
        Matcher played = Pattern.compile("playTrack\\(\\s*(\\d+)").matcher(src);
        int count = 0;
        while (played.find()) {
            count++;
            assertTrue("sound " + played.group(1) + " exists", Integer.parseInt(played.group(1)) < soundCount);
        }
        assertTrue(count > 10);
        // Sounds 0 to 4 share slot 0, and each later sound has its own slot. So soundCount 20
        // would give 16 slots, and slot k holds sound k + 4.
        assertEquals("slot 0 and one per sound from 5", soundCount - 4, players().length);
        ByteArrayInputStream[] streams = (ByteArrayInputStream[]) Game.get("soundStreams");
        for (int k = 0; k < soundCount; k++) {
            // The stream is reset before reading because the game may have read it already, and
            // reset after so the game can read it from the start again.
            streams[k].reset();
            byte[] s = all(streams[k]);
            streams[k].reset();
            assertArrayEquals("sound " + k + " cut", Arrays.copyOfRange(file, table + off[k], table + off[k + 1]), s);
            // Ids 0 to 4 must parse as MIDI with some length, and the rest as WAV with frames.
            if (k <= 4) {
                assertTrue("sound " + k + " MIDI", MidiSystem.getSequence(new ByteArrayInputStream(s)).getTickLength() > 0);
            } else {
                assertTrue("sound " + k + " WAV", AudioSystem.getAudioInputStream(new ByteArrayInputStream(s)).getFrameLength() > 0);
            }
        }
    }

    @Test
    public void menuMusicEffectsAndSoundOff() {
        Game.waitForMenu(0);
        Game.press(Game.FIRE);
        Game.waitForMenu(1);
        // saveData[0] holds the sound setting: 0 is on and 1 is off, as the later waits show.
        assertEquals("sound on by default", 0, ((byte[]) Game.get("saveData"))[0]);
        Game.press(Game.FIRE);
        Game.waitForMenu(2);
        // Entering the main menu created player 0 for the menu track and started it.
        Player music = players()[0];
        assertNotNull("music player", music);
        assertEquals("audio/midi", music.getContentType());
        assertEquals(Player.STARTED, music.getState());
        assertEquals(0, Game.i("currentTrackId"));

        // The same track again keeps the player; muted silences a menu entry.
        Game.call("playTrack", 0, true);
        assertSame(music, players()[0]);
        Game.call("stopBackground");
        assertNull(players()[0]);
        Game.set("muted", true);
        // Entering menu 2 again asks for its track, which muted must block; after unmuting, the
        // same call starts track 0.
        Game.call("enterMenu", 2, 1);
        Game.call("playTrack", 1, true);
        assertNull("nothing starts while muted", players()[0]);
        Game.set("muted", false);
        Game.call("enterMenu", 2, 1);
        assertEquals(Player.STARTED, players()[0].getState());
        assertEquals(0, Game.i("currentTrackId"));

        // Effects: no menu entry plays one (they come from play); sound 7 is a unit's order.
        // Without an audio device MicroEmulator cannot make its WAV player (AudioSystem.getLine
        // throws): the slots stay empty and playTrack must not throw.
        Player[] p = players();
        // Without a Clip line the game cannot create WAV players, so every effect slot must be
        // null.
        boolean clips = AudioSystem.isLineSupported(new Line.Info(Clip.class));
        assertTrue("no clip line, no effect players", clips || Arrays.stream(p, 1, p.length).allMatch(x -> x == null));
        // This first call runs against the game's own slots, which may be null, and only checks
        // that nothing throws; no recorder is installed yet.
        effect(7);
        for (int k = 1; k < p.length; k++) {
            p[k] = recorder("fx" + (k + 4));
        }
        // The first of these calls starts fx7. The second finds fx7 STARTED and leaves it alone.
        effect(7);
        effect(7);
        assertEquals("an effect starts once while it plays", Arrays.asList("fx7 start"), calls);
        assertEquals(7, Game.i("currentTrackId"));
        // fx12 never starts, because three effects are already playing.
        effect(9);
        effect(11);
        effect(12);
        assertEquals("at most maxPlayers + 1 effects at once",
                Arrays.asList("fx7 start", "fx9 start", "fx11 start"), calls);

        // Options (main-menu entry 7, cmd 8) -> sound (menu 8 entry 1, cmd 22): off.
        while (Game.i("cursorIndex") != 7) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitForMenu(8);
        while (Game.i("cursorIndex") != 1) {
            Game.press(Game.DOWN);
        }
        calls.clear();
        // FIRE toggles the sound entry, whose text changes from 10 (on) to 11 (off).
        Game.press(Game.FIRE);
        Game.waitUntil("sound off", () -> ((byte[]) Game.get("saveData"))[0] == 1, Game.timeout);
        assertEquals(11, ((int[][]) Game.get("menuTexts"))[8][1]);
        assertNull("music closed", players()[0]);
        // Turning sound off calls stop on each effect player, which puts the recorder back to
        // PREFETCHED.
        for (int k = 1; k < p.length; k++) {
            assertEquals("fx" + (k + 4) + " stopped", Player.PREFETCHED, p[k].getState());
        }
        assertTrue(calls.containsAll(Arrays.asList("fx7 stop", "fx9 stop", "fx11 stop")));
        calls.clear();
        // While sound is off, the music path leaves slot 0 empty and the effect path calls no
        // player.
        Game.call("playTrack", 0, true);
        effect(7);
        effect(20);
        assertNull("no music while sound is off", players()[0]);
        assertEquals("no effect while sound is off", Arrays.asList(), calls);

        // On again: the menu music restarts.
        Game.press(Game.FIRE);
        Game.waitUntil("sound on", () -> ((byte[]) Game.get("saveData"))[0] == 0, Game.timeout);
        assertEquals(10, ((int[][]) Game.get("menuTexts"))[8][1]);
        assertEquals(Player.STARTED, players()[0].getState());
        assertEquals(0, Game.i("currentTrackId"));

        // Back, then new game: the briefing's track 1 replaces the menu player.
        Player menu = players()[0];
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(2);
        assertSame("the playing menu track is kept", menu, players()[0]);
        // With no campaign, new game goes straight to the briefing menu 5. Its track 1 closes the
        // menu player and replaces it.
        Game.press(Game.FIRE);
        Game.waitForMenu(5);
        assertEquals(Player.CLOSED, menu.getState());
        assertEquals(Player.STARTED, players()[0].getState());
        assertEquals(1, Game.i("currentTrackId"));
        assertNotNull("the game loop still runs", Game.gameThread());
        // Game.errors collects every exception the game logged during the run.
        assertEquals("nothing logged an exception", Arrays.asList(), Game.errors);
    }
}
