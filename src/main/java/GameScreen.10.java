import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean firstRun = true;
    public static GameMidlet midlet = null;
    public static boolean[] stateFlags = new boolean[28];
    public static int soundCount = 1;
    public static byte maxPlayers = 2;
    public static ByteArrayInputStream[] soundStreams = null;
    public static int[] soundOffsets = null;
    public static Player[] players = null;
    public static String mimeTypes[] = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static int playCooldown[] = new int[1], playAge[] = new int[1];
    public static final short levelThemes[] = {(short) 0, (short) 0, (short) 449, (short) 0, (short) 449, (short) 0, (short) 443};
    public static int keyState = 0, lastKeyState = 0;
    public static boolean paused = false;
    public static Actor hero;
    public static Image flashImage, backgroundImage;
    public static final byte[] settings = new byte[1001];
    public static byte[] saveData = null;
    public static int score = 0;
    public static int[] tableData = null;
    public static int gameMode = 0;
    public static byte subState = (byte) 0;
    public static long timer = 0L;
    public static Random random = new Random();
    public static int counter;
    private static int frameCount;
    public static boolean[] unlocked = new boolean[7];
    public static Image images[] = new Image[50];
    public static byte[] mapData = null;
    public static short menuIndex = (short) -1;
    public static Controller controller;
    public static Actor[] actors = null;
    public static byte levelIndex = 0;
    public static short nextMenu = -1;
    public static Random noiseRandom;
    public static String gameCode = "";
    public static int soundBase = 0;
    public static int lineCount;
    public static int scrollLine;
    private static String lines[] = new String[150];
    public static byte gameState = 0;
    private static int frequency = 45, amplitude = 44;
    private static int targetFrequency = 0, targetAmplitude = 0;
    private static long tuneTime = 0;
    private static String hiddenMessage;
    /**
     * tuneStage is 0 while tuning, 1 while the solved text shows, 2 while the message shows.
     */
    private static byte tuneStage = 0, messageIndex = 0;
    private static int waveOffset = 0, blink = 0;
    private static short[] starX = new short[128], starY = new short[128];
    private static byte[] starFlags = new byte[128];
    private static boolean starsInit = true;
    private static int[][] rainX, rainY, rainLength;
    private static short rainTick = 0;
    private static int lightningTimer = 0;
    public static byte[] rainSpeed;
    public static int[] rainColors;
    public static int currentSound = -1;
    public static byte[] soundData = null;
    public static boolean muted = false;

    private static final void drawTuningPanel(Graphics g, int start, int end) {
        g.drawImage(images[20], 0, 0, 20);

        // blink flips on each call, so while the solved text shows, the panel is blanked every
        // other frame and flashes.
        if (blink == 1 && tuneStage == 1) {
            g.setColor(0);
            g.fillRect(90 + 9, 175, 200, 45);
        }

        blink = 1 - blink;

        waveOffset += 10;
        // Wraps the scroll back by steps of 2 * amplitude, at most 20 of them, until below 40;
        // with amplitude 44, 160 becomes 72 and then -16.
        if (waveOffset >= 160) {
            for (int i = 0; i < 20; i++) {
                waveOffset -= 2 * amplitude;
                if (waveOffset < 40) {
                    break;
                }
            }
        }

        int ay = 175 + ((45 - (lineCount * 10)) / 2);
        for (int i = 0; i < lineCount; i++) {
            wrapText(g, lines[i], 90 + 9, (i * 10) + ay, (byte) 4, 1, 200);
        }
    }

    private static final void drawWave(Graphics g, int i, int amp, int color) {
        if (color == 0) {
            g.setColor(0xFF46CB6C);
        } else {
            g.setColor(0xFFFF0000);
        }
        int x = 90 + 31, h = 160, w = 197;

        g.setClip(x, 43, h, w);

        int y1, y2 = 0;
        // One period is 2 * i pixels; t periods cover the 160-pixel-wide clip, and i1 starts
        // earlier by the scroll so the shifted wave still reaches the left edge.
        int t = ((h / (2 * i)) + 1);
        int i1 = -t - (waveOffset / (2 * i));
        for (int j = i1; j < t; j++) {
            for (int k = 0; k < (2 * i); k++) {
                x = 90 + 31 + ((2 * i) * j) + k + waveOffset;
                // Skips columns where the segment's left end x - 1 would be negative.
                if (x >= 0 && (x - 1) >= 0) {
                    // n1 runs from 0 to just under 360 across each period.
                    int n1 = 90 * k * 2 / i;
                    y1 = ((sine(n1) * amp) / 10000000);
                    g.drawLine(x - 1, 103 - y2, x, 103 - y1);
                    y2 = y1;
                }
            }
        }
    }

    private static final void updateTuning(Graphics g) {
        if (tuneStage != 0) {
            // after the solved signal has been shown, reveal the message, then return to the menu
            if (tuneStage == 1 && System.currentTimeMillis() - tuneTime > 3000L) {
                tuneTime = System.currentTimeMillis();
                tuneStage = 2;
                scrollLine = 0;
                lineCount = 0;
                hiddenMessage = getString(191 + messageIndex);
                wrapLines(getString(191 + messageIndex), 199);
                return;
            }
            // With the stages shown, only stage 2 gets here with the time elapsed; three seconds
            // after the message appeared it returns to the menu.
            if (System.currentTimeMillis() - tuneTime > 3000L) {
                menuIndex = -1;
                nextMenu = 1;
                gameState = 2;
                resetScreen(g);
                timer = 0L;
                stateFlags[11] = true;
                stateFlags[10] = true;
                applyState();
            }
            return;
        }

        if (isLocked()) {
            return;
        }

        // Solved only on an exact match of both values.
        if (Math.abs(targetFrequency - frequency) == 0 && Math.abs(targetAmplitude - amplitude) == 0) {
            tuneTime = System.currentTimeMillis();

            playsound(7, false);
            tuneStage = 1;
            scrollLine = 0;
            lineCount = 0;
            hiddenMessage = "";
            wrapLines(getString(178), 260);
            return;
        }

        boolean changed = false;
        // Only the first matching key pair acts per frame; frequency stays within 10 to 50 and
        // amplitude within 10 to 60.
        if ((keyState & 0x202) != 0) {
            frequency++;
            if (frequency > 50) {
                frequency = 50;
            }
            changed = true;
        } else if ((keyState & 0x8004) != 0) {
            frequency--;
            if (frequency < 10) {
                frequency = 10;
            }
            changed = true;
        } else if ((keyState & 0x2010) != 0) {
            amplitude++;
            if (amplitude > 60) {
                amplitude = 60;
            }
            changed = true;
        } else if ((keyState & 0x808) != 0) {
            amplitude--;
            if (amplitude < 10) {
                amplitude = 10;
            }
            changed = true;
        }

        if (changed) {
            scrambleMessage();
        }
    }

    // Hides a share of the message's characters that grows with the distance from the target signal
    private static final void scrambleMessage() {
        if (tuneStage == 1) {
            scrollLine = 0;
            lineCount = 0;
            wrapLines(getString(178), 260);
            return;
        }
        if (tuneStage == 2) {
            scrollLine = 0;
            lineCount = 0;
            wrapLines(getString(191 + messageIndex), 260);
            return;
        }
        if (hiddenMessage == "") {
            return;
        }

        // Within 3 of the target on both values the dial snaps onto it, which leaves k at zero and
        // lets the next updateTuning call count the signal as solved.
        if ((Math.abs(targetFrequency - frequency) < 3) && (Math.abs(targetAmplitude - amplitude) < 3)) {
            frequency = targetFrequency;
            amplitude = targetAmplitude;
        }

        byte[] ch = hiddenMessage.getBytes();
        // The number of hidden characters is the product of both distances, or the single distance
        // when the other is zero; frequency off by 2 and amplitude by 5 hides 10, amplitude alone
        // off by 5 hides 5.
        int k1 = Math.abs(targetFrequency - frequency);
        int k2 = Math.abs(targetAmplitude - amplitude);
        int k = k1 * k2;
        if (k1 == 0) {
            k = k2;
        } else if (k2 == 0) {
            k = k1;
        }

        // More hidden characters than the message holds turns every non-space into a dot.
        if (k > ch.length) {
            for (int i = 0; i < ch.length; i++) {
                if (ch[i] != ' ') {
                    ch[i] = '.';
                }
            }
        } else if (k > 0) {
            int[] r = null;
            // When more than half must be hidden, the characters to keep are picked instead, so
            // fewer distinct indices are drawn; with 40 characters and k of 30, only 10 are drawn.
            if (k > (ch.length / 2)) {
                r = new int[ch.length - k];
            } else {
                r = new int[k];
            }

            // i advances only on an index not chosen before, so the loop ends once r holds
            // r.length distinct positions, which never exceeds the message length.
            for (int i = 0; i < r.length;) {
                int r1 = 0;
                boolean r3 = false;
                r1 = Math.abs(noiseRandom.nextInt()) % (ch.length);
                for (int i1 = 0; i1 < i; i1++) {
                    if (r[i1] == r1) {
                        r3 = true;
                        break;
                    } else {
                        r3 = false;
                    }
                }

                if (r3 == false) {
                    r[i] = r1;
                    i++;
                }
            }

            if (k > (ch.length / 2)) {
                for (int i = 0; i < ch.length; i++) {
                    boolean r3 = false;
                    for (int i1 = 0; i1 < r.length; i1++) {
                        if (r[i1] == i) {
                            r3 = true;
                            break;
                        }
                    }
                    if (r3 == false && ch[i] != ' ') {
                        ch[i] = '.';
                    }
                }
            } else {
                for (int i = 0; i < k; i++) {
                    if (ch[r[i]] != ' ') {
                        ch[r[i]] = '.';
                    }
                }
            }

        }

        scrollLine = 0;
        lineCount = 0;
        wrapLines(new String(ch), 200);
    }

    private static final void loadGameCode() {
        byte[] z = new byte[1000];
        int i = 0;
        try {
            InputStream stream = "a".getClass().getResourceAsStream("/gmg");

            if (stream != null) {
                i = stream.read(z, 0, z.length);
            }
        } catch (Exception e) {
            System.out.println("Exception = " + e);
        }

        // Without the resource nothing was read and gameCode stays unchanged.
        if (i == 0) {
            return;
        }
        gameCode = new String(z, 0, 1);
        if (gameCode.compareTo("t") != 0) {
            return;
        }

        // The resource must start with 't' and a CR LF; the rest becomes gameCode, and any value
        // other than "NULL", in any case, clears bit 7 of spriteFrames[2][5].
        if (z[1] == '\r' && z[2] == '\n') {
            gameCode = new String(z, 3, i - 3);
            if (gameCode.toUpperCase().compareTo("NULL") == 0) {
                return;
            }
            spriteFrames[2][5] &= ~(1 << 7);
        }
    }

    /**
     * Places a star at x 0 to 319 and y 0 to 194, with speed 0 to 2 in the high nibble and shape 0
     * or 1 in the low one.
     */
    private static final void resetStar(int i) {
        starX[i] = (short) (Math.abs(random.nextInt()) % 320);
        starY[i] = (short) (Math.abs(random.nextInt()) % 195);
        int r = Math.abs(random.nextInt()) % 3;
        starFlags[i] = (byte) (r << 4);
        r = Math.abs(random.nextInt()) % 2;
        starFlags[i] |= r;
    }

    private static final void drawStars(Graphics g) {
        int h = 45;

        if (gameMode == 3) {
            g.setClip(0, 0, 320, 240);
            h = 0;
        } else {
            g.setClip(0, 0, 320, 194);
        }

        if (starsInit) {
            starsInit = false;
            for (int i = 0; i < 128; i++) {
                resetStar(i);
            }
        }

        g.setColor(255, 255, 255);
        for (int i = 0; i < 128; i++) {
            // the high nibble holds the star's speed, the low nibble its shape
            int k = ((starFlags[i] & (0xF0)) >> 4);
            starX[i] -= k;
            starY[i] += 1;

            // Stars leaving on the left or past row 195, or 240 in mode 3, are respawned.
            if (starX[i] < 0 || starY[i] > (240 - h)) {
                resetStar(i);
            }

            int k1 = Math.abs(random.nextInt()) % 4;
            if (k1 == 2) {
                int k2 = ((starFlags[i] & (0xF0)) >> 4);
                k2 = (k2 + k1) % (3);
                starFlags[i] = (byte) ((k2 << 4) | starFlags[i]);
            }
            int x1 = starX[i], y1 = starY[i];
            int r = starFlags[i] & 0x0F;
            // Shape 1 is one pixel; otherwise a 2 by 2 outline.
            if (r == 1) {
                g.drawLine(x1, y1, x1, y1);
            } else {
                g.drawRect(x1, y1, 1, 1);
            }

        }
    }

    private static final void initRain() {
        rainSpeed = new byte[3];
        rainSpeed[0] = 45;
        rainSpeed[1] = 36;
        rainSpeed[2] = 25;

        rainColors = new int[9];
        rainColors[0] = 0x9FA3AE;
        rainColors[1] = 0x969EAE;
        rainColors[2] = 0x8E8E8A;
        rainColors[3] = 0x414435;
        rainColors[4] = 0x556C9E;
        rainColors[5] = 0x2B51A5;
        rainColors[6] = 0x352D3A;
        rainColors[7] = 0x624C47;
        rainColors[8] = 0x614762;

        // Starts between -999 and -500; lightning is drawn only once it reaches zero or more.
        lightningTimer = -(500 + Math.abs(random.nextInt() % 500));

        rainX = new int[3][30];//x
        rainY = new int[3][30];//y
        rainLength = new int[3][30];//h

        // Fills drops round-robin over the three layers, spreading x evenly from -80 to 394 across
        // all 90 drops.
        for (int i = 0, j = 0, k = 0; k < (3 * 30); i++, k++) {
            if (i == 3) {
                i = 0;
                j++;
            }

            rainX[i][j] = -80 + 480 * k / (3 * 30);
            rainY[i][j] = Math.abs(random.nextInt()) % 240;
            // Each streak is 20 to 44 pixels long.
            rainLength[i][j] = 20 + Math.abs(random.nextInt()) % 25;
        }
        rainTick = 0;
    }

    /**
     * Releases the rain arrays; initRain must run again before drawRain.
     */
    private static final void clearRain() {
        for (int j = 0; j < 3; j++) {
            if (rainX != null) {
                rainX[j] = null;
            }
            if (rainY != null) {
                rainY[j] = null;
            }
            if (rainLength != null) {
                rainLength[j] = null;
            }
        }
        rainX = null;
        rainY = null;
        rainLength = null;
    }

    private static final void drawLightning(Graphics g) {
        int h = 195;
        g.setClip(0, 0, 320, h);
        // A five-step flash cycle: two black, two with the flash image, one white.
        if ((lightningTimer % 5) < 2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, h);
        } else if ((lightningTimer % 5) < 4) {
            g.drawImage(flashImage, 0, 0, 20);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, h);
        }
    }

    private static final void drawRain(Graphics g, boolean lev2) {
        // Lightning shows only in mode 2 in sub-states 0 and 3, with its sound on the frame the
        // timer is exactly zero.
        if (gameMode == 2 && (subState == 0 || subState == 3) && lightningTimer >= 0) {
            if (lightningTimer == 0) {
                playsound(20, false);
            }
            drawLightning(g);
        }

        // rainTick alternates 0 and 1, so drops move only every second frame.
        if (rainTick == 1) {
            rainTick = 0;
        } else {
            rainTick += 1;
        }

        int h = (!lev2) ? 195 : 240, w = 230, z = 480;
        if (lev2) {
            w = 320 * 2;
            z *= 4;
        }

        // the rain gets denser as the lightning approaches
        int v = 0;
        if (lightningTimer <= -250 && lightningTimer > -500) {
            v = 2;
        } else if (lightningTimer <= -500) {
            v = 1;
        } else {
            v = 3;
        }

        for (int j = 0; j < 3; j++) {
            // Three colours per set: 6 to 8 for lev2, 3 to 5 when the level has a theme, otherwise
            // 0 to 2.
            g.setColor((lev2) ? rainColors[j + 6] : (levelThemes[levelIndex] != 0) ? rainColors[j + 3] : rainColors[j]);

            // v is the step through the 30 drops: 1 draws all, 2 half, 3 a third.
            for (int k = 0; k < 30; k += v) {
                // The line runs toward a far point off screen, so this clip is what cuts it to a
                // streak rainLength pixels tall, starting at the drop's y.
                g.setClip(0, rainY[j][k], 320, rainLength[j][k]);

                if (rainTick == 0) {
                    rainY[j][k] += rainSpeed[j];
                }
                if (rainY[j][k] > h) {
                    rainY[j][k] -= h;
                }

                if (!lev2) {
                    g.clipRect(0, 0, 320, 195);
                }
                g.drawLine(rainX[j][k], rainY[j][k], w, z);
            }
        }

        g.setClip(0, 0, 320, 195);
    }

    /**
     * Loads sounds in three stages chosen by i: 0 parses the offset table, 1 cuts each sound into
     * its own stream, 2 drops the raw data and builds the players. Each stage needs the one before
     * it.
     */
    private static final void loadSounds(int i) {
        byte[] b = null;
        if (i == 0) {
            soundData = loadResource("/m");
            int j = 0;
            soundBase = 0;

            // The table is a count followed by that many offsets; N+1 offsets bound N sounds,
            // hence soundCount is one less.
            soundOffsets = new int[(j = readShort(soundData))];
            for (int k = 0; k < j; k++) {
                soundOffsets[k] = readInt(soundData);
            }
            soundCount = j - 1;
            playCooldown = playAge = null;
            // One slot per player: slot 0 for music, slots 1 up for sounds 5 and above. With
            // soundCount 12, players has 8 slots and sounds 5 to 11 use slots 1 to 7.
            playCooldown = new int[1 + ((soundCount - 4) - (1) + 1)];
            playAge = new int[1 + ((soundCount - 4) - (1) + 1)];

            soundStreams = new ByteArrayInputStream[soundCount];
        } else if (i == 1) {
            for (int k = 0; k < soundCount; k++) {
                try {
                    b = new byte[(soundOffsets[k + 1]) - (soundOffsets[k])];
                    System.arraycopy(soundData, soundBase + soundOffsets[k], b, 0, b.length);
                    soundStreams[k] = new ByteArrayInputStream(b);
                } catch (Exception e) {
                }
            }
        } else if (i == 2) {
            soundData = null;
            soundOffsets = null;
            createPlayers();
        }
    }

    /**
     * Slot 0 is left for music; sound i + 4 goes to slot i as WAV, prepared ahead so effects start
     * quickly.
     */
    public static final void createPlayers() {
        if (soundStreams == null) {
            return;
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                players[i] = null;
            }
        }
        players = null;
        players = new Player[(soundCount - 4) - (1) + 1];
        for (int i = 1; i < (soundCount - 4); i++) {
            try {
                soundStreams[i + 4].reset();
                players[i] = Manager.createPlayer(soundStreams[i + 4], mimeTypes[1]);
                players[i].realize();
                players[i].prefetch();
            } catch (Exception e) {
            }
        }
    }

    public static final void playsound(int i, boolean h) {
        if (muted) {
            return;
        }

        // sounds up to 4 share the music player, the others have their own
        int j = 0;
        if (i <= 4) {
            j = 0;
        } else {
            j = i - 4;
        }
        if (j > 0) {
            // 400 is Player.STARTED; a player still reported as started once playAge exceeds 300
            // is rebuilt from its rewound stream.
            if ((players[j] == null) || (players[j].getState() == 400 && playAge[j] > 300)) {
                try {
                    soundStreams[j + 4].reset();
                    players[j] = null;

                    players[j] = Manager.createPlayer(soundStreams[j + 4], mimeTypes[1]);
                    players[j].realize();
                    players[j].prefetch();
                } catch (Exception e) {
                }
            }
        }

        // Players are still prepared above even when this setting silences playback.
        if (settings[0] == 1) {
            return;
        }
        if (i < 0 || i >= soundCount) {
            return;
        }
        // Returns only when this same sound is already playing on its player.
        if (players[j] == null || currentSound != i || players[j].getState() != 400) {
        } else {
            return;
        }

        if (h) {
            stopSounds();
        }
        if (j == 0) {
            loadMusic(i);
        } else {
            // An effect replays only once its cooldown exceeds 15, or 30 for sound 11.
            if (playCooldown[j] <= 15 || (i == 11 && playCooldown[j] <= 30)) {
                return;
            }
        }

        try {
            // Refuses a new start when more than maxPlayers effect players are running; the music
            // player is not counted.
            if (countPlaying() > maxPlayers || players[j].getState() == 400) {
                return;
            }

            players[j].start();
            currentSound = i;
            playCooldown[j] = 0;
            playAge[j] = 0;
        } catch (Exception e) {
        }

    }

    private static final void loadMusic(int i) {
        try {
            // Sounds up to 4 use the MIDI type; playsound only calls this for those, so z stays 2
            // there.
            int z = 2;
            if (i > 4) {
                z = 1;
            }

            // A different sound closes the music player; the same sound keeps it rather than
            // rebuilding it.
            if (players[0] != null && currentSound != i) {
                players[0].stop();
                players[0].deallocate();
                players[0].close();
                players[0] = null;
            }

            currentSound = i;
            if (players[0] == null) {
                soundStreams[i].reset();
                players[0] = Manager.createPlayer(soundStreams[i], mimeTypes[z]);
            }

            playCooldown[0] = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Stops everything, then closes the music player so the next music request builds a new one.
     */
    private static final void stopMusic() {
        stopSounds();

        if (players[0] == null) {
            return;
        }

        try {
            players[0].stop();
            players[0].close();
            players[0] = null;
        } catch (Exception e) {
        }
    }

    /**
     * Counts only effect players in the STARTED state.
     */
    private static final int countPlaying() {
        int j = 0;
        for (int i = 1; i < (soundCount - 4); i++) {
            if (players[i] != null && players[i].getState() == 400) {
                j += 1;
            }
        }
        return j;
    }

    /**
     * Stops without closing, so the prepared effect players can be started again.
     */
    private static final void stopSounds() {
        if (players[0] != null && players[0].getState() == 400) {
            try {
                players[0].stop();
            } catch (Exception e) {
            }
        }

        for (int i = 1; i < (soundCount - 4); i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }

    }

}
