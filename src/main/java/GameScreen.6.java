import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int requestedState = -1;
    public static GameWorld world = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean[] flags = new boolean[28];
    public static int levelIndex = 1;
    public static byte difficulty = 2;
    public static ByteArrayInputStream[] soundStreams = null;
    public static Player[] players = null;
    private static int[] state_counter = new int[1];
    /**
     * The five eDATA tables are parallel, with seven entries each indexed by the same value.
     */
    public static final short[] INDEX_OF_SIZES_OF_eDATA = {0, 0, 132, 0, 132, 0, 130};
    public static final short[] eDATA_SIZES = {0, 0, 129, 0, 129, 0, 73};
    public static final short[] eDATA_DEF_OFFSET = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] eDATA_DEF_OFFSET_lens = {0, 0, 0, 52, 0, 52, 52};
    public static final byte[] INDEX_OF_eDATA_OFFSETS = {0, 0, 0, 3, 0, 0, 3};
    public static int keyState = 0;
    public static int keyState2 = 0;
    public static boolean paused = false;
    public static short activeItem = 0;
    public static Actor selectedActor;
    public static boolean[] camera_move_up;
    public static short[] col_to_x;
    public static short[] row_to_y;
    public static byte subState = 0;
    public static byte menuIndex = 0;
    public static Image bufferImage;
    public static Image overlayImage;
    public static final byte[] buffer = new byte[1001];
    public static InputStream inputStream = null;
    public static byte[] rawData = null;
    public static int[] offsets = null;
    public static boolean initialized;
    public static byte state = 0;
    public static int stepError = 0;
    public static int stepX;
    public static int stepY;
    public static int destX;
    public static int destY;
    public static int lineDeltaY = 0;
    public static int lineDeltaX = 0;
    public static short cursorSpeed = 4;
    private static int timer;
    /**
     * Eight unit steps, clockwise from up, with y growing downward. The table is indexed by an
     * actor's direction.
     */
    public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    public static int stage;
    public static boolean[] isValidItemChoice = new boolean[3];
    public static boolean[] key_pressed = new boolean[7];
    public static Image[] images = new Image[50];
    public static byte[] tileData = null;
    public static short[] tileIndices = null;
    public static short select = -1;
    public static int actorCount;
    public static byte currentActor = -1;
    public static int selectableCount = 0;
    private static int waitCounter = 0;
    public static Actor pointer;
    public static int[] rowOffsets = null;
    public static Actor cursor;
    public static Actor hudPanel;
    public static Actor infoActor;
    public static int frameDelay = 0;
    public static short[] counts = new short[6];
    public static short[] spentCounts = new short[6];
    public static int pushStep = 0;
    public static byte pointerFrame = 9;
    public static int totalTime;

    private static final void drawHud(Graphics graphics) {
        // The screen is 320 by 240: the playfield takes the top 195 rows and the HUD the 45 below.
        // States 1 and 2 draw the bar directly; the other states go through the popup and the
        // actor info.
        if (state != 0 && state != 3 && state != 4) {
            if (state == 1 || state == 2) {
                // flags[10] requests a full redraw of the bar and is cleared once the bar is
                // drawn.
                if (flags[10]) {
                    hudPanel.sprite.frame = state == 2 ? 1 : 0;
                    graphics.setClip(0, 195, 320, 45);
                    graphics.setColor(0);
                    graphics.fillRect(0, 195, 320, 45);
                    hudPanel.setPosition(cameraX, 195);
                    hudPanel.sprite.paint(graphics, hudPanel.sprite.offset);
                    flags[10] = false;
                }
                if (isValidItemChoice[0]) {
                    Actor.drawIconAt(graphics, (byte) 0, (short) 17, (short) 216, (short) 92, (short) 7);
                    isValidItemChoice[0] = false;
                    hudPanel.sprite.frame = 2;
                    hudPanel.setPosition(cameraX, 195);
                    hudPanel.sprite.paint(graphics, hudPanel.sprite.offset);
                }
                hudPanel.sprite.frame = 3;
                hudPanel.setPosition(cameraX, 195);
                hudPanel.sprite.paint(graphics, hudPanel.sprite.offset);
                // The number is centred on a module of frame 2 of resource 18, at its x offset
                // plus half its width. It shows counts[0] less spentCounts[0].
                drawText(graphics, new StringBuffer().append(counts[0] - spentCounts[0]).append("").toString(), ((Controller.moduleOffsetX[18][2][0] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][0]] >> 1)), 195 + Controller.moduleOffsetY[18][2][0], (byte) 4, 4, 20);
                if (state == 2) {
                    drawText(graphics, new StringBuffer().append(counts[4]).append("").toString(), ((Controller.moduleOffsetX[18][2][1] & 255) + (Controller.moduleWidth[18][Controller.frameModules[18][2][1]] >> 1)), 195 + Controller.moduleOffsetY[18][2][1], (byte) 4, 4, 20);
                }
                if (GameWorld.actors[0] != null && state == 2 && GameWorld.actors[0].shieldTimer > 0) {
                    drawOverlay(graphics);
                }
            }
            return;
        }
        if (drawPopup(graphics)) {
            return;
        }
        if (select < 0) {
            Actor cha = GameWorld.actors[currentActor];
            // Shaking, flashing, stage 7, or a missing or dead actor forces a full redraw every
            // frame.
            if (Actor.shakeTimer > 0 || Actor.flashTimer > 0 || stage == 7 || cha == null || cha.hitPoints <= 0) {
                flags[12] = true;
                flags[11] = true;
            }
            graphics.setClip(0, 195, 320, 45);
            if (flags[19]) {
                flags[11] = true;
            }
            if (flags[11] || flags[10] || state == 4) {
                graphics.setColor(0);
                if (cha != null) {
                    if (state == 3) {
                        Actor.drawInfoAlt(graphics);
                    } else {
                        Actor.drawInfo(graphics);
                    }
                }
                flags[10] = false;
                flags[11] = false;
            } else if (flags[9] && state != 4) {
                Actor.drawAlert(graphics);
                flags[9] = false;
            }
            if (cha != null) {
                if (cha.shieldTimer > 0) {
                    drawOverlay(graphics);
                }
                byte index = 0;
                if (state != 3) {
                    if (state == 0 || state == 4 || flags[19]) {
                        hudPanel.sprite.setFrame(6 + cha.role, 0);
                        if (state != 4) {
                            while (index < 3) {
                                if (isValidItemChoice[index]) {
                                    Actor.drawIcon(graphics, index);
                                    isValidItemChoice[index] = false;
                                }
                                index = (byte) (index + 1);
                            }
                        }
                    }
                } else {
                    hudPanel.sprite.frame = hudPanel.frameCount + 1;
                    if (isValidItemChoice[0]) {
                        Actor.drawIconAt(graphics, (byte) 0, (short) 119, (short) 214, (short) 121, (short) 8);
                    }
                    cha.updateAnimation();
                }
                // The clip is widened back to the whole screen before the panel is painted at
                // cameraY + 195.
                graphics.setClip(0, 0, 320, 240);
                hudPanel.setPosition(cameraX, (cameraY + 240) - 45);
                hudPanel.sprite.paint(graphics, 0);
                return;
            }
        }
    }

    private static final void drawOverlay(Graphics graphics) {
        // The overlay is clipped to the playfield so it cannot cover the HUD. Anchor 20 is TOP |
        // LEFT.
        graphics.setClip(0, 0, 320, 195);
        graphics.drawImage(overlayImage, 0, 0, 20);
    }

    // Keeps the cursor within one screen of the current actor.
    private static final void keepCursorNearActor() {
        int oldX = cursor.sprite.x;
        int oldY = cursor.sprite.y;
        short anchorX = (short) (Controller.frameAnchorX[cursor.typeId][Controller.animFrames[cursor.typeId][cursor.sprite.frame][0]] & 255);
        short anchorY = (short) (Controller.frameAnchorY[cursor.typeId][Controller.animFrames[cursor.typeId][cursor.sprite.frame][0]] & 255);
        short width = Controller.frameWidth[cursor.typeId][Controller.animFrames[cursor.typeId][cursor.sprite.frame][0]];
        short height = Controller.frameHeight[cursor.typeId][Controller.animFrames[cursor.typeId][cursor.sprite.frame][0]];
        short actorLeft = (short) (GameWorld.actors[currentActor].sprite.x - (Controller.frameAnchorX[GameWorld.actors[currentActor].typeId][Controller.animFrames[GameWorld.actors[currentActor].typeId][GameWorld.actors[currentActor].sprite.frame][0]] & 255));
        short actorTop = (short) (GameWorld.actors[currentActor].sprite.y - (Controller.frameAnchorY[GameWorld.actors[currentActor].typeId][Controller.animFrames[GameWorld.actors[currentActor].typeId][GameWorld.actors[currentActor].sprite.frame][0]] & 255));
        short actorRight = (short) (actorLeft + Controller.frameWidth[GameWorld.actors[currentActor].typeId][Controller.animFrames[GameWorld.actors[currentActor].typeId][GameWorld.actors[currentActor].sprite.frame][0]]);
        short actorBottom = (short) (actorTop + Controller.frameHeight[GameWorld.actors[currentActor].typeId][Controller.animFrames[GameWorld.actors[currentActor].typeId][GameWorld.actors[currentActor].sprite.frame][0]]);
        // Keeps the span from the actor's far edge to the cursor's far edge within 320. Example:
        // actorRight 500, cursor width 16, anchor 8 and cursor x 150 give 358. x then becomes 500
        // + 16 - 8 - 320 = 188, making the span exactly 320.
        if (actorRight - cursor.sprite.x + width - anchorX > 320) {
            cursor.sprite.x = (actorRight + width) - anchorX - 320;
        } else if (cursor.sprite.x - actorLeft + width - anchorX > 320) {
            cursor.sprite.x = ((actorLeft - width) + anchorX) + 320;
        }
        // The same rule applies vertically against the 195-pixel playfield, where 240 - 45 is that
        // height.
        if (actorBottom - cursor.sprite.y + height - anchorY > 195) {
            cursor.sprite.y = ((actorBottom + height) - anchorY) - 240 + 45;
        } else if (cursor.sprite.y - actorTop + height - anchorY > 195) {
            cursor.sprite.y = ((actorTop - height) + anchorY) + 240 - 45;
        }
        // Any correction sets paused.
        if (oldX != cursor.sprite.x || oldY != cursor.sprite.y) {
            paused = true;
        }
    }

    private static final void updateCamera() {
        int end_x = 0;
        int end_y = 0;
        Actor cha = GameWorld.actors[currentActor];
        if (state == 0 || state == 3 || state == 4) {
            if (cha == null) {
                return;
            }
            int x = cha.sprite.x;
            int y = cha.sprite.y;
            if (cha.role == 3) {
                end_x = x - 160;
                if (end_x < 0) {
                    end_x = 0;
                }
                if (end_x > GameWorld.mapWidth) {
                    end_x = GameWorld.mapWidth;
                }
                end_y = y - 97;
                if (end_y <= 0) {
                    end_y = 0;
                } else if (end_y >= GameWorld.mapHeight) {
                    end_y = GameWorld.mapHeight;
                }
            } else if (!flags[8]) {
                if (select >= 0) {
                    return;
                }
                int x2 = cursor.sprite.x;
                int y2 = cursor.sprite.y;
                // Moves halfway from the actor toward the cursor so both stay in view. For
                // example, actor 100 and cursor 151 give 126.
                if (x2 > x) {
                    x = x2 - ((x2 - x) >> 1);
                } else {
                    x -= (x - x2) >> 1;
                }
                if (y2 > y) {
                    y = y2 - ((y2 - y) >> 1);
                } else {
                    y -= (y - y2) >> 1;
                }
                if (cha.role == 1 && flags[19]) {
                    x = cursor.sprite.x;
                    y = cursor.sprite.y;
                }
                // 160 is half the screen width and 97 is half the 195-pixel playfield, so this
                // point lands at the centre of the view.
                end_x = x - 160;
                end_y = y - 97;
                // The cursor is pulled within one screen of the actor only after the camera target
                // has been taken from its current position.
                if (!(cha.role == 1 && flags[20])) {
                    keepCursorNearActor();
                }
                if (flags[20]) {
                    flags[19] = true;
                }
                // mapWidth and mapHeight act as the largest camera offsets.
                if (end_x < 0) {
                    end_x = 0;
                } else if (end_x > GameWorld.mapWidth) {
                    end_x = GameWorld.mapWidth;
                }
                if (end_y <= 0) {
                    end_y = 0;
                } else if (end_y >= GameWorld.mapHeight) {
                    end_y = GameWorld.mapHeight;
                }
            } else {
                // destX and destY also serve as the column and row of the 3 by 3 grid in
                // handleCursorKeys; both uses share these fields.
                int distanceY = Math.abs(cameraY - destY);
                int distanceX = Math.abs(cameraX - destX);
                // Once the camera is within 20 pixels of the destination on both axes, flags[8] is
                // cleared and the camera stays where it is.
                if (distanceY < 20 && distanceX < 20) {
                    flags[8] = false;
                    return;
                }
                // Scrolls the camera up to 20 steps along a line towards the destination.
                int count = 20;
                int end_x_distance_from_camera_x = cameraX;
                int end_y_distance_from_camera_y = cameraY;
                // Line stepping along the longer axis. The error term and steps persist in
                // stepError, stepX and stepY, so each call continues the same line. It moves at
                // most 20 pixels on the major axis per call, and the result is not clamped to the
                // map.
                if (lineDeltaX > lineDeltaY) {
                    while (end_x_distance_from_camera_x != destX && count > 0) {
                        if (stepError >= 0) {
                            end_y_distance_from_camera_y += stepY;
                            stepError -= lineDeltaX;
                        }
                        end_x_distance_from_camera_x += stepX;
                        stepError += lineDeltaY;
                        count--;
                    }
                } else {
                    while (end_y_distance_from_camera_y != destY && count > 0) {
                        if (stepError >= 0) {
                            end_x_distance_from_camera_x += stepX;
                            stepError -= lineDeltaY;
                        }
                        end_y_distance_from_camera_y += stepY;
                        stepError += lineDeltaX;
                        count--;
                    }
                }
                end_x = end_x_distance_from_camera_x;
                end_y = end_y_distance_from_camera_y;
            }
        } else {
            if (state != 1) {
                return;
            }
            end_x = cursor.sprite.x - 160;
            if (end_x < 0) {
                end_x = 0;
            }
            if (end_x > GameWorld.mapWidth) {
                end_x = GameWorld.mapWidth;
            }
            // In state 1 the camera follows the cursor horizontally and stays at the top.
            end_y = 0;
        }
        cameraX = end_x;
        cameraY = end_y;
    }

    private static final void accelerateCursor() {
        // Speed rises by 4 per call up to 84, and moveCursor steps (speed >> 2) + 1 pixels, so 2
        // to 22 pixels. This runs before the move, so starting from 4 the first step is already 3
        // pixels.
        if (cursorSpeed < 81) {
            cursorSpeed += 4;
        }
    }

    public static final boolean adjustTarget(boolean avoidActor, int dir_x, int dir_y) {
        int f4 = GameWorld.actors[currentActor].sprite.x - cameraX;
        int f5 = GameWorld.actors[currentActor].sprite.y - cameraY;
        if (avoidActor) {
            // A target outside the 320 by 195 playfield returns false, and moveCursor then undoes
            // the move.
            if (cursor.targetX >= 0 && cursor.targetY >= 0 && cursor.targetX <= 320 && cursor.targetY <= 195) {
                int dx = f4 - cursor.targetX;
                int dy = f5 - cursor.targetY;
                // Pushes the target away when it is too close to the current actor.
                if (dx * dx + dy * dy < 3047) {
                    if (dir_x != 0) {
                        if (cursor.targetY < f5) {
                            cursor.targetY = cursor.targetY - 8;
                        } else {
                            cursor.targetY = cursor.targetY + 8;
                        }
                    } else {
                        int frame = GameWorld.actors[currentActor].sprite.frame;
                        if (frame != 6 && frame != 0) {
                            pushStep = 11;
                        } else {
                            pushStep = 8;
                        }
                        if (cursor.targetX < f4) {
                            cursor.targetX = cursor.targetX - pushStep;
                        } else {
                            cursor.targetX = cursor.targetX + pushStep;
                        }
                    }
                }
                return true;
            }
            return false;
        }
        // Without avoidance the target is clamped into 0..319 and 0..194, and the call always
        // succeeds.
        if (cursor.targetX < 0) {
            cursor.targetX = 0;
        }
        if (cursor.targetY < 0) {
            cursor.targetY = 0;
        }
        if (cursor.targetX >= 320) {
            cursor.targetX = 319;
        }
        if (cursor.targetY >= 195) {
            cursor.targetY = 194;
        }
        return true;
    }

    private static final int angleToDirection(int i) {
        switch (i) {
            case 45:
                return 4;
            case 65:
                return 3;
            case 80:
                return 2;
            case 90:
                return 1;
            case 100:
                return 7;
            case 115:
                return 6;
            case 135:
                return 5;
            default:
                return 0;
        }
    }

    public static final void moveCursor(int dx, int dy) {
        Actor cha = GameWorld.actors[currentActor];
        if (state == 3) {
            cursor.targetX += dx;
            cursor.targetY += dy;
            if (!adjustTarget(true, dx, dy)) {
                cursor.targetX -= dx;
                cursor.targetY -= dy;
            }
            updatePointer();
            return;
        }
        Actor target = null;
        boolean rotate = cha != null && cha.actorType == 12 && cha.typeId != 11;
        flags[14] = true;
        int rotx = dx > 0 ? (cursorSpeed >> 2) + 1 : dx == 0 ? 0 : (-(cursorSpeed >> 2)) - 1;
        int roty = dy > 0 ? (cursorSpeed >> 2) + 1 : dy == 0 ? 0 : (-(cursorSpeed >> 2)) - 1;
        if (rotate) {
            // For a rotating actor, vertical keys change the target's radius, with down shrinking
            // it. Horizontal keys turn it by 5, with right lowering the angle. The cursor itself
            // is then placed from radius and angle.
            target = GameWorld.actors[cha.targetIndex];
            target.moveVars[0] -= roty;
            if (dx == 0) {
                rotx = 0;
            } else if (dx > 0) {
                rotx = -5;
            } else {
                rotx = 5;
            }
            target.turnAngle += rotx;
        } else {
            cursor.sprite.x += rotx;
            cursor.sprite.y += roty;
        }
        if (state != 4 && state != 0) {
            if (state == 1) {
                // In state 1 the cursor stays within 21..mapWidth + 299 horizontally and 41..154
                // vertically. Values below the lower bounds are set one above them.
                if (cursor.sprite.x >= GameWorld.mapWidth + 320 - 20) {
                    cursor.sprite.x = ((GameWorld.mapWidth + 320) - 20) - 1;
                }
                if (cursor.sprite.y >= 155) {
                    cursor.sprite.y = 154;
                }
                if (cursor.sprite.x < 20) {
                    cursor.sprite.x = 21;
                }
                if (cursor.sprite.y < 40) {
                    cursor.sprite.y = 41;
                    return;
                }
            } else if (state == 2) {
                // In state 2 the cursor stays inside the playfield, 1..319 by 1..194.
                if (cursor.sprite.x >= 320) {
                    cursor.sprite.x = 319;
                }
                if (cursor.sprite.y >= 195) {
                    cursor.sprite.y = 194;
                }
                if (cursor.sprite.x < 0) {
                    cursor.sprite.x = 1;
                }
                if (cursor.sprite.y < 0) {
                    cursor.sprite.y = 1;
                }
            }
        } else {
            if (rotate) {
                // A radius or angle change is undone when it leaves 60..148 or 40..140. Values
                // that start inside those ranges therefore stay inside. The check runs only in
                // states 0 and 4.
                if (target.moveVars[0] < 60 || target.moveVars[0] > 148) {
                    target.moveVars[0] += roty;
                }
                if (target.turnAngle < 40 || target.turnAngle > 140) {
                    target.turnAngle -= rotx;
                }
                // Places the cursor on a circle around the target, using scaled sine and cosine.
                cursor.sprite.x = target.sprite.x + cosScaled(target.turnAngle) * target.moveVars[0] / 10000000;
                cursor.sprite.y = target.sprite.y - sinScaled(target.turnAngle) * target.moveVars[0] / 10000000;
                // Angles above 90 are mirrored around 90 before snapping, so both halves snap the
                // same way. angleToDirection maps only 45, 65, 80, 90, 100, 115 and 135; anything
                // else becomes 0.
                int t = target.turnAngle <= 90 ? snapAngle(target.turnAngle) : 180 - snapAngle(180 - target.turnAngle);
                target.sprite.setFrame(angleToDirection(t), target.sprite.rotation);
                target.sprite.frames_dirty = true;
            }
            updateTargetInfo();
            if (!flags[19]) {
                keepCursorNearActor();
            }
            // Actors whose type is not 1 are turned to face the cursor.
            if (cha.actorType != 1) {
                cursor.actorType = 1;
                cha.direction = Actor.computeDirection(cursor.sprite.x - cha.sprite.x, cursor.sprite.y - cha.sprite.y, false);
                return;
            }
        }
    }

    public static final void updatePointer() {
        if (flags[16]) {
            pointer.sprite.setFrame(pointerFrame, 0);
            return;
        }
        byte character_index = (byte) GameWorld.actors[currentActor].typeId;
        short frameIndex = Controller.animFrames[character_index][GameWorld.actors[currentActor].sprite.frame][0];
        int halfWidth = (Controller.moduleWidth[character_index][Controller.frameModules[character_index][frameIndex][0]] & 255) >> 1;
        int halfHeight = (Controller.moduleHeight[character_index][Controller.frameModules[character_index][frameIndex][0]] & 255) >> 1;
        // Centres the pointer on the first module of the actor's current frame: position minus
        // anchor, plus module offset, plus half the module size.
        int cx = GameWorld.actors[currentActor].sprite.x + -(Controller.frameAnchorX[character_index][frameIndex] & 255) + (Controller.moduleOffsetX[character_index][frameIndex][0] & 255) + halfWidth;
        int cy = GameWorld.actors[currentActor].sprite.y + -(Controller.frameAnchorY[character_index][frameIndex] & 255) + (Controller.moduleOffsetY[character_index][frameIndex][0] & 255) + halfHeight;
        pointer.setPosition(cx, cy);
        byte direction = Actor.computeDirection(cursor.sprite.x - cx, cursor.sprite.y - cy, false);
        // Pointer frames are direction + 1, and setFrame runs only when the direction changes.
        if (pointer.sprite.frame != direction + 1) {
            pointer.sprite.setFrame(direction + 1, 0);
        }
    }

    public static final void selectActor(short index) {
        int tries = 0;
        clearSelection();
        if (index < 0) {
            do {
                // Steps to the next slot, wrapping at selectableCount and skipping empty slots and
                // typeId 11. The tries bound ends the loop after selectableCount + 1 steps even if
                // no slot qualifies, leaving currentActor wherever it stopped.
                if (currentActor == selectableCount - 1) {
                    currentActor = 0;
                } else {
                    currentActor++;
                }
                tries++;
            } while ((GameWorld.actors[currentActor] == null || GameWorld.actors[currentActor].typeId == 11) && tries <= selectableCount);
        } else {
            // Non-negative indices are used as given, without checks.
            currentActor = (byte) index;
        }
        flags[11] = true;
        Actor.shakeTimer = 0;
        // flags[19] and flags[20] survive only while actor 1 is selected.
        if (currentActor != 1) {
            flags[19] = false;
            flags[20] = false;
        }
    }

    public static final void resetCursor() {
        if (GameWorld.actors[currentActor] == null) {
            return;
        }
        if (GameWorld.actors[currentActor].role != 3) {
            // Puts the cursor 16 pixels from the actor in its facing direction; direction 2 at
            // (100, 50) gives (116, 50). A role 3 actor leaves the cursor where it is.
            cursor.setPosition(GameWorld.actors[currentActor].sprite.x + (directionOffsets[GameWorld.actors[currentActor].direction][0] << 4), GameWorld.actors[currentActor].sprite.y + (directionOffsets[GameWorld.actors[currentActor].direction][1] << 4));
        }
        updateTargetInfo();
        // Group 2 actors with role 3 are hidden while a role 2 actor is current, and shown
        // otherwise.
        if (GameWorld.actors[currentActor].role == 2) {
            for (int i = 0; i < actorCount; i++) {
                if (GameWorld.actors[i] != null && GameWorld.actors[i].group == 2 && GameWorld.actors[i].role == 3) {
                    GameWorld.actors[i].sprite.visible = false;
                }
            }
        } else {
            for (int i2 = 0; i2 < actorCount; i2++) {
                if (GameWorld.actors[i2] != null && GameWorld.actors[i2].group == 2 && GameWorld.actors[i2].role == 3) {
                    GameWorld.actors[i2].sprite.visible = true;
                }
            }
        }
        if (GameWorld.actors[currentActor].role != 3) {
            flags[14] = true;
            cursor.sprite.setFrame(0, 0);
        } else {
            cursor.sprite.setFrame(11, 0);
        }
        setupLineStep(cursor.sprite.x, cursor.sprite.y);
    }

    private static final void handleCursorKeys() {
        flags[14] = false;
        if (state == 1) {
            // Each mask combines two key bits, so either key works. The chain gives right priority
            // over left, up and down, and only one axis moves per frame.
            if ((keyState & 8208) != 0) {
                accelerateCursor();
                moveCursor(1, 0);
            } else if ((keyState & 2056) != 0) {
                accelerateCursor();
                moveCursor(-1, 0);
            } else if ((keyState & 514) != 0) {
                accelerateCursor();
                moveCursor(0, -1);
            } else if ((keyState & 32772) != 0) {
                accelerateCursor();
                moveCursor(0, 1);
            }
        } else if ((keyState2 & 8208) != 0) {
            if (destX < 2) {
                destX++;
                cursor.targetIndex++;
            }
        } else if ((keyState2 & 2056) != 0) {
            if (destX > 0) {
                destX--;
                cursor.targetIndex--;
            }
        } else if ((keyState2 & 514) != 0) {
            if (destY > 0) {
                destY--;
                cursor.targetIndex -= 3;
            }
        } else if ((keyState2 & 32772) != 0 && destY < 2) {
            destY++;
            cursor.targetIndex += 3;
        }
        // Fire toggles the menu in state 1. Elsewhere it needs actor 0 present with its cooldown
        // at 0.
        if ((keyState2 & 4097) != 0) {
            if (state == 1) {
                showMenu(!flags[21]);
            } else if (GameWorld.actors[0] != null && GameWorld.actors[0].cooldown == 0) {
                key_pressed[1] = true;
                playTrack(9, false);
            }
        }
        if (state == 2) {
            // The cursor sits 16 pixels above the grid point.
            cursor.setPosition(col_to_x[destX], row_to_y[destY] - 16);
        }
    }
}
