import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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
    /** Free state per slot. */
    public static boolean[] collided;
    public static short[] columnX;
    public static short[] columnY;
    /** Row of the slot currently being clipped. */
    private static byte menuCursor = 0;
    /** Column of the slot currently being clipped. */
    private static byte column = 0;
    public static byte activeCount2 = 0;
    public static byte lastAction = 0;
    public static byte cursorIndex2 = 0;
    public static Image backdropImage;
    public static Image logoImage;
    public static int[] colorTable;
    /** Entry 8 keeps the state to return to after a message. */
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
    /** Step counter of the startup loading sequence. */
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
    /** -1 means no script is running. */
    public static short selectedIndex = -1;
    public static int selectedItem = -1;
    public static int lastStep = -1;
    /** 16 blacks out the screen between scripts; 6 leaves the open letterbox. */
    public static int barHeight = 16;
    public static int spriteCount;
    public static byte playerIndex = -1;
    public static int unitCount = 0;
    public static int[] entityIds = null;
    public static short[] activeIndices = null;
    private static int activeCount = 0;
    private static int activeIndex = 0;
    private static int[] partitionBounds = new int[2];
    static byte dirtyFlag = 0;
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
    /** Rows are layouts for three units and are read together with bounceTable as x and y offsets. */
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
    /** -999 means no key is down. */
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
    public static int menuId;
    public static int delayTimer;
    public static int lineCount;
    public static int lineIndex;
    /** At most 150 wrapped lines fit. Writing past that throws ArrayIndexOutOfBoundsException. */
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
    /** 0 while tuning, 1 while the solved text shows, 2 while the message shows. */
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

        // The host makes the canvas a new buffer when it goes full screen: before the first frame.
        setFullScreenMode(true);

        (new Thread(this)).start();
    }

    /** The host made the canvas a new buffer for its new size: frames are drawn into that one. */
    protected final void sizeChanged(int w, int h) {
        screenGraphics = getGraphics();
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
        for (int i = 0; i < GameWorld.drivenCount; i++) {
            if (GameWorld.drivenActors[i] != null)
                GameWorld.drivenActors[i].draw(g);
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

    private static final void drawBadge(Graphics g, byte layer) {
        // Only the first spriteCount entity slots are searched, in index order.
        for (int i = 0; i < spriteCount; i++) {
            if (GameWorld.actors[i] != null && GameWorld.actors[i].sprite.layer == layer && !GameWorld.actors[i].hidden)
                GameWorld.actors[i].draw(g);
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


    // Draws visible layer-1 entities sorted by depth; the order is rebuilt every fourth call
    private static final void drawHud2(Graphics g) {
        // This local shadows the static counter field.
        int counter = 0;


        if (dirtyFlag == 0) {


            short idx;


            activeIndex = 0;
            for (idx = 0; idx < spriteCount; idx++) {
                if (GameWorld.actors[idx] == null ||
                        GameWorld.actors[idx].hidden ||
                        GameWorld.actors[idx].sprite.layer != 1 ||
                        !GameWorld.actors[idx].visible) {
                    continue;
                }
                entityIds[counter] = GameWorld.actors[idx].sprite.depth;
                activeIndices[counter++] = idx;
                activeIndex++;
            }


            // With no matching entity this is quickSort(0, -1), which does nothing; entityIds and
            // activeIndices must have room for every visible layer-1 entity.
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
            GameWorld.actors[activeIndices[i]].draw(g);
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
        dialogSprite.sprite.setFrame(3, 0);
        dialogSprite.draw(g);
        dialogSprite.setPosition(0, 24);
        if (frameCounter2 == 0 && flags[18]) {
            // Testing for -1 first keeps altDebriefPicture from being indexed with -1.
            if (alarmState != -1 && !GameWorld.altDebriefPicture[alarmState]) {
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


            dialogSprite.sprite.setFrame(animationFrame, 0);


            hitCounter = 0;
            dialogSprite.sprite.looping = true;
        }

        // One sprite is drawn three times per frame, so each part's frame index and scroll state
        // are kept in hitCounter/menuScroll and subFrame/subScroll and restored before its draw.
        dialogSprite.sprite.setFrame(animationFrame, hitCounter);
        dialogSprite.sprite.frameTicks = menuScroll;


        dialogSprite.draw(g);


        dialogSprite.sprite.update();


        hitCounter = dialogSprite.sprite.frame;
        menuScroll = dialogSprite.sprite.frameTicks;

        dialogSprite.setPosition(2, 32);
        dialogSprite.sprite.setFrame(4, 0);
        dialogSprite.draw(g);

        dialogSprite.setPosition(144, 88);
        if (frameCounter2 == 0 && flags[18]) {
            dialogSprite.sprite.setFrame(0, 0);
            dialogSprite.sprite.looping = true;
            subFrame = 0;
        }
        dialogSprite.sprite.setFrame(0, subFrame);
        dialogSprite.sprite.frameTicks = subScroll;


        dialogSprite.draw(g);
        dialogSprite.sprite.update();


        subFrame = dialogSprite.sprite.frame;
        subScroll = dialogSprite.sprite.frameTicks;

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
                // A word right before the break ends this line: it is drawn first, and the loop
                // goes on after the break.
                if (i > idx) {
                    currentLine = line.substring(idx, i);
                    if (frameCount < startY) {
                        drawText(g, currentLine, cursorRow, frameCount, (byte) 4, 4, 320);
                    }
                    idx = i - 1;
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

  private static final void drawTitle(Graphics graphics) {
    if (frameCounter2 == 0) {
      drawHealth(graphics);
      graphics.setClip(0, 0, 320, 240);
      introStep = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      graphics.fillRect(0, 195, 320, 45);
      drawBackground(graphics);
      bossSprite.setPosition(scrollX, scrollY + 178);
      bossSprite.sprite.setFrame(cursorX2, 0);
      bossSprite.draw(graphics);

      drawText(graphics, getText(60), 0, 230, (byte)4, 4, 320);
    }
    if (!flags[18]) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      drawText(graphics, getText(161), 0, 25, (byte)4, 3, 320);
    }
    if (frameCounter2 % 6 == 0 && flags[18]) {
      int count = messageCounter;
      drawText(graphics, messageText, 194, 224);
      // introStep counts typewriter ticks where messageCounter did not move. Two of them end the
      // message in the check below.
      introStep += (count == messageCounter) ? 1 : 0;
    }
    frameCounter2++;
    if ((pressedKeys & 32) != 0) {
      // Skipping returns to the saved state. If a script is running it jumps to its last step
      // rather than ending the script here.
      screenState = saveData[8];
      if (selectedIndex >= 0) {
        selectedItem = GameWorld.scriptEndSteps[selectedIndex];
        return;
      }
      flags[11] = true;
      return;
    }
    if (((pressedKeys & 4097) != 0) && (!flags[18])) {
      // At -1 the next frame does neither the full redraw nor the typewriter tick (-1 % 6 is -1),
      // so the full redraw comes one frame later, with flags[18] set.
      frameCounter2 = -1;
      cursorRow = 60;
      frameCount = 194;
      messageCounter++;
      dialogLines--;
      flags[18] = true;
    }
    if (checkPause()) return;
    if (introStep >= 2 && flags[18]) {
      screenState = saveData[8];
      if (selectedIndex < 0) {
        flags[11] = true;
      }
    }
  }

  public static final void showMessage(int gold, short index) {
    playTrack(16, false);
    // The parameter hides the field, so the text id is stored through the class name.
    GameScreen.gold = gold;
    cursorX2 = index == 255 ? GameWorld.triggerActorIndex : index;
    // saveData[8] holds the state to go back to when the message closes. A message opened while
    // another is showing keeps the first saved state.
    if (screenState != 6) {
      saveData[8] = screenState;
    }
    screenState = 6;
    messageCounter = 0;
    frameCounter2 = 0;
    cooldownTimer = 0;
    hitCount = 0;
    messageText = wrapText(screenGraphics, getText(GameScreen.gold), 30, (byte)4, 257);
    currentLine = "";
    cursorRow = 60;
    frameCount = 194;
    savedRow = cursorRow;
    flags[18] = true;
  }

  /**
   * Ends the running script. It records its result, may start the defeat sequence, releases
   * scripted actors and resets the line step to the player, whose slot must hold an actor.
   */
  private static final void finishTurn() {
    GameWorld.eventTime = startTime;
    // Per-script tables are read before selectedIndex is cleared below, so a script must be
    // running when this is called.
    GameWorld.pendingEvent = GameWorld.scriptResults[selectedIndex];
    GameWorld.eventActive = false;
    if (screenState == 4 && flags[20]) {
      flags[19] = true;
    }
    if (GameWorld.scriptEndsStage[selectedIndex]) {
      handleDefeat();
    }
    selectedIndex = -1;
    flags[11] = true;
    for (int i = 0; i < GameWorld.actors.length; i++) {
      Actor lf;
      if ((lf = GameWorld.actors[i]) != null) {
        lf.scripted = false;
      }
    }
    setupLineStep(GameWorld.actors[playerIndex].sprite.x, GameWorld.actors[playerIndex].sprite.y);
  }

  // Steps through the running script, or starts one when an actor comes close to an unused trigger
  private static final void updateSelection() {
    if (selectedIndex >= 0) {
      if (playerIndex == 1 && flags[19]) {
        flags[19] = false;
      }
      if ((pressedKeys & 32) != 0 && selectedItem < GameWorld.scriptEndSteps[selectedIndex]) {
        selectedItem = GameWorld.scriptEndSteps[selectedIndex];
        refreshView();
      }
      // Before the first step the bars close from 16 to 6, one unit per frame. Commands keyed 1111
      // run once, on the first of those frames.
      if (selectedItem == -1 && barHeight > 6) {
        if (barHeight == 16) {
          for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
            Actor lf;
            if ((lf = GameWorld.scriptCommands[selectedIndex][s]).commandData[1] == 1111) {
              applyAction(lf, false);
            }
          }
        }
        barHeight--;
        return;
      }
      if (selectedItem == GameWorld.scriptEndSteps[selectedIndex]) {
        if (barHeight < 16) {
          barHeight++;
          return;
        }
        // A skip lands on the end step without running the steps in between, so lastStep differs
        // and every command is replayed in final mode to leave actors where the script would. A
        // script that played to its end has already applied them and skips this.
        if (lastStep != selectedItem) {
          for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
            applyAction(GameWorld.scriptCommands[selectedIndex][s], true);
          }
        }
        finishTurn();
        return;
      }
      selectedItem++;
      lastStep = selectedItem;
      for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
        Actor lf;
        if ((lf = GameWorld.scriptCommands[selectedIndex][s]).commandData[1] == selectedItem) {
          applyAction(lf, false);
        }
      }
      return;
    }
    if (bossX > 0 && startTime > 0L) {
      for (short s = 0; s < bossX; s++) {
        // The selectedIndex test stops a second trigger from starting in the same pass, because
        // the break below only leaves the actor loop. The lowest-numbered trigger in range wins.
        if (!GameWorld.triggerFired[s] && selectedIndex < 0) {
          for (short s1 = 0; s1 < unitCount; s1++) {
            Actor lf;
            // A squared distance under 3600 means within 60 pixels of the trigger point. Only
            // slots below unitCount are tested.
            if ((lf = GameWorld.actors[s1]) != null
                && (lf.sprite.x - GameWorld.triggerX[s]) * (lf.sprite.x - GameWorld.triggerX[s]) + (lf.sprite.y - GameWorld.triggerY[s])
                * (lf.sprite.y - GameWorld.triggerY[s]) < 3600) {
              selectedIndex = s;
              selectedItem = -1;
              lastStep = -2;
              barHeight = 16;
              if (screenState == 4) {
                flags[19] = false;
              }
              GameWorld.triggerFired[s] = true;
              GameWorld.triggerActorIndex = s1;
              break;
            }
          }
        }
      }
      return;
    }
  }

  private static final void drawTransition(Graphics graphics) {
    if (selectedIndex >= 0) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 240);
      // Bar height is eight pixels per unit. At 6 the bars are 48 pixels each with a 144-pixel
      // clip between them. At 16 they are 128 pixels each, overlap, and black out the whole
      // 240-pixel screen.
      int i = 8 * (barHeight > 16 ? 32 - barHeight : barHeight);
      graphics.fillRect(0, 0, 320, i);
      graphics.fillRect(0, 240 - i, 320, i);
      drawBackground(graphics);
      drawText(graphics, getText(60), 0, 230, (byte)4, 4, 320);
      graphics.setClip(0, i, 320, 240 - (i << 1));
      return;
    }
    graphics.setClip(0, 0, 320, 195);
  }

  /**
   * 255 in script data stands for the actor that set the trigger off.
   */
  private static final int resolveIndex(int i) {
    if (i == 255) return GameWorld.triggerActorIndex;
    return i;
  }

  /**
   * z selects final mode, used when a script ends after a skip. Commands then set their end result
   * at once instead of starting movement, messages or effects.
   */
  private static final void applyAction(Actor lf, boolean z) {
    switch (lf.commandData[0]) {
      case 0: { //move to postion and animate
        Actor lf1;
        if ((lf1 = GameWorld.actors[resolveIndex(lf.commandData[2])]) != null) {
          if (z) {
            lf1.sprite.x = GameWorld.pathX[selectedIndex][lf.commandData[9]];
            lf1.sprite.y = GameWorld.pathY[selectedIndex][lf.commandData[9]];
            // Type 0 frames start at 0, 24 or 48 by variant. Other types use 0 as base.
            int i = lf1.type == 0
                ? (lf1.variant == 0
                ? 0
                : (lf1.variant == 1
                ? 24
                : (lf1.variant == 2
                ? 48
                : 0)))
                : 0;
            lf1.sprite.setFrame(i, 0);
            return;
          }
          lf1.scripted = true;
          // The path covers commandData[8] to [9] inclusive, so 3 and 7 give five points. The
          // arrays are reused when already long enough.
          lf1.pathLength = (short)(lf.commandData[9] - lf.commandData[8] + 1);
          if (lf1.pathX == null || lf1.pathX.length < lf.commandData[9] - lf.commandData[8] + 1) {
            lf1.pathX = new short[lf.commandData[9] - lf.commandData[8] + 1];
            lf1.pathY = new short[lf.commandData[9] - lf.commandData[8] + 1];
          }
          for (short s = lf.commandData[8]; s <= lf.commandData[9]; s++) {
            lf1.pathX[s - lf.commandData[8]] = GameWorld.pathX[selectedIndex][s];
            lf1.pathY[s - lf.commandData[8]] = GameWorld.pathY[selectedIndex][s];
          }
          lf1.pathStep = 0;
          lf1.headTo(lf1.pathX[0], lf1.pathY[0]);
          return;
        }
        return;
      }
      case 1: { //face another actor
        Actor lf1 = GameWorld.actors[lf.commandData[2]];
        Actor lf2 = GameWorld.actors[lf.commandData[3]];
        if (lf1 == null || lf2 == null || z) return;
        lf1.scripted = true;
        byte a = Actor.directionOf(lf2.sprite.x - lf1.sprite.x, lf2.sprite.y - lf1.sprite.y, false);
        if (lf1.direction != a) {
          lf1.direction = a;
          lf1.sprite.setFrame(lf1.direction + lf1.directionBase, 0);
        }
        lf1.setState((byte)2);
        return;
      }
      case 2: //show message function
        if (!z) {
          showMessage(lf.commandData[4], lf.commandData[2]);
          // Once message 83 has been shown, flags[25] stays set and flags[26] follows it. Both
          // modes set the flags, so a skipped script leaves them as a played one would.
          if (lf.commandData[4] == 83) {
            flags[25] = true;
            flags[26] = true;
            return;
          }
          if (flags[25]) {
            flags[26] = true;
            return;
          }
          flags[26] = false;
          return;
        }
        if (lf.commandData[4] == 83) {
          flags[25] = true;
          flags[26] = true;
          return;
        }
        if (flags[25]) {
          flags[26] = true;
          return;
        }
        flags[26] = false;
        return;
      case 3: //no action
        return;
      case 4:
        setupLineStep(GameWorld.pathX[selectedIndex][lf.commandData[9]], GameWorld.pathY[selectedIndex][lf.commandData[9]]);
        return;
      case 5: {
        Actor lf1;
        if ((lf1 = GameWorld.actors[lf.commandData[2]]) != null) {
          if (lf1.type == 14 && lf1.variant == 0) {
            if (z) {
              lf1.expired = true;
              return;
            }
            lf1.scripted = true;
            lf1.sprite.setFrame(3, 0);
            lf1.sprite.looping = false;
            return;
          }
          return;
        }
        return;
      }
      case 6: { //freeze
        int h = resolveIndex(lf.commandData[2]);
        Actor lf1;
        if ((lf1 = GameWorld.actors[h]) != null) {
          // A frozen actor leaves its slot, so the update loop passes it by. Case 7 puts it back
          // only in the slot matching its actorIndex.
          GameWorld.frozenActors[GameWorld.frozenCount++] = lf1;
          GameWorld.actors[h] = null;
          dirtyFlag = 0;
          return;
        }
        return;
      }
      case 7: //unfreeze
        for (int i = 0; i < GameWorld.frozenCount; i++) {
          Actor lf1;
          if ((lf1 = GameWorld.frozenActors[i]) != null && lf1.actorIndex == lf.commandData[2]) {
            lf1.scripted = true;
            GameWorld.actors[lf.commandData[2]] = lf1;
            GameWorld.frozenActors[i] = null;
            return;
          }
        }
        return;
      case 8: { //move to postion and face direction
        Actor lf1;
        if ((lf1 = GameWorld.actors[resolveIndex(lf.commandData[2])]) != null) {
          lf1.sprite.x = GameWorld.pathX[selectedIndex][lf.commandData[9]];
          lf1.sprite.y = GameWorld.pathY[selectedIndex][lf.commandData[9]];
          int i = lf1.type == 0
              ? (lf1.variant == 0
              ? 0
              : (lf1.variant == 1
              ? 24
              : (lf1.variant == 2
              ? 48
              : 0)))
              : 0;
          // Masking keeps the direction inside the eight entries of directionOffsets.
          lf1.direction = (byte)(lf.commandData[10] & 7);
          lf1.sprite.setFrame(i + lf1.direction, 0);
          lf1.setState((byte)0);
          return;
        }
        return;
      }
      case 9: //spawn animation
        if (!z) {
          byte b1;
          // Slots 13 to 20 of sprites hold spawn effects, and a negative timer marks a free one.
          // With all eight busy, nothing is spawned.
          for (b1 = 13; b1 < 21 && sprites[b1].slotIndex >= 0; b1++) {

          }
          if (b1 < 21) {
            sprites[b1].slotIndex = 255;
            sprites[b1].setPosition(GameWorld.pathX[selectedIndex][lf.commandData[9]], GameWorld.pathY[selectedIndex][lf.commandData[9]]);
            sprites[b1].sprite.frameId = Controller.animFrames[7][0][0];
            return;
          }
        }
        return;
      case 10: //select another unit function
        // 255 clears the selection instead of naming a unit.
        selectUnit(lf.commandData[2] == 255 ? (short)-1 : lf.commandData[2]);
        focusSelected();
        return;
      default:
        return;
    }
  }

  /**
   * Only a variant 3 player gets the four turrets.
   */
  private static final void initTurrets() {
    if (GameWorld.actors[playerIndex].variant != 3) return;
    effectSprites = new Actor[4];
    spawnTimes = new int[4];
    rowOffsets = new int[4];
    for (int i = 0; i < 4; i++) {
      effectSprites[i] = new Actor(8, 0, 9, 0, (byte)27, 0, 0);
    }
    // Turret positions are offsets from the player, x in spawnTimes and y in rowOffsets. A player
    // at (100, 5000) puts the first at (20, 4190).
    spawnTimes[0] = -80;
    rowOffsets[0] = -810;
    spawnTimes[1] = 30;
    rowOffsets[1] = -1800;
    spawnTimes[2] = 0;
    rowOffsets[2] = -3100;
    spawnTimes[3] = 58;
    rowOffsets[3] = -4000;
    for (int i = 0; i < 4; i++) {
      spawnTimes[i] += GameWorld.actors[playerIndex].sprite.x;
      rowOffsets[i] += GameWorld.actors[playerIndex].sprite.y;
    }
  }

  private static final void updateTurrets() {
    for (int i = 0; i < 4; i++) {
      if (effectSprites != null && effectSprites[i] != null && GameWorld.actors[playerIndex] != null) {
        effectSprites[i].setPosition(spawnTimes[i], rowOffsets[i]);
        // Each turret moves one pixel down per frame.
        rowOffsets[i]++;
      }
    }
  }

  private static final void handleDefeat() {
    // With alarmState set and a type 7 actor present, only its sound plays and the defeat
    // countdown does not start.
    if (alarmState != 0) {
      for (int i = 0; i < GameWorld.actors.length; i++) {
        Actor lf;
        if ((lf = GameWorld.actors[i]) != null && lf.type == 7) {
          playSound(lf.variant);
          return;
        }
      }
    }
    actionTimer = 5;
    dialogIndex = 2;
  }

  private static final boolean checkPause() {
    if ((pressedKeys & 64) != 0) {
      resumeGame();
      enterMenu(14, 0);
      delayTimer = 25;
      return true;
    }
    return false;
  }

  private static final boolean checkPauseMenu() {
    if ((pressedKeys & 256) != 0) {
      refreshView();
      enterMenu(10, 0);
      // flags[21] is kept in flags[22] before it is cleared for the menu.
      flags[22] = flags[21];
      setFlag21(false);
      flags[1] = true;
      flags[11] = true;
      delayTimer = 25;
      // flags[19] overrides state 0 and picks text set 1.
      if (screenState == 0 && !flags[19]) {
        loadMenuText(0, true);
      } else if (screenState == 4 || flags[19] || screenState == 2) {
        loadMenuText(1, true);
      } else if (screenState == 3) {
        loadMenuText(2, true);
      } else if (screenState == 1) {
        loadMenuText(4, true);
      }
      return true;
    }
    return false;
  }

  /**
   * One frame of play. The player slot must hold an actor.
   */
  private static final void stepGame(Graphics graphics) {
    Actor lf = GameWorld.actors[playerIndex];
    if ((pressedKeys & 131072) != 0 && screenState == 0 && lf.variant == 1 && lf.state != 12 && selectedIndex < 0) {
      if (lf.savedAtGun) {
        lf.savedAtGun = false;
      }
      flags[20] = !flags[20];
      if (flags[20]) {
        ammoCount = 0;
        lf.anchorAt(lf.sprite.x, lf.sprite.y);
      } else {
        flags[19] = false;
        // The sprite is placed 16 pixels ahead in the facing direction: facing right (entry 2)
        // adds 16 to x and 0 to y.
        playerSprite.setPosition(lf.sprite.x + (directionOffsets[lf.direction][0] << 4), lf.sprite.y + (directionOffsets[lf.direction][1] << 4));
        setupLineStep(playerSprite.sprite.x, playerSprite.sprite.y);
        flags[14] = true;
        playerSprite.sprite.setFrame(0, 0);
      }
      refreshView();
    }
    if (actionTimer > 0) {
      refreshView();
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      updateSelection();
    }
    // A pause returns before anything is drawn or updated. The script step above has already run
    // by then.
    if (checkPause()) { return; }
    if (checkPauseMenu()) { return; }
    if (screenState == 1) {
      unlocked[1] = false;
      handleInput();
      if (flags[21] && GameWorld.actors[0] != null && GameWorld.actors[0].cooldown == 0) {
        GameWorld.actors[0].cooldown = 3;
        playerSprite.cycleFrames((byte)0, (byte)5, (byte)4);
        unlocked[1] = true;
        playTrack(11, false);
      }
      lastAction = activeCount2;
      activeCount2 = 0;
    }
    drawWorld(graphics);
    // At four or more in hitCount2, actor updates, timers and the frame draw are skipped.
    if (hitCount2 >= 4) { return; }
    for (int i = 0; i < spriteCount; i++) {
      if (GameWorld.actors[i] != null) {
        if (!GameWorld.actors[i].waiting) {
          if (screenState == 1) {
            GameWorld.actors[i].updateRunner();
          } else {
            GameWorld.actors[i].update();
          }
        } else {
          GameWorld.actors[i].updateWaiting();
        }
        // In state 3 a type 0 variant 3 actor is handled on expiry only until flags[16] is set.
        // Its first handling sets the flag, and it is never released there, so it keeps its slot.
        if (GameWorld.actors[i].expired && (screenState != 3 || !flags[16] || GameWorld.actors[i].type != 0 || GameWorld.actors[i].variant != 3) || GameWorld.actors[i].status == 11) {
          if (screenState == 3 && GameWorld.actors[i].type == 0 && GameWorld.actors[i].variant == 3) {
            flags[16] = true;
          }
          if (screenState != 1) {
            GameWorld.actors[i].onRemoved();
          }
          if (screenState == 0 && GameWorld.actors[i].drivenSlot >= 0) {
            GameWorld.drivenActors[GameWorld.actors[i].drivenSlot] = null;
          }
          handleItemPickup(GameWorld.actors[i]);
          if (screenState == 3 && GameWorld.actors[i].type == 13) {
            GameWorld.actors[i].reset();
          } else if (GameWorld.actors[i].type == 2 && GameWorld.actors[i].variant == 4 && GameWorld.actors[i].lives > 0) {
            GameWorld.actors[i].expired = false;
            GameWorld.actors[i].waiting = true;
            GameWorld.actors[i].waitStart = System.currentTimeMillis();
          } else if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].variant != 3 || screenState != 3) {
            // A type 0 actor with status 11 that has not expired keeps its slot.
            if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].status != 11 || GameWorld.actors[i].expired) {
              GameWorld.actors[i].release(false);
              GameWorld.actors[i] = null;
              dirtyFlag = 0;
            }
          }
        }
      }
    }
    // The dialogIndex test starts dialog 4 only once, so deathCount rises once rather than every
    // frame after 1800.
    if (screenState == 4 && elapsedTime >= 1800L && dialogIndex != 2 && dialogIndex != 4) {
      dialogIndex = 4;
      actionTimer = 5;
      deathCount++;
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      for (int i = 0; i < 9; i++) {
        if (Actor.cooldowns[i] > 0) {
          Actor.cooldowns[i]--;
        }
      }
    }
    if (screenState == 0) {
      for (int i = 0; i < GameWorld.drivenCount; i++) {
        if (GameWorld.drivenActors[i] != null) {
          GameWorld.drivenActors[i].update();
        }
      }
      for (int i = 0; i < spriteCount; i++) {
        if (keyRepeat[0] == i) {
          keyRepeat[0] = -1;
        }
      }
      for (int i = 1; i < 7; i++) {
        unlocked[i] = false;
      }
      if (selectedIndex < 0 && Actor.attackCooldown > 0) {
        Actor.attackCooldown--;
      }
    }
    if (screenState == 4) {
      unlocked[2] = false;
    }
    if (screenState == 0 || screenState == 4) {
      if (selectedIndex < 0) {
        handlePlayInput();
      }
    } else if (screenState == 1 && cursorIndex2 == 30 && actionTimer == 0) {
      dialogIndex = 2;
      actionTimer = 5;
    }
    tickAnimations();
    updateCamera();
    // Copied after the camera and timer updates so the world uses this frame's scroll.
    GameWorld.cameraX = scrollX;
    GameWorld.cameraY = scrollY;
    if (screenState == 0 || screenState == 3) {
      updateTurrets();
    }
    drawFrame(graphics, screenState == 0);
  }

	// ==================================================
	// INTERNAL METHODS
	// ==================================================

	private static final void tickAnimations()
	{
		for (int i = 0; i < 25; i++)
		{
			if (sprites[i] == null)
			{
				continue;
			}

			// A finished animation goes back to frame 0 and is marked idle with lastAction -1.
			if (sprites[i].sprite.isDone())
			{
				sprites[i].sprite.frame = 0;
				sprites[i].slotIndex = -1;
			}

			if (sprites[i].slotIndex >= 0)
			{
				if (sprites[i].variant == 7)
				{
					// Kind 7 jumps back by 160 by 120 at frame 0, then steps 40 by 30 per frame,
					// so after four frames it is back at its start.
					if (sprites[i].sprite.frame == 0)
					{
						sprites[i].sprite.x -= 160;
						sprites[i].sprite.y -= 120;
					}
					else
					{
						sprites[i].sprite.x += 40;
						sprites[i].sprite.y += 30;
					}
				}
				sprites[i].sprite.update();
			}
		}
	}
	
	private static final void drawFrame(Graphics g, boolean done1stFold)
	{
		stage.drawLayer(g, true);

		drawBadge(g, (byte) 0);

		drawHud2(g);

		// Target the last active unit in unitOrder, or -1 when none is active.
		if (((screenState == 3) && (unitCount == 1)) || (screenState == 1))
		{
			playerSprite.targetIndex = -1;
			for (int i = activeIndex - 1; i >= 0; i--)
			{
				if (GameWorld.actors[activeIndices[i]].isActive())
				{
					playerSprite.targetIndex = activeIndices[i];
					break;
				}
			}
		}

		stage.drawLayer(g, false);

		if ((screenState == 0) && ((keyState & 0x20000) != 0))
		{
			updateScore();
		}

		drawBadge(g, (byte) 2);

		drawOverlay(g, done1stFold);

		if (screenState == 0)
		{
			for (int i = 0; i < GameWorld.healthBarCount; i++)
			{
				// Animation ids 83 to 88 get no status drawing.
				if (GameWorld.actors[GameWorld.healthBarIndices[i]] != null)
					if ((GameWorld.actors[GameWorld.healthBarIndices[i]].sprite.frameId < 83) || (GameWorld.actors[GameWorld.healthBarIndices[i]].sprite.frameId > 88))
						GameWorld.actors[GameWorld.healthBarIndices[i]].drawHealthBar(g);
			}
		}

		if (bufferGroupA[alarmState] == 1)
		{
			if (idleTicks < 5)
			{
				idleTicks++;
			}
			else
			{
				// Restart the counter at -500 to -999, so it climbs back to 5 only after 505 to
				// 1004 frames.
				idleTicks = -(500 + Math.abs(random.nextInt() % 500));
			}
			drawWaves(g, false);
		}
		else if (bufferGroupA[alarmState] == 2)
		{
			drawParticles(g);
		}

		if ((screenState == 0) || (screenState == 3) || (screenState == 4))
		{
			drawTransition(g);
		}

		if ((screenState != 0) && (screenState != 4))
		{
			if (screenState == 1)
			{
				playerSprite.draw(g);

				drawBonusItems(g);
			}
			else if (screenState == 3)
			{
				playerSprite.draw(g);
			}
			else if (screenState == 6)
			{
				if (selectedIndex >= 0)
				{
					g.setColor(0x0);
					// The default bar height of 16 gives a 128-pixel strip.
					g.fillRect(0, 0, 320, (barHeight << 3));
				}
			}
		}
		else
		{
			if (flags[19])
			{
				updateScore();
			}

			if ((selectedIndex < 0) && !(flags[19]))
			{
				playerSprite.draw(g);
			}
			drawHealth(g);
		}

		drawHud(g);
	}
	
	// ==================================================
	
	private static final void advancePhase(boolean transitionOnly)
	{
		if (dialogIndex != 4)
		{
			// Copy this phase's bonuses and money into enemyHp before they are zeroed. Index 5
			// holds the money, and the code below reads it for the coin score.
			enemyHp[5] = moneyCount;

			for (int i = 0; i < 5; i++)
				enemyHp[i] = bonuses[i];

			moneyCount = 0;

			for (int i = 0; i < bonuses.length; i++)
				bonuses[i] = 0;

			if (saveData[5] == 1)
			{
				alarmState++;

				// saveData[7] keeps one more than the highest level reached.
				if (alarmState > saveData[7] - 1)
					saveData[7] = (byte) (alarmState + 1);

				// A value of 7 is one past the last entry of the seven-entry tables, so it is
				// handled here before g_arrIDs_2 is indexed below.
				if (alarmState == 7)
				{
					alarmState = -1;
					saveData[7] = 0x7;
					screenState = 0x0;
				}
				else
				{
					saveData[8] = bufferGroupB[alarmState];
				}

				// saveData[9] grows by at most one per phase.
				if (alarmState > saveData[9] - 1)
					saveData[9]++;

				saveData[3] = alarmState;
			}

			if (saveData[5] == 1)
			{
				currentScore += enemyHp[5];

				if ((dialogIndex == 2) && (deathCount == 0))
				{
					if (alarmState != 1)
						saveData[10]++;

					// Set only for dialogIndex 2 with no deaths outside level 1.
					flags[15] = alarmState != 1;
				}
				else
				{
					flags[15] = false;
				}
			}

			// Persist only after all the counters above have been updated.
			syncRecordStore(true, false);
		}

		if (transitionOnly)
		{
			screenState = 7;
			hitCount2 = 4;
		}
		else
		{
			handleMenuInput();
		}
	}
	
	// ==================================================
	private static final void drawWorld(Graphics g)
	{
		switch (dialogIndex)
		{
		case 2:
		case 4:
		case 8:
			
			// The result runs only on the frame the timer reaches zero, which is five frames after
			// it is set to 5.
			actionTimer--;
			
			if (actionTimer == 0)
			{
				if (dialogIndex != 4)
				{
					elapsedMillis += System.currentTimeMillis() - lastFrameMillis;
					
					int val;
					
					// time bonus for finishing within 600 seconds
					if ((val = 600 - (int) (elapsedMillis / 1000)) > 0)
					{
						moneyCount += val;
					}
					
					for (int i = 0; i < unitCount; i++)
					{
						if (GameWorld.actors[i] != null)
						{
							// Each surviving unit adds its hit points plus 100.
							moneyCount += GameWorld.actors[i].health + 100;
						}
					}
					
					if (dialogIndex == 2)
					{
						moneyCount += 500;
					}
				}
				
				if ((alarmState < 6) && (saveData[5] == 1))
				{
					drawPanel(g, false);
				}
				else
				{
					advancePhase(false);
				}
				return;
			}
			break;
			
		default:
			break;
		}
	}
	
	private static final void drawPanel(Graphics g, boolean a_quick)
	{
		if (!a_quick)
		{
			// The text id rises by 2 per level, plus 1 after a death, minus 1 past level 0. For
			// example, level 3 with dialogIndex 2 gives 179 + 6 + 0 - 1 = 184.
			introTimer = 0xB3 +
					(alarmState * 2) +
					(dialogIndex == 4 ? 1 : 0) -
					(alarmState == 0 ? 0 : 1);
		}
		
		messageCounter = 0;
		frameCounter2 = 0;
		dialogLines = 0;

		flags[18] = true;

		// Ids from 0xCC upward have no text.
		if (introTimer >= 0xCC)
		{
			messageText = "";
		}
		else
		{
			messageText = wrapText(g, getText(introTimer), 38, (byte) 4, 316);
		}
		
		currentLine = "";
		cursorRow = 2;
		frameCount = 0xB5;
		savedRow = cursorRow;
		
		scrollY = 0;
		scrollX = 0;
		
		stopAllPlayers();
		
		if (!a_quick)
		{
			advancePhase(true);
			loadMenuImages();
		}
	}
	
	// ==================================================
	public static final void playSound(int sound)
	{
		scrollPos = 0;
		flags[11] = true;
		
		if (sound == 2)
		{
			hitCount2 = 5;
			saveData[8] = 3;
		}
		else if (sound == 4)
		{
			// This option acts only while no result countdown is running.
			if (actionTimer == 0)
			{
				if (alarmState == 0)
				{
					actionTimer = 5;
					dialogIndex = 2;
				}
				else
				{
					hitCount2 = 5;
					saveData[8] = 0;
				}
			}
		}
		else
		{
			if (sound == 0)
			{
				hitCount2 = 7;
				saveData[8] = 1;
			}
			else if (sound == 1)
			{
				hitCount2 = 7;
				saveData[8] = 2;
				flags[4] = true;
			}
			else if (sound == 6)
			{
				hitCount2 = 5;
				saveData[8] = 4;
			}
			else if (sound == 3)
			{
				initNewGame();
			}
		}
	}
	
	// ==================================================
	private static final void drawMinimap(Graphics g)
	{
		if (checkPause() || checkPauseMenu())
		{
			return;
		}

		unlocked[1] = false;

		handleInput();

		// cursorIndex2 reaching spriteCount - 1 means every waiting actor has finished. A missing
		// actor 0 counts as a loss and adds a death.
		if (((cursorIndex2 == spriteCount - 1) || (GameWorld.actors[0] == null)) && (actionTimer == 0))
		{
			if (GameWorld.actors[0] == null)
			{
				dialogIndex = 4;
				deathCount++;
			}
			else
			{
				dialogIndex = 2;
			}

			actionTimer = 5;
		}

		drawWorld(g);

		// activate one waiting actor whose slot is free
		if ((activeCount2 < 3) && (GameWorld.actors != null))
		{
			// At most one waiting actor is activated per frame; setting i to spriteCount ends the
			// loop. No more than three are active at once.
			for (int i = 1; i < spriteCount; i++)
			{
				if (GameWorld.actors[i] != null)
				{
					// A true entry means the slot given by lastAction is free. Taking it marks the
					// slot busy until the actor finishes.
					if (collided[GameWorld.actors[i].slotIndex] == true)
					{
						collided[GameWorld.actors[i].slotIndex] = false;
						GameWorld.actors[i].lifetime = 80;
						GameWorld.actors[i].delay = 20;
						GameWorld.actors[i].active = true;
						activeCount2++;
						i = spriteCount;
					}
				}
			}
		}

		if (hitCount2 >= 4)
		{
			return;
		}
		
		if (GameWorld.actors == null)
		{
			stage.drawLayer(g, true);
			stage.drawLayer(g, false);
			return;
		}

		int level;
		
		for (int i = 0; i < spriteCount; i++)
		{
			if (GameWorld.actors[i] != null)
			{
				level = 1;

				// Actor 0 is always updated. The others are skipped while delayed or inactive.
				if (GameWorld.actors[i].delay > 0)
				{
					GameWorld.actors[i].delay--;

					if (i != 0)
					{
						level = 0;
					}
				}

				if ((GameWorld.actors[i].active == false) && (i != 0))
				{
					level = 0;
				}

				if (level == 0)
				{
					continue;
				}
				
				// Finished actors of type 2 or 5 hand their slot and active count back. The actor
				// is released before its array entry is cleared.
				if ((GameWorld.actors[i].expired == true) && (GameWorld.actors[i].delay == 0))
				{
					if ((GameWorld.actors[i].type == 2) || (GameWorld.actors[i].type == 5))
					{
						activeCount2--;
						cursorIndex2++;
						collided[GameWorld.actors[i].slotIndex] = true;
					}

					GameWorld.actors[i].release(false);
					GameWorld.actors[i] = null;
				}
				else
				{
					GameWorld.actors[i].update();
				}
			}
		}

		stage.drawLayer(g, true);

		for (int i = 1; i < spriteCount; i++)
		{
			if ((GameWorld.actors[i] != null) && (GameWorld.actors[i].active == true))
			{
				// slot index -> row and column of a three-column grid
				menuCursor = 0;
				column = (byte) GameWorld.actors[i].slotIndex;

				// Split the slot index into a three-column grid: slot 7 gives column 1, row 2.
				// clipToSprite reads these fields, so they must be set before it is called.
				while (column >= 3)
				{
					column -= 3;
					menuCursor++;
				}

				if ((GameWorld.actors[i].sprite.frameId >= 83) || ((GameWorld.actors[i].delay > 0) && (GameWorld.actors[i].type == 5)))
				{
					clipToSprite(g, (byte) GameWorld.actors[i].slotIndex, true);
					GameWorld.actors[i].draw(g);
				}
				else if (GameWorld.actors[i].expired == false)
				{
					clipToSprite(g, (byte) GameWorld.actors[i].slotIndex, false);
					GameWorld.actors[i].draw(g);
				}
			}
		}

		stage.drawLayer(g, false);

		// Restore the full play-area clip after the per-slot clips above.
		g.setClip(0, 0, 320, 195);

		playerSprite.draw(g);

		drawHud(g);
	}
	
	// ==================================================
	private static final void clipToSprite(Graphics g, byte index, boolean isSkill)
	{
		g.setClip(0, 0, 320, 195);
		g.setColor(0x0);

		int width = 0;
		int size = 0;
		
		if (isSkill == true)
		{
			width = 8;
			size = 32;
		}
		else
		{
			width = 16;
			size = 32;
		}
		
		// Blank the slot with black, then clip to the same box. A skill slot is 16 pixels wide,
		// any other is 32, and both are 32 tall, ending at the row's Y.
		g.fillRect(columnX[column] - width, yPosition(column, menuCursor) - size, width << 1, size);
		g.setClip(columnX[column] - width, yPosition(column, menuCursor) - size, width << 1, size);
	}

	// ==================================================
	
	private static final short yPosition(short column, short row)
	{
		// Only the row decides the Y position; the column is ignored.
		return columnY[row];
	}

	// ==================================================
	
	private static final void drawBonusItems(Graphics g)
	{
		if (buttonOk == null)
		{
			buttonOk = new Actor(0xA, 0xC9, 15, 0, (byte) 0x2A, 0, 0);
		}

		if (buttonCancel == null)
		{
			buttonCancel = new Actor(0xA, 0xCA, 16, 0, (byte) 0x2B, 0, 0);
		}

		g.setClip(0, 0, 320, 240);
		buttonOk.setPosition(scrollX, 0);
		buttonOk.sprite.setFrame(0, 0);
		buttonOk.draw(g);

		buttonOk.setPosition(scrollX, 0xA1);
		buttonOk.sprite.setFrame(0, 1);
		buttonOk.draw(g);

		g.setClip(0, 0, 320, 240);
		buttonOk.setPosition(scrollX, 0);
		buttonOk.sprite.setFrame(0, 2);
		buttonOk.draw(g);

		buttonOk.setPosition(scrollX, 0xA1);
		buttonOk.sprite.setFrame(0, 3);
		buttonOk.draw(g);

		flags[23] = false;

		// flags[23] is set when the scroll is within 40 pixels of either end.
		if (scrollX < 0x28)
		{
			buttonOk.setPosition(0, 0);
			buttonOk.sprite.setFrame(1, 0);
			buttonOk.draw(g);
			flags[23] = true;
		}
		else if (scrollX > (GameWorld.maxScrollX - 0x28))
		{
			buttonOk.setPosition(GameWorld.maxScrollX, 0);
			buttonOk.sprite.setFrame(2, 0);
			buttonOk.draw(g);
			flags[23] = true;
		}

		// 0x50 + 0x50 * 2 is 240 pixels right of the scroll position.
		buttonCancel.setPosition(scrollX + 0x50 + (0x50 * 2), 0xA1);
		buttonCancel.draw(g);
		buttonCancel.sprite.update();
	}
	
	// ==================================================
	
	private static final void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, 240);
		// Drawing color goes back to black for later calls.
		g.setColor(0, 0, 0);
	}

	// ==================================================
	private static final void runStartupStep(Graphics g)
	{
		switch (scrollPos)
		{
		case 0:
			loadGameCode();
			lastStorageKey = "AAAA";
			saveData[3] = -1;
			saveData[9] = 1;
			saveData[12] = 100;
			saveData[7] = 1;
			syncRecordStore(false, false);
			break;
		case 1:
			loadImage(4);
			break;
		case 2:
			loadImage(5);
			break;
		case 3:
			loadTables();
			cursor = new Controller(0);
			cursor.configure(27);
			cursor.image = 2;
			cursor.visible = true;
			break;
		case 4:
			titleSprite = new Actor(0x11, 0, 0x1f, 0, (byte) 0x2d, 0, 0);
			clearTables();
			break;
		case 5:
			charWidths = loadResource("/fs");
			
			glyphWidthLarge = loadResource("/fss");
			loadImage(25);
			break;
		case 6:
			tileData = loadResource("/fb");
			break;
		case 7:
			// running offsets from the width tables
			enemyX = new short[charWidths.length];

			// Running offsets: widths {3, 5, 4} give offsets {0, 3, 8}. The last width is never
			// needed.
			for (int i = 1; i < charWidths.length; i++)
			{
				enemyX[i] = (short) (enemyX[i - 1] + charWidths[i - 1]);
			}

			effectIds = new short[glyphWidthLarge.length];

			for (int i = 1; i < glyphWidthLarge.length; i++)
			{
				effectIds[i] = (short) (effectIds[i - 1] + glyphWidthLarge[i - 1]);
			}
			break;
		case 8:
		case 9:
		case 10:
			loadSounds(scrollPos - 8);
			break;
		case 11:
			enemyY = new short[tileData.length];

			for (int i = 1; i < tileData.length; i++)
			{
				enemyY[i] = (short) (enemyY[i - 1] + tileData[i - 1]);
			}
			break;
		case 12:
			// character code -> glyph index
			charIndex = new byte[256];

			for (int i = 0; i < charIndex.length; i++)
			{
				// 0xff marks characters that have no glyph.
				charIndex[i] = (byte) 0xff;
			}

			// Digits map to 0 to 9 and lowercase letters to 10 to 35. Uppercase letters stay
			// unmapped.
			for (int i = 0x30; i < 0x3a; i++)
			{
				charIndex[i] = (byte) (i - 0x30);
			}

			for (int i = 0x61; i <= 0x7a; i++)
			{
				charIndex[i] = (byte) ((i - 0x61) + 10);
			}

			// Punctuation and accented characters follow from index 36 in this fixed order.
			charIndex[0x2f] = (byte) (10 + 26);
			charIndex[0x21] = (byte) ((10 + 26) + 1);
			charIndex[0x3a] = (byte) ((10 + 26) + 2);
			charIndex[0x3f] = (byte) ((10 + 26) + 3);
			charIndex[0x2e] = (byte) ((10 + 26) + 4);
			charIndex[0x2d] = (byte) ((10 + 26) + 5);
			charIndex[0x27] = (byte) ((10 + 26) + 6);
			charIndex[0xea] = (byte) ((10 + 26) + 7);
			charIndex[0xe9] = (byte) ((10 + 26) + 8);
			charIndex[0xe8] = (byte) ((10 + 26) + 9);
			charIndex[0xe7] = (byte) ((10 + 26) + 10);
			charIndex[0xf6] = (byte) ((10 + 26) + 11);
			charIndex[0x22] = (byte) ((10 + 26) + 12);
			charIndex[0xe0] = (byte) ((10 + 26) + 13);
			charIndex[0x2c] = (byte) ((10 + 26) + 14);
			charIndex[0xfa] = (byte) ((10 + 26) + 15);
			charIndex[0xf1] = (byte) ((10 + 26) + 16);
			charIndex[0xe2] = (byte) ((10 + 26) + 17);
			charIndex[0xf3] = (byte) ((10 + 26) + 18);
			charIndex[0xaa] = (byte) ((10 + 26) + 19);
			charIndex[0xa1] = (byte) ((10 + 26) + 20);
			charIndex[0xed] = (byte) ((10 + 26) + 21);
			charIndex[0xf2] = (byte) ((10 + 26) + 22);
			charIndex[0xe4] = (byte) ((10 + 26) + 23);
			charIndex[0xfc] = (byte) ((10 + 26) + 24);
			charIndex[0xec] = (byte) ((10 + 26) + 25);
			charIndex[0xf9] = (byte) ((10 + 26) + 26);
			charIndex[0xbf] = (byte) ((10 + 26) + 27);
			charIndex[0xf4] = (byte) ((10 + 26) + 28);
			charIndex[0xdf] = (byte) ((10 + 26) + 29);
			charIndex[0x9c] = (byte) ((10 + 26) + 30);
			charIndex[0xe1] = (byte) ((10 + 26) + 31);
			charIndex[0x23] = (byte) ((10 + 26) + 32);
			charIndex[0x2a] = (byte) ((10 + 26) + 33);
			charIndex[0x2b] = (byte) ((10 + 26) + 34);
			charIndex[0xee] = (byte) ((10 + 26) + 35);
			charIndex[0xa9] = (byte) ((10 + 26) + 36);
			charIndex[0xfb] = (byte) ((10 + 26) + 37);
			break;
		case 13:
			loadTexts(true);
			break;
		case 14:
			// Defaults are built only when saveData[11] is zero.
			boolean val = saveData[11] == 0;

			if (val)
			{
				initData();
			}
			break;
		//--------------------------------------------------
		case 15:
			loadImage(37);
			break;
		case 16:
			break;
		default:
			// Steps from 17 onward are handed on as loading steps starting at 0.
			runLoadingStep(scrollPos - 17);
			break;
		}

		// Each call performs exactly one step and then advances.
		scrollPos++;
	}
	
	// ==================================================
	private static final void runLoadingStep(int index)
	{
		switch (index)
		{
		case 0:

			if (stage != null)
			{
				GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
				stage.render(GameWorld.bufferGraphics, 0, 0);
			}
			
			frameDeltas = new byte[8];
			frameDeltas[0] = -3;
			frameDeltas[1] = 5;
			frameDeltas[2] = -3;
			frameDeltas[3] = 5;
			frameDeltas[4] = -3;
			frameDeltas[5] = 0;
			frameDeltas[6] = 3;
			frameDeltas[7] = 0;
			return;
		//--------------------------------------------------
		case 11:

			if (stage != null)
			{
				setMusicEnabled(false);
				return;
			}
			break;
		//--------------------------------------------------
		case 12:
			
			// Level and screen state are saved here and restored at step 15, after the world has
			// been built from the first flagged level.
			musicVolume = alarmState;
			savedScreenState = screenState;
			
			alarmState = 0;
			screenState = 0;

			// index of the first flagged level
			for (int i = 0; !GameWorld.backdropLevels[i]; i++)
			{
				alarmState++;
			}
			return;
		//--------------------------------------------------
		case 13:
			stage = new GameWorld();
			return;
		//--------------------------------------------------
		case 14:
			return;
		case 15:

			stage.reset();
			
			alarmState = musicVolume;
			screenState = savedScreenState;
			
			GameWorld.ready = false;
			
			scrollX = scrollY = 0;
			scrollIndex = 1;
			savedScreenState = 0;
			break;
		//--------------------------------------------------
		default:

			try
			{
				// Steps with no work only pause, which paces the progress bar.
				Thread.sleep(40);
			} catch (InterruptedException e)
			{
			}
			break;
		}
		
	}
	
	// ==================================================
	
	public static final void gcAndSleep(int time)
	{
		// Collect garbage before pausing so the pause also gives it time.
		System.gc();
		
		try
		{
			Thread.sleep(time);
		}catch (Exception e)
		{
		}
	}

	// ==================================================
	private static final void drawProgressBar(Graphics g)
	{
		if (flags[6])
		{
			drawLoadingBackground(g);
		}

		int y = 217;
		int x = 4;
		
		g.setColor(0x0);
		
		if ((delayTimer == 5) && (menuId != 17))
		{
			// The narrow box and bar are used only outside mode 1 while screen state 5 is current
			// or saved.
			if ((saveData[5] != 1) && ((screenState == 5) || (savedScreenState == 5)))
			{
				g.fillRect(121, 175, 78, 45);
				y = 192;
				x += 121;
			}
			else
			{
				g.fillRect(0, 178, 320, 63);
			}
		}
		else if (menuId == 18)
		{
			if ((screenState == 7) && (delayTimer != 16))
			{
				g.fillRect(0, 178, 320, 62);
			}
			else if (delayTimer == 16)
			{
				y = 220;
				g.fillRect(0, 200, 320, 40);
			}
			else
			{
				g.fillRect(0, 195, 320, 45);
			}
		}
		else if (flags[17])
		{
			y = 224;
			g.fillRect(0, 224, 320, 16);
		}
		else
		{
			g.fillRect(0, 193, 320, 47);
		}

		g.setColor(0xff << 16);
		// drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel wider and
		// taller than the outline to keep its right and bottom edges.
		g.setClip(x, y, 320 - (x << 1) + 1, 11);
		g.drawRect(x, y, 320 - (x << 1), 10);
		// The filled width is scrollPos out of barMax of the inner width. With x = 4 the inner
		// width is 312, so step 5 of 10 fills 156 pixels. barMax must not be zero.
		g.fillRect(x, y, (scrollPos * (320 - (x << 1))) / barMax, 10);

		scrollPos++;
	}

	/**
	 * Each id fills its own slots out of the 25: id 3 takes 0-8 and 22-24, id 2 takes 9-12, id 1
	 * takes 13-20, id 6 takes 21. Id 5 creates nothing.
	 */
	private static final void initSprites(int id) {
		
		if (id == 0) 
		{
			playerSprite=new Actor(10,127,2,3,(byte) 48,100,285);
			
			if(screenState==0 || screenState==4){
				cursorSprite=new Actor(10,200,12,0,(byte) 24,0,0);
			}
			else if (screenState==3) 
			{
				cursorSprite=new Actor(10,200,24,0,(byte) 9,0,0);
				cursorSprite.variant=GameWorld.altTileset[alarmState]?2:0;		
			}			
			
		} 
		else
			if(id==1) 
			{
			for (int idx = 13; idx < 21; idx++)
				sprites[idx]=new Actor(6,1,7,0,(byte) 23,0,0);
			} 
		else if (id == 2) 
		{
			for (int idx = 9; idx < 13; idx++)
				sprites[idx]=new Actor(6,3,7,3,(byte) 23,0,0);
		} 
		else if (id == 3) 
		{
			for (int idx = 5; idx < 9; idx++)
				sprites[idx]=new Actor(6,2,7,1,(byte) 23,0,0);

			for (int idx = 0; idx < 5; idx++)
				sprites[idx] =new Actor(6,0,7,4,(byte) 23,0,0);

			for (int idx = 22; idx < 25; idx++)
				sprites[idx]=new Actor(6,8,7,7,(byte) 23,0,0);
		} 
		else if (id == 4)
		{ 			
			Controller.loadSet(11);
			loadImage(36);
		}
		else if (id == 5) 
		{
			
		}
		else if (id == 6) 
		{
			int idx=21;

			sprites[idx]=new Actor(6,7,8,0,(byte) 26,0,0);

			bossSprite=new Actor(11,0,13,0,(byte) 39,0,0);
		}
	}
	
	private static final void releaseSprites() {
		for (int idx = 0; idx < 25; idx++)
		{
			if (sprites[idx] != null) 
			{
				sprites[idx].release(true);
				sprites[idx] = null;
			}
		}
		if (effectSprites != null) {
		
			// Assumes effectSprites holds four non-null entries whenever it is non-null.
			for(int j=0;j< 4;j++)
			{
				effectSprites[j].release(true);
				effectSprites[j] = null;
			}
			effectSprites=null;
			spawnTimes=null;
			rowOffsets=null;
		}
			
			if (playerSprite != null) {
				playerSprite.release(true);
				playerSprite = null;
			}

			if (cursorSprite != null) {
				cursorSprite.release(true);
				cursorSprite = null;
			}
		
			clearBackdropImage(); 
			clearOverlayImage(); 
		
			if (bossSprite != null) {
				bossSprite.release(true);
				bossSprite = null;
			}
	}

	private static final void loadLevelImages() {
		if (screenState==3) 
		{
			loadImage(48);
			loadImage(8);
			
			loadImage(13);
			loadImage(32);
			loadImage(33);
		} else {
			loadImage(24);
			loadImage(31);
			// health and columnCount take image 31's width and height.
			health = images[31].getWidth();
			columnCount = images[31].getHeight();
		}
	}
	
	/**
	 * Must use the same screenState as loadLevelImages, or the other state's images are left
	 * loaded.
	 */
	private static final void releaseLevelImages(){
		if (screenState==3) 
		{
			images[48]=null;
			images[8]=null;
			
			images[13]=null;
			images[32] =null;
			images[33]=null;
		} 
		else
		{
			images[24]=null;
			images[31] =null;
		}	
	}
	
	private static final void setMusicEnabled(boolean b) {
		
		if(!b && stage!=null && playerSprite!=null && playerSprite.sprite !=null){
	 			// Saves only when disabling with a loaded stage whose ufo sprite has an animation.
	 			syncRecordStore(true,false);
		}
		
		clearReferences();		
		
		// Sets 4, 14, 15, 16, 27 and 31 stay loaded.
		for(int i=0;i<fileOffset;i++)
		{	
		if(i==27) continue;		
			if(i==4 || i==14 || i==31 || i==16 || i==15) continue;		
			Controller.unloadSet(i);
		}
		
		if(stage!=null){
			stage.unload();
			// While flags[7] is set, the stage, sprites and tables survive this unload.
			if(!flags[7]) {GameWorld.clearStatic(); images[stage.imageIndex]=null; stage=null;}
	}
		
		if(!flags[7])
		{
			releaseSprites();
		clearTables();
		entityIds=null;
		activeIndices=null;
		}
		
		disposeButtons();
	
		images[31]=null;
	
	clearWaves();
	}
	
	private static final void releaseLogoImage() {
		images[2]=null;
	}

	private static final void loadMenuImages() {
		loadImage(2);
		loadImage(22); 
		loadImage(21);
	}

	private static final void drawEntities(Graphics g) {
		// flags[24] is set from loading step 0 until step 14, so loading frames show the buffer
		// rendered at step 0 instead of the live stage.
		if(flags[24]){	
		
		g.drawImage(GameWorld.backBuffer,-GameWorld.viewX,-GameWorld.viewY,Graphics.TOP|Graphics.LEFT);
		
		if(screenState==1 && flags[7]){
		drawBonusItems(g);
		}
		
		return;
		}
		else if(hitCount2==3 &&( menuId==5||menuId==6 || menuId==18))
		{
			g.drawImage(images[37],0,0,Graphics.TOP|Graphics.LEFT);	
		}	
		else if (menuId==19 && hitCount2==3) 
		{			
			g.drawImage(images[44],0,0,Graphics.TOP|Graphics.LEFT);
		}
		else if(menuId==17 && hitCount2==3) 
		{
			g.setClip(0,0,320,240);
			
			titleSprite.setPosition(scrollX, scrollY);			
			titleSprite.sprite.setFrame(0, 0);
			titleSprite.draw(g);		
			
			titleSprite.setPosition(scrollX, scrollY+Controller.frameHeight[31][0]);					
			titleSprite.sprite.setFrame(1, 0);
			titleSprite.draw(g);					

			titleSprite.setPosition(scrollX, scrollY);					
			if(shotCount==0)
			{ 				
				titleSprite.sprite.setFrame(2, 0);				
				titleSprite.sprite.looping=true;
				moveDelay=0;
			}

			titleSprite.sprite.setFrame(2, moveDelay);			
			titleSprite.draw(g);	
			titleSprite.sprite.update();
			moveDelay=titleSprite.sprite.frame;

			titleSprite.setPosition(0, Controller.frameHeight[31][2]);					
			if(shotCount==0) 
			{				
				titleSprite.sprite.setFrame(3, 0);
				titleSprite.sprite.looping=true;
				progress=0;
			}

			titleSprite.sprite.setFrame(3, progress);
			titleSprite.draw(g);

			titleSprite.sprite.update();
			progress=titleSprite.sprite.frame;

			shotCount++;
			
			// When animation 2 wraps back to frame 0, the next call restarts both animations 2 and
			// 3 from frame 0, keeping them in step.
			if(moveDelay==0) shotCount=0;
			
			if(pathNodes==null){
			initWaves();
			}	
			drawWaves(g,true);
			
			return;
		}
		else if(!flags[1])
		{
			// Pan the view; on hitting an edge, undo the step and switch to the next direction.
			scrollX+=frameDeltas[scrollIndex];
			scrollY+=frameDeltas[scrollIndex+4]; 
			
			// The view may pan from 0 to mapWidth across and from 0 to mapHeight-45 down.
			if(scrollX<0 || scrollX>(GameWorld.maxScrollX) || scrollY<0 || scrollY>(GameWorld.maxScrollY-45))
			{
				scrollX-=frameDeltas[scrollIndex];
				scrollY-=frameDeltas[scrollIndex+4];
				scrollIndex++;
			}
			// frameDeltas holds four X steps at 0 to 3 and the matching Y steps at 4 to 7, so the
			// direction index wraps after 3.
			if(scrollIndex==4) scrollIndex=0; 
			GameWorld.cameraX=scrollX;
			GameWorld.cameraY=scrollY;
		}
		
			stage.drawLayer(g,true);
			stage.drawLayer(g,false);
			Thread.yield();
			if(!flags[1] && hitCount2==3) drawParticles(g);		
			 if(flags[1] && screenState==1){				
				 drawBonusItems(g); 				
			 }
			Thread.yield();
			short state=alarmState;
			// In menu 16 with delayTimer at 25, the previous alarm state is used. At alarmState 0
			// this gives -1, which the next test handles before indexing bufferGroupA.
			if(menuId==16 && delayTimer==25) {state--;}
			if((flags[1] && (state == -1 || bufferGroupA[state] != 0))){
				
				if(state != -1 && bufferGroupA[state] != 1)
					drawParticles(g);
				else{
					
					if(pathNodes!=null){
						
					drawWaves(g,false);
					return;
					}
				}					
				}
		}

	private static final void drawFrame(Graphics g) {

		fillScreen(g, 0x966496);
		
		 if(menuId!=24 || hitCount2==5 || hitCount2==7)
			drawEntities(g);
			
		 try{
		 // Fixed 20 ms pause per frame; an interrupt only shortens it.
		 Thread.sleep(20);
		 }catch(InterruptedException ie){}
		 
		 if (images[2]==null) 
		 loadMenuImages();
		 
		 // These menus draw a full-screen picture, so the frame and border are skipped.
		 if(hitCount2==3 && (menuId==5 || menuId==6 || menuId==18 || menuId==19 || menuId==17)) return;
		 
		g.setClip(0,0, 320, 240);
		
		drawStripedRect(g, 0, 0, 320, 240);
		
		Thread.yield();		
	
		cursor.x=scrollX;
		cursor.y=scrollY;

		cursor.setFrame(0,0);
		cursor.draw(g,0);
		
		cursor.x=scrollX;
		cursor.y+=Controller.frameHeight[27][0];

		cursor.setFrame(0,1);
		cursor.draw(g,0);	
		
		if(!flags[1] && hitCount2!=5 && hitCount2!=7)
		{
			if(menuId!=24)
			{
				// Each animation frame is shown for two calls: the frame index is brightness/2.
				// With 4 frames, brightness runs 0 to 7 and shows frames 0,0,1,1,2,2,3,3.
				cursor.setFrame(3, brightness++ >> 1);
				if(brightness==Controller.animFrames[27][3].length<<1) brightness=0;
			}
			else  cursor.setFrame(0,0);
		}
		else
		{
				g.setClip(0, 0, 320, 240);
				g.setColor(0x000000);
				// Black bars of 47 px at top and bottom; 193+47 reaches the 240 px screen bottom.
				g.fillRect(0,0,320,47);
				
				g.fillRect(0,193,320, 47);

				cursor.setFrame(0,2);
		}
		// Place the last piece flush with the right edge: 320 minus the width of set 27.
		cursor.x=scrollX+320-Controller.frameWidth[27][0];
		cursor.y=scrollY;
		cursor.draw(g,0);
	}

	/**
	 * Runs one loading step per call, chosen by scrollPos. Step 14 finishes: it resets scrollPos
	 * to 0 and switches hitCount2 to 2.
	 */
	private static final void runStateMachine(Graphics g) {

		switch (scrollPos) 
		{
		case 0:						
						
		if(menuId!=17) 
		  { 
		  GameWorld.bufferGraphics.setClip(0, 0, 320, 240);	
		GameScreen.stage.render(GameWorld.bufferGraphics, 0,0);	
		  }
		
			flags[24]=true; 
			releaseLevelImages();			
			
			screenState = saveData[8];

			if (screenState==3 || screenState==0 || screenState==4)
				loadMenuImages();		
			
			if (flags[4] || hitCount2 == 7) 
			{
				setMusicEnabled(true);
				flags[4] = false;
			}
			
			stopAllPlayers();
			gcAndSleep(300);		
			
			barMax=14;
			
		drawFrame(g);
		break;
					
			case 1:
				
				if(!flags[6]) releaseLogoImage();
				
				if(!flags[7] || hitCount2==7)
				{ 
				
				if(!flags[7] && hitCount2 == 5){
					if (GameWorld.altTileset[(alarmState)]) 
						images[3]=null;
					 else
				      images[29]=null;
				}
				
				if(GameScreen.dataBuffer==null)
					loadTables();
				 
				if(dialogSprite==null)
					dialogSprite=new Actor(11,0,14,0,(byte) 40,0,0);
				}
				
				gcAndSleep(300);
				break;	
			
		case 2:
			initSprites(0);				
			break;
		case 3:
			initSprites(1);
			break;
		case 4:
			initSprites(2);
			break;
		case 5:		
			initSprites(3);
			break;
		case 6: 
			initSprites(4);
			break;
		case 7:
			initSprites(5);	
			break;
		case 8:
			initSprites(6);
			break;
		case 9:
			if(!flags[7]) 
			{
				GameScreen.stage=new GameWorld(); 
			GameScreen.stage.findSection();
			}
			
			 GameWorld.ready=false;
			break;
				
		case 10:
					if(hitCount2==7)
					{	
						stage.resume();
						initScreen();
					}
					else
					stage.start();
			
			break;
			
		case 11:	
			 
			if(hitCount2==5) stage.resume();
			
			if(!flags[7]){
			activeCount=0;
			activeIndex=0;

			entityIds=null;
			activeIndices=null;
			
			for(int i=0;i<spriteCount;i++) 
			{
				if(GameWorld.actors[i]!=null)
					if(GameWorld.actors[i].sprite.layer==1) 
						 activeCount++;
			}

			// Both arrays are sized to the number of type-1 actors counted above, before
			// initTurrets fills them.
			entityIds=new int[activeCount];
			activeIndices=new short[activeCount];
			
			initTurrets();
			}
			
			if(hitCount2==5)
			{
				clearSelection();
				// playerIndex must point at an existing actor here.
				if(GameWorld.actors[playerIndex].state==0 || screenState==4){
					
				scrollX=endX;
				scrollY=endY;
				}
			}
			
			break;
		case 12:
			if(!flags[7] && hitCount2==5)
			{
			stage.prepare();
			}
		break;
		case 13:			
			applyScreenColor((byte) 2, 9342368);
		break;
	
		case 14: 
			
			drawProgressBar(g);
		
			// While flags[7] is set, money and bonuses are restored from the saved copy; otherwise
			// the current values are saved. flags[7] is cleared at the end of this step, so this
			// choice is made once per load.
			if (flags[7]) 
			{
				moneyCount = minDamage;
				
				for (int idx = 0; idx < bonuses.length; idx++)
					bonuses[idx] = enemyHp[idx];
			} 
			else 
			{
				minDamage = moneyCount;
				
				for (int idx = 0; idx < bonuses.length; idx++)
					enemyHp[idx] = bonuses[idx];
			}
			
			scrollPos=0;
			
			dialogIndex=0;
			doorState=0;
			bonusFlag=0;
			
			for(int i=0;i<GameWorld.actors.length;i++)
			{								 							
				countPickup(GameWorld.actors[i]);
			}			
			
			refreshView();
		
			if (hitCount2 == 5) 
			{
				if(!flags[7]) clearTables();
				loadLevelImages();
								
				if (flags[5]) 
				{
					syncRecordStore(false,true);
					flags[5]=false;
					endX=scrollX;
					endY=scrollY;
				}
			}
			flags[7]=false;
			hitCount=0;
			
			flags[24]=false;
			hitCount2 = 2;
			startTime=0L;
			elapsedTime=0L; 
			
			stopAllPlayers();
			// Restart the frame clock after the loading steps.
			lastFrameMillis = System.currentTimeMillis();
			
			return;
		}

		drawProgressBar(g);
		return;
	}
	

	private static final void drawScreen(Graphics g) {
		
		if (gameOver) 
		{
			exitPauseMenu();
		}
		else if (isLoading) 
		{
			enterPauseMenu();
		} 
		else 
		{
			if (hitCount2!=3 && hitCount2!=2 && hitCount2!=4)
				refreshView();
			
			// idleTicks2 and tempCounter hold one entry each, so this loop runs mode-3 times: none
			// below mode 4, one at mode 4, and any higher mode would index past the arrays.
			for(int i=0; i<((mode- 4) + 1);i++) { idleTicks2[i]++; tempCounter[i]++; }
			switch (hitCount2) 
			{
			case 0:
			case 1: 
			{	int idx=hitCount2;

					if(idx==0 && images[0]==null) 
						{	
						 gameTime = System.currentTimeMillis(); 
						loadImage(idx); 
						pauseTime=0;
						}
					fillScreen(g, 0xFFFFFF);
					// Centre the splash image. For example, a 200 px wide image gives x =
					// (320-200)/2 = 60.
					drawImageClipped(g,(byte)idx,0,0, images[idx].getWidth(), images[idx].getHeight(), (320-images[idx].getWidth())>>1,(240-images[idx].getHeight())>>1, 0, false);
					
					// Startup steps run while scrollPos is at most 42. The second splash waits for
					// scrollPos above 42 before moving on.
					if(scrollPos-17 <= 25) 
						runStartupStep(g);				
					
					// Each splash stays at least 2000 ms, not counting pauseTime.
					if ((System.currentTimeMillis()-gameTime-pauseTime >= 2000L)) 
					{
						if (hitCount2==0) 
						{
							try{
							// A failed load is ignored; hitCount2 still advances.
							images[idx+1]=Image.createImage("/d.png");
							}catch(Exception e){													
							}
							
							hitCount2++;
						} 
						else
						if (hitCount2 == 1 && scrollPos>42) 
						{
							loadImage(idx + 1);
							if ((idx + 1)==2) 
								loadMenuImages();
							
							hitCount2++;

							packedData=loadResource("/sin");
							
							images[0]=null;
							images[1]=null;
							
							hitCount2=3;
							
							if(flags[0])						
							enterMenu(0, 0);
							else
							{
							enterMenu(1,1);
							spriteFrames[1][1]=(saveData[0]==0? 10:11);
							spriteFrames[1][2]=(saveData[1]==0? 13:14);
							}
						}
						
						gameTime = System.currentTimeMillis(); 
						pauseTime=0L;
					}
				break;
			}
			case 2:
				switch (screenState) 
				{
				case 0:
				case 1:
				case 3:
				case 4:
					stepGame(g);
					break;
				case 2:
					drawMinimap(g);
					break;	
					
				case 5:		
					
					drawTuningPanel(g,panelHeight,hudX);
					
					drawWave(g,panelHeight,hudX,0);
					drawWave(g,bobX,bobY,1);
					
					g.setClip(0, 0, 320, 240);
					
					updateTuning(g);
					
			// Every 20 seconds the second waveform moves to a new random position.
			if(System.currentTimeMillis()-bobTimer>20000L){
						
						bobTimer=System.currentTimeMillis();
					
							// bobX falls in 20 to 39 and bobY in 20 to 34.
							bobX=(Math.abs(rng.nextInt())%(40-20))+20;			
							bobY=(Math.abs(rng.nextInt())%(35-20))+20;
					}
					
					// Key bit 0x100 leaves screen 5 for menu 10.
					if ((keyState & 0x100)!=0) 
					{			
						enterMenu(10,0);
						
						flags[1]=true;
						
						flags[11]=true;
						delayTimer=25;
						loadMenuText(3, true);
					}
					
					break;
					
				case 6: 
					drawTitle(g);
					break;	
				}
				
				if (hitCount2==2) 
					{ startTime += 1; elapsedTime++; }
				
				break;
			case 3:
				
				drawMenu(g, 72);

				if (menuId==4) 
				{
					updateNameEntry(g);
					return;
				}
				
				if (hitCount2 != 6) 
				{
					if(menuId == 20 || menuId==18)
					{						
						drawGrid(g);					
						return;
					}
				}
				
				break;
			case 4:
				drawDialogScreen(g);
				break;				 
				
			case 5:
			case 7:
				runStateMachine(g);
				
				return;
			case 6:
				runLoadingStep(scrollPos);
			
				drawProgressBar(g);
				
				// Past step 25 loading is done: back to menu state 3, starting track 0 for menu 2
				// or track 2 for menu 18.
				if(scrollPos> 25) 
				{
					hitCount2=3;
					if(menuId==2) 						
					playTrack(0,true);	
					else if (menuId==18) 						
						playTrack(2,true);	
				}
				
				break;
			}
		}
	}
	
	// Font 4 is 10 px high, font 25 is 7 px high, any other font is 14 px high.
	// Returns the glyph width; draws it only when draw is set.
	private static final int drawGlyph(Graphics g, int val, int x, int y, byte align,boolean draw) 
	{
		// charIndex is keyed by lower-case codes, so upper-case letters share those glyphs. For
		// example, 'A' (65) becomes 'a' (97).
		if (val >= 65 && val <= 90) 
			val += 0x20;
		
		byte idx = charIndex[val];
		int w=0;
		
		if (align==4) 
		{
			w = charWidths[idx];	
			 if (!draw) return w;
			g.setClip(x, y, w , 10);
			// Each font is one strip image. Shifting it left by the glyph's offset and clipping to
			// w pixels shows only that glyph.
			g.drawImage(images[4], x-enemyX[idx], y, Graphics.TOP|Graphics.LEFT);
		} else
			if (align==25) 
				{
				// Font 25 has only glyphs 0 to 9 plus one fallback at 10, which every later index
				// is drawn with.
				if (idx > 9) 
					idx = 10;
				
				w = glyphWidthLarge[idx];
				if (!draw) return w;
				
				g.setClip(x, y, w , 7);
				g.drawImage(images[25], x-effectIds[idx], y, Graphics.TOP|Graphics.LEFT);
			}
		else
			{	
				w = tileData[idx];
				if (!draw) return w;
				g.setClip(x, y, w , 14);
				
				g.drawImage(images[5], x-enemyY[idx], y, Graphics.TOP|Graphics.LEFT);
			}
		
		// Restore the full 320x240 clip so later drawing is not cut to the glyph box.
		g.setClip(0,0,320,240);
		return w;
	}
	
	private static final int measureText(String text, byte type) 
	{
		int len = 0;

		for (int idx = 0; idx < text.length(); idx++) 
		{
			int val;
			// Lower-case letters go to upper case and then all upper-case letters back to lower
			// case, so every letter is measured by its lower-case entry. For example, 'a' goes 97
			// to 65 to 97, and 'A' goes 65 to 97.
			if ((val = text.charAt(idx))>= 97 && val<= 122)
				val -= 0x20;

			if (val>= 65 && val<= 90) 
				val += 0x20;

			if (val>= 32) 
			{
				// A space adds 3 px without looking up a glyph. Codes below 32 add nothing.
				if (val== 32) 
					len += 3;
				else
					if (type==4) 
						len += charWidths[charIndex[val]];
					else
						if (type==25) 
							{
							// For font 25, index 36 is measured with the width of glyph 10.
							if (charIndex[val] != 36) 
								len += glyphWidthLarge[charIndex[val]];
							else
								len += glyphWidthLarge[10];
							}
						else
							len += tileData[charIndex[val]];
			}
		}

		return len;
	}

	// Breaks the text into lines no wider than maxLineWidth; "\n\r" marks a page end.
	private static final String wrapText(Graphics graphics, String input, int height,
			byte font, int maxLineWidth) {
		String out = "";
		int currentLine = 0;
		int lineWidth = 0;
		// Lines are 10 pixels high, or 14 for font 5, as in drawText: a height of 129 allows 12
		// lines, or 9 with font 5.
		int maxLines = height / 10;
		if (font == 5) {
			maxLines = height / 14;
		}

		int endIndex;
		// After a line break endIndex goes back to wordStart, so index = endIndex - 1 followed by
		// index++ restarts at the same word, which then goes on the new line.
		for (int index = 0; index < input.length(); index = endIndex - 1, index++) {
			endIndex = index;
			char nextChar = input.charAt(endIndex);
			int wordWidth = 0;
			int wordStart = endIndex;

			// measure the next word together with its trailing space
			for (; nextChar != ' ' && endIndex < input.length(); endIndex++) {
				if ((nextChar = input.charAt(endIndex)) == ' ') {
					// A space counts as 3 pixels, the same advance drawText uses.
					wordWidth += 3;
				} else {
					// Drawing is off here, so drawGlyph only returns the glyph width.
					wordWidth += drawGlyph(graphics, nextChar, 0, 0, font, false);
				}
			}

			if ((lineWidth += wordWidth) >= maxLineWidth) {
				if (++currentLine >= maxLines) {
					out += "\n\r";
					currentLine = 0;
					// pageCount is not reset here and counts only breaks that start a new page,
					// not the final one.
					dialogLines++;
				} else {
					out += "\n";
				}

				lineWidth = 0;
				endIndex = wordStart;
			} else {
				out += input.substring(index, endIndex);
			}
		}

		out += "\n\r";
		return out;
	}

	public static final void drawText(Graphics graphics, String text, int x,
			int y, byte font, int anchor, int areaWidth) {
		int xPos = 0;

		// A font whose image is not loaded draws nothing.
		if (images[font] == null) {
			return;
		}

		if ((anchor & 1) != 0) {
			// Centres within areaWidth: a 100-pixel text in 320 gives an offset of 110. The offset
			// comes from the whole text and a line feed resets it to 0, so later lines start at
			// the left edge.
			xPos = areaWidth - measureText(text, font) >> 1;
		} else if ((anchor & 8) != 0) {
			xPos = areaWidth - measureText(text, font);
		}

		if ((anchor & 32) != 0 && font == 25) {
			y -= 7;
		}

		int lineHeight = 10;
		if (font == 5) {
			lineHeight = 14;
		}

		for (int index = 0; index < text.length(); ++index) {
			char nextChar;
			if ((nextChar = text.charAt(index)) < ' ') {
				// control characters: only a line feed moves the pen
				if (nextChar == '\n') {
					y += lineHeight;
					xPos = 0;
				}
			} else if (nextChar == ' ') {
				xPos += 3;
			} else {
				xPos += drawGlyph(graphics, nextChar, x + xPos, y, font, true);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (inputCooldown > 0) {
			return;
		}

		// Only one key counts as held. A new press first releases the previous one, and heldKeys
		// is replaced rather than or-ed. An unknown code maps to 0 and so clears heldKeys.
		if (lastFrameIndex != -999) {
			this.keyReleased(lastFrameIndex);
		}

		heldKeys = keyToMask(keyCode);
		lastFrameIndex = keyCode;
	}

	public final void keyReleased(int i) {
		// A key may no longer be in heldKeys because a later press already released it or because
		// it was pressed during inputDelay. Its release is then recorded as a tap instead.
		if ((heldKeys & keyToMask(i)) != 0) {
			heldKeys &= ~keyToMask(i);
		} else {
			releasedKeys |= keyToMask(i);
		}

		lastFrameIndex = -999;
		defaultSpeed = 1;
	}

	// Maps a device key code to the game's key bit.
	private static final int keyToMask(int i) {
		switch (i) {
			case -7:
				return 64;
			case -6:
				return 32;
			case -5:
				return 1;
			case -4:
				return 16;
			case -3:
				return 8;
			case -2:
				return 4;
			case -1:
				return 2;
			case 1:
			case 116:
				return 2;
			case 2:
			case 98:
				return 4;
			case 3:
			case 102:
				return 8;
			case 4:
			case 104:
				return 16;
			case 5:
			case 103:
				return 1;
			case 6:
				return 32;
			case 7:
				return 64;
			// 35, 42 and 48 to 57 are the Canvas codes of #, * and the digit keys.
			case 35:
			case 112:
				return 262144;
			case 42:
			case 105:
				return 131072;
			case 48:
			case 111:
				return 128;
			case 49:
			case 114:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
				return 65536;
			default:
				return 0;
		}
	}

	/**
	 * Nothing is drawn here; renderFrame draws into the GameCanvas buffer and flushes it.
	 */
	public final void paint(Graphics graphics) {
		// MicroEmulator's flushGraphics repaints through paint, so the off-screen buffer is drawn
		// here as GameCanvas.paint does.
		super.paint(graphics);
	}

	public final void renderFrame() {
		// Press edges are taken before the reentrancy check, so they update even on a frame that
		// is not drawn.
		pressedKeys = ~keyState & heldKeys;
		keyState = heldKeys;

		if (paused2) {
			return;
		}

		paused2 = true;
		if (screenGraphics == null) {
			screenGraphics = this.getGraphics();
		}

		drawScreen(screenGraphics);
		paused2 = false;
		this.flushGraphics();
	}

	public final void showDisplay() {
		if (!paused3) {
			Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		}
	}

	public final void requestPause() {
		paused3 = true;
	}

	public final void showNotify() {
		// Visibility changes within notifyGuardMs (2000 ms) of notifyGuardStart are ignored
		// entirely, including the pause bookkeeping.
		if (System.currentTimeMillis() - lastPauseMillis < frameDelayMs) {
			return;
		}

		// hideNotify stored the time of hiding in pauseTime; this turns it into the length of the
		// pause in milliseconds.
		pauseTime = System.currentTimeMillis() - pauseTime;
		if (saveData[8] == 5 && cursorDir == 2) {
			bobTimer = System.currentTimeMillis();
			cursorDir = 1;
			lineIndex = 0;
			lineCount = 0;
		}

		paused3 = false;
		isLoading = true;
	}

	/**
	 * Handles the resume flagged by showNotify and clears resumePending.
	 */
	private static final void enterPauseMenu() {
		// The first call only clears firstShow; players are stopped and menu 24 opened only on
		// later calls.
		if (running) {
			running = false;
		} else {
			stopAllPlayers();
			if ((!flags[1] && hitCount2 != 0 && hitCount2 != 1 && hitCount2 != 4
					|| hitCount2 == 5 || hitCount2 == 7)
					&& (hitCount2 != 3 || menuId != 24)) {
				enterMenu(24, 0);
			}
		}

		flags[11] = true;
		flags[2] = true;
		frameCounter2 = -1;
		hitCount = 0;
		if (hitCount2 == 4) {
			drawPanel(screenGraphics, true);
		}

		// Forgets the key that was down before the interruption so the next press does not release
		// it.
		lastFrameIndex = -999;
		refreshView();
		isLoading = false;
	}

	public final void hideNotify() {
		if (System.currentTimeMillis() - lastPauseMillis < frameDelayMs) {
			return;
		}

		// The start time is kept here so showNotify can turn it into a duration.
		pauseTime = System.currentTimeMillis();
		paused3 = true;
		stopAllPlayers();
		gameOver = true;
	}

	/**
	 * Handles the hide flagged by hideNotify and clears pausePending.
	 */
	private static final void exitPauseMenu() {
		refreshView();
		if (hitCount2 == 2) {
			resumeGame();
		}

		// The position is not saved while menu 24 is open on screen 3, so the saved screen, menu
		// and option never point at that menu. Saving comes after resumeGame and before
		// setMenu(14, 0), so the values from before the switch are kept.
		if (hitCount2 != 3 || menuId != 24) {
			currentSound = delayTimer;
			lastMusicId = menuId;
			lastSoundId = hitCount2;
		}

		if (hitCount2 == 2) {
			enterMenu(14, 0);
		}

		flags[2] = true;
		lastFrameIndex = -999;
		gameOver = false;
	}

	private static final void clearReferences() {
		Actor.slotStates = null;
		Actor.cooldowns = null;
		Actor.slotValues = null;
	}

	private static final void disposeButtons() {
		// Each actor is released once and its field nulled, so a second call does nothing.
		if (buttonCancel != null) {
			buttonCancel.release(true);
			buttonCancel = null;
		}

		if (buttonOk != null) {
			buttonOk.release(true);
			buttonOk = null;
		}
	}

	private static final void initScreen() {
		if (screenState == 1) {
			flags[21] = false;
			cursorSprite = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			buttonOk = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);
			buttonCancel = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);
			flags[23] = true;
			playerSprite.setPosition(GameWorld.maxScrollX + 320 >> 1, 97);
			playerSprite.sprite.setFrame(11, 0);
			short firstSlot = (short) spriteCount;
			spriteCount += 30;
			activeCount2 = 0;
			lastAction = 30;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			currentAngle = firstSlot;
			int[] yValues = { 70, 115, 155 };

			// alternate spawning just off the left and right edges, cycling through three heights
			for (int i = firstSlot; i < spriteCount; ++i) {
				GameWorld.actors[i] = new Actor(2, 0, 3, 0, (byte) 7,
						(i & 1) == 0 ? -15 : GameWorld.maxScrollX + 320 + 15, yValues[i % 3]);
				GameWorld.actors[i].speedX = 0;
				currentAngle++;
			}
		}

		if (screenState == 2) {
			columnX = new short[3];
			columnX[0] = 80;
			columnX[1] = 144;
			columnX[2] = 208;
			columnY = new short[3];
			columnY[0] = 63;
			columnY[1] = 127;
			columnY[2] = 191;
			cursorSprite = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			playerSprite.setPosition(160, 97);
			playerSprite.sprite.setFrame(11, 0);
			// Replaces the whole actor array, dropping every actor created earlier.
			GameWorld.actors = new Actor[41];
			spriteCount = 41;
			activeCount2 = 0;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			GameWorld.actors[0].active = false;
			GameWorld.actors[0].setPosition(scrollX + 160, GameWorld.actors[0].sprite.depth);
			currentAngle = 1;
			int targetCount = 0;
			int specialCount = 0;

			// fill the 3x3 grid with random actors: at most 30 of type 7 and 10 of type 11
			for (int slot = 1; slot < spriteCount; ++slot) {
				int spawnType;
				if (specialCount != 10) {
					if (targetCount != 30) {
						spawnType = Math.abs(random.nextInt()) % spriteCount;
					} else {
						spawnType = 31;
					}
				} else {
					spawnType = 30;
				}

				// Cell 0 to 8 of the 3x3 grid: column spawnPos % 3, row spawnPos / 3.
				int spawnPos = Math.abs(random.nextInt()) % 9;
				if (spawnType <= 30) {
					GameWorld.actors[slot] = new Actor(2, 0, 3, 0, (byte) 7, columnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].speedX = 0;
					++targetCount;
				} else {
					GameWorld.actors[slot] = new Actor(5, 3, 10, 0, (byte) 11, columnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].sprite.mirrored = true;
					++specialCount;
				}

				GameWorld.actors[slot].slotIndex = (short) spawnPos;
				GameWorld.actors[slot].active = false;
				GameWorld.actors[slot].direction = 4;
				GameWorld.actors[slot].setState((byte) 0);
				currentAngle++;
				playerSprite.id = 0;
				endY = 0;
				endX = 0;
			}

			GameWorld.worldTick = 0;
			GameWorld.scroll = 0;
			scrollY = 0;
			scrollX = 0;
			activeCount2 = 0;
			bonuses[4] = 0;
			collided = new boolean[9];

			for (int i2 = 0; i2 < 9; ++i2) {
				collided[i2] = true;
			}

			createDimOverlay();
		}

		cursorIndex2 = 0;
		actionTimer = 0;
		flags[10] = buttonStates[0] = true;
		flags[19] = flags[20] = false;
		flags[13] = false;
	}

	private static final void clearActors() {
		for (int i = 0; i < unitCount; ++i) {
			if (GameWorld.actors[i] != null) {
				GameWorld.actors[i].extra = false;
			}
		}
	}

	/**
	 * Returns the first match among the first actorLimit slots, or -1.
	 */
	private static final int findActorById(int id) {
		for (int i = 0; i < unitCount; ++i) {
			if (GameWorld.actors[i] != null && GameWorld.actors[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	static final void initLevel() {
		if (screenState == 3) {
			Actor.killsLeft = 15;
		}

		flags[25] = alarmState != 0;
		attackTimer = -1;
		createDimOverlay();
		if (bufferGroupA[alarmState] == 1) {
			initWaves();
			// The picture of the lightning's middle steps (drawLightning): a blank placeholder.
			backdropImage = Image.createImage(320, 195);
		}

		Actor.driveTimer = -10;
		Actor.kameoStyle = -28;
		Actor.numOrbs = -21;
		Actor.kameoDifficulty = 200;
		Actor.orbDuration = 150;
		Actor.aimTimer = -1;
		Actor.staffX = 0;

		for (int i = 0; i < 3; ++i) {
			Actor.ammo[i] = Actor.defaultAmmo[i];
			Actor.grenades[i] = Actor.defaultGrenades[i];
		}

		Actor.driveCharges = 4;
		Actor.healCharges = 4;

		for (int i = 0; i < 3; ++i) {
			Actor.orbUsed[i] = false;
		}

		levelStage = 0;
		flags[9] = screenState != 3;
		buttonStates = new boolean[3];
		enableAllMenus();
		Actor.advanceFlag = true;
		clearActors();
		unlocked = new boolean[7];
		hasKeys = new boolean[3];
		if (screenState == 3) {
			unlocked[0] = true;
		} else {
			unlocked[0] = false;
		}

		Actor.slotStates = new byte[9];
		Actor.cooldowns = new short[9];
		Actor.slotValues = new short[9];

		for (int i = 0; i < 9; ++i) {
			Actor.cooldowns[i] = Actor.slotValues[i] = Actor.slotStates[i] = 0;
		}

		Actor.selectedWeapon[0] = Actor.selectedWeapon[1] = Actor.selectedWeapon[2] = 0;
		flags[19] = flags[20] = false;
		flags[13] = false;
		flags[20] = screenState == 4;
		actionTimer = 0;
		// random.nextInt() % 500 lies in -499..499, so the countdown starts between -500 and -999.
		idleTicks = -(500 + Math.abs(random.nextInt() % 500));
		flags[11] = true;
		flags[14] = true;
		selectedIndex = -1;
		bonusPoints = -1;
		bossHealth = -1;
	}

	public final void run() {
		loaded = false;

		while (!loaded) {
			Thread.yield();
			// While paused the loop spins without counting down inputDelay or drawing.
			if (paused3) {
				continue;
			}

			if (inputCooldown > 0) {
				--inputCooldown;
			}

			long thisTime = System.currentTimeMillis();

			this.renderFrame();

			// hold the frame rate at 20 frames per second, divided by frameSkip
			for (; System.currentTimeMillis() - thisTime < this.frameRate
					* 1000 / 20; Thread.yield()) {
			}
		}

		CMIDlet.midlet.destroyApp(true);
	}

	// Reads a resource whose first four bytes hold its little-endian length.
	public static final byte[] loadResource(String path) {
		byte[] data = null;

		try {
			resourceStream = path.getClass().getResourceAsStream(path);
			// Bytes 0 to 3 form a little-endian length: bytes 0x10, 0x02, 0x00, 0x00 give 16 + 2 *
			// 256 = 528.
			int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
					+ ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16);
			// The length stored in /texts.bin counts 4 more bytes than are read here.
			if (path.equals("/texts.bin")) {
				length -= 4;
			}

			data = new byte[length];
			resourceStream.read(data);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}

		return data;
	}

	public static final void drawImageClipped(Graphics graphics, byte imageIndex,
			int srcX, int srcY, int width, int height, int x, int y,
			int flipped, boolean fullScreen) {
		// Draws nothing when the part lies wholly outside the 320x240 screen; the bottom limit is
		// skipped for full-screen drawing.
		if (x + width >= 0 && y + height >= 0 && x < 320 && (y < 240 || fullScreen)) {
			if (flipped != 0) {
				// Mirrors the source rectangle: in a 100-pixel image, srcX 10 and width 20 become
				// 70.
				srcX = images[imageIndex].getWidth() - srcX - width;
			}

			// clipRect only narrows the current clip, so the area's clip is set again after
			// drawing.
			graphics.clipRect(x, y, width, height);
			graphics.drawImage(images[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			// restore the clip of the current play area
			if (!fullScreen) {
				if (hitCount2 != 3 && hitCount2 != 5 && hitCount2 != 7) {
					if (screenState == 1) {
						graphics.setClip(0, 40, 320, 121);
					} else if (screenState == 2) {
						graphics.setClip(0, yPosition(column,
								menuCursor) - 32, 320, 32);
					} else {
						graphics.setClip(0, 0, 320, 195);
					}
				} else {
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				graphics.setClip(0, 0, 320, 240);
			}
		}
	}

	public static final void showMessage(int textId) {
		lineCount = 0;
		String text;
		if ((text = getText(textId)) == null) {
			cooldownTimer = 0;
			hitCount = 0;
		} else {
			wrapLines(text, 310);
			// Spreads the free height of the 45-pixel bar evenly: two lines give (45 - 20) / 3 = 8
			// pixels of spacing.
			usableActions = (45 - lineCount * 10) / (lineCount + 1);
			cooldownTimer = 10;
			// The shift binds after the addition: one line gives 6 blinks, two lines give (3 + 1)
			// << 1 = 8.
			hitCount = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
		}
	}

	// Draws the blinking message bar at the bottom of the screen; false when no message is shown.
	private static final boolean drawPopup(Graphics graphics) {
		if (hitCount > 0) {
			graphics.setClip(0, 195, 320, 45);
			graphics.setColor(0);
			graphics.fillRect(0, 195, 320, 45);
			drawBackground(graphics);
			// Text shows on even counts; after each step the timer is set to 10 frames for a shown
			// phase and 5 for a hidden one.
			if ((hitCount & 1) == 0) {
				int lineY = 195 + usableActions;

				for (int line = 0; line < lineCount; ++line) {
					drawText(graphics, lines[line], 0, lineY, (byte) 4, 1, 320);
					lineY += 10 + usableActions;
				}
			}

			--cooldownTimer;
			if (cooldownTimer < 0) {
				--hitCount;
				cooldownTimer = (hitCount & 1) == 0 ? 10 : 5;
			}

			if (hitCount <= 0) {
				flags[11] = true;
			}

			return true;
		} else {
			return false;
		}
	}

	public static final void enableAllMenus() {
		for (int i = 0; i < buttonStates.length; ++i) {
			buttonStates[i] = true;
		}
	}

	private static final void drawBackground(Graphics graphics) {
		cursorSprite.setPosition(scrollX, scrollY + 240 - 45);
		cursorSprite.sprite.setFrame(cursorSprite.state == 12 ? 11 : 4, 0);
		cursorSprite.sprite.draw(graphics, 0);
	}

    private static final void drawHud(Graphics graphics) {
        // The screen is 320 by 240: the playfield takes the top 195 rows and the HUD the 45 below.
        // States 1 and 2 draw the bar directly; the other states go through the popup and the
        // actor info.
        if (screenState != 0 && screenState != 3 && screenState != 4) {
            if (screenState == 1 || screenState == 2) {
                // flags[10] requests a full redraw of the bar and is cleared once the bar is
                // drawn.
                if (flags[10]) {
                    cursorSprite.sprite.animation = screenState == 2 ? 1 : 0;
                    graphics.setClip(0, 195, 320, 45);
                    graphics.setColor(0);
                    graphics.fillRect(0, 195, 320, 45);
                    cursorSprite.setPosition(scrollX, 195);
                    cursorSprite.sprite.draw(graphics, cursorSprite.sprite.offset);
                    flags[10] = false;
                }
                if (buttonStates[0]) {
                    Actor.drawGauge(graphics, (byte) 0, (short) 17, (short) 216, (short) 92, (short) 7);
                    buttonStates[0] = false;
                    cursorSprite.sprite.animation = 2;
                    cursorSprite.setPosition(scrollX, 195);
                    cursorSprite.sprite.draw(graphics, cursorSprite.sprite.offset);
                }
                cursorSprite.sprite.animation = 3;
                cursorSprite.setPosition(scrollX, 195);
                cursorSprite.sprite.draw(graphics, cursorSprite.sprite.offset);
                // The number is centred on a module of frame 2 of resource 18, at its x offset
                // plus half its width. It shows counts[0] less spentCounts[0].
                drawText(graphics, new StringBuffer().append(bonuses[0] - enemyHp[0]).append("").toString(), ((Controller.moduleOffsetX[18][2][0] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][0]] >> 1)), 195 + Controller.moduleOffsetY[18][2][0], (byte) 4, 4, 20);
                if (screenState == 2) {
                    drawText(graphics, new StringBuffer().append(bonuses[4]).append("").toString(), ((Controller.moduleOffsetX[18][2][1] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][1]] >> 1)), 195 + Controller.moduleOffsetY[18][2][1], (byte) 4, 4, 20);
                }
                if (GameWorld.actors[0] != null && screenState == 2 && GameWorld.actors[0].dimTimer > 0) {
                    drawOverlay(graphics);
                }
            }
            return;
        }
        if (drawPopup(graphics)) {
            return;
        }
        if (selectedIndex < 0) {
            Actor cha = GameWorld.actors[playerIndex];
            // Shaking, flashing, stage 7, or a missing or dead actor forces a full redraw every
            // frame.
            if (Actor.shakeTimer > 0 || Actor.flashTimer > 0 || levelStage == 7 || cha == null || cha.health <= 0) {
                flags[12] = true;
                flags[11] = true;
            }
            graphics.setClip(0, 195, 320, 45);
            if (flags[19]) {
                flags[11] = true;
            }
            if (flags[11] || flags[10] || screenState == 4) {
                graphics.setColor(0);
                if (cha != null) {
                    if (screenState == 3) {
                        Actor.drawAimingInfo(graphics);
                    } else {
                        Actor.drawInfo(graphics);
                    }
                }
                flags[10] = false;
                flags[11] = false;
            } else if (flags[9] && screenState != 4) {
                Actor.drawStocks(graphics);
                flags[9] = false;
            }
            if (cha != null) {
                if (cha.dimTimer > 0) {
                    drawOverlay(graphics);
                }
                byte index = 0;
                if (screenState != 3) {
                    if (screenState == 0 || screenState == 4 || flags[19]) {
                        cursorSprite.sprite.setFrame(6 + cha.variant, 0);
                        if (screenState != 4) {
                            while (index < 3) {
                                if (buttonStates[index]) {
                                    Actor.drawIcon(graphics, index);
                                    buttonStates[index] = false;
                                }
                                index = (byte) (index + 1);
                            }
                        }
                    }
                } else {
                    cursorSprite.sprite.animation = cursorSprite.frameCount + 1;
                    if (buttonStates[0]) {
                        Actor.drawGauge(graphics, (byte) 0, (short) 119, (short) 214, (short) 121, (short) 8);
                    }
                    cha.updateAnimation();
                }
                // The clip is widened back to the whole screen before the panel is painted at
                // cameraY + 195.
                graphics.setClip(0, 0, 320, 240);
                cursorSprite.setPosition(scrollX, (scrollY + 240) - 45);
                cursorSprite.sprite.draw(graphics, 0);
                return;
            }
        }
    }

    private static final void drawOverlay(Graphics graphics) {
        // The overlay is clipped to the playfield so it cannot cover the HUD.
        graphics.setClip(0, 0, 320, 195);
        graphics.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Keeps the cursor within one screen of the current actor.
    private static final void keepCursorNearActor() {
        int oldX = playerSprite.sprite.x;
        int oldY = playerSprite.sprite.y;
        short anchorX = (short) (Controller.frameAnchorX[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]] & 255);
        short anchorY = (short) (Controller.frameAnchorY[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]] & 255);
        short width = Controller.frameWidth[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]];
        short height = Controller.frameHeight[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]];
        short actorLeft = (short) (GameWorld.actors[playerIndex].sprite.x - (Controller.frameAnchorX[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]] & 255));
        short actorTop = (short) (GameWorld.actors[playerIndex].sprite.y - (Controller.frameAnchorY[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]] & 255));
        short actorRight = (short) (actorLeft + Controller.frameWidth[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]]);
        short actorBottom = (short) (actorTop + Controller.frameHeight[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]]);
        // Keeps the span from the actor's far edge to the cursor's far edge within 320. Example:
        // actorRight 500, cursor width 16, anchor 8 and cursor x 150 give 358. x then becomes 500
        // + 16 - 8 - 320 = 188, making the span exactly 320.
        if (actorRight - playerSprite.sprite.x + width - anchorX > 320) {
            playerSprite.sprite.x = (actorRight + width) - anchorX - 320;
        } else if (playerSprite.sprite.x - actorLeft + width - anchorX > 320) {
            playerSprite.sprite.x = ((actorLeft - width) + anchorX) + 320;
        }
        // The same rule applies vertically against the 195-pixel playfield, where 240 - 45 is that
        // height.
        if (actorBottom - playerSprite.sprite.y + height - anchorY > 195) {
            playerSprite.sprite.y = ((actorBottom + height) - anchorY) - 240 + 45;
        } else if (playerSprite.sprite.y - actorTop + height - anchorY > 195) {
            playerSprite.sprite.y = ((actorTop - height) + anchorY) + 240 - 45;
        }
        // Any correction sets paused.
        if (oldX != playerSprite.sprite.x || oldY != playerSprite.sprite.y) {
            paused = true;
        }
    }

    private static final void updateCamera() {
        int end_x = 0;
        int end_y = 0;
        Actor cha = GameWorld.actors[playerIndex];
        if (screenState == 0 || screenState == 3 || screenState == 4) {
            if (cha == null) {
                return;
            }
            int x = cha.sprite.x;
            int y = cha.sprite.y;
            if (cha.variant == 3) {
                end_x = x - 160;
                if (end_x < 0) {
                    end_x = 0;
                }
                if (end_x > GameWorld.maxScrollX) {
                    end_x = GameWorld.maxScrollX;
                }
                end_y = y - 97;
                if (end_y <= 0) {
                    end_y = 0;
                } else if (end_y >= GameWorld.maxScrollY) {
                    end_y = GameWorld.maxScrollY;
                }
            } else if (!flags[8]) {
                if (selectedIndex >= 0) {
                    return;
                }
                int x2 = playerSprite.sprite.x;
                int y2 = playerSprite.sprite.y;
                // Moves halfway from the actor toward the cursor so both stay in view. For
                // example, actor 100 and cursor 151 give 126.
                if (x2 > x) {
                    x = x2 - ((x2 - x) >> 1);
                } else {
                    x -= (x - x2) >> 1;
                }
                if (y2 > y) {
                    y = y2 - ((y2 - y) >> 1);
                } else {
                    y -= (y - y2) >> 1;
                }
                if (cha.variant == 1 && flags[19]) {
                    x = playerSprite.sprite.x;
                    y = playerSprite.sprite.y;
                }
                // 160 is half the screen width and 97 is half the 195-pixel playfield, so this
                // point lands at the centre of the view.
                end_x = x - 160;
                end_y = y - 97;
                // The cursor is pulled within one screen of the actor only after the camera target
                // has been taken from its current position.
                if (!(cha.variant == 1 && flags[20])) {
                    keepCursorNearActor();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                // mapWidth and mapHeight act as the largest camera offsets.
                if (end_x < 0) {
                    end_x = 0;
                } else if (end_x > GameWorld.maxScrollX) {
                    end_x = GameWorld.maxScrollX;
                }
                if (end_y <= 0) {
                    end_y = 0;
                } else if (end_y >= GameWorld.maxScrollY) {
                    end_y = GameWorld.maxScrollY;
                }
            } else {
                // destX and destY also serve as the column and row of the 3 by 3 grid in
                // handleCursorKeys; both uses share these fields.
                int distanceY = Math.abs(scrollY - endY);
                int distanceX = Math.abs(scrollX - endX);
                // Once the camera is within 20 pixels of the destination on both axes, flags[8] is
                // cleared and the camera stays where it is.
                if (distanceY < 20 && distanceX < 20) {
                    flags[8] = false;
                    return;
                }
                // Scrolls the camera up to 20 steps along a line towards the destination.
                int count = 20;
                int end_x_distance_from_camera_x = scrollX;
                int end_y_distance_from_camera_y = scrollY;
                // Line stepping along the longer axis. The error term and steps persist in
                // stepError, stepX and stepY, so each call continues the same line. It moves at
                // most 20 pixels on the major axis per call, and the result is not clamped to the
                // map.
                if (deltaX > coins) {
                    while (end_x_distance_from_camera_x != endX && count > 0) {
                        if (frameCounter >= 0) {
                            end_y_distance_from_camera_y += dirY;
                            frameCounter -= deltaX;
                        }
                        end_x_distance_from_camera_x += animTime;
                        frameCounter += coins;
                        count--;
                    }
                } else {
                    while (end_y_distance_from_camera_y != endY && count > 0) {
                        if (frameCounter >= 0) {
                            end_x_distance_from_camera_x += animTime;
                            frameCounter -= coins;
                        }
                        end_y_distance_from_camera_y += dirY;
                        frameCounter += deltaX;
                        count--;
                    }
                }
                end_x = end_x_distance_from_camera_x;
                end_y = end_y_distance_from_camera_y;
            }
        } else {
            if (screenState != 1) {
                return;
            }
            end_x = playerSprite.sprite.x - 160;
            if (end_x < 0) {
                end_x = 0;
            }
            if (end_x > GameWorld.maxScrollX) {
                end_x = GameWorld.maxScrollX;
            }
            // In state 1 the camera follows the cursor horizontally and stays at the top.
            end_y = 0;
        }
        scrollX = end_x;
        scrollY = end_y;
    }

    private static final void accelerateCursor() {
        // Speed rises by 4 per call up to 84, and moveCursor steps (speed >> 2) + 1 pixels, so 2
        // to 22 pixels. This runs before the move, so starting from 4 the first step is already 3
        // pixels.
        if (defaultSpeed < 81) {
            defaultSpeed += 4;
        }
    }

    public static final boolean adjustTarget(boolean avoidActor, int dir_x, int dir_y) {
        int f4 = GameWorld.actors[playerIndex].sprite.x - scrollX;
        int f5 = GameWorld.actors[playerIndex].sprite.y - scrollY;
        if (avoidActor) {
            // A target outside the 320 by 195 playfield returns false, and moveCursor then undoes
            // the move.
            if (playerSprite.targetX >= 0 && playerSprite.targetY >= 0 && playerSprite.targetX <= 320 && playerSprite.targetY <= 195) {
                int dx = f4 - playerSprite.targetX;
                int dy = f5 - playerSprite.targetY;
                // Pushes the target away when it is too close to the current actor.
                if (dx * dx + dy * dy < 3047) {
                    if (dir_x != 0) {
                        if (playerSprite.targetY < f5) {
                            playerSprite.targetY = playerSprite.targetY - 8;
                        } else {
                            playerSprite.targetY = playerSprite.targetY + 8;
                        }
                    } else {
                        int frame = GameWorld.actors[playerIndex].sprite.animation;
                        if (frame != 6 && frame != 0) {
                            attackRange = 11;
                        } else {
                            attackRange = 8;
                        }
                        if (playerSprite.targetX < f4) {
                            playerSprite.targetX = playerSprite.targetX - attackRange;
                        } else {
                            playerSprite.targetX = playerSprite.targetX + attackRange;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Without avoidance the target is clamped into 0..319 and 0..194, and the call always
        // succeeds.
        if (playerSprite.targetX < 0) {
            playerSprite.targetX = 0;
        }
        if (playerSprite.targetY < 0) {
            playerSprite.targetY = 0;
        }
        if (playerSprite.targetX >= 320) {
            playerSprite.targetX = 319;
        }
        if (playerSprite.targetY >= 195) {
            playerSprite.targetY = 194;
        }
        return true;
    }

    private static final int angleToDirection(int i) {
        switch (i) {
            case 45:
                return 4;
            case 65:
                return 3;
            case 80:
                return 2;
            case 90:
                return 1;
            case 100:
                return 7;
            case 115:
                return 6;
            case 135:
                return 5;
            default:
                return 0;
        }
    }

    public static final void moveCursor(int dx, int dy) {
        Actor cha = GameWorld.actors[playerIndex];
        if (screenState == 3) {
            playerSprite.targetX += dx;
            playerSprite.targetY += dy;
            if (!adjustTarget(true, dx, dy)) {
                playerSprite.targetX -= dx;
                playerSprite.targetY -= dy;
            }
            updatePointer();
            return;
        }
        Actor target = null;
        boolean rotate = cha != null && cha.state == 12 && cha.spriteSet != 11;
        flags[14] = true;
        int rotx = dx > 0 ? (defaultSpeed >> 2) + 1 : dx == 0 ? 0 : (-(defaultSpeed >> 2)) - 1;
        int roty = dy > 0 ? (defaultSpeed >> 2) + 1 : dy == 0 ? 0 : (-(defaultSpeed >> 2)) - 1;
        if (rotate) {
            // For a rotating actor, vertical keys change the target's radius, with down shrinking
            // it. Horizontal keys turn it by 5, with right lowering the angle. The cursor itself
            // is then placed from radius and angle.
            target = GameWorld.actors[cha.targetIndex];
            target.aimRadius[0] -= roty;
            if (dx == 0) {
                rotx = 0;
            } else if (dx > 0) {
                rotx = -5;
            } else {
                rotx = 5;
            }
            target.turnAngle += rotx;
        } else {
            playerSprite.sprite.x += rotx;
            playerSprite.sprite.y += roty;
        }
        if (screenState != 4 && screenState != 0) {
            if (screenState == 1) {
                // In state 1 the cursor stays within 21..mapWidth + 299 horizontally and 41..154
                // vertically. Values below the lower bounds are set one above them.
                if (playerSprite.sprite.x >= GameWorld.maxScrollX + 320 - 20) {
                    playerSprite.sprite.x = ((GameWorld.maxScrollX + 320) - 20) - 1;
                }
                if (playerSprite.sprite.y >= 155) {
                    playerSprite.sprite.y = 154;
                }
                if (playerSprite.sprite.x < 20) {
                    playerSprite.sprite.x = 21;
                }
                if (playerSprite.sprite.y < 40) {
                    playerSprite.sprite.y = 41;
                    return;
                }
            } else if (screenState == 2) {
                // In state 2 the cursor stays inside the playfield, 1..319 by 1..194.
                if (playerSprite.sprite.x >= 320) {
                    playerSprite.sprite.x = 319;
                }
                if (playerSprite.sprite.y >= 195) {
                    playerSprite.sprite.y = 194;
                }
                if (playerSprite.sprite.x < 0) {
                    playerSprite.sprite.x = 1;
                }
                if (playerSprite.sprite.y < 0) {
                    playerSprite.sprite.y = 1;
                }
            }
        } else {
            if (rotate) {
                // A radius or angle change is undone when it leaves 60..148 or 40..140. Values
                // that start inside those ranges therefore stay inside. The check runs only in
                // states 0 and 4.
                if (target.aimRadius[0] < 60 || target.aimRadius[0] > 148) {
                    target.aimRadius[0] += roty;
                }
                if (target.turnAngle < 40 || target.turnAngle > 140) {
                    target.turnAngle -= rotx;
                }
                // Places the cursor on a circle around the target, using scaled sine and cosine.
                playerSprite.sprite.x = target.sprite.x + cosScaled(target.turnAngle) * target.aimRadius[0] / 10000000;
                playerSprite.sprite.y = target.sprite.y - sinScaled(target.turnAngle) * target.aimRadius[0] / 10000000;
                // Angles above 90 are mirrored around 90 before snapping, so both halves snap the
                // same way. angleToDirection maps only 45, 65, 80, 90, 100, 115 and 135; anything
                // else becomes 0.
                int t = target.turnAngle <= 90 ? snapAngle(target.turnAngle) : 180 - snapAngle(180 - target.turnAngle);
                target.sprite.setFrame(angleToDirection(t), target.sprite.frame);
                target.sprite.looping = true;
            }
            clampPlayerPosition();
            if (!flags[19]) {
                keepCursorNearActor();
            }
            // Actors whose type is not 1 are turned to face the cursor.
            if (cha.state != 1) {
                playerSprite.state = 1;
                cha.direction = Actor.directionOf(playerSprite.sprite.x - cha.sprite.x, playerSprite.sprite.y - cha.sprite.y, false);
                return;
            }
        }
    }

    public static final void updatePointer() {
        if (flags[16]) {
            bossSprite2.sprite.setFrame(cursorFrame, 0);
            return;
        }
        byte character_index = (byte) GameWorld.actors[playerIndex].spriteSet;
        short frameIndex = Controller.animFrames[character_index][GameWorld.actors[playerIndex].sprite.animation][0];
        int halfWidth = (Controller.moduleWidth[character_index][Controller.frameModules[character_index][frameIndex][0]] & 255) >> 1;
        int halfHeight = (Controller.moduleHeight[character_index][Controller.frameModules[character_index][frameIndex][0]] & 255) >> 1;
        // Centres the pointer on the first module of the actor's current frame: position minus
        // anchor, plus module offset, plus half the module size.
        int cx = GameWorld.actors[playerIndex].sprite.x + -(Controller.frameAnchorX[character_index][frameIndex] & 255) + (Controller.moduleOffsetX[character_index][frameIndex][0] & 255) + halfWidth;
        int cy = GameWorld.actors[playerIndex].sprite.y + -(Controller.frameAnchorY[character_index][frameIndex] & 255) + (Controller.moduleOffsetY[character_index][frameIndex][0] & 255) + halfHeight;
        bossSprite2.setPosition(cx, cy);
        byte direction = Actor.directionOf(playerSprite.sprite.x - cx, playerSprite.sprite.y - cy, false);
        // Pointer frames are direction + 1, and setFrame runs only when the direction changes.
        if (bossSprite2.sprite.animation != direction + 1) {
            bossSprite2.sprite.setFrame(direction + 1, 0);
        }
    }

    public static final void selectUnit(short index) {
        int tries = 0;
        clearSelection();
        if (index < 0) {
            do {
                // Steps to the next slot, wrapping at selectableCount and skipping empty slots and
                // spriteSet 11. The tries bound ends the loop after selectableCount + 1 steps even if
                // no slot qualifies, leaving currentActor wherever it stopped.
                if (playerIndex == unitCount - 1) {
                    playerIndex = 0;
                } else {
                    playerIndex++;
                }
                tries++;
            } while ((GameWorld.actors[playerIndex] == null || GameWorld.actors[playerIndex].spriteSet == 11) && tries <= unitCount);
        } else {
            // Non-negative indices are used as given, without checks.
            playerIndex = (byte) index;
        }
        flags[11] = true;
        Actor.shakeTimer = 0;
        // flags[19] and flags[20] survive only while actor 1 is selected.
        if (playerIndex != 1) {
            flags[19] = false;
            flags[20] = false;
        }
    }

    public static final void focusSelected() {
        if (GameWorld.actors[playerIndex] == null) {
            return;
        }
        if (GameWorld.actors[playerIndex].variant != 3) {
            // Puts the cursor 16 pixels from the actor in its facing direction; direction 2 at
            // (100, 50) gives (116, 50). A role 3 actor leaves the cursor where it is.
            playerSprite.setPosition(GameWorld.actors[playerIndex].sprite.x + (directionOffsets[GameWorld.actors[playerIndex].direction][0] << 4), GameWorld.actors[playerIndex].sprite.y + (directionOffsets[GameWorld.actors[playerIndex].direction][1] << 4));
        }
        clampPlayerPosition();
        // Group 2 actors with role 3 are hidden while a role 2 actor is current, and shown
        // otherwise.
        if (GameWorld.actors[playerIndex].variant == 2) {
            for (int i = 0; i < spriteCount; i++) {
                if (GameWorld.actors[i] != null && GameWorld.actors[i].type == 2 && GameWorld.actors[i].variant == 3) {
                    GameWorld.actors[i].sprite.visible = false;
                }
            }
        } else {
            for (int i2 = 0; i2 < spriteCount; i2++) {
                if (GameWorld.actors[i2] != null && GameWorld.actors[i2].type == 2 && GameWorld.actors[i2].variant == 3) {
                    GameWorld.actors[i2].sprite.visible = true;
                }
            }
        }
        if (GameWorld.actors[playerIndex].variant != 3) {
            flags[14] = true;
            playerSprite.sprite.setFrame(0, 0);
        } else {
            playerSprite.sprite.setFrame(11, 0);
        }
        setupLineStep(playerSprite.sprite.x, playerSprite.sprite.y);
    }

    private static final void handleInput() {
        flags[14] = false;
        if (screenState == 1) {
            // Each mask combines two key bits, so either key works. The chain gives right priority
            // over left, up and down, and only one axis moves per frame.
            if ((keyState & 8208) != 0) {
                accelerateCursor();
                moveCursor(1, 0);
            } else if ((keyState & 2056) != 0) {
                accelerateCursor();
                moveCursor(-1, 0);
            } else if ((keyState & 514) != 0) {
                accelerateCursor();
                moveCursor(0, -1);
            } else if ((keyState & 32772) != 0) {
                accelerateCursor();
                moveCursor(0, 1);
            }
        } else if ((pressedKeys & 8208) != 0) {
            if (endX < 2) {
                endX++;
                playerSprite.targetIndex++;
            }
        } else if ((pressedKeys & 2056) != 0) {
            if (endX > 0) {
                endX--;
                playerSprite.targetIndex--;
            }
        } else if ((pressedKeys & 514) != 0) {
            if (endY > 0) {
                endY--;
                playerSprite.targetIndex -= 3;
            }
        } else if ((pressedKeys & 32772) != 0 && endY < 2) {
            endY++;
            playerSprite.targetIndex += 3;
        }
        // Fire toggles the menu in state 1. Elsewhere it needs actor 0 present with its cooldown
        // at 0.
        if ((pressedKeys & 4097) != 0) {
            if (screenState == 1) {
                setFlag21(!flags[21]);
            } else if (GameWorld.actors[0] != null && GameWorld.actors[0].cooldown == 0) {
                unlocked[1] = true;
                playTrack(9, false);
            }
        }
        if (screenState == 2) {
            // The cursor sits 16 pixels above the grid point.
            playerSprite.setPosition(columnX[endX], columnY[endY] - 16);
        }
    }

	/**
	 * Does nothing, flag included, until buttonCancel exists.
	 */
	private static final void setFlag21(boolean value) {
		if (buttonCancel == null)
			return;
		flags[21] = value;
		if (flags[21])
			buttonCancel.sprite.setFrame(1, 0);
		else
			buttonCancel.sprite.setFrame(0, 0);
	}

	public static final void activateSlot(byte id) {
		if (GameWorld.pendingEvent == id)
			GameWorld.eventActive = true;
	}

	/**
	 * Fires at most once: pendingEvent must match and is cleared afterwards. With
	 * requiresActivated it also waits for activateSlot to set eventActive.
	 */
	public static final void checkTimedEvent(byte id, int maxTime, short message, boolean requiresActivated) {
		if ((GameWorld.pendingEvent == id) && (requiresActivated && GameWorld.eventActive || !requiresActivated)) {
			if ((startTime - GameWorld.eventTime) < maxTime) {
				recordEvent((short) 4, message);
				GameWorld.pendingEvent = 0;
			}
		}
	}

	/**
	 * Keeps the sprite's current frame inside the world. Frame offsets are masked with 255 so they
	 * read as 0..255. Example: maxScrollX 200, width 24, offset 8 gives x at most 503.
	 */
	public static final void clampPlayerPosition() {
		short minX = (short) ((Controller.frameAnchorX[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]]) & 255);
		short minY = (short) ((Controller.frameAnchorY[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]]) & 255);
		short spriteW = (Controller.frameWidth[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]]);
		short spriteH = (Controller.frameHeight[playerSprite.spriteSet][Controller.animFrames[playerSprite.spriteSet][playerSprite.sprite.animation][0]]);

		if (playerSprite.sprite.x < minX)
			playerSprite.sprite.x = minX;
		if (playerSprite.sprite.y < minY)
			playerSprite.sprite.y = minY;
		if (playerSprite.sprite.x >= GameWorld.maxScrollX + 320 - spriteW + minX)
			playerSprite.sprite.x = GameWorld.maxScrollX + 320 - spriteW + minX - 1;
		if (playerSprite.sprite.y >= GameWorld.maxScrollY - 45 + 240 - spriteH + minY)
			playerSprite.sprite.y = GameWorld.maxScrollY - 45 + 240 - spriteH + minY - 1;
	}

	private static final void handlePlayInput() {
		int i;
		Actor pSprite = GameWorld.actors[playerIndex];
		// State 12 on any unit except type 11 locks the action key.
		boolean critUsed = pSprite != null && pSprite.state == 12 && pSprite.spriteSet != 11;

		if (playerSprite.sprite.animation == 7 && !hasKeys[1]) {
			boolean done = false;
			for (i = 0; i < 3; i++) {
				if (GameWorld.actors[i] != null &&
						(GameWorld.actors[i].health < GameWorld.actors[i].maxHealth)) {
					if (i == playerSprite.linkedIndex) {
						if (!done) {
							done = true;
							pSprite.targetIndex = i;
						} else if (GameWorld.actors[i].sprite.y > GameWorld.actors[pSprite.targetIndex].sprite.y)
							GameWorld.actors[playerIndex].targetIndex = i;
					}
				}
			}
		} else {
			if (unitCount == 3 && !hasKeys[1] && GameWorld.actors[2] != null) {
				if (GameWorld.actors[2].targetIndex >= 0)
					GameWorld.actors[2].targetIndex = -1;
			}
		}

		if (playerSprite.sprite.animation != 6) {
			hasKeys[0] = false;
			if (Actor.aimTimer > 0) {
				Actor.aimTimer = -1;
			}
		}

		// Any action key cancels pending orders whose mode the sprite has already left.
		if ((keyState & 0x1001) != 0) {
			if (hasKeys[1] && playerSprite.sprite.animation != 7)
				hasKeys[1] = false;
			if (hasKeys[2] && playerSprite.sprite.animation != 2)
				hasKeys[2] = false;
			if (pSprite.headingToGun && playerSprite.sprite.animation != 9)
				pSprite.headingToGun = false;
			if (playerIndex == 2 && playerSprite.sprite.animation != 6)
				hasKeys[0] = false;
		}

		// The activation started in activateEntity completes only once unit 2 is back in state 0.
		if (hasKeys[1] && GameWorld.actors[2].state == 0) {
			unlocked[5] = true;
			hasKeys[1] = false;
		}

		// After the unit arrived next to its target it faces that target. Variants 1 and 2 shift
		// to their own block of 8 animations.
		if (hasKeys[2] && pSprite.state == 0) {
			if (GameWorld.actors[Actor.targetEnemy] != null) {
				unlocked[3] = true;
				attackTimer = 15;
				pSprite.sprite.setFrame(68 + Actor.directionOf(
					GameWorld.actors[Actor.targetEnemy].sprite.x - pSprite.sprite.x,
					GameWorld.actors[Actor.targetEnemy].sprite.y - pSprite.sprite.y, false), 0);
				if (pSprite.variant == 1)
					pSprite.sprite.animation += 8;
				else if (pSprite.variant == 2)
					pSprite.sprite.animation += 16;

				pSprite.sprite.looping = false;
				Actor.attackCooldown = 20;
			}
			hasKeys[2] = false;
		}

		// Runs once the unit reached its aim spot: arms a 32-tick aim and picks direction 1, 2 or
		// 3 from the stored offset, else 0.
		if (hasKeys[0] && Actor.aimTimer < 0 && pSprite.state == 0 && playerSprite.sprite.animation == 6) {
			Actor.aimTimer = 32;
			int dir = 0;
			if (pendingTicks > 0)
				dir = 1;
			else if (counter > 0)
				dir = 2;
			else if (pendingTicks < 0)
				dir = 3;
			if (pSprite.sprite.animation != 64 + dir && playerIndex == 2) {
				pSprite.sprite.setFrame(64 + dir, 0);
				playTrack(12, false);
			}
		}

		if (pSprite != null && screenState != 3) {
			playerSprite.state = 0;
			if (flags[8])
				return;

			levelStage = playerSprite.sprite.animation;

			if (defaultSpeed == 1 && flags[14])
				chooseTarget(false);
			else
				chooseTarget(true);

			// attackTimer counts down from 15 and -1 means idle. Holding the action key refreshes
			// the view each tick, and other held keys cancel the timer.
			if (attackTimer >= 0) {
				attackTimer--;
				if ((keyState & 0x1001) != 0) {
					refreshView();
				} else if (heldKeys != 0) {
					attackTimer = -1;
				}
			}

			if (levelStage == 9 && playerSprite.sprite.animation != 9 && !pSprite.headingToGun)
				pSprite.linkedIndex = -1;

			if ((levelStage == 3 || levelStage == 4) && playerSprite.sprite.animation == 0) {
				attackTimer = 15;
			}

			// Leaving an action mode back to mode 0 refreshes the view only at speed 1 or below.
			if (levelStage != playerSprite.sprite.animation) {
				if (defaultSpeed <= 1) {
					if ((levelStage == 4 || levelStage == 3 || levelStage == 5 ||
							levelStage == 2 || levelStage == 6) &&
							playerSprite.sprite.animation == 0) {
						refreshView();
					}
				}

				if (levelStage == 2 || playerSprite.sprite.animation == 2)
					flags[10] = true;
			}

			flags[14] = false;

			// The branches give priority in this order: right, left, up, down, action. Only one
			// input is handled per call.
			if ((keyState & 0x2010) != 0) {
				accelerateCursor();
				moveCursor(1, 0);
			} else if ((keyState & 0x808) != 0) {
				accelerateCursor();
				moveCursor(-1, 0);
			} else if ((keyState & 0x202) != 0) {
				accelerateCursor();
				moveCursor(0, -1);
			} else if ((keyState & 0x8004) != 0) {
				accelerateCursor();
				moveCursor(0, 1);
			} else if ((keyState & 0x1001) != 0 && !critUsed) {
				if (screenState != 3 && playerSprite.sprite.animation != 2)
					flags[9] = true;

				switch (playerSprite.sprite.animation) {
					case 0: {
						if (keyState == pressedKeys && !flags[19]) {
							// A repeated single move to the position already commanded is skipped.
							// lastKey 0 marks it as the single-unit kind.
							if (bossHealth != playerSprite.sprite.x || bonusPoints != playerSprite.sprite.y || lastKey != 0) {
								if (GameWorld.actors[playerIndex].moveTo(
										playerSprite.sprite.x -
												(directionOffsets[pSprite.direction][0] << 1),
										playerSprite.sprite.y -
												(directionOffsets[pSprite.direction][1] << 1))) {
									bossHealth = playerSprite.sprite.x;
									bonusPoints = playerSprite.sprite.y;
									lastKey = 0;
									checkTimedEvent((byte) 1, 200, (short) 193, false);
								}
								pressedKeys = 0;
							}
						}
					}
					break;

					case 2: {
						if (keyState == pressedKeys && Actor.attackCooldown < 1 && Actor.targetEnemy >= 0 &&
								GameWorld.actors[Actor.targetEnemy] != null && pSprite != null) {
							byte dir;
							// Up-ish directions (0 and 7) collapse to 0 and down-ish ones (3 to 5)
							// to 4. Directions 1, 2 and 6 are kept.
							if ((dir = Actor.directionOf(pSprite.sprite.x -
												GameWorld.actors[playerSprite.linkedIndex].sprite.x,
										pSprite.sprite.y -
												GameWorld.actors[playerSprite.linkedIndex].sprite.y, false)) < 1 ||
									dir == 7) {
								dir = 0;
							} else if (dir == 3 || dir == 4 || dir == 5)
								dir = 4;

							if (pSprite.moveTo(
									GameWorld.actors[playerSprite.linkedIndex].sprite.x +
											(directionOffsets[dir][0] << 2),
									GameWorld.actors[playerSprite.linkedIndex].sprite.y +
											(directionOffsets[dir][1] << 2))) {
								hasKeys[2] = true;
							}
						}
					}
					break;

					case 3: {
						if (pSprite.cooldown == 0 && Actor.ammo[Actor.selectedWeapon[playerIndex]] > 0) {
							pSprite.direction = Actor.directionOf(
									playerSprite.sprite.x - pSprite.sprite.x,
									playerSprite.sprite.y - pSprite.sprite.y, false);
							if (pSprite.state == 1) {
								bossHealth = 0;
								bonusPoints = 0;
							}
							pSprite.setState((byte) 2);

							Actor.ammo[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							unlocked[1] = true;

							activateSlot((byte) 2);

							if (Actor.selectedWeapon[playerIndex] == 0)
								playTrack(6, false);
							else
								playTrack(9, false);

							pSprite.cooldown = 4;

							setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 4:
					case 14: {
						if (pSprite.cooldown == 0 &&
								(screenState == 4 || Actor.grenades[Actor.selectedWeapon[playerIndex]] > 0)) {
							pSprite.direction = Actor.directionOf(
									playerSprite.sprite.x - pSprite.sprite.x,
									playerSprite.sprite.y - pSprite.sprite.y, false);
							if (pSprite.state == 1) {
								bossHealth = 0;
								bonusPoints = 0;
							}
							pSprite.setState((byte) 2);
							Actor.grenades[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							unlocked[2] = true;

							if (playerSprite.sprite.animation == 14)
								activateSlot((byte) 8);

							playTrack(17, false);

							pSprite.cooldown = 25;

							if (screenState != 4)
								setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 5:
						// -10 appears to be the drive timer's resting value. A new drive needs it
						// and a spare charge.
						if (Actor.driveTimer == -10 && Actor.driveCharges > 0) {
							Actor.driveCharges--;
							Actor.driveTimer = 80;

							startUnitAction(pSprite);
						}
						break;

					case 6: {
						if (keyState != pressedKeys || Actor.aimTimer >= 0) {
							break;
						}

						aimAtUnit(pSprite);
					}
					break;

					case 7: {
						if (keyState != pressedKeys)
							break;

						activateEntity(pSprite);

						refreshView();
					}
					break;

					case 9: {
						if (bossHealth == playerSprite.sprite.x && bonusPoints == playerSprite.sprite.y) {
							break;
						}

						Actor linked = GameWorld.actors[pSprite.linkedIndex];
						if (GameWorld.actors[playerIndex].moveTo(
								linked.getCoordinate(true) -
										(directionOffsets[pSprite.direction][0] << 1),
								linked.sprite.y -
										(Controller.frameAnchorY[linked.spriteSet][Controller.animFrames[linked.spriteSet]
												[linked.sprite.animation][linked.sprite.frame]] & 255) +
										Controller.frameHeight[linked.spriteSet][Controller.animFrames[linked.spriteSet]
												[linked.sprite.animation][linked.sprite.frame]] +
										(directionOffsets[GameWorld.actors[playerIndex].direction][1] << 1))) {
							pSprite.headingToGun = true;
							Actor.linkState = -1;
							refreshView();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x80) != 0) {
				if (screenState != 4 && flags[25]) {
					heldKeys = 0;

					if (pSprite.variant == 1) {
						if (flags[20]) {
							flags[19] = flags[20] = false;
						}
					}

					selectUnit((short) -1);

					focusSelected();
				}
			} else if ((pressedKeys & 0x40000) != 0 && !flags[20]) {
				switch (playerSprite.sprite.animation) {
					case 0: {
						if (bossHealth == playerSprite.sprite.x && bonusPoints == playerSprite.sprite.y && lastKey == 1) {
							break;
						}

						int totalA = 0;
						for (i = 0; i < unitCount; i++)
							if (GameWorld.actors[i] != null && GameWorld.actors[i].spriteSet != 11)
								totalA++;

						// Each round places units on successive offset pairs. A unit whose moveTo
						// fails is skipped and its slot passes to the next unit. With three units
						// each round tries the next of the formationCount layouts. It retries
						// until all units moved or every layout was tried.
						int totalB, run = 0;
						do {
							switch (totalA) {
								case 1:
									formationOffsets[0] = 0;
									formationOffsets[1] = 0;
									break;

								case 2:
									formationOffsets[0] = -8;
									formationOffsets[1] = 0;
									formationOffsets[2] = +8;
									formationOffsets[3] = 0;
									break;

								case 3: {
									// Three units use all six entries of formationOffsets as x,y
									// pairs.
									for (i = 0; i < totalA << 1; i += 2) {
										formationOffsets[i] =
												formationX[formationIndex][i >> 1];
										formationOffsets[i + 1] =
												bounceTable[formationIndex][i >> 1];
									}

									formationIndex++;
									if (formationIndex == (formationCount))
										formationIndex = 0;
								}
								break;
							}

							totalB = 0;
							run++;
							for (i = 0; i < unitCount; i++) {
								// Each remaining unit takes the next free slot of the formation
								if (GameWorld.actors[i] != null && GameWorld.actors[i].spriteSet != 11) {
									if (GameWorld.actors[i].moveTo(
											playerSprite.sprite.x - (directionOffsets[GameWorld.actors[i].direction][0] << 1) +
													formationOffsets[totalB << 1],
											playerSprite.sprite.y - (directionOffsets[GameWorld.actors[i].direction][1] << 1) +
													formationOffsets[(totalB << 1) + 1])) {
										totalB++;
									}
								}
							}
						} while (totalB != totalA && run < formationCount);

						// Remembers the spot and the command kind (1 = squad move), so repeating
						// it at the same place is ignored.
						if (totalB > 0) {
							bossHealth = playerSprite.sprite.x;
							bonusPoints = playerSprite.sprite.y;
							lastKey = 1;

							confirmSquadMove();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x20) != 0) {
				if (playerIndex != 2)
					selectNextWeapon();
			}

			if (critUsed) {
				if ((pressedKeys & 0x1001) != 0) {
					resetUnitTarget();
					refreshView();
				} else {
					playerSprite.cycleFrames((byte) 0, (byte) 5, (byte) 4);

					// Sound 11 plays on player 11 - 4.
					if (players[7] != null && players[7].getState() != Player.STARTED) {
						playTrack(11, false);
					}

					if (playerSprite.linkedIndex >= 0 && GameWorld.actors[playerSprite.linkedIndex].status == 2) {
						unlocked[6] = true;
					}
				}
			}

			// In mode 7 with a cooldown running, the animation is restarted at frame 0 instead of
			// advancing.
			if (playerSprite.sprite.animation == 7 && pSprite.cooldown > 0)
				playerSprite.sprite.setFrame(playerSprite.sprite.animation, 0);
			else
				playerSprite.sprite.update();
		}
	}

	private static final void activateEntity(Actor pSprite) {
		Actor target = GameWorld.actors[playerSprite.linkedIndex];
		if (pSprite != null && target != null && pSprite.cooldown == 0) {
			// Charges are checked but not spent here. Reaching the spot only sets hasKeys[1].
			if (Actor.healCharges > 0) {
				byte dir;

				dir = Actor.directionOf(pSprite.sprite.x -
								target.sprite.x,
						pSprite.sprite.y -
								target.sprite.y, false);

				if (pSprite.hasArrived() || pSprite.moveTo(target.sprite.x +
								(directionOffsets[dir][0] << 2),
						target.sprite.y +
								(directionOffsets[dir][1] << 2))) {
					hasKeys[1] = true;
				}
			}
		}
	}

	private static final void aimAtUnit(Actor pSprite) {
		pendingTicks = (playerSprite.sprite.x - pSprite.sprite.x);
		counter = (playerSprite.sprite.y - pSprite.sprite.y);

		// Snaps to the dominant axis: 4 pixels horizontally or 2 vertically, on the side of the
		// unit. The signs left in accelCounter and counter later pick the aim animation 64..67.
		if (Math.abs(pendingTicks) > Math.abs(counter)) {
			counter = 0;

			if (pendingTicks > 0)
				pendingTicks = 4;
			else
				pendingTicks = -4;
		} else {
			pendingTicks = 0;

			if (counter > 0)
				counter = 2;
			else
				counter = -2;
		}

		if (pSprite.moveTo(playerSprite.getCoordinate(true) - pendingTicks,
				playerSprite.getCoordinate(false) - counter)) {
			hasKeys[0] = true;
		}
	}

	private static final void startUnitAction(Actor pSprite) {
		pSprite.direction = Actor.directionOf(playerSprite.sprite.x -
						pSprite.sprite.x,
				playerSprite.sprite.y -
						pSprite.sprite.y, false);
		pSprite.setState((byte) 0);
		Actor.driveX = playerSprite.sprite.x;
		Actor.driveY = playerSprite.sprite.y;
		setSelectedTarget(playerIndex, 0, 0, 0);
		playTrack(7, false);
	}

	private static final void resetUnitTarget() {
		Actor pSprite;

		if ((pSprite = GameWorld.actors[playerIndex]) != null) {
			pSprite.linkedIndex = -1;
			pSprite.headingToGun = false;

			// Leaving state 12 moves playerSprite back onto the unit.
			if (GameWorld.actors[playerIndex].state == 12) {
				pSprite.setState((byte) 0);
				playerSprite.sprite.x = pSprite.sprite.x;
				playerSprite.sprite.y = pSprite.sprite.y;
			}
		}
	}

	public static final void selectNextWeapon() {
		short ammo1;
		byte temp1 = Actor.selectedWeapon[playerIndex];
		int temp2 = 0;
		do {
			temp2++;
			Actor.selectedWeapon[playerIndex]++;
			if (Actor.selectedWeapon[playerIndex] == Actor.weaponCount)
				Actor.selectedWeapon[playerIndex] = 0;

			if (playerIndex == 0)
				ammo1 = Actor.ammo[Actor.selectedWeapon[playerIndex]];
			else
				ammo1 = Actor.grenades[Actor.selectedWeapon[playerIndex]];

		} while ((Actor.selectedWeapon[playerIndex] == temp1 || ammo1 == 0) && temp2 < 4);

		// No other stocked weapon was found within 4 steps, so the choice falls back to weapon 0
		// and the switch sound is not played.
		if (temp2 >= 4) {
			Actor.selectedWeapon[playerIndex] = 0;
			if (playerIndex == 1 && flags[20] &&
					Actor.grenades[Actor.selectedWeapon[playerIndex]] == 0) {
				flags[19] = flags[20] = false;

				playerSprite.setPosition(GameWorld.actors[playerIndex].sprite.x +
								(directionOffsets[GameWorld.actors[playerIndex].direction][0] << 4),
						GameWorld.actors[playerIndex].sprite.y +
								(directionOffsets[GameWorld.actors[playerIndex].direction][1] << 4));
				setupLineStep(playerSprite.sprite.x, playerSprite.sprite.y);
				playerSprite.sprite.setFrame(0, 0);
				flags[14] = true;
			}
		} else {
			playTrack(19, false);
		}
		flags[10] = true;
	}

	/**
	 * An x of 0 or less means "use the unit's own position", so coordinate 0 cannot be passed
	 * explicitly. GameWorld.units[id] must then be non-null.
	 */
	public static final void setSelectedTarget(int id, int type, int x, int y) {
		keyRepeat[0] = id;
		keyRepeat[1] = type;

		if (x > 0) {
			keyRepeat[2] = x;
			keyRepeat[3] = y;
		} else {
			keyRepeat[2] = GameWorld.actors[id].sprite.x;
			keyRepeat[3] = GameWorld.actors[id].sprite.y;
		}
	}

	/**
	 * Centres the camera on the target, clamps it to the scroll range, then prepares a
	 * Bresenham-style step from the current scroll to that point. coins holds the vertical
	 * distance, dirY its sign, deltaX the horizontal distance and animTime its sign. Example:
	 * scroll (0,0), target (400,197), large enough max scroll: end (240,100), doubled 480 and 200,
	 * frameCounter = 200 - 240 = -40.
	 */
	static final void setupLineStep(int targetX, int targetY) {
		targetX -= 160;
		if (targetX < 0)
			targetX = 0;
		if (targetX > GameWorld.maxScrollX)
			targetX = GameWorld.maxScrollX;

		targetY -= 97;
		if (targetY <= 0)
			targetY = 0;
		else if (targetY >= GameWorld.maxScrollY)
			targetY = GameWorld.maxScrollY;

		endX = targetX;
		endY = targetY;

		coins = endY - scrollY;
		deltaX = endX - scrollX;

		if (coins < 0) {
			coins = -coins;
			dirY = -1;
		} else {
			dirY = 1;
		}
		if (deltaX < 0) {
			deltaX = -deltaX;
			animTime = -1;
		} else {
			animTime = 1;
		}

		// With no distance to travel, the pan flag is cleared and nothing is started.
		if (deltaX == 0 && coins == 0) {
			flags[8] = false;
			return;
		}

		coins <<= 1;
		deltaX <<= 1;

		if (deltaX > coins)
			frameCounter = coins - (deltaX >> 1);
		else
			frameCounter = deltaX - (coins >> 1);

		// While flags[8] is set, updateCamera returns before reading any input.
		flags[8] = true;
	}

	public static final short readUnsignedByte(byte[] buf) {
		return (short) (buf[bufPos++] & 255);
	}

	public static final short readShort(byte[] buf) {
		// Little-endian, advancing the shared cursor bufPos, which every reader and writer in this
		// class moves. Example: bytes 0x34, 0x12 give 0x1234.
		int value = (buf[bufPos] & 255) + ((buf[bufPos + 1] & 255) << 8);
		bufPos += 2;
		return (short) value;
	}

	/**
	 * Little-endian 32-bit read; advances bufPos by 4.
	 */
	public static final int readInt(byte[] buf) {
		int value = buf[bufPos] & 255 | ((buf[bufPos + 1] & 255) << 8) |
			((buf[bufPos + 2] & 255) << 16) | ((buf[bufPos + 3] & 255) << 24);
		bufPos += 4;
		return value;
	}

	// stores only the lower 32 bits, as two little-endian shorts
	private static final void writeLong(long value) {
		writeShort((int) (value & 0xffff));
		writeShort((int) (value >> 16 & 0xffff));
	}

	private static final void writeShort(int val) {
		saveData[bufPos++] = (byte) (val & 255);
		saveData[bufPos++] = (byte) (val >> 8 & 255);
	}

	private static final void writeBytes(byte[] src) {
		// The length prefix is one byte and readString reads it signed, so only strings of up to
		// 127 bytes round-trip.
		saveData[bufPos++] = (byte) src.length;
		System.arraycopy(src, 0, saveData, bufPos, src.length);
		bufPos += src.length;
	}

	private static final String readString() {
		String str = new String(saveData, bufPos + 1, saveData[bufPos]);
		bufPos += saveData[bufPos] + 1;
		return str;
	}

	private static final void syncRecordStore(boolean save, boolean loadBoss) {
		// Bytes 0 to 12 hold settings and are not touched here. Byte 11 is the entry count and
		// byte 12 gates the game-state section (100 means none).
		bufPos = 13;
		RecordStore rs = null;
		try {
			// Only the first record of the store is used, always as the whole 1001-byte buffer.
			// The store is created on first use.
			rs = RecordStore.openRecordStore("DF", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int recordCount;
			if (save) {
				writeBytes(lastStorageKey.getBytes());
				writeShort(currentScore);
				recordCount = 0;
				while (recordCount < saveData[11]) {
					writeBytes(entryNames[recordCount].getBytes());
					writeLong(entryScores[recordCount]);
					saveData[bufPos++] = entryLevels[recordCount];
					++recordCount;
				}
				if (loadBoss && saveData[12] != 100) {
					syncGameState(save);
				}
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), saveData, 0, 1001);
				} else {
					rs.addRecord(saveData, 0, 1001);
				}
			} else if (re.hasNextElement()) {
				rs.getRecord(re.nextRecordId(), saveData, 0);
				lastStorageKey = readString();
				currentScore = readShort(saveData);

				for (int i = 0; i < saveData[11]; ++i) {
					entryNames[i] = readString();
					entryScores[i] = readInt(saveData);
					entryLevels[i] = saveData[bufPos++];
				}

				if (loadBoss && saveData[12] != 100) {
					syncGameState(save);
				}
			} else {
				// No record yet, so flags[0] marks a first run.
				flags[0] = true;
			}

			re.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The store is closed even when reading or writing failed; errors are only printed.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Byte layout from offset 151 must be read back in exactly the order it is written: flag
	 * bytes, one record per loaded slot, bonuses, positions, keys and flags, actor state, then
	 * stats. Adding or moving a field means changing both branches together.
	 */
	private static final void syncGameState(boolean save) {
		if (saveData[8] != 0) {
			return;
		}
		// the game state follows the header and the named entries
		bufPos = 151;

		int startLookup;
		int lookup;
		if (save) {
			saveData[bufPos++] = saveData[10];
			saveData[bufPos++] = deathCount;
			writeShort(currentScore);

			// One byte per world flag, padded to a fixed 20-byte slot so the fields after it keep
			// the same offset; bossX must not exceed 20.
			for (startLookup = 0; startLookup < bossX; ++startLookup) {
				saveData[bufPos++] = (byte) (GameWorld.triggerFired[startLookup] ? 1 : 0);
			}

			bufPos += 20 - bossX;

			for (startLookup = 0; startLookup < GameWorld.actors.length; ++startLookup) {
				Actor actor = GameWorld.actors[startLookup];

				// A spawned actor created from this slot takes precedence over the loaded
				// template.
				for (lookup = 0; lookup < GameWorld.drivenCount; ++lookup) {
					if (GameWorld.drivenActors[lookup] != null && GameWorld.drivenActors[lookup].actorIndex == startLookup) {
						actor = GameWorld.drivenActors[lookup];
						break;
					}
				}

				// A slot is written as a single 0 when there is no actor, or when it has neither
				// health nor amount left. Otherwise it is 1 plus health plus type-specific extras,
				// so the record length depends on the actor's type.
				if (actor == null || actor != null && actor.health <= 0 && actor.lives <= 0) {
					saveData[bufPos++] = 0;
				} else {
					saveData[bufPos++] = 1;
					writeShort(actor.health);
					if (actor.type == 0) {
						writeShort(actor.sprite.x);
						writeShort(actor.sprite.y);
					} else if (actor.type == 2 && actor.variant == 4) {
						saveData[bufPos++] = actor.lives;
					}
				}
			}

			for (startLookup = 0; startLookup < bonuses.length; ++startLookup) {
				writeShort(bonuses[startLookup]);
			}

			writeShort(scrollX);
			writeShort(scrollY);
			writeShort(playerSprite.sprite.x);
			writeShort(playerSprite.sprite.y);
			writeShort(moneyCount);
			saveData[bufPos++] = playerIndex;
			writeLong(elapsedMillis);
			saveData[bufPos++] = (byte) (hasKeys[0] ? 1 : 0);
			saveData[bufPos++] = (byte) (hasKeys[2] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[20] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[19] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[5] ? 1 : 0);
			saveData[bufPos++] = (byte) playerSprite.sprite.animation;
			saveData[bufPos++] = (byte) playerSprite.targetIndex;
			saveData[bufPos++] = (byte) (hasKeys[1] ? 1 : 0);
			saveData[bufPos++] = Actor.aimTimer;
			saveData[bufPos++] = Actor.aimStep;
			saveData[bufPos++] = Actor.driveTimer;
			saveData[bufPos++] = GameWorld.actors[playerIndex].state;
			saveData[bufPos++] = (byte) GameWorld.actors[playerIndex].targetIndex;

			for (startLookup = 0; startLookup <= 2; ++startLookup) {
				writeShort(Actor.ammo[startLookup]);
				writeShort(Actor.grenades[startLookup]);
			}

			writeShort(Actor.driveCharges);
			writeShort(Actor.healCharges);
		} else {
			saveData[10] = saveData[bufPos++];
			deathCount = saveData[bufPos++];
			currentScore = readShort(saveData);

			for (startLookup = 0; startLookup < bossX; ++startLookup) {
				GameWorld.triggerFired[startLookup] = saveData[bufPos++] == 1;
			}

			bufPos += 20 - bossX;
			if (flags[26]) {
				flags[25] = true;
			}

			for (short flagIndex = 0; flagIndex < GameWorld.triggerFired.length; ++flagIndex) {
				if (GameWorld.triggerFired[flagIndex]) {
					selectedIndex = flagIndex;
					selectedItem = GameWorld.scriptEndSteps[selectedIndex];
					lastStep = -2;
					barHeight = 16;
					focusSelected();
				}
			}

			for (startLookup = 0; startLookup < GameWorld.actors.length; ++startLookup) {
				Actor actor = GameWorld.actors[startLookup];
				// A 0 byte means the actor was gone at save time, so the slot is passed to
				// handleItemPickup and then cleared. The reader must consume the same
				// variable-length record the writer produced for this actor type.
				if (saveData[bufPos++] == 0) {
					if (GameWorld.actors[startLookup] != null) {
						handleItemPickup(GameWorld.actors[startLookup]);
						GameWorld.actors[startLookup] = null;
					}
				} else {
					if (actor == null) {
						for (lookup = 0; lookup < GameWorld.drivenActors.length; ++lookup) {
							if (GameWorld.drivenActors[lookup] != null && GameWorld.drivenActors[lookup].actorIndex == startLookup) {
								actor = GameWorld.drivenActors[lookup];
								break;
							}
						}
					}

					actor.health = readShort(saveData);
					if (actor.type == 0) {
						actor.sprite.x = readShort(saveData);
						actor.sprite.y = readShort(saveData);
						actor.updateDepth();
					} else if (actor.type == 2 && actor.variant == 4) {
						actor.lives = saveData[bufPos++];
						// A type 2 subtype 4 actor saved with amount left but no health is
						// restored straight into its dying state.
						if (actor.health <= 0) {
							actor.active = false;
							actor.waiting = true;
							actor.waitStart = System.currentTimeMillis();
						}
					}
				}
			}

			for (startLookup = 0; startLookup < bonuses.length; ++startLookup) {
				bonuses[startLookup] = readShort(saveData);
				enemyHp[startLookup] = bonuses[startLookup];
			}

			scrollX = readShort(saveData);
			scrollY = readShort(saveData);
			// Player position is held in locals and assigned only after every actor is reset and
			// restoreWorld runs, so the saved values are the last write.
			short playerX = readShort(saveData);
			short playerY = readShort(saveData);
			moneyCount = readShort(saveData);
			playerIndex = saveData[bufPos++];
			// Only the low 32 bits were stored, and readInt sign-extends, so values of 2^31 or
			// more come back negative.
			elapsedMillis = readInt(saveData);

			for (lookup = 0; lookup < GameWorld.actors.length; ++lookup) {
				if (GameWorld.actors[lookup] != null) {
					GameWorld.actors[lookup].reset();
				}
			}

			restoreWorld();
			playerSprite.sprite.x = playerX;
			playerSprite.sprite.y = playerY;
			hasKeys[0] = saveData[bufPos++] == 1;
			hasKeys[2] = saveData[bufPos++] == 1;
			flags[20] = saveData[bufPos++] == 1;
			flags[19] = saveData[bufPos++] == 1;
			flags[5] = saveData[bufPos++] == 1;
			playerSprite.sprite.animation = saveData[bufPos++];
			playerSprite.targetIndex = saveData[bufPos++];
			// The saved target slot may have been cleared above; -1 means no target.
			if (playerSprite.targetIndex != -1 && GameWorld.actors[playerSprite.targetIndex] == null) {
				playerSprite.targetIndex = -1;
			}

			inSaveLoad = true;
			handlePlayInput();
			inSaveLoad = false;
			hasKeys[1] = saveData[bufPos++] == 1;
			Actor.aimTimer = saveData[bufPos++];
			Actor.aimStep = saveData[bufPos++];
			Actor.driveTimer = saveData[bufPos++];
			// -10 marks that no action was pending.
			if (Actor.driveTimer != -10) {
				startUnitAction(GameWorld.actors[playerIndex]);
			}

			if (Actor.aimTimer < 0 && hasKeys[0] && playerSprite.targetIndex != -1 &&
				GameWorld.actors[playerSprite.targetIndex].isActive()) {
				aimAtUnit(GameWorld.actors[playerIndex]);
			}

			byte savedAction = saveData[bufPos++];
			GameWorld.actors[playerIndex].targetIndex = saveData[bufPos++];
			if (savedAction == 12) {
				GameWorld.actors[playerIndex].savedAtGun = true;
			}

			if (hasKeys[1] && !unlocked[5] && savedAction != 0) {
				activateEntity(GameWorld.actors[playerIndex]);
			}

			for (startLookup = 0; startLookup <= 2; ++startLookup) {
				Actor.ammo[startLookup] = readShort(saveData);
				Actor.grenades[startLookup] = readShort(saveData);
			}

			Actor.driveCharges = readShort(saveData);
			Actor.healCharges = readShort(saveData);
		}

	}

	private static final void resumeGame() {
		// Adds the wall time since the last frame so elapsedMillis spans the interruption.
		elapsedMillis += System.currentTimeMillis() - lastFrameMillis;
		loadMenuImages();
		if (saveData[5] == 1 && bonusFlag == 1) {
			// -129 is ~128: clearing bit 0x80 shows the entry, and setting it hides it.
			spriteFrames[14][2] &= -129;
		} else {
			spriteFrames[14][2] |= 128;
		}

		if (hitCount2 == 2) {
			flags[1] = true;
		}

		flags[22] = flags[21];
		setFlag21(false);
		flags[6] = true;
	}

	/**
	 * File layout: a short count followed by that many little-endian ints.
	 */
	private static final void loadTables() {
		GameScreen.dataBuffer = loadResource("/a.bin");
		bufPos = 0;
		fileOffset = readShort(GameScreen.dataBuffer);
		highScores = new int[fileOffset];

		for (int i = 0; i < fileOffset; ++i) {
			highScores[i] = readInt(GameScreen.dataBuffer);
		}

	}

	private static final void clearTables() {
		dataBuffer = null;
		highScores = null;
	}

	/**
	 * Layout: a short count, five int block sizes, then the blocks, each a run of
	 * short-length-prefixed strings. saveData[2] selects the block. Any failure leaves the tables
	 * as far as they were filled.
	 */
	private static final void loadTexts(boolean initializeStrings) {
		bufPos = 0;

		try {
			byte[] data = loadResource("/texts.bin");
			short count = readShort(data);
			texts = new byte[count][];
			int skipped = 0;

			// Example: with saveData[2] = 2, skipped is the sum of the first two sizes, and three
			// more size ints are then skipped.
			for (int i = 0; i < saveData[2]; ++i) {
				skipped += readInt(data);
			}

			// skips the rest of the five block sizes and the blocks before the selected one
			bufPos += (5 - saveData[2]) * 4 + skipped;

			for (int i = 0; i < count; ++i) {
				short length = readShort(data);
				texts[i] = new byte[length];
				System.arraycopy(data, bufPos, texts[i], 0, length);
				bufPos += length;
			}

			if (initializeStrings) {
				textBanks = new byte[5][3][];

				for (int block = 0; block < 5; ++block) {
					// Skip the leading count short, then the size table and the earlier blocks, as
					// above.
					bufPos = 2;
					int offset = 0;

					for (int i = 0; i < block; ++i) {
						offset += readInt(data);
					}

					bufPos += (5 - block) * 4 + offset;

					// Only the first four strings of each block are read; the first is skipped and
					// the next three become that block's menu titles.
					for (int entry = 0; entry <= 3; ++entry) {
						short length = readShort(data);
						if (entry != 0) {
							textBanks[block][entry - 1] = new byte[length];
							System.arraycopy(data, bufPos, textBanks[block][entry - 1], 0, length);
						}

						bufPos += length;
					}
				}
			}
		} catch (Exception e) {
			return;
		}

	}

	public static final String getText(int i) {
		return decodeText(texts[i]);
	}

	private static final String decodeText(byte[] b) {
		char[] chars = new char[b.length];

		// Each byte maps directly to a char in the range 0 to 255.
		for (int i = 0; i < b.length; ++i) {
			chars[i] = (char) (b[i] & 255);
		}

		return String.valueOf(chars);
	}

	private static final String getDisplayText(int i) {
		if (i <= 0 || i > 3 || menuId != 0) {
			return getText(i);
		}
		// In menu 0, labels 1 to 3 come from the titles of the block at cursorIndex - 1.
		return decodeText(textBanks[cursorIndex - 1][i - 1]);
	}

	private static final void enterMenu(int i, int j) {
		// delayTimer keeps the previous menu id.
		delayTimer = menuId;
		menuId = i;
		animationTable = spriteFrames[i];
		comboCount = 0;
		firstFreeIndex = -1;
		cursorIndex = j;
		lineIndex = 0;
		lineCount = 0;
		hitCount2 = 3;
		if (saveData[8] != 0 || saveData[5] != 1 || selectedIndex >= 0) {
			spriteFrames[14][4] |= 128;
		} else {
			spriteFrames[14][4] &= -129;
		}

		if (i == 2) {
			playTrack(0, true);
		}

		if (saveData[12] != 100) {
			spriteFrames[2][4] &= -129;
		}

		if (saveData[4] != 1 && saveData[6] != 0 && saveData[3] != -1) {
			spriteFrames[2][2] &= -129;
		} else {
			spriteFrames[2][2] |= 128;
		}

		// animationTable layout: [0] is the title text id, [1 .. length-3] are the entries, and
		// the last two are the soft-key label ids.
		if (animationTable[0] != 0 && animationTable.length - 3 > 0) {
			++cursorIndex;
		}

		// entries with bit 0x80 set are hidden
		for (int k = 1; k <= animationTable.length - 3; ++k) {
			if ((animationTable[k] & 128) == 0) {
				if (firstFreeIndex == -1) {
					firstFreeIndex = k;
				}

				++comboCount;
			}
		}

		// More than seven visible entries means the list must scroll.
		flags[3] = comboCount > 7;
	}

	private static final boolean handleKeys() {
		// Bits 32 and 64 are the two soft keys, mapped to the last two command slots. 4097, 514
		// and 32772 each combine two key bits for select, up and down.
		if ((pressedKeys & 32) != 0) {
			return handleCommand(spriteFrameFlags[menuId][animationTable.length - 2]);
		} else if ((pressedKeys & 64) != 0) {
			return handleCommand(spriteFrameFlags[menuId][animationTable.length - 1]);
		} else if ((pressedKeys & 4097) != 0) {
			return handleCommand(spriteFrameFlags[menuId][cursorIndex]);
		} else if (menuId != 19 && menuId != 3) {
			// The wrap-around loops below end only if at least one entry is visible, hence this
			// check.
			if (comboCount > 0) {
				if ((pressedKeys & 514) != 0) {
					do {
						--cursorIndex;
						if (cursorIndex <= 0) {
							cursorIndex = animationTable.length - 3;
						}
					} while ((animationTable[cursorIndex] & 128) != 0);
				} else if ((pressedKeys & 32772) != 0) {
					do {
						++cursorIndex;
						if (cursorIndex > animationTable.length - 3) {
							cursorIndex = 1;
						}
					} while ((animationTable[cursorIndex] & 128) != 0);
				}
			} else {
				// Without entries, the same keys scroll the text lines by one, with a page of 8 or
				// 10 lines.
				byte z = (byte) (flags[1] ? 8 : 10);
				if (lineCount > z) {
					if (lineIndex < lineCount - z && (pressedKeys & 32772) != 0) {
						++lineIndex;
						flags[2] = true;
					} else if (lineIndex > 0 && (pressedKeys & 514) != 0) {
						--lineIndex;
						flags[2] = true;
					}
				}
			}

			return false;
		} else {
			return false;
		}
	}

	private static final int drawListLines(Graphics g, int y, int n) {
		int lineY = 0;

		for (lineY = 0; lineY < n && lineIndex + lineY < lineCount; ++lineY) {
			drawText(g, lines[lineIndex + lineY], 8, y, (byte) 4, 4, 304);
			// Each text line is 11 pixels tall; the y after the last drawn line is returned.
			y += 11;
		}

		return y;
	}

	private static final void drawMenu(Graphics g, int y) {
		// Nothing is drawn on a frame where a key command was handled.
		if (!handleKeys() && hitCount2 != 6) {
			drawFrame(g);
			if (hitCount2 < 5) {
				if (animationTable[0] != 0) {
					String text = getText(animationTable[0] & 127);
					if (menuId == 0) {
						text = decodeText(textBanks[cursorIndex - 1][2]);
					}

					drawText(g, text, 0, y, (byte) 5, 1, 306);
					y += 33;
				} else if (menuId == 2 || menuId == 1) {
					y += 33;
				}

				int startIndex = 1;
				if (comboCount > 7) {
					// more than seven visible entries: find the first one so the cursor stays in view
					if (cursorIndex == firstFreeIndex) {
						startIndex = cursorIndex;
					} else {
						// Walks back from the end to choose the first drawn row so the cursor
						// falls inside the seven-row window, stopping at the first visible entry.
						byte above = 4;
						byte below = 0;

						for (startIndex = animationTable.length - 2; startIndex > firstFreeIndex && above > 0;
								--startIndex) {
							if ((animationTable[startIndex] & 128) == 0) {
								if (startIndex > cursorIndex) {
									++below;
								} else if (startIndex < cursorIndex) {
									--above;
								} else if (below < above) {
									above = (byte) (7 - below);
								} else {
									above = (byte) (7 - above);
								}
							}
						}

						// The loop decremented once more after the budget ran out.
						if (above == 0) {
							++startIndex;
						}
					}

					drawArrows(g, true, true);
				}

				int drawY = 1;

				for (int i = startIndex; i < animationTable.length - 2 && drawY <= 7; ++i) {
					if ((animationTable[i] & 128) == 0) {
						// Rows are 18 pixels apart, at most seven rows.
						int rowY = y + (drawY - 1) * 18;
						if (cursorIndex != i) {
							if (menuId != 19 && menuId != 3 || i != 2) {
								drawText(g, getText(animationTable[i]), 10, rowY, (byte) 4, 4, 320);
							} else {
								drawText(g, getText(animationTable[i]), 0, y + 14 + 2, (byte) 5, 1, 320);
							}
						} else if (menuId != 19 && menuId != 3 || i != 1) {
							// The cursor sprite is positioned in scrolled coordinates and painted
							// with the clip reset to the full 320x240 screen.
							cursor.x = 5 + scrollX;
							cursor.y = rowY - 3 + scrollY;
							cursor.setFrame(menuId == 17 ? 2 : 1, 0);
							g.setClip(0, 0, 320, 240);
							cursor.draw(g, 0);
							drawText(g, getText(animationTable[i]), 10, rowY, (byte) 5, 4, 320);
						} else {
							drawText(g, getText(animationTable[i]), 5, y, (byte) 5, 1, 320);
						}

						++drawY;
					}
				}

				byte z = (byte) (flags[1] ? 8 : 10);
				drawListLines(g, y, flags[1] ? 8 : 10);
				drawArrows(g, lineIndex > 0, lineIndex + z < lineCount);
				int labelIndex = animationTable.length - 2;
				if (animationTable[labelIndex] != 0) {
					drawText(g, getDisplayText(animationTable[labelIndex]), 0, 230, (byte) 4, 4, 320);
				}

				if (animationTable[labelIndex + 1] != 0) {
					drawText(g, getDisplayText(animationTable[labelIndex + 1]), 0, 230, (byte) 4, 8, 320);
				}

			}
		}
	}

    // Splits the text at spaces into lines no wider than the given width.
    private static final void wrapLines(String s, int i) {
        int k = 0;
        int i1 = 0;
        int i3 = 0;
        int j;
        for (; k <= s.length() - 1; k = j + 1) {
            if ((j = s.indexOf(32, k)) == -1) {
                j = s.length();
            }
            // The width check runs before the word is added, so a line is closed at the start of
            // the word that would overflow it. The closed line keeps the space after its last
            // word.
            if (i1 + measureText(s.substring(k, j), (byte) 4) > i) {
                // lines holds 150 entries and lineCount is not reset here. Every text wrapped
                // since the caller last cleared lineCount shares that limit.
                lines[lineCount++] = s.substring(i3, k);
                i1 = 0;
                i3 = k;
            }
            // Each word is measured together with its following space, except the last word of the
            // text.
            i1 += measureText(s.substring(k, j == s.length() ? j : j + 1), (byte) 4);
        }

        // The loop leaves k one past the end of the last word, so k - 1 ends the final line there.
        // A trailing space at the very end of the text is dropped.
        lines[lineCount++] = s.substring(i3, k - 1);
    }

    private static final void loadMenuText(int i, boolean flag) {
        String s = getText(119);
        int j = i;
        int l = 0;
        // Page 0 starts at offset 0, and page n starts just after the nth space.
        if (j != 0) {
            for (int i1 = 0; i1 < s.length(); i1++) {
                if (s.charAt(i1) == ' ') {
                    l++;
                    if (l == j) {
                        j = i1 + 1;
                        break;
                    }
                }
            }

        }
        // Every group in text 119, the last one included, ends with a space, and l is that space.
        // Command 24 relies on the same layout when it counts spaces.
        l = s.indexOf(32, j);
        lineIndex = 0;
        lineCount = 0;
        for (int k = j; k < l; k++) {
            // Each letter of the group selects one text: 'a' gives text 105 and 'c' gives text
            // 107.
            wrapLines(getText(105 + (s.charAt(k) - 97)), 304);
        }

        // On the first page slot 1 is cleared and slot 2 becomes entry 2 with command 0x13, which
        // is 19.
        if (flag) {
            spriteFrames[10][1] = 0;
            spriteFrameFlags[10][1] = 0;
            spriteFrameFlags[10][0] = 0;
            spriteFrames[10][2] = 2;
            spriteFrameFlags[10][2] = 0x13;
        }
    }

    private static final void buildNameText() {
        lastStorageKey = "";
        for (int i = 0; i < 4; i++) {
            lastStorageKey += String.valueOf(charBuffer[i]);
        }
    }

    private static final void updateNameEntry(Graphics g) {
        // Each direction accepts either of two key bits. 0x8004 and 0x202 cycle the letter,
        // wrapping between 'A' and 'Z'.
        if ((keyState & 0x8004) != 0) {
            if (charBuffer[charBufferPos] > 'A') {
                charBuffer[charBufferPos]--;
            } else {
                charBuffer[charBufferPos] = 'Z';
            }
            // flags[2] is set whenever a key was handled, even if the cursor could not move.
            flags[2] = true;
        } else if ((keyState & 0x202) != 0) {
            if (charBuffer[charBufferPos] < 'Z') {
                charBuffer[charBufferPos]++;
            } else {
                charBuffer[charBufferPos] = 'A';
            }
            flags[2] = true;
        }
        // 0x2010 and 0x808 move the cursor within 0..3 without wrapping.
        if ((keyState & 0x2010) != 0) {
            if (charBufferPos < 3) {
                charBufferPos++;
            }
            flags[2] = true;
        } else if ((keyState & 0x808) != 0) {
            if (charBufferPos > 0) {
                charBufferPos--;
            }
            flags[2] = true;
        }
        int i = 140;
        // Letters sit 10 pixels apart at x = 140, 150, 160 and 170. The red frame marks the one
        // being edited.
        for (int j = 0; j < 4; j++) {
            drawText(g, String.valueOf(charBuffer[j]), i, 96, (byte) 4, 0, 320);
            if (charBufferPos == j) {
                g.setColor(0xff0000);
                g.drawRect(i - 1, 95, 10, 12);
            }
            i += 10;
        }

        drawArrows(g, true, true);
    }

    private static final void drawPanel(Graphics g, int i, int j, int k, int l, int i1, int j1, int k1, boolean flag) {
        g.setClip(0, 0, 320, 240);
        // Height is rounded up to even, for example 7 becomes 8. The bottom line at j + l - 2 then
        // falls two rows after the last stripe.
        if (l % 2 != 0) {
            l++;
        }
        if (flag) {
            g.setColor(k1);
            g.fillRoundRect(i, j, k, l, 8, 8);
        }
        g.setColor(i1);
        g.drawRoundRect(i, j, k, l, 8, 8);
        g.setColor(j1);
        g.drawLine(i + 1 + 2, j + 2, (i + k - 1) - 2, j + 2);
        // Stripes fill every second row between the top line at j + 2 and the bottom line, inset
        // one pixel from each side.
        for (int i2 = j + 4; i2 < (j + l) - 2; i2 += 2) {
            g.drawLine(i + 1, i2, (i + k) - 1, i2);
        }

        g.drawLine(i + 1 + 2, (j + l) - 2, (i + k - 1) - 2, (j + l) - 2);
    }

    private static final void drawArrows(Graphics g, boolean flag, boolean flag1) {
        // images[21] must be loaded on entry. Its height sets the clip, a bottom strip twice that
        // tall, before loadImage(21) runs.
        g.setClip(0, (240 - (images[21].getHeight() << 1)) - 1, 320, 240);
        if (flag1) {
            loadImage(21);
            g.drawImage(images[21], 175, 240, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (flag) {
            loadImage(22);
            // The second image sits directly above the first, placed by the height of images[21].
            g.drawImage(images[22], 175, (239 - images[21].getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Runs a menu command; returns true when control goes back to the game.
    private static final boolean handleCommand(int i) {
        boolean flag = false;
        // Only the low seven bits pick the command. Bit 0x80 is set on menu entries by command 5,
        // so a marked entry still runs its usual command here.
        switch (i & 0x7f) {
            case 24: {
                enterMenu(10, 0);
                String s = getText(119);
                maxItemIndex = -1;
                cursorX = 0;
                // maxItemIndex starts at -1 so that, with every group ending in a space, it ends
                // as the index of the last page. Three groups give pages 0, 1 and 2.
                for (int j = 0; j < s.length(); j++) {
                    if (s.charAt(j) == ' ') {
                        maxItemIndex++;
                    }
                }

                loadMenuText(0, true);
                // Slot 1 becomes entry 54 with command 0x14, which is 20 and moves to the next
                // page.
                spriteFrames[10][1] = 54;
                spriteFrameFlags[10][1] = 0x14;
                break;
            }

            case 20: {
                cursorX++;
                // On the last page the next-page slot is cleared.
                if (cursorX >= maxItemIndex) {
                    cursorX = maxItemIndex;
                    spriteFrames[10][1] = 0;
                    spriteFrameFlags[10][1] = 0;
                }
                loadMenuText(cursorX, false);
                // Any page after the first shows entry 55 with command 0x15, which is 21 and moves
                // back, in slot 2.
                spriteFrames[10][2] = 55;
                spriteFrameFlags[10][2] = 0x15;
                break;
            }

            case 21: {
                cursorX--;
                // Back on page 0, slot 2 returns to command 19. The next-page slot is restored on
                // every page.
                if (cursorX == 0) {
                    spriteFrames[10][2] = 2;
                    spriteFrameFlags[10][2] = 0x13;
                }
                spriteFrames[10][1] = 54;
                spriteFrameFlags[10][1] = 0x14;
                loadMenuText(cursorX, false);
                break;
            }

            case 12: {
                if (menuId == 1) {
                    syncRecordStore(true, false);
                    // saveData[0] is 0 while music is on, as toggled by command 22.
                    if (saveData[0] == 0) {
                        playTrack(0, true);
                    }
                    enterMenu(2, 1);
                } else {
                    // Outside menu 1, the command of the entry under the cursor runs instead.
                    return handleCommand(spriteFrameFlags[menuId][cursorIndex]);
                }
                break;
            }

            case 23: {
                spriteFrames[0][spriteFrames[0].length - 1] = 2;
                spriteFrameFlags[0][spriteFrames[0].length - 1] = 0x13;
                // The cursor starts on the choice stored in saveData[2].
                enterMenu(0, saveData[2]);
                break;
            }

            case 26: {
                switch (menuId) {
                    case 13: {
                        syncRecordStore(true, false);
                        loaded = true;
                        break;
                    }

                    case 21: {
                        // alarmState is stored in saveData[12] before saving, and the menu 22
                        // branch reads it back from there.
                        saveData[12] = alarmState;
                        syncRecordStore(true, true);
                        handleCommand(28);
                        flag = true;
                        break;
                    }

                    case 22: {
                        flags[5] = true;
                        saveData[5] = 1;
                        saveData[8] = 0;
                        syncRecordStore(true, false);
                        hitCount2 = 5;
                        alarmState = saveData[12];
                        handleCommand(16);
                        break;
                    }

                    case 16: {
                        // The saveData[8] kept in animationStep by command 18 is restored only
                        // when saveData[5] is 0.
                        if (saveData[5] == 0) {
                            saveData[8] = animationStep;
                        }
                        if (delayTimer == 19) {
                            images[44] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        gcAndSleep(500);
                        // inSaveLoad is set only while menu 2 is entered, and only when delayTimer
                        // is not 4.
                        inSaveLoad = delayTimer != 4;
                        enterMenu(2, 1);
                        inSaveLoad = false;
                        if (delayTimer != 4) {
                            flags[6] = false;
                            playBackground(0);
                            hitCount2 = 6;
                            scrollPos = 0;
                            barMax = 25;
                            for (int j = 0; j < bonuses.length; j++) {
                                bonuses[j] = 0;
                            }

                        }
                        break;
                    }

                    case 3: {
                        saveData[5] = 1;
                        saveData[6] = 1;
                        currentScore = 0;
                        saveData[10] = 0;
                        saveData[4] = 0;
                        saveData[8] = 0;
                        alarmState = saveData[3] = 0;
                        syncRecordStore(true, false);
                        handleCommand(32);
                        delayTimer = 2;
                        break;
                    }

                    case 15: {
                        if (screenState == 5) {
                            initNewGame();
                            hitCount2 = 2;
                            return true;
                        } else {
                            scrollPos = 0;
                            flags[7] = true;
                            // This uses the same mapping as command 16, but saveData[8] 5 starts a
                            // new game instead.
                            if (saveData[8] == 0 || saveData[8] == 4
                                    || saveData[8] == 3 || screenState == 6 || screenState == 4) {
                                hitCount2 = 5;
                            } else if (saveData[8] == 1
                                    || saveData[8] == 2 || saveData[8] == 5) {
                                hitCount2 = 7;
                            }
                            flags[6] = false;
                            if (saveData[8] == 5) {
                                initNewGame();
                                hitCount2 = 2;
                                return true;
                            }
                            elapsedMillis = 0L;
                        }
                        break;
                    }

                }
                break;
            }

            case 17:
            case 19: {
                // All these targets are replaced by menu 14 when flags[1] is set, and by menu 2
                // otherwise.
                if (delayTimer == 0 || delayTimer == 10 || delayTimer == 11
                        || delayTimer == 6 || delayTimer == 5 || delayTimer == 17 || delayTimer == 18
                        || delayTimer == 19 || delayTimer == 3) {
                    if (flags[1]) {
                        delayTimer = 14;
                    } else {
                        delayTimer = 2;
                    }
                }
                if (screenState == 5 && delayTimer == 25) {
                    scrambleMessage();
                }
                // Menu 14 and target 25 resume play through command 28 instead of opening a menu.
                if (menuId != 14 && delayTimer != 25) {
                    // Menu 2 opens with the cursor on item 1, and every other menu on item 0.
                    enterMenu(delayTimer, delayTimer == 2 ? 1 : 0);

                    break;
                }

                handleCommand(28);
                flag = true;
                break;
            }

            case 31: {
                enterMenu(16, 0);
                if (delayTimer == 4) {
                    flags[1] = false;
                } else {
                    flags[1] = true;
                }
                break;
            }

            case 11: {
                enterMenu(13, 0);
                break;
            }

            case 7: {
                enterMenu(20, 0);
                eventCount = 0;
                break;
            }

            case 10: {
                enterMenu(12, 0);
                // Seven texts are read, 98 to 104.
                for (int j = 0; j < 7; j++) {
                    if (j == 4) {
                        // The fifth line gets the MIDlet-Version attribute from the application
                        // descriptor appended.
                        wrapLines(getText(98 + j) + CMIDlet.midlet.getAppProperty("MIDlet-Version"), 304);
                    } else {
                        wrapLines(getText(98 + j), 304);
                    }
                }

                break;
            }

            case 15: {
                buildNameText();
                if (currentScore != 0) {
                    addHighScore(lastStorageKey);
                }
                syncRecordStore(true, false);
                currentScore = 0;
                enterMenu(2, 1);
                break;
            }

            case 16: {
                scrollPos = 0;
                flags[7] = false;
                // saveData[8] of 0, 3 or 4 gives 5, and 1 or 2 gives 7. A value of 5 gives 5 and
                // resets saveData[8] to 0. Other values leave hitCount2 unchanged.
                if (saveData[8] != 0 && saveData[8] != 3 && saveData[8] != 4) {
                    if (saveData[8] != 1 && saveData[8] != 2) {
                        if (saveData[8] == 5) {
                            hitCount2 = 5;
                            saveData[8] = 0;
                        }
                    } else {
                        hitCount2 = 7;
                    }
                } else {
                    hitCount2 = 5;
                }
                flags[4] = true;
                flags[6] = false;
                elapsedMillis = 0L;
                deathCount = 0;
                break;
            }

            case 6: {
                // Opens the link held in statusText outside the event thread.
                new Thread() {
                    public final void run() {
                        try {
                            CMIDlet.midlet.platformRequest(GameScreen.statusText);
                            System.out.println("redirect successfuly to " + GameScreen.statusText);
                        } catch (Exception ex) {
                            System.out.println("error redirect to" + GameScreen.statusText);
                        }
                    }
                }.start();
                // loaded is set at once, without waiting for the request thread.
                loaded = true;
                break;
            }

            case 8: {
                spriteFrames[8][1] = saveData[0] == 0 ? 10 : 11;
                spriteFrames[8][2] = saveData[1] == 0 ? 13 : 14;
                enterMenu(8, 0);
                break;
            }

            case 9: {
                enterMenu(9, 0);
                break;
            }

            case 13: {
                enterMenu(21, 0);
                break;
            }

            case 14: {
                enterMenu(22, 0);
                break;
            }

            case 25: {
                enterMenu(11, 0);
                // 29 lines are read, texts 67 to 95.
                for (int j = 0; j < 29; j++) {
                    wrapLines(getText(67 + j), 304);
                }

                break;
            }

            case 1: {
                // Menu items start at 1, so item n stores choice n - 1. Texts are reloaded and
                // saved only when the choice changes.
                if (saveData[2] != cursorIndex - 1) {
                    saveData[2] = (byte) (cursorIndex - 1);
                    loadTexts(false);
                    syncRecordStore(true, false);
                }
                flags[2] = true;
                // delayTimer 8 reopens menu 8 on item 1.
                if (delayTimer == 8) {
                    enterMenu(8, 1);
                    if (screenState == 5) {
                        dialogSpeaker = getText(191 + cursorStep);
                    }
                    delayTimer = flags[1] ? 14 : 2;
                } else {
                    enterMenu(1, 1);
                }
                break;
            }

            case 4: {
                if (menuId == 19) {
                    charBufferPos = 0;
                    // A new name starts as "AAAA" with the cursor on the first letter.
                    for (int j = 0; j < 4; j++) {
                        charBuffer[j] = 'A';
                    }
                    enterMenu(4, 0);
                } else {
                    alarmState = saveData[3];
                    // alarmState 6 replaces the stored value when saveData[5] and saveData[4] are
                    // both 1.
                    if (saveData[5] == 1
                            && saveData[4] == 1) {
                        alarmState = 6;
                    }
                    saveData[5] = 1;
                    enterMenu(6, 0);
                    for (int j = 0; j < 3; j++) {
                        // There are three texts per alarmState: alarmState 2 reads texts 126, 127
                        // and 128.
                        wrapLines(getText(120 + alarmState * 3 + j), 304);
                    }

                    playTrack(1, true);
                }
                break;
            }

            case 5: {
                // Entries 1 to length - 3 get bit 0x80 when their number exceeds saveData[7]. With
                // saveData[7] = 3, entries 4 and up are marked. The cursor then starts on item
                // saveData[7] - 1.
                for (int j = 1; j <= spriteFrames[7].length - 3; j++) {
                    if (j > saveData[7]) {
                        spriteFrames[7][j] |= 0x80;
                    } else {
                        spriteFrames[7][j] &= ~0x80;
                    }
                }
                enterMenu(7, saveData[7] - 1);

                break;
            }

            case 3: {
                // This is the same reset as the menu 3 branch of command 26, run directly when
                // saveData[6] is 0. Both copies must stay alike.
                if (saveData[6] == 0) {
                    saveData[5] = 1;
                    saveData[6] = 1;
                    currentScore = 0;
                    saveData[10] = 0;
                    saveData[4] = 0;
                    saveData[8] = 0;
                    alarmState = saveData[3] = 0;
                    syncRecordStore(true, false);
                    handleCommand(32);

                    delayTimer = 2;
                } else {
                    enterMenu(3, 0);
                }
                break;
            }

            case 32: {
                playTrack(1, true);
                enterMenu(5, 0);
                for (int j = 0; j < 3; j++) {
                    wrapLines(getText(120 + alarmState * 3 + j), 304);
                }

                break;
            }

            case 29: {
                scrollPos = 0;
                if (saveData[5] == 1) {
                    // saveData[3] of -1 leads to menu 19 and decrements saveData[10].
                    if (saveData[3] == -1) {
                        saveData[4] = 1;
                        saveData[5] = 0;
                        saveData[6] = 0;
                        saveData[10]--;
                        syncRecordStore(true, false);
                        enterMenu(19, 0);
                        loadImage(44);
                        playTrack(4, true);
                    } else {
                        handleCommand(32);
                        delayTimer = 2;
                    }
                } else {
                    saveData[8] = animationStep;
                    enterMenu(7, 0);
                }
                break;
            }

            case 22: {
                int j = 0;
                if (cursorIndex == 2) {
                    j = 1;
                }
                // Flips the value between 0 and 1. Cursor item 2 picks saveData[1], and any other
                // item picks saveData[0].
                saveData[j] = (byte) (1 - saveData[j]);
                // The label is 10 + 3j or 11 + 3j. j = 0 gives 10 or 11, and j = 1 gives 13 or 14,
                // matching command 8.
                spriteFrames[menuId][1 + j] = saveData[j] == 0 ? 10 + 3 * j : 11 + 3 * j;
                if (j == 1) {
                    if (saveData[1] == 0) {
                        // The 200 ms vibration runs only when the new value is 0.
                        Display.getDisplay(CMIDlet.midlet).vibrate(200);
                    }
                } else if (saveData[0] == 0) {
                    // Music is not restarted while flags[1] is set.
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                } else {
                    stopBackground();
                }
                break;
            }

            case 33: {
                // lastSoundId selects which state is restored into hitCount2.
                hitCount2 = lastSoundId;
                switch (lastSoundId) {
                    case 3: {
                        switch (delayTimer) {
                            case 12: {
                                handleCommand(10);
                                break;
                            }

                            case 10: {
                                handleCommand(24);
                                break;
                            }

                            case 11: {
                                handleCommand(25);
                                break;
                            }

                            case 1:
                            case 2: {
                                enterMenu(delayTimer, 1);
                                break;
                            }

                            case 5:
                            case 6: {
                                handleCommand(32);
                                break;
                            }

                            default: {
                                enterMenu(delayTimer, 0);
                                break;
                            }

                        }
                        // Music resumes only outside menu 14 with flags[1] clear. hitCount2 must
                        // be 3, with track 1, or track 0 in menu 2.
                        if (menuId != 14 && delayTimer != 14 && !flags[1] && ((currentTrackId == 0 && hitCount2 == 3 && menuId == 2) || (currentTrackId == 1 && hitCount2 == 3))) {
                            playTrack(currentTrackId, true);
                        }
                        // currentSound goes back into delayTimer only after the menu is reopened.
                        delayTimer = currentSound;
                        lastPauseMillis = System.currentTimeMillis();
                        break;
                    }

                    case 6: {
                        inSaveLoad = true;
                        enterMenu(lastMusicId, lastMusicId == 2 ? 1 : 0);
                        inSaveLoad = false;
                        hitCount2 = 6;
                        break;
                    }

                }
                break;
            }

            case 18: {
                saveData[5] = 0;
                // alarmState must be set before command 32, because that command picks its texts
                // from it. It must stay in 0..6, the range of bufferGroupB.
                alarmState = (byte) (cursorIndex - 1);
                handleCommand(32);
                // The old saveData[8] is kept in animationStep before it is replaced, so the menu
                // 16 branch of command 26 can put it back.
                animationStep = saveData[8];

                saveData[8] = bufferGroupB[alarmState];
                break;
            }

            case 27: {
                if (flags[17]) {
                    handleMenuInput();
                    flags[17] = false;
                } else {
                    enterMenu(delayTimer, delayTimer == 2 ? 1 : 0);
                }
                break;
            }

            case 30: {
                if (menuId == 17) {
                    scrollPos = 0;
                    if (saveData[8] != 1) {
                        flags[7] = true;
                    }
                    if (saveData[8] == 0
                            || saveData[8] == 3 || saveData[8] == 4) {
                        hitCount2 = 5;
                    } else if (saveData[8] == 1
                            || saveData[8] == 2) {
                        hitCount2 = 7;
                    }
                    flags[6] = false;
                    flags[24] = true;
                    elapsedMillis = 0L;
                    flag = true;
                    break;
                }

                enterMenu(15, 0);
                // The stage is redrawn into the shared buffer when menu 17 is not current after
                // menu 15 is entered.
                if (menuId != 17) {
                    GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
                    stage.render(GameWorld.bufferGraphics, 0, 0);
                }
                break;
            }

            case 28: {
                hitCount = 0;

                if (selectedIndex < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                enableAllMenus();
                hitCount2 = 2;

                setFlag21(flags[22]);

                if (screenState == 5) {
                    scrambleMessage();
                }
                lastFrameMillis = System.currentTimeMillis();
                flags[6] = false;
                releaseLogoImage();
                loadLevelImages();
                refreshView();
                flag = true;
                // In screenState 6, one game step is drawn at once and the message for gold and
                // cursorX2 is shown again.
                if (screenState == 6) {
                    stepGame(screenGraphics);
                    showMessage(gold, cursorX2);
                }
                break;
            }

        }
        return flag;
    }

    // Fills the high score table with its default entries.
    private static final void initData() {
        saveData[11] = 10;
        entryNames[9] = "Ace";
        entryNames[8] = "Bolt";
        entryNames[7] = "Dash";
        entryNames[6] = "Echo";
        entryNames[5] = "Fox";
        entryNames[4] = "Hawk";
        entryNames[3] = "Jet";
        entryNames[2] = "Kite";
        entryNames[1] = "Lynx";
        entryNames[0] = "Nova";
        // Scores run from 10000 at index 0 down to 1000 at index 9, highest first.
        entryScores[9] = 1000;
        entryScores[8] = 2000;
        entryScores[7] = 3000;
        entryScores[6] = 4000;
        entryScores[5] = 5000;
        entryScores[4] = 6000;
        entryScores[3] = 7000;
        entryScores[2] = 8000;
        entryScores[1] = 9000;
        entryScores[0] = 10000;
        for (int id = 0; id < 10; id++) {
            entryLevels[id] = 0;
        }
    }

    private static final void drawTuningPanel(Graphics g, int start, int end) {
        g.drawImage(images[20], 0, 0, Graphics.TOP | Graphics.LEFT);

        // blink flips on each call, so while the solved text shows, the panel is blanked every
        // other frame and flashes.
        if (blinkPhase == 1 && cursorDir == 1) {
            g.setColor(0);
            g.fillRect(90 + 9, 175, 200, 45);
        }

        blinkPhase = 1 - blinkPhase;

        fadeAlpha += 10;
        // Wraps the scroll back by steps of 2 * amplitude, at most 20 of them, until below 40;
        // with amplitude 44, 160 becomes 72 and then -16.
        if (fadeAlpha >= 160) {
            for (int i = 0; i < 20; i++) {
                fadeAlpha -= 2 * panelHeight;
                if (fadeAlpha < 40) {
                    break;
                }
            }
        }

        int ay = 175 + ((45 - (lineCount * 10)) / 2);
        for (int i = 0; i < lineCount; i++) {
            drawText(g, lines[i], 90 + 9, (i * 10) + ay, (byte) 4, 1, 200);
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
        int i1 = -t - (fadeAlpha / (2 * i));
        for (int j = i1; j < t; j++) {
            for (int k = 0; k < (2 * i); k++) {
                x = 90 + 31 + ((2 * i) * j) + k + fadeAlpha;
                // Skips columns where the segment's left end x - 1 would be negative.
                if (x >= 0 && (x - 1) >= 0) {
                    // n1 runs from 0 to just under 360 across each period.
                    int n1 = 90 * k * 2 / i;
                    y1 = ((sinScaled(n1) * amp) / 10000000);
                    g.drawLine(x - 1, 103 - y2, x, 103 - y1);
                    y2 = y1;
                }
            }
        }
    }

    private static final void updateTuning(Graphics g) {
        if (cursorDir != 0) {
            // after the solved signal has been shown, reveal the message, then return to the menu
            if (cursorDir == 1 && System.currentTimeMillis() - bobTimer > 3000L) {
                bobTimer = System.currentTimeMillis();
                cursorDir = 2;
                lineIndex = 0;
                lineCount = 0;
                dialogSpeaker = getText(191 + cursorStep);
                wrapLines(getText(191 + cursorStep), 199);
                return;
            }
            // With the stages shown, only stage 2 gets here with the time elapsed; three seconds
            // after the message appeared it returns to the menu.
            if (System.currentTimeMillis() - bobTimer > 3000L) {
                selectedIndex = -1;
                actionTimer = 1;
                dialogIndex = 2;
                resetScreen(g);
                startTime = 0L;
                flags[11] = true;
                flags[10] = true;
                applyState();
            }
            return;
        }

        if (checkPause()) {
            return;
        }

        // Solved only on an exact match of both values.
        if (Math.abs(bobY - hudX) == 0 && Math.abs(bobX - panelHeight) == 0) {
            bobTimer = System.currentTimeMillis();

            playTrack(7, false);
            cursorDir = 1;
            lineIndex = 0;
            lineCount = 0;
            dialogSpeaker = "";
            wrapLines(getText(178), 260);
            return;
        }

        boolean changed = false;
        // Only the first matching key pair acts per frame; frequency stays within 10 to 50 and
        // amplitude within 10 to 60.
        if ((keyState & 0x202) != 0) {
            hudX++;
            if (hudX > 50) {
                hudX = 50;
            }
            changed = true;
        } else if ((keyState & 0x8004) != 0) {
            hudX--;
            if (hudX < 10) {
                hudX = 10;
            }
            changed = true;
        } else if ((keyState & 0x2010) != 0) {
            panelHeight++;
            if (panelHeight > 60) {
                panelHeight = 60;
            }
            changed = true;
        } else if ((keyState & 0x808) != 0) {
            panelHeight--;
            if (panelHeight < 10) {
                panelHeight = 10;
            }
            changed = true;
        }

        if (changed) {
            scrambleMessage();
        }
    }

    // Hides a share of the message's characters that grows with the distance from the target signal
    private static final void scrambleMessage() {
        if (cursorDir == 1) {
            lineIndex = 0;
            lineCount = 0;
            wrapLines(getText(178), 260);
            return;
        }
        if (cursorDir == 2) {
            lineIndex = 0;
            lineCount = 0;
            wrapLines(getText(191 + cursorStep), 260);
            return;
        }
        if (dialogSpeaker == "") {
            return;
        }

        // Within 3 of the target on both values the dial snaps onto it, which leaves k at zero and
        // lets the next updateTuning call count the signal as solved.
        if ((Math.abs(bobY - hudX) < 3) && (Math.abs(bobX - panelHeight) < 3)) {
            hudX = bobY;
            panelHeight = bobX;
        }

        byte[] ch = dialogSpeaker.getBytes();
        // The number of hidden characters is the product of both distances, or the single distance
        // when the other is zero; frequency off by 2 and amplitude by 5 hides 10, amplitude alone
        // off by 5 hides 5.
        int k1 = Math.abs(bobY - hudX);
        int k2 = Math.abs(bobX - panelHeight);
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
                r1 = Math.abs(rng.nextInt()) % (ch.length);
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

        lineIndex = 0;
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
        statusText = new String(z, 0, 1);
        if (statusText.compareTo("t") != 0) {
            return;
        }

        // The resource must start with 't' and a CR LF; the rest becomes gameCode, and any value
        // other than "NULL", in any case, clears bit 7 of spriteFrames[2][5].
        if (z[1] == '\r' && z[2] == '\n') {
            statusText = new String(z, 3, i - 3);
            if (statusText.toUpperCase().compareTo("NULL") == 0) {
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
        particleX[i] = (short) (Math.abs(random.nextInt()) % 320);
        particleY[i] = (short) (Math.abs(random.nextInt()) % 195);
        int r = Math.abs(random.nextInt()) % 3;
        particleInfo[i] = (byte) (r << 4);
        r = Math.abs(random.nextInt()) % 2;
        particleInfo[i] |= r;
    }

    private static final void drawParticles(Graphics g) {
        int h = 45;

        if (hitCount2 == 3) {
            g.setClip(0, 0, 320, 240);
            h = 0;
        } else {
            g.setClip(0, 0, 320, 194);
        }

        if (firstRun) {
            firstRun = false;
            for (int i = 0; i < 128; i++) {
                resetStar(i);
            }
        }

        g.setColor(255, 255, 255);
        for (int i = 0; i < 128; i++) {
            // the high nibble holds the star's speed, the low nibble its shape
            int k = ((particleInfo[i] & (0xF0)) >> 4);
            particleX[i] -= k;
            particleY[i] += 1;

            // Stars leaving on the left or past row 195, or 240 in mode 3, are respawned.
            if (particleX[i] < 0 || particleY[i] > (240 - h)) {
                resetStar(i);
            }

            int k1 = Math.abs(random.nextInt()) % 4;
            if (k1 == 2) {
                int k2 = ((particleInfo[i] & (0xF0)) >> 4);
                k2 = (k2 + k1) % (3);
                particleInfo[i] = (byte) ((k2 << 4) | particleInfo[i]);
            }
            int x1 = particleX[i], y1 = particleY[i];
            int r = particleInfo[i] & 0x0F;
            // Shape 1 is one pixel; otherwise a 2 by 2 outline.
            if (r == 1) {
                g.drawLine(x1, y1, x1, y1);
            } else {
                g.drawRect(x1, y1, 1, 1);
            }

        }
    }

    private static final void initWaves() {
        saveBuffer = new byte[3];
        saveBuffer[0] = 45;
        saveBuffer[1] = 36;
        saveBuffer[2] = 25;

        scoreBuffer = new int[9];
        scoreBuffer[0] = 0x9FA3AE;
        scoreBuffer[1] = 0x969EAE;
        scoreBuffer[2] = 0x8E8E8A;
        scoreBuffer[3] = 0x414435;
        scoreBuffer[4] = 0x556C9E;
        scoreBuffer[5] = 0x2B51A5;
        scoreBuffer[6] = 0x352D3A;
        scoreBuffer[7] = 0x624C47;
        scoreBuffer[8] = 0x614762;

        // Starts between -999 and -500; lightning is drawn only once it reaches zero or more.
        idleTicks = -(500 + Math.abs(random.nextInt() % 500));

        pathNodes = new int[3][30];//x
        collisionGrid = new int[3][30];//y
        visibilityGrid = new int[3][30];//h

        // Fills drops round-robin over the three layers, spreading x evenly from -80 to 394 across
        // all 90 drops.
        for (int i = 0, j = 0, k = 0; k < (3 * 30); i++, k++) {
            if (i == 3) {
                i = 0;
                j++;
            }

            pathNodes[i][j] = -80 + 480 * k / (3 * 30);
            collisionGrid[i][j] = Math.abs(random.nextInt()) % 240;
            // Each streak is 20 to 44 pixels long.
            visibilityGrid[i][j] = 20 + Math.abs(random.nextInt()) % 25;
        }
        spawnDelay = 0;
    }

    /**
     * Releases the rain arrays; initRain must run again before drawRain.
     */
    private static final void clearWaves() {
        for (int j = 0; j < 3; j++) {
            if (pathNodes != null) {
                pathNodes[j] = null;
            }
            if (collisionGrid != null) {
                collisionGrid[j] = null;
            }
            if (visibilityGrid != null) {
                visibilityGrid[j] = null;
            }
        }
        pathNodes = null;
        collisionGrid = null;
        visibilityGrid = null;
    }

    private static final void drawLightning(Graphics g) {
        int h = 195;
        g.setClip(0, 0, 320, h);
        // A five-step flash cycle: two black, two with the flash image, one white.
        if ((idleTicks % 5) < 2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, h);
        } else if ((idleTicks % 5) < 4) {
            g.drawImage(backdropImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, h);
        }
    }

    private static final void drawWaves(Graphics g, boolean lev2) {
        // Lightning shows only in mode 2 in sub-states 0 and 3, with its sound on the frame the
        // timer is exactly zero.
        if (hitCount2 == 2 && (screenState == 0 || screenState == 3) && idleTicks >= 0) {
            if (idleTicks == 0) {
                playTrack(20, false);
            }
            drawLightning(g);
        }

        // rainTick alternates 0 and 1, so drops move only every second frame.
        if (spawnDelay == 1) {
            spawnDelay = 0;
        } else {
            spawnDelay += 1;
        }

        int h = (!lev2) ? 195 : 240, w = 230, z = 480;
        if (lev2) {
            w = 320 * 2;
            z *= 4;
        }

        // the rain gets denser as the lightning approaches
        int v = 0;
        if (idleTicks <= -250 && idleTicks > -500) {
            v = 2;
        } else if (idleTicks <= -500) {
            v = 1;
        } else {
            v = 3;
        }

        for (int j = 0; j < 3; j++) {
            // Three colours per set: 6 to 8 for lev2, 3 to 5 when the level has a theme, otherwise
            // 0 to 2.
            g.setColor((lev2) ? scoreBuffer[j + 6] : (bufferOffsetA[alarmState] != 0) ? scoreBuffer[j + 3] : scoreBuffer[j]);

            // v is the step through the 30 drops: 1 draws all, 2 half, 3 a third.
            for (int k = 0; k < 30; k += v) {
                // The line runs toward a far point off screen, so this clip is what cuts it to a
                // streak rainLength pixels tall, starting at the drop's y.
                g.setClip(0, collisionGrid[j][k], 320, visibilityGrid[j][k]);

                if (spawnDelay == 0) {
                    collisionGrid[j][k] += saveBuffer[j];
                }
                if (collisionGrid[j][k] > h) {
                    collisionGrid[j][k] -= h;
                }

                if (!lev2) {
                    g.clipRect(0, 0, 320, 195);
                }
                g.drawLine(pathNodes[j][k], collisionGrid[j][k], w, z);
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
            cachedData = loadResource("/m");
            int j = 0;
            bufPos = 0;

            // The table is a count followed by that many offsets; N+1 offsets bound N sounds,
            // hence soundCount is one less.
            soundLengths = new int[(j = readShort(cachedData))];
            for (int k = 0; k < j; k++) {
                soundLengths[k] = readInt(cachedData);
            }
            mode = j - 1;
            // One slot per player: slot 0 for music, slots 1 up for sounds 5 and above. With
            // soundCount 12, players has 8 slots and sounds 5 to 11 use slots 1 to 7.
            idleTicks2 = new int[1 + (mode - 4)];
            tempCounter = new int[1 + (mode - 4)];

            resourceStreams = new ByteArrayInputStream[mode];
        } else if (i == 1) {
            for (int k = 0; k < mode; k++) {
                try {
                    b = new byte[(soundLengths[k + 1]) - (soundLengths[k])];
                    System.arraycopy(cachedData, bufPos + soundLengths[k], b, 0, b.length);
                    resourceStreams[k] = new ByteArrayInputStream(b);
                } catch (Exception e) {
                }
            }
        } else if (i == 2) {
            cachedData = null;
            soundLengths = null;
            createPlayers();
        }
    }

    /**
     * Slot 0 is left for music; sound i + 4 goes to slot i as WAV, prepared ahead so effects start
     * quickly.
     */
    public static final void createPlayers() {
        if (resourceStreams == null) {
            return;
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                players[i] = null;
            }
        }
        players = new Player[mode - 4];
        for (int i = 1; i < (mode - 4); i++) {
            try {
                resourceStreams[i + 4].reset();
                players[i] = Manager.createPlayer(resourceStreams[i + 4], mimeTypes[1]);
                players[i].realize();
                players[i].prefetch();
            } catch (Exception e) {
            }
        }
    }

    public static final void playTrack(int i, boolean h) {
        if (inSaveLoad) {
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
            // A player still reported as started once playAge exceeds 300
            // is rebuilt from its rewound stream.
            if ((players[j] == null) || (players[j].getState() == Player.STARTED && tempCounter[j] > 300)) {
                try {
                    resourceStreams[j + 4].reset();
                    players[j] = null;

                    players[j] = Manager.createPlayer(resourceStreams[j + 4], mimeTypes[1]);
                    players[j].realize();
                    players[j].prefetch();
                } catch (Exception e) {
                }
            }
        }

        // Players are still prepared above even when this setting silences playback.
        if (saveData[0] == 1) {
            return;
        }
        if (i < 0 || i >= mode) {
            return;
        }
        // Returns only when this same sound is already playing on its player.
        if (players[j] == null || currentTrackId != i || players[j].getState() != Player.STARTED) {
        } else {
            return;
        }

        if (h) {
            stopAllPlayers();
        }
        if (j == 0) {
            playBackground(i);
        } else {
            // An effect replays only once its cooldown exceeds 15, or 30 for sound 11.
            if (idleTicks2[j] <= 15 || (i == 11 && idleTicks2[j] <= 30)) {
                return;
            }
        }

        try {
            // Refuses a new start when more than maxPlayers effect players are running; the music
            // player is not counted.
            if (countPlaying() > phase || players[j].getState() == Player.STARTED) {
                return;
            }

            players[j].start();
            currentTrackId = i;
            idleTicks2[j] = 0;
            tempCounter[j] = 0;
        } catch (Exception e) {
        }

    }

    private static final void playBackground(int i) {
        try {
            // Sounds up to 4 use the MIDI type; playsound only calls this for those, so z stays 2
            // there.
            int z = 2;
            if (i > 4) {
                z = 1;
            }

            // A different sound closes the music player; the same sound keeps it rather than
            // rebuilding it.
            if (players[0] != null && currentTrackId != i) {
                players[0].stop();
                players[0].deallocate();
                players[0].close();
                players[0] = null;
            }

            currentTrackId = i;
            if (players[0] == null) {
                resourceStreams[i].reset();
                players[0] = Manager.createPlayer(resourceStreams[i], mimeTypes[z]);
            }

            idleTicks2[0] = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Stops everything, then closes the music player so the next music request builds a new one.
     */
    private static final void stopBackground() {
        stopAllPlayers();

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
        for (int i = 1; i < (mode - 4); i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                j += 1;
            }
        }
        return j;
    }

    /**
     * Stops without closing, so the prepared effect players can be started again.
     */
    public static final void stopAllPlayers() {
        // Nothing is playing before the players exist (startup step 10).
        if (players == null) {
            return;
        }
        if (players[0] != null && players[0].getState() == Player.STARTED) {
            try {
                players[0].stop();
            } catch (Exception e) {
            }
        }

        for (int i = 1; i < (mode - 4); i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }

    }

    private static final void clearBackdropImage() {
        backdropImage = null;
    }

    private static final void clearOverlayImage() {
        logoImage = null;
    }

    /** Puts name and currentScore into the ten entries, kept highest first. */
    private static final void addHighScore(String name) {
        int i = saveData[11] < 10 ? saveData[11]++ : 9;
        if (i == 9 && entryScores[9] >= currentScore) {
            return;
        }
        for (; i > 0 && entryScores[i - 1] < currentScore; i--) {
            entryNames[i] = entryNames[i - 1];
            entryScores[i] = entryScores[i - 1];
            entryLevels[i] = entryLevels[i - 1];
        }
        entryNames[i] = name;
        entryScores[i] = currentScore;
        entryLevels[i] = saveData[7];
    }

    /** Replaces image index by a flat picture of the same size in color (the in-game frame). */
    private static final void applyScreenColor(byte index, int color) {
        loadImage(index);
        Image flat = Image.createImage(images[index].getWidth(), images[index].getHeight());
        Graphics g = flat.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, flat.getWidth(), flat.getHeight());
        images[index] = flat;
    }

    /**
     * After the tuning: back to squad play on the level's world, where the next frame's stepGame
     * runs the win countdown that updateTuning has just set.
     */
    private static final void applyState() {
        screenState = 0;
        saveData[8] = 0;
    }

    /**
     * Sets the cursor's mode from what lies under it. Over an enemy: 2 (close attack) within 40
     * pixels of the current unit; else 6 (creep up and take it down) for unit 2, which carries no
     * weapon, its target in targetIndex, and kept while unit 2 creeps up (hasKeys[0]); else 4
     * (throw) beyond 100 pixels with grenades, else 3 (shoot) with ammunition. 7 (treat) over a hurt unit of the squad. Over an object (type 14):
     * 14 (throw at it) for variant 0 with grenades, 5 (drive it off) for variant 1 with a charge
     * left, 9 (man it) for the gun, variant 2, which the unit's linkedIndex then names (not for
     * unit 2, whose targetIndex, where the gun would be kept, serves its treatment). Else 0
     * (move). linkedIndex is the actor under the cursor or -1. With any false only the move mode
     * is kept, and a unit at the gun (state 12) keeps the lock-on's mode 0.
     */
    private static final void chooseTarget(boolean any) {
        Actor unit = GameWorld.actors[playerIndex];
        int mode = 0;
        playerSprite.linkedIndex = -1;
        boolean grenade = screenState == 4 || Actor.grenades[Actor.selectedWeapon[playerIndex]] > 0;
        for (int i = 0; any && i < spriteCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && i != playerIndex && a.isActive() && a.isUnder(playerSprite.sprite.x, playerSprite.sprite.y)) {
                playerSprite.linkedIndex = i;
                if (unit.state == 12) {
                    mode = 0;
                } else if (a.type == 2 || a.type == 13) {
                    Actor.targetEnemy = i;
                    int dx = a.sprite.x - unit.sprite.x;
                    int dy = a.sprite.y - unit.sprite.y;
                    if (dx * dx + dy * dy < 1600 && !(playerIndex == 2 && hasKeys[0])) {
                        mode = 2;
                    } else if (playerIndex == 2) {
                        mode = 6;
                        playerSprite.targetIndex = i;
                    } else if (dx * dx + dy * dy > 10000 && grenade) {
                        mode = 4;
                    } else if (Actor.ammo[Actor.selectedWeapon[playerIndex]] > 0) {
                        mode = 3;
                    }
                } else if (a.type == 0 && a.health < a.maxHealth) {
                    mode = 7;
                } else if (a.type == 14) {
                    mode = a.variant == 0 ? (grenade ? 14 : 0) : a.variant == 1 ? (Actor.driveCharges > 0 ? 5 : 0) : playerIndex != 2 ? 9 : 0;
                    if (mode == 9) {
                        unit.linkedIndex = i;
                    }
                }
            }
        }
        if (playerSprite.sprite.animation != mode) {
            playerSprite.sprite.setFrame(mode, 0);
            playerSprite.sprite.looping = true;
        }
    }

    /** Forgets the last order and what the cursor pointed at. */
    private static final void clearSelection() {
        playerSprite.targetIndex = -1;
        playerSprite.linkedIndex = -1;
        bossHealth = -1;
        bonusPoints = -1;
    }

    /** A formation move counts for the same timed event as a single move. */
    private static final void confirmSquadMove() {
        checkTimedEvent((byte) 1, 200, (short) 193, false);
    }

    /** Counts the level's doors (type 7) into doorState. */
    private static final void countPickup(Actor actor) {
        if (actor != null && actor.type == 7) {
            doorState++;
        }
    }

    /** An actor leaves the world: nothing may go on aiming at it. */
    private static final void handleItemPickup(Actor actor) {
        if (Actor.targetEnemy >= 0 && GameWorld.actors[Actor.targetEnemy] == actor) {
            Actor.targetEnemy = -1;
        }
        if (playerSprite.targetIndex >= 0 && GameWorld.actors[playerSprite.targetIndex] == actor) {
            playerSprite.targetIndex = -1;
        }
    }

    /** The half-dark playfield overlay that drawOverlay shows over the grid game. */
    private static final void createDimOverlay() {
        int[] pixels = new int[320 * 195];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0x80000000;
        }
        logoImage = Image.createRGBImage(pixels, 320, 195, true);
    }

    /** Menu 20: the high-score table; menu 18: the results of the level just won. */
    private static final void drawGrid(Graphics g) {
        if (menuId == 20) {
            for (int i = 0; i < saveData[11]; i++) {
                drawText(g, (i + 1) + ".", 40, 100 + i * 12, (byte) 4, 8, 0);
                drawText(g, entryNames[i], 50, 100 + i * 12, (byte) 4, 4, 0);
                drawText(g, String.valueOf(entryScores[i]), 280, 100 + i * 12, (byte) 4, 8, 0);
            }
        } else {
            drawText(g, enemyHp[0] + " / " + enemyHp[4], 0, 110, (byte) 5, 1, 320);
            drawText(g, "+" + enemyHp[5], 0, 130, (byte) 5, 1, 320);
            drawText(g, String.valueOf(currentScore), 0, 150, (byte) 5, 1, 320);
        }
    }

    /** The current unit's health bar, over its head. */
    private static final void drawHealth(Graphics g) {
        Actor unit = GameWorld.actors[playerIndex];
        if (unit != null && unit.maxHealth > 0) {
            int x = unit.sprite.x - scrollX - 10;
            int y = unit.sprite.y - scrollY - 32;
            g.setColor(0x000000);
            g.fillRect(x, y, 21, 4);
            g.setColor(0x40e040);
            g.fillRect(x + 1, y + 1, 19 * unit.health / unit.maxHealth, 2);
        }
    }

    /** Behind the progress bar of a load from the pause menu: the last view of the world. */
    private static final void drawLoadingBackground(Graphics g) {
        g.drawImage(GameWorld.backBuffer, -GameWorld.viewX, -GameWorld.viewY, Graphics.TOP | Graphics.LEFT);
    }

    /** The menu frame: a dark border with a dark line on every second row. */
    private static final void drawStripedRect(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, 0x000000, 0x000000, 0, false);
    }

    /**
     * Starts the radio tuning (screenState 5) in place, over the level being played: the dial at
     * its start values, a new target signal, and the message 191 + cursorStep shown scrambled by
     * the distance between them. saveData[8] 5 marks the tuning for restarts and interruptions.
     */
    private static final void initNewGame() {
        screenState = 5;
        saveData[8] = 5;
        loadImage(20);
        if (rng == null) {
            rng = new Random();
        }
        cursorDir = 0;
        hudX = 45;
        panelHeight = 44;
        fadeAlpha = 0;
        // The same ranges as the target's moves every 20 seconds: bobX 20 to 39, bobY 20 to 34.
        bobX = (Math.abs(rng.nextInt()) % (40 - 20)) + 20;
        bobY = (Math.abs(rng.nextInt()) % (35 - 20)) + 20;
        bobTimer = System.currentTimeMillis();
        dialogSpeaker = getText(191 + cursorStep);
        scrambleMessage();
    }

    /** The tuning is over: its picture is let go and the screen cleared for what follows. */
    private static final void resetScreen(Graphics g) {
        images[20] = null;
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    /**
     * A load (syncGameState) has read the saved records into the level's actors and emptied the
     * slots of those gone: the depth order is rebuilt without them at once, and the saved unit is
     * selected as prepare() selected unit 0 before the load (the next one when it is gone). The
     * cursor that this places is then put where it was saved.
     */
    private static final void restoreWorld() {
        dirtyFlag = 0;
        selectUnit(GameWorld.actors[playerIndex] == null ? (short) -1 : playerIndex);
        focusSelected();
    }

    /** sin(degrees) x 10 000 000, from the table /sin (one int a degree). */
    private static final int sinScaled(int degrees) {
        int saved = bufPos;
        bufPos = ((degrees % 360 + 360) % 360) * 4;
        int value = readInt(packedData);
        bufPos = saved;
        return value;
    }

    private static final int cosScaled(int degrees) {
        return sinScaled(degrees + 90);
    }

    /** The nearest of the aiming angles 45, 65, 80 and 90 that angleToDirection knows. */
    private static final int snapAngle(int degrees) {
        return degrees < 55 ? 45 : degrees < 73 ? 65 : degrees < 85 ? 80 : 90;
    }

    /** The remote mode's overlay: a dotted line from the current unit to the cursor. */
    private static final void updateScore() {
        Actor unit = GameWorld.actors[playerIndex];
        if (unit != null) {
            screenGraphics.setColor(0xffff00);
            screenGraphics.setStrokeStyle(Graphics.DOTTED);
            screenGraphics.drawLine(unit.sprite.x - scrollX, unit.sprite.y - scrollY - 12,
                    playerSprite.sprite.x - scrollX, playerSprite.sprite.y - scrollY);
            screenGraphics.setStrokeStyle(Graphics.SOLID);
        }
    }
}
