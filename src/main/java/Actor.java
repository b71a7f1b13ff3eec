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

    public static void drawInfo(Graphics g) {
    }

    public static void drawInfoAlt(Graphics g) {
    }

    public static void drawAlert(Graphics g) {
    }

    public static void drawIcon(Graphics g, byte icon) {
    }

    public static void drawIconAt(Graphics g, byte icon, short x, short y, short w, short h) {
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

    public void updateWaiting() {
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

    public boolean isActive() {
        return health > 0;
    }

    public void drawStatus(Graphics g) {
    }

    public void onRemoved() {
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
