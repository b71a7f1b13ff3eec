/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor calls
 * renderFrame about 20 times a second; renderFrame turns held keys into this frame's presses and
 * hands the canvas buffer to drawScreen. drawScreen chooses its work by gameState (splash and
 * startup steps, play, menus, debrief, and loaders that do one step per frame). During play it
 * also chooses by screenState: squad play, the side-scrolling screen with its 30 spawned actors,
 * the 3 by 3 grid game, radio tuning and the message screen. Almost all state is static and shared
 * with GameWorld, Actor and Controller, so methods pass values through the same fields rather than
 * through arguments. Settings, high scores and a saved position travel in the 1001-byte saveData
 * buffer, which syncRecordStore copies to and from a single record of the store "DF".
 */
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
    /**
     * handleShow skips its jump to menu 24 on the first show after startup and then clears this,
     * so only later returns from the background open that menu.
     */
    public static boolean firstShow = true;
    /**
     * handleHide copies gameState, menuId and previousMenuId into these three when the canvas is
     * hidden, and command 33 puts them back; -1 means nothing has been saved yet.
     */
    public static int savedGameState = -1;
    public static int savedMenuId = -1;
    public static int savedPreviousMenuId = -1;
    /**
     * The loaded world. runLevelLoadStep builds it at step 9 unless flags[7] asks to keep the
     * current one, and runLoadingStep builds a backdrop world for the menus. unloadLevel drops it
     * only while flags[7] is clear.
     */
    public static GameWorld stage = null;
    /**
     * Camera offset in world pixels. updateCamera sets both on each frame of play, and stepGame
     * copies them into GameWorld.cameraX and cameraY before drawing; most screen positions are a
     * world position minus these.
     */
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Shared switches addressed by number across the class. Examples traced in the code: 8 is set
     * while setupLineStep has a camera pan pending; 18 while the typewriter text still has words
     * to draw; 10 and 11 ask drawHud to redraw the panel and its info; 1 marks a menu opened over
     * a running level; 7 keeps the stage and sprites through a reload; 0 is set when the record
     * store held no record.
     */
    public static boolean[] flags = new boolean[28];
    /**
     * loadSounds sets this to the count in the /m header minus one. players, replayTicks and
     * playerAges are sized from soundCount - 4: sounds 0 to 4 go through the music player at index
     * 0, and sound j + 4 goes through effect player j.
     */
    public static int soundCount = 1;
    /**
     * playTrack refuses a new sound while countPlaying reports more than this many effect players
     * running, so at most three effects overlap.
     */
    public static byte maxEffectPlayers = 2;
    /**
     * One stream per sound, cut out of /m by loadSounds step 1. Players are created straight from
     * these streams, so each stream is reset to its start before a new player reads it.
     */
    public static ByteArrayInputStream[] soundStreams = null;
    /**
     * Start offsets of the sounds inside /m. Sound k spans soundOffsets[k] to soundOffsets[k + 1],
     * which is why the header holds one more offset than there are sounds. loadSounds step 2 drops
     * the table again.
     */
    public static int[] soundOffsets = null;
    /**
     * Index 0 is the music player, which prepareMusic rebuilds for each track from 0 to 4. Index j
     * from 1 up is a prefetched player for sound j + 4; createPlayers makes these players and
     * playTrack rebuilds them.
     */
    public static Player[] players = null;
    /**
     * Content types passed to Manager.createPlayer. Effect players use index 1, and prepareMusic
     * uses index 2 for sounds 0 to 4.
     */
    public static String[] mimeTypes = {
            "audio/x-tone-seq",
            "audio/x-wav",
            "audio/midi"
    };
    /**
     * One entry per player slot. drawScreen raises both by one each frame, and playTrack drops
     * them to 0 when the slot starts a sound. replayTicks keeps an effect from restarting within
     * 15 frames (30 for track 11). playerAges lets playTrack rebuild a player that has reported
     * started for over 300 frames.
     */
    private static int[] replayTicks = new int[1];
    private static int[] playerAges = new int[1];
    /**
     * These tables are indexed by levelIndex, so it must stay within 0..6.
     */
    public static final short[] paletteOffsetA = {0, 0, 449, 0, 449, 0, 443};
    public static final short[] paletteSizeA = {0, 0, 132, 0, 132, 0, 130};
    public static final short[] paletteOffsetB = {0, 0, 440, 0, 440, 0, 272};
    public static final short[] paletteSizeB = {0, 0, 129, 0, 129, 0, 73};
    public static final short[] paletteOffsetC = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] paletteSizeC = {0, 0, 0, 52, 0, 52, 52};
    /**
     * Weather per levelIndex: drawFrame draws rain with lightning for 1 and drifting particles for
     * 2; 0 draws neither.
     */
    public static final byte[] levelEffects = {0, 1, 0, 0, 1, 2, 2};
    /**
     * The screenState each level opens in. advancePhase and command 18 copy it into saveData[8],
     * and runLevelLoadStep step 0 turns saveData[8] into screenState.
     */
    public static final byte[] levelStartStates = {0, 0, 0, 3, 0, 0, 3};
    /**
     * helpPage is the help page on screen. lastHelpPage is the highest page index, which command
     * 24 counts from the spaces in text 119.
     */
    public static int lastHelpPage = 0;
    public static int helpPage = 0;
    /**
     * keyState is heldKeys as seen at the previous renderFrame, and pressedKeys holds the bits
     * that are down now but were not then. heldKeys is kept up to date between frames by
     * keyPressed and keyReleased. releasedKeys collects releases of keys that were no longer
     * marked as held.
     */
    public static int keyState = 0;
    public static int pressedKeys = 0;
    public static int heldKeys = 0;
    public static int releasedKeys = 0;
    /**
     * While this is above zero, keyPressed ignores presses; the run loop lowers it by one on each
     * frame that is not paused.
     */
    public static int inputCooldown = 0;
    public static boolean cursorCorrected = false;
    /**
     * Slot after the last actor initScreen created; both of its branches count it up once per
     * spawned actor.
     */
    public static short spawnEnd = 0;
    public static Actor galleryFrame;
    public static Actor fireButton;
    /** Free state per slot. */
    public static boolean[] slotFree;
    /**
     * Screen x of the three grid columns and y of the bottom edges of the three rows, set by
     * initScreen for screenState 2. A cell's drawing area is the 32 rows above its row's y.
     */
    public static short[] gridColumnX;
    public static short[] gridRowY;
    /** Row of the slot currently being clipped. */
    private static byte gridRow = 0;
    /** Column of the slot currently being clipped. */
    private static byte gridColumn = 0;
    /**
     * activeTargets counts actors currently out of their cells; the grid game lets at most three
     * out. lastActiveTargets keeps the previous frame's count in screenState 1. targetsDone counts
     * actors that have finished, and stepGame and stepGridGame compare it with the totals to end
     * the screen.
     */
    public static byte activeTargets = 0;
    public static byte lastActiveTargets = 0;
    public static byte targetsDone = 0;
    /**
     * flashImage is the picture drawn during the middle lightning frames, and overlayImage is the
     * half-dark layer made by createDimOverlay; releaseSprites drops both.
     */
    public static Image flashImage;
    public static Image overlayImage;
    public static int[] colorTable;
    /**
     * The whole saved record, 1001 bytes. Bytes 0 to 12 hold single settings that the code writes
     * directly: 0 and 1 are the two toggles of command 22, 2 the text block, 7 the number of
     * levels offered, 8 the screenState to resume, 11 the high score count, and 12 a saved level
     * index, or 100 for none. syncRecordStore writes the name, score and table from byte 13, and
     * syncGameState writes the level state from byte 151.
     */
    public static final byte[] saveData = new byte[1001];
    public static InputStream resourceStream = null;
    /**
     * Contents of /a.bin, kept between loadTables and clearTables: a short count of sprite sets
     * followed by one int offset per set, which is read into spriteSetOffsets.
     */
    public static byte[] spriteSetData = null;
    public static int spriteSetCount = 0;
    public static int[] spriteSetOffsets = null;
    /**
     * Set by the quit and link commands; the run loop then ends and destroys the MIDlet.
     */
    public static boolean quitRequested;
    /**
     * Set by hideNotify and requestPause, and cleared by showNotify; while it is set, the run loop
     * spins without drawing.
     */
    public static boolean paused = false;
    /**
     * gameState picks the top-level phase in drawScreen: 0 and 1 are the splash screens with
     * startup steps, 2 is play, 3 menus, 4 the debrief, 5 and 7 level loading, and 6 menu loading.
     * screenState picks the kind of play within gameState 2.
     */
    public static int gameState = 0;
    public static byte screenState = 0;
    /**
     * Frames of play, counted in drawScreen while gameState is 2. Script event times and trigger
     * checks are measured against it, and the end of every load resets it to 0.
     */
    public static long playTicks = 0L;
    /**
     * Frame counter of the current screen, reset at the end of each load. stepGame ends
     * screenState 4 as a loss at 1800, which is 90 seconds at the 20 frames per second the run
     * loop aims for.
     */
    public static long elapsedTime = 0L;
    /**
     * saveData[8] as it was before command 18 replaced it; command 29 and the menu 16 branch of
     * command 26 can put it back.
     */
    public static byte savedReturnState = 0;
    /** Step counter of the startup and loading sequences. */
    public static short loadStep = 0;
    /**
     * Divisor of the progress bar. drawProgressBar fills loadStep / barMax of the bar's width, so
     * the value is set to the number of steps before a load starts: 14 for a level and 25 for menu
     * loading.
     */
    public static byte barMax = 0;
    public static Random random = new Random();
    /**
     * Bresenham state of a camera pan, filled by setupLineStep and advanced by updateCamera. stepX
     * and stepY are the signs, deltaX and deltaY twice the distances, stepError the running error,
     * and endX, endY the destination scroll. stepError is a field, so a pan carries on each frame
     * where the previous frame stopped.
     */
    public static int stepError = 0;
    public static int stepX;
    public static int stepY;
    public static int endX;
    public static int endY;
    public static int deltaY = 0;
    public static int deltaX = 0;
    /**
     * accelerateCursor adds 4 per frame while a direction is held, giving 5, 9, ... up to 81, and
     * keyReleased drops the value back to 1. moveCursor moves (cursorSpeed >> 2) + 1 pixels, so
     * the step grows from 2 to 21 pixels while a key is held.
     */
    public static short cursorSpeed = 4;
    /**
     * Point and kind (0 single unit, 1 squad) of the last move order. handlePlayInput skips a
     * repeated order to the same point, and setting these to -1 or 0 lets the next order go out.
     */
    public static int orderX = 0;
    public static int orderY = 0;
    public static byte orderKind = -1;
    /**
     * Offset of the creep-up spot from the cursor, set by startCreepUp. Its sign picks the aim
     * animation once the unit arrives.
     */
    private static int aimOffsetX;
    private static int aimOffsetY;
    /**
     * id, type, x and y of the last target handed out by setSelectedTarget. In screenState 0,
     * stepGame clears the id on every frame.
     */
    public static int[] selectedTarget = {-1, -1, -1, -1};
    /**
     * Unit steps of the eight directions, indexed by direction: 0 is (0, -1) and the entries turn
     * clockwise to 7, (-1, -1). Shifted left by 4 they give the point 16 pixels ahead of a unit,
     * where the cursor is placed.
     */
    public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    /**
     * Cursor mode (its animation index) at the start of handlePlayInput, compared with the mode
     * chooseTarget picks afterwards.
     */
    public static int lastCursorMode;
    /**
     * One redraw request per HUD icon; drawHud draws each icon whose entry is set and then clears
     * the entry.
     */
    public static boolean[] redrawIcons = new boolean[3];
    /**
     * popupTimer counts frames of the current blink phase, popupLineGap is the even spacing
     * between popup lines, and popupBlinks counts the phases left; even phases show the text.
     */
    public static int popupTimer = 0;
    public static int popupLineGap = 0;
    public static int popupBlinks;
    public static final short[] circleOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
    public static final short[] cosTable = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int ammoCount = 0;
    public static int image31Width = 0;
    public static int image31Height = 0;
    /**
     * One-frame signals of actions taken. Index 1 is set by mode 3 fire, 2 by modes 4 and 14, 3 on
     * reaching a close-attack spot, 5 when a treatment completes, and 6 by a linked actor with
     * status 2 at the gun. stepGame clears 1 to 6 each frame in squad play, and initLevel sets 0
     * for screenState 3.
     */
    public static boolean[] actionTriggers = new boolean[7];
    /**
     * Orders waiting for the unit to arrive: 0 creep up (mode 6), 1 treatment (mode 7), 2 close
     * attack (mode 2). handlePlayInput completes each one once the unit is back in state 0.
     */
    public static boolean[] pendingOrders = new boolean[3];
    /**
     * Image cache by index. loadImage fills a slot once, and the release methods null slots to
     * free memory. The font images sit at the font numbers 4, 5 and 25, which drawText and
     * drawGlyph rely on.
     */
    public static Image[] images = new Image[50];
    /**
     * Glyph widths of the three fonts, one byte per glyph in charIndex order, read from /fs, /fb
     * and /fss at startup.
     */
    public static byte[] smallFontWidths = null;
    public static byte[] bigFontWidths = null;
    public static byte[] digitFontWidths = null;
    /**
     * Maps a character code to its glyph index; built at startup step 12. The value 0xff marks
     * codes that have no glyph.
     */
    public static byte[] charIndex = null;
    /**
     * x of each glyph in its font's strip image, which is the running sum of the widths before it;
     * built at startup steps 7 and 11.
     */
    public static short[] smallFontOffsets = null;
    public static short[] bigFontOffsets = null;
    public static short[] digitFontOffsets = null;
    /**
     * Number of world triggers. updateScript starts script s when a squad unit comes within 60
     * pixels of trigger s, and syncGameState stores one byte per trigger.
     */
    public static short triggerCount;
    /**
     * scriptIndex is the running script, or -1. scriptStep is its current step, -1 while the bars
     * close. lastStep is the step last reached normally, so a jump to the end can be told apart
     * from reaching it.
     */
    public static short scriptIndex = -1;
    public static int scriptStep = -1;
    public static int lastStep = -1;
    /**
     * Letterbox size in 8-pixel units; 16 covers all 240 rows. When a script starts, updateScript
     * lowers it from 16 to 6, leaving 48-pixel bars, and at the script's end raises it back to 16.
     */
    public static int barHeight = 16;
    /**
     * actorCount bounds the loops over GameWorld.actors. The first unitCount slots hold the squad,
     * and playerIndex is the slot of the unit under control.
     */
    public static int actorCount;
    public static byte playerIndex = -1;
    public static int unitCount = 0;
    /**
     * Sort buffers for drawing layer 1. runLevelLoadStep step 11 sizes them to the number of
     * layer-1 actors (drawCapacity), and drawCount is how many entries are in use.
     */
    public static int[] drawDepths = null;
    public static short[] drawOrder = null;
    private static int drawCapacity = 0;
    private static int drawCount = 0;
    /**
     * Second result of partition: [0] is where the upper part starts and [1] where the lower part
     * ends.
     */
    private static int[] partitionBounds = new int[2];
    /**
     * Frames until drawSortedActors sorts again. Code that empties an actor slot sets this to 0,
     * so the next draw rebuilds the order before following it.
     */
    static byte sortCountdown = 0;
    /**
     * pointerSprite shows the direction from the unit to the cursor. cursor is the Controller that
     * draws the menu frame pieces and the highlight.
     */
    public static Actor pointerSprite;
    public static Controller cursor;
    /**
     * Its 25 slots match the fixed loop count in drawSprites.
     */
    public static Actor[] sprites = new Actor[25];
    /**
     * Four objects that initTurrets places around the start position of a variant 3 unit;
     * updateTurrets moves them down one pixel per frame.
     */
    public static Actor[] turretSprites = null;
    public static int[] turretX = null;
    public static int[] turretY = null;
    /**
     * x, y pairs of the formation slots, refilled before each round of a squad move: pair k is the
     * offset for the k-th unit that accepts the move.
     */
    public static short[] formationOffsets = new short[6];
    /** Rows are layouts for three units and are read together with formationY as x and y offsets. */
    public static byte[][] formationX = {{0, -8, -8}, {0, 8, 8}, {0, -8, 8}, {0, 0, 0}};
    public static byte[][] formationY = {{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
    /**
     * formationCount is the number of layouts in formationX and formationY. formationIndex is the
     * layout the next three-unit round uses; it advances after each round and wraps.
     */
    public static byte formationCount = 4;
    public static byte formationIndex = 0;
    /**
     * The play cursor. Its animation index doubles as the cursor mode chosen by chooseTarget, and
     * linkedIndex and targetIndex hold the actors it points at.
     */
    public static Actor commandCursor;
    /**
     * Bottom panel actor, rebuilt for each kind of screen by initSprites and initScreen.
     */
    public static Actor hudPanel;
    public static int currentSlot = -1;
    /**
     * Current level, 0 to 6; advancePhase sets it to -1 after the last level. Tables such as
     * levelEffects and the palette tables are indexed by it.
     */
    public static byte levelIndex = 0;
    /**
     * splashStart is when the current splash began. pauseTime holds the moment of hiding, which
     * showNotify turns into the length of the pause, and drawScreen subtracts it so time in the
     * background does not count.
     */
    public static long splashStart = 0L;
    public static long pauseTime = 0L;
    /**
     * portraitSprite shows the speaker on the message screen, debriefSprite the debrief pictures,
     * and defeatSprite the animated backdrop of menu 17.
     */
    public static Actor portraitSprite;
    public static Actor debriefSprite;
    public static Actor defeatSprite;
    /**
     * Frame kept for each strip of the menu 17 backdrop between draws, since one sprite draws both
     * strips; stripTicks is 0 on the frame the strips restart.
     */
    public static int upperStripFrame = 0;
    public static int lowerStripFrame = 0;
    public static int stripTicks = 0;
    /**
     * messageCounter is the index in messageText of the next word, messageTicks counts frames of
     * the current page, and stalledTicks counts typewriter ticks that added nothing.
     */
    public static int messageCounter = 0;
    public static int messageTicks = 0;
    public static int stalledTicks = 0;
    /**
     * speakerIndex is the portrait frame for the message and messageId its text, both kept so that
     * command 28 can show the message again.
     */
    public static short speakerIndex = 0;
    public static int messageId;
    public static String messageText;
    public static String currentLine;
    /**
     * Typewriter pen: where the next word goes. lineStartX is where each new line begins.
     */
    public static int penX = 0;
    public static int penY = 0;
    public static int lineStartX = 0;
    /**
     * Animation and frame of the debrief picture and of its box, kept between frames because one
     * sprite draws both.
     */
    public static int pictureAnimation = 0;
    public static int pictureFrame = 0;
    public static int boxFrame = 0;
    public static short pictureTicks = 0;
    public static short boxTicks = 0;
    /**
     * debriefTextId is the debrief text. pagesLeft counts pages still to show and is raised by
     * wrapText at each page break. resultCountdown counts frames before a finished level is
     * handled; it is 0 or -1 when idle.
     */
    public static int debriefTextId = 0;
    public static byte pagesLeft = 0;
    public static short resultCountdown = -1;
    public static byte fireLockTimer = -1;
    /**
     * elapsedMillis sums the level's play time across pauses, and playStartMillis is when the
     * current stretch began.
     */
    public static long elapsedMillis;
    public static long playStartMillis;
    /**
     * eventCounts counts events by type 0 to 5 for the level. savedEventCounts keeps a copy for
     * restores and for the results screen, where [5] holds the score.
     */
    public static short[] eventCounts = new short[6];
    public static short[] savedEventCounts = new short[6];
    /**
     * levelScore is the level's score so far and savedLevelScore its copy taken at load time.
     * currentScore is the running total across levels that goes into the high score table.
     */
    public static short levelScore;
    public static short savedLevelScore;
    public static short currentScore;
    /**
     * Losses in the current run of levels; advancePhase counts a result 2 as deathless only while
     * this is 0.
     */
    public static byte deathCount = 0;
    /**
     * Random source of the tuning screen, created by startTuning.
     */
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
    /**
     * Target of command 6, read from /gmg by loadMoreGamesLink.
     */
    public static String linkUrl = "";
    /**
     * levelIndex and screenState put aside while runLoadingStep builds the backdrop world for the
     * menus; step 15 restores them.
     */
    public static byte savedLevelIndex;
    public static byte savedScreenState;
    /**
     * Counts calls of drawMenuFrame to step the highlight animation.
     */
    public static byte menuAnimTick;
    /**
     * Pan steps of the menu backdrop: x steps in entries 0 to 3 and the matching y steps in 4 to
     * 7, chosen by panDirection.
     */
    public static byte[] panSteps;
    public static byte panDirection = 1;
    /**
     * Code of the key keyPressed last saw go down, or -999 when no key is held.
     */
    private static int lastKeyCode = -999;
    /**
     * Guards renderFrame against drawing while a previous call is still drawing.
     */
    public boolean painting = false;
    /**
     * Graphics of the canvas buffer, fetched again whenever the canvas size changes.
     */
    public static Graphics screenGraphics;
    /**
     * Set by the lifecycle callbacks and handled on the game thread at the next drawScreen.
     */
    public static boolean resumePending = false;
    public static boolean pausePending = false;
    /**
     * After command 33, show and hide notifications within this many milliseconds of
     * notifyGuardStart are ignored.
     */
    public static long notifyGuardMs = 2000L;
    public static long notifyGuardStart = 0L;
    /**
     * The run loop waits frameSkip * 50 ms per frame, so 1 aims at 20 frames per second and 2 at
     * 10.
     */
    public int frameSkip = 1;
    /**
     * Sideways push step used by adjustTarget: 11 or 8 pixels depending on the unit's animation.
     */
    public static int pushStep = 0;
    /**
     * Frame used by updatePointer while flags[16] is set.
     */
    public static byte pointerFrame = 9;
    /**
     * Shared read and write position of all byte buffer helpers. Every parser sets it before use,
     * so two parses must not interleave; sinScaled saves and restores it for this reason.
     */
    public static int bufPos = 0;
    /**
     * Text ids per menu row. Some entries are rewritten at run time: the toggles of menus 1 and 8,
     * the help soft keys of menu 10, and the hidden bits in menus 2, 7 and 14.
     */
    public static int[][] menuTexts = {{3, 4, 5, 6, 7, 8, 1, 0}, {0, 10, 13, 54, 56},
            {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0}, {32, 33, 52, 53}, {36, 57, 15}, {37, 58, 59},
            {37, 58, 59}, {27, 39, 40, 41, 42, 43, 44, 45, 1, 2}, {23, 10, 13, 3, 1, 2}, {24, 31, 30, 1, 2},
            {31, 54, 2}, {30, 0, 2}, {25, 0, 2}, {38, 52, 53}, {28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2},
            {29, 52, 53}, {66, 52, 53}, {96, 29, 15, 1, 0}, {97, 54, 0}, {63, 97, 17, 0}, {22, 0, 2}, {34, 52, 53},
            {35, 52, 53}, {0, 54, 15}, {28, 0, 2}};
    /**
     * Parallel to menuTexts: both have 25 rows and each row has the same length, so one index
     * is valid in both.
     */
    public static byte[][] menuCommands = {{0, 1, 1, 1, 1, 1, 1, 0}, {0, 12, 12, 12, 22},
            {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0}, {0, 26, 26, 27}, {15, 15, 31}, {16, 16, 17}, {16, 16, 17},
            {0, 18, 18, 18, 18, 18, 18, 18, 18, 19}, {0, 22, 22, 23, 12, 19}, {0, 24, 25, 12, 19}, {0, 0, 19},
            {0, 0, 19}, {0, 0, 19}, {26, 26, 27}, {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19}, {26, 26, 27}, {26, 26, 27},
            {0, 30, 31, 12, 0}, {29, 29, 0}, {0, 4, 4, 0}, {0, 0, 19}, {26, 26, 27}, {26, 26, 27}, {26, 26, 31},
            {0, 0, 33}};
    /**
     * currentMenuTexts is the row of the open menu, visibleEntries counts its entries without the
     * hidden bit, firstVisibleEntry is the first of those, and cursorIndex is the highlighted
     * entry.
     */
    public static int[] currentMenuTexts;
    public static int visibleEntries;
    public static int firstVisibleEntry;
    public static int cursorIndex;
    /**
     * menuId is the open menu and previousMenuId the one before it. The value 25 in previousMenuId
     * marks a menu opened from play, and the back commands test for it.
     */
    public static int menuId;
    public static int previousMenuId;
    /**
     * Number of lines in lines and the first one shown. wrapLines appends to the list, so callers
     * reset lineCount first.
     */
    public static int lineCount;
    public static int lineIndex;
    /**
     * Wrapped text lines produced by wrapLines, shared by menus, popups and the tuning panel;
     * there is room for 150.
     */
    private static String[] lines = new String[150];
    /**
     * texts holds every string of the selected block of /texts.bin. textBanks holds entries 1 to 3
     * of each of the five blocks, for menu 0.
     */
    private static byte[][][] textBanks;
    private static byte[][] texts;
    /**
     * The four letters of the name being entered, and the position being edited.
     */
    private static char[] charBuffer = new char[4];
    private static int charBufferPos = 0;
    /**
     * Name stored in the record; startup sets it to four A's before the record is read.
     */
    private static String playerName;
    public static int eventCount = 0;
    /**
     * High score table of up to ten entries, highest first; saveData[11] of them are in use.
     */
    public static String[] entryNames = new String[10];
    public static long[] entryScores = new long[10];
    public static byte[] entryLevels = new byte[10];
    private static boolean canSave = true;
    private static boolean chasing = false;
    /**
     * bonusFlag decides whether entry 2 of pause menu 14 shows, and doorCount counts doors at load
     * time. levelResult is 0 while playing; 2 and 8 lead to results menu 18, and 4 to menu 17 and
     * counts a death.
     */
    public static byte bonusFlag = 0;
    public static byte doorCount = 0;
    public static byte levelResult = 0;
    /**
     * Sine values read by sinScaled, one little-endian int per degree, from the /sin resource.
     */
    private static byte[] sineTable;
    /**
     * Dial values of the tuning screen: amplitude 10 to 50 and halfWavelength 10 to 60, starting
     * at 45 and 44. The target pair is random, and tuneTime times both the stages and the target's
     * moves.
     */
    private static int amplitude = 45;
    private static int halfWavelength = 44;
    private static int targetAmplitude = 0;
    private static int targetHalfWavelength = 0;
    private static long tuneTime = 0L;
    /**
     * Text revealed by tuning; scrambleMessage replaces some of its characters by dots according
     * to the dial's distance from the target.
     */
    private static String hiddenMessage;
    /** 0 while tuning, 1 while the solved text shows, 2 while the message shows. */
    private static byte tuneStage = 0;
    /**
     * Selects text 191 + messageIndex as the tuning message.
     */
    private static byte messageIndex = 0;
    /**
     * waveOffset scrolls the drawn waves, and blinkPhase flips on every frame of the tuning panel.
     */
    private static int waveOffset = 0;
    private static int blinkPhase = 0;
    /**
     * 128 particles: positions, and in starInfo each one's speed and shape. starsToPlace makes
     * drawParticles place them all on its first call.
     */
    private static short[] starX = new short[128];
    private static short[] starY = new short[128];
    private static byte[] starInfo = new byte[128];
    private static boolean starsToPlace = true;
    /**
     * Three sets of 30 rain drops, with the x, y and length of each drop, created by initRain.
     */
    private static int[][] rainX;
    private static int[][] rainY;
    private static int[][] rainLength;
    /**
     * rainTick moves the drops on every other frame. lightningTimer counts up from a negative wait
     * to the next flash.
     */
    private static short rainTick = 0;
    private static int lightningTimer = 0;
    /**
     * rainSpeeds is how far each drop set falls per move, and rainColors holds three colours for
     * each of the three rain looks.
     */
    public static byte[] rainSpeeds;
    public static int[] rainColors;
    /**
     * Track last started or prepared, or -1 before any.
     */
    public static int currentTrackId = -1;
    /**
     * The whole /m resource, kept only between loadSounds steps 0 and 2.
     */
    public static byte[] soundData = null;
    /**
     * Set around calls that replay game logic or reopen menus, so playTrack stays silent.
     */
    public static boolean muted = false;

    /**
     * super(false) keeps key events coming to keyPressed and keyReleased. The canvas becomes the
     * current display before full screen is set, and the game thread is started last.
     */
    public GameScreen() {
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

    /**
     * Loads resource "/i" + (n + 1) into images[n], so n 3 reads "/i4". Index 49 reads the same
     * file as index 8, with its palette section copied from byte 128 on. A failed load is
     * swallowed and leaves the slot null, so the next call tries again.
     */
    public static final void loadImage(int n) {
        // Images are cached, so a loaded image is never rebuilt even if levelIndex changes
        // afterwards.
        if (images[n] != null) {
            return;
        }
        try {
            byte[] imgData = loadResource("/i" + ((n == 49 ? 8 : n) + 1));
            // Some images get an alternative palette copied over the default one at offset 41
            switch (n) {
                case 7:
                    // A zero offset in the levelIndex-indexed tables means no replacement; the
                    // copy length is size * 3 + 4, e.g. 132 gives 400 bytes.
                    if (paletteOffsetC[levelIndex] != 0) {
                        System.arraycopy(imgData, paletteOffsetC[levelIndex], imgData, 41,
                                paletteSizeC[levelIndex] * 3 + 4);
                    }

                    break;
                case 3:
                case 29:

                    // The A and B palette replacements are skipped while saveData[8] is 2.
                    if (paletteOffsetA[levelIndex] != 0 && saveData[8] != 2) {

                        System.arraycopy(imgData, paletteOffsetA[levelIndex], imgData, 41,
                                paletteSizeA[levelIndex] * 3 + 4);
                    }

                    break;
                case 10:
                case 30:

                    if (paletteOffsetB[levelIndex] != 0 && saveData[8] != 2) {
                        System.arraycopy(imgData, paletteOffsetB[levelIndex], imgData, 41,
                                paletteSizeB[levelIndex] * 3 + 4);
                    }

                    break;
                case 49:
                    System.arraycopy(imgData, 128, imgData, 41, 79);
                    break;
            }
            images[n] = Image.createImage(imgData, 0, imgData.length);
        } catch (Exception ex) {
        }

    }

    public static final void recordEvent(short type, short value) {
        // type must be 0..5 to fit eventCounts; levelScore is a short, so totals past 32767 wrap
        // negative.
        eventCounts[type]++;
        levelScore += value;
    }

    public static final void clearKeys() {
        keyState = 0;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Draws driven actors, then every effect slot in use (slotIndex 0 or more), then the turrets;
     * later draws cover earlier ones.
     */
    private static final void drawSprites(Graphics g, boolean withTurrets) {
        for (int i = 0; i < GameWorld.drivenCount; i++) {
            if (GameWorld.drivenActors[i] != null)
                GameWorld.drivenActors[i].draw(g);
        }

        for (int i = 0; i < 25; i++)
            if (sprites[i] != null && sprites[i].slotIndex >= 0)
                sprites[i].draw(g);


        if (withTurrets) {

            // When turretSprites is set it must hold at least four entries.
            for (int i = 0; i < 4; i++) {
                if ((turretSprites == null) ||
                        (turretSprites[i] == null))
                    continue;
                turretSprites[i].draw(g);
            }
        }
    }

    private static final void drawActorsOfLayer(Graphics g, byte layer) {
        // Only the first actorCount entity slots are searched, in index order.
        for (int i = 0; i < actorCount; i++) {
            if (GameWorld.actors[i] != null && GameWorld.actors[i].sprite.layer == layer && !GameWorld.actors[i].hidden)
                GameWorld.actors[i].draw(g);
        }

    }

    // Partitions drawDepths around the middle pivot, swapping drawOrder alongside
    private static final void partition(int lo, int hi) {
        // Hoare partition around the middle depth. For depths 5, 1, 3 the pivot is 1: the first
        // pair found is 0 and 1, which are swapped to 1, 5, 3, leaving lo 1 and hi 0, so the
        // caller goes on to sort 0..0 and 1..2.
        int pivot = drawDepths[(lo + hi) >> 1];
        for (; ; ) {


            for (; drawDepths[lo] < pivot; lo++) ;


            for (; drawDepths[hi] > pivot; hi--) ;


            if (lo <= hi) {

                int tmp = drawDepths[lo];
                drawDepths[lo] = drawDepths[hi];
                drawDepths[hi] = tmp;
                // Swapping drawOrder together with drawDepths keeps each depth paired with its
                // entity slot.
                short shortTmp = drawOrder[lo];
                drawOrder[lo] = drawOrder[hi];
                drawOrder[hi] = shortTmp;
                lo++;
                hi--;
            }
            if (lo > hi) {
                partitionBounds[0] = lo;
                partitionBounds[1] = hi;
                return;
            }
        }
    }


    /**
     * Sorts drawDepths in ascending order and carries drawOrder along, so actors with smaller
     * depth are drawn first and end up behind the others. partitionBounds[0] is copied into mid
     * before recursing, because the first recursive call overwrites the array.
     */
    private static final void quickSort(int lo, int hi) {
        if (lo < hi) {
            partition(lo, hi);
            int mid = partitionBounds[0];
            quickSort(lo, partitionBounds[1]);
            quickSort(mid, hi);
        }
    }


    // Draws visible layer-1 entities sorted by depth; the order is rebuilt every fourth call
    private static final void drawSortedActors(Graphics g) {
        int filled = 0;


        if (sortCountdown == 0) {


            short idx;


            drawCount = 0;
            for (idx = 0; idx < actorCount; idx++) {
                if (GameWorld.actors[idx] == null ||
                        GameWorld.actors[idx].hidden ||
                        GameWorld.actors[idx].sprite.layer != 1 ||
                        !GameWorld.actors[idx].visible) {
                    continue;
                }
                drawDepths[filled] = GameWorld.actors[idx].sprite.depth;
                drawOrder[filled++] = idx;
                drawCount++;
            }


            // With no matching entity this is quickSort(0, -1), which does nothing; drawDepths and
            // drawOrder must have room for every visible layer-1 entity.
            quickSort(0, drawCount - 1);
            sortCountdown = 3;
        } else {


            sortCountdown--;
        }


        // Draws from drawOrder as it was sorted up to three frames ago; an actor that moved past
        // another in depth keeps its old place until the next sort.
        for (int i = 0; i < drawCount; i++) {
            GameWorld.actors[drawOrder[i]].draw(g);
        }

    }


    /**
     * Leaves a finished level. Results 2 and 8 open results menu 18 behind a 25-step menu load
     * with music 2. Result 4 opens menu 17 with track 3, and also runs that load when saveData[8]
     * is 1.
     */
    private static final void enterResultMenu() {
        flags[1] = false;


        // Only levelResult 2, 8 and 4 change screens; any other value only clears flags[1].
        switch (levelResult) {
            case 2:
            case 8:


                enterMenu(18, 0);
                // gameState 6 runs runLoadingStep once per frame until loadStep passes 25, then
                // drawScreen goes back to the menu and starts its music.
                gameState = 6;
                barMax = 25;


                prepareMusic(2);
                loadStep = 0;

                flags[6] = false;
                break;
            case 4:


                lowerStripFrame = 0;
                upperStripFrame = 0;
                stripTicks = 0;
                enterMenu(17, 0);
                playTrack(3, true);

                if (saveData[8] == 1) {
                    gameState = 6;
                    barMax = 25;
                    loadStep = 0;

                    flags[6] = false;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Draws the debrief: colour bands, the title picture, the animated picture and its box, a bar
     * with text 202, the two soft key labels, and the typewriter text. The text area is cleared
     * only on a page's first frame; words from earlier frames stay visible because the canvas
     * buffer keeps its pixels between frames.
     */
    private static final void drawDebriefScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        for (int band = 0; band < Palette.bands.length; band++) {
            g.setColor(Palette.bands[band]);
            g.fillRect(0, 24 * band, 320, 24);
        }
        debriefSprite.setPosition(0, 0);
        debriefSprite.sprite.setFrame(3, 0);
        debriefSprite.draw(g);
        debriefSprite.setPosition(0, 24);
        // messageTicks 0 with flags[18] set marks the first frame of a page: both animations
        // restart there and the text area is cleared.
        if (messageTicks == 0 && flags[18]) {
            // Testing for -1 first keeps altDebriefPicture from being indexed with -1.
            if (levelIndex != -1 && !GameWorld.altDebriefPicture[levelIndex]) {
                pictureAnimation = 1;
            } else {
                pictureAnimation = 2;
            }


            // For levelIndex 4 and 5 the choice above is overridden, except on levelResult 4.
            if (levelResult != 4) {
                if (levelIndex == 4) {
                    pictureAnimation = 6;
                } else if (levelIndex == 5) {
                    pictureAnimation = 5;
                }
            }


            debriefSprite.sprite.setFrame(pictureAnimation, 0);


            pictureFrame = 0;
            debriefSprite.sprite.looping = true;
        }

        // One sprite is drawn three times per frame, so each part's frame index and scroll state
        // are kept in pictureFrame/pictureTicks and boxFrame/boxTicks and restored before its draw.
        debriefSprite.sprite.setFrame(pictureAnimation, pictureFrame);
        debriefSprite.sprite.frameTicks = pictureTicks;


        debriefSprite.draw(g);


        debriefSprite.sprite.update();


        pictureFrame = debriefSprite.sprite.frame;
        pictureTicks = debriefSprite.sprite.frameTicks;

        debriefSprite.setPosition(2, 32);
        debriefSprite.sprite.setFrame(4, 0);
        debriefSprite.draw(g);

        debriefSprite.setPosition(144, 88);
        if (messageTicks == 0 && flags[18]) {
            debriefSprite.sprite.setFrame(0, 0);
            debriefSprite.sprite.looping = true;
            boxFrame = 0;
        }
        debriefSprite.sprite.setFrame(0, boxFrame);
        debriefSprite.sprite.frameTicks = boxTicks;


        debriefSprite.draw(g);
        debriefSprite.sprite.update();


        boxFrame = debriefSprite.sprite.frame;
        boxTicks = debriefSprite.sprite.frameTicks;

        g.setColor(11911373);
        g.fillRect(0, 163, 320, 14);
        g.setColor(8073539);
        g.drawLine(0, 162, 320, 162);
        g.drawLine(0, 177, 320, 177);
        if (messageTicks == 0 && flags[18]) {
            g.setColor(790);
            g.fillRect(0, 178, 320, 63);
        }
        drawText(g, getText(202), 5, 163, (byte) 5, Graphics.LEFT, 0);
        drawText(g, getText(15), 319, 228, (byte) 4, Graphics.RIGHT, 0);
        drawText(g, getText(54), 1, 228, (byte) 4, Graphics.LEFT, 0);


        if (flags[18]) {
            // At most one word is added every tenth frame, since drawNextWord returns after a single
            // word.
            if (messageTicks % 10 == 0) {
                drawNextWord(g, messageText, 181, 209);
            }


            messageTicks++;
        }
        // A press in mask 0x1021 advances to the next block while pagesLeft remains, otherwise
        // leaves the dialog; mask 0x40 opens menu 16 instead.
        if ((pressedKeys & 0x1021) != 0) {
            if (pagesLeft > 0) {

                // Skip past the rest of the current message block
                int pos = GameScreen.messageCounter;
                // messageCounter normally sits on the '\r' left by drawNextWord, so the scan stops one
                // step later and the next block starts right after it.
                char charAt = messageText.charAt(pos);
                while (pos < messageText.length()) {
                    if (charAt == '\r') {
                        pos++;
                        break;
                    }
                    pos++;
                    charAt = messageText.charAt(pos);
                }
                GameScreen.messageCounter = pos;
                pagesLeft--;


                // -1 rather than 0, because the increment above has already run this frame. On the
                // next frame, -1 skips the word tick and is raised to 0, and the page restarts one
                // frame after that.
                messageTicks = -1;

                // The pen goes back to the top left of the text area for the new block.
                penX = lineStartX;
                penY = 181;

                flags[18] = true;
            } else {
                enterResultMenu();
            }
        } else if ((pressedKeys & 0x40) != 0) {
            clearKeys();
            enterMenu(16, 0);


            // The value 25 tells the pause menu that it was opened from play, and flags[17] makes
            // drawProgressBar use its bottom strip layout.
            previousMenuId = 25;
            flags[1] = true;
            flags[17] = true;
            return;
        }
    }


    // Draws the next word of the message, advancing to a new line on '\n' and stopping on '\r'
    private static final void drawNextWord(Graphics g, String text, int x, int maxY) {
        // Draws one word per call, starting at messageCounter, and moves messageCounter past it.
        // The inner loop stops one character after the word's separator, so each word carries its
        // trailing space. For "hi there\n\r", the first call draws "hi " and leaves messageCounter
        // at 3; the second draws "there\n", stops on the '\r' and clears flags[18].
        int idx = GameScreen.messageCounter;
        int linePixelWidth = 0;
        int i = 0;

        for (; idx < text.length(); idx++) {
            i = idx;

            char c = text.charAt(i);
            while (c != ' ' && c != '\n' && c != '\r') {

                c = text.charAt(i);


                if (c >= 'A' && c <= 'Z') {
                    c = (char) (c + 32); // Convert to lowercase
                }

                if (c != ' ' && c != '\n' && c != '\r') {
                    // Letters are measured in lower case, the only case charIndex maps.
                    linePixelWidth += smallFontWidths[charIndex[c]];
                }

                if (++i >= text.length()) {
                    break;
                }
            }

            // A newline not followed by '\r' only moves the pen down a line, and the loop then
            // goes on to the next word in the same call.
            if (c == '\n') {
                // Handle newline
                if (text.charAt(i) == '\r') {
                    currentLine = text.substring(idx, i);
                    drawText(g, currentLine, penX, penY, (byte) 4, Graphics.LEFT, 320);
                    GameScreen.messageCounter = i;
                    flags[18] = false;
                    return;
                }
                // A word right before the break ends this line: it is drawn first, and the loop
                // goes on after the break.
                if (i > idx) {
                    currentLine = text.substring(idx, i);
                    if (penY < maxY) {
                        drawText(g, currentLine, penX, penY, (byte) 4, Graphics.LEFT, 320);
                    }
                    idx = i - 1;
                }
                penY += 10; // Line height
                penX = lineStartX;
                GameScreen.messageCounter = i;
            } else {
                // The 3 pixels cover the separator after the word, e.g. letters of widths 5 and 6
                // advance penX by 14.
                linePixelWidth += 3;
                currentLine = text.substring(idx, i);
                GameScreen.messageCounter = i;
                // Once penY reaches maxY nothing more is drawn, and the page counts as finished.
                if (penY < maxY) {
                    drawText(g, currentLine, penX, penY, (byte) 4, Graphics.LEFT, 320);
                    penX += linePixelWidth;
                    return;
                }


                flags[18] = false;
                return;
            }
        }
    }

  /**
   * Message screen (screenState 6) over the frozen play view. Its first frame draws the black
   * bars, HUD panel, portrait and label, and every sixth frame after that adds a word. Key bit 32
   * skips the message; fire turns a finished page; two ticks without progress end the message and
   * restore the saved screenState.
   */
  private static final void drawMessageScreen(Graphics graphics) {
    if (messageTicks == 0) {
      drawHealth(graphics);
      graphics.setClip(0, 0, 320, 240);
      stalledTicks = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      graphics.fillRect(0, 195, 320, 45);
      drawHudPanel(graphics);
      portraitSprite.setPosition(scrollX, scrollY + 178);
      portraitSprite.sprite.setFrame(speakerIndex, 0);
      portraitSprite.draw(graphics);

      drawText(graphics, getText(60), 0, 230, (byte)4, Graphics.LEFT, 320);
    }
    // While a page waits for a key, the top bar shows text 161.
    if (!flags[18]) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      drawText(graphics, getText(161), 0, 25, (byte)4, Graphics.HCENTER | Graphics.VCENTER, 320);
    }
    if (messageTicks % 6 == 0 && flags[18]) {
      int count = messageCounter;
      drawNextWord(graphics, messageText, 194, 224);
      // stalledTicks counts typewriter ticks where messageCounter did not move. Two of them end the
      // message in the check below.
      stalledTicks += (count == messageCounter) ? 1 : 0;
    }
    messageTicks++;
    // Key bit 32 ends the message at once; with a script running, it also moves the script to its
    // last step.
    if ((pressedKeys & 32) != 0) {
      screenState = saveData[8];
      if (scriptIndex >= 0) {
        scriptStep = GameWorld.scriptEndSteps[scriptIndex];
        return;
      }
      flags[11] = true;
      return;
    }
    // messageCounter++ steps over the '\r' that ended the page. After the last page this moves
    // past the end of the text, so the next two typewriter ticks find nothing and the check below
    // closes the message.
    if (((pressedKeys & 4097) != 0) && (!flags[18])) {
      messageTicks = -1;
      penX = 60;
      penY = 194;
      messageCounter++;
      pagesLeft--;
      flags[18] = true;
    }
    if (checkPause()) return;
    if (stalledTicks >= 2 && flags[18]) {
      screenState = saveData[8];
      if (scriptIndex < 0) {
        flags[11] = true;
      }
    }
  }

  /**
   * Switches to the message screen. saveData[8] keeps the screenState to return to and is not
   * overwritten when one message follows another, so a chain of messages returns to the play it
   * interrupted. The text is wrapped 257 pixels wide into pages of three 10-pixel lines (height
   * 30, font 4).
   */
  public static final void showMessage(int textId, short speaker) {
    playTrack(16, false);
    messageId = textId;
    speakerIndex = speaker == 255 ? GameWorld.triggerActorIndex : speaker;
    if (screenState != 6) {
      saveData[8] = screenState;
    }
    screenState = 6;
    messageCounter = 0;
    messageTicks = 0;
    popupTimer = 0;
    popupBlinks = 0;
    messageText = wrapText(screenGraphics, getText(messageId), 30, (byte)4, 257);
    currentLine = "";
    penX = 60;
    penY = 194;
    lineStartX = penX;
    flags[18] = true;
  }

  private static final void endScript() {
    // eventTime starts the clock that checkTimedEvent compares with playTicks for the script's
    // result event.
    GameWorld.eventTime = playTicks;
    // Per-script tables are read before scriptIndex is cleared below, so a script must be
    // running when this is called.
    GameWorld.pendingEvent = GameWorld.scriptResults[scriptIndex];
    GameWorld.eventActive = false;
    if (screenState == 4 && flags[20]) {
      flags[19] = true;
    }
    if (GameWorld.scriptEndsStage[scriptIndex]) {
      endStage();
    }
    scriptIndex = -1;
    flags[11] = true;
    // Scripted actors go back to their own behaviour, and the camera then pans back to the current
    // unit.
    for (int i = 0; i < GameWorld.actors.length; i++) {
      Actor actor;
      if ((actor = GameWorld.actors[i]) != null) {
        actor.scripted = false;
      }
    }
    setupLineStep(GameWorld.actors[playerIndex].sprite.x, GameWorld.actors[playerIndex].sprite.y);
  }

  // Steps through the running script, or starts one when an actor comes close to an unused trigger
  private static final void updateScript() {
    // A running script first closes the bars over ten frames, running the commands tagged 1111 on
    // the first of those frames. After that, each frame advances one step and runs the commands
    // whose step matches. At the last step the bars open again and endScript runs. The script
    // waits while a message is on screen, because stepGame calls this only in screenState 0, 3 and
    // 4.
    if (scriptIndex >= 0) {
      if (playerIndex == 1 && flags[19]) {
        flags[19] = false;
      }
      // Key bit 32 jumps to the last step. lastStep then differs from scriptStep, so every command
      // is replayed below in final mode to set its end state.
      if ((pressedKeys & 32) != 0 && scriptStep < GameWorld.scriptEndSteps[scriptIndex]) {
        scriptStep = GameWorld.scriptEndSteps[scriptIndex];
        clearKeys();
      }
      if (scriptStep == -1 && barHeight > 6) {
        if (barHeight == 16) {
          for (short s = 0; s < GameWorld.scriptCommands[scriptIndex].length; s++) {
            Actor command;
            if ((command = GameWorld.scriptCommands[scriptIndex][s]).commandData[1] == 1111) {
              runScriptCommand(command, false);
            }
          }
        }
        barHeight--;
        return;
      }
      if (scriptStep == GameWorld.scriptEndSteps[scriptIndex]) {
        if (barHeight < 16) {
          barHeight++;
          return;
        }
        if (lastStep != scriptStep) {
          for (short s = 0; s < GameWorld.scriptCommands[scriptIndex].length; s++) {
            runScriptCommand(GameWorld.scriptCommands[scriptIndex][s], true);
          }
        }
        endScript();
        return;
      }
      scriptStep++;
      lastStep = scriptStep;
      for (short s = 0; s < GameWorld.scriptCommands[scriptIndex].length; s++) {
        Actor command;
        if ((command = GameWorld.scriptCommands[scriptIndex][s]).commandData[1] == scriptStep) {
          runScriptCommand(command, false);
        }
      }
      return;
    }
    // No script is running, so check for an unfired trigger near a squad unit. playTicks above 0
    // keeps the first frame after a load from firing one.
    if (triggerCount > 0 && playTicks > 0L) {
      for (short s = 0; s < triggerCount; s++) {
        // The scriptIndex test stops a second trigger from starting in the same pass, because
        // the break below only leaves the actor loop. The lowest-numbered trigger in range wins.
        if (!GameWorld.triggerFired[s] && scriptIndex < 0) {
          for (short unitSlot = 0; unitSlot < unitCount; unitSlot++) {
            Actor unit;
            // A squared distance below 3600 means within 60 pixels of the trigger.
            if ((unit = GameWorld.actors[unitSlot]) != null
                && (unit.sprite.x - GameWorld.triggerX[s]) * (unit.sprite.x - GameWorld.triggerX[s]) + (unit.sprite.y - GameWorld.triggerY[s])
                * (unit.sprite.y - GameWorld.triggerY[s]) < 3600) {
              scriptIndex = s;
              scriptStep = -1;
              lastStep = -2;
              barHeight = 16;
              if (screenState == 4) {
                flags[19] = false;
              }
              GameWorld.triggerFired[s] = true;
              GameWorld.triggerActorIndex = unitSlot;
              break;
            }
          }
        }
      }
      return;
    }
  }

  /**
   * Draws bars of 8 * barHeight rows at top and bottom together with the HUD panel, then clips
   * later drawing to the band between the bars. At 16 each bar is 128 rows, which covers the
   * screen; at 6 each is 48. Without a script, drawing is clipped to the 195-row playfield.
   */
  private static final void drawLetterbox(Graphics graphics) {
    if (scriptIndex >= 0) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 240);
      int i = 8 * (barHeight > 16 ? 32 - barHeight : barHeight);
      graphics.fillRect(0, 0, 320, i);
      graphics.fillRect(0, 240 - i, 320, i);
      drawHudPanel(graphics);
      drawText(graphics, getText(60), 0, 230, (byte)4, Graphics.LEFT, 320);
      graphics.setClip(0, i, 320, 240 - (i << 1));
      return;
    }
    graphics.setClip(0, 0, 320, 195);
  }

  /**
   * 255 in script data stands for the actor that fired the trigger.
   */
  private static final int resolveIndex(int i) {
    if (i == 255) return GameWorld.triggerActorIndex;
    return i;
  }

  /**
   * finalMode is used when a script ends after a skip. Commands then set their end result
   * at once instead of starting movement, messages or effects.
   */
  private static final void runScriptCommand(Actor command, boolean finalMode) {
    // commandData[0] is the opcode, [1] the step, [2] the actor slot, [3] a second actor, [4] a
    // text id, [8] and [9] the first and last path points of this script in GameWorld.pathX and
    // pathY, and [10] a direction.
    switch (command.commandData[0]) {
      case 0: { //move to postion and animate
        Actor actor;
        if ((actor = GameWorld.actors[resolveIndex(command.commandData[2])]) != null) {
          if (finalMode) {
            actor.sprite.x = GameWorld.pathX[scriptIndex][command.commandData[9]];
            actor.sprite.y = GameWorld.pathY[scriptIndex][command.commandData[9]];
            // For type 0 the frame base is 0, 24 or 48 by variant; all other types use 0.
            int i = actor.type == 0
                ? (actor.variant == 0
                ? 0
                : (actor.variant == 1
                ? 24
                : (actor.variant == 2
                ? 48
                : 0)))
                : 0;
            actor.sprite.setFrame(i, 0);
            return;
          }
          actor.scripted = true;
          // Path points [8] to [9] inclusive are copied into the actor, and its arrays are reused
          // when they are long enough; points 3 to 5 give a path length of 3.
          actor.pathLength = (short)(command.commandData[9] - command.commandData[8] + 1);
          if (actor.pathX == null || actor.pathX.length < command.commandData[9] - command.commandData[8] + 1) {
            actor.pathX = new short[command.commandData[9] - command.commandData[8] + 1];
            actor.pathY = new short[command.commandData[9] - command.commandData[8] + 1];
          }
          for (short s = command.commandData[8]; s <= command.commandData[9]; s++) {
            actor.pathX[s - command.commandData[8]] = GameWorld.pathX[scriptIndex][s];
            actor.pathY[s - command.commandData[8]] = GameWorld.pathY[scriptIndex][s];
          }
          actor.pathStep = 0;
          actor.headTo(actor.pathX[0], actor.pathY[0]);
          return;
        }
        return;
      }
      case 1: { //face another actor
        Actor actor = GameWorld.actors[command.commandData[2]];
        Actor other = GameWorld.actors[command.commandData[3]];
        if (actor == null || other == null || finalMode) return;
        actor.scripted = true;
        // The actor turns toward the other actor. The frame changes only when the direction does,
        // so a running animation is not restarted.
        byte direction = Actor.directionOf(other.sprite.x - actor.sprite.x, other.sprite.y - actor.sprite.y, false);
        if (actor.direction != direction) {
          actor.direction = direction;
          actor.sprite.setFrame(actor.direction + actor.directionBase, 0);
        }
        actor.setState((byte)2);
        return;
      }
      case 2: //show message function
        if (!finalMode) {
          showMessage(command.commandData[4], command.commandData[2]);
          // Text 83 sets both flags[25] and flags[26]. Once flags[25] is set, every later message
          // also sets flags[26]; before that, flags[26] is cleared. flags[25] is what lets key bit
          // 0x80 switch units. Final mode applies the same flags without showing the text.
          if (command.commandData[4] == 83) {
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
        if (command.commandData[4] == 83) {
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
        // Pans the camera to the command's last path point.
        setupLineStep(GameWorld.pathX[scriptIndex][command.commandData[9]], GameWorld.pathY[scriptIndex][command.commandData[9]]);
        return;
      case 5: {
        Actor actor;
        if ((actor = GameWorld.actors[command.commandData[2]]) != null) {
          // Only a type 14 variant 0 actor reacts: it plays animation 3 once, or in final mode is
          // marked expired straight away.
          if (actor.type == 14 && actor.variant == 0) {
            if (finalMode) {
              actor.expired = true;
              return;
            }
            actor.scripted = true;
            actor.sprite.setFrame(3, 0);
            actor.sprite.looping = false;
            return;
          }
          return;
        }
        return;
      }
      case 6: { //freeze
        int h = resolveIndex(command.commandData[2]);
        Actor actor;
        if ((actor = GameWorld.actors[h]) != null) {
          // Freezing parks the actor in frozenActors and empties its slot, so updates and drawing
          // skip it until command 7 puts it back in the slot named by its actorIndex.
          GameWorld.frozenActors[GameWorld.frozenCount++] = actor;
          GameWorld.actors[h] = null;
          sortCountdown = 0;
          return;
        }
        return;
      }
      case 7: //unfreeze
        for (int i = 0; i < GameWorld.frozenCount; i++) {
          Actor actor;
          if ((actor = GameWorld.frozenActors[i]) != null && actor.actorIndex == command.commandData[2]) {
            actor.scripted = true;
            GameWorld.actors[command.commandData[2]] = actor;
            GameWorld.frozenActors[i] = null;
            return;
          }
        }
        return;
      case 8: { //move to postion and face direction
        Actor actor;
        if ((actor = GameWorld.actors[resolveIndex(command.commandData[2])]) != null) {
          actor.sprite.x = GameWorld.pathX[scriptIndex][command.commandData[9]];
          actor.sprite.y = GameWorld.pathY[scriptIndex][command.commandData[9]];
          int i = actor.type == 0
              ? (actor.variant == 0
              ? 0
              : (actor.variant == 1
              ? 24
              : (actor.variant == 2
              ? 48
              : 0)))
              : 0;
          actor.direction = (byte)(command.commandData[10] & 7);
          actor.sprite.setFrame(i + actor.direction, 0);
          actor.setState((byte)0);
          return;
        }
        return;
      }
      case 9: //spawn animation
        if (!finalMode) {
          byte slot;
          // Finds the first spawn-animation slot from 13 to 20 that is not in use. 255 marks the
          // slot busy until tickAnimations sees its animation finish.
          for (slot = 13; slot < 21 && sprites[slot].slotIndex >= 0; slot++) {

          }
          if (slot < 21) {
            sprites[slot].slotIndex = 255;
            sprites[slot].setPosition(GameWorld.pathX[scriptIndex][command.commandData[9]], GameWorld.pathY[scriptIndex][command.commandData[9]]);
            sprites[slot].sprite.frameId = Controller.animFrames[7][0][0];
            return;
          }
        }
        return;
      case 10: //select another unit function
        // 255 selects the next unit instead of a fixed one.
        selectUnit(command.commandData[2] == 255 ? (short)-1 : command.commandData[2]);
        focusSelected();
        return;
      default:
        return;
    }
  }

  /**
   * Only a variant 3 unit gets turrets, placed at fixed offsets from where the unit stands when
   * the level loads.
   */
  private static final void initTurrets() {
    if (GameWorld.actors[playerIndex].variant != 3) return;
    turretSprites = new Actor[4];
    turretX = new int[4];
    turretY = new int[4];
    for (int i = 0; i < 4; i++) {
      turretSprites[i] = new Actor(8, 0, 9, 0, (byte)27, 0, 0);
    }
    // Turret positions are offsets from the player, x in turretX and y in turretY. A player
    // at (100, 5000) puts the first at (20, 4190).
    turretX[0] = -80;
    turretY[0] = -810;
    turretX[1] = 30;
    turretY[1] = -1800;
    turretX[2] = 0;
    turretY[2] = -3100;
    turretX[3] = 58;
    turretY[3] = -4000;
    for (int i = 0; i < 4; i++) {
      turretX[i] += GameWorld.actors[playerIndex].sprite.x;
      turretY[i] += GameWorld.actors[playerIndex].sprite.y;
    }
  }

  /**
   * On each frame the turrets are placed and then moved down one pixel, so each one drifts
   * downward for as long as it exists.
   */
  private static final void updateTurrets() {
    for (int i = 0; i < 4; i++) {
      if (turretSprites != null && turretSprites[i] != null && GameWorld.actors[playerIndex] != null) {
        turretSprites[i].setPosition(turretX[i], turretY[i]);
        turretY[i]++;
      }
    }
  }

  private static final void endStage() {
    // Past level 0 a door (type 7) leads on to the section its variant names; without one the
    // win countdown starts.
    if (levelIndex != 0) {
      for (int i = 0; i < GameWorld.actors.length; i++) {
        Actor actor;
        if ((actor = GameWorld.actors[i]) != null && actor.type == 7) {
          enterSection(actor.variant);
          return;
        }
      }
    }
    resultCountdown = 5;
    levelResult = 2;
  }

  /**
   * Key bit 64 opens pause menu 14. previousMenuId 25 marks the menu as opened from play, so its
   * back command returns to the level.
   */
  private static final boolean checkPause() {
    if ((pressedKeys & 64) != 0) {
      preparePauseMenu();
      enterMenu(14, 0);
      previousMenuId = 25;
      return true;
    }
    return false;
  }

  /**
   * Key bit 256 opens help menu 10 on the page for the current kind of screen. The autofire state
   * is saved in flags[22] and switched off; command 28 restores it when play resumes.
   */
  private static final boolean checkHelpKey() {
    if ((pressedKeys & 256) != 0) {
      clearKeys();
      enterMenu(10, 0);
      flags[22] = flags[21];
      setAutoFire(false);
      flags[1] = true;
      flags[11] = true;
      previousMenuId = 25;
      if (screenState == 0 && !flags[19]) {
        loadHelpPage(0, true);
      } else if (screenState == 4 || flags[19] || screenState == 2) {
        loadHelpPage(1, true);
      } else if (screenState == 3) {
        loadHelpPage(2, true);
      } else if (screenState == 1) {
        loadHelpPage(4, true);
      }
      return true;
    }
    return false;
  }

  /**
   * One frame of play for screenStates 0, 1, 3 and 4: special keys, script, pause and help,
   * end-of-level handling, actor updates and removal, timers, input, animations, camera and
   * drawing, in that order. Pause and help return before anything moves.
   */
  private static final void stepGame(Graphics graphics) {
    Actor unit = GameWorld.actors[playerIndex];
    // Key bit 131072 toggles flags[20] for a variant 1 unit in squad play when it is not at the
    // gun (state 12) and no script runs. Turning it on anchors the unit where it stands. Turning
    // it off puts the cursor 16 pixels ahead of the unit (facing 2 puts it 16 to the right) and
    // pans the camera there.
    if ((pressedKeys & 131072) != 0 && screenState == 0 && unit.variant == 1 && unit.state != 12 && scriptIndex < 0) {
      if (unit.savedAtGun) {
        unit.savedAtGun = false;
      }
      flags[20] = !flags[20];
      if (flags[20]) {
        ammoCount = 0;
        unit.anchorAt(unit.sprite.x, unit.sprite.y);
      } else {
        flags[19] = false;
        commandCursor.setPosition(unit.sprite.x + (directionOffsets[unit.direction][0] << 4), unit.sprite.y + (directionOffsets[unit.direction][1] << 4));
        setupLineStep(commandCursor.sprite.x, commandCursor.sprite.y);
        flags[14] = true;
        commandCursor.sprite.setFrame(0, 0);
      }
      clearKeys();
    }
    // While a result counts down, input is thrown away.
    if (resultCountdown > 0) {
      clearKeys();
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      updateScript();
    }
    if (checkPause()) { return; }
    if (checkHelpKey()) { return; }
    // screenState 1: cursor input, and with autofire on, a shot whenever actor 0's cooldown is 0;
    // each shot sets the cooldown to 3.
    if (screenState == 1) {
      actionTriggers[1] = false;
      handleInput();
      if (flags[21] && GameWorld.actors[0] != null && GameWorld.actors[0].cooldown == 0) {
        GameWorld.actors[0].cooldown = 3;
        commandCursor.cycleFrames((byte)0, (byte)5, (byte)4);
        actionTriggers[1] = true;
        playTrack(11, false);
      }
      lastActiveTargets = activeTargets;
      activeTargets = 0;
    }
    updateLevelEnd(graphics);
    // At four or more in gameState, actor updates, timers and the frame draw are skipped.
    if (gameState >= 4) { return; }
    // Waiting actors get updateWaiting; the others update by their screen's rules, using
    // updateRunner in screenState 1.
    for (int i = 0; i < actorCount; i++) {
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
        // An actor is handled for removal when it has expired or reached status 11. A type 0
        // variant 3 actor in screenState 3 is never released here: its first expiry sets
        // flags[16], and later expiries are passed over.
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
          clearTargetsOn(GameWorld.actors[i]);
          // Type 13 actors in screenState 3 are reset for reuse, and a type 2 variant 4 actor with
          // lives left waits instead of leaving. Everything else is released and its slot emptied,
          // except a type 0 actor that reached status 11 without expiring.
          if (screenState == 3 && GameWorld.actors[i].type == 13) {
            GameWorld.actors[i].reset();
          } else if (GameWorld.actors[i].type == 2 && GameWorld.actors[i].variant == 4 && GameWorld.actors[i].lives > 0) {
            GameWorld.actors[i].expired = false;
            GameWorld.actors[i].waiting = true;
            GameWorld.actors[i].waitStart = System.currentTimeMillis();
          } else if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].variant != 3 || screenState != 3) {
            if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].status != 11 || GameWorld.actors[i].expired) {
              GameWorld.actors[i].release(false);
              GameWorld.actors[i] = null;
              sortCountdown = 0;
            }
          }
        }
      }
    }
    // The levelResult test starts the loss (4) only once, so deathCount rises once rather than every
    // frame after 1800.
    if (screenState == 4 && elapsedTime >= 1800L && levelResult != 2 && levelResult != 4) {
      levelResult = 4;
      resultCountdown = 5;
      deathCount++;
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      // Nine shared cooldowns run down by one per frame in the action screens.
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
      for (int i = 0; i < actorCount; i++) {
        if (selectedTarget[0] == i) {
          selectedTarget[0] = -1;
        }
      }
      for (int i = 1; i < 7; i++) {
        actionTriggers[i] = false;
      }
      // Actor.attackCooldown does not run down while a script runs.
      if (scriptIndex < 0 && Actor.attackCooldown > 0) {
        Actor.attackCooldown--;
      }
    }
    if (screenState == 4) {
      actionTriggers[2] = false;
    }
    if (screenState == 0 || screenState == 4) {
      if (scriptIndex < 0) {
        handlePlayInput();
      }
    } else if (screenState == 1 && targetsDone == 30 && resultCountdown == 0) {
      // All 30 spawned actors done in screenState 1, with no countdown running: the level is won.
      levelResult = 2;
      resultCountdown = 5;
    }
    tickAnimations();
    updateCamera();
    GameWorld.cameraX = scrollX;
    GameWorld.cameraY = scrollY;
    if (screenState == 0 || screenState == 3) {
      updateTurrets();
    }
    // Turrets are drawn only in squad play (screenState 0).
    drawFrame(graphics, screenState == 0);
  }

	// ==================================================
	// INTERNAL METHODS
	// ==================================================

	private static final void tickAnimations()
	{
		// Advances the effect sprites in slot order. An effect whose animation has finished is
		// freed. A variant 7 effect is moved by (-160, -120) on its frame 0 and by (40, 30) on
		// each later frame before its update.
		for (int i = 0; i < 25; i++)
		{
			if (sprites[i] == null)
			{
				continue;
			}

			// A finished animation goes back to frame 0 and is marked idle with slotIndex -1.
			if (sprites[i].sprite.isDone())
			{
				sprites[i].sprite.frame = 0;
				sprites[i].slotIndex = -1;
			}

			if (sprites[i].slotIndex >= 0)
			{
				if (sprites[i].variant == 7)
				{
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
	
	/**
	 * Draws one play frame from back to front: background layer, layer 0 actors, sorted layer 1
	 * actors, foreground layer, layer 2 actors, effects and turrets, health bars, weather, and
	 * finally the letterbox, cursor and HUD for the kind of screen.
	 */
	private static final void drawFrame(Graphics g, boolean withTurrets)
	{
		stage.drawLayer(g, true);

		drawActorsOfLayer(g, (byte) 0);

		drawSortedActors(g);

		// Target the last active unit in drawOrder, or -1 when none is active.
		if (((screenState == 3) && (unitCount == 1)) || (screenState == 1))
		{
			commandCursor.targetIndex = -1;
			for (int i = drawCount - 1; i >= 0; i--)
			{
				// drawOrder is sorted by depth, so scanning from its end picks the front-most
				// active actor.
				if (GameWorld.actors[drawOrder[i]].isActive())
				{
					commandCursor.targetIndex = drawOrder[i];
					break;
				}
			}
		}

		stage.drawLayer(g, false);

		if ((screenState == 0) && ((keyState & 0x20000) != 0))
		{
			drawCursorLine();
		}

		drawActorsOfLayer(g, (byte) 2);

		drawSprites(g, withTurrets);

		if (screenState == 0)
		{
			for (int i = 0; i < GameWorld.healthBarCount; i++)
			{
				// Health bars are not drawn for actors showing frames 83 to 88.
				if (GameWorld.actors[GameWorld.healthBarIndices[i]] != null)
					if ((GameWorld.actors[GameWorld.healthBarIndices[i]].sprite.frameId < 83) || (GameWorld.actors[GameWorld.healthBarIndices[i]].sprite.frameId > 88))
						GameWorld.actors[GameWorld.healthBarIndices[i]].drawHealthBar(g);
			}
		}

		// The timer counts up from a wait of 500 to 999 frames. Once it reaches 0, the frames with
		// values 0 to 5 draw lightning: 0, 1 and 5 black, 2 and 3 the flash image, 4 white. The
		// frame after that starts a new wait.
		if (levelEffects[levelIndex] == 1)
		{
			if (lightningTimer < 5)
			{
				lightningTimer++;
			}
			else
			{
				lightningTimer = -(500 + Math.abs(random.nextInt() % 500));
			}
			drawRain(g, false);
		}
		else if (levelEffects[levelIndex] == 2)
		{
			drawParticles(g);
		}

		if ((screenState == 0) || (screenState == 3) || (screenState == 4))
		{
			drawLetterbox(g);
		}

		// Screens 1, 3 and 6 draw their own overlays; squad play (0 and 4) draws the aim line,
		// cursor and unit health instead.
		if ((screenState != 0) && (screenState != 4))
		{
			if (screenState == 1)
			{
				commandCursor.draw(g);

				drawGalleryFrame(g);
			}
			else if (screenState == 3)
			{
				commandCursor.draw(g);
			}
			else if (screenState == 6)
			{
				if (scriptIndex >= 0)
				{
					g.setColor(0x0);
					g.fillRect(0, 0, 320, (barHeight << 3));
				}
			}
		}
		else
		{
			if (flags[19])
			{
				drawCursorLine();
			}

			if ((scriptIndex < 0) && !(flags[19]))
			{
				commandCursor.draw(g);
			}
			drawHealth(g);
		}

		drawHud(g);
	}
	
	// ==================================================
	
	private static final void advancePhase(boolean showDebrief)
	{
		// A loss (4) leaves the counts and level unchanged and only moves on to the menus.
		if (levelResult != 4)
		{
			// Copy this phase's event counts and score into savedEventCounts before they are zeroed.
			// Index 5 holds the score, and the code below adds it to currentScore.
			savedEventCounts[5] = levelScore;

			for (int i = 0; i < 5; i++)
				savedEventCounts[i] = eventCounts[i];

			levelScore = 0;

			for (int i = 0; i < eventCounts.length; i++)
				eventCounts[i] = 0;

			// With saveData[5] set to 1 the game moves to the next level: saveData[7] keeps the
			// highest level reached plus one, saveData[8] gets the new level's start screen, and
			// saveData[3] the new level.
			if (saveData[5] == 1)
			{
				levelIndex++;

				if (levelIndex > saveData[7] - 1)
					saveData[7] = (byte) (levelIndex + 1);

				// A value of 7 is one past the last entry of the seven-entry tables, so it is
				// handled here before levelStartStates is indexed below.
				if (levelIndex == 7)
				{
					levelIndex = -1;
					saveData[7] = 0x7;
					screenState = 0x0;
				}
				else
				{
					saveData[8] = levelStartStates[levelIndex];
				}

				if (levelIndex > saveData[9] - 1)
					saveData[9]++;

				saveData[3] = levelIndex;
			}

			if (saveData[5] == 1)
			{
				currentScore += savedEventCounts[5];

				if ((levelResult == 2) && (deathCount == 0))
				{
					if (levelIndex != 1)
						saveData[10]++;

					// Set only for levelResult 2 with no deaths outside level 1.
					flags[15] = levelIndex != 1;
				}
				else
				{
					flags[15] = false;
				}
			}

			// The new level and score reach the record store before the debrief or menu shows.
			syncRecordStore(true, false);
		}

		// screenState 7 with gameState 4 draws the debrief screen from the next frame on.
		if (showDebrief)
		{
			screenState = 7;
			gameState = 4;
		}
		else
		{
			enterResultMenu();
		}
	}
	
	// ==================================================
	private static final void updateLevelEnd(Graphics g)
	{
		// Counts down a result once one is set, and handles it on reaching 0. A result other than
		// a loss adds bonuses to levelScore before the debrief or the next phase. Worked example
		// of a win after 400 seconds with one unit of 30 health: 200 time bonus, 130 for the unit
		// and 500 for the win, 830 in all.
		switch (levelResult)
		{
		case 2:
		case 4:
		case 8:
			
			resultCountdown--;
			
			if (resultCountdown == 0)
			{
				if (levelResult != 4)
				{
					elapsedMillis += System.currentTimeMillis() - playStartMillis;
					
					int timeBonus;
					
					// time bonus for finishing within 600 seconds
					if ((timeBonus = 600 - (int) (elapsedMillis / 1000)) > 0)
					{
						levelScore += timeBonus;
					}
					
					for (int i = 0; i < unitCount; i++)
					{
						if (GameWorld.actors[i] != null)
						{
							levelScore += GameWorld.actors[i].health + 100;
						}
					}
					
					if (levelResult == 2)
					{
						levelScore += 500;
					}
				}
				
				// Levels 0 to 5 played with saveData[5] set to 1 get a debrief; level 6 and other
				// runs go straight on.
				if ((levelIndex < 6) && (saveData[5] == 1))
				{
					startDebrief(g, false);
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
	
	/**
	 * Prepares the debrief text and the typewriter. reshow comes from handleShow: it rebuilds the
	 * current text from the kept debriefTextId without advancing the phase again.
	 */
	private static final void startDebrief(Graphics g, boolean reshow)
	{
		if (!reshow)
		{
			// The text id rises by 2 per level, plus 1 after a death, minus 1 past level 0. For
			// example, level 3 with levelResult 2 gives 179 + 6 + 0 - 1 = 184.
			debriefTextId = 0xB3 +
					(levelIndex * 2) +
					(levelResult == 4 ? 1 : 0) -
					(levelIndex == 0 ? 0 : 1);
		}
		
		messageCounter = 0;
		messageTicks = 0;
		pagesLeft = 0;

		flags[18] = true;

		// Ids from 204 on have no debrief text.
		if (debriefTextId >= 0xCC)
		{
			messageText = "";
		}
		else
		{
			// A height of 38 rows in font 4 gives three lines per page, 316 pixels wide.
			messageText = wrapText(g, getText(debriefTextId), 38, (byte) 4, 316);
		}
		
		currentLine = "";
		penX = 2;
		penY = 0xB5;
		lineStartX = penX;
		
		scrollY = 0;
		scrollX = 0;
		
		stopAllPlayers();
		
		if (!reshow)
		{
			advancePhase(true);
			// Menu images are loaded now because menus follow the debrief.
			loadMenuImages();
		}
	}
	
	// ==================================================
	public static final void enterSection(int variant)
	{
		// Moves to another section of the level by door variant. Variants 2 and 6 load with
		// saveData[8] set to 3 and 4, and variants 0 and 1 reload through gameState 7 with 1 and
		// 2. Variant 4 returns to squad play, or ends level 0 as a win. Variant 3 starts tuning in
		// place. gameState 5 and 7 then run the step loader.
		loadStep = 0;
		flags[11] = true;
		
		if (variant == 2)
		{
			gameState = 5;
			saveData[8] = 3;
		}
		else if (variant == 4)
		{
			if (resultCountdown == 0)
			{
				if (levelIndex == 0)
				{
					resultCountdown = 5;
					levelResult = 2;
				}
				else
				{
					gameState = 5;
					saveData[8] = 0;
				}
			}
		}
		else
		{
			if (variant == 0)
			{
				gameState = 7;
				saveData[8] = 1;
			}
			else if (variant == 1)
			{
				gameState = 7;
				saveData[8] = 2;
				flags[4] = true;
			}
			else if (variant == 6)
			{
				gameState = 5;
				saveData[8] = 4;
			}
			else if (variant == 3)
			{
				startTuning();
			}
		}
	}
	
	// ==================================================
	private static final void stepGridGame(Graphics g)
	{
		// One frame of the grid game (screenState 2): input, result check, release of at most one
		// waiting actor into its cell, updates, and then each active actor drawn clipped to its
		// cell between the two stage layers.
		if (checkPause() || checkHelpKey())
		{
			return;
		}

		actionTriggers[1] = false;

		handleInput();

		// targetsDone reaching actorCount - 1 means every waiting actor has finished. A missing
		// actor 0 counts as a loss and adds a death.
		if (((targetsDone == actorCount - 1) || (GameWorld.actors[0] == null)) && (resultCountdown == 0))
		{
			if (GameWorld.actors[0] == null)
			{
				levelResult = 4;
				deathCount++;
			}
			else
			{
				levelResult = 2;
			}

			resultCountdown = 5;
		}

		updateLevelEnd(g);

		// activate one waiting actor whose slot is free
		if ((activeTargets < 3) && (GameWorld.actors != null))
		{
			// At most one waiting actor is activated per frame; setting i to actorCount ends the
			// loop. No more than three are active at once.
			for (int i = 1; i < actorCount; i++)
			{
				if (GameWorld.actors[i] != null)
				{
					// A true entry means the actor's slot (slotIndex) is free. Taking it marks the
					// slot busy until the actor finishes.
					if (slotFree[GameWorld.actors[i].slotIndex])
					{
						slotFree[GameWorld.actors[i].slotIndex] = false;
						GameWorld.actors[i].lifetime = 80;
						GameWorld.actors[i].delay = 20;
						GameWorld.actors[i].active = true;
						activeTargets++;
						i = actorCount;
					}
				}
			}
		}

		if (gameState >= 4)
		{
			return;
		}
		
		if (GameWorld.actors == null)
		{
			stage.drawLayer(g, true);
			stage.drawLayer(g, false);
			return;
		}

		int update;
		
		for (int i = 0; i < actorCount; i++)
		{
			if (GameWorld.actors[i] != null)
			{
				update = 1;

				// A delay holds an actor still. Actor 0 keeps updating during its own delay and is
				// updated even when not active.
				if (GameWorld.actors[i].delay > 0)
				{
					GameWorld.actors[i].delay--;

					if (i != 0)
					{
						update = 0;
					}
				}

				if (!GameWorld.actors[i].active && (i != 0))
				{
					update = 0;
				}

				if (update == 0)
				{
					continue;
				}
				
				// A finished actor frees its cell once its delay has run out; only types 2 and 5
				// count toward targetsDone.
				if (GameWorld.actors[i].expired && (GameWorld.actors[i].delay == 0))
				{
					if ((GameWorld.actors[i].type == 2) || (GameWorld.actors[i].type == 5))
					{
						activeTargets--;
						targetsDone++;
						slotFree[GameWorld.actors[i].slotIndex] = true;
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

		for (int i = 1; i < actorCount; i++)
		{
			if ((GameWorld.actors[i] != null) && GameWorld.actors[i].active)
			{
				// slot index -> row and column of a three-column grid
				gridRow = 0;
				gridColumn = (byte) GameWorld.actors[i].slotIndex;

				// Split the slot index into a three-column grid: slot 7 gives column 1, row 2.
				// clipToCell reads these fields, so they must be set before it is called.
				while (gridColumn >= 3)
				{
					gridColumn -= 3;
					gridRow++;
				}

				// Actors showing frame 83 or higher, and type 5 actors still in their delay, are
				// drawn in the narrow 16-pixel cell; others use the full 32-pixel cell, and
				// expired ones are not drawn.
				if ((GameWorld.actors[i].sprite.frameId >= 83) || ((GameWorld.actors[i].delay > 0) && (GameWorld.actors[i].type == 5)))
				{
					clipToCell(g, (byte) GameWorld.actors[i].slotIndex, true);
					GameWorld.actors[i].draw(g);
				}
				else if (!GameWorld.actors[i].expired)
				{
					clipToCell(g, (byte) GameWorld.actors[i].slotIndex, false);
					GameWorld.actors[i].draw(g);
				}
			}
		}

		stage.drawLayer(g, false);

		g.setClip(0, 0, 320, 195);

		commandCursor.draw(g);

		drawHud(g);
	}
	
	// ==================================================
	private static final void clipToCell(Graphics g, byte slot, boolean narrow)
	{
		// Blacks out the cell and clips to it, so the actor drawn next shows only inside it. The
		// cell is 2 * width wide and 32 high, ending at the row's y: column 1, row 2 gives x 128
		// to 160 and y 159 to 191 for the wide cell.
		g.setClip(0, 0, 320, 195);
		g.setColor(0x0);

		int width = 0;
		int size = 0;
		
		if (narrow)
		{
			width = 8;
			size = 32;
		}
		else
		{
			width = 16;
			size = 32;
		}
		
		g.fillRect(gridColumnX[gridColumn] - width, yPosition(gridColumn, gridRow) - size, width << 1, size);
		g.setClip(gridColumnX[gridColumn] - width, yPosition(gridColumn, gridRow) - size, width << 1, size);
	}

	// ==================================================
	
	private static final short yPosition(short column, short row)
	{
		// The result depends only on the row.
		return gridRowY[row];
	}

	// ==================================================
	
	private static final void drawGalleryFrame(Graphics g)
	{
		// Draws the frame of screenState 1: four pieces at y 0 and y 161, an edge marker when the
		// view is within 40 pixels of either end, and the fire button at scrollX + 240, y 161.
		// Missing actors are created on first use, and flags[23] tells whether an edge marker was
		// drawn.
		if (galleryFrame == null)
		{
			galleryFrame = new Actor(0xA, 0xC9, 15, 0, (byte) 0x2A, 0, 0);
		}

		if (fireButton == null)
		{
			fireButton = new Actor(0xA, 0xCA, 16, 0, (byte) 0x2B, 0, 0);
		}

		g.setClip(0, 0, 320, 240);
		galleryFrame.setPosition(scrollX, 0);
		galleryFrame.sprite.setFrame(0, 0);
		galleryFrame.draw(g);

		galleryFrame.setPosition(scrollX, 0xA1);
		galleryFrame.sprite.setFrame(0, 1);
		galleryFrame.draw(g);

		g.setClip(0, 0, 320, 240);
		galleryFrame.setPosition(scrollX, 0);
		galleryFrame.sprite.setFrame(0, 2);
		galleryFrame.draw(g);

		galleryFrame.setPosition(scrollX, 0xA1);
		galleryFrame.sprite.setFrame(0, 3);
		galleryFrame.draw(g);

		flags[23] = false;

		if (scrollX < 0x28)
		{
			galleryFrame.setPosition(0, 0);
			galleryFrame.sprite.setFrame(1, 0);
			galleryFrame.draw(g);
			flags[23] = true;
		}
		else if (scrollX > (GameWorld.maxScrollX - 0x28))
		{
			galleryFrame.setPosition(GameWorld.maxScrollX, 0);
			galleryFrame.sprite.setFrame(2, 0);
			galleryFrame.draw(g);
			flags[23] = true;
		}

		fireButton.setPosition(scrollX + 0x50 + (0x50 * 2), 0xA1);
		fireButton.draw(g);
		fireButton.sprite.update();
	}
	
	// ==================================================
	
	private static final void fillScreen(Graphics g, int color)
	{
		// Leaves the colour black and the clip at the full screen.
		g.setColor(color);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0, 0, 0);
	}

	// ==================================================
	private static final void runStartupStep(Graphics g)
	{
		// One startup step per call while the splash shows. Steps 0 to 16 load fonts, tables,
		// sounds and texts, and from 17 on runLoadingStep builds the backdrop world for the menus.
		// loadStep rises by one per call whatever the step did.
		switch (loadStep)
		{
		case 0:
			// Defaults are set before the record is read, so a stored record overwrites them and a
			// missing one leaves them in place.
			loadMoreGamesLink();
			playerName = "AAAA";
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
			defeatSprite = new Actor(0x11, 0, 0x1f, 0, (byte) 0x2d, 0, 0);
			clearTables();
			break;
		case 5:
			smallFontWidths = loadResource("/fs");
			
			digitFontWidths = loadResource("/fss");
			loadImage(25);
			break;
		case 6:
			bigFontWidths = loadResource("/fb");
			break;
		case 7:
			// running offsets from the width tables
			smallFontOffsets = new short[smallFontWidths.length];

			for (int i = 1; i < smallFontWidths.length; i++)
			{
				smallFontOffsets[i] = (short) (smallFontOffsets[i - 1] + smallFontWidths[i - 1]);
			}

			digitFontOffsets = new short[digitFontWidths.length];

			for (int i = 1; i < digitFontWidths.length; i++)
			{
				digitFontOffsets[i] = (short) (digitFontOffsets[i - 1] + digitFontWidths[i - 1]);
			}
			break;
		case 8:
		case 9:
		case 10:
			// Sound loading takes three steps: read /m, cut it into streams, then create the
			// players.
			loadSounds(loadStep - 8);
			break;
		case 11:
			bigFontOffsets = new short[bigFontWidths.length];

			for (int i = 1; i < bigFontWidths.length; i++)
			{
				bigFontOffsets[i] = (short) (bigFontOffsets[i - 1] + bigFontWidths[i - 1]);
			}
			break;
		case 12:
			// character code -> glyph index
			charIndex = new byte[256];

			// Digits map to 0 to 9 and lower-case letters to 10 to 35, and further characters get
			// glyphs from 36 on. Upper case is folded to lower case before every lookup.
			for (int i = 0; i < charIndex.length; i++)
			{
				charIndex[i] = (byte) 0xff;
			}

			for (int i = 0x30; i < 0x3a; i++)
			{
				charIndex[i] = (byte) (i - 0x30);
			}

			for (int i = 0x61; i <= 0x7a; i++)
			{
				charIndex[i] = (byte) ((i - 0x61) + 10);
			}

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
			// Only a record without high scores gets the default table.
			boolean noEntries = saveData[11] == 0;

			if (noEntries)
			{
				initHighScores();
			}
			break;
		//--------------------------------------------------
		case 15:
			loadImage(37);
			break;
		case 16:
			break;
		default:
			runLoadingStep(loadStep - 17);
			break;
		}

		loadStep++;
	}
	
	// ==================================================
	private static final void runLoadingStep(int index)
	{
		// Steps that build the backdrop world for the menus. Step 0 draws the old stage into the
		// back buffer and sets the pan steps, 11 unloads an old stage, and 12 to 15 build and
		// reset a new world on the first backdrop level; the other steps only wait 40 ms.
		switch (index)
		{
		case 0:

			if (stage != null)
			{
				GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
				stage.render(GameWorld.bufferGraphics, 0, 0);
			}
			
			// The four pan directions are (-3, -3), (5, 0), (-3, 3) and (5, 0) in x, y;
			// panDirection starts at 1, moving right.
			panSteps = new byte[8];
			panSteps[0] = -3;
			panSteps[1] = 5;
			panSteps[2] = -3;
			panSteps[3] = 5;
			panSteps[4] = -3;
			panSteps[5] = 0;
			panSteps[6] = 3;
			panSteps[7] = 0;
			return;
		//--------------------------------------------------
		case 11:

			if (stage != null)
			{
				unloadLevel(false);
				return;
			}
			break;
		//--------------------------------------------------
		case 12:
			
			// The current level and screen are put aside while another level loads as backdrop;
			// step 15 puts them back.
			savedLevelIndex = levelIndex;
			savedScreenState = screenState;
			
			levelIndex = 0;
			screenState = 0;

			// index of the first flagged level
			for (int i = 0; !GameWorld.backdropLevels[i]; i++)
			{
				levelIndex++;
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
			
			levelIndex = savedLevelIndex;
			screenState = savedScreenState;
			
			GameWorld.ready = false;
			
			scrollX = scrollY = 0;
			panDirection = 1;
			savedScreenState = 0;
			break;
		//--------------------------------------------------
		default:

			try
			{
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
		// Runs System.gc and then sleeps; an interrupted sleep is ignored.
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
		// Draws the red loading bar where the current menu layout leaves room, then advances
		// loadStep, so each caller that ends with this call moves on one step per frame.
		if (flags[6])
		{
			drawLoadingBackground(g);
		}

		int y = 217;
		int x = 4;
		
		g.setColor(0x0);
		
		// From menu 5 the bar sits lower down; when saveData[5] is not 1 and the level opens in
		// screenState 5, it shrinks to a small box starting at x 125, y 192.
		if ((previousMenuId == 5) && (menuId != 17))
		{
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
			if ((screenState == 7) && (previousMenuId != 16))
			{
				g.fillRect(0, 178, 320, 62);
			}
			else if (previousMenuId == 16)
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

		// The outline is one row taller than the fill, and both are clipped to an 11-row band.
		g.setColor(0xff << 16);
		g.setClip(x, y, 320 - (x << 1) + 1, 11);
		g.drawRect(x, y, 320 - (x << 1), 10);
		// The filled width is loadStep out of barMax of the inner width. With x = 4 the inner
		// width is 312, so step 5 of 10 fills 156 pixels. barMax must not be zero.
		g.fillRect(x, y, (loadStep * (320 - (x << 1))) / barMax, 10);

		loadStep++;
	}

	/**
	 * Builds one group of sprites per id, following runLevelLoadStep steps 2 to 8. id 0 builds the
	 * cursor and panel; 1 the spawn-animation slots 13 to 20; 2 slots 9 to 12; 3 slots 0 to 8 and
	 * 22 to 24; 4 loads sprite set 11 and image 36; 6 builds slot 21 and the portrait.
	 */
	private static final void initSprites(int id) {
		
		if (id == 0) 
		{
			commandCursor=new Actor(10,127,2,3,(byte) 48,100,285);
			
			if(screenState==0 || screenState==4){
				hudPanel=new Actor(10,200,12,0,(byte) 24,0,0);
			}
			else if (screenState==3) 
			{
				hudPanel=new Actor(10,200,24,0,(byte) 9,0,0);
				// The panel variant follows the level's altTileset entry.
				hudPanel.variant=GameWorld.altTileset[levelIndex]?2:0;		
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

			portraitSprite=new Actor(11,0,13,0,(byte) 39,0,0);
		}
	}
	
	/**
	 * Releases every sprite this class holds for a level and drops the flash and overlay images.
	 */
	private static final void releaseSprites() {
		for (int idx = 0; idx < 25; idx++)
		{
			if (sprites[idx] != null) 
			{
				sprites[idx].release(true);
				sprites[idx] = null;
			}
		}
		if (turretSprites != null) {
		
			// Assumes turretSprites holds four non-null entries whenever it is non-null.
			for(int j=0;j< 4;j++)
			{
				turretSprites[j].release(true);
				turretSprites[j] = null;
			}
			turretSprites=null;
			turretX=null;
			turretY=null;
		}
			
			if (commandCursor != null) {
				commandCursor.release(true);
				commandCursor = null;
			}

			if (hudPanel != null) {
				hudPanel.release(true);
				hudPanel = null;
			}
		
			clearFlashImage(); 
			clearOverlayImage(); 
		
			if (portraitSprite != null) {
				portraitSprite.release(true);
				portraitSprite = null;
			}
	}

	/**
	 * screenState 3 uses images 48, 8, 13, 32 and 33; the other screens use 24 and 31, and the
	 * size of 31 is kept for later use.
	 */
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
			image31Width = images[31].getWidth();
			image31Height = images[31].getHeight();
		}
	}
	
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
	
	/**
	 * Frees the level. With flags[7] set, the stage object, sprites, sort buffers and sprite set
	 * table stay for a quick reload; without it, all of them go.
	 */
	private static final void unloadLevel(boolean skipSave) {
		
		if(!skipSave && stage!=null && commandCursor!=null && commandCursor.sprite !=null){
	 			// Saves unless skipSave, with a loaded stage and a command cursor that has its sprite.
	 			syncRecordStore(true,false);
		}
		
		clearSlotTables();		
		
		// Sets 4, 14, 15, 16, 27 and 31 stay loaded.
		for(int i=0;i<spriteSetCount;i++)
		{	
		if(i==27) continue;		
			if(i==4 || i==14 || i==31 || i==16 || i==15) continue;		
			Controller.unloadSet(i);
		}
		
		if(stage!=null){
			stage.unload();
			if(!flags[7]) {GameWorld.clearStatic(); images[stage.imageIndex]=null; stage=null;}
	}
		
		if(!flags[7])
		{
			releaseSprites();
		clearTables();
		drawDepths=null;
		drawOrder=null;
		}
		
		disposeButtons();
	
		images[31]=null;
	
	clearRain();
	}
	
	private static final void releaseMenuFrameImage() {
		images[2]=null;
	}

	private static final void loadMenuImages() {
		loadImage(2);
		loadImage(22); 
		loadImage(21);
	}

	/**
	 * Draws what lies behind a menu: the frozen back buffer while flags[24] is set, fixed pictures
	 * for menus 5, 6, 18 and 19, the animated menu 17 scene with rain, or the stage, slowly panned
	 * when the menu is not over a running level.
	 */
	private static final void drawMenuBackdrop(Graphics g) {
		if(flags[24]){	
		
		g.drawImage(GameWorld.backBuffer,-GameWorld.viewX,-GameWorld.viewY,Graphics.TOP|Graphics.LEFT);
		
		if(screenState==1 && flags[7]){
		drawGalleryFrame(g);
		}
		
		return;
		}
		else if(gameState==3 &&( menuId==5||menuId==6 || menuId==18))
		{
			g.drawImage(images[37],0,0,Graphics.TOP|Graphics.LEFT);	
		}	
		else if (menuId==19 && gameState==3) 
		{			
			g.drawImage(images[44],0,0,Graphics.TOP|Graphics.LEFT);
		}
		else if(menuId==17 && gameState==3) 
		{
			g.setClip(0,0,320,240);
			
			// The first two frames make up the still picture; frameHeight of set 31 gives the
			// height of the upper one.
			defeatSprite.setPosition(scrollX, scrollY);			
			defeatSprite.sprite.setFrame(0, 0);
			defeatSprite.draw(g);		
			
			defeatSprite.setPosition(scrollX, scrollY+Controller.frameHeight[31][0]);					
			defeatSprite.sprite.setFrame(1, 0);
			defeatSprite.draw(g);					

			defeatSprite.setPosition(scrollX, scrollY);					
			// stripTicks 0 restarts both strips. When the upper strip wraps to frame 0 the count
			// restarts, which keeps the two strips in step.
			if(stripTicks==0)
			{ 				
				defeatSprite.sprite.setFrame(2, 0);				
				defeatSprite.sprite.looping=true;
				upperStripFrame=0;
			}

			defeatSprite.sprite.setFrame(2, upperStripFrame);			
			defeatSprite.draw(g);	
			defeatSprite.sprite.update();
			upperStripFrame=defeatSprite.sprite.frame;

			defeatSprite.setPosition(0, Controller.frameHeight[31][2]);					
			if(stripTicks==0) 
			{				
				defeatSprite.sprite.setFrame(3, 0);
				defeatSprite.sprite.looping=true;
				lowerStripFrame=0;
			}

			defeatSprite.sprite.setFrame(3, lowerStripFrame);
			defeatSprite.draw(g);

			defeatSprite.sprite.update();
			lowerStripFrame=defeatSprite.sprite.frame;

			stripTicks++;
			
			if(upperStripFrame==0) stripTicks=0;
			
			if(rainX==null){
			initRain();
			}	
			drawRain(g,true);
			
			return;
		}
		else if(!flags[1])
		{
			// Pan the view; on hitting an edge, undo the step and switch to the next direction.
			scrollX+=panSteps[panDirection];
			scrollY+=panSteps[panDirection+4]; 
			
			// The view may pan from 0 to maxScrollX across and from 0 to maxScrollY-45 down.
			if(scrollX<0 || scrollX>(GameWorld.maxScrollX) || scrollY<0 || scrollY>(GameWorld.maxScrollY-45))
			{
				scrollX-=panSteps[panDirection];
				scrollY-=panSteps[panDirection+4];
				panDirection++;
			}
			// panSteps holds four X steps at 0 to 3 and the matching Y steps at 4 to 7, so the
			// direction index wraps after 3.
			if(panDirection==4) panDirection=0; 
			GameWorld.cameraX=scrollX;
			GameWorld.cameraY=scrollY;
		}
		
			stage.drawLayer(g,true);
			stage.drawLayer(g,false);
			// Thread.yield gives other threads a turn between the large draws.
			Thread.yield();
			if(!flags[1] && gameState==3) drawParticles(g);		
			 if(flags[1] && screenState==1){				
				 drawGalleryFrame(g); 				
			 }
			Thread.yield();
			short state=levelIndex;
			// In menu 16 with previousMenuId at 25, the previous level is used. At levelIndex 0
			// this gives -1, which the next test handles before indexing levelEffects.
			if(menuId==16 && previousMenuId==25) {state--;}
			if((flags[1] && (state == -1 || levelEffects[state] != 0))){
				
				if(state != -1 && levelEffects[state] != 1)
					drawParticles(g);
				else{
					
					if(rainX!=null){
						
					drawRain(g,false);
					return;
					}
				}					
				}
		}

	/**
	 * Fills the screen, draws the backdrop (for menu 24 only while loading) and loads the menu
	 * images on demand, then draws the striped frame and the pieces of sprite set 27. Menus over a
	 * level and loads get black bands with piece 2; other menus get the animated piece 3.
	 */
	private static final void drawMenuFrame(Graphics g) {

		fillScreen(g, 0x966496);
		
		 if(menuId!=24 || gameState==5 || gameState==7)
			drawMenuBackdrop(g);
			
		 try{
		 Thread.sleep(20);
		 }catch(InterruptedException ie){}
		 
		 if (images[2]==null) 
		 loadMenuImages();
		 
		 // These menus are drawn entirely by their backdrop picture.
		 if(gameState==3 && (menuId==5 || menuId==6 || menuId==18 || menuId==19 || menuId==17)) return;
		 
		g.setClip(0,0, 320, 240);
		
		drawStripedRect(g, 0, 0, 320, 240);
		
		Thread.yield();		
	
		// The frame pieces are positioned at the scroll offset.
		cursor.x=scrollX;
		cursor.y=scrollY;

		cursor.setFrame(0,0);
		cursor.draw(g,0);
		
		cursor.x=scrollX;
		cursor.y+=Controller.frameHeight[27][0];

		cursor.setFrame(0,1);
		cursor.draw(g,0);	
		
		if(!flags[1] && gameState!=5 && gameState!=7)
		{
			if(menuId!=24)
			{
				// Each animation frame is shown for two calls: the frame index is menuAnimTick/2.
				// With 4 frames, menuAnimTick runs 0 to 7 and shows frames 0,0,1,1,2,2,3,3.
				cursor.setFrame(3, menuAnimTick++ >> 1);
				if(menuAnimTick==Controller.animFrames[27][3].length<<1) menuAnimTick=0;
			}
			else  cursor.setFrame(0,0);
		}
		else
		{
				g.setClip(0, 0, 320, 240);
				g.setColor(0x000000);
				g.fillRect(0,0,320,47);
				
				g.fillRect(0,193,320, 47);

				cursor.setFrame(0,2);
		}
		cursor.x=scrollX+320-Controller.frameWidth[27][0];
		cursor.y=scrollY;
		cursor.draw(g,0);
	}

	/**
	 * Runs one loading step per call, chosen by loadStep. Step 14 finishes: it resets loadStep
	 * to 0 and switches gameState to 2.
	 */
	private static final void runLevelLoadStep(Graphics g) {

		switch (loadStep) 
		{
		case 0:						
						
		// Step 0 draws a picture of the stage into the back buffer, which is shown as backdrop
		// while flags[24] is set, and takes screenState from saveData[8].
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
			
			// A section change or gameState 7 unloads the whole level before the next one is
			// built.
			if (flags[4] || gameState == 7) 
			{
				unloadLevel(true);
				flags[4] = false;
			}
			
			stopAllPlayers();
			gcAndSleep(300);		
			
			barMax=14;
			
		drawMenuFrame(g);
		break;
					
			case 1:
				
				if(!flags[6]) releaseMenuFrameImage();
				
				if(!flags[7] || gameState==7)
				{ 
				
				// One of images 3 and 29 is released, chosen by the level's altTileset entry.
				if(!flags[7] && gameState == 5){
					if (GameWorld.altTileset[(levelIndex)]) 
						images[3]=null;
					 else
				      images[29]=null;
				}
				
				if(GameScreen.spriteSetData==null)
					loadTables();
				 
				if(debriefSprite==null)
					debriefSprite=new Actor(11,0,14,0,(byte) 40,0,0);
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
					// A reload (gameState 7) resumes the existing world and sets up the special
					// screens; a fresh load starts the world.
					if(gameState==7)
					{	
						stage.resume();
						initScreen();
					}
					else
					stage.start();
			
			break;
			
		case 11:	
			 
			if(gameState==5) stage.resume();
			
			// Sizes the sort buffers now that the actors exist, one entry per layer-1 actor.
			if(!flags[7]){
			drawCapacity=0;
			drawCount=0;

			drawDepths=null;
			drawOrder=null;
			
			for(int i=0;i<actorCount;i++) 
			{
				if(GameWorld.actors[i]!=null)
					if(GameWorld.actors[i].sprite.layer==1) 
						 drawCapacity++;
			}

			drawDepths=new int[drawCapacity];
			drawOrder=new short[drawCapacity];
			
			initTurrets();
			}
			
			// On a return to squad play the selection is cleared. The camera jumps to the end of
			// the pending pan when the unit is in state 0 or the screen is 4.
			if(gameState==5)
			{
				clearSelection();
				if(GameWorld.actors[playerIndex].state==0 || screenState==4){
					
				scrollX=endX;
				scrollY=endY;
				}
			}
			
			break;
		case 12:
			if(!flags[7] && gameState==5)
			{
			stage.prepare();
			}
		break;
		case 13:			
			fillImage((byte) 2, 9342368);
		break;
	
		case 14: 
			
			drawProgressBar(g);
		
			// While flags[7] is set, score and event counts are restored from the saved copy; otherwise
			// the current values are saved. flags[7] is cleared at the end of this step, so this
			// choice is made once per load.
			if (flags[7]) 
			{
				levelScore = savedLevelScore;
				
				for (int idx = 0; idx < eventCounts.length; idx++)
					eventCounts[idx] = savedEventCounts[idx];
			} 
			else 
			{
				savedLevelScore = levelScore;
				
				for (int idx = 0; idx < eventCounts.length; idx++)
					savedEventCounts[idx] = eventCounts[idx];
			}
			
			loadStep=0;
			
			levelResult=0;
			doorCount=0;
			bonusFlag=0;
			
			// doorCount is rebuilt from the new set of actors.
			for(int i=0;i<GameWorld.actors.length;i++)
			{								 							
				countDoor(GameWorld.actors[i]);
			}			
			
			clearKeys();
		
			if (gameState == 5) 
			{
				if(!flags[7]) clearTables();
				loadLevelImages();
								
				// flags[5] marks a load from a saved game: the saved level state is read now, and
				// the pan end is set to the restored scroll.
				if (flags[5]) 
				{
					syncRecordStore(false,true);
					flags[5]=false;
					endX=scrollX;
					endY=scrollY;
				}
			}
			flags[7]=false;
			popupBlinks=0;
			
			flags[24]=false;
			// From here on the play clock runs from zero.
			gameState = 2;
			playTicks=0L;
			elapsedTime=0L; 
			
			stopAllPlayers();
			playStartMillis = System.currentTimeMillis();
			
			return;
		}

		drawProgressBar(g);
		return;
	}
	

	/**
	 * Runs one frame. Lifecycle work queued by hideNotify and showNotify goes first and replaces
	 * the frame. Outside play, menus and the debrief, keys are dropped so that presses made during
	 * loads do not carry over.
	 */
	private static final void drawScreen(Graphics g) {
		
		if (pausePending) 
		{
			handleHide();
		}
		else if (resumePending) 
		{
			handleShow();
		} 
		else 
		{
			if (gameState!=3 && gameState!=2 && gameState!=4)
				clearKeys();
			
			// One tick for each entry of replayTicks and playerAges: soundCount - 3 of them once
			// loadSounds has run, none before.
			for(int i=0; i<((soundCount- 4) + 1);i++) { replayTicks[i]++; playerAges[i]++; }
			switch (gameState) 
			{
			case 0:
			case 1: 
			{	int idx=gameState;

					// The first splash loads image 0 and starts its timer on its first frame.
					if(idx==0 && images[0]==null) 
						{	
						 splashStart = System.currentTimeMillis(); 
						loadImage(idx); 
						pauseTime=0;
						}
					fillScreen(g, 0xFFFFFF);
					// Each splash image is drawn centred.
					drawImageClipped(g,(byte)idx,0,0, images[idx].getWidth(), images[idx].getHeight(), (320-images[idx].getWidth())>>1,(240-images[idx].getHeight())>>1, 0, false);
					
					// Startup steps run while loadStep is at most 42. The second splash waits for
					// loadStep above 42 before moving on.
					if(loadStep-17 <= 25) 
						runStartupStep(g);				
					
					// Each splash lasts at least 2000 ms of foreground time; the second one also
					// waits for the startup steps to finish.
					if ((System.currentTimeMillis()-splashStart-pauseTime >= 2000L)) 
					{
						if (gameState==0) 
						{
							try{
							// A failed load is ignored; gameState still advances.
							images[idx+1]=Image.createImage("/d.png");
							}catch(Exception e){													
							}
							
							gameState++;
						} 
						else
						if (gameState == 1 && loadStep>42) 
						{
							loadImage(idx + 1);
							if ((idx + 1)==2) 
								loadMenuImages();
							
							gameState++;

							sineTable=loadResource("/sin");
							
							// The splash images are freed once the menus start.
							images[0]=null;
							images[1]=null;
							
							gameState=3;
							
							// flags[0], which is set when no record existed, opens menu 0 first.
							// Otherwise menu 1 opens with its two toggle texts matching the
							// settings.
							if(flags[0])						
							enterMenu(0, 0);
							else
							{
							enterMenu(1,1);
							menuTexts[1][1]=(saveData[0]==0? 10:11);
							menuTexts[1][2]=(saveData[1]==0? 13:14);
							}
						}
						
						splashStart = System.currentTimeMillis(); 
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
					stepGridGame(g);
					break;	
					
				case 5:		
					
					// The tuning screen draws its panel and both waves on every frame, then reads
					// the keys in updateTuning.
					drawTuningPanel(g,halfWavelength,amplitude);
					
					drawWave(g,halfWavelength,amplitude,0);
					drawWave(g,targetHalfWavelength,targetAmplitude,1);
					
					g.setClip(0, 0, 320, 240);
					
					updateTuning(g);
					
			// Every 20 seconds the second waveform moves to a new random position.
			if(System.currentTimeMillis()-tuneTime>20000L){
						
						tuneTime=System.currentTimeMillis();
					
							// targetHalfWavelength falls in 20 to 39 and targetAmplitude in 20 to 34.
							targetHalfWavelength=(Math.abs(rng.nextInt())%(40-20))+20;			
							targetAmplitude=(Math.abs(rng.nextInt())%(35-20))+20;
					}
					
					// The help key is read from keyState, so help is opened again on every frame
					// the key is held.
					if ((keyState & 0x100)!=0) 
					{			
						enterMenu(10,0);
						
						flags[1]=true;
						
						flags[11]=true;
						previousMenuId=25;
						loadHelpPage(3, true);
					}
					
					break;
					
				case 6: 
					drawMessageScreen(g);
					break;	
				}
				
				// A command that left play during this frame stops the play clock.
				if (gameState==2) 
					{ playTicks += 1; elapsedTime++; }
				
				break;
			case 3:
				
				// 72 is the y of the menu title.
				drawMenu(g, 72);

				// The name entry is drawn over the menu.
				if (menuId==4) 
				{
					updateNameEntry(g);
					return;
				}
				
				if (gameState != 6) 
				{
					if(menuId == 20 || menuId==18)
					{						
						drawScores(g);					
						return;
					}
				}
				
				break;
			case 4:
				drawDebriefScreen(g);
				break;				 
				
			case 5:
			case 7:
				runLevelLoadStep(g);
				
				return;
			case 6:
				// Menu loading: one runLoadingStep per frame. Past step 25 the menu shows and its
				// music starts.
				runLoadingStep(loadStep);
			
				drawProgressBar(g);
				
				if(loadStep> 25) 
				{
					gameState=3;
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
	private static final int drawGlyph(Graphics g, int charCode, int x, int y, byte font,boolean draw) 
	{
		// Font 4 uses images[4], font 25 images[25], and any other font images[5].
		if (charCode >= 65 && charCode <= 90) 
			charCode += 0x20;
		
		byte glyph = charIndex[charCode];
		int w=0;
		
		if (font==4) 
		{
			w = smallFontWidths[glyph];	
			 if (!draw) return w;
			g.setClip(x, y, w , 10);
			g.drawImage(images[4], x-smallFontOffsets[glyph], y, Graphics.TOP|Graphics.LEFT);
		} else
			if (font==25) 
				{
				// The digit font has glyphs for 0 to 9, and one more at 10 that stands in for
				// every other character.
				if (glyph > 9) 
					glyph = 10;
				
				w = digitFontWidths[glyph];
				if (!draw) return w;
				
				g.setClip(x, y, w , 7);
				g.drawImage(images[25], x-digitFontOffsets[glyph], y, Graphics.TOP|Graphics.LEFT);
			}
		else
			{	
				w = bigFontWidths[glyph];
				if (!draw) return w;
				g.setClip(x, y, w , 14);
				
				g.drawImage(images[5], x-bigFontOffsets[glyph], y, Graphics.TOP|Graphics.LEFT);
			}
		
		g.setClip(0,0,320,240);
		return w;
	}
	
	private static final int measureText(String text, byte font) 
	{
		// Width in pixels as drawText would draw the text: 3 for a space, the font's width for
		// other characters, and nothing for control characters such as '\n', so text with several
		// lines measures as one long line.
		int len = 0;

		for (int idx = 0; idx < text.length(); idx++) 
		{
			int charCode;
			// Together the two case steps leave every letter in lower case.
			if ((charCode = text.charAt(idx))>= 97 && charCode<= 122)
				charCode -= 0x20;

			if (charCode>= 65 && charCode<= 90) 
				charCode += 0x20;

			if (charCode>= 32) 
			{
				if (charCode== 32) 
					len += 3;
				else
					if (font==4) 
						len += smallFontWidths[charIndex[charCode]];
					else
						if (font==25) 
							{
							if (charIndex[charCode] != 36) 
								len += digitFontWidths[charIndex[charCode]];
							else
								len += digitFontWidths[10];
							}
						else
							len += bigFontWidths[charIndex[charCode]];
			}
		}

		return len;
	}

	// Breaks the text into lines no wider than maxLineWidth; "\n\r" marks a page end.
	private static final String wrapText(Graphics graphics, String input, int height,
			byte font, int maxLineWidth) {
		// With font 4 and height 30, three lines fit on a page, so every third line break on a
		// page becomes a page break.
		String out = "";
		int linesOnPage = 0;
		int lineWidth = 0;
		int maxLines = height / 10;
		if (font == 5) {
			maxLines = height / 14;
		}

		int endIndex;
		for (int index = 0; index < input.length(); index = endIndex - 1, index++) {
			endIndex = index;
			char nextChar = input.charAt(endIndex);
			int wordWidth = 0;
			int wordStart = endIndex;

			// measure the next word together with its trailing space
			for (; nextChar != ' ' && endIndex < input.length(); endIndex++) {
				if ((nextChar = input.charAt(endIndex)) == ' ') {
					wordWidth += 3;
				} else {
					wordWidth += drawGlyph(graphics, nextChar, 0, 0, font, false);
				}
			}

			// A word that would reach maxLineWidth starts a new line. endIndex goes back to the
			// word's start, so the loop measures the word again on the new line.
			if ((lineWidth += wordWidth) >= maxLineWidth) {
				if (++linesOnPage >= maxLines) {
					out += "\n\r";
					linesOnPage = 0;
					// pagesLeft is not reset here and counts only breaks that start a new page,
					// not the final one.
					pagesLeft++;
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

		if (images[font] == null) {
			return;
		}

		if ((anchor & Graphics.HCENTER) != 0) {
			xPos = areaWidth - measureText(text, font) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			xPos = areaWidth - measureText(text, font);
		}

		if ((anchor & Graphics.BOTTOM) != 0 && font == 25) {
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

		if (lastKeyCode != -999) {
			this.keyReleased(lastKeyCode);
		}

		heldKeys = keyToMask(keyCode);
		lastKeyCode = keyCode;
	}

	public final void keyReleased(int keyCode) {
		// A key may no longer be in heldKeys because a later press already released it or because
		// it was pressed during inputCooldown. Its release is then recorded as a tap instead.
		if ((heldKeys & keyToMask(keyCode)) != 0) {
			heldKeys &= ~keyToMask(keyCode);
		} else {
			releasedKeys |= keyToMask(keyCode);
		}

		lastKeyCode = -999;
		cursorSpeed = 1;
	}

	// Maps a device key code to the game's key bit.
	private static final int keyToMask(int keyCode) {
		switch (keyCode) {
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

	public final void paint(Graphics graphics) {
		// MicroEmulator's flushGraphics repaints through paint, so the off-screen buffer is drawn
		// here as GameCanvas.paint does.
		super.paint(graphics);
	}

	public final void renderFrame() {
		pressedKeys = ~keyState & heldKeys;
		keyState = heldKeys;

		if (painting) {
			return;
		}

		painting = true;
		if (screenGraphics == null) {
			screenGraphics = this.getGraphics();
		}

		drawScreen(screenGraphics);
		painting = false;
		this.flushGraphics();
	}

	public final void showDisplay() {
		if (!paused) {
			Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		}
	}

	public final void requestPause() {
		paused = true;
	}

	public final void showNotify() {
		if (System.currentTimeMillis() - notifyGuardStart < notifyGuardMs) {
			return;
		}

		pauseTime = System.currentTimeMillis() - pauseTime;
		if (saveData[8] == 5 && tuneStage == 2) {
			tuneTime = System.currentTimeMillis();
			tuneStage = 1;
			lineIndex = 0;
			lineCount = 0;
		}

		paused = false;
		resumePending = true;
	}

	private static final void handleShow() {
		if (firstShow) {
			firstShow = false;
		} else {
			stopAllPlayers();
			if ((!flags[1] && gameState != 0 && gameState != 1 && gameState != 4
					|| gameState == 5 || gameState == 7)
					&& (gameState != 3 || menuId != 24)) {
				enterMenu(24, 0);
			}
		}

		flags[11] = true;
		flags[2] = true;
		messageTicks = -1;
		popupBlinks = 0;
		if (gameState == 4) {
			startDebrief(screenGraphics, true);
		}

		lastKeyCode = -999;
		clearKeys();
		resumePending = false;
	}

	public final void hideNotify() {
		if (System.currentTimeMillis() - notifyGuardStart < notifyGuardMs) {
			return;
		}

		pauseTime = System.currentTimeMillis();
		paused = true;
		stopAllPlayers();
		pausePending = true;
	}

	private static final void handleHide() {
		clearKeys();
		if (gameState == 2) {
			preparePauseMenu();
		}

		// The position is not saved while menu 24 is open on screen 3, so the saved screen, menu
		// and option never point at that menu. Saving comes after preparePauseMenu and before
		// enterMenu(14, 0), so the values from before the switch are kept.
		if (gameState != 3 || menuId != 24) {
			savedPreviousMenuId = previousMenuId;
			savedMenuId = menuId;
			savedGameState = gameState;
		}

		if (gameState == 2) {
			enterMenu(14, 0);
		}

		flags[2] = true;
		lastKeyCode = -999;
		pausePending = false;
	}

	private static final void clearSlotTables() {
		Actor.slotStates = null;
		Actor.cooldowns = null;
		Actor.slotValues = null;
	}

	private static final void disposeButtons() {
		if (fireButton != null) {
			fireButton.release(true);
			fireButton = null;
		}

		if (galleryFrame != null) {
			galleryFrame.release(true);
			galleryFrame = null;
		}
	}

	private static final void initScreen() {
		if (screenState == 1) {
			flags[21] = false;
			hudPanel = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			galleryFrame = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);
			fireButton = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);
			flags[23] = true;
			commandCursor.setPosition(GameWorld.maxScrollX + 320 >> 1, 97);
			commandCursor.sprite.setFrame(11, 0);
			short firstSlot = (short) actorCount;
			actorCount += 30;
			activeTargets = 0;
			lastActiveTargets = 30;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			spawnEnd = firstSlot;
			int[] yValues = { 70, 115, 155 };

			// alternate spawning just off the left and right edges, cycling through three heights
			for (int i = firstSlot; i < actorCount; ++i) {
				GameWorld.actors[i] = new Actor(2, 0, 3, 0, (byte) 7,
						(i & 1) == 0 ? -15 : GameWorld.maxScrollX + 320 + 15, yValues[i % 3]);
				GameWorld.actors[i].speedX = 0;
				spawnEnd++;
			}
		}

		if (screenState == 2) {
			gridColumnX = new short[3];
			gridColumnX[0] = 80;
			gridColumnX[1] = 144;
			gridColumnX[2] = 208;
			gridRowY = new short[3];
			gridRowY[0] = 63;
			gridRowY[1] = 127;
			gridRowY[2] = 191;
			hudPanel = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			commandCursor.setPosition(160, 97);
			commandCursor.sprite.setFrame(11, 0);
			GameWorld.actors = new Actor[41];
			actorCount = 41;
			activeTargets = 0;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			GameWorld.actors[0].active = false;
			GameWorld.actors[0].setPosition(scrollX + 160, GameWorld.actors[0].sprite.depth);
			spawnEnd = 1;
			int targetCount = 0;
			int specialCount = 0;

			// fill the 3x3 grid with random actors: at most 30 of type 7 and 10 of type 11
			for (int slot = 1; slot < actorCount; ++slot) {
				int spawnType;
				if (specialCount != 10) {
					if (targetCount != 30) {
						spawnType = Math.abs(random.nextInt()) % actorCount;
					} else {
						spawnType = 31;
					}
				} else {
					spawnType = 30;
				}

				int spawnPos = Math.abs(random.nextInt()) % 9;
				if (spawnType <= 30) {
					GameWorld.actors[slot] = new Actor(2, 0, 3, 0, (byte) 7, gridColumnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].speedX = 0;
					++targetCount;
				} else {
					GameWorld.actors[slot] = new Actor(5, 3, 10, 0, (byte) 11, gridColumnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].sprite.mirrored = true;
					++specialCount;
				}

				GameWorld.actors[slot].slotIndex = (short) spawnPos;
				GameWorld.actors[slot].active = false;
				GameWorld.actors[slot].direction = 4;
				GameWorld.actors[slot].setState((byte) 0);
				spawnEnd++;
				commandCursor.id = 0;
				endY = 0;
				endX = 0;
			}

			GameWorld.worldTick = 0;
			GameWorld.scroll = 0;
			scrollY = 0;
			scrollX = 0;
			activeTargets = 0;
			eventCounts[4] = 0;
			slotFree = new boolean[9];

			for (int i2 = 0; i2 < 9; ++i2) {
				slotFree[i2] = true;
			}

			createDimOverlay();
		}

		targetsDone = 0;
		resultCountdown = 0;
		flags[10] = redrawIcons[0] = true;
		flags[19] = flags[20] = false;
		flags[13] = false;
	}

	private static final void clearExtraFlags() {
		for (int i = 0; i < unitCount; ++i) {
			if (GameWorld.actors[i] != null) {
				GameWorld.actors[i].extra = false;
			}
		}
	}

	/**
	 * Returns the first match among the first unitCount slots, or -1.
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

		flags[25] = levelIndex != 0;
		fireLockTimer = -1;
		createDimOverlay();
		if (levelEffects[levelIndex] == 1) {
			initRain();
			// The picture of the lightning's middle steps (drawLightning): a blank placeholder.
			flashImage = Image.createImage(320, 195);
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

		lastCursorMode = 0;
		flags[9] = screenState != 3;
		redrawIcons = new boolean[3];
		redrawAllIcons();
		Actor.advanceFlag = true;
		clearExtraFlags();
		actionTriggers = new boolean[7];
		pendingOrders = new boolean[3];
		if (screenState == 3) {
			actionTriggers[0] = true;
		} else {
			actionTriggers[0] = false;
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
		resultCountdown = 0;
		lightningTimer = -(500 + Math.abs(random.nextInt() % 500));
		flags[11] = true;
		flags[14] = true;
		scriptIndex = -1;
		orderY = -1;
		orderX = -1;
	}

	public final void run() {
		quitRequested = false;

		while (!quitRequested) {
			Thread.yield();
			// While paused the loop spins without counting down inputCooldown or drawing.
			if (paused) {
				continue;
			}

			if (inputCooldown > 0) {
				--inputCooldown;
			}

			long thisTime = System.currentTimeMillis();

			this.renderFrame();

			// hold the frame rate at 20 frames per second, divided by frameSkip
			for (; System.currentTimeMillis() - thisTime < this.frameSkip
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
			int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
					+ ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16);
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
		if (x + width >= 0 && y + height >= 0 && x < 320 && (y < 240 || fullScreen)) {
			if (flipped != 0) {
				srcX = images[imageIndex].getWidth() - srcX - width;
			}

			graphics.clipRect(x, y, width, height);
			graphics.drawImage(images[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
			// restore the clip of the current play area
			if (!fullScreen) {
				if (gameState != 3 && gameState != 5 && gameState != 7) {
					if (screenState == 1) {
						graphics.setClip(0, 40, 320, 121);
					} else if (screenState == 2) {
						graphics.setClip(0, yPosition(gridColumn,
								gridRow) - 32, 320, 32);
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

	public static final void showPopup(int textId) {
		lineCount = 0;
		String text;
		if ((text = getText(textId)) == null) {
			popupTimer = 0;
			popupBlinks = 0;
		} else {
			wrapLines(text, 310);
			popupLineGap = (45 - lineCount * 10) / (lineCount + 1);
			popupTimer = 10;
			popupBlinks = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
		}
	}

	// Draws the blinking message bar at the bottom of the screen; false when no message is shown.
	private static final boolean drawPopup(Graphics graphics) {
		if (popupBlinks > 0) {
			graphics.setClip(0, 195, 320, 45);
			graphics.setColor(0);
			graphics.fillRect(0, 195, 320, 45);
			drawHudPanel(graphics);
			if ((popupBlinks & 1) == 0) {
				int lineY = 195 + popupLineGap;

				for (int line = 0; line < lineCount; ++line) {
					drawText(graphics, lines[line], 0, lineY, (byte) 4, Graphics.HCENTER, 320);
					lineY += 10 + popupLineGap;
				}
			}

			--popupTimer;
			if (popupTimer < 0) {
				--popupBlinks;
				popupTimer = (popupBlinks & 1) == 0 ? 10 : 5;
			}

			if (popupBlinks <= 0) {
				flags[11] = true;
			}

			return true;
		} else {
			return false;
		}
	}

	public static final void redrawAllIcons() {
		for (int i = 0; i < redrawIcons.length; ++i) {
			redrawIcons[i] = true;
		}
	}

	private static final void drawHudPanel(Graphics graphics) {
		hudPanel.setPosition(scrollX, scrollY + 240 - 45);
		hudPanel.sprite.setFrame(hudPanel.state == 12 ? 11 : 4, 0);
		hudPanel.sprite.draw(graphics, 0);
	}

    private static final void drawHud(Graphics graphics) {
        if (screenState != 0 && screenState != 3 && screenState != 4) {
            if (screenState == 1 || screenState == 2) {
                if (flags[10]) {
                    hudPanel.sprite.animation = screenState == 2 ? 1 : 0;
                    graphics.setClip(0, 195, 320, 45);
                    graphics.setColor(0);
                    graphics.fillRect(0, 195, 320, 45);
                    hudPanel.setPosition(scrollX, 195);
                    hudPanel.sprite.draw(graphics, hudPanel.sprite.offset);
                    flags[10] = false;
                }
                if (redrawIcons[0]) {
                    Actor.drawGauge(graphics, (byte) 0, (short) 17, (short) 216, (short) 92, (short) 7);
                    redrawIcons[0] = false;
                    hudPanel.sprite.animation = 2;
                    hudPanel.setPosition(scrollX, 195);
                    hudPanel.sprite.draw(graphics, hudPanel.sprite.offset);
                }
                hudPanel.sprite.animation = 3;
                hudPanel.setPosition(scrollX, 195);
                hudPanel.sprite.draw(graphics, hudPanel.sprite.offset);
                // The number is centred on a module of frame 2 of resource 18, at its x offset
                // plus half its width. It shows eventCounts[0] less savedEventCounts[0].
                drawText(graphics, new StringBuffer().append(eventCounts[0] - savedEventCounts[0]).append("").toString(), ((Controller.moduleOffsetX[18][2][0] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][0]] >> 1)), 195 + Controller.moduleOffsetY[18][2][0], (byte) 4, Graphics.LEFT, 20);
                if (screenState == 2) {
                    drawText(graphics, new StringBuffer().append(eventCounts[4]).append("").toString(), ((Controller.moduleOffsetX[18][2][1] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][1]] >> 1)), 195 + Controller.moduleOffsetY[18][2][1], (byte) 4, Graphics.LEFT, 20);
                }
                if (GameWorld.actors[0] != null && screenState == 2 && GameWorld.actors[0].dimTimer > 0) {
                    drawDimOverlay(graphics);
                }
            }
            return;
        }
        if (drawPopup(graphics)) {
            return;
        }
        if (scriptIndex < 0) {
            Actor unit = GameWorld.actors[playerIndex];
            if (Actor.shakeTimer > 0 || Actor.flashTimer > 0 || lastCursorMode == 7 || unit == null || unit.health <= 0) {
                flags[12] = true;
                flags[11] = true;
            }
            graphics.setClip(0, 195, 320, 45);
            if (flags[19]) {
                flags[11] = true;
            }
            if (flags[11] || flags[10] || screenState == 4) {
                graphics.setColor(0);
                if (unit != null) {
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
            if (unit != null) {
                if (unit.dimTimer > 0) {
                    drawDimOverlay(graphics);
                }
                byte index = 0;
                if (screenState != 3) {
                    if (screenState == 0 || screenState == 4 || flags[19]) {
                        hudPanel.sprite.setFrame(6 + unit.variant, 0);
                        if (screenState != 4) {
                            while (index < 3) {
                                if (redrawIcons[index]) {
                                    Actor.drawIcon(graphics, index);
                                    redrawIcons[index] = false;
                                }
                                index = (byte) (index + 1);
                            }
                        }
                    }
                } else {
                    hudPanel.sprite.animation = hudPanel.frameCount + 1;
                    if (redrawIcons[0]) {
                        Actor.drawGauge(graphics, (byte) 0, (short) 119, (short) 214, (short) 121, (short) 8);
                    }
                    unit.updateAnimation();
                }
                graphics.setClip(0, 0, 320, 240);
                hudPanel.setPosition(scrollX, (scrollY + 240) - 45);
                hudPanel.sprite.draw(graphics, 0);
                return;
            }
        }
    }

    private static final void drawDimOverlay(Graphics graphics) {
        // The overlay is clipped to the playfield so it cannot cover the HUD.
        graphics.setClip(0, 0, 320, 195);
        graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Keeps the cursor within one screen of the current actor.
    private static final void keepCursorNearActor() {
        int oldX = commandCursor.sprite.x;
        int oldY = commandCursor.sprite.y;
        short anchorX = (short) (Controller.frameAnchorX[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]] & 255);
        short anchorY = (short) (Controller.frameAnchorY[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]] & 255);
        short width = Controller.frameWidth[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]];
        short height = Controller.frameHeight[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]];
        short actorLeft = (short) (GameWorld.actors[playerIndex].sprite.x - (Controller.frameAnchorX[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]] & 255));
        short actorTop = (short) (GameWorld.actors[playerIndex].sprite.y - (Controller.frameAnchorY[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]] & 255));
        short actorRight = (short) (actorLeft + Controller.frameWidth[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]]);
        short actorBottom = (short) (actorTop + Controller.frameHeight[GameWorld.actors[playerIndex].spriteSet][Controller.animFrames[GameWorld.actors[playerIndex].spriteSet][GameWorld.actors[playerIndex].sprite.animation][0]]);
        if (actorRight - commandCursor.sprite.x + width - anchorX > 320) {
            commandCursor.sprite.x = (actorRight + width) - anchorX - 320;
        } else if (commandCursor.sprite.x - actorLeft + width - anchorX > 320) {
            commandCursor.sprite.x = ((actorLeft - width) + anchorX) + 320;
        }
        if (actorBottom - commandCursor.sprite.y + height - anchorY > 195) {
            commandCursor.sprite.y = ((actorBottom + height) - anchorY) - 240 + 45;
        } else if (commandCursor.sprite.y - actorTop + height - anchorY > 195) {
            commandCursor.sprite.y = ((actorTop - height) + anchorY) + 240 - 45;
        }
        // Any correction sets cursorCorrected.
        if (oldX != commandCursor.sprite.x || oldY != commandCursor.sprite.y) {
            cursorCorrected = true;
        }
    }

    private static final void updateCamera() {
        int newScrollX = 0;
        int newScrollY = 0;
        Actor unit = GameWorld.actors[playerIndex];
        if (screenState == 0 || screenState == 3 || screenState == 4) {
            if (unit == null) {
                return;
            }
            int x = unit.sprite.x;
            int y = unit.sprite.y;
            if (unit.variant == 3) {
                newScrollX = x - 160;
                if (newScrollX < 0) {
                    newScrollX = 0;
                }
                if (newScrollX > GameWorld.maxScrollX) {
                    newScrollX = GameWorld.maxScrollX;
                }
                newScrollY = y - 97;
                if (newScrollY <= 0) {
                    newScrollY = 0;
                } else if (newScrollY >= GameWorld.maxScrollY) {
                    newScrollY = GameWorld.maxScrollY;
                }
            } else if (!flags[8]) {
                if (scriptIndex >= 0) {
                    return;
                }
                int cursorX = commandCursor.sprite.x;
                int cursorY = commandCursor.sprite.y;
                if (cursorX > x) {
                    x = cursorX - ((cursorX - x) >> 1);
                } else {
                    x -= (x - cursorX) >> 1;
                }
                if (cursorY > y) {
                    y = cursorY - ((cursorY - y) >> 1);
                } else {
                    y -= (y - cursorY) >> 1;
                }
                if (unit.variant == 1 && flags[19]) {
                    x = commandCursor.sprite.x;
                    y = commandCursor.sprite.y;
                }
                newScrollX = x - 160;
                newScrollY = y - 97;
                if (!(unit.variant == 1 && flags[20])) {
                    keepCursorNearActor();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                // maxScrollX and maxScrollY are the largest camera offsets.
                if (newScrollX < 0) {
                    newScrollX = 0;
                } else if (newScrollX > GameWorld.maxScrollX) {
                    newScrollX = GameWorld.maxScrollX;
                }
                if (newScrollY <= 0) {
                    newScrollY = 0;
                } else if (newScrollY >= GameWorld.maxScrollY) {
                    newScrollY = GameWorld.maxScrollY;
                }
            } else {
                // endX and endY also serve as the column and row of the 3 by 3 grid in
                // handleInput; both uses share these fields.
                int distanceY = Math.abs(scrollY - endY);
                int distanceX = Math.abs(scrollX - endX);
                if (distanceY < 20 && distanceX < 20) {
                    flags[8] = false;
                    return;
                }
                // Scrolls the camera up to 20 steps along a line towards the destination.
                int count = 20;
                int panX = scrollX;
                int panY = scrollY;
                if (deltaX > deltaY) {
                    while (panX != endX && count > 0) {
                        if (stepError >= 0) {
                            panY += stepY;
                            stepError -= deltaX;
                        }
                        panX += stepX;
                        stepError += deltaY;
                        count--;
                    }
                } else {
                    while (panY != endY && count > 0) {
                        if (stepError >= 0) {
                            panX += stepX;
                            stepError -= deltaY;
                        }
                        panY += stepY;
                        stepError += deltaX;
                        count--;
                    }
                }
                newScrollX = panX;
                newScrollY = panY;
            }
        } else {
            if (screenState != 1) {
                return;
            }
            newScrollX = commandCursor.sprite.x - 160;
            if (newScrollX < 0) {
                newScrollX = 0;
            }
            if (newScrollX > GameWorld.maxScrollX) {
                newScrollX = GameWorld.maxScrollX;
            }
            newScrollY = 0;
        }
        scrollX = newScrollX;
        scrollY = newScrollY;
    }

    private static final void accelerateCursor() {
        if (cursorSpeed < 81) {
            cursorSpeed += 4;
        }
    }

    public static final boolean adjustTarget(boolean avoidActor, int moveX, int moveY) {
        int unitX = GameWorld.actors[playerIndex].sprite.x - scrollX;
        int unitY = GameWorld.actors[playerIndex].sprite.y - scrollY;
        if (avoidActor) {
            if (commandCursor.targetX >= 0 && commandCursor.targetY >= 0 && commandCursor.targetX <= 320 && commandCursor.targetY <= 195) {
                int dx = unitX - commandCursor.targetX;
                int dy = unitY - commandCursor.targetY;
                // Pushes the target away when it is too close to the current actor.
                if (dx * dx + dy * dy < 3047) {
                    if (moveX != 0) {
                        if (commandCursor.targetY < unitY) {
                            commandCursor.targetY = commandCursor.targetY - 8;
                        } else {
                            commandCursor.targetY = commandCursor.targetY + 8;
                        }
                    } else {
                        int frame = GameWorld.actors[playerIndex].sprite.animation;
                        if (frame != 6 && frame != 0) {
                            pushStep = 11;
                        } else {
                            pushStep = 8;
                        }
                        if (commandCursor.targetX < unitX) {
                            commandCursor.targetX = commandCursor.targetX - pushStep;
                        } else {
                            commandCursor.targetX = commandCursor.targetX + pushStep;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        if (commandCursor.targetX < 0) {
            commandCursor.targetX = 0;
        }
        if (commandCursor.targetY < 0) {
            commandCursor.targetY = 0;
        }
        if (commandCursor.targetX >= 320) {
            commandCursor.targetX = 319;
        }
        if (commandCursor.targetY >= 195) {
            commandCursor.targetY = 194;
        }
        return true;
    }

    private static final int angleToDirection(int angle) {
        switch (angle) {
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
        Actor unit = GameWorld.actors[playerIndex];
        if (screenState == 3) {
            commandCursor.targetX += dx;
            commandCursor.targetY += dy;
            if (!adjustTarget(true, dx, dy)) {
                commandCursor.targetX -= dx;
                commandCursor.targetY -= dy;
            }
            updatePointer();
            return;
        }
        Actor target = null;
        boolean rotate = unit != null && unit.state == 12 && unit.spriteSet != 11;
        flags[14] = true;
        int rotx = dx > 0 ? (cursorSpeed >> 2) + 1 : dx == 0 ? 0 : (-(cursorSpeed >> 2)) - 1;
        int roty = dy > 0 ? (cursorSpeed >> 2) + 1 : dy == 0 ? 0 : (-(cursorSpeed >> 2)) - 1;
        if (rotate) {
            target = GameWorld.actors[unit.targetIndex];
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
            commandCursor.sprite.x += rotx;
            commandCursor.sprite.y += roty;
        }
        if (screenState != 4 && screenState != 0) {
            if (screenState == 1) {
                // In state 1 the cursor stays within 21..maxScrollX + 299 horizontally and 41..154
                // vertically. Values below the lower bounds are set one above them.
                if (commandCursor.sprite.x >= GameWorld.maxScrollX + 320 - 20) {
                    commandCursor.sprite.x = ((GameWorld.maxScrollX + 320) - 20) - 1;
                }
                if (commandCursor.sprite.y >= 155) {
                    commandCursor.sprite.y = 154;
                }
                if (commandCursor.sprite.x < 20) {
                    commandCursor.sprite.x = 21;
                }
                if (commandCursor.sprite.y < 40) {
                    commandCursor.sprite.y = 41;
                    return;
                }
            } else if (screenState == 2) {
                if (commandCursor.sprite.x >= 320) {
                    commandCursor.sprite.x = 319;
                }
                if (commandCursor.sprite.y >= 195) {
                    commandCursor.sprite.y = 194;
                }
                if (commandCursor.sprite.x < 0) {
                    commandCursor.sprite.x = 1;
                }
                if (commandCursor.sprite.y < 0) {
                    commandCursor.sprite.y = 1;
                }
            }
        } else {
            if (rotate) {
                if (target.aimRadius[0] < 60 || target.aimRadius[0] > 148) {
                    target.aimRadius[0] += roty;
                }
                if (target.turnAngle < 40 || target.turnAngle > 140) {
                    target.turnAngle -= rotx;
                }
                // Places the cursor on a circle around the target, using scaled sine and cosine.
                commandCursor.sprite.x = target.sprite.x + cosScaled(target.turnAngle) * target.aimRadius[0] / 10000000;
                commandCursor.sprite.y = target.sprite.y - sinScaled(target.turnAngle) * target.aimRadius[0] / 10000000;
                int t = target.turnAngle <= 90 ? snapAngle(target.turnAngle) : 180 - snapAngle(180 - target.turnAngle);
                target.sprite.setFrame(angleToDirection(t), target.sprite.frame);
                target.sprite.looping = true;
            }
            clampCursor();
            if (!flags[19]) {
                keepCursorNearActor();
            }
            if (unit.state != 1) {
                commandCursor.state = 1;
                unit.direction = Actor.directionOf(commandCursor.sprite.x - unit.sprite.x, commandCursor.sprite.y - unit.sprite.y, false);
                return;
            }
        }
    }

    public static final void updatePointer() {
        if (flags[16]) {
            pointerSprite.sprite.setFrame(pointerFrame, 0);
            return;
        }
        byte set = (byte) GameWorld.actors[playerIndex].spriteSet;
        short frameIndex = Controller.animFrames[set][GameWorld.actors[playerIndex].sprite.animation][0];
        int halfWidth = (Controller.moduleWidth[set][Controller.frameModules[set][frameIndex][0]] & 255) >> 1;
        int halfHeight = (Controller.moduleHeight[set][Controller.frameModules[set][frameIndex][0]] & 255) >> 1;
        int cx = GameWorld.actors[playerIndex].sprite.x + -(Controller.frameAnchorX[set][frameIndex] & 255) + (Controller.moduleOffsetX[set][frameIndex][0] & 255) + halfWidth;
        int cy = GameWorld.actors[playerIndex].sprite.y + -(Controller.frameAnchorY[set][frameIndex] & 255) + (Controller.moduleOffsetY[set][frameIndex][0] & 255) + halfHeight;
        pointerSprite.setPosition(cx, cy);
        byte direction = Actor.directionOf(commandCursor.sprite.x - cx, commandCursor.sprite.y - cy, false);
        if (pointerSprite.sprite.animation != direction + 1) {
            pointerSprite.sprite.setFrame(direction + 1, 0);
        }
    }

    public static final void selectUnit(short index) {
        int tries = 0;
        clearSelection();
        if (index < 0) {
            do {
                // Steps to the next slot, wrapping at unitCount and skipping empty slots and
                // spriteSet 11. The tries bound ends the loop after unitCount + 1 steps even if
                // no slot qualifies, leaving playerIndex wherever it stopped.
                if (playerIndex == unitCount - 1) {
                    playerIndex = 0;
                } else {
                    playerIndex++;
                }
                tries++;
            } while ((GameWorld.actors[playerIndex] == null || GameWorld.actors[playerIndex].spriteSet == 11) && tries <= unitCount);
        } else {
            playerIndex = (byte) index;
        }
        flags[11] = true;
        Actor.shakeTimer = 0;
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
            commandCursor.setPosition(GameWorld.actors[playerIndex].sprite.x + (directionOffsets[GameWorld.actors[playerIndex].direction][0] << 4), GameWorld.actors[playerIndex].sprite.y + (directionOffsets[GameWorld.actors[playerIndex].direction][1] << 4));
        }
        clampCursor();
        if (GameWorld.actors[playerIndex].variant == 2) {
            for (int i = 0; i < actorCount; i++) {
                if (GameWorld.actors[i] != null && GameWorld.actors[i].type == 2 && GameWorld.actors[i].variant == 3) {
                    GameWorld.actors[i].sprite.visible = false;
                }
            }
        } else {
            for (int i2 = 0; i2 < actorCount; i2++) {
                if (GameWorld.actors[i2] != null && GameWorld.actors[i2].type == 2 && GameWorld.actors[i2].variant == 3) {
                    GameWorld.actors[i2].sprite.visible = true;
                }
            }
        }
        if (GameWorld.actors[playerIndex].variant != 3) {
            flags[14] = true;
            commandCursor.sprite.setFrame(0, 0);
        } else {
            commandCursor.sprite.setFrame(11, 0);
        }
        setupLineStep(commandCursor.sprite.x, commandCursor.sprite.y);
    }

    private static final void handleInput() {
        flags[14] = false;
        if (screenState == 1) {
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
                commandCursor.targetIndex++;
            }
        } else if ((pressedKeys & 2056) != 0) {
            if (endX > 0) {
                endX--;
                commandCursor.targetIndex--;
            }
        } else if ((pressedKeys & 514) != 0) {
            if (endY > 0) {
                endY--;
                commandCursor.targetIndex -= 3;
            }
        } else if ((pressedKeys & 32772) != 0 && endY < 2) {
            endY++;
            commandCursor.targetIndex += 3;
        }
        if ((pressedKeys & 4097) != 0) {
            if (screenState == 1) {
                setAutoFire(!flags[21]);
            } else if (GameWorld.actors[0] != null && GameWorld.actors[0].cooldown == 0) {
                actionTriggers[1] = true;
                playTrack(9, false);
            }
        }
        if (screenState == 2) {
            commandCursor.setPosition(gridColumnX[endX], gridRowY[endY] - 16);
        }
    }

	/**
	 * Does nothing, flag included, until fireButton exists.
	 */
	private static final void setAutoFire(boolean value) {
		if (fireButton == null)
			return;
		flags[21] = value;
		if (flags[21])
			fireButton.sprite.setFrame(1, 0);
		else
			fireButton.sprite.setFrame(0, 0);
	}

	public static final void activateEvent(byte id) {
		if (GameWorld.pendingEvent == id)
			GameWorld.eventActive = true;
	}

	/**
	 * Fires at most once: pendingEvent must match and is cleared afterwards. With
	 * requiresActivated it also waits for activateEvent to set eventActive.
	 */
	public static final void checkTimedEvent(byte id, int maxTime, short reward, boolean requiresActivated) {
		if ((GameWorld.pendingEvent == id) && (requiresActivated && GameWorld.eventActive || !requiresActivated)) {
			if ((playTicks - GameWorld.eventTime) < maxTime) {
				recordEvent((short) 4, reward);
				GameWorld.pendingEvent = 0;
			}
		}
	}

	public static final void clampCursor() {
		short minX = (short) ((Controller.frameAnchorX[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]]) & 255);
		short minY = (short) ((Controller.frameAnchorY[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]]) & 255);
		short spriteW = (Controller.frameWidth[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]]);
		short spriteH = (Controller.frameHeight[commandCursor.spriteSet][Controller.animFrames[commandCursor.spriteSet][commandCursor.sprite.animation][0]]);

		if (commandCursor.sprite.x < minX)
			commandCursor.sprite.x = minX;
		if (commandCursor.sprite.y < minY)
			commandCursor.sprite.y = minY;
		if (commandCursor.sprite.x >= GameWorld.maxScrollX + 320 - spriteW + minX)
			commandCursor.sprite.x = GameWorld.maxScrollX + 320 - spriteW + minX - 1;
		if (commandCursor.sprite.y >= GameWorld.maxScrollY - 45 + 240 - spriteH + minY)
			commandCursor.sprite.y = GameWorld.maxScrollY - 45 + 240 - spriteH + minY - 1;
	}

	private static final void handlePlayInput() {
		int i;
		Actor unit = GameWorld.actors[playerIndex];
		boolean atGun = unit != null && unit.state == 12 && unit.spriteSet != 11;

		if (commandCursor.sprite.animation == 7 && !pendingOrders[1]) {
			boolean found = false;
			for (i = 0; i < 3; i++) {
				if (GameWorld.actors[i] != null &&
						(GameWorld.actors[i].health < GameWorld.actors[i].maxHealth)) {
					if (i == commandCursor.linkedIndex) {
						if (!found) {
							found = true;
							unit.targetIndex = i;
						} else if (GameWorld.actors[i].sprite.y > GameWorld.actors[unit.targetIndex].sprite.y)
							GameWorld.actors[playerIndex].targetIndex = i;
					}
				}
			}
		} else {
			if (unitCount == 3 && !pendingOrders[1] && GameWorld.actors[2] != null) {
				if (GameWorld.actors[2].targetIndex >= 0)
					GameWorld.actors[2].targetIndex = -1;
			}
		}

		if (commandCursor.sprite.animation != 6) {
			pendingOrders[0] = false;
			if (Actor.aimTimer > 0) {
				Actor.aimTimer = -1;
			}
		}

		if ((keyState & 0x1001) != 0) {
			if (pendingOrders[1] && commandCursor.sprite.animation != 7)
				pendingOrders[1] = false;
			if (pendingOrders[2] && commandCursor.sprite.animation != 2)
				pendingOrders[2] = false;
			if (unit.headingToGun && commandCursor.sprite.animation != 9)
				unit.headingToGun = false;
			if (playerIndex == 2 && commandCursor.sprite.animation != 6)
				pendingOrders[0] = false;
		}

		// The activation started in startTreatment completes only once unit 2 is back in state 0.
		if (pendingOrders[1] && GameWorld.actors[2].state == 0) {
			actionTriggers[5] = true;
			pendingOrders[1] = false;
		}

		if (pendingOrders[2] && unit.state == 0) {
			if (GameWorld.actors[Actor.targetEnemy] != null) {
				actionTriggers[3] = true;
				fireLockTimer = 15;
				unit.sprite.setFrame(68 + Actor.directionOf(
					GameWorld.actors[Actor.targetEnemy].sprite.x - unit.sprite.x,
					GameWorld.actors[Actor.targetEnemy].sprite.y - unit.sprite.y, false), 0);
				if (unit.variant == 1)
					unit.sprite.animation += 8;
				else if (unit.variant == 2)
					unit.sprite.animation += 16;

				unit.sprite.looping = false;
				Actor.attackCooldown = 20;
			}
			pendingOrders[2] = false;
		}

		if (pendingOrders[0] && Actor.aimTimer < 0 && unit.state == 0 && commandCursor.sprite.animation == 6) {
			Actor.aimTimer = 32;
			int dir = 0;
			if (aimOffsetX > 0)
				dir = 1;
			else if (aimOffsetY > 0)
				dir = 2;
			else if (aimOffsetX < 0)
				dir = 3;
			if (unit.sprite.animation != 64 + dir && playerIndex == 2) {
				unit.sprite.setFrame(64 + dir, 0);
				playTrack(12, false);
			}
		}

		if (unit != null && screenState != 3) {
			commandCursor.state = 0;
			if (flags[8])
				return;

			lastCursorMode = commandCursor.sprite.animation;

			if (cursorSpeed == 1 && flags[14])
				chooseTarget(false);
			else
				chooseTarget(true);

			// fireLockTimer counts down from 15 and -1 means idle. Holding the action key refreshes
			// the view each tick, and other held keys cancel the timer.
			if (fireLockTimer >= 0) {
				fireLockTimer--;
				if ((keyState & 0x1001) != 0) {
					clearKeys();
				} else if (heldKeys != 0) {
					fireLockTimer = -1;
				}
			}

			if (lastCursorMode == 9 && commandCursor.sprite.animation != 9 && !unit.headingToGun)
				unit.linkedIndex = -1;

			if ((lastCursorMode == 3 || lastCursorMode == 4) && commandCursor.sprite.animation == 0) {
				fireLockTimer = 15;
			}

			if (lastCursorMode != commandCursor.sprite.animation) {
				if (cursorSpeed <= 1) {
					if ((lastCursorMode == 4 || lastCursorMode == 3 || lastCursorMode == 5 ||
							lastCursorMode == 2 || lastCursorMode == 6) &&
							commandCursor.sprite.animation == 0) {
						clearKeys();
					}
				}

				if (lastCursorMode == 2 || commandCursor.sprite.animation == 2)
					flags[10] = true;
			}

			flags[14] = false;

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
			} else if ((keyState & 0x1001) != 0 && !atGun) {
				if (screenState != 3 && commandCursor.sprite.animation != 2)
					flags[9] = true;

				switch (commandCursor.sprite.animation) {
					case 0: {
						if (keyState == pressedKeys && !flags[19]) {
							// A repeated single move to the position already commanded is skipped.
							// orderKind 0 marks it as the single-unit kind.
							if (orderX != commandCursor.sprite.x || orderY != commandCursor.sprite.y || orderKind != 0) {
								if (GameWorld.actors[playerIndex].moveTo(
										commandCursor.sprite.x -
												(directionOffsets[unit.direction][0] << 1),
										commandCursor.sprite.y -
												(directionOffsets[unit.direction][1] << 1))) {
									orderX = commandCursor.sprite.x;
									orderY = commandCursor.sprite.y;
									orderKind = 0;
									checkTimedEvent((byte) 1, 200, (short) 193, false);
								}
								pressedKeys = 0;
							}
						}
					}
					break;

					case 2: {
						if (keyState == pressedKeys && Actor.attackCooldown < 1 && Actor.targetEnemy >= 0 &&
								GameWorld.actors[Actor.targetEnemy] != null && unit != null) {
							byte dir;
							if ((dir = Actor.directionOf(unit.sprite.x -
												GameWorld.actors[commandCursor.linkedIndex].sprite.x,
										unit.sprite.y -
												GameWorld.actors[commandCursor.linkedIndex].sprite.y, false)) < 1 ||
									dir == 7) {
								dir = 0;
							} else if (dir == 3 || dir == 4 || dir == 5)
								dir = 4;

							if (unit.moveTo(
									GameWorld.actors[commandCursor.linkedIndex].sprite.x +
											(directionOffsets[dir][0] << 2),
									GameWorld.actors[commandCursor.linkedIndex].sprite.y +
											(directionOffsets[dir][1] << 2))) {
								pendingOrders[2] = true;
							}
						}
					}
					break;

					case 3: {
						if (unit.cooldown == 0 && Actor.ammo[Actor.selectedWeapon[playerIndex]] > 0) {
							unit.direction = Actor.directionOf(
									commandCursor.sprite.x - unit.sprite.x,
									commandCursor.sprite.y - unit.sprite.y, false);
							if (unit.state == 1) {
								orderX = 0;
								orderY = 0;
							}
							unit.setState((byte) 2);

							Actor.ammo[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							actionTriggers[1] = true;

							activateEvent((byte) 2);

							if (Actor.selectedWeapon[playerIndex] == 0)
								playTrack(6, false);
							else
								playTrack(9, false);

							unit.cooldown = 4;

							setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 4:
					case 14: {
						if (unit.cooldown == 0 &&
								(screenState == 4 || Actor.grenades[Actor.selectedWeapon[playerIndex]] > 0)) {
							unit.direction = Actor.directionOf(
									commandCursor.sprite.x - unit.sprite.x,
									commandCursor.sprite.y - unit.sprite.y, false);
							if (unit.state == 1) {
								orderX = 0;
								orderY = 0;
							}
							unit.setState((byte) 2);
							Actor.grenades[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							actionTriggers[2] = true;

							if (commandCursor.sprite.animation == 14)
								activateEvent((byte) 8);

							playTrack(17, false);

							unit.cooldown = 25;

							if (screenState != 4)
								setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 5:
						if (Actor.driveTimer == -10 && Actor.driveCharges > 0) {
							Actor.driveCharges--;
							Actor.driveTimer = 80;

							startDrive(unit);
						}
						break;

					case 6: {
						if (keyState != pressedKeys || Actor.aimTimer >= 0) {
							break;
						}

						startCreepUp(unit);
					}
					break;

					case 7: {
						if (keyState != pressedKeys)
							break;

						startTreatment(unit);

						clearKeys();
					}
					break;

					case 9: {
						if (orderX == commandCursor.sprite.x && orderY == commandCursor.sprite.y) {
							break;
						}

						Actor linked = GameWorld.actors[unit.linkedIndex];
						if (GameWorld.actors[playerIndex].moveTo(
								linked.getCoordinate(true) -
										(directionOffsets[unit.direction][0] << 1),
								linked.sprite.y -
										(Controller.frameAnchorY[linked.spriteSet][Controller.animFrames[linked.spriteSet]
												[linked.sprite.animation][linked.sprite.frame]] & 255) +
										Controller.frameHeight[linked.spriteSet][Controller.animFrames[linked.spriteSet]
												[linked.sprite.animation][linked.sprite.frame]] +
										(directionOffsets[GameWorld.actors[playerIndex].direction][1] << 1))) {
							unit.headingToGun = true;
							Actor.linkState = -1;
							clearKeys();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x80) != 0) {
				if (screenState != 4 && flags[25]) {
					heldKeys = 0;

					if (unit.variant == 1) {
						if (flags[20]) {
							flags[19] = flags[20] = false;
						}
					}

					selectUnit((short) -1);

					focusSelected();
				}
			} else if ((pressedKeys & 0x40000) != 0 && !flags[20]) {
				switch (commandCursor.sprite.animation) {
					case 0: {
						if (orderX == commandCursor.sprite.x && orderY == commandCursor.sprite.y && orderKind == 1) {
							break;
						}

						int unitsToMove = 0;
						for (i = 0; i < unitCount; i++)
							if (GameWorld.actors[i] != null && GameWorld.actors[i].spriteSet != 11)
								unitsToMove++;

						int unitsMoved, rounds = 0;
						do {
							switch (unitsToMove) {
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
									for (i = 0; i < unitsToMove << 1; i += 2) {
										formationOffsets[i] =
												formationX[formationIndex][i >> 1];
										formationOffsets[i + 1] =
												formationY[formationIndex][i >> 1];
									}

									formationIndex++;
									if (formationIndex == (formationCount))
										formationIndex = 0;
								}
								break;
							}

							unitsMoved = 0;
							rounds++;
							for (i = 0; i < unitCount; i++) {
								// Each remaining unit takes the next free slot of the formation
								if (GameWorld.actors[i] != null && GameWorld.actors[i].spriteSet != 11) {
									if (GameWorld.actors[i].moveTo(
											commandCursor.sprite.x - (directionOffsets[GameWorld.actors[i].direction][0] << 1) +
													formationOffsets[unitsMoved << 1],
											commandCursor.sprite.y - (directionOffsets[GameWorld.actors[i].direction][1] << 1) +
													formationOffsets[(unitsMoved << 1) + 1])) {
										unitsMoved++;
									}
								}
							}
						} while (unitsMoved != unitsToMove && rounds < formationCount);

						if (unitsMoved > 0) {
							orderX = commandCursor.sprite.x;
							orderY = commandCursor.sprite.y;
							orderKind = 1;

							confirmSquadMove();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x20) != 0) {
				if (playerIndex != 2)
					selectNextWeapon();
			}

			if (atGun) {
				if ((pressedKeys & 0x1001) != 0) {
					resetUnitTarget();
					clearKeys();
				} else {
					commandCursor.cycleFrames((byte) 0, (byte) 5, (byte) 4);

					// Sound 11 plays on player 11 - 4.
					if (players[7] != null && players[7].getState() != Player.STARTED) {
						playTrack(11, false);
					}

					if (commandCursor.linkedIndex >= 0 && GameWorld.actors[commandCursor.linkedIndex].status == 2) {
						actionTriggers[6] = true;
					}
				}
			}

			if (commandCursor.sprite.animation == 7 && unit.cooldown > 0)
				commandCursor.sprite.setFrame(commandCursor.sprite.animation, 0);
			else
				commandCursor.sprite.update();
		}
	}

	private static final void startTreatment(Actor unit) {
		Actor target = GameWorld.actors[commandCursor.linkedIndex];
		if (unit != null && target != null && unit.cooldown == 0) {
			// Charges are checked but not spent here. Reaching the spot only sets pendingOrders[1].
			if (Actor.healCharges > 0) {
				byte dir;

				dir = Actor.directionOf(unit.sprite.x -
								target.sprite.x,
						unit.sprite.y -
								target.sprite.y, false);

				if (unit.hasArrived() || unit.moveTo(target.sprite.x +
								(directionOffsets[dir][0] << 2),
						target.sprite.y +
								(directionOffsets[dir][1] << 2))) {
					pendingOrders[1] = true;
				}
			}
		}
	}

	private static final void startCreepUp(Actor unit) {
		aimOffsetX = (commandCursor.sprite.x - unit.sprite.x);
		aimOffsetY = (commandCursor.sprite.y - unit.sprite.y);

		// Snaps to the dominant axis: 4 pixels horizontally or 2 vertically, on the side of the
		// unit. The signs left in aimOffsetX and aimOffsetY later pick the aim animation 64..67.
		if (Math.abs(aimOffsetX) > Math.abs(aimOffsetY)) {
			aimOffsetY = 0;

			if (aimOffsetX > 0)
				aimOffsetX = 4;
			else
				aimOffsetX = -4;
		} else {
			aimOffsetX = 0;

			if (aimOffsetY > 0)
				aimOffsetY = 2;
			else
				aimOffsetY = -2;
		}

		if (unit.moveTo(commandCursor.getCoordinate(true) - aimOffsetX,
				commandCursor.getCoordinate(false) - aimOffsetY)) {
			pendingOrders[0] = true;
		}
	}

	private static final void startDrive(Actor unit) {
		unit.direction = Actor.directionOf(commandCursor.sprite.x -
						unit.sprite.x,
				commandCursor.sprite.y -
						unit.sprite.y, false);
		unit.setState((byte) 0);
		Actor.driveX = commandCursor.sprite.x;
		Actor.driveY = commandCursor.sprite.y;
		setSelectedTarget(playerIndex, 0, 0, 0);
		playTrack(7, false);
	}

	private static final void resetUnitTarget() {
		Actor unit;

		if ((unit = GameWorld.actors[playerIndex]) != null) {
			unit.linkedIndex = -1;
			unit.headingToGun = false;

			// Leaving state 12 moves commandCursor back onto the unit.
			if (GameWorld.actors[playerIndex].state == 12) {
				unit.setState((byte) 0);
				commandCursor.sprite.x = unit.sprite.x;
				commandCursor.sprite.y = unit.sprite.y;
			}
		}
	}

	public static final void selectNextWeapon() {
		short stock;
		byte startWeapon = Actor.selectedWeapon[playerIndex];
		int steps = 0;
		do {
			steps++;
			Actor.selectedWeapon[playerIndex]++;
			if (Actor.selectedWeapon[playerIndex] == Actor.weaponCount)
				Actor.selectedWeapon[playerIndex] = 0;

			if (playerIndex == 0)
				stock = Actor.ammo[Actor.selectedWeapon[playerIndex]];
			else
				stock = Actor.grenades[Actor.selectedWeapon[playerIndex]];

		} while ((Actor.selectedWeapon[playerIndex] == startWeapon || stock == 0) && steps < 4);

		if (steps >= 4) {
			Actor.selectedWeapon[playerIndex] = 0;
			if (playerIndex == 1 && flags[20] &&
					Actor.grenades[Actor.selectedWeapon[playerIndex]] == 0) {
				flags[19] = flags[20] = false;

				commandCursor.setPosition(GameWorld.actors[playerIndex].sprite.x +
								(directionOffsets[GameWorld.actors[playerIndex].direction][0] << 4),
						GameWorld.actors[playerIndex].sprite.y +
								(directionOffsets[GameWorld.actors[playerIndex].direction][1] << 4));
				setupLineStep(commandCursor.sprite.x, commandCursor.sprite.y);
				commandCursor.sprite.setFrame(0, 0);
				flags[14] = true;
			}
		} else {
			playTrack(19, false);
		}
		flags[10] = true;
	}

	/**
	 * An x of 0 or less means "use the unit's own position", so coordinate 0 cannot be passed
	 * explicitly. GameWorld.actors[id] must then be non-null.
	 */
	public static final void setSelectedTarget(int id, int type, int x, int y) {
		selectedTarget[0] = id;
		selectedTarget[1] = type;

		if (x > 0) {
			selectedTarget[2] = x;
			selectedTarget[3] = y;
		} else {
			selectedTarget[2] = GameWorld.actors[id].sprite.x;
			selectedTarget[3] = GameWorld.actors[id].sprite.y;
		}
	}

	/**
	 * Centres the camera on the target, clamps it to the scroll range, then prepares a
	 * Bresenham-style step from the current scroll to that point. deltaY holds the vertical
	 * distance, stepY its sign, deltaX the horizontal distance and stepX its sign. Example:
	 * scroll (0,0), target (400,197), large enough max scroll: end (240,100), doubled 480 and 200,
	 * stepError = 200 - 240 = -40.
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

		deltaY = endY - scrollY;
		deltaX = endX - scrollX;

		if (deltaY < 0) {
			deltaY = -deltaY;
			stepY = -1;
		} else {
			stepY = 1;
		}
		if (deltaX < 0) {
			deltaX = -deltaX;
			stepX = -1;
		} else {
			stepX = 1;
		}

		if (deltaX == 0 && deltaY == 0) {
			flags[8] = false;
			return;
		}

		deltaY <<= 1;
		deltaX <<= 1;

		if (deltaX > deltaY)
			stepError = deltaY - (deltaX >> 1);
		else
			stepError = deltaX - (deltaY >> 1);

		flags[8] = true;
	}

	public static final short readUnsignedByte(byte[] buf) {
		return (short) (buf[bufPos++] & 255);
	}

	public static final short readShort(byte[] buf) {
		int value = (buf[bufPos] & 255) + ((buf[bufPos + 1] & 255) << 8);
		bufPos += 2;
		return (short) value;
	}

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
		saveData[bufPos++] = (byte) src.length;
		System.arraycopy(src, 0, saveData, bufPos, src.length);
		bufPos += src.length;
	}

	private static final String readString() {
		String str = new String(saveData, bufPos + 1, saveData[bufPos]);
		bufPos += saveData[bufPos] + 1;
		return str;
	}

	private static final void syncRecordStore(boolean save, boolean withGameState) {
		bufPos = 13;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DF", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int recordCount;
			if (save) {
				writeBytes(playerName.getBytes());
				writeShort(currentScore);
				recordCount = 0;
				while (recordCount < saveData[11]) {
					writeBytes(entryNames[recordCount].getBytes());
					writeLong(entryScores[recordCount]);
					saveData[bufPos++] = entryLevels[recordCount];
					++recordCount;
				}
				if (withGameState && saveData[12] != 100) {
					syncGameState(save);
				}
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), saveData, 0, 1001);
				} else {
					rs.addRecord(saveData, 0, 1001);
				}
			} else if (re.hasNextElement()) {
				rs.getRecord(re.nextRecordId(), saveData, 0);
				playerName = readString();
				currentScore = readShort(saveData);

				for (int i = 0; i < saveData[11]; ++i) {
					entryNames[i] = readString();
					entryScores[i] = readInt(saveData);
					entryLevels[i] = saveData[bufPos++];
				}

				if (withGameState && saveData[12] != 100) {
					syncGameState(save);
				}
			} else {
				flags[0] = true;
			}

			re.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	private static final void syncGameState(boolean save) {
		if (saveData[8] != 0) {
			return;
		}
		// the game state follows the header and the named entries
		bufPos = 151;

		int slot;
		int j;
		if (save) {
			saveData[bufPos++] = saveData[10];
			saveData[bufPos++] = deathCount;
			writeShort(currentScore);

			// One byte per world flag, padded to a fixed 20-byte slot so the fields after it keep
			// the same offset; triggerCount must not exceed 20.
			for (slot = 0; slot < triggerCount; ++slot) {
				saveData[bufPos++] = (byte) (GameWorld.triggerFired[slot] ? 1 : 0);
			}

			bufPos += 20 - triggerCount;

			for (slot = 0; slot < GameWorld.actors.length; ++slot) {
				Actor actor = GameWorld.actors[slot];

				for (j = 0; j < GameWorld.drivenCount; ++j) {
					if (GameWorld.drivenActors[j] != null && GameWorld.drivenActors[j].actorIndex == slot) {
						actor = GameWorld.drivenActors[j];
						break;
					}
				}

				// A slot is written as a single 0 when there is no actor, or when it has neither
				// health nor lives left. Otherwise it is 1 plus health plus type-specific extras,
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

			for (slot = 0; slot < eventCounts.length; ++slot) {
				writeShort(eventCounts[slot]);
			}

			writeShort(scrollX);
			writeShort(scrollY);
			writeShort(commandCursor.sprite.x);
			writeShort(commandCursor.sprite.y);
			writeShort(levelScore);
			saveData[bufPos++] = playerIndex;
			writeLong(elapsedMillis);
			saveData[bufPos++] = (byte) (pendingOrders[0] ? 1 : 0);
			saveData[bufPos++] = (byte) (pendingOrders[2] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[20] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[19] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[5] ? 1 : 0);
			saveData[bufPos++] = (byte) commandCursor.sprite.animation;
			saveData[bufPos++] = (byte) commandCursor.targetIndex;
			saveData[bufPos++] = (byte) (pendingOrders[1] ? 1 : 0);
			saveData[bufPos++] = Actor.aimTimer;
			saveData[bufPos++] = Actor.aimStep;
			saveData[bufPos++] = Actor.driveTimer;
			saveData[bufPos++] = GameWorld.actors[playerIndex].state;
			saveData[bufPos++] = (byte) GameWorld.actors[playerIndex].targetIndex;

			for (slot = 0; slot <= 2; ++slot) {
				writeShort(Actor.ammo[slot]);
				writeShort(Actor.grenades[slot]);
			}

			writeShort(Actor.driveCharges);
			writeShort(Actor.healCharges);
		} else {
			saveData[10] = saveData[bufPos++];
			deathCount = saveData[bufPos++];
			currentScore = readShort(saveData);

			for (slot = 0; slot < triggerCount; ++slot) {
				GameWorld.triggerFired[slot] = saveData[bufPos++] == 1;
			}

			bufPos += 20 - triggerCount;
			if (flags[26]) {
				flags[25] = true;
			}

			for (short flagIndex = 0; flagIndex < GameWorld.triggerFired.length; ++flagIndex) {
				if (GameWorld.triggerFired[flagIndex]) {
					scriptIndex = flagIndex;
					scriptStep = GameWorld.scriptEndSteps[scriptIndex];
					lastStep = -2;
					barHeight = 16;
					focusSelected();
				}
			}

			for (slot = 0; slot < GameWorld.actors.length; ++slot) {
				Actor actor = GameWorld.actors[slot];
				// A 0 byte means the actor was gone at save time, so the slot is passed to
				// clearTargetsOn and then cleared. The reader must consume the same
				// variable-length record the writer produced for this actor type.
				if (saveData[bufPos++] == 0) {
					if (GameWorld.actors[slot] != null) {
						clearTargetsOn(GameWorld.actors[slot]);
						GameWorld.actors[slot] = null;
					}
				} else {
					if (actor == null) {
						for (j = 0; j < GameWorld.drivenActors.length; ++j) {
							if (GameWorld.drivenActors[j] != null && GameWorld.drivenActors[j].actorIndex == slot) {
								actor = GameWorld.drivenActors[j];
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
						// A type 2 variant 4 actor saved with lives left but no health is
						// restored straight into its dying state.
						if (actor.health <= 0) {
							actor.active = false;
							actor.waiting = true;
							actor.waitStart = System.currentTimeMillis();
						}
					}
				}
			}

			for (slot = 0; slot < eventCounts.length; ++slot) {
				eventCounts[slot] = readShort(saveData);
				savedEventCounts[slot] = eventCounts[slot];
			}

			scrollX = readShort(saveData);
			scrollY = readShort(saveData);
			// Player position is held in locals and assigned only after every actor is reset and
			// reselectUnit runs, so the saved values are the last write.
			short playerX = readShort(saveData);
			short playerY = readShort(saveData);
			levelScore = readShort(saveData);
			playerIndex = saveData[bufPos++];
			elapsedMillis = readInt(saveData);

			for (j = 0; j < GameWorld.actors.length; ++j) {
				if (GameWorld.actors[j] != null) {
					GameWorld.actors[j].reset();
				}
			}

			reselectUnit();
			commandCursor.sprite.x = playerX;
			commandCursor.sprite.y = playerY;
			pendingOrders[0] = saveData[bufPos++] == 1;
			pendingOrders[2] = saveData[bufPos++] == 1;
			flags[20] = saveData[bufPos++] == 1;
			flags[19] = saveData[bufPos++] == 1;
			flags[5] = saveData[bufPos++] == 1;
			commandCursor.sprite.animation = saveData[bufPos++];
			commandCursor.targetIndex = saveData[bufPos++];
			if (commandCursor.targetIndex != -1 && GameWorld.actors[commandCursor.targetIndex] == null) {
				commandCursor.targetIndex = -1;
			}

			muted = true;
			handlePlayInput();
			muted = false;
			pendingOrders[1] = saveData[bufPos++] == 1;
			Actor.aimTimer = saveData[bufPos++];
			Actor.aimStep = saveData[bufPos++];
			Actor.driveTimer = saveData[bufPos++];
			if (Actor.driveTimer != -10) {
				startDrive(GameWorld.actors[playerIndex]);
			}

			if (Actor.aimTimer < 0 && pendingOrders[0] && commandCursor.targetIndex != -1 &&
				GameWorld.actors[commandCursor.targetIndex].isActive()) {
				startCreepUp(GameWorld.actors[playerIndex]);
			}

			byte savedAction = saveData[bufPos++];
			GameWorld.actors[playerIndex].targetIndex = saveData[bufPos++];
			if (savedAction == 12) {
				GameWorld.actors[playerIndex].savedAtGun = true;
			}

			if (pendingOrders[1] && !actionTriggers[5] && savedAction != 0) {
				startTreatment(GameWorld.actors[playerIndex]);
			}

			for (slot = 0; slot <= 2; ++slot) {
				Actor.ammo[slot] = readShort(saveData);
				Actor.grenades[slot] = readShort(saveData);
			}

			Actor.driveCharges = readShort(saveData);
			Actor.healCharges = readShort(saveData);
		}

	}

	private static final void preparePauseMenu() {
		elapsedMillis += System.currentTimeMillis() - playStartMillis;
		loadMenuImages();
		if (saveData[5] == 1 && bonusFlag == 1) {
			menuTexts[14][2] &= -129;
		} else {
			menuTexts[14][2] |= 128;
		}

		if (gameState == 2) {
			flags[1] = true;
		}

		flags[22] = flags[21];
		setAutoFire(false);
		flags[6] = true;
	}

	private static final void loadTables() {
		GameScreen.spriteSetData = loadResource("/a.bin");
		bufPos = 0;
		spriteSetCount = readShort(GameScreen.spriteSetData);
		spriteSetOffsets = new int[spriteSetCount];

		for (int i = 0; i < spriteSetCount; ++i) {
			spriteSetOffsets[i] = readInt(GameScreen.spriteSetData);
		}

	}

	private static final void clearTables() {
		spriteSetData = null;
		spriteSetOffsets = null;
	}

	private static final void loadTexts(boolean initializeStrings) {
		bufPos = 0;

		try {
			byte[] data = loadResource("/texts.bin");
			short count = readShort(data);
			texts = new byte[count][];
			int skipped = 0;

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
					bufPos = 2;
					int offset = 0;

					for (int i = 0; i < block; ++i) {
						offset += readInt(data);
					}

					bufPos += (5 - block) * 4 + offset;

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

		for (int i = 0; i < b.length; ++i) {
			chars[i] = (char) (b[i] & 255);
		}

		return String.valueOf(chars);
	}

	private static final String getDisplayText(int i) {
		if (i <= 0 || i > 3 || menuId != 0) {
			return getText(i);
		}
		return decodeText(textBanks[cursorIndex - 1][i - 1]);
	}

	private static final void enterMenu(int menu, int entry) {
		// previousMenuId keeps the previous menu id.
		previousMenuId = menuId;
		menuId = menu;
		currentMenuTexts = menuTexts[menu];
		visibleEntries = 0;
		firstVisibleEntry = -1;
		cursorIndex = entry;
		lineIndex = 0;
		lineCount = 0;
		gameState = 3;
		if (saveData[8] != 0 || saveData[5] != 1 || scriptIndex >= 0) {
			menuTexts[14][4] |= 128;
		} else {
			menuTexts[14][4] &= -129;
		}

		if (menu == 2) {
			playTrack(0, true);
		}

		if (saveData[12] != 100) {
			menuTexts[2][4] &= -129;
		}

		if (saveData[4] != 1 && saveData[6] != 0 && saveData[3] != -1) {
			menuTexts[2][2] &= -129;
		} else {
			menuTexts[2][2] |= 128;
		}

		// currentMenuTexts layout: [0] is the title text id, [1 .. length-3] are the entries, and
		// the last two are the soft-key label ids.
		if (currentMenuTexts[0] != 0 && currentMenuTexts.length - 3 > 0) {
			++cursorIndex;
		}

		// entries with bit 0x80 set are hidden
		for (int k = 1; k <= currentMenuTexts.length - 3; ++k) {
			if ((currentMenuTexts[k] & 128) == 0) {
				if (firstVisibleEntry == -1) {
					firstVisibleEntry = k;
				}

				++visibleEntries;
			}
		}

		flags[3] = visibleEntries > 7;
	}

	private static final boolean handleKeys() {
		if ((pressedKeys & 32) != 0) {
			return handleCommand(menuCommands[menuId][currentMenuTexts.length - 2]);
		} else if ((pressedKeys & 64) != 0) {
			return handleCommand(menuCommands[menuId][currentMenuTexts.length - 1]);
		} else if ((pressedKeys & 4097) != 0) {
			return handleCommand(menuCommands[menuId][cursorIndex]);
		} else if (menuId != 19 && menuId != 3) {
			if (visibleEntries > 0) {
				if ((pressedKeys & 514) != 0) {
					do {
						--cursorIndex;
						if (cursorIndex <= 0) {
							cursorIndex = currentMenuTexts.length - 3;
						}
					} while ((currentMenuTexts[cursorIndex] & 128) != 0);
				} else if ((pressedKeys & 32772) != 0) {
					do {
						++cursorIndex;
						if (cursorIndex > currentMenuTexts.length - 3) {
							cursorIndex = 1;
						}
					} while ((currentMenuTexts[cursorIndex] & 128) != 0);
				}
			} else {
				byte pageLines = (byte) (flags[1] ? 8 : 10);
				if (lineCount > pageLines) {
					if (lineIndex < lineCount - pageLines && (pressedKeys & 32772) != 0) {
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
			drawText(g, lines[lineIndex + lineY], 8, y, (byte) 4, Graphics.LEFT, 304);
			y += 11;
		}

		return y;
	}

	private static final void drawMenu(Graphics g, int y) {
		if (!handleKeys() && gameState != 6) {
			drawMenuFrame(g);
			if (gameState < 5) {
				if (currentMenuTexts[0] != 0) {
					String text = getText(currentMenuTexts[0] & 127);
					if (menuId == 0) {
						text = decodeText(textBanks[cursorIndex - 1][2]);
					}

					drawText(g, text, 0, y, (byte) 5, Graphics.HCENTER, 306);
					y += 33;
				} else if (menuId == 2 || menuId == 1) {
					y += 33;
				}

				int startIndex = 1;
				if (visibleEntries > 7) {
					// more than seven visible entries: find the first one so the cursor stays in view
					if (cursorIndex == firstVisibleEntry) {
						startIndex = cursorIndex;
					} else {
						byte above = 4;
						byte below = 0;

						for (startIndex = currentMenuTexts.length - 2; startIndex > firstVisibleEntry && above > 0;
								--startIndex) {
							if ((currentMenuTexts[startIndex] & 128) == 0) {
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

						if (above == 0) {
							++startIndex;
						}
					}

					drawArrows(g, true, true);
				}

				int drawY = 1;

				for (int i = startIndex; i < currentMenuTexts.length - 2 && drawY <= 7; ++i) {
					if ((currentMenuTexts[i] & 128) == 0) {
						int rowY = y + (drawY - 1) * 18;
						if (cursorIndex != i) {
							if (menuId != 19 && menuId != 3 || i != 2) {
								drawText(g, getText(currentMenuTexts[i]), 10, rowY, (byte) 4, Graphics.LEFT, 320);
							} else {
								drawText(g, getText(currentMenuTexts[i]), 0, y + 14 + 2, (byte) 5, Graphics.HCENTER, 320);
							}
						} else if (menuId != 19 && menuId != 3 || i != 1) {
							cursor.x = 5 + scrollX;
							cursor.y = rowY - 3 + scrollY;
							cursor.setFrame(menuId == 17 ? 2 : 1, 0);
							g.setClip(0, 0, 320, 240);
							cursor.draw(g, 0);
							drawText(g, getText(currentMenuTexts[i]), 10, rowY, (byte) 5, Graphics.LEFT, 320);
						} else {
							drawText(g, getText(currentMenuTexts[i]), 5, y, (byte) 5, Graphics.HCENTER, 320);
						}

						++drawY;
					}
				}

				byte pageLines = (byte) (flags[1] ? 8 : 10);
				drawListLines(g, y, flags[1] ? 8 : 10);
				drawArrows(g, lineIndex > 0, lineIndex + pageLines < lineCount);
				int labelIndex = currentMenuTexts.length - 2;
				if (currentMenuTexts[labelIndex] != 0) {
					drawText(g, getDisplayText(currentMenuTexts[labelIndex]), 0, 230, (byte) 4, Graphics.LEFT, 320);
				}

				if (currentMenuTexts[labelIndex + 1] != 0) {
					drawText(g, getDisplayText(currentMenuTexts[labelIndex + 1]), 0, 230, (byte) 4, Graphics.RIGHT, 320);
				}

			}
		}
	}

    // Splits the text at spaces into lines no wider than the given width.
    private static final void wrapLines(String text, int maxWidth) {
        int wordStart = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int wordEnd;
        for (; wordStart <= text.length() - 1; wordStart = wordEnd + 1) {
            if ((wordEnd = text.indexOf(32, wordStart)) == -1) {
                wordEnd = text.length();
            }
            if (lineWidth + measureText(text.substring(wordStart, wordEnd), (byte) 4) > maxWidth) {
                lines[lineCount++] = text.substring(lineStart, wordStart);
                lineWidth = 0;
                lineStart = wordStart;
            }
            lineWidth += measureText(text.substring(wordStart, wordEnd == text.length() ? wordEnd : wordEnd + 1), (byte) 4);
        }

        // The loop leaves wordStart one past the end of the last word, so wordStart - 1 ends the
        // final line there.
        // A trailing space at the very end of the text is dropped.
        lines[lineCount++] = text.substring(lineStart, wordStart - 1);
    }

    private static final void loadHelpPage(int page, boolean opening) {
        String s = getText(119);
        int j = page;
        int l = 0;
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
        l = s.indexOf(32, j);
        lineIndex = 0;
        lineCount = 0;
        for (int k = j; k < l; k++) {
            wrapLines(getText(105 + (s.charAt(k) - 97)), 304);
        }

        if (opening) {
            menuTexts[10][1] = 0;
            menuCommands[10][1] = 0;
            menuCommands[10][0] = 0;
            menuTexts[10][2] = 2;
            menuCommands[10][2] = 0x13;
        }
    }

    private static final void buildNameText() {
        playerName = "";
        for (int i = 0; i < 4; i++) {
            playerName += String.valueOf(charBuffer[i]);
        }
    }

    private static final void updateNameEntry(Graphics g) {
        if ((keyState & 0x8004) != 0) {
            if (charBuffer[charBufferPos] > 'A') {
                charBuffer[charBufferPos]--;
            } else {
                charBuffer[charBufferPos] = 'Z';
            }
            flags[2] = true;
        } else if ((keyState & 0x202) != 0) {
            if (charBuffer[charBufferPos] < 'Z') {
                charBuffer[charBufferPos]++;
            } else {
                charBuffer[charBufferPos] = 'A';
            }
            flags[2] = true;
        }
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

    private static final void drawPanel(Graphics g, int x, int y, int w, int h, int borderColor, int lineColor, int fillColor, boolean filled) {
        g.setClip(0, 0, 320, 240);
        if (h % 2 != 0) {
            h++;
        }
        if (filled) {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, w, h, 8, 8);
        }
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 8, 8);
        g.setColor(lineColor);
        g.drawLine(x + 1 + 2, y + 2, (x + w - 1) - 2, y + 2);
        for (int i2 = y + 4; i2 < (y + h) - 2; i2 += 2) {
            g.drawLine(x + 1, i2, (x + w) - 1, i2);
        }

        g.drawLine(x + 1 + 2, (y + h) - 2, (x + w - 1) - 2, (y + h) - 2);
    }

    private static final void drawArrows(Graphics g, boolean up, boolean down) {
        g.setClip(0, (240 - (images[21].getHeight() << 1)) - 1, 320, 240);
        if (down) {
            loadImage(21);
            g.drawImage(images[21], 175, 240, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (up) {
            loadImage(22);
            g.drawImage(images[22], 175, (239 - images[21].getHeight()), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Runs a menu command; returns true when control goes back to the game.
    private static final boolean handleCommand(int command) {
        boolean flag = false;
        switch (command & 0x7f) {
            case 24: {
                enterMenu(10, 0);
                String s = getText(119);
                lastHelpPage = -1;
                helpPage = 0;
                // lastHelpPage starts at -1 so that, with every group ending in a space, it ends
                // as the index of the last page. Three groups give pages 0, 1 and 2.
                for (int j = 0; j < s.length(); j++) {
                    if (s.charAt(j) == ' ') {
                        lastHelpPage++;
                    }
                }

                loadHelpPage(0, true);
                menuTexts[10][1] = 54;
                menuCommands[10][1] = 0x14;
                break;
            }

            case 20: {
                helpPage++;
                if (helpPage >= lastHelpPage) {
                    helpPage = lastHelpPage;
                    menuTexts[10][1] = 0;
                    menuCommands[10][1] = 0;
                }
                loadHelpPage(helpPage, false);
                menuTexts[10][2] = 55;
                menuCommands[10][2] = 0x15;
                break;
            }

            case 21: {
                helpPage--;
                // Back on page 0, slot 2 returns to command 19. The next-page slot is restored on
                // every page.
                if (helpPage == 0) {
                    menuTexts[10][2] = 2;
                    menuCommands[10][2] = 0x13;
                }
                menuTexts[10][1] = 54;
                menuCommands[10][1] = 0x14;
                loadHelpPage(helpPage, false);
                break;
            }

            case 12: {
                if (menuId == 1) {
                    syncRecordStore(true, false);
                    if (saveData[0] == 0) {
                        playTrack(0, true);
                    }
                    enterMenu(2, 1);
                } else {
                    return handleCommand(menuCommands[menuId][cursorIndex]);
                }
                break;
            }

            case 23: {
                menuTexts[0][menuTexts[0].length - 1] = 2;
                menuCommands[0][menuTexts[0].length - 1] = 0x13;
                enterMenu(0, saveData[2]);
                break;
            }

            case 26: {
                switch (menuId) {
                    case 13: {
                        syncRecordStore(true, false);
                        quitRequested = true;
                        break;
                    }

                    case 21: {
                        // levelIndex is stored in saveData[12] before saving, and the menu 22
                        // branch reads it back from there.
                        saveData[12] = levelIndex;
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
                        gameState = 5;
                        levelIndex = saveData[12];
                        handleCommand(16);
                        break;
                    }

                    case 16: {
                        // The saveData[8] kept in savedReturnState by command 18 is restored only
                        // when saveData[5] is 0.
                        if (saveData[5] == 0) {
                            saveData[8] = savedReturnState;
                        }
                        if (previousMenuId == 19) {
                            images[44] = null;
                        }
                        flags[1] = false;
                        flags[17] = false;
                        gcAndSleep(500);
                        // muted is set only while menu 2 is entered, and only when previousMenuId
                        // is not 4.
                        muted = previousMenuId != 4;
                        enterMenu(2, 1);
                        muted = false;
                        if (previousMenuId != 4) {
                            flags[6] = false;
                            prepareMusic(0);
                            gameState = 6;
                            loadStep = 0;
                            barMax = 25;
                            for (int j = 0; j < eventCounts.length; j++) {
                                eventCounts[j] = 0;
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
                        levelIndex = saveData[3] = 0;
                        syncRecordStore(true, false);
                        handleCommand(32);
                        previousMenuId = 2;
                        break;
                    }

                    case 15: {
                        if (screenState == 5) {
                            startTuning();
                            gameState = 2;
                            return true;
                        } else {
                            loadStep = 0;
                            flags[7] = true;
                            if (saveData[8] == 0 || saveData[8] == 4
                                    || saveData[8] == 3 || screenState == 6 || screenState == 4) {
                                gameState = 5;
                            } else if (saveData[8] == 1
                                    || saveData[8] == 2 || saveData[8] == 5) {
                                gameState = 7;
                            }
                            flags[6] = false;
                            if (saveData[8] == 5) {
                                startTuning();
                                gameState = 2;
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
                if (previousMenuId == 0 || previousMenuId == 10 || previousMenuId == 11
                        || previousMenuId == 6 || previousMenuId == 5 || previousMenuId == 17 || previousMenuId == 18
                        || previousMenuId == 19 || previousMenuId == 3) {
                    if (flags[1]) {
                        previousMenuId = 14;
                    } else {
                        previousMenuId = 2;
                    }
                }
                if (screenState == 5 && previousMenuId == 25) {
                    scrambleMessage();
                }
                if (menuId != 14 && previousMenuId != 25) {
                    enterMenu(previousMenuId, previousMenuId == 2 ? 1 : 0);

                    break;
                }

                handleCommand(28);
                flag = true;
                break;
            }

            case 31: {
                enterMenu(16, 0);
                if (previousMenuId == 4) {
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
                for (int j = 0; j < 7; j++) {
                    if (j == 4) {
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
                    addHighScore(playerName);
                }
                syncRecordStore(true, false);
                currentScore = 0;
                enterMenu(2, 1);
                break;
            }

            case 16: {
                loadStep = 0;
                flags[7] = false;
                // saveData[8] of 0, 3 or 4 gives 5, and 1 or 2 gives 7. A value of 5 gives 5 and
                // resets saveData[8] to 0. Other values leave gameState unchanged.
                if (saveData[8] != 0 && saveData[8] != 3 && saveData[8] != 4) {
                    if (saveData[8] != 1 && saveData[8] != 2) {
                        if (saveData[8] == 5) {
                            gameState = 5;
                            saveData[8] = 0;
                        }
                    } else {
                        gameState = 7;
                    }
                } else {
                    gameState = 5;
                }
                flags[4] = true;
                flags[6] = false;
                elapsedMillis = 0L;
                deathCount = 0;
                break;
            }

            case 6: {
                // Opens the link held in linkUrl outside the event thread.
                new Thread() {
                    public final void run() {
                        try {
                            CMIDlet.midlet.platformRequest(GameScreen.linkUrl);
                            System.out.println("redirect successfuly to " + GameScreen.linkUrl);
                        } catch (Exception ex) {
                            System.out.println("error redirect to" + GameScreen.linkUrl);
                        }
                    }
                }.start();
                // quitRequested is set at once, without waiting for the request thread.
                quitRequested = true;
                break;
            }

            case 8: {
                menuTexts[8][1] = saveData[0] == 0 ? 10 : 11;
                menuTexts[8][2] = saveData[1] == 0 ? 13 : 14;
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
                for (int j = 0; j < 29; j++) {
                    wrapLines(getText(67 + j), 304);
                }

                break;
            }

            case 1: {
                if (saveData[2] != cursorIndex - 1) {
                    saveData[2] = (byte) (cursorIndex - 1);
                    loadTexts(false);
                    syncRecordStore(true, false);
                }
                flags[2] = true;
                // previousMenuId 8 reopens menu 8 on item 1.
                if (previousMenuId == 8) {
                    enterMenu(8, 1);
                    if (screenState == 5) {
                        hiddenMessage = getText(191 + messageIndex);
                    }
                    previousMenuId = flags[1] ? 14 : 2;
                } else {
                    enterMenu(1, 1);
                }
                break;
            }

            case 4: {
                if (menuId == 19) {
                    charBufferPos = 0;
                    for (int j = 0; j < 4; j++) {
                        charBuffer[j] = 'A';
                    }
                    enterMenu(4, 0);
                } else {
                    levelIndex = saveData[3];
                    // levelIndex 6 replaces the stored value when saveData[5] and saveData[4] are
                    // both 1.
                    if (saveData[5] == 1
                            && saveData[4] == 1) {
                        levelIndex = 6;
                    }
                    saveData[5] = 1;
                    enterMenu(6, 0);
                    for (int j = 0; j < 3; j++) {
                        // There are three texts per levelIndex: levelIndex 2 reads texts 126, 127
                        // and 128.
                        wrapLines(getText(120 + levelIndex * 3 + j), 304);
                    }

                    playTrack(1, true);
                }
                break;
            }

            case 5: {
                for (int j = 1; j <= menuTexts[7].length - 3; j++) {
                    if (j > saveData[7]) {
                        menuTexts[7][j] |= 0x80;
                    } else {
                        menuTexts[7][j] &= ~0x80;
                    }
                }
                enterMenu(7, saveData[7] - 1);

                break;
            }

            case 3: {
                if (saveData[6] == 0) {
                    saveData[5] = 1;
                    saveData[6] = 1;
                    currentScore = 0;
                    saveData[10] = 0;
                    saveData[4] = 0;
                    saveData[8] = 0;
                    levelIndex = saveData[3] = 0;
                    syncRecordStore(true, false);
                    handleCommand(32);

                    previousMenuId = 2;
                } else {
                    enterMenu(3, 0);
                }
                break;
            }

            case 32: {
                playTrack(1, true);
                enterMenu(5, 0);
                for (int j = 0; j < 3; j++) {
                    wrapLines(getText(120 + levelIndex * 3 + j), 304);
                }

                break;
            }

            case 29: {
                loadStep = 0;
                if (saveData[5] == 1) {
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
                        previousMenuId = 2;
                    }
                } else {
                    saveData[8] = savedReturnState;
                    enterMenu(7, 0);
                }
                break;
            }

            case 22: {
                int j = 0;
                if (cursorIndex == 2) {
                    j = 1;
                }
                saveData[j] = (byte) (1 - saveData[j]);
                menuTexts[menuId][1 + j] = saveData[j] == 0 ? 10 + 3 * j : 11 + 3 * j;
                if (j == 1) {
                    if (saveData[1] == 0) {
                        Display.getDisplay(CMIDlet.midlet).vibrate(200);
                    }
                } else if (saveData[0] == 0) {
                    if (!flags[1]) {
                        playTrack(0, true);
                    }
                } else {
                    stopBackground();
                }
                break;
            }

            case 33: {
                // savedGameState selects which state is restored into gameState.
                gameState = savedGameState;
                switch (savedGameState) {
                    case 3: {
                        switch (previousMenuId) {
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
                                enterMenu(previousMenuId, 1);
                                break;
                            }

                            case 5:
                            case 6: {
                                handleCommand(32);
                                break;
                            }

                            default: {
                                enterMenu(previousMenuId, 0);
                                break;
                            }

                        }
                        // Music resumes only outside menu 14 with flags[1] clear. gameState must
                        // be 3, with track 1, or track 0 in menu 2.
                        if (menuId != 14 && previousMenuId != 14 && !flags[1] && ((currentTrackId == 0 && gameState == 3 && menuId == 2) || (currentTrackId == 1 && gameState == 3))) {
                            playTrack(currentTrackId, true);
                        }
                        // savedPreviousMenuId goes back into previousMenuId only after the menu is reopened.
                        previousMenuId = savedPreviousMenuId;
                        notifyGuardStart = System.currentTimeMillis();
                        break;
                    }

                    case 6: {
                        muted = true;
                        enterMenu(savedMenuId, savedMenuId == 2 ? 1 : 0);
                        muted = false;
                        gameState = 6;
                        break;
                    }

                }
                break;
            }

            case 18: {
                saveData[5] = 0;
                // levelIndex must be set before command 32, because that command picks its texts
                // from it. It must stay in 0..6, the range of levelStartStates.
                levelIndex = (byte) (cursorIndex - 1);
                handleCommand(32);
                // The old saveData[8] is kept in savedReturnState before it is replaced, so the menu
                // 16 branch of command 26 can put it back.
                savedReturnState = saveData[8];

                saveData[8] = levelStartStates[levelIndex];
                break;
            }

            case 27: {
                if (flags[17]) {
                    enterResultMenu();
                    flags[17] = false;
                } else {
                    enterMenu(previousMenuId, previousMenuId == 2 ? 1 : 0);
                }
                break;
            }

            case 30: {
                if (menuId == 17) {
                    loadStep = 0;
                    if (saveData[8] != 1) {
                        flags[7] = true;
                    }
                    if (saveData[8] == 0
                            || saveData[8] == 3 || saveData[8] == 4) {
                        gameState = 5;
                    } else if (saveData[8] == 1
                            || saveData[8] == 2) {
                        gameState = 7;
                    }
                    flags[6] = false;
                    flags[24] = true;
                    elapsedMillis = 0L;
                    flag = true;
                    break;
                }

                enterMenu(15, 0);
                if (menuId != 17) {
                    GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
                    stage.render(GameWorld.bufferGraphics, 0, 0);
                }
                break;
            }

            case 28: {
                popupBlinks = 0;

                if (scriptIndex < 0) {
                    flags[11] = true;
                }
                flags[10] = true;
                redrawAllIcons();
                gameState = 2;

                setAutoFire(flags[22]);

                if (screenState == 5) {
                    scrambleMessage();
                }
                playStartMillis = System.currentTimeMillis();
                flags[6] = false;
                releaseMenuFrameImage();
                loadLevelImages();
                clearKeys();
                flag = true;
                // In screenState 6, one game step is drawn at once and the message for messageId and
                // speakerIndex is shown again.
                if (screenState == 6) {
                    stepGame(screenGraphics);
                    showMessage(messageId, speakerIndex);
                }
                break;
            }

        }
        return flag;
    }

    // Fills the high score table with its default entries.
    private static final void initHighScores() {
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

        // blinkPhase flips on each call, so while the solved text shows, the panel is blanked every
        // other frame and flashes.
        if (blinkPhase == 1 && tuneStage == 1) {
            g.setColor(0);
            g.fillRect(90 + 9, 175, 200, 45);
        }

        blinkPhase = 1 - blinkPhase;

        waveOffset += 10;
        // Wraps the scroll back by steps of 2 * halfWavelength, at most 20 of them, until below 40;
        // with halfWavelength 44, 160 becomes 72 and then -16.
        if (waveOffset >= 160) {
            for (int i = 0; i < 20; i++) {
                waveOffset -= 2 * halfWavelength;
                if (waveOffset < 40) {
                    break;
                }
            }
        }

        int textY = 175 + ((45 - (lineCount * 10)) / 2);
        for (int i = 0; i < lineCount; i++) {
            drawText(g, lines[i], 90 + 9, (i * 10) + textY, (byte) 4, Graphics.HCENTER, 200);
        }
    }

    private static final void drawWave(Graphics g, int halfPeriod, int amp, int color) {
        if (color == 0) {
            g.setColor(0xFF46CB6C);
        } else {
            g.setColor(0xFFFF0000);
        }
        int x = 90 + 31, h = 160, w = 197;

        g.setClip(x, 43, h, w);

        int y1, y2 = 0;
        // One period is 2 * halfPeriod pixels; that many periods cover the 160-pixel-wide clip,
        // and firstPeriod starts earlier by the scroll so the shifted wave still reaches the left
        // edge.
        int periods = ((h / (2 * halfPeriod)) + 1);
        int firstPeriod = -periods - (waveOffset / (2 * halfPeriod));
        for (int j = firstPeriod; j < periods; j++) {
            for (int k = 0; k < (2 * halfPeriod); k++) {
                x = 90 + 31 + ((2 * halfPeriod) * j) + k + waveOffset;
                if (x >= 0 && (x - 1) >= 0) {
                    // angle runs from 0 to just under 360 across each period.
                    int angle = 90 * k * 2 / halfPeriod;
                    y1 = ((sinScaled(angle) * amp) / 10000000);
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
                lineIndex = 0;
                lineCount = 0;
                hiddenMessage = getText(191 + messageIndex);
                wrapLines(getText(191 + messageIndex), 199);
                return;
            }
            if (System.currentTimeMillis() - tuneTime > 3000L) {
                scriptIndex = -1;
                resultCountdown = 1;
                levelResult = 2;
                clearTuningScreen(g);
                playTicks = 0L;
                flags[11] = true;
                flags[10] = true;
                returnToSquadPlay();
            }
            return;
        }

        if (checkPause()) {
            return;
        }

        if (Math.abs(targetAmplitude - amplitude) == 0 && Math.abs(targetHalfWavelength - halfWavelength) == 0) {
            tuneTime = System.currentTimeMillis();

            playTrack(7, false);
            tuneStage = 1;
            lineIndex = 0;
            lineCount = 0;
            hiddenMessage = "";
            wrapLines(getText(178), 260);
            return;
        }

        boolean changed = false;
        // Only the first matching key pair acts per frame; amplitude stays within 10 to 50 and
        // halfWavelength within 10 to 60.
        if ((keyState & 0x202) != 0) {
            amplitude++;
            if (amplitude > 50) {
                amplitude = 50;
            }
            changed = true;
        } else if ((keyState & 0x8004) != 0) {
            amplitude--;
            if (amplitude < 10) {
                amplitude = 10;
            }
            changed = true;
        } else if ((keyState & 0x2010) != 0) {
            halfWavelength++;
            if (halfWavelength > 60) {
                halfWavelength = 60;
            }
            changed = true;
        } else if ((keyState & 0x808) != 0) {
            halfWavelength--;
            if (halfWavelength < 10) {
                halfWavelength = 10;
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
            lineIndex = 0;
            lineCount = 0;
            wrapLines(getText(178), 260);
            return;
        }
        if (tuneStage == 2) {
            lineIndex = 0;
            lineCount = 0;
            wrapLines(getText(191 + messageIndex), 260);
            return;
        }
        if (hiddenMessage == "") {
            return;
        }

        // Within 3 of the target on both values the dial snaps onto it, which leaves hidden at zero and
        // lets the next updateTuning call count the signal as solved.
        if ((Math.abs(targetAmplitude - amplitude) < 3) && (Math.abs(targetHalfWavelength - halfWavelength) < 3)) {
            amplitude = targetAmplitude;
            halfWavelength = targetHalfWavelength;
        }

        byte[] chars = hiddenMessage.getBytes();
        // The number of hidden characters is the product of both distances, or the single distance
        // when the other is zero; amplitude off by 2 and halfWavelength by 5 hides 10, halfWavelength
        // alone off by 5 hides 5.
        int amplitudeOff = Math.abs(targetAmplitude - amplitude);
        int wavelengthOff = Math.abs(targetHalfWavelength - halfWavelength);
        int hidden = amplitudeOff * wavelengthOff;
        if (amplitudeOff == 0) {
            hidden = wavelengthOff;
        } else if (wavelengthOff == 0) {
            hidden = amplitudeOff;
        }

        if (hidden > chars.length) {
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] != ' ') {
                    chars[i] = '.';
                }
            }
        } else if (hidden > 0) {
            int[] picked = null;
            // When more than half must be hidden, the characters to keep are picked instead, so
            // fewer distinct indices are drawn; with 40 characters and hidden 30, only 10 are drawn.
            if (hidden > (chars.length / 2)) {
                picked = new int[chars.length - hidden];
            } else {
                picked = new int[hidden];
            }

            // i advances only on an index not chosen before, so the loop ends once picked holds
            // picked.length distinct positions, which never exceeds the message length.
            for (int i = 0; i < picked.length;) {
                int pick = Math.abs(rng.nextInt()) % (chars.length);
                boolean taken = false;
                for (int i1 = 0; i1 < i; i1++) {
                    if (picked[i1] == pick) {
                        taken = true;
                        break;
                    }
                }

                if (!taken) {
                    picked[i] = pick;
                    i++;
                }
            }

            if (hidden > (chars.length / 2)) {
                for (int i = 0; i < chars.length; i++) {
                    boolean taken = false;
                    for (int i1 = 0; i1 < picked.length; i1++) {
                        if (picked[i1] == i) {
                            taken = true;
                            break;
                        }
                    }
                    if (!taken && chars[i] != ' ') {
                        chars[i] = '.';
                    }
                }
            } else {
                for (int i = 0; i < hidden; i++) {
                    if (chars[picked[i]] != ' ') {
                        chars[picked[i]] = '.';
                    }
                }
            }

        }

        lineIndex = 0;
        lineCount = 0;
        wrapLines(new String(chars), 200);
    }

    private static final void loadMoreGamesLink() {
        byte[] data = new byte[1000];
        int i = 0;
        try {
            InputStream stream = "a".getClass().getResourceAsStream("/gmg");

            if (stream != null) {
                i = stream.read(data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("Exception = " + e);
        }

        // Without the resource nothing was read and linkUrl stays unchanged.
        if (i == 0) {
            return;
        }
        linkUrl = new String(data, 0, 1);
        if (linkUrl.compareTo("t") != 0) {
            return;
        }

        // The resource must start with 't' and a CR LF; the rest becomes linkUrl, and any value
        // other than "NULL", in any case, clears bit 7 of menuTexts[2][5].
        if (data[1] == '\r' && data[2] == '\n') {
            linkUrl = new String(data, 3, i - 3);
            if (linkUrl.toUpperCase().compareTo("NULL") == 0) {
                return;
            }
            menuTexts[2][5] &= ~(1 << 7);
        }
    }

    private static final void resetStar(int i) {
        starX[i] = (short) (Math.abs(random.nextInt()) % 320);
        starY[i] = (short) (Math.abs(random.nextInt()) % 195);
        int r = Math.abs(random.nextInt()) % 3;
        starInfo[i] = (byte) (r << 4);
        r = Math.abs(random.nextInt()) % 2;
        starInfo[i] |= r;
    }

    private static final void drawParticles(Graphics g) {
        int h = 45;

        if (gameState == 3) {
            g.setClip(0, 0, 320, 240);
            h = 0;
        } else {
            g.setClip(0, 0, 320, 194);
        }

        if (starsToPlace) {
            starsToPlace = false;
            for (int i = 0; i < 128; i++) {
                resetStar(i);
            }
        }

        g.setColor(255, 255, 255);
        for (int i = 0; i < 128; i++) {
            // the high nibble holds the star's speed, the low nibble its shape
            int speed = ((starInfo[i] & (0xF0)) >> 4);
            starX[i] -= speed;
            starY[i] += 1;

            // Stars leaving on the left or past row 195, or 240 in the menus (gameState 3), are
            // respawned.
            if (starX[i] < 0 || starY[i] > (240 - h)) {
                resetStar(i);
            }

            int roll = Math.abs(random.nextInt()) % 4;
            if (roll == 2) {
                int newSpeed = ((starInfo[i] & (0xF0)) >> 4);
                newSpeed = (newSpeed + roll) % (3);
                starInfo[i] = (byte) ((newSpeed << 4) | starInfo[i]);
            }
            int x1 = starX[i], y1 = starY[i];
            int shape = starInfo[i] & 0x0F;
            if (shape == 1) {
                g.drawLine(x1, y1, x1, y1);
            } else {
                g.drawRect(x1, y1, 1, 1);
            }

        }
    }

    private static final void initRain() {
        rainSpeeds = new byte[3];
        rainSpeeds[0] = 45;
        rainSpeeds[1] = 36;
        rainSpeeds[2] = 25;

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

        lightningTimer = -(500 + Math.abs(random.nextInt() % 500));

        rainX = new int[3][30];//x
        rainY = new int[3][30];//y
        rainLength = new int[3][30];//h

        for (int i = 0, j = 0, k = 0; k < (3 * 30); i++, k++) {
            if (i == 3) {
                i = 0;
                j++;
            }

            rainX[i][j] = -80 + 480 * k / (3 * 30);
            rainY[i][j] = Math.abs(random.nextInt()) % 240;
            rainLength[i][j] = 20 + Math.abs(random.nextInt()) % 25;
        }
        rainTick = 0;
    }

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
        if ((lightningTimer % 5) < 2) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 320, h);
        } else if ((lightningTimer % 5) < 4) {
            g.drawImage(flashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 320, h);
        }
    }

    private static final void drawRain(Graphics g, boolean fullScreen) {
        // Lightning shows only in play (gameState 2) in screenState 0 and 3, with its sound on the
        // frame the timer is exactly zero.
        if (gameState == 2 && (screenState == 0 || screenState == 3) && lightningTimer >= 0) {
            if (lightningTimer == 0) {
                playTrack(20, false);
            }
            drawLightning(g);
        }

        if (rainTick == 1) {
            rainTick = 0;
        } else {
            rainTick += 1;
        }

        int h = (!fullScreen) ? 195 : 240, farX = 230, farY = 480;
        if (fullScreen) {
            farX = 320 * 2;
            farY *= 4;
        }

        // the rain gets denser as the lightning approaches
        int dropStep = 0;
        if (lightningTimer <= -250 && lightningTimer > -500) {
            dropStep = 2;
        } else if (lightningTimer <= -500) {
            dropStep = 1;
        } else {
            dropStep = 3;
        }

        for (int j = 0; j < 3; j++) {
            // Three colours per set: 6 to 8 for fullScreen, 3 to 5 when the level has a theme, otherwise
            // 0 to 2.
            g.setColor((fullScreen) ? rainColors[j + 6] : (paletteOffsetA[levelIndex] != 0) ? rainColors[j + 3] : rainColors[j]);

            // dropStep is the step through the 30 drops: 1 draws all, 2 half, 3 a third.
            for (int k = 0; k < 30; k += dropStep) {
                g.setClip(0, rainY[j][k], 320, rainLength[j][k]);

                if (rainTick == 0) {
                    rainY[j][k] += rainSpeeds[j];
                }
                if (rainY[j][k] > h) {
                    rainY[j][k] -= h;
                }

                if (!fullScreen) {
                    g.clipRect(0, 0, 320, 195);
                }
                g.drawLine(rainX[j][k], rainY[j][k], farX, farY);
            }
        }

        g.setClip(0, 0, 320, 195);
    }

    private static final void loadSounds(int step) {
        byte[] b = null;
        if (step == 0) {
            soundData = loadResource("/m");
            int j = 0;
            bufPos = 0;

            soundOffsets = new int[(j = readShort(soundData))];
            for (int k = 0; k < j; k++) {
                soundOffsets[k] = readInt(soundData);
            }
            soundCount = j - 1;
            replayTicks = new int[1 + (soundCount - 4)];
            playerAges = new int[1 + (soundCount - 4)];

            soundStreams = new ByteArrayInputStream[soundCount];
        } else if (step == 1) {
            for (int k = 0; k < soundCount; k++) {
                try {
                    b = new byte[(soundOffsets[k + 1]) - (soundOffsets[k])];
                    System.arraycopy(soundData, bufPos + soundOffsets[k], b, 0, b.length);
                    soundStreams[k] = new ByteArrayInputStream(b);
                } catch (Exception e) {
                }
            }
        } else if (step == 2) {
            soundData = null;
            soundOffsets = null;
            createPlayers();
        }
    }

    public static final void createPlayers() {
        if (soundStreams == null) {
            return;
        }
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                players[i] = null;
            }
        }
        players = new Player[soundCount - 4];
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

    public static final void playTrack(int track, boolean stopOthers) {
        if (muted) {
            return;
        }

        // sounds up to 4 share the music player, the others have their own
        int j = 0;
        if (track <= 4) {
            j = 0;
        } else {
            j = track - 4;
        }
        if (j > 0) {
            // A player still reported as started once its playerAges entry exceeds 300
            // is rebuilt from its rewound stream.
            if ((players[j] == null) || (players[j].getState() == Player.STARTED && playerAges[j] > 300)) {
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

        if (saveData[0] == 1) {
            return;
        }
        if (track < 0 || track >= soundCount) {
            return;
        }
        if (players[j] == null || currentTrackId != track || players[j].getState() != Player.STARTED) {
        } else {
            return;
        }

        if (stopOthers) {
            stopAllPlayers();
        }
        if (j == 0) {
            prepareMusic(track);
        } else {
            if (replayTicks[j] <= 15 || (track == 11 && replayTicks[j] <= 30)) {
                return;
            }
        }

        try {
            // Refuses a new start when more than maxEffectPlayers effect players are running; the music
            // player is not counted.
            if (countPlaying() > maxEffectPlayers || players[j].getState() == Player.STARTED) {
                return;
            }

            players[j].start();
            currentTrackId = track;
            replayTicks[j] = 0;
            playerAges[j] = 0;
        } catch (Exception e) {
        }

    }

    private static final void prepareMusic(int track) {
        try {
            // Sounds up to 4 use the MIDI type; playTrack only calls this for those, so mimeIndex stays 2
            // there.
            int mimeIndex = 2;
            if (track > 4) {
                mimeIndex = 1;
            }

            if (players[0] != null && currentTrackId != track) {
                players[0].stop();
                players[0].deallocate();
                players[0].close();
                players[0] = null;
            }

            currentTrackId = track;
            if (players[0] == null) {
                soundStreams[track].reset();
                players[0] = Manager.createPlayer(soundStreams[track], mimeTypes[mimeIndex]);
            }

            replayTicks[0] = 0;
        } catch (Exception e) {
        }
    }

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

    private static final int countPlaying() {
        int j = 0;
        for (int i = 1; i < (soundCount - 4); i++) {
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                j += 1;
            }
        }
        return j;
    }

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

        for (int i = 1; i < (soundCount - 4); i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }

    }

    private static final void clearFlashImage() {
        flashImage = null;
    }

    private static final void clearOverlayImage() {
        overlayImage = null;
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
    private static final void fillImage(byte index, int color) {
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
    private static final void returnToSquadPlay() {
        screenState = 0;
        saveData[8] = 0;
    }

    /**
     * Sets the cursor's mode from what lies under it. Over an enemy: 2 (close attack) within 40
     * pixels of the current unit; else 6 (creep up and take it down) for unit 2, which carries no
     * weapon, its target in targetIndex, and kept while unit 2 creeps up (pendingOrders[0]); else 4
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
        commandCursor.linkedIndex = -1;
        boolean grenade = screenState == 4 || Actor.grenades[Actor.selectedWeapon[playerIndex]] > 0;
        for (int i = 0; any && i < actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && i != playerIndex && a.isActive() && a.isUnder(commandCursor.sprite.x, commandCursor.sprite.y)) {
                commandCursor.linkedIndex = i;
                if (unit.state == 12) {
                    mode = 0;
                } else if (a.type == 2 || a.type == 13) {
                    Actor.targetEnemy = i;
                    int dx = a.sprite.x - unit.sprite.x;
                    int dy = a.sprite.y - unit.sprite.y;
                    if (dx * dx + dy * dy < 1600 && !(playerIndex == 2 && pendingOrders[0])) {
                        mode = 2;
                    } else if (playerIndex == 2) {
                        mode = 6;
                        commandCursor.targetIndex = i;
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
        if (commandCursor.sprite.animation != mode) {
            commandCursor.sprite.setFrame(mode, 0);
            commandCursor.sprite.looping = true;
        }
    }

    /** Forgets the last order and what the cursor pointed at. */
    private static final void clearSelection() {
        commandCursor.targetIndex = -1;
        commandCursor.linkedIndex = -1;
        orderX = -1;
        orderY = -1;
    }

    /** A formation move counts for the same timed event as a single move. */
    private static final void confirmSquadMove() {
        checkTimedEvent((byte) 1, 200, (short) 193, false);
    }

    /** Counts the level's doors (type 7) into doorCount. */
    private static final void countDoor(Actor actor) {
        if (actor != null && actor.type == 7) {
            doorCount++;
        }
    }

    /** An actor leaves the world: nothing may go on aiming at it. */
    private static final void clearTargetsOn(Actor actor) {
        if (Actor.targetEnemy >= 0 && GameWorld.actors[Actor.targetEnemy] == actor) {
            Actor.targetEnemy = -1;
        }
        if (commandCursor.targetIndex >= 0 && GameWorld.actors[commandCursor.targetIndex] == actor) {
            commandCursor.targetIndex = -1;
        }
    }

    /** The half-dark playfield overlay that drawDimOverlay shows over the grid game. */
    private static final void createDimOverlay() {
        int[] pixels = new int[320 * 195];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0x80000000;
        }
        overlayImage = Image.createRGBImage(pixels, 320, 195, true);
    }

    /** Menu 20: the high-score table; menu 18: the results of the level just won. */
    private static final void drawScores(Graphics g) {
        if (menuId == 20) {
            for (int i = 0; i < saveData[11]; i++) {
                drawText(g, (i + 1) + ".", 40, 100 + i * 12, (byte) 4, Graphics.RIGHT, 0);
                drawText(g, entryNames[i], 50, 100 + i * 12, (byte) 4, Graphics.LEFT, 0);
                drawText(g, String.valueOf(entryScores[i]), 280, 100 + i * 12, (byte) 4, Graphics.RIGHT, 0);
            }
        } else {
            drawText(g, savedEventCounts[0] + " / " + savedEventCounts[4], 0, 110, (byte) 5, Graphics.HCENTER, 320);
            drawText(g, "+" + savedEventCounts[5], 0, 130, (byte) 5, Graphics.HCENTER, 320);
            drawText(g, String.valueOf(currentScore), 0, 150, (byte) 5, Graphics.HCENTER, 320);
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
     * its start values, a new target signal, and the message 191 + messageIndex shown scrambled by
     * the distance between them. saveData[8] 5 marks the tuning for restarts and interruptions.
     */
    private static final void startTuning() {
        screenState = 5;
        saveData[8] = 5;
        loadImage(20);
        if (rng == null) {
            rng = new Random();
        }
        tuneStage = 0;
        amplitude = 45;
        halfWavelength = 44;
        waveOffset = 0;
        // The same ranges as the target's moves every 20 seconds: targetHalfWavelength 20 to 39,
        // targetAmplitude 20 to 34.
        targetHalfWavelength = (Math.abs(rng.nextInt()) % (40 - 20)) + 20;
        targetAmplitude = (Math.abs(rng.nextInt()) % (35 - 20)) + 20;
        tuneTime = System.currentTimeMillis();
        hiddenMessage = getText(191 + messageIndex);
        scrambleMessage();
    }

    /** The tuning is over: its picture is let go and the screen cleared for what follows. */
    private static final void clearTuningScreen(Graphics g) {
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
    private static final void reselectUnit() {
        sortCountdown = 0;
        selectUnit(GameWorld.actors[playerIndex] == null ? (short) -1 : playerIndex);
        focusSelected();
    }

    /** sin(degrees) x 10 000 000, from the table /sin (one int a degree). */
    private static final int sinScaled(int degrees) {
        int saved = bufPos;
        bufPos = ((degrees % 360 + 360) % 360) * 4;
        int value = readInt(sineTable);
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
    private static final void drawCursorLine() {
        Actor unit = GameWorld.actors[playerIndex];
        if (unit != null) {
            screenGraphics.setColor(0xffff00);
            screenGraphics.setStrokeStyle(Graphics.DOTTED);
            screenGraphics.drawLine(unit.sprite.x - scrollX, unit.sprite.y - scrollY - 12,
                    commandCursor.sprite.x - scrollX, commandCursor.sprite.y - scrollY);
            screenGraphics.setStrokeStyle(Graphics.SOLID);
        }
    }
}
