import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	public static int lastIndex = -1;
	public static GameWorld world = null;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static boolean[] flags = new boolean[28];
	public static byte phase = 2;
	public static Player[] players = null;
	public static String[] mimeTypes = new String[] {
			"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
	private static int[] tempValue = new int[1];
	public static final short[] toneLengths = new short[] {0, 0, 440, 0, 440, 0, 272};
	public static final short[] toneOffsets = new short[] {0, 0, 0, 209, 0, 209, 209};
	public static final short[] toneSteps = new short[] {0, 0, 0, 52, 0, 52, 52};
	public static int pressedKeys = 0;
	public static boolean repaintPending = false;
	public static short tick = 0;
	public static Actor activeActor;
	public static boolean[] visibleFlags;
	public static byte volumeLevel = 0;
	public static byte musicIndex = 0;
	public static Image bufferImage;
	public static Image fontImage;
	public static final byte[] saveData = new byte[1001];
	public static InputStream resourceStream = null;
	public static byte[] dataBuffer = null;
	public static int fileOffset = 0;
	public static int[] highScores = null;
	public static boolean loaded;
	public static boolean paused = false;
	public static int progval = 0;
	public static byte stepCounter = 0;
	public static int counter = 0;
	public static int frameTime;
	public static short defaultSpeed = 4;

	public static final byte[][] directionOffsets = new byte[][] {
		{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};

	public static int selection = 0;
	public static boolean[] unlocked = new boolean[7];
	public static boolean[] hasKeys = new boolean[3];
	public static byte[] enemyTypes = null;
	public static short[] mapData = null;
	public static short[] mapLayer = null;
	public static short bossX;
	public static short selectedIndex = -1;
	public static int itemSelected = -1;
	public static int lastStep = -1;
	public static int barHeight = 16;
	public static byte playerIndex = -1;
	private static int frameCounter = 0;
	public static Controller cursor;
	public static Actor playerSprite;
	public static int level;
	public static long elapsedMillis;
	public static long lastFrameMillis;
	public static short[] bonuses = new short[6];
	public static short[] enemyHp = new short[6];
	public static short gold;
	public static short saveCounter;
	public static byte deathCount = 0;
	public static int bufPos = 0;
	public static int[] animationTable;
	public static int comboCount;
	public static int firstFreeIndex;
	public static int cursorIndex;
	public static int menuId;
	public static int delayTimer;
	public static int lineCount;
	public static int lineIndex;
	private static String[] lines = new String[150];
	private static byte[][][] menuTitles;
	private static byte[][] textDataOffsets;
	private static String lastStorageKey;
	public static String[] entryNames = new String[10];
	public static long[] entryScores = new long[10];
	public static byte[] entryLevels = new byte[10];
	public static byte state = 0;
	public static boolean inSaveLoad = false;

	public static final short readUnsignedByte(byte[] buf) {
		return (short) (buf[bufPos++] & 255);
	}

	public static final short readShort(byte[] buf) {
		// Little-endian, advancing the shared cursor bufPos, which every reader and writer in this
		// class moves. Example: bytes 0x34, 0x12 give 0x1234.
		int value = (buf[bufPos] & 255) + ((buf[bufPos + 1] & 255) << 8);
		bufPos += 2;
		return (short) value;
	}

	/**
	 * Little-endian 32-bit read; advances bufPos by 4.
	 */
	public static final int readInt(byte[] buf) {
		int value = buf[bufPos] & 255 | ((buf[bufPos + 1] & 255) << 8) |
			((buf[bufPos + 2] & 255) << 16) | ((buf[bufPos + 3] & 255) << 24);
		bufPos += 4;
		return value;
	}

	// stores only the lower 32 bits, as two little-endian shorts
	private static final void writeLong(long value) {
		writeShort((int) (value & (long) '\uffff'));
		writeShort((int) (value >> 16 & (long) '\uffff'));
	}

	private static final void writeShort(int val) {
		saveData[bufPos++] = (byte) (val & 255);
		saveData[bufPos++] = (byte) (val >> 8 & 255);
	}

	private static final void writeBytes(byte[] src) {
		// The length prefix is one byte and readString reads it signed, so only strings of up to
		// 127 bytes round-trip.
		saveData[bufPos++] = (byte) src.length;
		System.arraycopy(src, 0, saveData, bufPos, src.length);
		bufPos += src.length;
	}

	private static final String readString() {
		String str = new String(saveData, bufPos + 1, saveData[bufPos]);
		bufPos += saveData[bufPos] + 1;
		return str;
	}

	private static final void syncRecordStore(boolean save, boolean loadBoss) {
		// Bytes 0 to 12 hold settings and are not touched here. Byte 11 is the entry count and
		// byte 12 gates the game-state section (100 means none).
		bufPos = 13;
		RecordStore rs = null;
		try {
			// Only the first record of the store is used, always as the whole 1001-byte buffer.
			// The store is created on first use.
			rs = RecordStore.openRecordStore("DF", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			int recordCount;
			if (save) {
				writeBytes(lastStorageKey.getBytes());
				writeShort(saveCounter);
				recordCount = 0;
				while (recordCount < saveData[11]) {
					writeBytes(entryNames[recordCount].getBytes());
					writeLong(entryScores[recordCount]);
					saveData[bufPos++] = entryLevels[recordCount];
					++recordCount;
				}
				if (loadBoss && saveData[12] != 100) {
					syncGameState(save);
				}
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), saveData, 0, 1001);
				} else {
					rs.addRecord(saveData, 0, 1001);
				}
			} else if (re.hasNextElement()) {
				rs.getRecord(re.nextRecordId(), saveData, 0);
				lastStorageKey = readString();
				saveCounter = readShort(saveData);

				for (int i = 0; i < saveData[11]; ++i) {
					entryNames[i] = readString();
					entryScores[i] = readInt(saveData);
					entryLevels[i] = saveData[bufPos++];
				}

				if (loadBoss && saveData[12] != 100) {
					syncGameState(save);
				}
			} else {
				// No record yet, so flags[0] marks a first run.
				flags[0] = true;
			}

			re.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The store is closed even when reading or writing failed; errors are only printed.
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Byte layout from offset 151 must be read back in exactly the order it is written: flag
	 * bytes, one record per loaded slot, bonuses, positions, keys and flags, actor state, then
	 * stats. Adding or moving a field means changing both branches together.
	 */
	private static final void syncGameState(boolean save) {
		if (saveData[8] != 0) {
			return;
		}
		// the game state follows the header and the named entries
		bufPos = 151;

		int startLookup;
		int lookup;
		if (save) {
			saveData[bufPos++] = saveData[10];
			saveData[bufPos++] = deathCount;
			writeShort(saveCounter);

			// One byte per world flag, padded to a fixed 20-byte slot so the fields after it keep
			// the same offset; bossX must not exceed 20.
			for (startLookup = 0; startLookup < bossX; ++startLookup) {
				saveData[bufPos++] = (byte) (GameWorld.flags[startLookup] ? 1 : 0);
			}

			bufPos += 20 - bossX;

			for (startLookup = 0; startLookup < GameWorld.loaded.length; ++startLookup) {
				Actor actor = GameWorld.loaded[startLookup];

				// A spawned actor created from this slot takes precedence over the loaded
				// template.
				for (lookup = 0; lookup < GameWorld.spawnedCount; ++lookup) {
					if (GameWorld.spawned[lookup] != null && GameWorld.spawned[lookup].sourceIndex == startLookup) {
						actor = GameWorld.spawned[lookup];
						break;
					}
				}

				// A slot is written as a single 0 when there is no actor, or when it has neither
				// health nor amount left. Otherwise it is 1 plus health plus type-specific extras,
				// so the record length depends on the actor's type.
				if (actor == null || actor != null && actor.health <= 0 && actor.amount <= 0) {
					saveData[bufPos++] = 0;
				} else {
					saveData[bufPos++] = 1;
					writeShort(actor.health);
					if (actor.type == 0) {
						writeShort(actor.body.x);
						writeShort(actor.body.y);
					} else if (actor.type == 2 && actor.subtype == 4) {
						saveData[bufPos++] = actor.amount;
					}
				}
			}

			for (startLookup = 0; startLookup < bonuses.length; ++startLookup) {
				writeShort(bonuses[startLookup]);
			}

			writeShort(scrollX);
			writeShort(scrollY);
			writeShort(playerSprite.body.x);
			writeShort(playerSprite.body.y);
			writeShort(gold);
			saveData[bufPos++] = playerIndex;
			writeLong(elapsedMillis);
			saveData[bufPos++] = (byte) (hasKeys[0] ? 1 : 0);
			saveData[bufPos++] = (byte) (hasKeys[2] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[20] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[19] ? 1 : 0);
			saveData[bufPos++] = (byte) (flags[5] ? 1 : 0);
			saveData[bufPos++] = (byte) playerSprite.body.direction;
			saveData[bufPos++] = (byte) playerSprite.targetIndex;
			saveData[bufPos++] = (byte) (hasKeys[1] ? 1 : 0);
			saveData[bufPos++] = Actor.aimState;
			saveData[bufPos++] = Actor.aimStep;
			saveData[bufPos++] = Actor.actionTarget;
			saveData[bufPos++] = GameWorld.loaded[playerIndex].actionState;
			saveData[bufPos++] = (byte) GameWorld.loaded[playerIndex].targetIndex;

			for (startLookup = 0; startLookup <= 2; ++startLookup) {
				writeShort(Actor.statValues[startLookup]);
				writeShort(Actor.statLimits[startLookup]);
			}

			writeShort(Actor.statTotal);
			writeShort(Actor.statExtra);
		} else {
			saveData[10] = saveData[bufPos++];
			deathCount = saveData[bufPos++];
			saveCounter = readShort(saveData);

			for (startLookup = 0; startLookup < bossX; ++startLookup) {
				GameWorld.flags[startLookup] = saveData[bufPos++] == 1;
			}

			bufPos += 20 - bossX;
			if (flags[26]) {
				flags[25] = true;
			}

			for (short flagIndex = 0; flagIndex < GameWorld.flags.length; ++flagIndex) {
				if (GameWorld.flags[flagIndex]) {
					selectedIndex = flagIndex;
					itemSelected = GameWorld.itemIds[selectedIndex];
					lastStep = -2;
					barHeight = 16;
					focusSelected();
				}
			}

			for (startLookup = 0; startLookup < GameWorld.loaded.length; ++startLookup) {
				Actor actor = GameWorld.loaded[startLookup];
				// A 0 byte means the actor was gone at save time, so the slot is passed to
				// handleItemPickup and then cleared. The reader must consume the same
				// variable-length record the writer produced for this actor type.
				if (saveData[bufPos++] == 0) {
					if (GameWorld.loaded[startLookup] != null) {
						handleItemPickup(GameWorld.loaded[startLookup]);
						GameWorld.loaded[startLookup] = null;
					}
				} else {
					if (actor == null) {
						for (lookup = 0; lookup < GameWorld.spawned.length; ++lookup) {
							if (GameWorld.spawned[lookup] != null && GameWorld.spawned[lookup].sourceIndex == startLookup) {
								actor = GameWorld.spawned[lookup];
								break;
							}
						}
					}

					actor.health = readShort(saveData);
					if (actor.type == 0) {
						actor.body.x = readShort(saveData);
						actor.body.y = readShort(saveData);
						actor.updatePosition();
					} else if (actor.type == 2 && actor.subtype == 4) {
						actor.amount = saveData[bufPos++];
						// A type 2 subtype 4 actor saved with amount left but no health is
						// restored straight into its dying state.
						if (actor.health <= 0) {
							actor.active = false;
							actor.dying = true;
							actor.deathTime = System.currentTimeMillis();
						}
					}
				}
			}

			for (startLookup = 0; startLookup < bonuses.length; ++startLookup) {
				bonuses[startLookup] = readShort(saveData);
				enemyHp[startLookup] = bonuses[startLookup];
			}

			scrollX = readShort(saveData);
			scrollY = readShort(saveData);
			// Player position is held in locals and assigned only after every actor is reset and
			// restoreWorld runs, so the saved values are the last write.
			short playerX = readShort(saveData);
			short playerY = readShort(saveData);
			gold = readShort(saveData);
			playerIndex = saveData[bufPos++];
			// Only the low 32 bits were stored, and readInt sign-extends, so values of 2^31 or
			// more come back negative.
			elapsedMillis = readInt(saveData);

			for (lookup = 0; lookup < GameWorld.loaded.length; ++lookup) {
				if (GameWorld.loaded[lookup] != null) {
					GameWorld.loaded[lookup].reset();
				}
			}

			restoreWorld();
			playerSprite.body.x = playerX;
			playerSprite.body.y = playerY;
			hasKeys[0] = saveData[bufPos++] == 1;
			hasKeys[2] = saveData[bufPos++] == 1;
			flags[20] = saveData[bufPos++] == 1;
			flags[19] = saveData[bufPos++] == 1;
			flags[5] = saveData[bufPos++] == 1;
			playerSprite.body.direction = saveData[bufPos++];
			playerSprite.targetIndex = saveData[bufPos++];
			// The saved target slot may have been cleared above; -1 means no target.
			if (playerSprite.targetIndex != -1 && GameWorld.loaded[playerSprite.targetIndex] == null) {
				playerSprite.targetIndex = -1;
			}

			inSaveLoad = true;
			updateCamera();
			inSaveLoad = false;
			hasKeys[1] = saveData[bufPos++] == 1;
			Actor.aimState = saveData[bufPos++];
			Actor.aimStep = saveData[bufPos++];
			Actor.actionTarget = saveData[bufPos++];
			// -10 marks that no action was pending.
			if (Actor.actionTarget != -10) {
				startUnitAction(GameWorld.loaded[playerIndex]);
			}

			if (Actor.aimState < 0 && hasKeys[0] && playerSprite.targetIndex != -1 &&
				GameWorld.loaded[playerSprite.targetIndex].isTargetable()) {
				aimAtUnit(GameWorld.loaded[playerIndex]);
			}

			byte savedAction = saveData[bufPos++];
			GameWorld.loaded[playerIndex].targetIndex = saveData[bufPos++];
			if (savedAction == 12) {
				GameWorld.loaded[playerIndex].locked = true;
			}

			if (hasKeys[1] && !unlocked[5] && savedAction != 0) {
				activateEntity(GameWorld.loaded[playerIndex]);
			}

			for (startLookup = 0; startLookup <= 2; ++startLookup) {
				Actor.statValues[startLookup] = readShort(saveData);
				Actor.statLimits[startLookup] = readShort(saveData);
			}

			Actor.statTotal = readShort(saveData);
			Actor.statExtra = readShort(saveData);
		}

	}

	private static final void resumeGame() {
		// Adds the wall time since the last frame so elapsedMillis spans the interruption.
		elapsedMillis += System.currentTimeMillis() - lastFrameMillis;
		loadMenuImages();
		if (saveData[5] == 1 && state == 1) {
			// -129 is ~128: clearing bit 0x80 shows the entry, and setting it hides it.
			spriteFrames[14][2] &= -129;
		} else {
			spriteFrames[14][2] |= 128;
		}

		if (progval == 2) {
			flags[1] = true;
		}

		flags[22] = flags[21];
		setFlag21(false);
		flags[6] = true;
	}

	/**
	 * File layout: a short count followed by that many little-endian ints.
	 */
	private static final void loadTables() {
		GameScreen.dataBuffer = loadResource("/a.bin");
		bufPos = 0;
		fileOffset = readShort(GameScreen.dataBuffer);
		highScores = new int[fileOffset];

		for (int i = 0; i < fileOffset; ++i) {
			highScores[i] = readInt(GameScreen.dataBuffer);
		}

	}

	private static final void clearTables() {
		dataBuffer = null;
		highScores = null;
	}

	/**
	 * Layout: a short count, five int block sizes, then the blocks, each a run of
	 * short-length-prefixed strings. saveData[2] selects the block. Any failure leaves the tables
	 * as far as they were filled.
	 */
	private static final void loadTexts(boolean initializeStrings) {
		bufPos = 0;

		try {
			byte[] data = loadResource("/texts.bin");
			short count = readShort(data);
			textDataOffsets = new byte[count][];
			int skipped = 0;

			// Example: with saveData[2] = 2, skipped is the sum of the first two sizes, and three
			// more size ints are then skipped.
			for (int i = 0; i < saveData[2]; ++i) {
				skipped += readInt(data);
			}

			// skips the rest of the five block sizes and the blocks before the selected one
			bufPos += (5 - saveData[2]) * 4 + skipped;

			for (int i = 0; i < count; ++i) {
				short length = readShort(data);
				textDataOffsets[i] = new byte[length];
				System.arraycopy(data, bufPos, textDataOffsets[i], 0, length);
				bufPos += length;
			}

			if (initializeStrings) {
				menuTitles = new byte[5][3][];

				for (int block = 0; block < 5; ++block) {
					// Skip the leading count short, then the size table and the earlier blocks, as
					// above.
					bufPos = 2;
					int offset = 0;

					for (int i = 0; i < block; ++i) {
						offset += readInt(data);
					}

					bufPos += (5 - block) * 4 + offset;

					// Only the first four strings of each block are read; the first is skipped and
					// the next three become that block's menu titles.
					for (int entry = 0; entry <= 3; ++entry) {
						short length = readShort(data);
						if (entry != 0) {
							menuTitles[block][entry - 1] = new byte[length];
							System.arraycopy(data, bufPos, menuTitles[block][entry - 1], 0, length);
						}

						bufPos += length;
					}
				}
			}
		} catch (Exception e) {
			return;
		}

	}

	public static final String getText(int i) {
		return decodeText(textDataOffsets[i]);
	}

	private static final String decodeText(byte[] b) {
		char[] chars = new char[b.length];

		// Each byte maps directly to a char in the range 0 to 255.
		for (int i = 0; i < b.length; ++i) {
			chars[i] = (char) (b[i] & 255);
		}

		return String.valueOf(chars);
	}

	private static final String getDisplayText(int i) {
		getText(i);
		if (i <= 0 || i > 3 || menuId != 0) {
			return getText(i);
		}
		// In menu 0, labels 1 to 3 come from the titles of the block at cursorIndex - 1.
		return decodeText(menuTitles[cursorIndex - 1][i - 1]);
	}

	private static final void enterMenu(int i, int j) {
		// delayTimer keeps the previous menu id.
		delayTimer = menuId;
		menuId = i;
		animationTable = spriteFrames[i];
		comboCount = 0;
		firstFreeIndex = -1;
		cursorIndex = j;
		lineIndex = 0;
		lineCount = 0;
		progval = 3;
		if (saveData[8] != 0 || saveData[5] != 1 || selectedIndex >= 0) {
			spriteFrames[14][4] |= 128;
		} else {
			spriteFrames[14][4] &= -129;
		}

		if (i == 2) {
			playTrack(0, true);
		}

		if (saveData[12] != 100) {
			spriteFrames[2][4] &= -129;
		}

		if (saveData[4] != 1 && saveData[6] != 0 && saveData[3] != -1) {
			spriteFrames[2][2] &= -129;
		} else {
			spriteFrames[2][2] |= 128;
		}

		// animationTable layout: [0] is the title text id, [1 .. length-3] are the entries, and
		// the last two are the soft-key label ids.
		if (animationTable[0] != 0 && animationTable.length - 3 > 0) {
			++cursorIndex;
		}

		// entries with bit 0x80 set are hidden
		for (int k = 1; k <= animationTable.length - 3; ++k) {
			if ((animationTable[k] & 128) == 0) {
				if (firstFreeIndex == -1) {
					firstFreeIndex = k;
				}

				++comboCount;
			}
		}

		// More than seven visible entries means the list must scroll.
		flags[3] = comboCount > 7;
	}

	private static final boolean handleKeys() {
		// Bits 32 and 64 are the two soft keys, mapped to the last two command slots. 4097, 514
		// and 32772 each combine two key bits for select, up and down.
		if ((pressedKeys & 32) != 0) {
			return handleCommand(spriteFrameFlags[menuId][animationTable.length - 2]);
		} else if ((pressedKeys & 64) != 0) {
			return handleCommand(spriteFrameFlags[menuId][animationTable.length - 1]);
		} else if ((pressedKeys & 4097) != 0) {
			return handleCommand(spriteFrameFlags[menuId][cursorIndex]);
		} else if (menuId != 19 && menuId != 3) {
			// The wrap-around loops below end only if at least one entry is visible, hence this
			// check.
			if (comboCount > 0) {
				if ((pressedKeys & 514) != 0) {
					do {
						--cursorIndex;
						if (cursorIndex <= 0) {
							cursorIndex = animationTable.length - 3;
						}
					} while ((animationTable[cursorIndex] & 128) != 0);
				} else if ((pressedKeys & 32772) != 0) {
					do {
						++cursorIndex;
						if (cursorIndex > animationTable.length - 3) {
							cursorIndex = 1;
						}
					} while ((animationTable[cursorIndex] & 128) != 0);
				}
			} else {
				// Without entries, the same keys scroll the text lines by one, with a page of 8 or
				// 10 lines.
				byte z = (byte) (flags[1] ? 8 : 10);
				if (lineCount > z) {
					if (lineIndex < lineCount - z && (pressedKeys & 32772) != 0) {
						++lineIndex;
						flags[2] = true;
					} else if (lineIndex > 0 && (pressedKeys & 514) != 0) {
						--lineIndex;
						flags[2] = true;
					}
				}
			}

			return false;
		} else {
			return false;
		}
	}

	private static final int drawListLines(Graphics g, int y, int n) {
		int lineY = 0;

		for (lineY = 0; lineY < n && lineIndex + lineY < lineCount; ++lineY) {
			drawText(g, lines[lineIndex + lineY], 8, y, (byte) 4, 4, 304);
			// Each text line is 11 pixels tall; the y after the last drawn line is returned.
			y += 11;
		}

		return y;
	}

	private static final void drawMenu(Graphics g, int y) {
		// Nothing is drawn on a frame where a key command was handled.
		if (!handleKeys() && progval != 6) {
			drawFrame(g);
			if (progval < 5) {
				if (animationTable[0] != 0) {
					String text = getText(animationTable[0] & 127);
					if (menuId == 0) {
						text = decodeText(menuTitles[cursorIndex - 1][2]);
					}

					drawText(g, text, 0, y, (byte) 5, 1, 306);
					y += 33;
				} else if (menuId == 2 || menuId == 1) {
					y += 33;
				}

				int startIndex = 1;
				if (comboCount > 7) {
					// more than seven visible entries: find the first one so the cursor stays in view
					if (cursorIndex == firstFreeIndex) {
						startIndex = cursorIndex;
					} else {
						// Walks back from the end to choose the first drawn row so the cursor
						// falls inside the seven-row window, stopping at the first visible entry.
						byte above = 4;
						byte below = 0;

						for (startIndex = animationTable.length - 2; startIndex > firstFreeIndex && above > 0;
								--startIndex) {
							if ((animationTable[startIndex] & 128) == 0) {
								if (startIndex > cursorIndex) {
									++below;
								} else if (startIndex < cursorIndex) {
									--above;
								} else if (below < above) {
									above = (byte) (7 - below);
								} else {
									above = (byte) (7 - above);
								}
							}
						}

						// The loop decremented once more after the budget ran out.
						if (above == 0) {
							++startIndex;
						}
					}

					drawArrows(g, true, true);
				}

				int drawY = 1;

				for (int i = startIndex; i < animationTable.length - 2 && drawY <= 7; ++i) {
					if ((animationTable[i] & 128) == 0) {
						// Rows are 18 pixels apart, at most seven rows.
						int rowY = y + (drawY - 1) * 18;
						if (cursorIndex != i) {
							if (menuId != 19 && menuId != 3 || i != 2) {
								drawText(g, getText(animationTable[i]), 10, rowY, (byte) 4, 4, 320);
							} else {
								drawText(g, getText(animationTable[i]), 0, y + 14 + 2, (byte) 5, 1, 320);
							}
						} else if (menuId != 19 && menuId != 3 || i != 1) {
							// The cursor sprite is positioned in scrolled coordinates and painted
							// with the clip reset to the full 320x240 screen.
							cursor.x = 5 + scrollX;
							cursor.y = rowY - 3 + scrollY;
							cursor.setFrame(menuId == 17 ? 2 : 1, 0);
							g.setClip(0, 0, 320, 240);
							cursor.paint(g, 0);
							drawText(g, getText(animationTable[i]), 10, rowY, (byte) 5, 4, 320);
						} else {
							drawText(g, getText(animationTable[i]), 5, y, (byte) 5, 1, 320);
						}

						++drawY;
					}
				}

				byte z = (byte) (flags[1] ? 8 : 10);
				drawListLines(g, y, flags[1] ? 8 : 10);
				drawArrows(g, lineIndex > 0, lineIndex + z < lineCount);
				int labelIndex = animationTable.length - 2;
				if (animationTable[labelIndex] != 0) {
					drawText(g, getDisplayText(animationTable[labelIndex]), 0, 230, (byte) 4, 4, 320);
				}

				if (animationTable[labelIndex + 1] != 0) {
					drawText(g, getDisplayText(animationTable[labelIndex + 1]), 0, 230, (byte) 4, 8, 320);
				}

			}
		}
	}
}
