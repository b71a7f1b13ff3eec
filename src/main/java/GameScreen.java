import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static boolean running = true;
    public static int lastSoundId = -1;
    public static int lastMusicId = -1;
    public static int currentSound = -1;
    public static GameWorld stage = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean[] flags = new boolean[28];
    public static int mode = 1;
    public static byte phase = 2;
    public static ByteArrayInputStream[] resourceStreams = null;
    public static int[] soundLengths = null;
    public static Player[] players = null;
    public static String[] mimeTypes = {
            "audio/x-tone-seq",
            "audio/x-wav",
            "audio/midi"
    };
    private static int[] idleTicks2 = new int[1];
    private static int[] tempCounter = new int[1];
    /**
     * These tables are indexed by alarmState, so it must stay within 0..6.
     */
    public static final short[] bufferOffsetA = {0, 0, 449, 0, 449, 0, 443};
    public static final short[] bufferSizeA = {0, 0, 132, 0, 132, 0, 130};
    public static final short[] bufferOffsetB = {0, 0, 440, 0, 440, 0, 272};
    public static final short[] bufferSizeB = {0, 0, 129, 0, 129, 0, 73};
    public static final short[] bufferOffsetC = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] bufferSizeC = {0, 0, 0, 52, 0, 52, 52};
    public static final byte[] bufferGroupA = {0, 1, 0, 0, 1, 2, 2};
    public static final byte[] bufferGroupB = {0, 0, 0, 3, 0, 0, 3};
    public static int maxItemIndex = 0;
    public static int cursorX = 0;
    public static int keyState = 0;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    public static int releasedKeys = 0;
    public static int inputCooldown = 0;
    public static boolean paused = false;
    public static short currentAngle = 0;
    public static Actor buttonOk;
    public static Actor buttonCancel;
    public static boolean[] collided;
    public static short[] columnX;
    public static short[] columnY;
    private static byte menuCursor = 0;
    private static byte column = 0;
    public static byte activeCount2 = 0;
    public static byte lastAction = 0;
    public static byte cursorIndex2 = 0;
    public static Image backdropImage;
    public static Image logoImage;
    public static int[] colorTable;
    public static final byte[] saveData = new byte[1001];
    public static InputStream resourceStream = null;
    public static byte[] dataBuffer = null;
    public static int fileOffset = 0;
    public static int[] highScores = null;
    public static boolean loaded;
    public static boolean paused3 = false;
    public static int hitCount2 = 0;
    public static byte screenState = 0;
    public static long startTime = 0L;
    public static long elapsedTime = 0L;
    public static byte animationStep = 0;
    public static short scrollPos = 0;
    public static byte barMax = 0;
    public static Random random = new Random();
    public static int frameCounter = 0;
    public static int animTime;
    public static int dirY;
    public static int endX;
    public static int endY;
    public static int coins = 0;
    public static int deltaX = 0;
    public static short defaultSpeed = 4;
    public static int bossHealth = 0;
    public static int bonusPoints = 0;
    public static byte lastKey = -1;
    private static int pendingTicks;
    private static int counter;
    public static int[] keyRepeat = {-1, -1, -1, -1};
    /**
     * Eight steps clockwise from up with y growing downward: 0 up, 2 right, 4 down, 6 left.
     */
    public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    public static int levelStage;
    public static boolean[] buttonStates = new boolean[3];
    public static int cooldownTimer = 0;
    public static int usableActions = 0;
    public static int hitCount;
    public static final short[] circleOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
    /**
     * Equals circleOffsets shifted two steps: cosTable[i] == circleOffsets[(i + 6) & 7].
     */
    public static final short[] cosTable = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int ammoCount = 0;
    public static int health = 0;
    public static int columnCount = 0;
    public static boolean[] unlocked = new boolean[7];
    public static boolean[] hasKeys = new boolean[3];
    /**
     * Index 49 is the last slot and is special-cased in loadImage.
     */
    public static Image[] images = new Image[50];
    public static byte[] charWidths = null;
    public static byte[] tileData = null;
    public static byte[] glyphWidthLarge = null;
    public static byte[] charIndex = null;
    public static short[] enemyX = null;
    public static short[] enemyY = null;
    public static short[] effectIds = null;
    public static short bossX;
    public static short selectedIndex = -1;
    public static int selectedItem = -1;
    public static int lastStep = -1;
    public static int barHeight = 16;
    public static int spriteCount;
    public static byte playerIndex = -1;
    public static int unitCount = 0;
    public static int[] entityIds = null;
    public static short[] activeIndices = null;
    private static int activeCount = 0;
    private static int activeIndex = 0;
    private static int[] partitionBounds = new int[2];
    private static byte dirtyFlag = 0;
    public static Actor bossSprite2;
    public static Controller cursor;
    /**
     * Its 25 slots match the fixed loop count in drawOverlay.
     */
    public static Actor[] sprites = new Actor[25];
    public static Actor[] effectSprites = null;
    public static int[] spawnTimes = null;
    public static int[] rowOffsets = null;
    public static short[] formationOffsets = new short[6];
    public static byte[][] formationX = {{0, -8, -8}, {0, 8, 8}, {0, -8, 8}, {0, 0, 0}};
    public static byte[][] bounceTable = {{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
    public static byte formationCount = 4;
    public static byte formationIndex = 0;
    public static Actor playerSprite;
    public static Actor cursorSprite;
    public static int currentSlot = -1;
    public static byte alarmState = 0;
    public static long gameTime = 0L;
    public static long pauseTime = 0L;
    public static Actor bossSprite;
    public static Actor dialogSprite;
    public static Actor titleSprite;
    public static int moveDelay = 0;
    public static int progress = 0;
    public static int shotCount = 0;
    public static int messageCounter = 0;
    public static int frameCounter2 = 0;
    public static int introStep = 0;
    public static short cursorX2 = 0;
    public static int gold;
    public static String messageText;
    public static String currentLine;
    public static int cursorRow = 0;
    public static int frameCount = 0;
    public static int savedRow = 0;
    public static int animationFrame = 0;
    public static int hitCounter = 0;
    public static int subFrame = 0;
    public static short menuScroll = 0;
    public static short subScroll = 0;
    public static int introTimer = 0;
    public static byte dialogLines = 0;
    public static short actionTimer = -1;
    public static byte attackTimer = -1;
    public static long elapsedMillis;
    public static long lastFrameMillis;
    public static short[] bonuses = new short[6];
    public static short[] enemyHp = new short[6];
    public static short moneyCount;
    public static short minDamage;
    public static short currentScore;
    public static byte deathCount = 0;
    public static Random rng;
    public static final int[] levelXp = {65, 70, 75};
    public static final int[] levelHp = {45, 50, 65};
    public static final short[] itemX = {211, 192, 224, 284};
    public static final short[] itemY = {203, 221, 221, 208};
    public static final short[] itemWidths = {170, 170, 201};
    public static final short[] itemHeights = {199, 216, 216};
    public static final short[] itemCost = {64, 32, 32};
    public static final short[] itemDamage = {20, 6, 6, 8};
    public static final short[] itemSlots = {3, 259, 291};
    public static String statusText = "";
    public static byte musicVolume;
    public static byte savedScreenState;
    public static byte brightness;
    public static byte[] frameDeltas;
    public static byte scrollIndex = 1;
    private static int lastFrameIndex = -999;
    public boolean paused2 = false;
    public static Graphics screenGraphics;
    public static boolean isLoading = false;
    public static boolean gameOver = false;
    public static long frameDelayMs = 2000L;
    public static long lastPauseMillis = 0L;
    public int frameRate = 1;
    public static int attackRange = 0;
    public static byte cursorFrame = 9;
    public static int bufPos = 0;
    public static int[][] spriteFrames = {{3, 4, 5, 6, 7, 8, 1, 0}, {0, 10, 13, 54, 56},
            {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0}, {32, 33, 52, 53}, {36, 57, 15}, {37, 58, 59},
            {37, 58, 59}, {27, 39, 40, 41, 42, 43, 44, 45, 1, 2}, {23, 10, 13, 3, 1, 2}, {24, 31, 30, 1, 2},
            {31, 54, 2}, {30, 0, 2}, {25, 0, 2}, {38, 52, 53}, {28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2},
            {29, 52, 53}, {66, 52, 53}, {96, 29, 15, 1, 0}, {97, 54, 0}, {63, 97, 17, 0}, {22, 0, 2}, {34, 52, 53},
            {35, 52, 53}, {0, 54, 15}, {28, 0, 2}};
    /**
     * Parallel to spriteFrames: both have 25 rows and each row has the same length, so one index
     * is valid in both.
     */
    public static byte[][] spriteFrameFlags = {{0, 1, 1, 1, 1, 1, 1, 0}, {0, 12, 12, 12, 22},
            {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0}, {0, 26, 26, 27}, {15, 15, 31}, {16, 16, 17}, {16, 16, 17},
            {0, 18, 18, 18, 18, 18, 18, 18, 18, 19}, {0, 22, 22, 23, 12, 19}, {0, 24, 25, 12, 19}, {0, 0, 19},
            {0, 0, 19}, {0, 0, 19}, {26, 26, 27}, {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19}, {26, 26, 27}, {26, 26, 27},
            {0, 30, 31, 12, 0}, {29, 29, 0}, {0, 4, 4, 0}, {0, 0, 19}, {26, 26, 27}, {26, 26, 27}, {26, 26, 31},
            {0, 0, 33}};
    public static int[] animationTable;
    public static int comboCount;
    public static int firstFreeIndex;
    public static int cursorIndex;
    public static int stateTimer;
    public static int delayTimer;
    public static int stateCounter;
    public static int lineIndex;
    private static String[] lines = new String[150];
    private static byte[][][] textBanks;
    private static byte[][] texts;
    private static char[] charBuffer = new char[4];
    private static int charBufferPos = 0;
    private static String lastStorageKey;
    public static int eventCount = 0;
    public static String[] entryNames = new String[10];
    public static long[] entryScores = new long[10];
    public static byte[] entryLevels = new byte[10];
    private static boolean canSave = true;
    private static boolean chasing = false;
    public static byte bonusFlag = 0;
    public static byte doorState = 0;
    public static byte dialogIndex = 0;
    private static byte[] packedData;
    private static int hudX = 45;
    private static int panelHeight = 44;
    private static int bobY = 0;
    private static int bobX = 0;
    private static long bobTimer = 0L;
    private static String dialogSpeaker;
    private static byte cursorDir = 0;
    private static byte cursorStep = 0;
    private static int fadeAlpha = 0;
    private static int blinkPhase = 0;
    private static short[] particleX = new short[128];
    private static short[] particleY = new short[128];
    private static byte[] particleInfo = new byte[128];
    private static boolean firstRun = true;
    private static int[][] pathNodes;
    private static int[][] collisionGrid;
    private static int[][] visibilityGrid;
    private static short spawnDelay = 0;
    private static int idleTicks = 0;
    public static byte[] saveBuffer;
    public static int[] scoreBuffer;
    public static int currentTrackId = -1;
    public static byte[] cachedData = null;
    public static boolean inSaveLoad = false;

    public GameScreen() {
        // false keeps keyPressed and keyReleased callbacks delivered alongside getKeyStates.
        super(false);
        Display.getDisplay(CMIDlet.midlet).setCurrent(this);

        (new Thread(this)).start();

        setFullScreenMode(true);
    }

    public static final void loadImage(int n) {
        // Images are cached, so a loaded image is never rebuilt even if alarmState changes
        // afterwards.
        if (images[n] != null) {
            return;
        }
        try {
            // Resource names are one-based, so image n loads "/i" + (n + 1); image 49 reuses the
            // data of image 8.
            byte[] imgData = loadResource("/i" + ((n == 49 ? 8 : n) + 1));
            // Some images get an alternative palette copied over the default one at offset 41
            switch (n) {
                case 7:
                    // A zero offset in the alarmState-indexed tables means no replacement; the
                    // copy length is size * 3 + 4, e.g. 132 gives 400 bytes.
                    if (bufferOffsetC[alarmState] != 0) {
                        System.arraycopy(imgData, bufferOffsetC[alarmState], imgData, 41,
                                bufferSizeC[alarmState] * 3 + 4);
                    }

                    break;
                case 3:
                case 29:

                    // When saveData[8] is 2 these images keep their default colours.
                    if (bufferOffsetA[alarmState] != 0 && saveData[8] != 2) {

                        System.arraycopy(imgData, bufferOffsetA[alarmState], imgData, 41,
                                bufferSizeA[alarmState] * 3 + 4);
                    }

                    break;
                case 10:
                case 30:

                    if (bufferOffsetB[alarmState] != 0 && saveData[8] != 2) {
                        System.arraycopy(imgData, bufferOffsetB[alarmState], imgData, 41,
                                bufferSizeB[alarmState] * 3 + 4);
                    }

                    break;
                case 49:
                    // Image 49 always takes the 79 bytes found at offset 128.
                    System.arraycopy(imgData, 128, imgData, 41, 79);
                    break;
            }
            // Any failure leaves images[n] null, so a later call tries to load it again.
            images[n] = Image.createImage(imgData, 0, imgData.length);
        } catch (Exception ex) {
        }

    }

    public static final void recordEvent(short type, short value) {
        // type must be 0..5 to fit bonuses; moneyCount is a short, so totals past 32767 wrap
        // negative.
        bonuses[type]++;
        moneyCount += value;
    }

    public static final void refreshView() {
        // Clears every key mask, so the next read sees no press, hold or release until new input
        // arrives.
        keyState = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    private static final void drawOverlay(Graphics g, boolean ui) {
        // Later draws cover earlier ones: world actors first, then the 25 sprite slots, then the
        // effect sprites only when ui is set.
        for (int i = 0; i < GameWorld.actorCount; i++) {
            if (GameWorld.actors[i] != null)
                GameWorld.actors[i].draw(g);
        }

        for (int i = 0; i < 25; i++)
            if (sprites[i] != null && sprites[i].slotIndex >= 0)
                sprites[i].draw(g);


        if (ui) {

            // When effectSprites is set it must hold at least four entries.
            for (int i = 0; i < 4; i++) {
                if ((effectSprites == null) ||
                        (effectSprites[i] == null))
                    continue;
                effectSprites[i].draw(g);
            }
        }
    }

    private static final void drawBadge(Graphics g, byte kind) {
        // Only the first spriteCount entity slots are searched, in index order.
        for (int i = 0; i < spriteCount; i++) {
            if (GameWorld.entities[i] != null && GameWorld.entities[i].animator.kind == kind && !GameWorld.entities[i].hidden)
                GameWorld.entities[i].draw(g);
        }

    }

    // Partitions entityIds around the middle pivot, swapping activeIndices alongside
    private static final void partition(int lo, int hi) {
        int pivot = entityIds[(lo + hi) >> 1];
        for (; ; ) {


            // Both scans stop on a value equal to the pivot, and the pivot value stays inside
            // lo..hi, so neither scan can run past the range.
            for (; entityIds[lo] < pivot; lo++) ;


            for (; entityIds[hi] > pivot; hi--) ;


            if (lo <= hi) {

                int tmp = entityIds[lo];
                entityIds[lo] = entityIds[hi];
                entityIds[hi] = tmp;
                // Swapping activeIndices together with entityIds keeps each depth paired with its
                // entity slot.
                short shortTmp = activeIndices[lo];
                activeIndices[lo] = activeIndices[hi];
                activeIndices[hi] = shortTmp;
                lo++;
                hi--;
            }
            // On exit lo > hi: lo..hi-side ranges are lo..partitionBounds[1] and
            // partitionBounds[0]..hi, with equal-to-pivot values allowed on both sides.
            if (lo > hi) {
                partitionBounds[0] = lo;
                partitionBounds[1] = hi;
                return;
            }
        }
    }


    private static final void quickSort(int lo, int hi) {
        if (lo < hi) {
            partition(lo, hi);
            // Read the split point before recursing, because the nested calls overwrite the shared
            // partitionBounds array.
            int mid = partitionBounds[0];
            quickSort(lo, partitionBounds[1]);
            quickSort(mid, hi);
        }
    }


    // Draws visible kind-1 entities sorted by depth; the order is rebuilt every fourth call
    private static final void drawHud2(Graphics g) {
        // This local shadows the static counter field.
        int counter = 0;


        if (dirtyFlag == 0) {


            short idx;


            activeIndex = 0;
            for (idx = 0; idx < spriteCount; idx++) {
                if (GameWorld.entities[idx] == null ||
                        GameWorld.entities[idx].hidden ||
                        GameWorld.entities[idx].animator.kind != 1 ||
                        !GameWorld.entities[idx].visible) {
                    continue;
                }
                entityIds[counter] = GameWorld.entities[idx].animator.depth;
                activeIndices[counter++] = idx;
                activeIndex++;
            }


            // With no matching entity this is quickSort(0, -1), which does nothing; entityIds and
            // activeIndices must have room for every visible kind-1 entity.
            quickSort(0, activeIndex - 1);
            dirtyFlag = 3;
        } else {


            // Between rebuilds, entities that turn hidden or invisible are still drawn and newly
            // visible ones wait up to three calls.
            dirtyFlag--;
        }


        for (int i = 0; i < activeIndex; i++) {
            // Slots are not checked again here, so every slot listed at the last rebuild must
            // still hold an entity until the next one.
            GameWorld.entities[activeIndices[i]].draw(g);
        }

    }


    private static final void handleMenuInput() {
        flags[1] = false;


        // Only dialogIndex 2, 8 and 4 change screens; any other value only clears flags[1].
        switch (dialogIndex) {
            case 2:
            case 8:


                enterMenu(18, 0);
                hitCount2 = 6;
                barMax = 25;


                playBackground(2);
                scrollPos = 0;

                flags[6] = false;
                break;
            case 4:


                progress = 0;
                moveDelay = 0;
                shotCount = 0;
                enterMenu(17, 0);
                playTrack(3, true);

                // The bar reset used for 2 and 8 also applies here when saveData[8] is 1.
                if (saveData[8] == 1) {
                    hitCount2 = 6;
                    barMax = 25;
                    scrollPos = 0;

                    flags[6] = false;
                }
                break;
            default:
                break;
        }
    }


    private static final void drawDialogScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        for (int colorTable1 = 0; colorTable1 < Palette.bands.length; colorTable1++) {
            g.setColor(Palette.bands[colorTable1]);
            // Each band is a 24-pixel stripe stacked from the top, band i starting at y = 24 * i.
            g.fillRect(0, 24 * colorTable1, 320, 24);
        }
        dialogSprite.setPosition(0, 0);
        dialogSprite.animator.setFrame(3, 0);
        dialogSprite.draw(g);
        dialogSprite.setPosition(0, 24);
        if (frameCounter2 == 0 && flags[18]) {
            // Testing for -1 first keeps canSelect from being indexed with -1.
            if (alarmState != -1 && !GameWorld.canSelect[alarmState]) {
                animationFrame = 1;
            } else {
                animationFrame = 2;
            }


            // For alarmState 4 and 5 the choice above is overridden, except on dialog 4.
            if (dialogIndex != 4) {
                if (alarmState == 4) {
                    animationFrame = 6;
                } else if (alarmState == 5) {
                    animationFrame = 5;
                }
            }


            dialogSprite.animator.setFrame(animationFrame, 0);


            hitCounter = 0;
            dialogSprite.animator.restart = true;
        }

        // One sprite is drawn three times per frame, so each part's frame index and scroll state
        // are kept in hitCounter/menuScroll and subFrame/subScroll and restored before its draw.
        dialogSprite.animator.setFrame(animationFrame, hitCounter);
        dialogSprite.animator.scrollState = menuScroll;


        dialogSprite.draw(g);


        dialogSprite.animator.update();


        hitCounter = dialogSprite.animator.frameIndex;
        menuScroll = dialogSprite.animator.scrollState;

        dialogSprite.setPosition(2, 32);
        dialogSprite.animator.setFrame(4, 0);
        dialogSprite.draw(g);

        dialogSprite.setPosition(144, 88);
        if (frameCounter2 == 0 && flags[18]) {
            dialogSprite.animator.setFrame(0, 0);
            dialogSprite.animator.restart = true;
            subFrame = 0;
        }
        dialogSprite.animator.setFrame(0, subFrame);
        dialogSprite.animator.scrollState = subScroll;


        dialogSprite.draw(g);
        dialogSprite.animator.update();


        subFrame = dialogSprite.animator.frameIndex;
        subScroll = dialogSprite.animator.scrollState;

        g.setColor(11911373);
        g.fillRect(0, 163, 320, 14);
        g.setColor(8073539);
        g.drawLine(0, 162, 320, 162);
        g.drawLine(0, 177, 320, 177);
        if (frameCounter2 == 0 && flags[18]) {
            g.setColor(790);
            g.fillRect(0, 178, 320, 63);
        }
        drawText(g, getText(202), 5, 163, (byte) 5, 4, 0);
        drawText(g, getText(15), 319, 228, (byte) 4, 8, 0);
        drawText(g, getText(54), 1, 228, (byte) 4, 4, 0);


        if (flags[18]) {
            // At most one word is added every tenth frame, since drawText returns after a single
            // word.
            if (frameCounter2 % 10 == 0) {
                drawText(g, messageText, 181, 209);
            }


            frameCounter2++;
        }
        // A press in mask 0x1021 advances to the next block while dialogLines remains, otherwise
        // leaves the dialog; mask 0x40 opens menu 16 instead.
        if ((pressedKeys & 0x1021) != 0) {
            if (dialogLines > 0) {

                // Skip past the rest of the current message block
                int counter = GameScreen.messageCounter;
                // messageCounter normally sits on the '\r' left by drawText, so the scan stops one
                // step later and the next block starts right after it.
                char charAt = messageText.charAt(counter);
                while (counter < messageText.length()) {
                    if (charAt == '\r') {
                        counter++;
                        break;
                    }
                    counter++;
                    charAt = messageText.charAt(counter);
                }
                GameScreen.messageCounter = counter;
                int messageLine = 0;
                dialogLines--;


                // Set to -1 after this frame's increment, so the next frame brings it to 0 and the
                // frame after that restarts the animations as for a fresh message.
                frameCounter2 = -1;

                cursorRow = savedRow;
                // The pen y restarts at 181 and each line adds 10, giving 181, 191 and 201; at 211
                // the check against 209 stops drawing, so a block shows at most three lines.
                frameCount = 181;

                flags[18] = true;
            } else {
                handleMenuInput();
            }
        } else if ((pressedKeys & 0x40) != 0) {
            // Key state is cleared before switching, so the same press is not read again by menu
            // 16.
            refreshView();
            enterMenu(16, 0);


            delayTimer = 25;
            flags[1] = true;
            flags[17] = true;
            return;
        }
    }


    // Draws the next word of the message, advancing to a new line on '\n' and stopping on '\r'
    private static final void drawText(Graphics g, String line, int x, int startY) {
        int idx = GameScreen.messageCounter;
        int linePixelWidth = 0;
        int i = 0;

        for (; idx < line.length(); idx++) {
            i = idx;

            char c = line.charAt(i);
            while (c != ' ' && c != '\n' && c != '\r') {

                c = line.charAt(i);


                if (c >= 'A' && c <= 'Z') {
                    c = (char) (c + 32); // Convert to lowercase
                }

                if (c != ' ' && c != '\n' && c != '\r') {
                    // charIndex is indexed by the character code itself, so it must reach the
                    // highest code in the text; letters are folded to lowercase first, so only
                    // lowercase codes are looked up.
                    linePixelWidth += charWidths[charIndex[c]];
                }

                if (++i >= line.length()) {
                    break;
                }
            }

            if (c == '\n') {
                // Handle newline
                if (line.charAt(i) == '\r') {
                    currentLine = line.substring(idx, i);
                    drawText(g, currentLine, cursorRow, frameCount, (byte) 4, 4, 320);
                    GameScreen.messageCounter = i;
                    flags[18] = false;
                    return;
                }
                frameCount += 10; // Line height
                cursorRow = savedRow;
                GameScreen.messageCounter = i;
            } else {
                // The 3 pixels cover the separator after the word, e.g. letters of widths 5 and 6
                // advance cursorRow by 14.
                linePixelWidth += 3;
                // The substring runs up to i, which is past the separator, so the drawn text
                // includes its trailing space.
                currentLine = line.substring(idx, i);
                GameScreen.messageCounter = i;
                // Once the pen y reaches startY the word is not drawn and flags[18] is cleared,
                // which stops the caller drawing further words.
                if (frameCount < startY) {
                    drawText(g, currentLine, cursorRow, frameCount, (byte) 4, 4, 320);
                    cursorRow += linePixelWidth;
                    return;
                }


                flags[18] = false;
                return;
            }
        }
    }

}
