import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static boolean running	= true;

	public static int m_sound	 			= -1;


	// ==================================================
	// STATIC VARIABLES
	// ==================================================

	public static GameWorld			world				= null;
	public static int				scrollX				= 0;
	public static int				scrollY				= 0;
	public static boolean[]			flags				= new boolean[28];
	public static int				mode				= 1;
	public static byte				cameraMode			= 2;

	public static ByteArrayInputStream[ ] f_buffer = null;

	public static final short[ ] g_arrSizes_1 		= { 0, 0, 132, 0, 132, 0, 130 };
	public static final short[ ] g_arrSizes_2 		= { 0, 0, 129, 0, 129, 0, 73 };
	public static final byte  [ ] g_arrIDs_1 		= { 0, 1, 0,   0, 1, 2, 2 };
	public static final byte  [ ] g_arrIDs_2 		= { 0, 0, 0, 3, 0, 0, 3 };

	public static int m_keyPressed = 0;
	public static	int m_keyReleased		= 0;

	public static	Actor			a_buttonOk;
	public static	Actor			m_buttonCancel;

	/** Free state per slot */
	public static	boolean[ ]		m_towerActive;
	public static	short[ ]		m_columnX;
	public static	short[ ]		m_columnY;

	/** Row of the slot currently being clipped */
	private static byte				g_row				= 0;
	/** Column of the slot currently being clipped */
	private static byte				g_column			= 0;

	public static byte				activeCount2		= 0;
	public static byte				m_cursorPos			= 0;
	public static byte				cursorIndex2		= 0;

	public static	Image			m_arrBuff;

	public static final byte[]		saveData			= new byte[1001];
	public static byte[ ]	m_buf				= null;
	public static		int[ ]	values	 			= null;
	public static		boolean	s_versionInsertion;
	public static	int			middleFrame			= 0;

	public static byte				s_screenState		= 0;

	/** Step counter of the startup loading sequence */
	public static short		scrollPos	 		= 0;
	public static byte		barMax				= 0;

	public static	Random		random 				= new Random();

	public static int tmpX;
	public static int tmpY;

	public static int g_delta = 0;
	public static int g_time = 0;

	public static final short[] circleOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};

	public static int numberCircle = 0;

	public static boolean[ ]	unlocked			= new boolean[7];

	public static byte[ ]	charWidths			= null;
	public static byte[ ]	tileData			= null;
	public static byte[ ]	glyphWidthLarge		= null;
	public static byte[ ]	charIndex			= null;
	public static short[ ]	enemyX				= null;
	public static short[ ]	effectIds			= null;
	public static short[ ]	enemyY				= null;

	public static	short		selectedItemId		= -1;
	public static	int			buttonHandler		= -1;
	public static	int			barHeight			= 16;
	public static	int			spriteCount;
	public static	int			unitCount			= 0;
	public static	short[ ]	unitOrder			= null;
	private static	int			unitOrderCount		= 0;

	public static	Controller	c_gameTxtSelCursor;
	public static	Actor[ ]	a_player			= new Actor[25];
	public static	int[ ]		a_turretX			= null;

	public static	byte[ ][ ]	a_enemyX			= {{ 0, -8, 8 }, { 0, -8, 8 }, { 0, 0, 0 }, { 0, -8, 8 }};

	public static	Actor		a_disMan;
	public static	Actor		a_selDis;
	public static	byte		alarmState			= 0;
	public static	Actor		titleSprite;

	public static	int			messageCounter		= 0;
	public static	int			frameCounter2		= 0;
	public static	String		messageText;
	public static	String		currentLine;
	public static	int			menuCursor			= 0;
	public static	int			frameCount			= 0;
	public static	int			savedRow			= 0;
	public static	int			introTimer			= 0;
	public static	byte		dialogLines			= 0;

	public static	short		actionTimer 		= -1;
	public static	long		elapsedMillis;
	public static	long		lastFrameMillis;
	public static	short[ ]	bonuses				= new short[6];
	public static	short[ ]	enemyHp				= new short[6];
	public static	short		moneyCount;
	public static	short		s_coinScore;

	public static	byte		deathCount			= 0;
	public static	byte		savedAlarmState;
	public static	byte		savedScreenState;
	public static	byte[ ]		frameDeltas;
	public static	byte		scrollIndex			= 1;
	public static	int			menuId;
	public static	int			delayTimer;
	public static	int			g_menuFrame;
	private static	String		playerName;

	public static byte dialogIndex					= 0;
	private static 	int 	idleTicks 				= 0;

	// ==================================================
	// INTERNAL METHODS
	// ==================================================

	private static final void tickAnimations()
	{
		for (int i = 0; i < 25; i++)
		{
			if (a_player[i] == null)
			{
				continue;
			}

			// A finished animation goes back to frame 0 and is marked idle with lastAction -1.
			if (a_player[i].playerState.isDone())
			{
				a_player[i].playerState.frame = 0;
				a_player[i].lastAction = -1;
			}

			if (a_player[i].lastAction >= 0)
			{
				if (a_player[i].kind == 7)
				{
					// Kind 7 jumps back by 160 by 120 at frame 0, then steps 40 by 30 per frame,
					// so after four frames it is back at its start.
					if (a_player[i].playerState.frame == 0)
					{
						a_player[i].playerState.x -= 160;
						a_player[i].playerState.y -= 120;
					}
					else
					{
						a_player[i].playerState.x += 40;
						a_player[i].playerState.y += 30;
					}
				}
				a_player[i].playerState.advance();
			}
		}
	}
	
	private static final void drawFrame(Graphics g, boolean done1stFold)
	{
		world.drawLayer(g, true);

		drawBadge(g, (byte) 0);

		drawHud2(g);

		// Target the last active unit in unitOrder, or -1 when none is active.
		if (((s_screenState == 3) && (unitCount == 1)) || (s_screenState == 1))
		{
			a_disMan.targetIndex = -1;
			for (int i = unitOrderCount - 1; i >= 0; i--)
			{
				if (GameWorld.actors[unitOrder[i]].isActive())
				{
					a_disMan.targetIndex = unitOrder[i];
					break;
				}
			}
		}

		world.drawLayer(g, false);

		if ((s_screenState == 0) && ((m_keyPressed & 0x20000) != 0))
		{
			updateScore();
		}

		drawBadge(g, (byte) 2);

		drawOverlay(g, done1stFold);

		if (s_screenState == 0)
		{
			for (int i = 0; i < GameWorld.sortedCount; i++)
			{
				// Animation ids 83 to 88 get no status drawing.
				if (GameWorld.actors[GameWorld.sortedIndices[i]] != null)
					if ((GameWorld.actors[GameWorld.sortedIndices[i]].playerState.animationId < 83) || (GameWorld.actors[GameWorld.sortedIndices[i]].playerState.animationId > 88))
						GameWorld.actors[GameWorld.sortedIndices[i]].drawStatus(g);
			}
		}

		if (g_arrIDs_1[alarmState] == 1)
		{
			if (idleTicks < 5)
			{
				idleTicks++;
			}
			else
			{
				// Restart the counter at -500 to -999, so it climbs back to 5 only after 505 to
				// 1004 frames.
				idleTicks = -(500 + Math.abs(random.nextInt() % 500));
			}
			drawWaves(g, false);
		}
		else if (g_arrIDs_1[alarmState] == 2)
		{
			drawParticles(g);
		}

		if ((s_screenState == 0) || (s_screenState == 3) || (s_screenState == 4))
		{
			drawTransition(g);
		}

		if ((s_screenState != 0) && (s_screenState != 4))
		{
			if (s_screenState == 1)
			{
				a_disMan.draw(g);

				drawBonusItems(g);
			}
			else if (s_screenState == 3)
			{
				a_disMan.draw(g);
			}
			else if (s_screenState == 6)
			{
				if (selectedItemId >= 0)
				{
					g.setColor(0x0);
					// The default bar height of 16 gives a 128-pixel strip.
					g.fillRect(0, 0, 320, (barHeight << 3));
				}
			}
		}
		else
		{
			if (flags[19])
			{
				updateScore();
			}

			if ((selectedItemId < 0) && !(flags[19]))
			{
				a_disMan.draw(g);
			}
			drawHealth(g);
		}

		drawHud(g);
	}
	
	// ==================================================
	
	private static final void advancePhase(boolean transitionOnly)
	{
		if (dialogIndex != 4)
		{
			// Copy this phase's bonuses and money into enemyHp before they are zeroed. Index 5
			// holds the money, and the code below reads it for the coin score.
			enemyHp[5] = moneyCount;

			for (int i = 0; i < 5; i++)
				enemyHp[i] = bonuses[i];

			moneyCount = 0;

			for (int i = 0; i < bonuses.length; i++)
				bonuses[i] = 0;

			if (saveData[5] == 1)
			{
				alarmState++;

				// saveData[7] keeps one more than the highest level reached.
				if (alarmState > saveData[7] - 1)
					saveData[7] = (byte) (alarmState + 1);

				// A value of 7 is one past the last entry of the seven-entry tables, so it is
				// handled here before g_arrIDs_2 is indexed below.
				if (alarmState == 7)
				{
					alarmState = -1;
					saveData[7] = 0x7;
					s_screenState = 0x0;
				}
				else
				{
					saveData[8] = g_arrIDs_2[alarmState];
				}

				// saveData[9] grows by at most one per phase.
				if (alarmState > saveData[9] - 1)
					saveData[9]++;

				saveData[3] = alarmState;
			}

			if (saveData[5] == 1)
			{
				s_coinScore += enemyHp[5];

				if ((dialogIndex == 2) && (deathCount == 0))
				{
					if (alarmState != 1)
						saveData[10]++;

					// Set only for dialogIndex 2 with no deaths outside level 1.
					flags[15] = alarmState != 1;
				}
				else
				{
					flags[15] = false;
				}
			}

			// Persist only after all the counters above have been updated.
			syncRecordStore(true, false);
		}

		if (transitionOnly)
		{
			s_screenState = 7;
			middleFrame = 4;
		}
		else
		{
			handleMenuInput();
		}
	}
	
	// ==================================================
	private static final void drawWorld(Graphics g)
	{
		switch (dialogIndex)
		{
		case 2:
		case 4:
		case 8:
			
			// The result runs only on the frame the timer reaches zero, which is five frames after
			// it is set to 5.
			actionTimer--;
			
			if (actionTimer == 0)
			{
				if (dialogIndex != 4)
				{
					elapsedMillis += System.currentTimeMillis() - lastFrameMillis;
					
					int val;
					
					// time bonus for finishing within 600 seconds
					if ((val = 600 - (int) (elapsedMillis / 1000)) > 0)
					{
						moneyCount += val * 1;
					}
					
					for (int i = 0; i < unitCount; i++)
					{
						if (GameWorld.actors[i] != null)
						{
							// Each surviving unit adds its hit points plus 100.
							moneyCount += GameWorld.actors[i].hitPoints * 1 + 100;
						}
					}
					
					if (dialogIndex == 2)
					{
						moneyCount += 500;
					}
				}
				
				if ((alarmState < 6) && (saveData[5] == 1))
				{
					drawPanel(g, false);
				}
				else
				{
					advancePhase(false);
				}
				return;
			}
			break;
			
		default:
			break;
		}
	}
	
	private static final void drawPanel(Graphics g, boolean a_quick)
	{
		if (!a_quick)
		{
			// The text id rises by 2 per level, plus 1 after a death, minus 1 past level 0. For
			// example, level 3 with dialogIndex 2 gives 179 + 6 + 0 - 1 = 184.
			introTimer = 0xB3 +
					(alarmState * 2) +
					(dialogIndex == 4 ? 1 : 0) -
					(alarmState == 0 ? 0 : 1);
		}
		
		messageCounter = 0;
		frameCounter2 = 0;
		dialogLines = 0;

		flags[18] = true;

		// Ids from 0xCC upward have no text.
		if (introTimer >= 0xCC)
		{
			messageText = "";
		}
		else
		{
			messageText = wrapText(g, getText(introTimer), 38, (byte) 4, 316);
		}
		
		currentLine = "";
		menuCursor = 2;
		frameCount = 0xB5;
		savedRow = menuCursor;
		
		scrollY = 0;
		scrollX = 0;
		
		stopAllPlayers();
		
		if (!a_quick)
		{
			advancePhase(true);
			loadMenuImages();
		}
	}
	
	// ==================================================
	public static final void playSound(int sound)
	{
		scrollPos = 0;
		flags[11] = true;
		
		if (sound == 2)
		{
			middleFrame = 5;
			saveData[8] = 3;
		}
		else if (sound == 4)
		{
			// This option acts only while no result countdown is running.
			if (actionTimer == 0)
			{
				if (alarmState == 0)
				{
					actionTimer = 5;
					dialogIndex = 2;
				}
				else
				{
					middleFrame = 5;
					saveData[8] = 0;
				}
			}
		}
		else
		{
			if (sound == 0)
			{
				middleFrame = 7;
				saveData[8] = 1;
			}
			else if (sound == 1)
			{
				middleFrame = 7;
				saveData[8] = 2;
				flags[4] = true;
			}
			else if (sound == 6)
			{
				middleFrame = 5;
				saveData[8] = 4;
			}
			else if (sound == 3)
			{
				initNewGame();
			}
		}
	}
	
	// ==================================================
	private static final void drawMinimap(Graphics g)
	{
		if (checkPause() || checkPauseMenu())
		{
			return;
		}

		unlocked[1] = false;

		handleInput();

		// cursorIndex2 reaching spriteCount - 1 means every waiting actor has finished. A missing
		// actor 0 counts as a loss and adds a death.
		if (((cursorIndex2 == spriteCount - 1) || (GameWorld.actors[0] == null)) && (actionTimer == 0))
		{
			if (GameWorld.actors[0] == null)
			{
				dialogIndex = 4;
				deathCount++;
			}
			else
			{
				dialogIndex = 2;
			}

			actionTimer = 5;
		}

		drawWorld(g);

		// activate one waiting actor whose slot is free
		if ((activeCount2 < 3) && (GameWorld.actors != null))
		{
			// At most one waiting actor is activated per frame; setting i to spriteCount ends the
			// loop. No more than three are active at once.
			for (int i = 1; i < spriteCount; i++)
			{
				if (GameWorld.actors[i] != null)
				{
					// A true entry means the slot given by lastAction is free. Taking it marks the
					// slot busy until the actor finishes.
					if (m_towerActive[GameWorld.actors[i].lastAction] == true)
					{
						m_towerActive[GameWorld.actors[i].lastAction] = false;
						GameWorld.actors[i].lifetime = 80;
						GameWorld.actors[i].delay = 20;
						GameWorld.actors[i].active = true;
						activeCount2++;
						i = spriteCount;
					}
				}
			}
		}

		if (middleFrame >= 4)
		{
			return;
		}
		
		if (GameWorld.actors == null)
		{
			world.drawLayer(g, true);
			world.drawLayer(g, false);
			return;
		}

		int level;
		
		for (int i = 0; i < spriteCount; i++)
		{
			if (GameWorld.actors[i] != null)
			{
				level = 1;

				// Actor 0 is always updated. The others are skipped while delayed or inactive.
				if (GameWorld.actors[i].delay > 0)
				{
					GameWorld.actors[i].delay--;

					if (i != 0)
					{
						level = 0;
					}
				}

				if ((GameWorld.actors[i].active == false) && (i != 0))
				{
					level = 0;
				}

				if (level == 0)
				{
					continue;
				}
				
				// Finished actors of type 2 or 5 hand their slot and active count back. The actor
				// is released before its array entry is cleared.
				if ((GameWorld.actors[i].finished == true) && (GameWorld.actors[i].delay == 0))
				{
					if ((GameWorld.actors[i].type == 2) || (GameWorld.actors[i].type == 5))
					{
						activeCount2--;
						cursorIndex2++;
						m_towerActive[GameWorld.actors[i].lastAction] = true;
					}

					GameWorld.actors[i].release(false);
					GameWorld.actors[i] = null;
				}
				else
				{
					GameWorld.actors[i].update();
				}
			}
		}

		world.drawLayer(g, true);

		for (int i = 1; i < spriteCount; i++)
		{
			if ((GameWorld.actors[i] != null) && (GameWorld.actors[i].active == true))
			{
				// slot index -> row and column of a three-column grid
				g_row = 0;
				g_column = (byte) GameWorld.actors[i].lastAction;

				// Split the slot index into a three-column grid: slot 7 gives column 1, row 2.
				// clipToSprite reads these fields, so they must be set before it is called.
				while (g_column >= 3)
				{
					g_column -= 3;
					g_row++;
				}

				if ((GameWorld.actors[i].playerState.animationId >= 83) || ((GameWorld.actors[i].delay > 0) && (GameWorld.actors[i].type == 5)))
				{
					clipToSprite(g, (byte) GameWorld.actors[i].lastAction, true);
					GameWorld.actors[i].draw(g);
				}
				else if (GameWorld.actors[i].finished == false)
				{
					clipToSprite(g, (byte) GameWorld.actors[i].lastAction, false);
					GameWorld.actors[i].draw(g);
				}
			}
		}

		world.drawLayer(g, false);

		// Restore the full play-area clip after the per-slot clips above.
		g.setClip(0, 0, 320, 195);

		a_disMan.draw(g);

		drawHud(g);
	}
	
	// ==================================================
	private static final void clipToSprite(Graphics g, byte index, boolean isSkill)
	{
		g.setClip(0, 0, 320, 195);
		g.setColor(0x0);

		int width = 0;
		int size = 0;
		
		if (isSkill == true)
		{
			width = 8;
			size = 32;
		}
		else
		{
			width = 16;
			size = 32;
		}
		
		// Blank the slot with black, then clip to the same box. A skill slot is 16 pixels wide,
		// any other is 32, and both are 32 tall, ending at the row's Y.
		g.fillRect(m_columnX[g_column] - width, yPosition((short) g_column, (short) g_row) - size, width << 1, size);
		g.setClip(m_columnX[g_column] - width, yPosition((short) g_column, (short) g_row) - size, width << 1, size);
	}

	// ==================================================
	
	private static final short yPosition(short column, short row)
	{
		// Only the row decides the Y position; the column is ignored.
		return m_columnY[row];
	}

	// ==================================================
	
	private static final void drawBonusItems(Graphics g)
	{
		if (a_buttonOk == null)
		{
			a_buttonOk = new Actor(0xA, 0xC9, 15, 0, (byte) 0x2A, 0, 0);
		}

		if (m_buttonCancel == null)
		{
			m_buttonCancel = new Actor(0xA, 0xCA, 16, 0, (byte) 0x2B, 0, 0);
		}

		g.setClip(0, 0, 320, 240);
		a_buttonOk.setPosition(scrollX, 0);
		a_buttonOk.playerState.setFrame(0, 0);
		a_buttonOk.draw(g);

		a_buttonOk.setPosition(scrollX, 0xA1);
		a_buttonOk.playerState.setFrame(0, 1);
		a_buttonOk.draw(g);

		g.setClip(0, 0, 320, 240);
		a_buttonOk.setPosition(scrollX, 0);
		a_buttonOk.playerState.setFrame(0, 2);
		a_buttonOk.draw(g);

		a_buttonOk.setPosition(scrollX, 0xA1);
		a_buttonOk.playerState.setFrame(0, 3);
		a_buttonOk.draw(g);

		flags[23] = false;

		// flags[23] is set when the scroll is within 40 pixels of either end.
		if (scrollX < 0x28)
		{
			a_buttonOk.setPosition(0, 0);
			a_buttonOk.playerState.setFrame(1, 0);
			a_buttonOk.draw(g);
			flags[23] = true;
		}
		else if (scrollX > (GameWorld.scrollLimit - 0x28))
		{
			a_buttonOk.setPosition(GameWorld.scrollLimit, 0);
			a_buttonOk.playerState.setFrame(2, 0);
			a_buttonOk.draw(g);
			flags[23] = true;
		}

		// 0x50 + 0x50 * 2 is 240 pixels right of the scroll position.
		m_buttonCancel.setPosition(scrollX + 0x50 + (0x50 * 2), 0xA1);
		m_buttonCancel.draw(g);
		m_buttonCancel.playerState.advance();
	}
	
	// ==================================================
	
	private static final void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, 240);
		// Drawing color goes back to black for later calls.
		g.setColor(0, 0, 0);
	}

	// ==================================================
	private static final void runStartupStep(Graphics g)
	{
		switch (scrollPos)
		{
		case 0:
			loadConfig();
			playerName = "AAAA";
			saveData[3] = -1;
			saveData[9] = 1;
			saveData[12] = 100;
			saveData[7] = 1;
			syncRecordStore(false, false);
			break;
		case 1:
			loadImage(4);
			break;
		case 2:
			loadImage(5);
			break;
		case 3:
			loadTables();
			c_gameTxtSelCursor = new Controller(0);
			c_gameTxtSelCursor.configure(27);
			c_gameTxtSelCursor.step = 2;
			c_gameTxtSelCursor.enabled = true;
			break;
		case 4:
			titleSprite = new Actor(0x11, 0, 0x1f, 0, (byte) 0x2d, 0, 0);
			clearTables();
			break;
		case 5:
			charWidths = loadResource("/fs");
			
			glyphWidthLarge = loadResource("/fss");
			loadImage(25);
			break;
		case 6:
			tileData = loadResource("/fb");
			break;
		case 7:
			// running offsets from the width tables
			enemyX = new short[charWidths.length];

			// Running offsets: widths {3, 5, 4} give offsets {0, 3, 8}. The last width is never
			// needed.
			for (int i = 1; i < charWidths.length; i++)
			{
				enemyX[i] = (short) (enemyX[i - 1] + charWidths[i - 1]);
			}

			enemyY = new short[glyphWidthLarge.length];

			for (int i = 1; i < glyphWidthLarge.length; i++)
			{
				enemyY[i] = (short) (enemyY[i - 1] + glyphWidthLarge[i - 1]);
			}
			break;
		case 8:
		case 9:
		case 10:
			prepareTracks(scrollPos - 8);
			break;
		case 11:
			effectIds = new short[tileData.length];

			for (int i = 1; i < tileData.length; i++)
			{
				effectIds[i] = (short) (effectIds[i - 1] + tileData[i - 1]);
			}
			break;
		case 12:
			// character code -> glyph index
			charIndex = new byte[256];

			for (int i = 0; i < charIndex.length; i++)
			{
				// 0xff marks characters that have no glyph.
				charIndex[i] = (byte) 0xff;
			}

			// Digits map to 0 to 9 and lowercase letters to 10 to 35. Uppercase letters stay
			// unmapped.
			for (int i = 0x30; i < 0x3a; i++)
			{
				charIndex[i] = (byte) (i - 0x30);
			}

			for (int i = 0x61; i <= 0x7a; i++)
			{
				charIndex[i] = (byte) ((i - 0x61) + 10);
			}

			// Punctuation and accented characters follow from index 36 in this fixed order.
			charIndex[0x2f] = (byte) (10 + 26);
			charIndex[0x21] = (byte) ((10 + 26) + 1);
			charIndex[0x3a] = (byte) ((10 + 26) + 2);
			charIndex[0x3f] = (byte) ((10 + 26) + 3);
			charIndex[0x2e] = (byte) ((10 + 26) + 4);
			charIndex[0x2d] = (byte) ((10 + 26) + 5);
			charIndex[0x27] = (byte) ((10 + 26) + 6);
			charIndex[0xea] = (byte) ((10 + 26) + 7);
			charIndex[0xe9] = (byte) ((10 + 26) + 8);
			charIndex[0xe8] = (byte) ((10 + 26) + 9);
			charIndex[0xe7] = (byte) ((10 + 26) + 10);
			charIndex[0xf6] = (byte) ((10 + 26) + 11);
			charIndex[0x22] = (byte) ((10 + 26) + 12);
			charIndex[0xe0] = (byte) ((10 + 26) + 13);
			charIndex[0x2c] = (byte) ((10 + 26) + 14);
			charIndex[0xfa] = (byte) ((10 + 26) + 15);
			charIndex[0xf1] = (byte) ((10 + 26) + 16);
			charIndex[0xe2] = (byte) ((10 + 26) + 17);
			charIndex[0xf3] = (byte) ((10 + 26) + 18);
			charIndex[0xaa] = (byte) ((10 + 26) + 19);
			charIndex[0xa1] = (byte) ((10 + 26) + 20);
			charIndex[0xed] = (byte) ((10 + 26) + 21);
			charIndex[0xf2] = (byte) ((10 + 26) + 22);
			charIndex[0xe4] = (byte) ((10 + 26) + 23);
			charIndex[0xfc] = (byte) ((10 + 26) + 24);
			charIndex[0xec] = (byte) ((10 + 26) + 25);
			charIndex[0xf9] = (byte) ((10 + 26) + 26);
			charIndex[0xbf] = (byte) ((10 + 26) + 27);
			charIndex[0xf4] = (byte) ((10 + 26) + 28);
			charIndex[0xdf] = (byte) ((10 + 26) + 29);
			charIndex[0x9c] = (byte) ((10 + 26) + 30);
			charIndex[0xe1] = (byte) ((10 + 26) + 31);
			charIndex[0x23] = (byte) ((10 + 26) + 32);
			charIndex[0x2a] = (byte) ((10 + 26) + 33);
			charIndex[0x2b] = (byte) ((10 + 26) + 34);
			charIndex[0xee] = (byte) ((10 + 26) + 35);
			charIndex[0xa9] = (byte) ((10 + 26) + 36);
			charIndex[0xfb] = (byte) ((10 + 26) + 37);
			break;
		case 13:
			loadTexts(true);
			break;
		case 14:
			// Defaults are built only when saveData[11] is zero.
			boolean val = saveData[11] == 0;

			if (val)
			{
				initData();
			}
			break;
		//--------------------------------------------------
		case 15:
			loadImage(37);
			break;
		case 16:
			break;
		default:
			// Steps from 17 onward are handed on as loading steps starting at 0.
			runLoadingStep(scrollPos - 17);
			break;
		}

		// Each call performs exactly one step and then advances.
		scrollPos++;
	}
	
	// ==================================================
	private static final void runLoadingStep(int index)
	{
		switch (index)
		{
		case 0:

			if (world != null)
			{
				GameWorld.bufferGraphics.setClip(0, 0, 320, 240);
				world.drawBackground(GameWorld.bufferGraphics, 0, 0);
			}
			
			frameDeltas = new byte[8];
			frameDeltas[0] = -3;
			frameDeltas[1] = 5;
			frameDeltas[2] = -3;
			frameDeltas[3] = 5;
			frameDeltas[4] = -3;
			frameDeltas[5] = 0;
			frameDeltas[6] = (byte) 3;
			frameDeltas[7] = 0;
			return;
		//--------------------------------------------------
		case 11:

			if (world != null)
			{
				setMusicEnabled(false);
				return;
			}
			break;
		//--------------------------------------------------
		case 12:
			
			// Level and screen state are saved here and restored at step 15, after the world has
			// been built from the first flagged level.
			savedAlarmState = alarmState;
			savedScreenState = s_screenState;
			
			alarmState = 0;
			s_screenState = 0;

			// index of the first flagged level
			for (int i = 0; !GameWorld.levelFlags[i]; i++)
			{
				alarmState++;
			}
			return;
		//--------------------------------------------------
		case 13:
			world = new GameWorld();
			return;
		//--------------------------------------------------
		case 14:
			return;
		case 15:

			world.reset();
			
			alarmState = savedAlarmState;
			s_screenState = savedScreenState;
			
			GameWorld.refreshFlag = false;
			
			scrollX = scrollY = 0;
			scrollIndex = 1;
			savedScreenState = 0;
			break;
		//--------------------------------------------------
		default:

			try
			{
				// Steps with no work only pause, which paces the progress bar.
				Thread.sleep(40);
			} catch (InterruptedException e)
			{
			}
			break;
		}
		
	}
	
	// ==================================================
	
	public static final void gcAndSleep(int time)
	{
		// Collect garbage before pausing so the pause also gives it time.
		System.gc();
		
		try
		{
			Thread.sleep(time);
		}catch (Exception e)
		{
		}
	}

	// ==================================================
	private static final void drawProgressBar(Graphics g)
	{
		if (flags[6])
		{
			drawLoadingBackground(g);
		}

		int y = 217;
		int x = 4;
		
		g.setColor(0x0);
		
		if ((delayTimer == 5) && (menuId != 17))
		{
			// The narrow box and bar are used only outside mode 1 while screen state 5 is current
			// or saved.
			if ((saveData[5] != 1) && ((s_screenState == 5) || (savedScreenState == 5)))
			{
				g.fillRect(121, 175, 78, 45);
				y = 192;
				x += 121;
			}
			else
			{
				g.fillRect(0, 178, 320, 63);
			}
		}
		else if (menuId == 18)
		{
			if ((s_screenState == 7) && (delayTimer != 16))
			{
				g.fillRect(0, 178, 320, 62);
			}
			else if (delayTimer == 16)
			{
				y = 220;
				g.fillRect(0, 200, 320, 40);
			}
			else
			{
				g.fillRect(0, 195, 320, 45);
			}
		}
		else if (flags[17])
		{
			y = 224;
			g.fillRect(0, 224, 320, 16);
		}
		else
		{
			g.fillRect(0, 193, 320, 47);
		}

		g.setColor(0xff << 16);
		// drawRect covers width + 1 by height + 1 pixels, so the clip is one pixel wider and
		// taller than the outline to keep its right and bottom edges.
		g.setClip(x, y, 320 - (x << 1) + 1, 11);
		g.drawRect(x, y, 320 - (x << 1), 10);
		// The filled width is scrollPos out of barMax of the inner width. With x = 4 the inner
		// width is 312, so step 5 of 10 fills 156 pixels. barMax must not be zero.
		g.fillRect(x, y, (scrollPos * (320 - (x << 1))) / barMax, 10);

		scrollPos++;
	}
	
	// ==================================================
}
