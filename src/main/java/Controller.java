import javax.microedition.lcdui.Graphics;

/**
 * Draws one animation of a sprite set. The sets are read from /a.bin (loaded by
 * GameScreen.loadTables) into the static tables, indexed by set.
 */
public class Controller {
    public static short[][][] animFrames;
    public static byte[][] frameAnchorX;
    public static byte[][] frameAnchorY;
    public static short[][] frameWidth;
    public static short[][] frameHeight;
    public static short[][][] frameModules;
    public static byte[][][] moduleOffsetX;
    public static byte[][][] moduleOffsetY;
    public static byte[][] moduleWidth;
    public static byte[][] moduleHeight;
    public static short[][] moduleX;
    public static short[][] moduleY;

    public int kind;
    public int set;
    public byte image;
    public boolean visible = true;
    public int x;
    public int y;
    public int animation;
    public int frame;
    public short animationId;
    public short scrollState;
    public boolean looping;
    public int depth;
    public boolean mirrored;
    public int offset;

    public Controller(int kind) {
        this.kind = kind;
    }

    public static void loadSet(int n) {
    }

    public static void unloadSet(int n) {
    }

    public void configure(int set) {
        loadSet(set);
        this.set = set;
        animation = 0;
        frame = 0;
    }

    public void setFrame(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
    }

    public void update() {
    }

    public boolean isDone() {
        return false;
    }

    public void draw(Graphics g, int flags) {
    }
}
