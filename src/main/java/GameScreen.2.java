import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  public static GameWorld stage = null;
  public static int scrollX = 0;
  public static int scrollY = 0;
  public static boolean[] flags = new boolean[28];
  public static int mode = 1;
  public static byte phase = 2;
  public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
  private static int[] tempCounter = new int[1];

  public static final short[] bufferSizeA = {0, 0, 132, 0, 132, 0, 130};
  public static final short[] bufferOffsetB = {0, 0, 440, 0, 440, 0, 272};
  public static final short[] bufferSizeB = {0, 0, 129, 0, 129, 0, 73};
  public static final short[] bufferOffsetC = {0, 0, 0, 209, 0, 209, 209};
  public static final byte[] bufferGroupB = {0, 0, 0, (byte)3, 0, 0, (byte)3};

  public static int keyStates = 0;
  public static int heldKeys = 0;
  public static int inputCooldown = 0;
  public static boolean paused = false;
  public static short currentAngle = 0;
  public static short[] columnX;
  private static byte menuCursor = 0;
  public static byte activeCount2 = 0;
  public static byte lastAction = 0;
  public static byte cursorIndex2 = 0;
  public static Image logoImage;

  /**
   * Entry 8 keeps the state to return to after a message.
   */
  public static final byte[] saveData = new byte[1001];
  public static InputStream resourceStream = null;
  public static byte[] dataBuffer = null;
  public static int[] mapList = null;
  public static boolean dataFlag;

  public static int hitCount2 = 0;
  public static byte screenState = 0;
  public static long startTime = 0L;
  public static long elapsedTime = 0L;

  public static int frameCounter = 0;
  public static int deltaX = 0;
  public static short defaultSpeed = 4;
  public static int[] keyRepeat = {-1, -1, -1, -1};
  // x and y offsets for the eight directions, clockwise from up
  public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

  public static int cooldownTimer = 0;
  public static int hitCount = 0;
  public static int ammoCount = 0;
  public static int columnCount = 0;

  public static boolean[] unlocked = new boolean[7];

  public static byte[] tileData = null;
  public static short[] enemyX = null;
  public static short[] enemyY = null;
  public static short bossX;
  /**
   * -1 means no script is running.
   */
  public static short selectedIndex = -1;
  public static int selectedItem = -1;
  public static int lastStep = -1;
  /**
   * 16 blacks out the screen between scripts; 6 leaves the open letterbox.
   */
  public static int barHeight = 16;
  public static int spriteCount;
  public static byte playerIndex = -1;
  private static int unitCount = 0;
  private static int activeCount = 0;
  private static byte dirtyFlag = 0;
  public static Actor[] sprites = new Actor[25];

  public static Actor[] effectSprites = null;
  public static int[] spawnTimes = null;
  public static int[] rowOffsets = null;
  public static Actor playerSprite;
  public static int currentSlot = -1;
  public static byte alarmState = 0;
  public static Actor speakerSprite;
  public static int progress = 0;
  public static int messageCounter = 0;
  public static int frameCounter2 = 0;
  public static int introStep = 0;
  public static short cursorX2 = 0;
  public static int gold;
  public static String messageText;
  public static String currentLine;
  public static int cursorRow = 0;
  public static int frameCount = 0;
  public static int savedRow = 0;
  public static byte dialogLines = 0;
  public static short actionTimer = -1;
  public static byte deathCount = 0;
  public static Graphics screenGraphics;
  public static int delayTimer;
  public static byte dialogIndex = 0;

  private static int panelHeight = 44;

  private static final void drawTitle(Graphics graphics) {
    if (frameCounter2 == 0) {
      drawHealth(graphics);
      graphics.setClip(0, 0, 320, 240);
      introStep = 0;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      graphics.fillRect(0, 195, 320, 45);
      drawBackground(graphics);
      speakerSprite.setPosition(scrollX + 0, scrollY + 178);
      speakerSprite.sprite.setFrame(cursorX2, 0);
      speakerSprite.draw(graphics);

      drawText(graphics, getText(60), 0, 230, (byte)4, 4, 320);
    }
    if (!flags[18]) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 60);
      drawText(graphics, getText(161), 0, 25, (byte)4, 3, 320);
    }
    if (frameCounter2 % 6 == 0 && flags[18]) {
      int count = messageCounter;
      drawTypewriterText(graphics, messageText, 194, 224);
      // introStep counts typewriter ticks where messageCounter did not move. Two of them end the
      // message in the check below.
      introStep += (count == messageCounter) ? 1 : 0;
    }
    frameCounter2++;
    if ((keyStates & 32) != 0) {
      // Skipping returns to the saved state. If a script is running it jumps to its last step
      // rather than ending the script here.
      screenState = saveData[8];
      if (selectedIndex >= 0) {
        selectedItem = GameWorld.scriptEndSteps[selectedIndex];
        return;
      }
      flags[11] = true;
      return;
    }
    if (((keyStates & 4097) != 0) && (!flags[18])) {
      // At -1 the next frame does neither the full redraw nor the typewriter tick (-1 % 6 is -1),
      // so the full redraw comes one frame later, with flags[18] set.
      frameCounter2 = -1;
      cursorRow = 60;
      frameCount = 194;
      messageCounter++;
      dialogLines--;
      flags[18] = true;
    }
    if (checkPause()) return;
    if (introStep >= 2 && flags[18]) {
      screenState = saveData[8];
      if (selectedIndex < 0) {
        flags[11] = true;
      }
    }
  }

  public static final void showMessage(int gold, short index) {
    playTrack(16, false);
    // The parameter hides the field, so the text id is stored through the class name.
    GameScreen.gold = gold;
    cursorX2 = index == (short)255 ? GameWorld.triggerActorIndex : index;
    // saveData[8] holds the state to go back to when the message closes. A message opened while
    // another is showing keeps the first saved state.
    if (screenState != 6) {
      saveData[8] = screenState;
    }
    screenState = 6;
    messageCounter = 0;
    frameCounter2 = 0;
    cooldownTimer = 0;
    hitCount = 0;
    messageText = wrapText(screenGraphics, getText(GameScreen.gold), 30, (byte)4, 257);
    currentLine = "";
    cursorRow = 60;
    frameCount = 194;
    savedRow = cursorRow;
    flags[18] = true;
  }

  /**
   * Ends the running script. It records its result, may start the defeat sequence, releases
   * scripted actors and resets the line step to the player, whose slot must hold an actor.
   */
  private static final void finishTurn() {
    GameWorld.lastScriptTime = startTime;
    // Per-script tables are read before selectedIndex is cleared below, so a script must be
    // running when this is called.
    GameWorld.lastScriptResult = GameWorld.scriptResults[selectedIndex];
    GameWorld.scriptActive = false;
    if (screenState == 4 && flags[20]) {
      flags[19] = true;
    }
    if (GameWorld.scriptEndsStage[selectedIndex]) {
      handleDefeat();
    }
    selectedIndex = -1;
    flags[11] = true;
    for (int i = 0; i < GameWorld.actors.length; i++) {
      Actor lf;
      if ((lf = GameWorld.actors[i]) != null) {
        lf.scripted = false;
      }
    }
    setupLineStep(GameWorld.actors[playerIndex].sprite.x, GameWorld.actors[playerIndex].sprite.y);
  }

  // Steps through the running script, or starts one when an actor comes close to an unused trigger
  private static final void updateSelection() {
    if (selectedIndex >= 0) {
      if (playerIndex == 1 && flags[19]) {
        flags[19] = false;
      }
      if ((keyStates & 32) != 0 && selectedItem < GameWorld.scriptEndSteps[selectedIndex]) {
        selectedItem = GameWorld.scriptEndSteps[selectedIndex];
        refreshView();
      }
      // Before the first step the bars close from 16 to 6, one unit per frame. Commands keyed 1111
      // run once, on the first of those frames.
      if (selectedItem == -1 && barHeight > 6) {
        if (barHeight == 16) {
          for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
            Actor lf;
            if ((lf = GameWorld.scriptCommands[selectedIndex][s]).commandData[1] == 1111) {
              applyAction(lf, false);
            }
          }
        }
        barHeight--;
        return;
      }
      if (selectedItem == GameWorld.scriptEndSteps[selectedIndex]) {
        if (barHeight < 16) {
          barHeight++;
          return;
        }
        // A skip lands on the end step without running the steps in between, so lastStep differs
        // and every command is replayed in final mode to leave actors where the script would. A
        // script that played to its end has already applied them and skips this.
        if (lastStep != selectedItem) {
          for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
            Actor lf;
            applyAction(lf = GameWorld.scriptCommands[selectedIndex][s], true);
          }
        }
        finishTurn();
        return;
      }
      selectedItem++;
      lastStep = selectedItem;
      for (short s = 0; s < GameWorld.scriptCommands[selectedIndex].length; s++) {
        Actor lf;
        if ((lf = GameWorld.scriptCommands[selectedIndex][s]).commandData[1] == selectedItem) {
          applyAction(lf, false);
        }
      }
      return;
    }
    if (bossX > 0 && startTime > 0L) {
      for (short s = 0; s < bossX; s++) {
        // The selectedIndex test stops a second trigger from starting in the same pass, because
        // the break below only leaves the actor loop. The lowest-numbered trigger in range wins.
        if (!GameWorld.triggerFired[s] && selectedIndex < 0) {
          for (short s1 = 0; s1 < unitCount; s1++) {
            Actor lf;
            // A squared distance under 3600 means within 60 pixels of the trigger point. Only
            // slots below unitCount are tested.
            if ((lf = GameWorld.actors[s1]) != null
                && (lf.sprite.x - GameWorld.triggerX[s]) * (lf.sprite.x - GameWorld.triggerX[s]) + (lf.sprite.y - GameWorld.triggerY[s])
                * (lf.sprite.y - GameWorld.triggerY[s]) < 3600) {
              selectedIndex = s;
              selectedItem = -1;
              lastStep = -2;
              barHeight = 16;
              if (screenState == 4) {
                flags[19] = false;
              }
              GameWorld.triggerFired[s] = true;
              GameWorld.triggerActorIndex = s1;
              break;
            }
          }
        }
      }
      return;
    }
  }

  private static final void drawTransition(Graphics graphics) {
    if (selectedIndex >= 0) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 320, 240);
      // Bar height is eight pixels per unit. At 6 the bars are 48 pixels each with a 144-pixel
      // clip between them. At 16 they are 128 pixels each, overlap, and black out the whole
      // 240-pixel screen.
      int i = 8 * (barHeight > 16 ? 32 - barHeight : barHeight);
      graphics.fillRect(0, 0, 320, i);
      graphics.fillRect(0, 240 - i, 320, i);
      drawBackground(graphics);
      drawText(graphics, getText(60), 0, 230, (byte)4, 4, 320);
      graphics.setClip(0, i, 320, 240 - (i << 1));
      return;
    }
    graphics.setClip(0, 0, 320, 195);
  }

  /**
   * 255 in script data stands for the actor that set the trigger off.
   */
  private static final int resolveIndex(int i) {
    if (i == 255) return GameWorld.triggerActorIndex;
    return i;
  }

  /**
   * z selects final mode, used when a script ends after a skip. Commands then set their end result
   * at once instead of starting movement, messages or effects.
   */
  private static final void applyAction(Actor lf, boolean z) {
    switch (lf.commandData[0]) {
      case 0: { //move to postion and animate
        Actor lf1;
        if ((lf1 = GameWorld.actors[resolveIndex(lf.commandData[2])]) != null) {
          if (z) {
            lf1.sprite.x = GameWorld.pathX[selectedIndex][lf.commandData[9]];
            lf1.sprite.y = GameWorld.pathY[selectedIndex][lf.commandData[9]];
            // Type 0 frames start at 0, 24 or 48 by variant. Other types use 0 as base.
            int i = lf1.type == 0
                ? (lf1.variant == 0
                ? 0
                : (lf1.variant == 1
                ? 24
                : (lf1.variant == 2
                ? 48
                : 0)))
                : 0;
            lf1.sprite.setFrame(0 + i, 0);
            return;
          }
          lf1.scripted = true;
          // The path covers commandData[8] to [9] inclusive, so 3 and 7 give five points. The
          // arrays are reused when already long enough.
          lf1.pathLength = (short)(lf.commandData[9] - lf.commandData[8] + 1);
          if (lf1.pathX == null || lf1.pathX.length < lf.commandData[9] - lf.commandData[8] + 1) {
            lf1.pathX = new short[lf.commandData[9] - lf.commandData[8] + 1];
            lf1.pathY = new short[lf.commandData[9] - lf.commandData[8] + 1];
          }
          for (short s = lf.commandData[8]; s <= lf.commandData[9]; s++) {
            lf1.pathX[s - lf.commandData[8]] = GameWorld.pathX[selectedIndex][s];
            lf1.pathY[s - lf.commandData[8]] = GameWorld.pathY[selectedIndex][s];
          }
          lf1.pathStep = 0;
          lf1.headTo(lf1.pathX[0], lf1.pathY[0]);
          return;
        }
        return;
      }
      case 1: { //face another actor
        Actor lf1 = GameWorld.actors[lf.commandData[2]];
        Actor lf2 = GameWorld.actors[lf.commandData[3]];
        if (lf1 == null || lf2 == null || z) return;
        lf1.scripted = true;
        lf1.scripted = true;
        byte a = Actor.directionTo(lf2.sprite.x - lf1.sprite.x, lf2.sprite.y - lf1.sprite.y, false);
        if (lf1.direction != a) {
          lf1.direction = a;
          lf1.sprite.setFrame(lf1.direction + lf1.directionBase, 0);
        }
        lf1.setState((byte)2);
        return;
      }
      case 2: //show message function
        if (!z) {
          showMessage((int)lf.commandData[4], lf.commandData[2]);
          // Once message 83 has been shown, flags[25] stays set and flags[26] follows it. Both
          // modes set the flags, so a skipped script leaves them as a played one would.
          if (lf.commandData[4] == 83) {
            flags[25] = true;
            flags[26] = true;
            return;
          }
          if (flags[25]) {
            flags[26] = true;
            return;
          }
          flags[26] = false;
          return;
        }
        if (lf.commandData[4] == 83) {
          flags[25] = true;
          flags[26] = true;
          return;
        }
        if (flags[25]) {
          flags[26] = true;
          return;
        }
        flags[26] = false;
        return;
      case 3: //no action
        return;
      case 4:
        setupLineStep(GameWorld.pathX[selectedIndex][lf.commandData[9]], GameWorld.pathY[selectedIndex][lf.commandData[9]]);
        return;
      case 5: {
        Actor lf1;
        if ((lf1 = GameWorld.actors[lf.commandData[2]]) != null) {
          if (lf1.type == 14 && lf1.variant == 0) {
            if (z) {
              lf1.expired = true;
              return;
            }
            lf1.scripted = true;
            lf1.sprite.setFrame(3, 0);
            lf1.sprite.animating = false;
            return;
          }
          return;
        }
        return;
      }
      case 6: { //freeze
        int h = resolveIndex(lf.commandData[2]);
        Actor lf1;
        if ((lf1 = GameWorld.actors[h]) != null) {
          // A frozen actor leaves its slot, so the update loop passes it by. Case 7 puts it back
          // only in the slot matching its actorIndex.
          GameWorld.frozenActors[GameWorld.frozenCount++] = lf1;
          GameWorld.actors[h] = null;
          dirtyFlag = 0;
          return;
        }
        return;
      }
      case 7: //unfreeze
        for (int i = 0; i < GameWorld.frozenCount; i++) {
          Actor lf1;
          if ((lf1 = GameWorld.frozenActors[i]) != null && lf1.actorIndex == lf.commandData[2]) {
            lf1.scripted = true;
            GameWorld.actors[lf.commandData[2]] = lf1;
            GameWorld.frozenActors[i] = null;
            return;
          }
        }
        return;
      case 8: { //move to postion and face direction
        Actor lf1;
        if ((lf1 = GameWorld.actors[resolveIndex(lf.commandData[2])]) != null) {
          lf1.sprite.x = GameWorld.pathX[selectedIndex][lf.commandData[9]];
          lf1.sprite.y = GameWorld.pathY[selectedIndex][lf.commandData[9]];
          int i = lf1.type == 0
              ? (lf1.variant == 0
              ? 0
              : (lf1.variant == 1
              ? 24
              : (lf1.variant == 2
              ? 48
              : 0)))
              : 0;
          // Masking keeps the direction inside the eight entries of directionOffsets.
          lf1.direction = (byte)(lf.commandData[10] & 7);
          lf1.sprite.setFrame(i + lf1.direction, 0);
          lf1.setState((byte)0);
          return;
        }
        return;
      }
      case 9: //spawn animation
        if (!z) {
          byte b1;
          // Slots 13 to 20 of sprites hold spawn effects, and a negative timer marks a free one.
          // With all eight busy, nothing is spawned.
          for (b1 = 13; b1 < 21 && sprites[b1].timer >= 0; b1++) {

          }
          if (b1 < 21) {
            sprites[b1].timer = 255;
            sprites[b1].setPosition(GameWorld.pathX[selectedIndex][lf.commandData[9]], GameWorld.pathY[selectedIndex][lf.commandData[9]]);
            sprites[b1].sprite.animationId = (short)SpriteData.animations[7][0][0];
            return;
          }
        }
        return;
      case 10: //select another unit function
        // 255 clears the selection instead of naming a unit.
        selectUnit(lf.commandData[2] == 255 ? (short)-1 : lf.commandData[2]);
        focusSelected();
        return;
      default:
        return;
    }
  }

  /**
   * Only a variant 3 player gets the four turrets.
   */
  private static final void initTurrets() {
    if (GameWorld.actors[playerIndex].variant != 3) return;
    effectSprites = new Actor[4];
    spawnTimes = new int[4];
    rowOffsets = new int[4];
    for (int i = 0; i < 4; i++) {
      effectSprites[i] = new Actor(8, 0, 9, 0, (byte)27, 0, 0);
    }
    // Turret positions are offsets from the player, x in spawnTimes and y in rowOffsets. A player
    // at (100, 5000) puts the first at (20, 4190).
    spawnTimes[0] = -80;
    rowOffsets[0] = -810;
    spawnTimes[1] = 30;
    rowOffsets[1] = -1800;
    spawnTimes[2] = 0;
    rowOffsets[2] = -3100;
    spawnTimes[3] = 58;
    rowOffsets[3] = -4000;
    for (int i = 0; i < 4; i++) {
      spawnTimes[i] += GameWorld.actors[playerIndex].sprite.x;
      rowOffsets[i] += GameWorld.actors[playerIndex].sprite.y;
    }
  }

  private static final void updateTurrets() {
    for (int i = 0; i < 4; i++) {
      if (effectSprites != null && effectSprites[i] != null && GameWorld.actors[playerIndex] != null) {
        effectSprites[i].setPosition(spawnTimes[i], rowOffsets[i]);
        // Each turret moves one pixel down per frame.
        rowOffsets[i]++;
      }
    }
  }

  private static final void handleDefeat() {
    // With alarmState set and a type 7 actor present, only its sound plays and the defeat
    // countdown does not start.
    if (alarmState != 0) {
      for (int i = 0; i < GameWorld.actors.length; i++) {
        Actor lf;
        if ((lf = GameWorld.actors[i]) != null && lf.type == 7) {
          playSound(lf.variant);
          return;
        }
      }
    }
    actionTimer = 5;
    dialogIndex = 2;
  }

  private static final boolean checkPause() {
    if ((keyStates & 64) != 0) {
      resumeGame();
      enterMenu(14, 0);
      delayTimer = 25;
      return true;
    }
    return false;
  }

  private static final boolean checkPauseMenu() {
    if ((keyStates & 256) != 0) {
      refreshView();
      enterMenu(10, 0);
      // flags[21] is kept in flags[22] before it is cleared for the menu.
      flags[22] = flags[21];
      setFlag21(false);
      flags[1] = true;
      flags[11] = true;
      delayTimer = 25;
      // flags[19] overrides state 0 and picks text set 1.
      if (screenState == 0 && !flags[19]) {
        loadMenuText(0, true);
      } else if (screenState == 4 || flags[19] || screenState == 2) {
        loadMenuText(1, true);
      } else if (screenState == 3) {
        loadMenuText(2, true);
      } else if (screenState == 1) {
        loadMenuText(4, true);
      }
      return true;
    }
    return false;
  }

  /**
   * One frame of play. The player slot must hold an actor.
   */
  private static final void stepGame(Graphics graphics) {
    Actor lf = GameWorld.actors[playerIndex];
    if ((keyStates & 131072) != 0 && screenState == 0 && lf.variant == 1 && lf.action != 12 && selectedIndex < 0) {
      if (lf.locked) {
        lf.locked = false;
      }
      flags[20] = !flags[20];
      if (flags[20]) {
        ammoCount = 0;
        lf.anchorAt(lf.sprite.x, lf.sprite.y);
      } else {
        flags[19] = false;
        // The sprite is placed 16 pixels ahead in the facing direction: facing right (entry 2)
        // adds 16 to x and 0 to y.
        playerSprite.setPosition(lf.sprite.x + (directionOffsets[lf.direction][0] << 4), lf.sprite.y + (directionOffsets[lf.direction][1] << 4));
        setupLineStep(playerSprite.sprite.x, playerSprite.sprite.y);
        flags[14] = true;
        playerSprite.sprite.setFrame(0, 0);
      }
      refreshView();
    }
    if (actionTimer > 0) {
      refreshView();
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      updateSelection();
    }
    // A pause returns before anything is drawn or updated. The script step above has already run
    // by then.
    if (checkPause()) { return; }
    if (checkPauseMenu()) { return; }
    if (screenState == 1) {
      unlocked[1] = false;
      handleInput();
      if (flags[21] && GameWorld.actors[0] != null && GameWorld.actors[0].stateCounter == 0) {
        GameWorld.actors[0].stateCounter = 3;
        playerSprite.setAnimation((byte)0, (byte)5, (byte)4);
        unlocked[1] = true;
        playTrack(11, false);
      }
      lastAction = activeCount2;
      activeCount2 = 0;
    }
    drawWorld(graphics);
    // At four or more in hitCount2, actor updates, timers and the frame draw are skipped.
    if (hitCount2 >= 4) { return; }
    for (int i = 0; i < spriteCount; i++) {
      if (GameWorld.actors[i] != null) {
        if (!GameWorld.actors[i].waiting) {
          if (screenState == 1) {
            GameWorld.actors[i].updateRunner();
          } else {
            GameWorld.actors[i].update();
          }
        } else {
          GameWorld.actors[i].updateWaiting();
        }
        // In state 3 a type 0 variant 3 actor is handled on expiry only until flags[16] is set.
        // Its first handling sets the flag, and it is never released there, so it keeps its slot.
        if (GameWorld.actors[i].expired && (screenState != 3 || !flags[16] || GameWorld.actors[i].type != 0 || GameWorld.actors[i].variant != 3) || GameWorld.actors[i].status == 11) {
          if (screenState == 3 && GameWorld.actors[i].type == 0 && GameWorld.actors[i].variant == 3) {
            flags[16] = true;
          }
          if (screenState != 1) {
            GameWorld.actors[i].onRemoved();
          }
          if (screenState == 0 && GameWorld.actors[i].linkIndex >= 0) {
            GameWorld.linkedActors[GameWorld.actors[i].linkIndex] = null;
          }
          handleItemPickup(GameWorld.actors[i]);
          if (screenState == 3 && GameWorld.actors[i].type == 13) {
            GameWorld.actors[i].reset();
          } else if (GameWorld.actors[i].type == 2 && GameWorld.actors[i].variant == 4 && GameWorld.actors[i].lives > 0) {
            GameWorld.actors[i].expired = false;
            GameWorld.actors[i].waiting = true;
            GameWorld.actors[i].waitStart = System.currentTimeMillis();
          } else if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].variant != 3 || screenState != 3) {
            // A type 0 actor with status 11 that has not expired keeps its slot.
            if (GameWorld.actors[i].type != 0 || GameWorld.actors[i].status != 11 || GameWorld.actors[i].expired) {
              GameWorld.actors[i].release(false);
              GameWorld.actors[i] = null;
              dirtyFlag = 0;
            }
          }
        }
      }
    }
    // The dialogIndex test starts dialog 4 only once, so deathCount rises once rather than every
    // frame after 1800.
    if (screenState == 4 && elapsedTime >= 1800L && dialogIndex != 2 && dialogIndex != 4) {
      dialogIndex = 4;
      actionTimer = 5;
      deathCount++;
    }
    if (screenState == 0 || screenState == 3 || screenState == 4) {
      for (int i = 0; i < 9; i++) {
        if (Actor.cooldowns[i] > 0) {
          Actor.cooldowns[i]--;
        }
      }
    }
    if (screenState == 0) {
      for (int i = 0; i < GameWorld.linkedCount; i++) {
        if (GameWorld.linkedActors[i] != null) {
          GameWorld.linkedActors[i].update();
        }
      }
      for (int i = 0; i < spriteCount; i++) {
        if (keyRepeat[0] == i) {
          keyRepeat[0] = -1;
        }
      }
      for (int i = 1; i < 7; i++) {
        unlocked[i] = false;
      }
      if (selectedIndex < 0 && Actor.globalCooldown > 0) {
        Actor.globalCooldown--;
      }
    }
    if (screenState == 4) {
      unlocked[2] = false;
    }
    if (screenState == 0 || screenState == 4) {
      if (selectedIndex < 0) {
        updateCamera();
      }
    } else if (screenState == 1 && cursorIndex2 == 30 && actionTimer == 0) {
      dialogIndex = 2;
      actionTimer = 5;
    }
    tickAnimations();
    advanceTimers();
    // Copied after the camera and timer updates so the world uses this frame's scroll.
    GameWorld.cameraX = scrollX;
    GameWorld.cameraY = scrollY;
    if (screenState == 0 || screenState == 3) {
      updateTurrets();
    }
    drawFrame(graphics, screenState == 0);
  }
}
