import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the game's resources into src/main/resources. Run it from the repository root with
 * {@code java tools/MakeResources.java}; its outputs are committed. The fonts are drawn with DejaVu
 * Sans (Debian: fonts-dejavu-core). Every file that GameScreen.loadResource reads starts with its
 * length as a 4-byte little-endian int (for /texts.bin the length plus 4).
 *
 * Art is a placeholder: each image is one flat colour, as large as the sprite sets below need.
 * Sprite sets are defined in sets(); level files "/l" + n belong in levels().
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";
    /** Glyph order of the fonts (GameScreen startup step 12); upper-case A-Z share the a-z glyphs. */
    static final String GLYPHS = "0123456789abcdefghijklmnopqrstuvwxyz/!:?.-'\u00ea\u00e9\u00e8\u00e7\u00f6\"\u00e0,"
            + "\u00fa\u00f1\u00e2\u00f3\u00aa\u00a1\u00ed\u00f2\u00e4\u00fc\u00ec\u00f9\u00bf\u00f4\u00df\u0153\u00e1#*+\u00ee\u00a9\u00fb";
    /** Image width and height, grown by the sprite sets that draw from the image. */
    static final int[] W = new int[50], H = new int[50];
    static final byte[][] SETS = new byte[32][];
    /** Palette-patched images {image, colours in the file's PLTE, size of the other palette that loadImage may copy in}. */
    static final int[][] PATCHED = {{3, 132, 130}, {29, 130, 132}, {10, 129, 73}, {30, 73, 129}, {7, 52, 0}, {8, 25, 0}};
    static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC[i] = c;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(Path.of(OUT));
        Arrays.fill(SETS, new byte[6]);
        sets();
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        le16(a, 32);
        int offset = 2 + 4 * 32;
        for (byte[] s : SETS) {
            le32(a, offset);
            offset += s.length;
        }
        for (byte[] s : SETS) {
            a.write(s);
        }
        res("a.bin", a.toByteArray(), 0);
        fonts();
        images();
        sounds();
        ByteArrayOutputStream sin = new ByteArrayOutputStream();
        for (int d = 0; d < 360; d++) {
            le32(sin, (int) Math.round(Math.sin(Math.toRadians(d)) * 1e7));
        }
        res("sin", sin.toByteArray(), 0);
        res("gmg", "t\r\nhttp://localhost:8080/games".getBytes("US-ASCII"), -1);
        texts();
        levels();
        checkPatches();
    }

    // ---------------------------------------------------------------- sprite sets (/a.bin)

    /**
     * One entry per set that GameScreen uses; the others stay empty (no modules, frames or
     * animations) until level actors need them. Coordinates: frame(anchorX, anchorY, rectangles
     * {x, y, w, h} inside the frame...), anim(ticks per frame, frame ids...) in animation order.
     */
    static void sets() {
        // Level actors (GameWorld): 1 the player's units (image 12): three blocks of 24 (variant
        // 0, 1, 2 at directionBase 0, 24, 48; a variant-3 unit uses block 0), then 64-67 aiming
        // and 68-91 facing a target (+8 for variant 1, +16 for variant 2); 5 enemies (type 2,
        // image 14); 6 doors (type 7, image 15): 0 shut, 1-3 opening, 3 open;
        // 17 enemies of state 3 (type 13, image 16); 19 objects (type 14, image 17): 0 whole,
        // 3 broken; the gun's 0-7 point the ways GameScreen.angleToDirection gives.
        begin(12);
        for (int a = 0; a < 92; a++) {
            anim(4, body(16, 24, 0), body(16, 24, 1), body(16, 24, 0));
        }
        end(1);
        walker(5, 14, 16, 24, true);
        walker(17, 16, 20, 28, true);
        begin(15);
        for (int a = 0; a < 4; a++) {
            anim(4, frame(16, 32, 0, a * 8, 32, 32 - a * 8));
        }
        end(6);
        begin(17);
        for (int a = 0; a < 8; a++) {
            anim(4, frame(12, 24, 0, a % 4 * 6, 24, 24 - a % 4 * 6));
        }
        end(19);
        // 0: mini-game shooter, GameWorld.actors[0] (type 0, image 6).
        walker(0, 6, 24, 32, false);
        // 2: the command cursor, commandCursor (image 48); animation = command mode 0-14, 0 = move
        // (6 frames, cycleFrames(0, 5, 4)), 3 at creation, 11 = crosshair of the mini-games.
        begin(48);
        anim(2, cross(16), cross(14), cross(12), cross(10), cross(12), cross(14));
        for (int a = 1; a < 15; a++) {
            anim(4, cross(a == 11 ? 24 : 16), cross(a == 11 ? 20 : 14));
        }
        end(2);
        // 3: targets of the mini-games (type 2, image 7); 10: grid specials (type 5, image 11).
        walker(3, 7, 24, 32, true);
        walker(10, 11, 20, 28, true);
        // 11: loaded with image 36 for the level (initSprites(4)); not a selectable unit.
        walker(11, 36, 32, 24, false);
        // 7: one-shot effects (image 23): sprites 13-20 animation 0 (spawn, script op 9), 5-8: 1,
        // 9-12: 3, 0-4: 4 (explosion), 22-24: 7; squares growing from their centre.
        begin(23);
        for (int a = 0; a < 8; a++) {
            int n = a == 0 || a == 4 ? 6 : 4, big = a == 4 ? 32 : a == 0 ? 24 : 12;
            int[] f = new int[n];
            for (int i = 0; i < n; i++) {
                f[i] = square(4 + (big - 4) * i / (n - 1));
            }
            anim(2, f);
        }
        end(7);
        // 8: sprites[21] (variant 7, image 26): 5 frames of 1 tick; GameScreen moves it back by
        // (160, 120) on frame 0 and on by (40, 30) on each later frame. A plane seen from above.
        begin(26);
        int[] plane = new int[5];
        for (int i = 0; i < 5; i++) {
            plane[i] = frame(24, 13, 0, 10, 48, 6, 18, 0, 10, 26);
        }
        anim(1, plane);
        end(8);
        // 9: the four turrets of a variant-3 player (turretSprites, image 27).
        begin(27);
        anim(4, square(20), square(18));
        end(9);
        // 12 (image 24, states 0 and 4) and 24 (image 9, state 3): HUD drawn at (0, 195).
        // 0, 4 (behind the message bar) and 11 (unit in state 12): the whole 320x45 panel;
        // the others (1-3 = frameCount + 1 in state 3, 5, 6-10 = 6 + unit variant): the unit's
        // portrait box, drawn over what Actor.drawInfo drew.
        for (int s = 12; s <= 24; s += 12) {
            begin(s == 12 ? 24 : 9);
            int panel = frame(0, 0, 0, 0, 320, 45), face = frame(0, 0, 2, 2, 40, 41);
            for (int a = 0; a < 12; a++) {
                anim(1, a == 0 || a == 4 || a == 11 ? panel : face);
            }
            end(s);
        }
        // 13: portrait beside a message (portraitSprite, image 39) drawn at (0, 178); animation =
        // speaker (commandData[2] or the triggering unit's slot), so one per actor slot.
        begin(39);
        int face = frame(0, 0, 0, 0, 56, 60);
        for (int a = 0; a < 48; a++) {
            anim(1, face);
        }
        end(13);
        // 14: level debrief (debriefSprite, image 40): 0 at (144, 88) and 1, 2, 5, 6 (the level's
        // picture) at (0, 24) loop; 3 banner at (0, 0); 4 border at (2, 32) around the picture.
        begin(40);
        anim(8, frame(0, 0, 0, 0, 32, 32), frame(0, 0, 4, 4, 24, 24));
        anim(10, frame(0, 0, 0, 0, 140, 130), frame(0, 0, 0, 2, 140, 128));
        anim(10, frame(0, 0, 0, 0, 140, 130), frame(0, 0, 0, 2, 140, 128));
        anim(1, frame(0, 0, 0, 0, 320, 24));
        anim(1, frame(0, 0, 0, 0, 136, 2, 0, 118, 136, 2, 0, 0, 2, 120, 134, 0, 2, 120));
        anim(10, frame(0, 0, 0, 0, 140, 130), frame(0, 0, 0, 2, 140, 128));
        anim(10, frame(0, 0, 0, 0, 140, 130), frame(0, 0, 0, 2, 140, 128));
        end(14);
        // 15: shooting-gallery frame (galleryFrame, image 42). Animation 0: frames 0 and 2 = left and
        // right half of the top bar, drawn at (0, 0); 1 and 3 = halves of the counter, drawn at
        // (0, 161); the play area is y 40-160. 1: post at the left end (world x 0); 2: post at
        // the right end (drawn at world x maxScrollX, so the post is at +296).
        begin(42);
        anim(1, frame(0, 0, 0, 0, 160, 40), frame(0, 0, 0, 0, 160, 34), frame(0, 0, 160, 0, 160, 40),
                frame(0, 0, 160, 0, 160, 34));
        anim(1, frame(0, 0, 0, 40, 24, 121));
        anim(1, frame(0, 0, 296, 40, 24, 121));
        end(15);
        // 16: fire button (fireButton, image 43) at (240, 161): 0 off, 1 on (blinks).
        begin(43);
        anim(1, frame(0, 0, 0, 0, 72, 30));
        anim(6, frame(0, 0, 0, 0, 72, 30), frame(0, 0, 4, 3, 64, 24));
        end(16);
        // 18: HUD of the mini-games (image 46) at (0, 195): 0 bar of state 1, 1 bar of state 2,
        // 2 border of the gauge that Actor.drawGauge draws at (17, 216, 92x7), 3 = frame 2: two
        // boxes; drawHud writes the counters at a box's x offset + half its width.
        begin(46);
        int bar1 = frame(0, 0, 0, 0, 320, 45), bar2 = frame(0, 0, 0, 0, 320, 45);
        int boxes = frame(0, 0, 120, 4, 60, 14, 120, 26, 60, 14);
        int border = frame(0, 0, 15, 19, 96, 2, 15, 28, 96, 2, 15, 19, 2, 11, 109, 19, 2, 11);
        anim(1, bar1);
        anim(1, bar2);
        anim(1, border);
        anim(1, boxes);
        end(18);
        // 27: menu frame and cursor (GameScreen.cursor, image 2). Animation 0: frame 0 left half
        // of the header at (0, 0), frame 1 line stacked under frame 0, frame 2 right half (in
        // game) at x = 320 - width of frame 0; 1 cursor bar behind the chosen entry at (5, row -
        // 3); 2 the same in menu 17; 3 right half of the header in menus, 4 frames of 2 ticks.
        begin(2);
        anim(1, frame(0, 0, 0, 0, 160, 47), frame(0, 0, 0, 0, 320, 3), frame(0, 0, 0, 0, 160, 47));
        anim(1, frame(0, 0, 0, 0, 310, 19));
        anim(1, frame(0, 0, 0, 0, 310, 19));
        anim(1, frame(0, 0, 0, 0, 160, 47), frame(0, 0, 0, 0, 160, 47), frame(0, 0, 0, 0, 160, 47),
                frame(0, 0, 0, 0, 160, 47));
        end(27);
        // 31: level-failed picture (defeatSprite, image 45), menu 17: 0 top half, 1 bottom half
        // (stacked under frame 0), 2 strip at the top, 3 strip under frame 2; 2 and 3 loop in step.
        begin(45);
        anim(1, frame(0, 0, 0, 0, 320, 120));
        anim(1, frame(0, 0, 0, 0, 320, 120));
        anim(8, frame(0, 0, 0, 0, 320, 20), frame(0, 0, 0, 0, 320, 16));
        anim(8, frame(0, 0, 0, 0, 320, 8), frame(0, 0, 0, 0, 320, 10));
        end(31);
    }

    /**
     * A set for an actor that walks: animations 0-23 = direction 0-7 (0 up, clockwise) + 0 idle,
     * 8 moving, 16 acting, 3 frames each, a w x h body anchored at its feet. With dies also 24 =
     * rising (frames 72-82) and 25 = dying (frames 83-88, the ids GameScreen draws as dying).
     */
    static void walker(int set, int image, int w, int h, boolean dies) {
        begin(image);
        for (int a = 0; a < 24; a++) {
            anim(4, body(w, h, 0), body(w, h, 1), body(w, h, 0));
        }
        if (dies) {
            int[] f = new int[17];
            for (int i = 0; i < 17; i++) {
                f[i] = body(w, h, h - (i < 11 ? (i + 1) * h / 11 : (17 - i) * h / 7));
            }
            anim(1, Arrays.copyOf(f, 11));
            anim(2, Arrays.copyOfRange(f, 11, 17));
        }
        end(set);
    }

    static int body(int w, int h, int cut) {
        return frame(w / 2, h, 0, cut, w, h - cut);
    }

    static int cross(int s) {
        return frame(s / 2, s / 2, 0, s / 2 - 1, s, 2, s / 2 - 1, 0, 2, s);
    }

    static int square(int s) {
        return frame(s / 2, s / 2, 0, 0, s, s);
    }

    // The set being built: its image, modules {x, y, w, h}, frames and animations.
    static int image, frameCount, animCount;
    static final List<int[]> MODULES = new ArrayList<>();
    static ByteArrayOutputStream frames, anims;

    static void begin(int img) {
        image = img;
        MODULES.clear();
        frames = new ByteArrayOutputStream();
        anims = new ByteArrayOutputStream();
        frameCount = animCount = 0;
    }

    /**
     * Adds a frame made of flat rectangles {x, y, w, h} and returns its id. A module is at most
     * 255 pixels wide and high and sits at an offset of at most 127, so a part farther out takes
     * a module whose source starts left of (above) the image: that stretch draws nothing.
     */
    static int frame(int ax, int ay, int... r) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        int k = 0, fw = 0, fh = 0;
        for (int i = 0; i < r.length; i += 4) {
            fw = Math.max(fw, r[i] + r[i + 2]);
            fh = Math.max(fh, r[i + 1] + r[i + 3]);
            for (int x = r[i], w; x < r[i] + r[i + 2]; x += w) {
                w = Math.min(r[i] + r[i + 2] - x, 382 - Math.max(x, 127));
                for (int y = r[i + 1], h; y < r[i + 1] + r[i + 3]; y += h) {
                    h = Math.min(r[i + 1] + r[i + 3] - y, 382 - Math.max(y, 127));
                    int ox = Math.min(x, 127), oy = Math.min(y, 127);
                    int[] mod = {ox - x, oy - y, w + x - ox, h + y - oy};
                    int id = 0;
                    while (id < MODULES.size() && !Arrays.equals(MODULES.get(id), mod)) {
                        id++;
                    }
                    if (id == MODULES.size()) {
                        MODULES.add(mod);
                    }
                    W[image] = Math.max(W[image], w);
                    H[image] = Math.max(H[image], h);
                    le16(m, id);
                    m.write(ox);
                    m.write(oy);
                    k++;
                }
            }
        }
        frames.write(ax);
        frames.write(ay);
        le16(frames, fw);
        le16(frames, fh);
        frames.write(k);
        frames.writeBytes(m.toByteArray());
        return frameCount++;
    }

    static void anim(int ticks, int... f) {
        anims.write(f.length);
        for (int id : f) {
            le16(anims, id);
            anims.write(ticks);
        }
        animCount++;
    }

    static void end(int set) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, MODULES.size());
        for (int[] m : MODULES) {
            le16(o, m[0]);
            le16(o, m[1]);
            o.write(m[2]);
            o.write(m[3]);
        }
        le16(o, frameCount);
        o.writeBytes(frames.toByteArray());
        le16(o, animCount);
        o.writeBytes(anims.toByteArray());
        SETS[set] = o.toByteArray();
    }

    // ---------------------------------------------------------------- images

    /** Colour of image i (dark enough for white text), or its other palette's colour. */
    static int colour(int i, boolean other) {
        return Color.HSBtoRGB((i * 0.618f + (other ? 0.5f : 0)) % 1, other ? 0.6f : 0.45f + 0.35f * (i / 3 % 2),
                other ? 0.8f : 0.35f + 0.12f * (i % 3)) & 0xFFFFFF;
    }

    static void images() throws IOException {
        // Sizes that no sprite set gives: 0 splash, 1 (/i2, unused: /d.png is the 2nd splash),
        // 3/29 tilesets (16x16 tiles, 256 of them), 20/37/44 full-screen pictures, 21/22 arrows,
        // 31 (its size gives image31Width and image31Height), the rest other level images.
        int[][] fixed = {{0, 200, 100}, {1, 8, 8}, {3, 256, 256}, {29, 256, 256}, {20, 320, 240},
                {37, 320, 240}, {44, 320, 240}, {21, 12, 7}, {22, 12, 7}, {31, 64, 48}, {8, 64, 64},
                {10, 64, 64}, {13, 64, 64}, {30, 64, 64}, {32, 64, 64}, {33, 64, 64}};
        for (int[] f : fixed) {
            W[f[0]] = Math.max(W[f[0]], f[1]);
            H[f[0]] = Math.max(H[f[0]], f[2]);
        }
        for (int i = 0; i < 49; i++) {
            if (i == 4 || i == 5 || i == 25) {
                continue;
            }
            int n = 1, m = 0;
            for (int[] p : PATCHED) {
                if (p[0] == i) {
                    n = p[1];
                    m = p[2];
                }
            }
            res("i" + (i + 1), png(W[i] > 0 ? W[i] : 32, H[i] > 0 ? H[i] : 32, colour(i, false), n,
                    colour(i, true), m), 0);
        }
        res("d.png", png(320, 240, colour(1, false), 1, 0, 0), -1);
    }

    /**
     * An indexed PNG of one colour c. With n > 1 its PLTE holds n entries and is followed by a
     * chunk "paLt" whose data starts with n entries of colour a and their CRC, so that
     * GameScreen.loadImage's copy of 3n + 4 bytes from 53 + 3n over offset 41 gives a valid PLTE.
     * m > 0: loadImage may copy 3m + 4 bytes from 53 + 3m on other levels; the file is laid out
     * (with forced CRC bytes) so that this copy gives a valid PNG too.
     */
    static byte[] png(int w, int h, int c, int n, int a, int m) throws IOException {
        int d = 3 * (m - n), x = 53 + 3 * n, s = 53 + 3 * m, len = n == 1 ? 0 : 3 * n + 4 + (m > n ? d + Math.max(d, 8) : 0);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        byte[] pal = new byte[Math.max(3 * n, len)];
        for (int i = 0; i < pal.length; i++) {
            pal[i] = (byte) ((i % 3 == 0 ? c >> 16 : i % 3 == 1 ? c >> 8 : c) & 255);
        }
        chunk(o, "PLTE", Arrays.copyOf(pal, 3 * n));
        if (n > 1) {
            for (int i = 0; i < pal.length; i++) {
                pal[i] = (byte) ((i % 3 == 0 ? a >> 16 : i % 3 == 1 ? a >> 8 : a) & 255);
            }
            chunk(o, "paLt", Arrays.copyOf(pal, len));
            byte[] f = o.toByteArray();
            if (m > 0 && m < n) {
                // The copy starts inside the PLTE: the PLTE's CRC must stay right.
                force(f, s + 3 * m, plte(f, s, 3 * m), reg(-1, f, 37, 3 * m + 8));
            }
            putInt(f, x + 3 * n, ~plte(f, x, 3 * n));
            if (m > n) {
                // The copy starts inside paLt and covers the PLTE's CRC and paLt's header: put
                // them there, and keep paLt's CRC right when the copy reaches its data.
                putInt(f, s + 3 * n, ~plte(f, s, 3 * n));
                System.arraycopy(f, 45 + 3 * n, f, s + 3 * n + 4, 8);
                if (d > 8) {
                    force(f, s + 3 * n + d, reg(-1, f, s + 3 * n + 8, d - 8), reg(-1, f, 49 + 3 * n, d - 4));
                }
            }
            putInt(f, x + len, ~reg(-1, f, 49 + 3 * n, len + 4));
            o.reset();
            o.writeBytes(f);
        }
        byte[] rows = new byte[(w + 1) * h];
        Deflater z = new Deflater(9);
        z.setInput(rows);
        z.finish();
        byte[] buf = new byte[rows.length + 64];
        chunk(o, "IDAT", Arrays.copyOf(buf, z.deflate(buf)));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] b = new byte[data.length + 12];
        putInt(b, 0, data.length);
        System.arraycopy(type.getBytes(), 0, b, 4, 4);
        System.arraycopy(data, 0, b, 8, data.length);
        putInt(b, data.length + 8, ~reg(-1, b, 4, data.length + 4));
        o.writeBytes(b);
    }

    /** The CRC-32 register after c has taken n bytes of b from off. */
    static int reg(int c, byte[] b, int off, int n) {
        for (int i = off; i < off + n; i++) {
            c = CRC[(c ^ b[i]) & 255] ^ (c >>> 8);
        }
        return c;
    }

    /** The CRC-32 register after "PLTE" and n bytes of b from off. */
    static int plte(byte[] b, int off, int n) {
        return reg(reg(-1, "PLTE".getBytes(), 0, 4), b, off, n);
    }

    /** Writes at b[p..p+4) the bytes that take the CRC-32 register from c to t. */
    static void force(byte[] b, int p, int c, int t) {
        int[] k = new int[4];
        for (int i = 3; i >= 0; i--) {
            while (CRC[k[i]] >>> 24 != t >>> 24) {
                k[i]++;
            }
            t = (t ^ CRC[k[i]]) << 8;
        }
        for (int i = 0; i < 4; i++) {
            b[p + i] = (byte) (c ^ k[i]);
            c = CRC[k[i]] ^ (c >>> 8);
        }
    }

    static void putInt(byte[] b, int p, int v) {
        for (int i = 0; i < 4; i++) {
            b[p + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    // ---------------------------------------------------------------- fonts

    /**
     * Font strips /i5 (font 4, 10 px), /i6 (font 5, 14 px) and /i26 (font 25, 7 px: digits and
     * glyph 10, which stands for every other glyph) with their width tables /fs, /fb and /fss, one
     * signed byte per glyph. drawGlyph shows glyph i by clipping the strip at the sum of the
     * widths before it. Font 5 (titles, the chosen menu entry) has capitals, font 4 small letters.
     */
    static void fonts() throws IOException {
        font(4, "fs", 10, new Font("DejaVu Sans", Font.PLAIN, 9), 8, GLYPHS, false);
        font(5, "fb", 14, new Font("DejaVu Sans", Font.BOLD, 11), 12, GLYPHS, true);
        font(25, "fss", 7, new Font("DejaVu Sans", Font.PLAIN, 8), 7, "0123456789/", false);
    }

    static void font(int img, String table, int h, Font font, int base, String glyphs, boolean caps) throws IOException {
        BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setFont(font);
        byte[] widths = new byte[GLYPHS.length()];
        String[] shown = new String[widths.length];
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            char ch = glyphs.charAt(Math.min(i, glyphs.length() - 1));
            shown[i] = caps && ch != '\u00df' && ch != '\u00aa' ? ("" + ch).toUpperCase() : "" + ch;
            widths[i] = (byte) g.getFontMetrics().stringWidth(shown[i]);
            x += i < glyphs.length() ? widths[i] : 0;
        }
        im = new BufferedImage(x, h, BufferedImage.TYPE_INT_ARGB);
        g = im.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        x = 0;
        for (int i = 0; i < glyphs.length(); i++) {
            g.setClip(x, 0, widths[i], h);
            g.drawString(shown[i], x, base);
            x += widths[i];
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        res("i" + (img + 1), o.toByteArray(), 0);
        res(table, widths, 0);
    }

    // ---------------------------------------------------------------- sounds (/m)

    /**
     * The sound bank read by GameScreen.loadSounds: short n, n ints, then the sounds. Sound k is
     * the bytes [off[k], off[k + 1]) counted from the end of the table (loadSounds adds bufPos,
     * which is then just past the table), so n offsets bound n - 1 sounds. 0-4 are MIDI music
     * (menu, briefing, level won, level lost, game won), 5-20 WAV effects.
     */
    static void sounds() throws Exception {
        // Music 0-4: {MIDI note (0 = rest), length in 16ths at 120 bpm, ...}.
        int[][] music = {
            {60, 2, 64, 2, 67, 2, 72, 2, 71, 2, 67, 2, 64, 2, 62, 2, 60, 2, 64, 2, 67, 2, 69, 2, 67, 4, 0, 4},
            {57, 4, 60, 4, 64, 4, 62, 4, 57, 4, 60, 4, 59, 8},
            {60, 2, 64, 2, 67, 2, 72, 6, 67, 2, 72, 8},
            {67, 4, 63, 4, 60, 4, 55, 12},
            {60, 2, 60, 2, 60, 2, 64, 6, 62, 2, 64, 2, 67, 12}};
        // Effects 5-20: {start Hz, end Hz, milliseconds, noise 0/1}.
        int[][] fx = {{880, 880, 80, 0}, {660, 440, 120, 0}, {200, 80, 200, 1}, {440, 440, 100, 0},
            {300, 100, 90, 1}, {1000, 1000, 60, 0}, {600, 300, 80, 1}, {1200, 1200, 50, 0},
            {500, 700, 100, 0}, {700, 500, 100, 0}, {150, 60, 250, 1}, {800, 1000, 120, 0},
            {300, 900, 150, 0}, {400, 400, 150, 1}, {900, 300, 150, 0}, {500, 500, 200, 0}};
        List<byte[]> sounds = new ArrayList<>();
        for (int[] notes : music) {
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track t = seq.createTrack();
            int tick = 0;
            for (int i = 0; i < notes.length; i += 2) {
                if (notes[i] > 0) {
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 96), tick));
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), tick + notes[i + 1]));
                }
                tick += notes[i + 1];
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            MidiSystem.write(seq, 0, o);
            sounds.add(o.toByteArray());
        }
        java.util.Random random = new java.util.Random(1);
        for (int[] e : fx) {
            byte[] pcm = new byte[e[2] * 8];
            double phase = 0;
            for (int i = 0; i < pcm.length; i++) {
                phase += (e[0] + (e[1] - e[0]) * i / (double) pcm.length) / 8000;
                double v = e[3] == 1 ? random.nextDouble() * 2 - 1 : (phase % 1 < 0.5 ? 1 : -1);
                pcm[i] = (byte) (128 + v * 90 * (1 - i / (double) pcm.length));
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm),
                    new AudioFormat(8000, 8, 1, false, false), pcm.length), AudioFileFormat.Type.WAVE, o);
            sounds.add(o.toByteArray());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, sounds.size() + 1);
        int off = 0;
        le32(o, off);
        for (byte[] s : sounds) {
            le32(o, off += s.length);
        }
        for (byte[] s : sounds) {
            o.write(s);
        }
        res("m", o.toByteArray(), 0);
    }

    // ---------------------------------------------------------------- texts

    /**
     * /texts.bin from tools/texts/0.txt .. 4.txt (English, French, German, Spanish, Italian; lines
     * "id text", "\n" and "\r" written as backslash escapes): short N; int size[5]; then per
     * language N x (short length, cp1252 bytes). Texts may only use the fonts' glyphs.
     */
    static void texts() throws IOException {
        List<List<byte[]>> blocks = new ArrayList<>();
        int n = 0;
        for (int b = 0; b < 5; b++) {
            Path p = Path.of("tools/texts/" + b + ".txt");
            if (!Files.exists(p)) {
                System.out.println("missing " + p + ": /texts.bin not written");
                return;
            }
            List<byte[]> block = new ArrayList<>();
            for (String line : Files.readAllLines(p)) {
                if (line.isBlank()) {
                    continue;
                }
                int sp = line.indexOf(' ');
                int id = Integer.parseInt((sp < 0 ? line : line.substring(0, sp)).trim());
                String text = sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n").replace("\\r", "\r");
                while (block.size() <= id) {
                    block.add(null);
                }
                block.set(id, text.getBytes("windows-1252"));
                for (char ch : text.toCharArray()) {
                    if (" \n\r".indexOf(ch) < 0 && GLYPHS.indexOf(ch) < 0 && GLYPHS.indexOf(Character.toLowerCase(ch)) < 0
                            || ch > 'Z' && Character.isUpperCase(ch)) {
                        System.out.println("no glyph: " + p + " id " + id + " '" + ch + "'");
                    }
                }
            }
            n = Math.max(n, block.size());
            blocks.add(block);
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        le16(head, n);
        for (List<byte[]> block : blocks) {
            int start = body.size();
            for (int id = 0; id < n; id++) {
                byte[] t = id < block.size() && block.get(id) != null ? block.get(id) : new byte[0];
                if (t.length == 0 && id > 0) {
                    System.out.println("empty text " + id + " in block " + blocks.indexOf(block));
                }
                le16(body, t.length);
                body.write(t);
            }
            le32(head, body.size() - start);
        }
        head.write(body.toByteArray());
        res("texts.bin", head.toByteArray(), 4);
    }

    // ---------------------------------------------------------------- levels

    /**
     * Level files "/l" + n, as GameWorld reads them: a 40 x 24 tile map, then one section per
     * state the level is played in. Every level starts with three units walking to a trigger
     * whose script shows a message and ends the stage; a door (type 7) of variant v leads on
     * (GameScreen.enterSection(v)): 0 gallery (state 1), 1 grid (2), 2 aiming (3), 3 tuning (5),
     * 4 squad (0), 6 timed (4). A section without a door wins the level when its script ends.
     */
    static void levels() throws IOException {
        int[][] plan = {{0, -1}, {0, 0, 1, -1}, {0, 1, 2, -1}, {3, 6, 4, -1}, {0, 3}, {0, 2, 3, -1}, {3, 4, 0, -1}};
        // Each level's first line in tools/texts: levels 0 and 6 have five, the others three, and
        // 161 is the message box's prompt.
        int[] firstLine = {141, 146, 149, 152, 155, 158, 162};
        for (int level = 0; level < 7; level++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            le16(o, 40);
            le16(o, 24);
            for (int i = 0; i < 2 * 40 * 24; i++) {
                o.write(i < 40 * 24 || i % 40 != 20 || i / 40 % 24 < 12 ? 0 : 1);
            }
            int[] p = plan[level];
            o.write(p.length / 2);
            for (int i = 0; i < p.length; i += 2) {
                section(o, p[i], p[i + 1], firstLine[level] + (i == 0 ? 0 : 1));
            }
            res("l" + level, o.toByteArray(), 0);
        }
    }

    /** A section in state: its actors (a door of variant door, or none when door < 0) and one trigger. */
    static void section(ByteArrayOutputStream o, int state, int door, int text) {
        boolean squad = state == 0 || state == 3 || state == 4;
        int[][] actors = {{0, 0, 1, 12, 100, 150, 100, 2}, {0, 1, 1, 12, 80, 180, 100, 2}, {0, 2, 1, 12, 120, 190, 100, 2},
            {state == 3 ? 13 : 2, 0, state == 3 ? 17 : 5, state == 3 ? 16 : 14, 420, 160, 60, 6},
            {state == 3 ? 13 : 2, 4, state == 3 ? 17 : 5, state == 3 ? 16 : 14, 460, 260, 60, 6},
            {14, 0, 19, 17, 300, 320, 1, 4}, {7, door, 6, 15, 600, 300, 1, 4}, {14, 1, 19, 17, 300, 160, 1, 2},
            {14, 2, 19, 17, 460, 360, 1, 0}};
        int count = !squad ? 1 : door < 0 ? 6 : 7;
        if (state == 0) {
            // The squad map also holds a vehicle (variant 1) in line with the first enemy, and a
            // gun (variant 2) that a unit below it aims at the second one.
            System.arraycopy(actors, 7, actors, count, 2);
            count += 2;
        }
        if (state == 3) {
            // The aiming mode: one unit (variant 3) at the bottom, out of the triggers' reach, and
            // three enemies (type 13) in its view, clear of the top layer's column at x 320-335;
            // then the door, if any.
            actors = new int[][] {{0, 3, 1, 12, 300, 360, 100, 0}, {13, 0, 17, 16, 200, 260, 60, 4},
                {13, 0, 17, 16, 300, 225, 60, 4}, {13, 0, 17, 16, 420, 250, 60, 4}, actors[6]};
            count = door < 0 ? 4 : 5;
        }
        o.write(state);
        o.write(count);
        for (int i = 0; i < count; i++) {
            int[] a = actors[i];
            o.write(a[0]);
            o.write(a[1]);
            o.write(a[2]);
            o.write(a[3]);
            le16(o, a[4]);
            le16(o, a[5]);
            le16(o, a[6]);
            o.write(a[7]);
            o.write(1);
        }
        if (!squad) {
            o.write(0);
            return;
        }
        // Trigger 0 at (260, 160): a message (text 83 on level 0, which unlocks key 0); its
        // result 1 pays a bonus for a move ordered within 200 frames after it. Trigger 1 at
        // (560, 300) ends the stage: the unit that sets it off walks the path, a message shows
        // with its portrait, the object (slot 5) breaks, an effect plays.
        int[][][] triggers = {
            {{260, 160, 0, 1, 15}, {260, 160}, {4, 1111, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 2, 255, 0, text < 144 ? 83 : text, 0, 0, 0, 0, 0, 0}},
            {{560, 300, 1, 0, 40}, {560, 300, 580, 320}, {0, 1, 255, 0, 0, 0, 0, 0, 0, 1, 0},
                {2, 2, 255, 0, text + 1, 0, 0, 0, 0, 0, 0}, {5, 20, 5, 0, 0, 0, 0, 0, 0, 0, 0}, {9, 21, 0, 0, 0, 0, 0, 0, 0, 1, 0}}};
        o.write(triggers.length);
        for (int[][] t : triggers) {
            le16(o, t[0][0]);
            le16(o, t[0][1]);
            o.write(t[0][2]);
            o.write(t[0][3]);
            le16(o, t[0][4]);
            o.write(t[1].length / 2);
            for (int v : t[1]) {
                le16(o, v);
            }
            o.write(t.length - 2);
            for (int c = 2; c < t.length; c++) {
                for (int v : t[c]) {
                    le16(o, v);
                }
            }
        }
    }

    // ---------------------------------------------------------------- checks and helpers

    /**
     * Applies loadImage's palette copies with GameScreen's own tables for every level, and
     * checks that each result decodes and that all its chunk CRCs hold.
     */
    static void checkPatches() throws IOException {
        String src = Files.readString(Path.of("src/main/java/GameScreen.java"));
        int[][] t = new int[6][];
        String[] names = {"paletteOffsetA", "paletteSizeA", "paletteOffsetB", "paletteSizeB", "paletteOffsetC", "paletteSizeC"};
        for (int i = 0; i < 6; i++) {
            Matcher mt = Pattern.compile(names[i] + " = \\{([^}]*)\\}").matcher(src);
            mt.find();
            t[i] = Arrays.stream(mt.group(1).split(",")).mapToInt(v -> Integer.parseInt(v.trim())).toArray();
        }
        for (int img : new int[] {3, 29, 10, 30, 7, 49}) {
            StringBuilder out = new StringBuilder("image " + img + ":");
            for (int level = 0; level < 7; level++) {
                byte[] f = Files.readAllBytes(Path.of(OUT + "i" + ((img == 49 ? 8 : img) + 1)));
                f = Arrays.copyOfRange(f, 4, f.length);
                int g = img == 7 ? 4 : img == 10 || img == 30 ? 2 : 0;
                int off = img == 49 ? 128 : t[g][level], size = img == 49 ? 25 : t[g + 1][level];
                if (off != 0) {
                    System.arraycopy(f, off, f, 41, size * 3 + 4);
                }
                for (int p = 8; p < f.length; ) {
                    int l = ((f[p] & 255) << 24) | ((f[p + 1] & 255) << 16) | ((f[p + 2] & 255) << 8) | (f[p + 3] & 255);
                    int c = ((f[p + 8 + l] & 255) << 24) | ((f[p + 9 + l] & 255) << 16) | ((f[p + 10 + l] & 255) << 8) | (f[p + 11 + l] & 255);
                    if (c != ~reg(-1, f, p + 4, l + 4)) {
                        throw new IOException("bad CRC: image " + img + " level " + level + " at " + p);
                    }
                    p += l + 12;
                }
                BufferedImage b = ImageIO.read(new ByteArrayInputStream(f));
                out.append(String.format(" %06x", b.getRGB(0, 0) & 0xFFFFFF));
            }
            System.out.println(out);
        }
    }

    /** Writes OUT + name: with prefix >= 0 the file starts with (length + prefix) as a 4-byte LE int. */
    static void res(String name, byte[] data, int prefix) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (prefix >= 0) {
            le32(o, data.length + prefix);
        }
        o.write(data);
        Files.write(Path.of(OUT + name), o.toByteArray());
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >> 16);
    }
}
