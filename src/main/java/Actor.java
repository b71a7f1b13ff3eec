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
    public static short[] defaultAmmo = {30, 10, 10};
    public static short[] defaultGrenades = {5, 3, 3};
    public static short driveCharges = 4;
    public static short healCharges = 4;
    public static byte[] selectedWeapon = new byte[3];
    public static final int weaponCount = 3;
    public static byte lastWeapon = 0;
    public static int targetEnemy = -1;
    public static int attackCooldown = 0;
    public static int linkState = -1;
    public static int driveX;
    public static int driveY;
    public static short[] cooldowns;
    public static byte[] slotStates;
    public static short[] slotValues;
    public static int shakeTimer;
    public static int flashTimer;
    public static int killsLeft;
    public static int kameoStyle;
    public static int numOrbs;
    public static int kameoDifficulty;
    public static int orbDuration;
    public static int staffX;
    public static boolean[] orbUsed = new boolean[3];
    public static boolean advanceFlag;

    public Controller sprite;
    public int type;
    public int spriteSet;
    public int variant;
    public byte state;
    public byte status;
    public byte direction;
    public int directionBase;
    public short slotIndex = -1;
    public int targetIndex = -1;
    public int linkedIndex = -1;
    public int drivenSlot = -1;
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
    public boolean savedAtGun;
    public boolean headingToGun;
    public boolean hidden;
    public boolean visible = true;
    public short[] pathX;
    public short[] pathY;
    public short pathLength;
    public int pathStep;
    public short[] commandData;
    public short[] aimRadius;
    public int turnAngle;
    public int targetX;
    public int targetY;
    public int dimTimer;
    public int frameCount;
    public int delay;
    public int lifetime;
    public int speedX;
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
        this.spriteSet = set;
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
        updateDepth();
    }

    public void updateDepth() {
        sprite.depth = sprite.y;
    }

    public int getCoordinate(boolean xAxis) {
        return xAxis ? sprite.x : sprite.y;
    }

    public void draw(Graphics g) {
        if (sprite != null)
            sprite.draw(g, 0);
    }

    public void release(boolean dropImage) {
        if (dropImage && sprite != null)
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
     * selected weapon (ammunition / grenades) and the treatment charges; the time left in the
     * timed mission.
     */
    public static void drawInfo(Graphics g) {
        Actor unit = GameWorld.actors[GameScreen.playerIndex];
        g.setClip(0, 195, 320, 45);
        g.setColor(0x000000);
        g.fillRect(0, 195, 320, 45);
        if (unit != null) {
            drawBar(g, 50, 204, 100, unit.health, unit.maxHealth);
            drawStocks(g);
        }
        if (GameScreen.screenState == 4) {
            // The timed mission, redrawn every frame: the seconds left of its 1800 frames.
            GameScreen.drawText(g, String.valueOf(Math.max(0, (1800 - GameScreen.elapsedTime) / 20)), 250, 204, (byte) 4, Graphics.LEFT, 0);
        }
    }

    /** The HUD of the aiming mode: the unit's health only. */
    public static void drawAimingInfo(Graphics g) {
        Actor unit = GameWorld.actors[GameScreen.playerIndex];
        g.setClip(0, 195, 320, 45);
        g.setColor(0x000000);
        g.fillRect(0, 195, 320, 45);
        drawBar(g, 50, 204, 100, unit.health, unit.maxHealth);
    }

    /** After an order: the stocks again. */
    public static void drawStocks(Graphics g) {
        int weapon = selectedWeapon[GameScreen.playerIndex];
        g.setColor(0x000000);
        g.fillRect(50, 216, 200, 12);
        GameScreen.drawText(g, ammo[weapon] + " / " + grenades[weapon] + "  + " + healCharges, 50, 216, (byte) 4, Graphics.LEFT, 0);
        g.setClip(0, 195, 320, 45);
    }

    /** The item icon 0..2 of the HUD, at the right. */
    public static void drawIcon(Graphics g, byte icon) {
        g.setColor(GameScreen.pendingOrders[icon] ? 0xe0c040 : 0x404040);
        g.fillRect(250 + icon * 22, 204, 18, 18);
    }

    /** A gauge of w x h at x, y: the share of the targets done, or of actor 0's health. */
    public static void drawGauge(Graphics g, byte icon, short x, short y, short w, short h) {
        Actor a = GameWorld.actors[0];
        if (GameScreen.screenState == 1 || a == null) {
            drawBar(g, x, y, w, GameScreen.targetsDone, 30);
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
        if (sprite != null && s <= 2 && animation < Controller.animFrames[spriteSet].length) {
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
     * grenade, the close attack and the treatment that GameScreen ordered in the last frame
     * (actionTriggers 1, 2, 3, 5), runs the drive and the creeping up (driveTimer, aimTimer), and mans
     * the gun it was sent to (headingToGun). A vehicle it drove is let go once it has blown up.
     */
    private void updateUnit() {
        boolean current = GameWorld.actors[GameScreen.playerIndex] == this;
        if (drivenSlot >= 0 && (GameWorld.drivenActors[drivenSlot] == null || GameWorld.drivenActors[drivenSlot].expired)) {
            GameWorld.drivenActors[drivenSlot] = null;
            drivenSlot = -1;
        }
        if (current && driveTimer > -10) {
            drive();
        }
        if (health <= 0) {
            if (status != 11) {
                status = 11;
                state = 0;
                sprite.looping = false;
                GameScreen.deathCount++;
                GameScreen.showPopup(169);
                boolean alive = false;
                for (int i = 0; i < GameScreen.unitCount; i++) {
                    alive |= GameWorld.actors[i] != null && GameWorld.actors[i].isActive();
                }
                if (!alive && GameScreen.levelResult != 2) {
                    GameScreen.levelResult = 4;
                    GameScreen.resultCountdown = 5;
                }
            }
            return;
        }
        if (!current) {
            return;
        }
        Controller cursor = GameScreen.commandCursor.sprite;
        Actor target = GameScreen.commandCursor.linkedIndex < 0 ? null : GameWorld.actors[GameScreen.commandCursor.linkedIndex];
        if (savedAtGun) {
            // A game saved at the gun: back to it.
            savedAtGun = false;
            headingToGun = true;
            linkedIndex = targetIndex;
        }
        if (headingToGun && state == 0 && linkedIndex >= 0 && GameWorld.actors[linkedIndex] != null) {
            manGun(GameWorld.actors[linkedIndex]);
        }
        if (state == 12) {
            fireGun(target);
        }
        if (aimTimer > 0 && --aimTimer == 0) {
            // Crept up and held still long enough: the enemy goes down.
            Actor prey = GameScreen.commandCursor.targetIndex < 0 ? null : GameWorld.actors[GameScreen.commandCursor.targetIndex];
            if (prey != null && prey.isActive()) {
                prey.health = 0;
                effect(22, 24, prey.sprite.x, prey.sprite.y - 12);
            }
            aimTimer = -1;
            GameScreen.pendingOrders[0] = false;
        }
        if (GameScreen.actionTriggers[1]) {
            effect(5, 8, cursor.x, cursor.y);
            if (target != null && target.type != 0) {
                target.health -= lastWeapon == 0 ? 30 : 50;
            }
        }
        if (GameScreen.actionTriggers[2]) {
            blast(cursor.x, cursor.y, 12);
        }
        if (GameScreen.actionTriggers[3] && targetEnemy >= 0 && GameWorld.actors[targetEnemy] != null) {
            GameWorld.actors[targetEnemy].health -= 40;
            effect(22, 24, GameWorld.actors[targetEnemy].sprite.x, GameWorld.actors[targetEnemy].sprite.y - 12);
        }
        if (GameScreen.actionTriggers[5] && target != null && target.type == 0 && healCharges > 0) {
            healCharges--;
            target.health = target.maxHealth;
            GameScreen.flags[11] = true;
        }
    }

    /**
     * The unit stands below the gun and mans it (state 12, the gun in targetIndex): GameScreen's
     * lock-on cursor then circles the gun, aimRadius[0] pixels off at turnAngle degrees, and fire
     * lets go of it.
     */
    private void manGun(Actor gun) {
        headingToGun = false;
        state = 12;
        targetIndex = linkedIndex;
        if (gun.aimRadius == null) {
            gun.aimRadius = new short[] {100};
            gun.turnAngle = 90;
        }
        GameScreen.commandCursor.setPosition(gun.sprite.x, gun.sprite.y - gun.aimRadius[0]);
        GameScreen.commandCursor.sprite.setFrame(0, 0);
    }

    /**
     * At the gun: an enemy under the lock-on cursor is locked (status 2) once the gun is ready;
     * the frame after GameScreen saw the lock (actionTriggers[6]) the gun fires at it, 30 damage, and
     * takes GUN_RELOAD frames to be ready again.
     */
    private void fireGun(Actor target) {
        if (target == null || !target.isActive() || (target.type != 2 && target.type != 13)) {
            return;
        }
        if (GameScreen.actionTriggers[6] && target.status == 2) {
            target.status = 0;
            target.health -= 30;
            cooldown = GUN_RELOAD;
            effect(5, 8, target.sprite.x, target.sprite.y - 12);
            GameScreen.playTrack(6, false);
        } else if (cooldown == 0) {
            target.status = 2;
        }
    }

    private static final int GUN_RELOAD = 25;

    /**
     * A drive (cursor mode 5) lasts from 80 down to 0 and rests until -10. At its start the
     * vehicle at the point given (driveX, driveY) leaves the level's actors for
     * GameWorld.drivenActors, this unit's drivenSlot naming it, and sets off the way the unit
     * faces; its own update drives it.
     */
    private void drive() {
        if (driveTimer > 0 && drivenSlot < 0) {
            for (int i = 0; i < GameScreen.actorCount; i++) {
                Actor vehicle = GameWorld.actors[i];
                if (vehicle != null && vehicle.type == 14 && vehicle.variant == 1 && vehicle.isUnder(driveX, driveY)) {
                    for (int slot = 0; slot < GameWorld.drivenActors.length; slot++) {
                        if (GameWorld.drivenActors[slot] == null) {
                            GameWorld.drivenActors[slot] = vehicle;
                            GameWorld.drivenCount = Math.max(GameWorld.drivenCount, slot + 1);
                            GameWorld.actors[i] = null;
                            GameScreen.sortCountdown = 0;
                            drivenSlot = slot;
                            vehicle.direction = direction;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        driveTimer--;
    }

    /**
     * A driven vehicle: 3 pixels a frame until it meets an enemy or the drive is over, then it
     * blows up, 60 damage within 40 pixels.
     */
    private void driveVehicle() {
        boolean hit = driveTimer <= 0;
        for (int i = 0; i < GameScreen.actorCount && !hit; i++) {
            Actor a = GameWorld.actors[i];
            hit = a != null && (a.type == 2 || a.type == 13) && a.isActive()
                    && Math.abs(a.sprite.x - sprite.x) < 16 && Math.abs(a.sprite.y - sprite.y) < 16;
        }
        if (hit) {
            expired = true;
            blast(sprite.x, sprite.y, 0);
        } else {
            setPosition(sprite.x + 3 * GameScreen.directionOffsets[direction][0], sprite.y + 3 * GameScreen.directionOffsets[direction][1]);
        }
    }

    /**
     * An explosion at x, y: 60 damage to every actor but the units whose body (lift pixels above
     * its feet) lies within 40 pixels of it.
     */
    static void blast(int x, int y, int lift) {
        effect(0, 4, x, y);
        GameScreen.playTrack(20, false);
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && a.type != 0 && Math.abs(a.sprite.x - x) < 40 && Math.abs(a.sprite.y - lift - y) < 40) {
                a.health -= 60;
            }
        }
    }

    /**
     * An enemy: once its health is gone it plays its dying animation and expires; else it turns
     * to the nearest unit within 100 pixels and fires at it every 30 frames.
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
        int best = 100 * 100;
        for (int i = 0; i < GameScreen.unitCount; i++) {
            Actor unit = GameWorld.actors[i];
            if (unit != null && unit.isActive()) {
                int dx = unit.sprite.x - sprite.x;
                int dy = unit.sprite.y - sprite.y;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    nearest = unit;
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
                e.playOnce(e.sprite.animation);
                return;
            }
        }
    }

    /**
     * The grid game (screenState 2). Actor 0 stands for the player: GRID_HEALTH hits and it
     * expires, which loses the game (stepGridGame); its cooldown paces the strikes (handleInput
     * strikes, actionTriggers[1], only while it is 0) and its dimTimer dims the grid (drawHud). A
     * target (type 2) or special (type 5) that stepGridGame raised in its cell (slotIndex) is
     * updated once its delay of 20 is over, and stays up for its lifetime of 80 frames. Struck
     * (fire with the cursor on its cell): a target scores a hit (eventCounts[0]); a special counts
     * (eventCounts[4]) but bursts in the player's face and dims the view; both sink (animation 25,
     * frames 83-88, drawn narrow) and are done. Let go: a target drops; a special hits the player
     * (health, dim) and shows its act frame for a few frames (delay: drawn narrow) before it
     * drops. Done is expired: stepGridGame then counts it and frees the cell.
     */
    private void updateGrid() {
        Actor player = GameWorld.actors[0];
        if (type == 0) {
            if (maxHealth == 0) {
                health = maxHealth = GRID_HEALTH;
            }
            if (cooldown > 0) {
                cooldown--;
            }
            if (GameScreen.actionTriggers[1]) {
                cooldown = GRID_STRIKE_PAUSE;
            }
            if (dimTimer > 0) {
                dimTimer--;
            }
            expired = health <= 0;
            return;
        }
        sprite.update();
        if (sprite.animation == 25) {
            expired = sprite.isDone();
        } else if (GameScreen.actionTriggers[1] && slotIndex == GameScreen.endX + 3 * GameScreen.endY) {
            if (type == 5) {
                GameScreen.recordEvent((short) 4, (short) 100);
                hurt(player, 0, 20);
            } else {
                GameScreen.recordEvent((short) 0, (short) 50);
            }
            playOnce(25);
        } else if (--lifetime <= 0) {
            expired = true;
            if (type == 5) {
                setState((byte) 2);
                delay = 10;
                hurt(player, 1, 10);
            }
        }
    }

    /** Hits of the player's actor 0 that the grid game takes; frames a strike takes. */
    private static final int GRID_HEALTH = 3;
    private static final int GRID_STRIKE_PAUSE = 4;

    /** A special hurts the player (actor 0, if still there): damage off its health, dim frames. */
    private static void hurt(Actor player, int damage, int dim) {
        if (player != null) {
            player.health -= damage;
            player.dimTimer = dim;
            GameScreen.redrawIcons[0] = true;
            GameScreen.playTrack(19, false);
        }
    }

    /**
     * The aiming mode (screenState 3). The current unit (type 0, variant 3) holds its place and
     * fires at the aim point, which the arrows move over the playfield: GameScreen.commandCursor's
     * targetX/Y in screen coordinates, kept inside it and pushed away from the unit by
     * adjustTarget, with the crosshair drawn there. Fire hits the enemy under it. Enemies (type
     * 13) rise at their placing and fire at the unit; shot down they sink and expire, and
     * stepGame puts them back (reset) to rise again. Each one downed counts killsLeft (15 at the
     * start) down; at 0 the unit walks to the trigger, whose script ends the stage. With its
     * health gone the unit expires (stepGame keeps it, flags[16]) and the level is lost.
     */
    private void updateAiming() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (type == 0) {
            aimUnit();
        } else if (type == 13 || type == 2) {
            aimEnemy();
        } else {
            sprite.update();
        }
    }

    /** Enemy phases of the aiming mode in status: 0 placed, then rising, up, down. */
    private static final byte AIM_RISING = 1;
    private static final byte AIM_UP = 2;
    private static final byte AIM_DOWN = 3;

    /** The unit of the aiming mode; drawHud animates the current unit's sprite in this mode. */
    private void aimUnit() {
        if (health <= 0) {
            if (!expired) {
                expired = true;
                if (GameScreen.levelResult != 2) {
                    GameScreen.levelResult = 4;
                    GameScreen.resultCountdown = 5;
                    GameScreen.deathCount++;
                }
            }
            return;
        }
        if (state == 1) {
            // Walking to the trigger or along the script's path.
            updateSquad();
        }
        if (GameWorld.actors[GameScreen.playerIndex] != this) {
            return;
        }
        Actor aim = GameScreen.commandCursor;
        if (aim.state == 0) {
            // First frame of the section (commandCursor is new at each load): the aim point starts
            // ahead of the unit, and the HUD's health gauge is shown.
            aim.state = 1;
            aim.targetX = sprite.x - GameScreen.scrollX + 80;
            aim.targetY = sprite.y - GameScreen.scrollY - 40;
            GameScreen.adjustTarget(false, 0, 0);
            GameScreen.redrawIcons[0] = true;
        }
        int keys = GameScreen.scriptIndex < 0 ? GameScreen.keyState : 0;
        int dx = (keys & 0x2010) != 0 ? 1 : (keys & 0x808) != 0 ? -1 : 0;
        int dy = dx != 0 ? 0 : (keys & 0x8004) != 0 ? 1 : (keys & 0x202) != 0 ? -1 : 0;
        if (dx != 0 || dy != 0) {
            // The cursor's acceleration of the other modes: 2 to 22 pixels a frame.
            if (GameScreen.cursorSpeed < 81) {
                GameScreen.cursorSpeed += 4;
            }
            aim.targetX += dx * ((GameScreen.cursorSpeed >> 2) + 1);
            aim.targetY += dy * ((GameScreen.cursorSpeed >> 2) + 1);
            // Pushed away from the unit while on the playfield, then clamped into it.
            GameScreen.adjustTarget(true, dx, dy);
            GameScreen.adjustTarget(false, dx, dy);
        }
        aim.setPosition(GameScreen.scrollX + aim.targetX, GameScreen.scrollY + aim.targetY);
        if (state == 2 && (sprite.isDone() || cooldown == 0)) {
            setState((byte) 0);
        }
        if (state == 1 || GameScreen.scriptIndex >= 0) {
            return;
        }
        if (killsLeft <= 0) {
            for (int t = 0; t < GameScreen.triggerCount; t++) {
                if (GameWorld.scriptEndsStage[t] && !GameWorld.triggerFired[t]) {
                    headTo(GameWorld.triggerX[t], GameWorld.triggerY[t]);
                    break;
                }
            }
            return;
        }
        byte d = directionOf(aim.sprite.x - sprite.x, aim.sprite.y - sprite.y + 12, false);
        if (d != direction && state == 0) {
            direction = d;
            setState((byte) 0);
        }
        if ((keys & 0x1001) != 0 && cooldown == 0) {
            cooldown = 5;
            direction = d;
            setState((byte) 2);
            GameScreen.playTrack(6, false);
            effect(5, 8, aim.sprite.x, aim.sprite.y);
            Actor hit = aimedAt(aim.sprite.x, aim.sprite.y);
            if (hit != null) {
                hit.health -= 30;
            }
        }
    }

    /** The enemy whose body (20 x 28 above its feet) lies under the world point x, y, or null. */
    private static Actor aimedAt(int x, int y) {
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a != null && (a.type == 13 || a.type == 2) && a.isActive() && Math.abs(a.sprite.x - x) < 12
                    && Math.abs(a.sprite.y - 14 - y) < 16) {
                return a;
            }
        }
        return null;
    }

    /** An enemy of the aiming mode: rises (animation 24), fires at the unit, sinks (25) when shot. */
    private void aimEnemy() {
        sprite.update();
        if (health <= 0) {
            if (status != AIM_DOWN) {
                status = AIM_DOWN;
                playOnce(25);
                if (killsLeft > 0) {
                    killsLeft--;
                }
            } else if (sprite.isDone()) {
                expired = true;
            }
            return;
        }
        if (status == 0) {
            status = AIM_RISING;
            playOnce(24);
            cooldown = 40;
            return;
        }
        if (status == AIM_RISING) {
            if (sprite.isDone()) {
                status = AIM_UP;
                setState((byte) 0);
            }
            return;
        }
        if (state == 2 && sprite.isDone()) {
            setState((byte) 0);
        }
        Actor unit = GameWorld.actors[GameScreen.playerIndex];
        if (unit != null && unit.isActive() && cooldown == 0 && GameScreen.scriptIndex < 0 && killsLeft > 0) {
            direction = directionOf(unit.sprite.x - sprite.x, unit.sprite.y - sprite.y, false);
            setState((byte) 2);
            cooldown = 80;
            unit.health -= 2;
            effect(22, 24, unit.sprite.x, unit.sprite.y - 12);
            GameScreen.playTrack(19, false);
            GameScreen.flags[11] = true;
            GameScreen.redrawIcons[0] = true;
        }
    }

    /** Plays animation n once from its start. */
    private void playOnce(int n) {
        sprite.setFrame(n, 0);
        sprite.frameTicks = 0;
        sprite.looping = false;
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
        } else if (type == 14 && health <= 0) {
            expired = true;
        } else if (type == 14 && variant == 1 && GameWorld.actors[actorIndex] != this) {
            driveVehicle();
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

    /**
     * The shooting gallery (screenState 1). Actor 0 holds the gun: stepGame fires at the
     * crosshair (commandCursor, world coordinates) while flags[21] is on and actor 0's cooldown is
     * 0; here the cooldown runs out. A target (type 2) waits beyond its edge (speedX 0) until
     * mayEnter(), then crosses the world to the other edge, speedX pixels a frame; while it
     * is under way it counts into activeTargets (stepGame keeps last frame's count in
     * lastActiveTargets).
     * The shot of the frame (actionTriggers[1]) hits the first target under the crosshair: a hit
     * (eventCounts[0]) and its dying animation 25 (frames 83-88). Hit or gone off the far edge, the
     * target is done: it counts into targetsDone (30 done win) and expires.
     */
    public void updateRunner() {
        if (type != 2) {
            if (cooldown > 0) {
                cooldown--;
            }
            return;
        }
        if (speedX == 0) {
            if (!mayEnter()) {
                return;
            }
            speedX = RUNNER_SPEED + GameScreen.targetsDone / 10;
            speedX = sprite.x < 0 ? speedX : -speedX;
            direction = (byte) (speedX > 0 ? 2 : 6);
            setState((byte) 1);
            lifetime = 0;
        }
        lifetime++;
        GameScreen.activeTargets++;
        sprite.update();
        if (sprite.animation == 25) {
            expired = sprite.isDone();
        } else if (GameScreen.actionTriggers[1]
                && covers(GameScreen.commandCursor.sprite.x, GameScreen.commandCursor.sprite.y)) {
            GameScreen.actionTriggers[1] = false;
            GameScreen.recordEvent((short) 0, (short) 50);
            playOnce(25);
        } else {
            setPosition(sprite.x + speedX, sprite.y);
            expired = speedX > 0 ? sprite.x > GameWorld.maxScrollX + 320 + 15 : sprite.x < -15;
        }
        if (expired) {
            GameScreen.targetsDone++;
        }
    }

    /** At most RUNNERS under way, RUNNER_GAP frames apart, RUNNER_SPEED (+1 per 10 done) a frame. */
    private static final int RUNNERS = 3;
    private static final int RUNNER_GAP = 20;
    private static final int RUNNER_SPEED = 4;

    /**
     * A waiting target may set off when fewer than RUNNERS were under way last frame (lastActiveTargets,
     * 30 on the first frame), no target in a lower slot still waits, and every target under way
     * has been so for RUNNER_GAP frames.
     */
    private boolean mayEnter() {
        if (GameScreen.lastActiveTargets >= RUNNERS) {
            return false;
        }
        boolean before = true;
        for (int i = 0; i < GameScreen.actorCount; i++) {
            Actor a = GameWorld.actors[i];
            if (a == this) {
                before = false;
            } else if (a != null && a.type == 2 && (a.speedX == 0 ? before : a.lifetime < RUNNER_GAP)) {
                return false;
            }
        }
        return true;
    }

    /** The point x, y (world) lies on the frame shown. */
    private boolean covers(int x, int y) {
        int f = sprite.frameId;
        int left = sprite.x - (Controller.frameAnchorX[spriteSet][f] & 255);
        int top = sprite.y - (Controller.frameAnchorY[spriteSet][f] & 255);
        return x >= left && x < left + Controller.frameWidth[spriteSet][f]
                && y >= top && y < top + Controller.frameHeight[spriteSet][f];
    }

    /** Dead but coming back: three seconds after it fell it stands again where it started. */
    public void updateWaiting() {
        if (System.currentTimeMillis() - waitStart > 3000) {
            lives--;
            waiting = false;
            active = true;
            health = maxHealth;
            setPosition(startX, startY);
            reset();
        }
    }

    public void updateAnimation() {
        sprite.update();
    }

    /** Starts walking to x, y inside the world; false when it has fallen or the point is outside. */
    public boolean moveTo(int x, int y) {
        if (!isActive() || x < 0 || y < 0 || x >= GameWorld.maxScrollX + 320 || y >= GameWorld.maxScrollY + 195) {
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

    /** Sets up where it stands (the variant-1 unit's remote mode): it stays at x, y. */
    public void anchorAt(int x, int y) {
        setPosition(x, y);
        moveX = x;
        moveY = y;
        setState((byte) 0);
    }

    /** Alive and on the map: it can be targeted. */
    public boolean isActive() {
        return health > 0 && status != 11 && !expired && !waiting;
    }

    /** The point x, y (world; the command cursor) lies on its body, 12 pixels above its feet. */
    public boolean isUnder(int x, int y) {
        return Math.abs(sprite.x - x) < 12 && Math.abs(sprite.y - 12 - y) < 16;
    }

    /** A hurt actor's health bar over its head. */
    public void drawHealthBar(Graphics g) {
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

    /**
     * Back to standing, with no order, script or timer running, and whole again if it had fallen
     * (a type-13 enemy rises anew). What a load has just read stays: the place, the health of the
     * living, the lives and the wait of a fallen enemy that comes back.
     */
    public void reset() {
        if (health <= 0 && !waiting) {
            health = maxHealth;
        }
        expired = scripted = savedAtGun = headingToGun = false;
        status = 0;
        cooldown = 0;
        pathLength = 0;
        setState((byte) 0);
    }

    /**
     * Plays frames 0..last of animation over and over, each for speed ticks (the cursor's
     * lock-on): a call a frame moves it on one tick.
     */
    public void cycleFrames(byte animation, byte last, byte speed) {
        if (sprite.animation != animation) {
            sprite.setFrame(animation, 0);
            sprite.frameTicks = 0;
        } else if (++sprite.frameTicks >= speed) {
            sprite.setFrame(animation, sprite.frame >= last ? 0 : sprite.frame + 1);
            sprite.frameTicks = 0;
        }
    }
}
