import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level of the game: its map, the actors on it, the triggers and their scripts. Level n is the
 * resource "/l" + n: short columns, short rows, then two layers of columns x rows tile bytes (the
 * ground, drawn under the actors, and the top layer, drawn over them; tile 0 of the top layer is
 * empty). Tiles are 16 x 16 pixels of the level's tileset image.
 *
 * Then the sections, one per screenState the level is played in: ubyte count; per section ubyte
 * state; ubyte actors, each {ubyte type, variant, set, image, short x, y, health, ubyte direction,
 * draw layer}; ubyte triggers, each {short x, y, ubyte endsStage, result, short endStep, ubyte
 * points, points x {short x, y}, ubyte commands, commands x 11 shorts (Actor.commandData)}.
 */
public class GameWorld {
    /** The level whose map the menus pan over: the first flagged one. */
    public static final boolean[] backdropLevels = {true, false, false, false, false, false, false};
    /** Per level: the tile image is 29 (true) or 3 (false); the other one is let go. */
    public static final boolean[] altTileset = {false, false, false, true, false, false, true};
    /** Per level: the debrief picture is frame 2 (true) or 1 (false). */
    public static final boolean[] altDebriefPicture = {false, true, false, true, false, true, false};

    public static Actor[] actors;
    public static Actor[] drivenActors;
    public static int drivenCount;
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
    public static short[] healthBarIndices;
    public static int healthBarCount;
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
    /** The level file, read on from bufPos by findSection(). */
    public byte[] data;
    /** Where the section of the state being played starts in data, or -1. */
    private int section = -1;

    public GameWorld() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(320, 240);
            bufferGraphics = backBuffer.getGraphics();
        }
        imageIndex = altTileset[GameScreen.levelIndex] ? 29 : 3;
        GameScreen.loadImage(imageIndex);
        data = GameScreen.loadResource("/l" + GameScreen.levelIndex);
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

    /** Finds the section of the level for the state being loaded (GameScreen.screenState). */
    public void findSection() {
        int count = GameScreen.readUnsignedByte(data);
        for (int i = 0; i < count; i++) {
            int at = GameScreen.bufPos;
            if (GameScreen.readUnsignedByte(data) == GameScreen.screenState) {
                section = at + 1;
            }
            int actorCount = GameScreen.readUnsignedByte(data);
            GameScreen.bufPos += actorCount * 12;
            int triggerCount = GameScreen.readUnsignedByte(data);
            for (int t = 0; t < triggerCount; t++) {
                GameScreen.bufPos += 8;
                // Read first: a += would keep bufPos from before the read's own step.
                int points = GameScreen.readUnsignedByte(data);
                GameScreen.bufPos += 4 * points;
                int commands = GameScreen.readUnsignedByte(data);
                GameScreen.bufPos += 22 * commands;
            }
        }
    }

    /** Puts the section's actors, triggers and scripts in place, as at the start of the level. */
    public void start() {
        int actorCount = 0;
        int triggerCount = 0;
        if (section >= 0) {
            GameScreen.bufPos = section;
            actorCount = GameScreen.readUnsignedByte(data);
        }
        actors = new Actor[actorCount + 31];
        healthBarIndices = new short[actorCount];
        healthBarCount = 0;
        GameScreen.unitCount = 0;
        for (int i = 0; i < actorCount; i++) {
            int at = GameScreen.bufPos;
            GameScreen.bufPos += 4;
            int x = GameScreen.readShort(data);
            int y = GameScreen.readShort(data);
            short health = GameScreen.readShort(data);
            GameScreen.bufPos += 2;
            // The Actor loads its sprite set, which moves bufPos.
            Actor a = new Actor(data[at], data[at + 1], data[at + 2], 0, data[at + 3], x, y);
            GameScreen.bufPos = at + 12;
            a.health = a.maxHealth = health;
            a.startX = x;
            a.startY = y;
            if (a.type == 2 && a.variant == 4) {
                // A fallen enemy of this kind comes back twice.
                a.lives = 2;
            }
            a.direction = data[at + 10];
            a.sprite.layer = data[at + 11];
            a.actorIndex = i;
            if (a.type == 0) {
                a.directionBase = a.variant * 24;
                GameScreen.unitCount++;
            }
            a.setState((byte) 0);
            a.sprite.looping = true;
            actors[i] = a;
            if (a.type == 0 || a.type == 2) {
                healthBarIndices[healthBarCount++] = (short) i;
            }
        }
        if (section >= 0) {
            triggerCount = GameScreen.readUnsignedByte(data);
        }
        triggerX = new short[triggerCount];
        triggerY = new short[triggerCount];
        triggerFired = new boolean[20];
        scriptEndsStage = new boolean[triggerCount];
        scriptResults = new byte[triggerCount];
        scriptEndSteps = new short[triggerCount];
        pathX = new short[triggerCount][];
        pathY = new short[triggerCount][];
        scriptCommands = new Actor[triggerCount][];
        for (int t = 0; t < triggerCount; t++) {
            triggerX[t] = GameScreen.readShort(data);
            triggerY[t] = GameScreen.readShort(data);
            scriptEndsStage[t] = data[GameScreen.bufPos++] != 0;
            scriptResults[t] = data[GameScreen.bufPos++];
            scriptEndSteps[t] = GameScreen.readShort(data);
            int points = GameScreen.readUnsignedByte(data);
            pathX[t] = new short[points];
            pathY[t] = new short[points];
            for (int p = 0; p < points; p++) {
                pathX[t][p] = GameScreen.readShort(data);
                pathY[t][p] = GameScreen.readShort(data);
            }
            scriptCommands[t] = new Actor[GameScreen.readUnsignedByte(data)];
            for (int c = 0; c < scriptCommands[t].length; c++) {
                scriptCommands[t][c] = new Actor();
                scriptCommands[t][c].commandData = new short[11];
                for (int k = 0; k < 11; k++) {
                    scriptCommands[t][c].commandData[k] = GameScreen.readShort(data);
                }
            }
        }
        GameScreen.actorCount = actorCount;
        GameScreen.triggerCount = (short) triggerCount;
        GameScreen.playerIndex = 0;
        drivenActors = new Actor[8];
        drivenCount = 0;
        frozenActors = new Actor[8];
        frozenCount = 0;
        pendingEvent = 0;
        eventActive = false;
        GameScreen.initLevel();
    }

    /** Play goes on in this world: the actors exist and the camera is aimed at the current unit. */
    public void resume() {
        if (actors == null) {
            start();
        }
        if (GameScreen.playerIndex < 0 || actors[GameScreen.playerIndex] == null) {
            GameScreen.playerIndex = 0;
        }
        Actor unit = actors[GameScreen.playerIndex];
        if (unit != null) {
            GameScreen.setupLineStep(unit.sprite.x, unit.sprite.y);
        }
    }

    /** Selects the current unit and puts the command cursor beside it. */
    public void prepare() {
        GameScreen.selectUnit(GameScreen.playerIndex);
        GameScreen.focusSelected();
    }

    public void reset() {
        cameraX = cameraY = 0;
        viewX = viewY = 0;
    }

    /** Lets go of the actors' pictures; the instance can be started again. */
    public void unload() {
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].release(false);
            }
        }
    }

    /** Drops the level's statics; the constant tables and the back buffer stay. */
    public static void clearStatic() {
        actors = drivenActors = frozenActors = null;
        drivenCount = frozenCount = healthBarCount = 0;
        triggerX = triggerY = null;
        triggerFired = scriptEndsStage = null;
        scriptCommands = null;
        scriptEndSteps = null;
        scriptResults = null;
        pathX = pathY = null;
        healthBarIndices = null;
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
