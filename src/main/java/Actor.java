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

    public static byte directionOf(int dx, int dy, boolean fourWay) {
        return 0;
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

    public void setState(byte s) {
        state = s;
    }

    public void update() {
    }

    public void updateRunner() {
    }

    public void updateWaiting() {
    }

    public void updateAnimation() {
        sprite.update();
    }

    public boolean moveTo(int x, int y) {
        return false;
    }

    public void headTo(short x, short y) {
    }

    public boolean hasArrived() {
        return true;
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

    public void reset() {
    }

    public void cycleFrames(byte animation, byte last, byte speed) {
    }
}
