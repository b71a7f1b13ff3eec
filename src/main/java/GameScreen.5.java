import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// The game's main canvas: text layout and drawing, key input, show/hide handling,
// menu and level setup and the message bar.
public final class GameScreen extends GameCanvas implements Runnable {
	public static boolean firstShow = true;
	public static int savedScreen = -1;
	public static int savedMenu = -1;
	public static int savedMenuOption = -1;
	public static GameWorld level = null;
	public static int viewX = 0;
	public static int viewY = 0;
	public static boolean[] flags = new boolean[28];
	public static byte defaultMode = 2;
	public static ByteArrayInputStream[] inputStreams = null;
	private static int[] tempCounter = new int[1];
	private static int[] tempValue = new int[1];
	/**
	 * Indexed by stage, like stageKinds, so stage must stay within 0..6.
	 */
	public static final short[] areaWidths = { 0, 0, 449, 0, 449, 0, 443 };
	public static final short[] areaHeights = { 0, 0, 132, 0, 132, 0, 130 };
	public static final short[] innerWidths = { 0, 0, 440, 0, 440, 0, 272 };
	public static final short[] innerHeights = { 0, 0, 129, 0, 129, 0, 73 };
	public static final short[] areaTops = { 0, 0, 0, 209, 0, 209, 209 };
	public static final byte[] stageKinds = { 0, 1, 0, 0, 1, 2, 2 };
	public static int lastKeys = 0;
	public static int pressedKeys = 0;
	public static int heldKeys = 0;
	public static int tappedKeys = 0;
	public static int inputDelay = 0;
	public static short actorCount = 0;
	public static Actor decorActor;
	public static Actor backdropActor;
	public static boolean[] slotsFree;
	public static short[] columnX;
	public static short[] rowY;
	private static byte selectedRow = 0;
	private static byte selectedColumn = 0;
	public static byte spawnCursor = 0;
	public static byte spawnTimer = 0;
	public static byte phase = 0;
	public static Image overlayImage;
	public static final byte[] saveData = new byte[1001];
	public static InputStream resourceStream = null;
	public static byte[] byteBuffer = null;
	public static int[] intBuffer = null;
	public static boolean quit;
	public static boolean paused = false;
	public static int screen = 0;
	public static byte gameMode = 0;
	public static Random random = new Random();
	public static int roundScore;
	public static int roundHits;
	public static int roundMisses;
	public static int tickCounter = 0;
	public static short keyRepeatDelay = 4;
	public static int lockedTarget = 0;
	public static int aimTarget = 0;
	public static int bonusCount;
	public static boolean[] menusEnabled = new boolean[3];
	public static int messageTimer = 0;
	public static int messageBlinks = 0;
	public static int messageSpacing;
	public static int selection = 0;
	public static boolean[] unlocked = new boolean[7];
	public static boolean[] collected = new boolean[3];
	public static Image[] images = new Image[50];
	public static byte[] levelBytes = null;
	public static byte[] mapBytes = null;
	public static short[] mapShorts = null;
	public static short selectedItem = -1;
	public static int actorSlots;
	public static byte lastChoice = -1;
	public static int actorLimit = 0;
	public static Actor player;
	public static Actor panelActor;
	public static int pendingAction = -1;
	public static byte stage = 0;
	public static long pauseTime = 0L;
	public static Actor cursorActor;
	public static int bonusTimer = 0;
	public static int focusIndex = 0;
	public static short comboCount = 0;
	public static int currentTextId;
	public static String currentText;
	public static int stageTimer = 0;
	public static int bonusScore = 0;
	public static byte pageCount = 0;
	public static short lastSoundId = -1;
	public static byte deathAnimation = -1;
	public static short[] counters = new short[6];
	public static byte menuPage = 0;
	/**
	 * -999 means no key is down.
	 */
	private static int lastKeyCode = -999;
	public boolean painting = false;
	public static Graphics screenGraphics;
	public static boolean resumePending = false;
	public static boolean pausePending = false;
	public static long notifyGuardMs = 2000L;
	public static long notifyGuardStart = 0L;
	public int frameSkip = 1;
	public static int menu;
	public static int menuOption;
	public static int lineCount;
	public static int elapsedTicks;
	private static String[] lines = new String[150];
	private static long resumeTime = 0L;
	private static byte timerState = 0;
	private static int eventCountdown = 0;

	// Breaks the text into lines no wider than maxLineWidth; "\n\r" marks a page end.
	private static final String wrapText(Graphics graphics, String input, int height,
			byte font, int maxLineWidth) {
		String out = "";
		int currentLine = 0;
		int lineWidth = 0;
		// Lines are 10 pixels high, or 14 for font 5, as in drawText: a height of 129 allows 12
		// lines, or 9 with font 5.
		int maxLines = height / 10;
		if (font == 5) {
			maxLines = height / 14;
		}

		int endIndex;
		// After a line break endIndex goes back to wordStart, so index = endIndex - 1 followed by
		// index++ restarts at the same word, which then goes on the new line.
		for (int index = 0; index < input.length(); index = endIndex - 1, index++) {
			endIndex = index;
			char nextChar = input.charAt(endIndex);
			int wordWidth = 0;
			int wordStart = endIndex;

			// measure the next word together with its trailing space
			for (; nextChar != ' ' && endIndex < input.length(); endIndex++) {
				if ((nextChar = input.charAt(endIndex)) == ' ') {
					// A space counts as 3 pixels, the same advance drawText uses.
					wordWidth += 3;
				} else {
					// Drawing is off here, so drawGlyph only returns the glyph width.
					wordWidth += drawGlyph(graphics, nextChar, 0, 0, font, false);
				}
			}

			if ((lineWidth += wordWidth) >= maxLineWidth) {
				if (++currentLine >= maxLines) {
					out += "\n\r";
					currentLine = 0;
					// pageCount is not reset here and counts only breaks that start a new page,
					// not the final one.
					pageCount++;
				} else {
					out += "\n";
				}

				lineWidth = 0;
				endIndex = wordStart;
			} else {
				out += input.substring(index, endIndex);
			}
		}

		out += "\n\r";
		return out;
	}

	public static final void drawText(Graphics graphics, String text, int x,
			int y, byte font, int anchor, int areaWidth) {
		int xPos = 0;

		// A font whose image is not loaded draws nothing.
		if (images[font] == null) {
			return;
		}

		if ((anchor & 1) != 0) {
			// Centres within areaWidth: a 100-pixel text in 320 gives an offset of 110. The offset
			// comes from the whole text and a line feed resets it to 0, so later lines start at
			// the left edge.
			xPos = areaWidth - measureText(text, font) >> 1;
		} else if ((anchor & 8) != 0) {
			xPos = areaWidth - measureText(text, font);
		}

		if ((anchor & 32) != 0 && font == 25) {
			y -= 7;
		}

		int lineHeight = 10;
		if (font == 5) {
			lineHeight = 14;
		}

		for (int index = 0; index < text.length(); ++index) {
			char nextChar;
			if ((nextChar = text.charAt(index)) < ' ') {
				// control characters: only a line feed moves the pen
				if (nextChar == '\n') {
					y += lineHeight;
					xPos = 0;
				}
			} else if (nextChar == ' ') {
				xPos += 3;
			} else {
				xPos += drawGlyph(graphics, nextChar, x + xPos, y, font, true);
			}
		}
	}

	public final void keyPressed(int keyCode) {
		if (inputDelay > 0) {
			return;
		}

		// Only one key counts as held. A new press first releases the previous one, and heldKeys
		// is replaced rather than or-ed. An unknown code maps to 0 and so clears heldKeys.
		if (lastKeyCode != -999) {
			this.keyReleased(lastKeyCode);
		}

		heldKeys = keyToMask(keyCode);
		lastKeyCode = keyCode;
	}

	public final void keyReleased(int i) {
		// A key may no longer be in heldKeys because a later press already released it or because
		// it was pressed during inputDelay. Its release is then recorded as a tap instead.
		if ((heldKeys & keyToMask(i)) != 0) {
			heldKeys &= ~keyToMask(i);
		} else {
			tappedKeys |= keyToMask(i);
		}

		lastKeyCode = -999;
		keyRepeatDelay = 1;
	}

	// Maps a device key code to the game's key bit.
	private static final int keyToMask(int i) {
		switch (i) {
			case -7:
				return 64;
			case -6:
				return 32;
			case -5:
				return 1;
			case -4:
				return 16;
			case -3:
				return 8;
			case -2:
				return 4;
			case -1:
				return 2;
			case 1:
			case 116:
				return 2;
			case 2:
			case 98:
				return 4;
			case 3:
			case 102:
				return 8;
			case 4:
			case 104:
				return 16;
			case 5:
			case 103:
				return 1;
			case 6:
				return 32;
			case 7:
				return 64;
			// 35, 42 and 48 to 57 are the Canvas codes of #, * and the digit keys.
			case 35:
			case 112:
				return 262144;
			case 42:
			case 105:
				return 131072;
			case 48:
			case 111:
				return 128;
			case 49:
			case 114:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
				return 65536;
			default:
				return 0;
		}
	}

	/**
	 * Nothing is drawn here; renderFrame draws into the GameCanvas buffer and flushes it.
	 */
	public final void paint(Graphics graphics) {
	}

	public final void renderFrame() {
		// Press edges are taken before the reentrancy check, so they update even on a frame that
		// is not drawn.
		pressedKeys = ~lastKeys & heldKeys;
		lastKeys = heldKeys;

		if (painting) {
			return;
		}

		painting = true;
		if (screenGraphics == null) {
			screenGraphics = this.getGraphics();
		}

		drawScreen(screenGraphics);
		painting = false;
		this.flushGraphics();
	}

	public final void showDisplay() {
		if (!paused) {
			Display.getDisplay(CMIDlet.midlet).setCurrent(this);
		}
	}

	public final void requestPause() {
		paused = true;
	}

	public final void showNotify() {
		// Visibility changes within notifyGuardMs (2000 ms) of notifyGuardStart are ignored
		// entirely, including the pause bookkeeping.
		if (System.currentTimeMillis() - notifyGuardStart < notifyGuardMs) {
			return;
		}

		// hideNotify stored the time of hiding in pauseTime; this turns it into the length of the
		// pause in milliseconds.
		pauseTime = System.currentTimeMillis() - pauseTime;
		if (saveData[8] == 5 && timerState == 2) {
			resumeTime = System.currentTimeMillis();
			timerState = 1;
			elapsedTicks = 0;
			lineCount = 0;
		}

		paused = false;
		resumePending = true;
	}

	/**
	 * Handles the resume flagged by showNotify and clears resumePending.
	 */
	private static final void enterPauseMenu() {
		// The first call only clears firstShow; players are stopped and menu 24 opened only on
		// later calls.
		if (firstShow) {
			firstShow = false;
		} else {
			stopAllPlayers();
			if ((!flags[1] && screen != 0 && screen != 1 && screen != 4
					|| screen == 5 || screen == 7)
					&& (screen != 3 || menu != 24)) {
				setMenu(24, 0);
			}
		}

		flags[11] = true;
		flags[2] = true;
		focusIndex = -1;
		messageBlinks = 0;
		if (screen == 4) {
			drawPanel(screenGraphics, true);
		}

		// Forgets the key that was down before the interruption so the next press does not release
		// it.
		lastKeyCode = -999;
		refreshView();
		resumePending = false;
	}

	public final void hideNotify() {
		if (System.currentTimeMillis() - notifyGuardStart < notifyGuardMs) {
			return;
		}

		// The start time is kept here so showNotify can turn it into a duration.
		pauseTime = System.currentTimeMillis();
		paused = true;
		stopAllPlayers();
		pausePending = true;
	}

	/**
	 * Handles the hide flagged by hideNotify and clears pausePending.
	 */
	private static final void exitPauseMenu() {
		refreshView();
		if (screen == 2) {
			resumeGame();
		}

		// The position is not saved while menu 24 is open on screen 3, so the saved screen, menu
		// and option never point at that menu. Saving comes after resumeGame and before
		// setMenu(14, 0), so the values from before the switch are kept.
		if (screen != 3 || menu != 24) {
			savedMenuOption = menuOption;
			savedMenu = menu;
			savedScreen = screen;
		}

		if (screen == 2) {
			setMenu(14, 0);
		}

		flags[2] = true;
		lastKeyCode = -999;
		pausePending = false;
	}

	private static final void clearMenuReferences() {
		Actor.slotStates = null;
		Actor.slotTimers = null;
		Actor.slotValues = null;
	}

	private static final void disposeMenuActors() {
		// Each actor is released once and its field nulled, so a second call does nothing.
		if (backdropActor != null) {
			backdropActor.release(true);
			backdropActor = null;
		}

		if (decorActor != null) {
			decorActor.release(true);
			decorActor = null;
		}
	}

	private static final void initMenu() {
		if (gameMode == 1) {
			flags[21] = false;
			panelActor = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			decorActor = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);
			backdropActor = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);
			flags[23] = true;
			player.setPosition(GameWorld.fill + 320 >> 1, 97);
			player.frame.setFrame(11, 0);
			short firstSlot = (short) actorSlots;
			actorSlots += 30;
			spawnCursor = 0;
			spawnTimer = 30;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			actorCount = firstSlot;
			int[] yValues = { 70, 115, 155 };

			// alternate spawning just off the left and right edges, cycling through three heights
			for (int i = firstSlot; i < actorSlots; ++i) {
				GameWorld.actors[i] = new Actor(2, 0, 3, 0, (byte) 7,
						(i & 1) == 0 ? -15 : GameWorld.fill + 320 + 15, yValues[i % 3]);
				GameWorld.actors[i].speedIndex = 0;
				actorCount++;
			}
		}

		if (gameMode == 2) {
			columnX = new short[3];
			columnX[0] = 80;
			columnX[1] = 144;
			columnX[2] = 208;
			rowY = new short[3];
			rowY[0] = 63;
			rowY[1] = 127;
			rowY[2] = 191;
			panelActor = new Actor(10, 200, 18, 0, (byte) 46, 0, 0);
			player.setPosition(160, 97);
			player.frame.setFrame(11, 0);
			// Replaces the whole actor array, dropping every actor created earlier.
			GameWorld.actors = null;
			GameWorld.actors = new Actor[41];
			actorSlots = 41;
			spawnCursor = 0;
			GameWorld.actors[0] = new Actor(0, 0, 0, 0, (byte) 6, 0, 195);
			GameWorld.actors[0].apply = false;
			GameWorld.actors[0].setPosition(viewX + 160, GameWorld.actors[0].frame.baseline);
			actorCount = 1;
			int targetCount = 0;
			int specialCount = 0;

			// fill the 3x3 grid with random actors: at most 30 of type 7 and 10 of type 11
			for (int slot = 1; slot < actorSlots; ++slot) {
				int spawnType;
				if (specialCount != 10) {
					if (targetCount != 30) {
						spawnType = Math.abs(random.nextInt()) % actorSlots;
					} else {
						spawnType = 31;
					}
				} else {
					spawnType = 30;
				}

				// Cell 0 to 8 of the 3x3 grid: column spawnPos % 3, row spawnPos / 3.
				int spawnPos = Math.abs(random.nextInt()) % 9;
				if (spawnType <= 30) {
					GameWorld.actors[slot] = new Actor(2, 0, 3, 0, (byte) 7, columnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].speedIndex = 0;
					++targetCount;
				} else {
					GameWorld.actors[slot] = new Actor(5, 3, 10, 0, (byte) 11, columnX[spawnPos % 3],
							yPosition((short) (spawnPos % 3), (short) (spawnPos / 3)) + 5);
					GameWorld.actors[slot].frame.mirrored = true;
					++specialCount;
				}

				GameWorld.actors[slot].slotIndex = (short) spawnPos;
				GameWorld.actors[slot].apply = false;
				GameWorld.actors[slot].frameIndex = 4;
				GameWorld.actors[slot].setState((byte) 0);
				actorCount++;
				player.id = 0;
				roundMisses = 0;
				roundHits = 0;
			}

			GameWorld.worldTick = 0;
			GameWorld.scroll = 0;
			viewY = 0;
			viewX = 0;
			spawnCursor = 0;
			counters[4] = 0;
			slotsFree = new boolean[9];

			for (int i2 = 0; i2 < 9; ++i2) {
				slotsFree[i2] = true;
			}

			createDimOverlay();
		}

		phase = 0;
		lastSoundId = 0;
		flags[10] = menusEnabled[0] = true;
		flags[19] = flags[20] = false;
		flags[13] = false;
	}

	private static final void clearActors() {
		for (int i = 0; i < actorLimit; ++i) {
			if (GameWorld.actors[i] != null) {
				GameWorld.actors[i].extra = false;
			}
		}
	}

	/**
	 * Returns the first match among the first actorLimit slots, or -1.
	 */
	private static final int findActorById(int id) {
		for (int i = 0; i < actorLimit; ++i) {
			if (GameWorld.actors[i] != null && GameWorld.actors[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	private static final void initLevel() {
		if (gameMode == 3) {
			Actor.lifeTimer = 15;
		}

		flags[25] = stage != 0;
		deathAnimation = -1;
		createDimOverlay();
		if (stageKinds[stage] == 1) {
			initWaves();
		}

		Actor.kameoOffset = -10;
		Actor.kameoStyle = -28;
		Actor.numOrbs = -21;
		Actor.kameoDifficulty = 200;
		Actor.orbDuration = 150;
		Actor.arrowDamage = -1;
		Actor.staffX = 0;

		for (int i = 0; i < 3; ++i) {
			Actor.chosenOrb0[i] = Actor.defaultOrbs0[i];
			Actor.chosenOrb1[i] = Actor.defaultOrbs1[i];
		}

		Actor.infiniteMorph = 4;
		Actor.infiniteMorph2 = 4;

		for (int i = 0; i < 3; ++i) {
			Actor.orbUsed[i] = false;
		}

		bonusCount = 0;
		flags[9] = gameMode != 3;
		menusEnabled = new boolean[3];
		enableAllMenus();
		Actor.advanceFlag = true;
		clearActors();
		unlocked = new boolean[7];
		collected = new boolean[3];
		if (gameMode == 3) {
			unlocked[0] = true;
		} else {
			unlocked[0] = false;
		}

		Actor.slotStates = new byte[9];
		Actor.slotTimers = new short[9];
		Actor.slotValues = new short[9];

		for (int i = 0; i < 9; ++i) {
			Actor.slotTimers[i] = Actor.slotValues[i] = Actor.slotStates[i] = 0;
		}

		Actor.orbCounts[0] = Actor.orbCounts[1] = Actor.orbCounts[2] = 0;
		flags[19] = flags[20] = false;
		flags[13] = false;
		flags[20] = gameMode == 4;
		lastSoundId = 0;
		// random.nextInt() % 500 lies in -499..499, so the countdown starts between -500 and -999.
		eventCountdown = -(500 + Math.abs(random.nextInt() % 500));
		flags[11] = true;
		flags[14] = true;
		selectedItem = -1;
		aimTarget = -1;
		lockedTarget = -1;
	}

	public final void run() {
		quit = false;
		long startTime = 0L;

		while (!quit) {
			Thread.yield();
			// While paused the loop spins without counting down inputDelay or drawing.
			if (paused) {
				continue;
			}

			if (inputDelay > 0) {
				--inputDelay;
			}

			long thisTime = System.currentTimeMillis();

			this.renderFrame();

			// hold the frame rate at 20 frames per second, divided by frameSkip
			for (; System.currentTimeMillis() - thisTime < (long) (this.frameSkip
					* 1000 / 20); Thread.yield()) {
				;
			}
		}

		CMIDlet.midlet.destroyApp(true);
	}

	// Reads a resource whose first four bytes hold its little-endian length.
	public static final byte[] loadResource(String path) {
		byte[] data = null;

		try {
			resourceStream = path.getClass().getResourceAsStream(path);
			// Bytes 0 to 3 form a little-endian length: bytes 0x10, 0x02, 0x00, 0x00 give 16 + 2 *
			// 256 = 528.
			int length = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8)
					+ ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16);
			// The length stored in /texts.bin counts 4 more bytes than are read here.
			if (path.equals("/texts.bin")) {
				length -= 4;
			}

			data = new byte[length];
			resourceStream.read(data);
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
			;
		}

		return data;
	}

	public static final void drawImageClipped(Graphics graphics, byte imageIndex,
			int srcX, int srcY, int width, int height, int x, int y,
			int flipped, boolean fullScreen) {
		// Draws nothing when the part lies wholly outside the 320x240 screen; the bottom limit is
		// skipped for full-screen drawing.
		if (x + width >= 0 && y + height >= 0 && x < 320 && (y < 240 || fullScreen)) {
			if (flipped != 0) {
				// Mirrors the source rectangle: in a 100-pixel image, srcX 10 and width 20 become
				// 70.
				srcX = images[imageIndex].getWidth() - srcX - width;
			}

			// clipRect only narrows the current clip, so the area's clip is set again after
			// drawing.
			graphics.clipRect(x, y, width, height);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			graphics.drawImage(images[imageIndex], x - srcX, y - srcY, 20);
			// restore the clip of the current play area
			if (!fullScreen) {
				if (screen != 3 && screen != 5 && screen != 7) {
					if (gameMode == 1) {
						graphics.setClip(0, 40, 320, 121);
					} else if (gameMode == 2) {
						graphics.setClip(0, yPosition((short) selectedColumn,
								(short) selectedRow) - 32, 320, 32);
					} else {
						graphics.setClip(0, 0, 320, 195);
					}
				} else {
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				graphics.setClip(0, 0, 320, 240);
			}
		}
	}

	public static final void showMessage(int textId) {
		lineCount = 0;
		String text;
		if ((text = getText(textId)) == null) {
			messageTimer = 0;
			messageBlinks = 0;
		} else {
			splitLines(text, 310);
			// Spreads the free height of the 45-pixel bar evenly: two lines give (45 - 20) / 3 = 8
			// pixels of spacing.
			messageSpacing = (45 - lineCount * 10) / (lineCount + 1);
			messageTimer = 10;
			// The shift binds after the addition: one line gives 6 blinks, two lines give (3 + 1)
			// << 1 = 8.
			messageBlinks = 3 + (lineCount > 1 ? lineCount - 1 : 0) << 1;
		}
	}

	// Draws the blinking message bar at the bottom of the screen; false when no message is shown.
	private static final boolean showMessage(Graphics graphics) {
		if (messageBlinks > 0) {
			graphics.setClip(0, 195, 320, 45);
			graphics.setColor(0);
			graphics.fillRect(0, 195, 320, 45);
			drawBackground(graphics);
			// Text shows on even counts; after each step the timer is set to 10 frames for a shown
			// phase and 5 for a hidden one.
			if ((messageBlinks & 1) == 0) {
				int lineY = 195 + messageSpacing;

				for (int line = 0; line < lineCount; ++line) {
					drawText(graphics, lines[line], 0, lineY, (byte) 4, 1, 320);
					lineY += 10 + messageSpacing;
				}
			}

			--messageTimer;
			if (messageTimer < 0) {
				--messageBlinks;
				messageTimer = (messageBlinks & 1) == 0 ? 10 : 5;
			}

			if (messageBlinks <= 0) {
				flags[11] = true;
			}

			return true;
		} else {
			return false;
		}
	}

	public static final void enableAllMenus() {
		for (int i = 0; i < menusEnabled.length; ++i) {
			menusEnabled[i] = true;
		}
	}

	private static final void drawBackground(Graphics graphics) {
		panelActor.setPosition(viewX, viewY + 240 - 45);
		panelActor.frame.setFrame(panelActor.state == 12 ? 11 : 4, 0);
		panelActor.frame.draw(graphics, 0);
	}
}
