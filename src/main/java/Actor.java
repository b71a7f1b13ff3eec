import javax.microedition.lcdui.Graphics;

/**
 * A thing in the game: a unit, an enemy, an effect, a UI element or a script command. Its picture
 * is the Controller in sprite.
 */
public class Actor {
    public static byte aimTimer = -1;
    public static byte aimStep = 0;
    public static byte driveTimer = -10;
    public static short[] ammo = new short[3];
    public static short[] grenades = new short[3];
    public static short[] defaultOrbs0 = {30, 10, 10};
    public static short[] defaultOrbs1 = {5, 3, 3};
    public static short driveCharges = 4;
    public static short remoteCharges = 4;
    public static byte[] selectedWeapon = new byte[3];
    public static final int weaponCount = 2;
    public static byte lastWeapon = 0;
    public static int targetUnit = -1;
    public static int actionDelay = 0;
    public static int linkState = -1;
    public static int actionX;
    public static int actionY;
    public static short[] cooldowns;
    public static byte[] slotStates;
    public static short[] slotValues;
    public static int shakeTimer;
    public static int flashTimer;
    public static int lifeTimer;
    public static int kameoStyle;
    public static int numOrbs;
    public static int kameoDifficulty;
    public static int orbDuration;
    public static int staffX;
    public static boolean[] orbUsed = new boolean[3];
    public static boolean advanceFlag;

    public Controller sprite;
    public int type;
    public int typeId;
    public int variant;
    public byte state;
    public byte status;
    public byte direction;
    public int directionBase;
    public short slotIndex = -1;
    public int targetIndex = -1;
    public int linkedIndex = -1;
    public int linkIndex = -1;
    public short health;
    public short maxHealth;
    public byte lives;
    public boolean expired;
    public boolean waiting;
    public long waitStart;
    public boolean active = true;
    public int cooldown;
    public int actorIndex;
    public int id;
    public boolean scripted;
    public boolean locked;
    public boolean attached;
    public boolean hidden;
    public boolean visible = true;
    public short[] pathX;
    public short[] pathY;
    public short pathLength;
    public int pathStep;
    public short[] commandData;
    public short[] moveVars;
    public int turnAngle;
    public int targetX;
    public int targetY;
    public int shieldTimer;
    public int frameCount;
    public int delay;
    public int lifetime;
    public int speedIndex;
    public boolean extra;
    public byte image;
    /** state while the dying animation plays. */
    private static final byte DYING = 3;
    /** Where the level placed it. */
    public int startX;
    public int startY;
    /** Where a walk ends. */
    private int moveX;
    private int moveY;
    /** Pixels walked a frame. */
    private static final int SPEED = 2;

    /** A script command: only commandData is used. */
    public Actor() {
    }

    public Actor(int type, int variant, int set, int animation, byte image, int x, int y) {
        this.type = type;
        this.variant = variant;
        this.typeId = set;
        this.image = image;
        GameScreen.loadImage(image);
        sprite = new Controller(0);
        sprite.configure(set);
        sprite.image = image;
        sprite.setFrame(animation, 0);
        setPosition(x, y);
    }

    public void setPosition(int x, int y) {
        sprite.x = x;
        sprite.y = y;
        updatePosition();
    }

    public void updatePosition() {
        sprite.depth = sprite.y;
    }

    public int getCoordinate(boolean xAxis) {
        return xAxis ? sprite.x : sprite.y;
    }

    public void draw(Graphics g) {
        if (sprite != null)
            sprite.draw(g, 0);
    }

    public void release(boolean images) {
        if (images && sprite != null)
            GameScreen.images[sprite.image] = null;
        sprite = null;
    }

    /**
     * The direction 0..7 (0 up, clockwise, y growing downward, as GameScreen.directionOffsets) that
     * points along dx, dy; 0 when both are 0.
     */
    public static byte directionOf(int dx, int dy, boolean fourWay) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax > 2 * ay) {
            return (byte) (dx > 0 ? 2 : 6);
        }
        if (ay > 2 * ax || fourWay) {
            return (byte) (dy > 0 ? 4 : 0);
        }
        if (dx > 0) {
            return (byte) (dy > 0 ? 3 : 1);
        }
        return (byte) (dy > 0 ? 5 : 7);
    }

    /**
     * The HUD under the playfield for the current unit: its health bar, then the stock of the
     * selected weapon (ammunition / grenades) and the treatment charges.
     */
    public static void drawInfo(Graphics g) {
        Actor unit = GameWorld.actors[GameScreen.playerIndex];
        g.setClip(0, 195, 320, 45);
        g.setColor(0x000000);
        g.fillRect(0, 195, 320, 45);
        if (unit != null) {
            drawBar(g, 50, 204, 100, unit.health, unit.maxHealth);
            drawAlert(g);
        }
    }

    /** The HUD of the aiming mode: the unit's health only. */
    public static void drawInfoAlt(Graphics g) {
        Actor unit = GameWorld.actors[GameScreen.playerIndex];
        g.setClip(0, 195, 320, 45);
        g.setColor(0x000000);
        g.fillRect(0, 195, 320, 45);
        drawBar(g, 50, 204, 100, unit.health, unit.maxHealth);
    }

    /** After an order: the stocks again. */
    public static void drawAlert(Graphics g) {
        int w = selectedWeapon[GameScreen.playerIndex];
        g.setColor(0x000000);
        g.fillRect(50, 216, 200, 12);
        GameScreen.drawText(g, ammo[w] + " / " + grenades[w] + "  + " + remoteCharges, 50, 216, (byte) 4, 4, 0);
        g.setClip(0, 195, 320, 45);
    }

    /** The item icon 0..2 of the HUD, at the right. */
    public static void drawIcon(Graphics g, byte icon) {
        g.setColor(GameScreen.hasKeys[icon] ? 0xe0c040 : 0x404040);
        g.fillRect(250 + icon * 22, 204, 18, 18);
    }

    /** A gauge of w x h at x, y: the share of the targets done, or of actor 0's health. */
    public static void drawIconAt(Graphics g, byte icon, short x, short y, short w, short h) {
        Actor a = GameWorld.actors[0];
        if (GameScreen.screenState == 1 || a == null) {
            drawBar(g, x, y, w, GameScreen.cursorIndex2, 30);
        } else {
            drawBar(g, x, y, w, a.health, a.maxHealth);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int value, int max) {
        g.setColor(0x303030);
        g.fillRect(x, y, w, 7);
        g.setColor(0x40c040);
        g.fillRect(x, y, max > 0 ? w * Math.max(0, value) / max : 0, 7);
    }

    /**
     * 0 stands, 1 walks, 2 acts: the animation is directionBase + 0, 8 or 16 + direction, where
     * the set has it.
     */
    public void setState(byte s) {
        state = s;
        int animation = directionBase + (s == 1 ? 8 : s == 2 ? 16 : 0) + direction;
        if (sprite != null && s <= 2 && animation < Controller.animFrames[typeId].length) {
            sprite.setFrame(animation, 0);
            sprite.looping = s != 2;
        }
    }

    /** One frame of the actor's behaviour in the state being played. */
    public void update() {
        if (GameScreen.screenState == 2) {
            updateGrid();
            return;
        }
        if (GameScreen.screenState == 3) {
            updateAiming();
            return;
        }
        updateSquad();
    }

    /**
     * A unit of the squad: dies once its health is gone (it stays where it fell, status 11, and
     * the level is lost when no unit is left); the current unit carries out the shot, the
     * grenade and the treatment that GameScreen ordered in the last frame (unlocked 1, 2, 5).
     */
    private void updateUnit() {
        if (health <= 0) {
            if (status != 11) {
                status = 11;
                state = 0;
                sprite.looping = false;
                GameScreen.deathCount++;
                GameScreen.showMessage(169);
                boolean alive = false;
                for (int i = 0; i < GameScreen.unitCount; i++) {
                    alive |= GameWorld.actors[i] != null && GameWorld.actors[i].isActive();
                }
                if (!alive && GameScreen.dialogIndex != 2) {
                    GameScreen.dialogIndex = 4;
                    GameScreen.actionTimer = 5;
                }
            }
            return;
        }
        if (GameWorld.actors[GameScreen.playerIndex] != this) {
            return;
        }
        Controller cursor = GameScreen.playerSprite.sprite;
        Actor target = GameScreen.playerSprite.linkedIndex < 0 ? null : GameWorld.actors[GameScreen.playerSprite.linkedIndex];
        if (GameScreen.unlocked[1]) {
            effect(5, 8, cursor.x, cursor.y);
            if (target != null && target.type != 0) {
                target.health -= lastWeapon == 0 ? 30 : 50;
            }
        }
        if (GameScreen.unlocked[2]) {
            effect(0, 4, cursor.x, cursor.y);
            GameScreen.playTrack(20, false);
            for (int i = 0; i < GameScreen.spriteCount; i++) {
                Actor a = GameWorld.actors[i];
                if (a != null && a.type != 0 && Math.abs(a.sprite.x - cursor.x) < 40 && Math.abs(a.sprite.y - 12 - cursor.y) < 40) {
                    a.health -= 60;
                }
            }
        }
        if (GameScreen.unlocked[5] && target != null && target.type == 0 && remoteCharges > 0) {
            remoteCharges--;
            target.health = target.maxHealth;
            GameScreen.flags[11] = true;
        }
    }

    /**
     * An enemy: once its health is gone it plays its dying animation and expires; else it turns
     * to the nearest unit within 140 pixels and fires at it every 30 frames.
     */
    private void updateEnemy() {
        if (health <= 0) {
            if (state != DYING) {
                state = DYING;
                sprite.setFrame(25, 0);
                sprite.looping = false;
            } else if (sprite.isDone()) {
                expired = true;
            }
            return;
        }
        Actor nearest = null;
        int best = 140 * 140;
        for (int i = 0; i < GameScreen.unitCount; i++) {
            Actor u = GameWorld.actors[i];
            if (u != null && u.isActive()) {
                int dx = u.sprite.x - sprite.x;
                int dy = u.sprite.y - sprite.y;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = u;
                }
            }
        }
        if (nearest != null && cooldown == 0 && state != 1) {
            direction = directionOf(nearest.sprite.x - sprite.x, nearest.sprite.y - sprite.y, false);
            setState((byte) 2);
            cooldown = 30;
            nearest.health -= 4;
            effect(22, 24, nearest.sprite.x, nearest.sprite.y - 12);
            GameScreen.playTrack(19, false);
            GameScreen.flags[11] = true;
        }
    }

    /** Starts a free effect sprite of GameScreen.sprites[first..last] at x, y. */
    static void effect(int first, int last, int x, int y) {
        for (int i = first; i <= last; i++) {
            Actor e = GameScreen.sprites[i];
            if (e != null && e.slotIndex < 0) {
                e.slotIndex = 255;
                e.setPosition(x, y);
                e.sprite.setFrame(e.sprite.animation, 0);
                e.sprite.scrollState = 0;
                e.sprite.looping = false;
                return;
            }
        }
    }

    /** The grid game (screenState 2): a target raised in its cell. */
    private void updateGrid() {
    }

    /** The aiming mode (screenState 3). */
    private void updateAiming() {
    }

    /** Squad play: walks towards the move target or along the script's path, counts down. */
    private void updateSquad() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (type == 0) {
            updateUnit();
        } else if (type == 2 || type == 13) {
            updateEnemy();
        }
        if (status == 11 || state == DYING) {
            sprite.update();
            return;
        }
        if (state == 1) {
            int dx = moveX - sprite.x;
            int dy = moveY - sprite.y;
            if (Math.abs(dx) <= SPEED && Math.abs(dy) <= SPEED) {
                setPosition(moveX, moveY);
                if (scripted && pathStep < pathLength - 1) {
                    pathStep++;
                    headTo(pathX[pathStep], pathY[pathStep]);
                } else {
                    setState((byte) 0);
                }
            } else {
                byte d = directionOf(dx, dy, false);
                if (d != direction) {
                    direction = d;
                    setState((byte) 1);
                }
                setPosition(sprite.x + Math.max(-SPEED, Math.min(SPEED, dx)),
                        sprite.y + Math.max(-SPEED, Math.min(SPEED, dy)));
            }
        } else if (state == 2 && sprite.isDone()) {
            setState((byte) 0);
        }
        sprite.update();
    }

    public void updateRunner() {
    }

    /** Dead but coming back: three seconds after it fell it stands again where it started. */
    public void updateWaiting() {
        if (System.currentTimeMillis() - waitStart > 3000) {
            lives--;
            reset();
        }
    }

    public void updateAnimation() {
        sprite.update();
    }

    /** Starts walking to x, y inside the world; false when the point lies outside it. */
    public boolean moveTo(int x, int y) {
        if (x < 0 || y < 0 || x >= GameWorld.maxScrollX + 320 || y >= GameWorld.maxScrollY + 195) {
            return false;
        }
        headTo(x, y);
        return true;
    }

    /** Turns towards x, y and walks there; update() goes on along pathX/pathY while scripted. */
    public void headTo(int x, int y) {
        moveX = x;
        moveY = y;
        direction = directionOf(x - sprite.x, y - sprite.y, false);
        setState((byte) 1);
    }

    public boolean hasArrived() {
        return state != 1;
    }

    public void anchorAt(int x, int y) {
    }

    /** Alive and on the map: it can be targeted. */
    public boolean isActive() {
        return health > 0 && status != 11 && !expired && !waiting;
    }

    /** A hurt actor's health bar over its head. */
    public void drawStatus(Graphics g) {
        if (health < maxHealth && isActive()) {
            drawBar(g, sprite.x - GameScreen.scrollX - 10, sprite.y - GameScreen.scrollY - 30, 20, health, maxHealth);
        }
    }

    /** An enemy taken off the map counts as a kill (bonus 0) and may pay a timed event. */
    public void onRemoved() {
        if (type != 0 && !waiting) {
            GameScreen.recordEvent((short) 0, (short) 50);
            GameScreen.checkTimedEvent((byte) 2, 400, (short) 193, true);
            GameScreen.checkTimedEvent((byte) 8, 400, (short) 193, true);
        }
    }

    /** Back to how the level placed it: where it started, whole, standing. */
    public void reset() {
        setPosition(startX, startY);
        health = maxHealth;
        expired = waiting = scripted = locked = attached = false;
        status = 0;
        active = true;
        cooldown = 0;
        pathLength = 0;
        setState((byte) 0);
    }

    public void cycleFrames(byte animation, byte last, byte speed) {
    }
}
