import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level of the game: its map, the actors on it, the triggers and their scripts.
 */
public class GameWorld {
    /** The level whose map the menus pan over: the first flagged one. */
    public static final boolean[] levelFlags = {true, false, false, false, false, false, false};
    /** Per level: the alternate cursor look of screenState 3, and which of images 3/29 stays. */
    public static final boolean[] variantFlags = {false, false, false, true, false, false, true};
    /** Per level: the debrief picture is frame 2 (true) or 1 (false). */
    public static final boolean[] canSelect = {false, true, false, true, false, true, false};

    public static Actor[] actors;
    public static Actor[] linkedActors;
    public static int linkedCount;
    public static Actor[] frozenActors;
    public static int frozenCount;
    public static short[] triggerX;
    public static short[] triggerY;
    public static boolean[] triggerFired;
    public static short triggerActorIndex;
    public static Actor[][] scriptCommands;
    public static short[] scriptEndSteps;
    public static boolean[] scriptEndsStage;
    public static byte[] scriptResults;
    public static short[][] pathX;
    public static short[][] pathY;
    public static byte pendingEvent;
    public static long eventTime;
    public static boolean eventActive;
    public static short[] sortedIndices;
    public static int sortedCount;
    public static int maxScrollX;
    public static int maxScrollY;
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static boolean ready;
    public static int worldTick;
    public static int scroll;

    public int imageIndex;

    public GameWorld() {
    }

    public void create() {
    }

    public void start() {
    }

    public void resume() {
    }

    public void prepare() {
    }

    public void reset() {
    }

    public void unload() {
    }

    public static void clearStatic() {
    }

    public void render(Graphics g, int x, int y) {
    }

    public void drawLayer(Graphics g, boolean below) {
    }
}
