import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level of the game: its map, the actors on it, the triggers and their scripts. Level n is the
 * resource "/l" + n: short columns, short rows, then two layers of columns x rows tile bytes (the
 * ground, drawn under the actors, and the top layer, drawn over them; tile 0 of the top layer is
 * empty). Tiles are 16 x 16 pixels of the level's tileset image.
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

    public static final int TILE = 16;

    public int imageIndex;
    public int columns;
    public int rows;
    public byte[] ground;
    public byte[] top;
    /** The level file, read on from bufPos by create(). */
    public byte[] data;

    public GameWorld() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(320, 240);
            bufferGraphics = backBuffer.getGraphics();
        }
        imageIndex = variantFlags[GameScreen.alarmState] ? 29 : 3;
        GameScreen.loadImage(imageIndex);
        data = GameScreen.loadResource("/l" + GameScreen.alarmState);
        GameScreen.bufPos = 0;
        columns = GameScreen.readShort(data);
        rows = GameScreen.readShort(data);
        ground = new byte[columns * rows];
        top = new byte[columns * rows];
        System.arraycopy(data, GameScreen.bufPos, ground, 0, ground.length);
        System.arraycopy(data, GameScreen.bufPos + ground.length, top, 0, top.length);
        GameScreen.bufPos += 2 * ground.length;
        maxScrollX = columns * TILE - 320;
        maxScrollY = rows * TILE - 195;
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
        cameraX = cameraY = 0;
        viewX = viewY = 0;
    }

    public void unload() {
    }

    public static void clearStatic() {
    }

    /** Draws the view at the camera into g, shifted by x, y. */
    public void render(Graphics g, int x, int y) {
        g.translate(x, y);
        drawLayer(g, true);
        drawLayer(g, false);
        g.translate(-x, -y);
    }

    /** Draws the tiles in view: the ground (below) or the top layer. */
    public void drawLayer(Graphics g, boolean below) {
        byte[] layer = below ? ground : top;
        Image tiles = GameScreen.images[imageIndex];
        int perRow = tiles.getWidth() / TILE;
        int firstColumn = Math.max(0, cameraX / TILE);
        int firstRow = Math.max(0, cameraY / TILE);
        for (int r = firstRow; r < rows && r * TILE < cameraY + 240; r++) {
            for (int c = firstColumn; c < columns && c * TILE < cameraX + 320; c++) {
                int t = layer[r * columns + c] & 255;
                if (below || t != 0) {
                    GameScreen.drawImageClipped(g, (byte) imageIndex, (t % perRow) * TILE, (t / perRow) * TILE,
                            TILE, TILE, c * TILE - cameraX, r * TILE - cameraY, 0, false);
                }
            }
        }
    }
}
