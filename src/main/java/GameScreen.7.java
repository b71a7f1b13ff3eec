import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int currentSound = -1;
	public static GameWorld stage = null;
	public static int scrollX = 0, scrollY = 0;
	public static boolean[] flags = new boolean[28];
	public static int mode = 1;

	public static byte phase = 2;

	// Musics
	public static Player[] players = null;
	public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

	private static int[] idleTicks2 = new int[1];
	private static int[] tempCounter = new int[1];

	public static int cursorX = 0;
	public static int keyState = 0, pressedKeys = 0, heldKeys = 0;
	public static boolean paused = false;

	public static Actor buttonCancel;

	public static boolean[] collided;
	public static short[] columnY;

	public static byte activeCount2 = 0;
	public static byte lastAction = 0;
	public static byte cursorIndex2 = 0;

	public static Image logoImage;
	public static final byte[] saveData = new byte[1001];

	public static InputStream resourceStream = null;
	public static boolean loaded;

	public static boolean paused3 = false;

	public static int hitCount2 = 0;
	public static byte screenState = 0;

	public static long startTime = 0;
	public static byte animationStep = 0;

	public static int frameCounter = 0, animTime;
	public static int dirY, endX, endY, coins = 0;
	public static int deltaX = 0;
	public static short defaultSpeed = 4;
	public static int bossHealth = 0, bonusPoints = 0;
	public static byte lastKey = -1;

	private static int accelCounter, counter;

	public static int[] keyRepeat = {-1, -1, -1, -1};

	/**
	 * Eight unit steps, clockwise from (0,-1), indexed by direction 0..7. Callers shift them by 1,
	 * 2 or 4 to get 2, 4 or 16 pixel offsets.
	 */
	public static final byte[][] directionOffsets = {
			{0, -1},
			{1, -1},
			{1, 0},
			{1, 1},
			{0, 1},
			{-1, 1},
			{-1, 0},
			{-1, -1}};

	public static int levelStage;

	public static boolean[] buttonStates = new boolean[3];

	public static int cooldownTimer = 0;
	public static boolean[] unlocked = new boolean[7];
	public static boolean[] hasKeys = new boolean[3];

	public static byte[] tileData = null;
	public static short[] enemyX = null;
	public static int selectedItem = -1;
	public static int spriteCount;
	public static byte playerIndex = -1;
	public static int unitCount = 0;
	public static int[] entityIds = null;
	public static short[] activeIndices = null;
	private static int activeCount = 0;
	public static short[] formationOffsets = new short[6];

	/**
	 * Rows are layouts for three units and are read together with bounceTable as x and y offsets.
	 */
	public static byte[][] formationX = {
			{0, -8, -8},
			{0, +8, +8},
			{0, -8, +8},
			{0, 0, 0}};

	public static byte[][] bounceTable = {
			{0, -8, +8},
			{0, -8, +8},
			{0, 0, 0},
			{0, -8, +8}};

	public static byte formationCount = 4;
	public static byte formationIndex = 0;

	public static Actor playerSprite;
	public static int currentSlot = -1;
	public static int pendingCount = 0;
	public static int auxValue;
	public static byte attackTimer = -1;

	/**
	 * Does nothing, flag included, until buttonCancel exists.
	 */
	private static final void setFlag21(boolean value) {
		if (buttonCancel == null)
			return;
		flags[21] = value;
		if (flags[21])
			buttonCancel.sprite.setAnimation(1, 0);
		else
			buttonCancel.sprite.setAnimation(0, 0);
	}

	public static final void activateSlot(byte id) {
		if (GameWorld.pendingEvent == id)
			GameWorld.eventActive = true;
	}

	/**
	 * Fires at most once: pendingEvent must match and is cleared afterwards. With
	 * requiresActivated it also waits for activateSlot to set eventActive.
	 */
	public static final void checkTimedEvent(byte id, int maxTime, short message, boolean requiresActivated) {
		if ((GameWorld.pendingEvent == id) && (requiresActivated && GameWorld.eventActive || !requiresActivated)) {
			if ((startTime - GameWorld.eventTime) < maxTime) {
				recordEvent(message, (short) 4);
				GameWorld.pendingEvent = 0;
			}
		}
	}

	/**
	 * Keeps the sprite's current frame inside the world. Frame offsets are masked with 255 so they
	 * read as 0..255. Example: maxScrollX 200, width 24, offset 8 gives x at most 503.
	 */
	public static final void clampPlayerPosition() {
		short minX = (short) ((Controller.offsetX[playerSprite.type][Controller.frames[playerSprite.type][playerSprite.sprite.animation][0]]) & 255);
		short minY = (short) ((Controller.offsetY[playerSprite.type][Controller.frames[playerSprite.type][playerSprite.sprite.animation][0]]) & 255);
		short spriteW = (Controller.width[playerSprite.type][Controller.frames[playerSprite.type][playerSprite.sprite.animation][0]]);
		short spriteH = (Controller.height[playerSprite.type][Controller.frames[playerSprite.type][playerSprite.sprite.animation][0]]);

		if (playerSprite.sprite.x < minX)
			playerSprite.sprite.x = minX;
		if (playerSprite.sprite.y < minY)
			playerSprite.sprite.y = minY;
		if (playerSprite.sprite.x >= GameWorld.maxScrollX + 320 - spriteW + minX)
			playerSprite.sprite.x = GameWorld.maxScrollX + 320 - spriteW + minX - 1;
		if (playerSprite.sprite.y >= GameWorld.bottomLimit - 45 + 240 - spriteH + minY)
			playerSprite.sprite.y = GameWorld.bottomLimit - 45 + 240 - spriteH + minY - 1;
	}

	private static final void updateCamera() {
		int i;
		Actor pSprite = GameWorld.units[playerIndex];
		// State 12 on any unit except type 11 locks the action key.
		boolean critUsed = pSprite != null && pSprite.state == 12 && pSprite.type != 11;

		if (playerSprite.sprite.animation == 7 && !hasKeys[1]) {
			boolean done = false;
			for (i = 0; i < 3; i++) {
				if (GameWorld.units[i] != null &&
						(GameWorld.units[i].health < GameWorld.units[i].maxHealth)) {
					if (i == playerSprite.linkedIndex) {
						if (!done) {
							done = true;
							pSprite.targetIndex = i;
						} else if (GameWorld.units[i].sprite.y > GameWorld.units[pSprite.targetIndex].sprite.y)
							GameWorld.units[playerIndex].targetIndex = i;
					}
				}
			}
		} else {
			if (unitCount == 3 && !hasKeys[1] && GameWorld.units[2] != null) {
				if (GameWorld.units[2].targetIndex >= 0)
					GameWorld.units[2].targetIndex = -1;
			}
		}

		if (playerSprite.sprite.animation != 6) {
			hasKeys[0] = false;
			if (Actor.aimTimer > 0) {
				Actor.aimTimer = -1;
			}
		}

		// Any action key cancels pending orders whose mode the sprite has already left.
		if ((keyState & 0x1001) != 0) {
			if (hasKeys[1] && playerSprite.sprite.animation != 7)
				hasKeys[1] = false;
			if (hasKeys[2] && playerSprite.sprite.animation != 2)
				hasKeys[2] = false;
			if (pSprite.attached && playerSprite.sprite.animation != 9)
				pSprite.attached = false;
			if (playerIndex == 2 && playerSprite.sprite.animation != 6)
				hasKeys[0] = false;
		}

		// The activation started in activateEntity completes only once unit 2 is back in state 0.
		if (hasKeys[1] && GameWorld.units[2].state == 0) {
			unlocked[5] = true;
			hasKeys[1] = false;
		}

		// After the unit arrived next to its target it faces that target. Variants 1 and 2 shift
		// to their own block of 8 animations.
		if (hasKeys[2] && pSprite.state == 0) {
			if (GameWorld.units[Actor.targetUnit] != null) {
				unlocked[3] = true;
				attackTimer = 15;
				pSprite.sprite.setAnimation(68 + Actor.directionOf(
					GameWorld.units[Actor.targetUnit].sprite.x - pSprite.sprite.x,
					GameWorld.units[Actor.targetUnit].sprite.y - pSprite.sprite.y, false), 0);
				if (pSprite.variant == 1)
					pSprite.sprite.animation += 8;
				else if (pSprite.variant == 2)
					pSprite.sprite.animation += 16;

				pSprite.sprite.looping = false;
				Actor.actionDelay = 20;
			}
			hasKeys[2] = false;
		}

		// Runs once the unit reached its aim spot: arms a 32-tick aim and picks direction 1, 2 or
		// 3 from the stored offset, else 0.
		if (hasKeys[0] && Actor.aimTimer < 0 && pSprite.state == 0 && playerSprite.sprite.animation == 6) {
			Actor.aimTimer = 32;
			int dir = 0;
			if (accelCounter > 0)
				dir = 1;
			else if (counter > 0)
				dir = 2;
			else if (accelCounter < 0)
				dir = 3;
			if (pSprite.sprite.animation != 64 + dir && playerIndex == 2) {
				pSprite.sprite.setAnimation(64 + dir, 0);
				playTrack(12, false);
			}
		}

		if (pSprite != null && screenState != 3) {
			playerSprite.state = 0;
			if (flags[8])
				return;

			levelStage = playerSprite.sprite.animation;

			if (defaultSpeed == 1 && flags[14])
				chooseTarget(false);
			else
				chooseTarget(true);

			// attackTimer counts down from 15 and -1 means idle. Holding the action key refreshes
			// the view each tick, and other held keys cancel the timer.
			if (attackTimer >= 0) {
				attackTimer--;
				if ((keyState & 0x1001) != 0) {
					refreshView();
				} else if (heldKeys != 0) {
					attackTimer = -1;
				}
			}

			if (levelStage == 9 && playerSprite.sprite.animation != 9 && !pSprite.attached)
				pSprite.linkedIndex = -1;

			if ((levelStage == 3 || levelStage == 4) && playerSprite.sprite.animation == 0) {
				attackTimer = 15;
			}

			// Leaving an action mode back to mode 0 refreshes the view only at speed 1 or below.
			if (levelStage != playerSprite.sprite.animation) {
				if (defaultSpeed <= 1) {
					if ((levelStage == 4 || levelStage == 3 || levelStage == 5 ||
							levelStage == 2 || levelStage == 6) &&
							playerSprite.sprite.animation == 0) {
						refreshView();
					}
				}

				if (levelStage == 2 || playerSprite.sprite.animation == 2)
					flags[10] = true;
			}

			flags[14] = false;

			// The branches give priority in this order: right, left, up, down, action. Only one
			// input is handled per call.
			if ((keyState & 0x2010) != 0) {
				accelerate();
				movePlayer(1, 0);
			} else if ((keyState & 0x808) != 0) {
				accelerate();
				movePlayer(-1, 0);
			} else if ((keyState & 0x202) != 0) {
				accelerate();
				movePlayer(0, -1);
			} else if ((keyState & 0x8004) != 0) {
				accelerate();
				movePlayer(0, 1);
			} else if ((keyState & 0x1001) != 0 && !critUsed) {
				if (screenState != 3 && playerSprite.sprite.animation != 2)
					flags[9] = true;

				switch (playerSprite.sprite.animation) {
					case 0: {
						if (keyState == pressedKeys && !flags[19]) {
							// A repeated single move to the position already commanded is skipped.
							// lastKey 0 marks it as the single-unit kind.
							if (bossHealth != playerSprite.sprite.x || bonusPoints != playerSprite.sprite.y) {
								if (GameWorld.units[playerIndex].moveTo(
										playerSprite.sprite.x -
												(directionOffsets[pSprite.direction][0] << 1),
										playerSprite.sprite.y -
												(directionOffsets[pSprite.direction][1] << 1))) {
									bossHealth = playerSprite.sprite.x;
									bonusPoints = playerSprite.sprite.y;
									lastKey = 0;
									checkTimedEvent((byte) 1, 200, (short) 193, false);
								}
								pressedKeys = 0;
							}
						}
					}
					break;

					case 2: {
						if (keyState == pressedKeys && Actor.actionDelay < 1 && Actor.targetUnit >= 0 &&
								GameWorld.units[Actor.targetUnit] != null && pSprite != null) {
							byte dir;
							// Up-ish directions (0 and 7) collapse to 0 and down-ish ones (3 to 5)
							// to 4. Directions 1, 2 and 6 are kept.
							if ((dir = Actor.directionOf(pSprite.sprite.x -
												GameWorld.units[playerSprite.linkedIndex].sprite.x,
										pSprite.sprite.y -
												GameWorld.units[playerSprite.linkedIndex].sprite.y, false)) < 1 ||
									dir == 7) {
								dir = 0;
							} else if (dir == 3 || dir == 4 || dir == 5)
								dir = 4;

							if (pSprite.moveTo(
									GameWorld.units[playerSprite.linkedIndex].sprite.x +
											(directionOffsets[dir][0] << 2),
									GameWorld.units[playerSprite.linkedIndex].sprite.y +
											(directionOffsets[dir][1] << 2))) {
								hasKeys[2] = true;
							}
						}
					}
					break;

					case 3: {
						if (pSprite.cooldown == 0 && Actor.ammo[Actor.selectedWeapon[playerIndex]] > 0) {
							pSprite.direction = Actor.directionOf(
									playerSprite.sprite.x - pSprite.sprite.x,
									playerSprite.sprite.y - pSprite.sprite.y, false);
							if (pSprite.state == 1) {
								bossHealth = 0;
								bonusPoints = 0;
							}
							pSprite.setState((byte) 2);

							Actor.ammo[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							unlocked[1] = true;

							activateSlot((byte) 2);

							if (Actor.selectedWeapon[playerIndex] == 0)
								playTrack(6, false);
							else
								playTrack(9, false);

							pSprite.cooldown = 4;

							setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 4:
					case 14: {
						if (pSprite.cooldown == 0 &&
								(screenState == 4 || Actor.grenades[Actor.selectedWeapon[playerIndex]] > 0)) {
							pSprite.direction = Actor.directionOf(
									playerSprite.sprite.x - pSprite.sprite.x,
									playerSprite.sprite.y - pSprite.sprite.y, false);
							if (pSprite.state == 1) {
								bossHealth = 0;
								bonusPoints = 0;
							}
							pSprite.setState((byte) 2);
							Actor.grenades[Actor.selectedWeapon[playerIndex]]--;

							Actor.lastWeapon = Actor.selectedWeapon[playerIndex];
							unlocked[2] = true;

							if (playerSprite.sprite.animation == 14)
								activateSlot((byte) 8);

							playTrack(17, false);

							pSprite.cooldown = 25;

							if (screenState != 4)
								setSelectedTarget(playerIndex, 0, 0, 0);
						}
					}
					break;

					case 5:
						// -10 appears to be the drive timer's resting value. A new drive needs it
						// and a spare charge.
						if (Actor.driveTimer == -10 && Actor.driveCharges > 0) {
							Actor.driveCharges--;
							Actor.driveTimer = 80;

							startUnitAction(pSprite);
						}
						break;

					case 6: {
						if (keyState != pressedKeys || Actor.aimTimer >= 0) {
							break;
						}

						aimAtUnit(pSprite);
					}
					break;

					case 7: {
						if (keyState != pressedKeys)
							break;

						activateEntity(pSprite);

						refreshView();
					}
					break;

					case 9: {
						if (bossHealth == playerSprite.sprite.x && bonusPoints == playerSprite.sprite.y) {
							break;
						}

						Actor linked = GameWorld.units[pSprite.linkedIndex];
						if (GameWorld.units[playerIndex].moveTo(
								linked.getCoordinate(true) -
										(directionOffsets[pSprite.direction][0] << 1),
								linked.sprite.y -
										(Controller.offsetY[linked.type][Controller.frames[linked.type]
												[linked.sprite.animation][linked.sprite.frame]] & 255) +
										Controller.height[linked.type][Controller.frames[linked.type]
												[linked.sprite.animation][linked.sprite.frame]] +
										(directionOffsets[GameWorld.units[playerIndex].direction][1] << 1))) {
							pSprite.attached = true;
							Actor.linkState = -1;
							refreshView();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x80) != 0) {
				if (screenState != 4 && flags[25]) {
					heldKeys = 0;

					if (pSprite.variant == 1) {
						if (flags[20]) {
							flags[19] = flags[20] = false;
						}
					}

					selectUnit((short) -1);

					focusSelected();
				}
			} else if ((pressedKeys & 0x40000) != 0 && !flags[20]) {
				switch (playerSprite.sprite.animation) {
					case 0: {
						if (bossHealth == playerSprite.sprite.x && bonusPoints == playerSprite.sprite.y && lastKey == 1) {
							break;
						}

						int totalA = 0;
						for (i = 0; i < unitCount; i++)
							if (GameWorld.units[i] != null && GameWorld.units[i].type != 11)
								totalA++;

						// Each round places units on successive offset pairs. A unit whose moveTo
						// fails is skipped and its slot passes to the next unit. With three units
						// each round tries the next of the formationCount layouts. It retries
						// until all units moved or every layout was tried.
						int totalB, run = 0;
						do {
							switch (totalA) {
								case 1:
									formationOffsets[0] = 0;
									formationOffsets[1] = 0;
									break;

								case 2:
									formationOffsets[0] = -8;
									formationOffsets[1] = 0;
									formationOffsets[2] = +8;
									formationOffsets[3] = 0;
									break;

								case 3: {
									// Three units use all six entries of formationOffsets as x,y
									// pairs.
									for (i = 0; i < totalA << 1; i += 2) {
										formationOffsets[i] = (short) (
												formationX[formationIndex][i >> 1]);
										formationOffsets[i + 1] = (short) (
												bounceTable[formationIndex][i >> 1]);
									}

									formationIndex++;
									if (formationIndex == (formationCount))
										formationIndex = 0;
								}
								break;
							}

							totalB = 0;
							run++;
							for (i = 0; i < unitCount; i++) {
								// Each remaining unit takes the next free slot of the formation
								if (GameWorld.units[i] != null && GameWorld.units[i].type != 11) {
									if (GameWorld.units[i].moveTo(
											playerSprite.sprite.x - (directionOffsets[GameWorld.units[i].direction][0] << 1) +
													formationOffsets[totalB << 1],
											playerSprite.sprite.y - (directionOffsets[GameWorld.units[i].direction][1] << 1) +
													formationOffsets[(totalB << 1) + 1])) {
										totalB++;
									}
								}
							}
						} while (totalB != totalA && run < formationCount);

						// Remembers the spot and the command kind (1 = squad move), so repeating
						// it at the same place is ignored.
						if (totalB > 0) {
							bossHealth = playerSprite.sprite.x;
							bonusPoints = playerSprite.sprite.y;
							lastKey = 1;

							confirmSquadMove();
						}
					}
					break;
				}
			} else if ((pressedKeys & 0x20) != 0) {
				if (playerIndex != 2)
					selectNextWeapon();
			}

			if (critUsed) {
				if ((pressedKeys & 0x1001) != 0) {
					resetUnitTarget();
					refreshView();
				} else {
					playerSprite.cycleFrames((byte) 0, (byte) 5, (byte) 4);

					if (players[11].getState() != Player.STARTED) {
						playTrack(11, false);
					}

					if (playerSprite.linkedIndex >= 0 && GameWorld.units[playerSprite.linkedIndex].status == 2) {
						unlocked[6] = true;
					}
				}
			}

			// In mode 7 with a cooldown running, the animation is restarted at frame 0 instead of
			// advancing.
			if (playerSprite.sprite.animation == 7 && pSprite.cooldown > 0)
				playerSprite.sprite.setAnimation(playerSprite.sprite.animation, 0);
			else
				playerSprite.sprite.update();
		}
	}

	private static final void activateEntity(Actor pSprite) {
		Actor target = GameWorld.units[playerSprite.linkedIndex];
		if (pSprite != null && target != null && pSprite.cooldown == 0) {
			// Charges are checked but not spent here. Reaching the spot only sets hasKeys[1].
			if (Actor.remoteCharges > 0) {
				byte dir;

				dir = Actor.directionOf(pSprite.sprite.x -
								target.sprite.x,
						pSprite.sprite.y -
								target.sprite.y, false);

				if (pSprite.hasArrived() || pSprite.moveTo(target.sprite.x +
								(directionOffsets[dir][0] << 2),
						target.sprite.y +
								(directionOffsets[dir][1] << 2))) {
					hasKeys[1] = true;
				}
			}
		}
	}

	private static final void aimAtUnit(Actor pSprite) {
		accelCounter = (playerSprite.sprite.x - pSprite.sprite.x);
		counter = (playerSprite.sprite.y - pSprite.sprite.y);

		// Snaps to the dominant axis: 4 pixels horizontally or 2 vertically, on the side of the
		// unit. The signs left in accelCounter and counter later pick the aim animation 64..67.
		if (Math.abs(accelCounter) > Math.abs(counter)) {
			counter = 0;

			if (accelCounter > 0)
				accelCounter = 4;
			else
				accelCounter = -4;
		} else {
			accelCounter = 0;

			if (counter > 0)
				counter = 2;
			else
				counter = -2;
		}

		if (pSprite.moveTo(playerSprite.getCoordinate(true) - accelCounter,
				playerSprite.getCoordinate(false) - counter)) {
			hasKeys[0] = true;
		}
	}

	private static final void startUnitAction(Actor pSprite) {
		pSprite.direction = Actor.directionOf(playerSprite.sprite.x -
						pSprite.sprite.x,
				playerSprite.sprite.y -
						pSprite.sprite.y, false);
		pSprite.setState((byte) 0);
		Actor.actionX = playerSprite.sprite.x;
		Actor.actionY = playerSprite.sprite.y;
		setSelectedTarget(playerIndex, 0, 0, 0);
		playTrack(7, false);
	}

	private static final void resetUnitTarget() {
		Actor pSprite;

		if ((pSprite = GameWorld.units[playerIndex]) != null) {
			pSprite.linkedIndex = -1;
			pSprite.attached = false;

			// Leaving state 12 moves playerSprite back onto the unit.
			if (GameWorld.units[playerIndex].state == 12) {
				pSprite.setState((byte) 0);
				playerSprite.sprite.x = pSprite.sprite.x;
				playerSprite.sprite.y = pSprite.sprite.y;
			}
		}
	}

	public static final void selectNextWeapon() {
		short ammo1;
		byte temp1 = Actor.selectedWeapon[playerIndex];
		int temp2 = 0;
		do {
			temp2++;
			Actor.selectedWeapon[playerIndex]++;
			if (Actor.selectedWeapon[playerIndex] == Actor.weaponCount)
				Actor.selectedWeapon[playerIndex] = 0;

			if (playerIndex == 0)
				ammo1 = Actor.ammo[Actor.selectedWeapon[playerIndex]];
			else
				ammo1 = Actor.grenades[Actor.selectedWeapon[playerIndex]];

		} while ((Actor.selectedWeapon[playerIndex] == temp1 || ammo1 == 0) && temp2 < 4);

		// No other stocked weapon was found within 4 steps, so the choice falls back to weapon 0
		// and the switch sound is not played.
		if (temp2 >= 4) {
			Actor.selectedWeapon[playerIndex] = 0;
			if (playerIndex == 1 && flags[20] &&
					Actor.grenades[Actor.selectedWeapon[playerIndex]] == 0) {
				flags[19] = flags[20] = false;

				playerSprite.setPosition(GameWorld.units[playerIndex].sprite.x +
								(directionOffsets[GameWorld.units[playerIndex].direction][0] << 4),
						GameWorld.units[playerIndex].sprite.y +
								(directionOffsets[GameWorld.units[playerIndex].direction][1] << 4));
				setupLineStep(playerSprite.sprite.x, playerSprite.sprite.y);
				playerSprite.sprite.setAnimation(0, 0);
				flags[14] = true;
			}
		} else {
			playTrack(19, false);
		}
		flags[10] = true;
	}

	/**
	 * An x of 0 or less means "use the unit's own position", so coordinate 0 cannot be passed
	 * explicitly. GameWorld.units[id] must then be non-null.
	 */
	public static final void setSelectedTarget(int id, int type, int x, int y) {
		keyRepeat[0] = id;
		keyRepeat[1] = type;

		if (x > 0) {
			keyRepeat[2] = x;
			keyRepeat[3] = y;
		} else {
			keyRepeat[2] = GameWorld.units[id].sprite.x;
			keyRepeat[3] = GameWorld.units[id].sprite.y;
		}
	}

	/**
	 * Centres the camera on the target, clamps it to the scroll range, then prepares a
	 * Bresenham-style step from the current scroll to that point. coins holds the vertical
	 * distance, dirY its sign, deltaX the horizontal distance and animTime its sign. Example:
	 * scroll (0,0), target (400,197), large enough max scroll: end (240,100), doubled 480 and 200,
	 * frameCounter = 200 - 240 = -40.
	 */
	private static final void setupLineStep(int targetX, int targetY) {
		targetX -= 160;
		if (targetX < 0)
			targetX = 0;
		if (targetX > GameWorld.maxScrollX)
			targetX = GameWorld.maxScrollX;

		targetY -= 97;
		if (targetY <= 0)
			targetY = 0;
		else if (targetY >= GameWorld.maxScrollY)
			targetY = GameWorld.maxScrollY;

		endX = targetX;
		endY = targetY;

		coins = endY - scrollY;
		deltaX = endX - scrollX;

		if (coins < 0) {
			coins = -coins;
			dirY = -1;
		} else {
			dirY = 1;
		}
		if (deltaX < 0) {
			deltaX = -deltaX;
			animTime = -1;
		} else {
			animTime = 1;
		}

		// With no distance to travel, the pan flag is cleared and nothing is started.
		if (deltaX == 0 && coins == 0) {
			flags[8] = false;
			return;
		}

		coins <<= 1;
		deltaX <<= 1;

		if (deltaX > coins)
			frameCounter = coins - (deltaX >> 1);
		else
			frameCounter = deltaX - (coins >> 1);

		// While flags[8] is set, updateCamera returns before reading any input.
		flags[8] = true;
	}

}
