import javax.microedition.lcdui.Graphics;

/**
 * Draws one animation of a sprite set. The sets live in /a.bin, which GameScreen.loadTables reads
 * into spriteSetData (offsets of the sets in spriteSetOffsets); loadSet copies set n into the
 * static tables, all indexed by set first.
 *
 * Set record: short moduleCount, moduleCount x {short x, short y, ubyte w, ubyte h};
 * short frameCount, frameCount x {ubyte anchorX, ubyte anchorY, short width, short height,
 * ubyte k, k x {short module, byte offX, byte offY}}; short animCount, animCount x
 * {ubyte n, n x {short frame, ubyte duration}}. All numbers are little-endian.
 */
public class Controller {
    public static short[][][] animFrames;
    public static byte[][][] frameDurations;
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

    /** 0 drawn under the actors, 1 sorted by depth with them, 2 over them. */
    public int layer;
    public int set;
    public byte image;
    public boolean visible = true;
    public int x;
    public int y;
    public int animation;
    public int frame;
    /** The frame id shown: animFrames[set][animation][frame]. */
    public short frameId;
    /** Ticks spent in the current frame. */
    public short frameTicks;
    /** true: the animation starts again after its last frame; false: it stops there. */
    public boolean looping;
    /** The y that the depth sort of layer 1 goes by. */
    public int depth;
    public boolean mirrored;
    public int offset;

    public Controller(int layer) {
        this.layer = layer;
    }

    public static void loadSet(int n) {
        if (animFrames == null) {
            int count = GameScreen.spriteSetCount;
            animFrames = new short[count][][];
            frameDurations = new byte[count][][];
            frameAnchorX = new byte[count][];
            frameAnchorY = new byte[count][];
            frameWidth = new short[count][];
            frameHeight = new short[count][];
            frameModules = new short[count][][];
            moduleOffsetX = new byte[count][][];
            moduleOffsetY = new byte[count][][];
            moduleWidth = new byte[count][];
            moduleHeight = new byte[count][];
            moduleX = new short[count][];
            moduleY = new short[count][];
        }
        if (animFrames[n] != null) {
            return;
        }
        byte[] b = GameScreen.spriteSetData;
        GameScreen.bufPos = GameScreen.spriteSetOffsets[n];
        int count = GameScreen.readShort(b);
        moduleX[n] = new short[count];
        moduleY[n] = new short[count];
        moduleWidth[n] = new byte[count];
        moduleHeight[n] = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleX[n][i] = GameScreen.readShort(b);
            moduleY[n][i] = GameScreen.readShort(b);
            moduleWidth[n][i] = b[GameScreen.bufPos++];
            moduleHeight[n][i] = b[GameScreen.bufPos++];
        }
        count = GameScreen.readShort(b);
        frameAnchorX[n] = new byte[count];
        frameAnchorY[n] = new byte[count];
        frameWidth[n] = new short[count];
        frameHeight[n] = new short[count];
        frameModules[n] = new short[count][];
        moduleOffsetX[n] = new byte[count][];
        moduleOffsetY[n] = new byte[count][];
        for (int i = 0; i < count; i++) {
            frameAnchorX[n][i] = b[GameScreen.bufPos++];
            frameAnchorY[n][i] = b[GameScreen.bufPos++];
            frameWidth[n][i] = GameScreen.readShort(b);
            frameHeight[n][i] = GameScreen.readShort(b);
            int k = GameScreen.readUnsignedByte(b);
            frameModules[n][i] = new short[k];
            moduleOffsetX[n][i] = new byte[k];
            moduleOffsetY[n][i] = new byte[k];
            for (int j = 0; j < k; j++) {
                frameModules[n][i][j] = GameScreen.readShort(b);
                moduleOffsetX[n][i][j] = b[GameScreen.bufPos++];
                moduleOffsetY[n][i][j] = b[GameScreen.bufPos++];
            }
        }
        count = GameScreen.readShort(b);
        short[][] anims = new short[count][];
        frameDurations[n] = new byte[count][];
        for (int i = 0; i < count; i++) {
            int k = GameScreen.readUnsignedByte(b);
            anims[i] = new short[k];
            frameDurations[n][i] = new byte[k];
            for (int j = 0; j < k; j++) {
                anims[i][j] = GameScreen.readShort(b);
                frameDurations[n][i][j] = b[GameScreen.bufPos++];
            }
        }
        animFrames[n] = anims;
    }

    public static void unloadSet(int n) {
        if (animFrames == null || n >= animFrames.length) {
            return;
        }
        animFrames[n] = null;
        frameDurations[n] = null;
        frameAnchorX[n] = frameAnchorY[n] = null;
        frameWidth[n] = frameHeight[n] = null;
        frameModules[n] = null;
        moduleOffsetX[n] = moduleOffsetY[n] = null;
        moduleWidth[n] = moduleHeight[n] = null;
        moduleX[n] = moduleY[n] = null;
    }

    public void configure(int set) {
        loadSet(set);
        this.set = set;
        setFrame(0, 0);
    }

    public void setFrame(int animation, int frame) {
        this.animation = animation;
        this.frame = frame;
        frameId = animFrames[set][animation][frame];
    }

    private int duration() {
        int d = frameDurations[set][animation][frame];
        return d < 1 ? 1 : d;
    }

    /** One tick: the frame advances once it has been shown for its duration. */
    public void update() {
        int last = animFrames[set][animation].length - 1;
        if (++frameTicks >= duration()) {
            if (frame < last) {
                frame++;
                frameTicks = 0;
            } else if (looping) {
                frame = 0;
                frameTicks = 0;
            } else {
                frameTicks = (short) duration();
            }
        }
        frameId = animFrames[set][animation][frame];
    }

    /** True once a non-looping animation has shown its last frame for its whole duration. */
    public boolean isDone() {
        return !looping && frame == animFrames[set][animation].length - 1 && frameTicks >= duration();
    }

    public void draw(Graphics g, int flags) {
        if (!visible) {
            return;
        }
        int f = animFrames[set][animation][frame];
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = x - GameScreen.scrollX - (frameAnchorX[set][f] & 255);
        int top = y - GameScreen.scrollY - (frameAnchorY[set][f] & 255);
        for (int k = 0; k < frameModules[set][f].length; k++) {
            int m = frameModules[set][f][k];
            int w = moduleWidth[set][m] & 255;
            int h = moduleHeight[set][m] & 255;
            int offX = moduleOffsetX[set][f][k] & 255;
            if (mirrored) {
                offX = frameWidth[set][f] - offX - w;
            }
            GameScreen.drawImageClipped(g, image, moduleX[set][m], moduleY[set][m], w, h,
                    left + offX, top + (moduleOffsetY[set][f][k] & 255), mirrored ? 1 : 0, false);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
}
