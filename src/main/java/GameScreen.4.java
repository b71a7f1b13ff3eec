import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable{

	public static boolean running = true;
	public static int currentSound = -1;

	public static GameWorld stage=null;	
	
	public static int scrollX=0;
	public static int scrollY=0;
	public static boolean[] flags=new boolean[28];
	
	public static int mode=1;

	public static byte phase=2;
	
	private static int idleTicks2[]=new int[1];
	private static int[] tempCounter =new int[1];
	public static final short bufferSizeA[]={0,0,132,0,132,0,130};
	public static final short bufferSizeB[]={0,0,129,0,129,0,73};
	public static final short bufferOffsetC[]={0,0,0,209,0,209,209};
	public static final byte bufferGroupA[]={0,1,0,0,1,2,2};
	public static int keyState = 0;
	public static int heldKeys = 0;
	public static short columnY[];
	
	private static byte menuCursor=0;

	public static Image logoImage;
	
	public static final byte[] saveData=new byte[1001];
	public static byte[] dataBuffer=null;
	public static int fileOffset=0;
	public static int[] highScores=null;
	public static boolean loaded;

	public static int hitCount2=0;
	public static byte screenState=0;
	
	public static long startTime=0L;
	public static long elapsedTime=0L;
	public static short scrollPos=0;	
	public static byte barMax=0;

	public static int animTime;
	
	public static int dirY, endX, endY;
	public static int coins=0;
	public static int deltaX=0; 
	public static int hitCount=0;
	public static final short circleOffsets[] = {-2, -1, 0, 1, 2, 1, 0, -1};
	public static int health=0;
	public static int columnCount=0;

	public static Image images[]=new Image[50];	

	public static byte[] charWidths=null;
	public static byte[] tileData=null;
	public static byte[] glyphWidthLarge=null; 	
	public static byte[] charIndex = null;
	public static short enemyX[]=null,enemyY[]=null,effectIds[]=null;
	public static int lastStep=-1; 
	
	public static int spriteCount; 
	public static byte playerIndex=-1;
	public static int[] entityIds =null;	
	public static short[] activeIndices =null;
	private static int activeCount=0;
	private static int activeIndex=0;		
	public static Controller cursor; 	

	public static Actor[] sprites = new Actor[25];
	public static Actor[] effectSprites=null;	
	public static int spawnTimes[]=null;
	public static int rowOffsets[]=null;
	public static byte bounceTable[][]={ 
		 								{0,-8,8},{0,-8,8},
		 								{0,0,0},
		 								{0,-8,8}
		 								};
	public static Actor ufoSprite;
	public static Actor cursorSprite;
	public static int currentSlot=-1;		
	
	public static byte alarmState = 0;
	 
	public static long gameTime=0L;
	public static long pauseTime=0L;	
	public static Actor bossSprite;		
		
	public static Actor dialogSprite;
	public static Actor titleSprite;
	public static int moveDelay=0;
	public static int progress=0;
	public static int shotCount=0;
	public static int hitCounter=0;
	public static long lastFrameMillis;

	public static short[] bonuses= new short[6];
	public static short[] enemyHp= new short[6];
	
	public static short moneyCount;
	public static short minDamage; 	
	public static Random rng;
	public static byte brightness;
	public static byte frameDeltas[];	
	public static byte scrollIndex=1;	 	
	public static boolean isLoading=false; 
	
	public static boolean gameOver=false;
	public static int menuId, delayTimer;
	public static byte bonusFlag = 0;
	public static byte doorState=0;
	public static byte dialogIndex=0; 
	
	private static byte[] packedData;
	private static int hudX = 45;
	private static int panelHeight = 44;
	private static int bobY = 0;
	private static int bobX = 0;
	private static long bobTimer = 0L;
	private static int[][] pathNodes;

	/**
	 * Each id fills its own slots out of the 25: id 3 takes 0-8 and 22-24, id 2 takes 9-12, id 1
	 * takes 13-20, id 6 takes 21. Id 5 creates nothing.
	 */
	private static final void initSprites(int id) {
		
		if (id == 0) 
		{
			ufoSprite=new Actor(10,127,2,3,(byte) 48,100,285);
			
			if(screenState==0 || screenState==4){
				cursorSprite=new Actor(10,200,12,0,(byte) 24,0,0);
			}
			else if (screenState==3) 
			{
				cursorSprite=new Actor(10,200,24,0,(byte) 9,0,0);
				cursorSprite.variant=GameWorld.variantFlags[alarmState]?2:0;		
			}			
			
		} 
		else
			if(id==1) 
			{
			for (int idx = 13; idx < 21; idx++)
				sprites[idx]=new Actor(6,1,7,0,(byte) 23,0,0);
			} 
		else if (id == 2) 
		{
			for (int idx = 9; idx < 13; idx++)
				sprites[idx]=new Actor(6,3,7,3,(byte) 23,0,0);
		} 
		else if (id == 3) 
		{
			for (int idx = 5; idx < 9; idx++)
				sprites[idx]=new Actor(6,2,7,1,(byte) 23,0,0);

			for (int idx = 0; idx < 5; idx++)
				sprites[idx] =new Actor(6,0,7,4,(byte) 23,0,0);

			for (int idx = 22; idx < 25; idx++)
				sprites[idx]=new Actor(6,8,7,7,(byte) 23,0,0);
		} 
		else if (id == 4)
		{ 			
			Controller.loadSet(11);
			loadImage(36);
		}
		else if (id == 5) 
		{
			
		}
		else if (id == 6) 
		{
			int idx=21;

			sprites[idx]=new Actor(6,7,8,0,(byte) 26,0,0);

			bossSprite=new Actor(11,0,13,0,(byte) 39,0,0);
		}
	}
	
	private static final void releaseSprites() {
		for (int idx = 0; idx < 25; idx++)
		{
			if (sprites[idx] != null) 
			{
				sprites[idx].dispose(true);
				sprites[idx] = null;
			}
		}
		if (effectSprites != null) {
		
			// Assumes effectSprites holds four non-null entries whenever it is non-null.
			for(int j=0;j< 4;j++)
			{
				effectSprites[j].dispose(true);
				effectSprites[j] = null;
			}
			effectSprites=null;
			spawnTimes=null;
			rowOffsets=null;
		}
			
			if (ufoSprite != null) {
				ufoSprite.dispose(true);
				ufoSprite = null;
			}

			if (cursorSprite != null) {
				cursorSprite.dispose(true);
				cursorSprite = null;
			}
		
			clearBackdropImage(); 
			clearOverlayImage(); 
		
			if (bossSprite != null) {
				bossSprite.dispose(true);
				bossSprite = null;
			}
	}

	private static final void loadLevelImages() {
		if (screenState==3) 
		{
			loadImage(48);
			loadImage(8);
			
			loadImage(13);
			loadImage(32);
			loadImage(33);
		} else {
			loadImage(24);
			loadImage(31);
			// health and columnCount take image 31's width and height.
			health = images[31].getWidth();
			columnCount = images[31].getHeight();
		}
	}
	
	/**
	 * Must use the same screenState as loadLevelImages, or the other state's images are left
	 * loaded.
	 */
	private static final void releaseLevelImages(){
		if (screenState==3) 
		{
			images[48]=null;
			images[8]=null;
			
			images[13]=null;
			images[32] =null;
			images[33]=null;
		} 
		else
		{
			images[24]=null;
			images[31] =null;
		}	
	}
	
	private static final void setMusicEnabled(boolean b) {
		
		if(!b && stage!=null && ufoSprite!=null && ufoSprite.anim !=null){
	 			// Saves only when disabling with a loaded stage whose ufo sprite has an animation.
	 			syncRecordStore(true,false);
		}
		
		clearReferences();		
		
		// Sets 4, 14, 15, 16, 27 and 31 stay loaded.
		for(int i=0;i<fileOffset;i++)
		{	
		if(i==27) continue;		
			if(i==4 || i==14 || i==31 || i==16 || i==15) continue;		
			Controller.unloadSet(i);
		}
		
		if(stage!=null){
			stage.unload();
			// While flags[7] is set, the stage, sprites and tables survive this unload.
			if(!flags[7]) {GameWorld.clearStatic(); images[stage.imageIndex]=null; stage=null;}
	}
		
		if(!flags[7])
		{
			releaseSprites();
		clearTables();
		entityIds=null;
		activeIndices=null;
		}
		
		disposeButtons();
	
		images[31]=null;
	
	clearWaves();
	}
	
	private static final void releaseLogoImage() {
		images[2]=null;
	}

	private static final void loadMenuImages() {
		loadImage(2);
		loadImage(22); 
		loadImage(21);
	}

	private static final void drawEntities(Graphics g) {
		// flags[24] is set from loading step 0 until step 14, so loading frames show the buffer
		// rendered at step 0 instead of the live stage.
		if(flags[24]){	
		
		g.drawImage(GameWorld.backBuffer,-GameWorld.viewX,-GameWorld.viewY,0x14);
		
		if(screenState==1 && flags[7]){
		drawBonusItems(g);
		}
		
		return;
		}
		else if(hitCount2==3 &&( menuId==5||menuId==6 || menuId==18))
		{
			g.drawImage(images[37],0,0,0x14);	
		}	
		else if (menuId==19 && hitCount2==3) 
		{			
			g.drawImage(images[44],0,0,0x14);
		}
		else if(menuId==17 && hitCount2==3) 
		{
			g.setClip(0,0,320,240);
			
			titleSprite.setPosition(scrollX, scrollY);			
			titleSprite.anim.setAnimation(0, 0);
			titleSprite.draw(g);		
			
			titleSprite.setPosition(scrollX, scrollY+Controller.offsets[31][0]);					
			titleSprite.anim.setAnimation(1, 0);
			titleSprite.draw(g);					

			titleSprite.setPosition(scrollX, scrollY);					
			if(shotCount==0)
			{ 				
				titleSprite.anim.setAnimation(2, 0);				
				titleSprite.anim.playing=true;
				moveDelay=0;
			}

			titleSprite.anim.setAnimation(2, moveDelay);			
			titleSprite.draw(g);	
			titleSprite.anim.nextFrame();
			moveDelay=titleSprite.anim.frame;

			titleSprite.setPosition(0, Controller.offsets[31][2]);					
			if(shotCount==0) 
			{				
				titleSprite.anim.setAnimation(3, 0);
				titleSprite.anim.playing=true;
				progress=0;
			}

			titleSprite.anim.setAnimation(3, progress);
			titleSprite.draw(g);

			titleSprite.anim.nextFrame();
			progress=titleSprite.anim.frame;

			shotCount++;
			
			// When animation 2 wraps back to frame 0, the next call restarts both animations 2 and
			// 3 from frame 0, keeping them in step.
			if(moveDelay==0) shotCount=0;
			
			if(pathNodes==null){
			initWaves();
			}	
			drawWaves(g,true);
			
			return;
		}
		else if(!flags[1])
		{
			// Pan the view; on hitting an edge, undo the step and switch to the next direction.
			scrollX+=frameDeltas[scrollIndex];
			scrollY+=frameDeltas[scrollIndex+4]; 
			
			// The view may pan from 0 to mapWidth across and from 0 to mapHeight-45 down.
			if(scrollX<0 || scrollX>(GameWorld.mapWidth) || scrollY<0 || scrollY>(GameWorld.mapHeight-45))
			{
				scrollX-=frameDeltas[scrollIndex];
				scrollY-=frameDeltas[scrollIndex+4];
				scrollIndex++;
			}
			// frameDeltas holds four X steps at 0 to 3 and the matching Y steps at 4 to 7, so the
			// direction index wraps after 3.
			if(scrollIndex==4) scrollIndex=0; 
			GameWorld.scrollX=scrollX;
			GameWorld.scrollY=scrollY;
		}
		
			stage.drawLayer(g,true);
			stage.drawLayer(g,false);
			Thread.yield();
			if(!flags[1] && hitCount2==3) drawParticles(g);		
			 if(flags[1] && screenState==1){				
				 drawBonusItems(g); 				
			 }
			Thread.yield();
			short state=(short) alarmState;
			// In menu 16 with delayTimer at 25, the previous alarm state is used. At alarmState 0
			// this gives -1, which the next test handles before indexing bufferGroupA.
			if(menuId==16 && delayTimer==25) {state--;}
			if((flags[1] && (state == -1 || bufferGroupA[state] != 0))){
				
				if(state != -1 && bufferGroupA[state] != 1)
					drawParticles(g);
				else{
					
					if(pathNodes!=null){
						
					drawWaves(g,false);
					return;
					}
				}					
				}
		}

	private static final void drawFrame(Graphics g) {

		fillScreen(g, 0x966496);
		
		 if(menuId!=24 || hitCount2==5 || hitCount2==7)
			drawEntities(g);
			
		 try{
		 // Fixed 20 ms pause per frame; an interrupt only shortens it.
		 Thread.sleep(20);
		 }catch(InterruptedException ie){}
		 
		 if (images[2]==null) 
		 loadMenuImages();
		 
		 // These menus draw a full-screen picture, so the frame and border are skipped.
		 if(hitCount2==3 && (menuId==5 || menuId==6 || menuId==18 || menuId==19 || menuId==17)) return;
		 
		g.setClip(0,0, 320, 240);
		
		drawStripedRect(g, 0, 0, 320, 240);
		
		Thread.yield();		
	
		cursor.x=scrollX;
		cursor.y=scrollY;

		cursor.setAnimation(0,0);
		cursor.draw(g,0);
		
		cursor.x=scrollX;
		cursor.y+=Controller.offsets[27][0];

		cursor.setAnimation(0,1);
		cursor.draw(g,0);	
		
		if(!flags[1] && hitCount2!=5 && hitCount2!=7)
		{
			if(menuId!=24)
			{
				// Each animation frame is shown for two calls: the frame index is brightness/2.
				// With 4 frames, brightness runs 0 to 7 and shows frames 0,0,1,1,2,2,3,3.
				cursor.setAnimation(3, brightness++ >> 1);
				if(brightness==Controller.frames[27][3].length<<1) brightness=0;
			}
			else  cursor.setAnimation(0,0);
		}
		else
		{
				g.setClip(0, 0, 320, 240);
				g.setColor(0x000000);
				// Black bars of 47 px at top and bottom; 193+47 reaches the 240 px screen bottom.
				g.fillRect(0,0,320,47);
				
				g.fillRect(0,193,320, 47);

				cursor.setAnimation(0,2);
		}
		// Place the last piece flush with the right edge: 320 minus the width of set 27.
		cursor.x=scrollX+320-Controller.sizes[27][0];
		cursor.y=scrollY;
		cursor.draw(g,0);
	}

	/**
	 * Runs one loading step per call, chosen by scrollPos. Step 14 finishes: it resets scrollPos
	 * to 0 and switches hitCount2 to 2.
	 */
	private static final void runStateMachine(Graphics g) {

		switch (scrollPos) 
		{
		case 0:						
						
		if(menuId!=17) 
		  { 
		  GameWorld.bufferGraphics.setClip(0, 0, 320, 240);	
		GameScreen.stage.render(GameWorld.bufferGraphics, 0,0);	
		  }
		
			flags[24]=true; 
			releaseLevelImages();			
			
			screenState = saveData[8];

			if (screenState==3 || screenState==0 || screenState==4)
				loadMenuImages();		
			
			if (flags[4] || hitCount2 == 7) 
			{
				setMusicEnabled(true);
				flags[4] = false;
			}
			
			stopAllPlayers();
			gcAndSleep(300);		
			
			barMax=14;
			
		drawFrame(g);
		break;
					
			case 1:
				
				if(!flags[6]) releaseLogoImage();
				
				if(!flags[7] || hitCount2==7)
				{ 
				
				if(!flags[7] && hitCount2 == 5){
					if (GameWorld.variantFlags[(alarmState)]) 
						images[3]=null;
					 else
				      images[29]=null;
				}
				
				if(GameScreen.dataBuffer==null)
					loadTables();
				 
				if(dialogSprite==null)
					dialogSprite=new Actor(11,0,14,0,(byte) 40,0,0);
				}
				
				gcAndSleep(300);
				break;	
			
		case 2:
			initSprites(0);				
			break;
		case 3:
			initSprites(1);
			break;
		case 4:
			initSprites(2);
			break;
		case 5:		
			initSprites(3);
			break;
		case 6: 
			initSprites(4);
			break;
		case 7:
			initSprites(5);	
			break;
		case 8:
			initSprites(6);
			break;
		case 9:
			if(!flags[7]) 
			{
				GameScreen.stage=null;
				GameScreen.stage=new GameWorld(); 
			GameScreen.stage.create();
			}
			
			 GameWorld.ready=false;
			break;
				
		case 10:
					if(hitCount2==7)
					{	
						stage.resume();
						initScreen();
					}
					else
					stage.start();
			
			break;
			
		case 11:	
			 
			if(hitCount2==5) stage.resume();
			
			if(!flags[7]){
			activeCount=0;
			activeIndex=0;

			entityIds=null;
			activeIndices=null;
			
			for(int i=0;i<spriteCount;i++) 
			{
				if(GameWorld.actors[i]!=null)
					if(GameWorld.actors[i].anim.type==1) 
						 activeCount++;
			}

			// Both arrays are sized to the number of type-1 actors counted above, before
			// initTurrets fills them.
			entityIds=new int[activeCount];
			activeIndices=new short[activeCount];
			
			initTurrets();
			}
			
			if(hitCount2==5)
			{
				clearSelection();
				// playerIndex must point at an existing actor here.
				if(GameWorld.actors[playerIndex].state==0 || screenState==4){
					
				scrollX=endX;
				scrollY=endY;
				}
			}
			
			break;
		case 12:
			if(!flags[7] && hitCount2==5)
			{
			stage.prepare();
			}
		break;
		case 13:			
			applyScreenColor((byte) 2, 9342368);
		break;
	
		case 14: 
			
			drawProgressBar(g);
		
			// While flags[7] is set, money and bonuses are restored from the saved copy; otherwise
			// the current values are saved. flags[7] is cleared right after, so this choice is
			// made once per load.
			if (flags[7]) 
			{
				moneyCount = minDamage;
				
				for (int idx = 0; idx < bonuses.length; idx++)
					bonuses[idx] = enemyHp[idx];
			} 
			else 
			{
				minDamage = moneyCount;
				
				for (int idx = 0; idx < bonuses.length; idx++)
					enemyHp[idx] = bonuses[idx];
			}
			
			flags[7]=false;
			scrollPos=0;
			
			dialogIndex=0;
			doorState=0;
			bonusFlag=0;
			
			for(int i=0;i<GameWorld.actors.length;i++)
			{								 							
				countPickup(GameWorld.actors[i]);
			}			
			
			refreshView();
		
			if (hitCount2 == 5) 
			{
				if(!flags[7]) clearTables();
				loadLevelImages();
								
				if (flags[5]) 
				{
					syncRecordStore(false,true);
					flags[5]=false;
					endX=scrollX;
					endY=scrollY;
				}
			}
			hitCount=0;
			
			flags[24]=false;
			hitCount2 = 2;
			startTime=0L;
			elapsedTime=0L; 
			
			stopAllPlayers();
			// Restart the frame clock after the loading steps.
			lastFrameMillis = System.currentTimeMillis();
			
			return;
		}

		drawProgressBar(g);
		return;
	}	

	private static final void drawLabels(Graphics g) {
		
		if (gameOver) 
		{
			enterScreen();
		}
		else if (isLoading) 
		{
			resetScreen();
		} 
		else 
		{
			if (hitCount2!=3 && hitCount2!=2 && hitCount2!=4)
				refreshView();
			
			// idleTicks2 and tempCounter hold one entry each, so this loop runs mode-3 times: none
			// below mode 4, one at mode 4, and any higher mode would index past the arrays.
			for(int i=0; i<((mode- 4) + 1);i++) { idleTicks2[i]++; tempCounter[i]++; }
			switch (hitCount2) 
			{
			case 0:
			case 1: 
			{	int idx=0+hitCount2;

					if(idx==0 && images[0]==null) 
						{	
						 gameTime = System.currentTimeMillis(); 
						loadImage(idx); 
						pauseTime=0;
						}
					fillScreen(g, 0xFFFFFF);
					// Centre the splash image. For example, a 200 px wide image gives x =
					// (320-200)/2 = 60.
					drawImageClipped(g,(byte)idx,0,0, images[idx].getWidth(), images[idx].getHeight(), (320-images[idx].getWidth())>>1,(240-images[idx].getHeight())>>1, 0, false);
					
					// Startup steps run while scrollPos is at most 42. The second splash waits for
					// scrollPos above 42 before moving on.
					if(scrollPos-17 <= 25) 
						runStartupStep(g);				
					
					// Each splash stays at least 2000 ms, not counting pauseTime.
					if ((System.currentTimeMillis()-gameTime-pauseTime >= 2000L)) 
					{
						if (hitCount2==0) 
						{
							try{
							// A failed load is ignored; hitCount2 still advances.
							images[idx+1]=Image.createImage("/d.png");
							}catch(Exception e){													
							}
							
							hitCount2++;
						} 
						else
						if (hitCount2 == 1 && scrollPos>42) 
						{
							loadImage(idx + 1);
							if ((idx + 1)==2) 
								loadMenuImages();
							
							hitCount2++;

							packedData=loadResource("/sin");
							
							images[0]=null;
							images[1]=null;
							
							hitCount2=3;
							
							if(flags[0])						
							enterMenu(0, 0);
							else
							{
							enterMenu(1,1);
							spriteFrames[1][1]=(saveData[0]==0? 10:11);
							spriteFrames[1][2]=(saveData[1]==0? 13:14);
							}
						}
						
						gameTime = System.currentTimeMillis(); 
						pauseTime=0L;
					}
				break;
			}
			case 2:
				switch (screenState) 
				{
				case 0:
				case 1:
				case 3:
				case 4:
					stepGame(g);
					break;
				case 2:
					drawMinimap(g);
					break;	
					
				case 5:		
					
					drawTextLines(g,panelHeight,hudX);
					
					drawWaveform(g,panelHeight,hudX,0);
					drawWaveform(g,bobX,bobY,1);
					
					g.setClip(0, 0, 320, 240);
					
					drawTimer(g);
					
			// Every 20 seconds the second waveform moves to a new random position.
			if(System.currentTimeMillis()-bobTimer>20000L){
						
						bobTimer=System.currentTimeMillis();
					
							// bobX falls in 20 to 39 and bobY in 20 to 34.
							bobX=(Math.abs(rng.nextInt())%(40-20))+20;			
							bobY=(Math.abs(rng.nextInt())%(35-20))+20;
					}
					
					// Key bit 0x100 leaves screen 5 for menu 10.
					if ((keyState & 0x100)!=0) 
					{			
						enterMenu(10,0);
						
						flags[1]=true;
						
						flags[11]=true;
						delayTimer=25;
						loadMenuText(3, true);
					}
					
					break;
					
				case 6: 
					drawTitle(g);
					break;	
				}
				
				if (hitCount2==2) 
					startTime += 1;		
				
				break;
			case 3:
				
				drawMenu(g, 72);

				if (menuId==4) 
				{
					updateNameEntry(g);
					return;
				}
				
				if (hitCount2 != 6) 
				{
					if(menuId == 20 || menuId==18)
					{						
						drawGrid(g);					
						return;
					}
				}
				
				break;
			case 4:
				drawDialogScreen(g);
				break;				 
				
			case 5:
			case 7:
				runStateMachine(g);
				
				return;
			case 6:
				runLoadingStep((int)scrollPos);
			
				drawProgressBar(g);
				
				// Past step 25 loading is done: back to menu state 3, starting track 0 for menu 2
				// or track 2 for menu 18.
				if(scrollPos> 25) 
				{
					hitCount2=3;
					if(menuId==2) 						
					playTrack(0,true);	
					else if (menuId==18) 						
						playTrack(2,true);	
				}
				
				break;
			}
		}
	}
	
	// Font 4 is 10 px high, font 25 is 7 px high, any other font is 14 px high.
	// Returns the glyph width; draws it only when draw is set.
	private static final int drawGlyph(Graphics g, int val, int x, int y, byte align,boolean draw) 
	{
		// charIndex is keyed by lower-case codes, so upper-case letters share those glyphs. For
		// example, 'A' (65) becomes 'a' (97).
		if (val >= 65 && val <= 90) 
			val += 0x20;
		
		byte idx = charIndex[val];
		int w=0;
		
		if (align==4) 
		{
			w = charWidths[idx];	
			 if (!draw) return w;
			g.setClip(x, y, w , 10);
			// Each font is one strip image. Shifting it left by the glyph's offset and clipping to
			// w pixels shows only that glyph.
			g.drawImage(images[4], x-enemyX[idx], y, 20);
		} else
			if (align==25) 
				{
				// Font 25 has only glyphs 0 to 9 plus one fallback at 10, which every later index
				// is drawn with.
				if (idx > 9) 
					idx = 10;
				
				w = glyphWidthLarge[idx];
				if (!draw) return w;
				
				g.setClip(x, y, w , 7);
				g.drawImage(images[25], x-effectIds[idx], y, 20);
			}
		else
			{	
				w = tileData[idx];
				if (!draw) return w;
				g.setClip(x, y, w , 14);
				
				g.drawImage(images[5], x-enemyY[idx], y, 20);
			}
		
		// Restore the full 320x240 clip so later drawing is not cut to the glyph box.
		g.setClip(0,0,320,240);
		return w;
	}
	
	private static final int measureText(String text, byte type) 
	{
		int len = 0;

		for (int idx = 0; idx < text.length(); idx++) 
		{
			int val;
			// Lower-case letters go to upper case and then all upper-case letters back to lower
			// case, so every letter is measured by its lower-case entry. For example, 'a' goes 97
			// to 65 to 97, and 'A' goes 65 to 97.
			if ((val = text.charAt(idx))>= 97 && val<= 122)
				val -= 0x20;

			if (val>= 65 && val<= 90) 
				val += 0x20;

			if (val>= 32) 
			{
				// A space adds 3 px without looking up a glyph. Codes below 32 add nothing.
				if (val== 32) 
					len += 3;
				else
					if (type==4) 
						len += charWidths[charIndex[val]];
					else
						if (type==25) 
							{
							// For font 25, index 36 is measured with the width of glyph 10.
							if (charIndex[val] != 36) 
								len += glyphWidthLarge[charIndex[val]];
							else
								len += glyphWidthLarge[10];
							}
						else
							len += tileData[charIndex[val]];
			}
		}

		return len;
	}
}
