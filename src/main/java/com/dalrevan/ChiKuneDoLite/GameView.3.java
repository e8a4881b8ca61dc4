package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.engine.Image;
import com.engine.Language;
import com.game.engine.SoundManager;
import com.engine.VirtualButton;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	public static int frameCounter;

	/** Screen width. */
	public static int screenWidth;
	/** Screen height. */
	public static int screenHeight;

	public static String gameUrl = "http://games.example/?game_content_id=86010&op=" + GameView.opId;
	public static String messageOne = null;
	static int songNo = 0;

	public static boolean musicOn = false;

	public static boolean finished = false;

	static SoundManager sound = new SoundManager();

	/** Key input servicing. */
	static ByteReader inputState = new ByteReader();

	/** Graphics servicing. */
	static GameGraphics painter = new GameGraphics();

	/** Sprites servicing. */
	static ActionDecoder spriteRenderer = new ActionDecoder();

	/** Dialog servicing. */
	static DialogScene effectManager = new DialogScene();

	public static final int buttonShadowColorAlt = GameGraphics.makeColor(179, 44, 0);

	/** Current music track. */
	static byte currentSound = 18;

	static int enemyCount2 = 0;

	int delayTicks;                          // delay frames
	public ProgressDialog progressDialog;

	int counter = 0;

	/**
	 * 12 percent of roundTimer. For example, 480 gives 57.
	 */
	final int buttonHeight2 = roundTimer * 12 / 100;

	byte difficulty = 3;

	byte opponentLives = 3;

	int cursorX2 = 0;

	int cursorY = 0;

	int comboLength = 0;

	int comboCount = 0;

	int counters2 = 0;

	int counters3 = 0;

	int extraOffset = 0;

	boolean needsRedraw2 = false;

	int comboLevel = 1;

	int lives = 3;

	MessageBox countdown = new MessageBox();

	private int comboPhase = 0;                             // combo phase

	byte[] flags = { 1, 0, 0, 3, 1, 2, 0, 0 };
	byte[] levelCounts = new byte[16];

	boolean isStarted = false;

	boolean drawShadows = false;

	SpriteState fighters2 = new SpriteState();

	int[] pairScratch = new int[2];

	int inputFlags = 0;

	int continues = 0;

	boolean needsRedraw;

	int[] bonusValues;

	int gameMode;

	int gameState;

	int ammoCount;

	int bonusEnergy;

	int animateState;

	int jumpTimer; // jump step

	int fadeOffset;

	int lineCount;

	int[] counters;

	boolean grounded;

	int attackTimer; // attack step

	int attackStep;

	int guardTimer;

	int frameTicks;

	int introState;

	int blinkTimer;

	int menuState;

	boolean gameOver;

	int counter2;

	int cursorSlot;

	int enemyCount;

	int cursorIndex;

	int dropStage;

	int attackMode;

	int enemyHeight;

	byte enemyKind;

	float zoomScale;

	/**
	 * This field is the current position on the scene.
	 */
	int[] bannerX;
	/**
	 * This field is the current position on the scene.
	 */
	int[] bannerY;

	int bossTimer;

	ActState animA;

	int fadeStep;

	AdManager callback;

	private void drawOverlay()
	{
		Image image;

		if ( (gameState <= 5) && ((inputFlags & 8) != 0) )
		{
			image = SpriteCache.getImage(22);

			if ( image != null )
			{
				painter.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}
		else
		{
			image = null;
		}

		if ( gameState == 6 )
		{
			image = SpriteCache.getImage(12);

			if ( image != null )
			{
				painter.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}

		if ( gameState == 10 )
		{
			// Here image is always null on entry, because gameState 10 skips both earlier
			// branches. With neither flag bit set, nothing is drawn.
			if ( (inputFlags & 1) != 0 )
			{
				image = SpriteCache.getImage(16);
			}
			else if ( (inputFlags & 2) != 0 )
			{
				image = SpriteCache.getImage(17);
			}

			if ( image != null )
			{
				// This one is centred on the real screen size, not the design size.
				painter.drawSprite( image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2 );
			}
		}

		if ( gameState == 11 )
		{
			if ( (inputFlags & 16) != 0 )
			{
				image = SpriteCache.getImage(21);
				painter.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}

		if ( gameState == 15 )
		{
			image = SpriteCache.getImage(20);
			painter.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
		}

		if ( (gameState >= 20) && (gameState < 30) )
		{
			// Darken view

			GameGraphics.setAlpha(200);
			// The top 20 pixels are left undimmed. Alpha goes back to 255 so that later drawing is
			// opaque.
			GameGraphics.fillRect(0, 20, screenWidth, screenHeight - 20, 0);
			GameGraphics.setAlpha(255);

			int modifier = 0;
			int value2 = 0;
			// The bonus total is rebuilt from counters[2] on every frame, so ammoCount never
			// builds up across frames. For example, bonusValues[1] = 12 gives 1200 points for this
			// row.
			int score = bonusValues[1];

			score *= 100;
			image = SpriteCache.getImage(25);

			for ( int i = 0; i < 6; ++i )
			{
				// Six row bands, 28 pixels apart, starting at y 68.
				painter.drawSpriteRegion( image, 0, 0, 220, 28, 17, (70 + i * 28) - 2 );
			}

			ammoCount = counters[2];
			ammoCount += score;
			image = SpriteCache.getImage(26);
			painter.drawSprite( image, 20, 70 );

			// counters[1] reveals the rows one at a time: score at 0, hits at 1, the 5000 bonus at
			// 2, stars at 3, total at 4, rank at 5.
			if ( counters[1] >= 0 )
			{
				drawScore( 72, score );
			}

			modifier = fighters2.hitCount;
			modifier *= 100;
			ammoCount += modifier;
			image = SpriteCache.getImage(28);
			painter.drawSprite( image, 20, 98 );

			if ( counters[1] > 0 )
			{
				drawScore( 100, modifier );
			}

			image = SpriteCache.getImage(29);
			painter.drawSprite( image, 20, 126 );

			if ( (inputFlags & 16) != 0 )
			{
				value2 = 5000;
			}

			if ( counters[1] >= 2 )
			{
				drawScore( 128, value2 );
			}

			ammoCount += value2;

			// starCount is narrowed to a byte before it is shown and scored, so only its low eight
			// bits count.
			modifier = (byte)fighters2.player.starCount;
			image = SpriteCache.getImage(23);
			painter.drawSprite( image, 20, 154 );

			if ( counters[1] >= 3 )
			{
				drawScore( 156, modifier );
			}

			modifier *= 100;
			ammoCount += modifier;

			image = SpriteCache.getImage(24);
			painter.drawSprite( image, 20, 212 );
			// The rank row adds its points to ammoCount before the total is drawn below, so the
			// total only includes the rank bonus once counters[1] reaches 5.
			if ( counters[1] >= 5 )
			{
				image = SpriteCache.getImage(27);
				// Each rank needs at least two of its three thresholds (hits, bonusValues[1], max
				// combo). The checks run from the highest rank down, and the first match wins.
				if ( ((fighters2.hitCount >= 100) && (bonusValues[1] >= 40)) || ((fighters2.hitCount >= 100) && (fighters2.player.maxCombo >= 5)) || ((fighters2.player.maxCombo >= 5) && (bonusValues[1] >= 40)) )
				{
					painter.drawSpriteFrame( image, 0, 14, 18, 155, 212 );
					ammoCount += 5000;
					bonusEnergy = fighters2.player.maxHealth;
				}
				else if ( ((fighters2.hitCount >= 80) && (bonusValues[1] >= 30)) || ((fighters2.hitCount >= 80) && (fighters2.player.maxCombo >= 4)) || ((fighters2.player.maxCombo >= 4) && (bonusValues[1] >= 30)) )
				{
					painter.drawSpriteFrame( image, 1, 14, 18, 155, 212 );
					ammoCount += 3000;
					bonusEnergy = fighters2.player.maxHealth / 2;
				}
				else if ( ((fighters2.hitCount >= 80) && (bonusValues[1] >= 20)) || ((fighters2.hitCount >= 80) && (fighters2.player.maxCombo >= 4)) || ((fighters2.player.maxCombo >= 4) && (bonusValues[1] >= 20)) )
				{
					painter.drawSpriteFrame( image, 2, 14, 18, 155, 212 );
					// No points at this rank or below, only energy. With maxHealth 120, the four
					// ranks give 120, 60, 40 and 30 (integer division).
					bonusEnergy = fighters2.player.maxHealth / 3;
				}
				else
				{
					painter.drawSpriteFrame( image, 3, 14, 18, 155, 212 );
					bonusEnergy = fighters2.player.maxHealth / 4;
				}
			}

			image = SpriteCache.getImage(30);
			painter.drawSprite( image, 20, 182 );
			if ( counters[1] >= 4 )
			{
				drawScore( 184, ammoCount );
			}
		}

		countdown.draw();
	}

	private void resumePlay()
	{
		callback.release();

		animateState = 0;
		comboPhase = 1000;
	}

	private void initStageIntro()
	{
		jumpTimer = (20);
		fadeOffset = 0;
		counters[1] = counters[0] = 0;

		currentSound = 12;
		// Looped, unlike the one-shot track in step 21.
		sound.playMusic( currentSound, true );

		comboPhase = 9999;

		countdown.speed = 10;
		initScreen();

		GameGraphics.setFontStyle( buttonShadowColorAlt );

		// Count the lines of the stage text, split at "%Q" markers and at the wrap width
		int numLines = 0;
		String input = GameConstants.stageText;
		if ( input != null )
		{
			int width = GameGraphics.designWidth - 20;
			int index = 0;
			int end;
			do
			{
				// Each segment runs to the next "%Q" marker or to the end of the text.
				end = input.indexOf( "%Q", index );

				int len = (end != -1 ? end : input.length()) - index;

				int len2 = GameGraphics.wrapTextWidth( input, index, len, width );
				// A wrapped segment overwrites end, so the loop keeps going even when no marker
				// was found.
				if ( len2 >= 0 )
				{
					// When the segment wraps, end is moved back 2 so that index = end + 2 lands
					// exactly after the wrapped part. For example, index 0 with len2 15 gives end
					// 13 and next index 15.
					end = index + len2 - 2;
					len = len2;
				}

				if ( len >= 0 )
				{
					index = end + 2;
					++numLines;
				}
			}
			while ( end != -1 );
		}
		lineCount = numLines;
		grounded = false;
	}

	private void updateStageIntro()
	{
		switch ( jumpTimer )
		{
			case 0:
				if ( inputState.isHeld( 7 ) )
				{
					fadeOffset -= 9;
				}
				else
				{
					fadeOffset--;
				}

				if ( counters[0] == 0 )
				{
					counters[1]++;
				}

				// counters[1] is set to 10 here, so the branch below is taken on the first pass
				// through step 0.
				counters[1] = 10;

				if ( counters[1] > 8 )
				{
					if ( continues == 0 )
					{
						if ( (comboLevel == 4) && (lives == 5) )
						{
							// pairScratch[0] is 1-based here, and only levels 0 to 14 of
							// levelCounts are ever counted.
							int level = pairScratch[0] - 1;

							if ( (level >= 0) && (level < 15) )
							{
								levelCounts[level]++;

								// The per-level count is capped at 99.
								if ( levelCounts[level] >= 99 )
								{
									levelCounts[level] = 99;
								}

								// Saving runs on its own thread so that this frame does not block.
								Thread thread = new SaveGameThread( this );
								thread.start();
							}
						}
						// The else-if allows only one promotion per pass. Reaching level 3 raises
						// lives to at least 4, and reaching level 4 raises them to at least 5.
						if ( comboLevel == 2 )
						{
							if ( lives <= 3 )
							{
								lives = 4;
							}
							comboLevel = 3;
						}
						else
						if ( comboLevel == 3 )
						{
							if ( lives <= 4 )
							{
								lives = 5;
							}
							comboLevel = 4;
						}

						saveState();
					}
					// flags[1] bit 8 marks that the longer first-time path has been taken.
					// Assigning 8 clears every other bit in flags[1].
					if ( (continues == 0) && ((flags[1] & 8) == 0) )
					{
						flags[1] = 8;
						jumpTimer = (4);
						delayTicks = 40;
					}
					else
					{
						// Steps are set before the wait. waitFrames() is polled with the
						// delayTicks set alongside.
						jumpTimer = (1);
						delayTicks = 20;
						countdown.startEffect( 12 );
					}
				}
				break;
			case 1:
				if ( countdown.isDone() )
				{
					if ( inputState.isHeld( 8 ) || !waitFrames() )
					{
						countdown.startEffect( 13 );
						jumpTimer = (5);
					}
				}
				break;
			case 4:
				if ( !waitFrames() )
				{
					jumpTimer = (1);
					delayTicks = 20;
					countdown.startFade( 12, 1 );
					flags[1] &= ~16;
				}
				break;
			case 5:
				if ( countdown.isDone() )
				{
					if ( continues == 1 )
					{
						jumpTimer = (80);
						countdown.startFade( 17, 1 );
					}
					else
					{
						jumpTimer = (80);
						countdown.startFade( 17, 1 );
					}
				}
				break;
			case 20:
				countdown.startFade( 18, 1 );
				jumpTimer = (21);
				animA.group = GameConstants.map[pairScratch[0]][11];
				animA.command = 1;
				spriteRenderer.execute( animA, null );
				break;
			case 21:
				if ( countdown.isDone() )
				{
					jumpTimer = (22);
					animA.command = 23;
					spriteRenderer.execute( animA, null );
					counters[0] = 0;
					currentSound = 4;
					sound.playMusic( currentSound, false );
				}
				break;
			case 22:
				if ( !waitFrames() )
				{
					jumpTimer = (23);
					delayTicks = 150;
				}
				break;
			case 23:
				// counters[0] cycles 0 to 3 and advances every second frame.
				if ( (frameCounter & 1) == 0 )
				{
					counters[0]++;
					if ( counters[0] == 4 )
					{
						counters[0] = 0;
					}
				}
				if ( !waitFrames() )
				{
					countdown.startEffect( 13 );
					jumpTimer = (25);
				}
				break;
			case 25:
				if ( countdown.isDone() )
				{
					countdown.speed = 10;
					jumpTimer = (0);
				}
				break;
			case 80:
				if ( countdown.isDone() )
				{
					jumpTimer = 100;
				}
				break;
			case 100:
				countdown.startFade( 16, 1 );

				// grounded is cleared in initStageIntro, so startGame runs unless something set it
				// in between.
				if ( !grounded )
				{
					startGame();
				}
				else
				{
					setState( 1, true );
					comboPhase = 10;
				}
				break;
		}
	}

	private void initContinue()
	{
		attackStep = 0;
		attackTimer = 0;
		comboPhase = 2000;
		initScreen();
	}

	private boolean updateContinue()
	{
		switch ( attackTimer )
		{
			case 0:
				guardTimer = 10;
				frameTicks = 16;
				attackTimer = (10);
				countdown.startFade( 18, 0 );
				animA.group = GameConstants.map[pairScratch[0]][11];
				animA.command = 29;
				spriteRenderer.execute( animA, null );
				break;
			case 10:
				if ( countdown.isDone() )
				{
					callback.show();
					attackTimer = 20;
				}
				break;
			case 20:
				{
					// Count down once every 16 frames while waiting for a choice
					frameTicks--;
					if ( frameTicks <= 0 )
					{
						guardTimer--;
						frameTicks = (16);
						sound.playSound( 16 );
						if ( guardTimer <= 0 )
						{
							attackTimer = (26);
							animA.command = 37;
						}
					}
					if ( inputState.anyPressed() )
					{
						callback.hide();
						attackStep = 0;
					}
					// Key 8 is checked after anyPressed, so it overrides the choice made there.
					if ( inputState.wasPressed( 8 ) )
					{
						callback.hide();
						attackStep = 1;
					}
					if ( inputState.wasPressed( 7 ) || inputState.wasPressed( 8 ) )
					{
						if ( attackStep == 0 )
						{
							attackTimer = (24);
							animA.command = 23;

							fighters2.step = fighters2.counts[0] = fighters2.player.combo = 0;
						}
						else
						{
							attackTimer = (26);
							animA.command = 37;
						}
						delayTicks = 15;
					}
					break;
				}
			case 80:
				if ( countdown.isDone() )
				{
					callback.hide();
					resumePlay();
				}
				break;
			case 100:
				return true;
			// Step 24 lasts exactly one frame before step 25 replays the animation.
			case 24:
				attackTimer++;
				break;
			case 25:
				spriteRenderer.execute( animA, null );
				if ( !waitFrames() )
				{
					countdown.startFade( 17, 1 );
					attackTimer = (29);
				}
				break;
			case 26:
				spriteRenderer.execute( animA, null );
				if ( !waitFrames() )
				{
					attackTimer = (80);
					countdown.startEffect( 13 );
				}
				break;
			case 29:
				if ( countdown.isDone() )
				{
					callback.load();
					callback.refresh();
					attackTimer = 30;
				}
				break;
			case 30:
				sound.playMusic( 6, false );

				// Both fighters get full health back before the transition starts.
				resetLevel(0);
				fighters2.player.health = fighters2.player.maxHealth;
				fighters2.opponent.health = fighters2.opponent.maxHealth;
				if (continues == 0)
					gameMode = 0;
				beginTransition();
				break;
		}
		return false;
	}

	private static void drawNumber( int value, int x, int y )
	{
		// Two digits at most: the ones digit at x + 53, and the tens digit at x + 10 only when it
		// is above zero. For example, 47 draws 4 at x + 10 and 7 at x + 53, while 7 draws only the
		// 7.
		int x2 = x + 10;
		int ten = value / 10;
		int single = value % 10;
		// Digit images start 20 slots after bigImageOffset.
		int index = (20) + single;
		Image digit = SpriteCache.getImage(SpriteCache.bigImageOffset + index);

		painter.drawSprite( digit, x2 + (43), y );

		if ( ten <= 0 )
		{
			return;
		}

		index = (20) + ten;
		digit = SpriteCache.getImage(SpriteCache.bigImageOffset + index);
		painter.drawSprite( digit, x2, y );
	}

	private boolean updateIntro()
	{
		switch ( introState )
		{
			case 0: // init intro dialog
			{
				introState = 1;

				DialogScene dialog = effectManager;

				int dialogTop = screenHeight / 2;
				int dialogWidth = screenWidth;
				int dialogHeight = screenHeight / 2;

				DialogScene.choiceIndex = 2;

				dialog.pendingText = null;
				dialog.text = null;

				dialog.text = DialogScene.loadMessage( 1 );

				dialog.state = 1;
				dialog.flags = 0x200;
				dialog.firstLine = 1;
				dialog.lineHeight = GameGraphics.charHeight + 1;
				dialog.width = (short)dialogWidth;
				dialog.height = (short)dialogHeight;

				// Size in 24-pixel cells, rounded up
				dialog.columns = dialogWidth / 24;
				if ( (dialogWidth % 24) != 0 )
				{
					++dialog.columns;
				}
				dialog.rows = dialogHeight / 24;
				if ( (dialogHeight % 24) != 0 )
				{
					++dialog.rows;
				}

				dialog.visibleColumns = dialog.columns;
				dialog.visibleRows = dialog.rows;

				// The flags set above (0x200) share no bit with 0xe0, so columns is kept.
				if ( (dialog.flags & 0xe0) != 0 )
				{
					dialog.columns = 0;
				}

				dialog.startTime = 0L;
				dialog.lastTime = 0L;

				dialog.cursorX = 0;
				dialog.cursorY = 0;
				dialog.offsetY = dialogTop;
				dialog.lineIndex = 0;
				dialog.charIndex = 0;
				dialog.scrollOffset = 0;
				// Default colours are applied only when both are unset.
				if ( (dialog.textColor == 0) && (dialog.shadowColor == 0) )
				{
					dialog.textColor = DialogScene.textColors[0];
					dialog.shadowColor = DialogScene.shadowColors[0];
				}
				// Default margins are applied only when both are zero.
				if ( (dialog.marginX == 0) && (dialog.marginY == 0) )
				{
					dialog.marginX = 20;
					dialog.marginY = 20;
				}

				dialog.waitTicks = 0;
				dialog.blinkTicks = 0;
			}
			break;

			case 1: // start fade in
			{
				introState = 2;

				countdown.startFade( 16, 1 );
			}
			break;

			case 2:
				if ( countdown.isDone() )
				{
					currentSound = 0;
					sound.playMusic( currentSound, true );

					introState = 20;
					blinkTimer = 0;
				}
				break;

			case 20: // wait for input or the end of the dialog
			{
				// Any key press or the dialog's 0x10000000 flag ends the intro.
				if ( inputState.anyPressed() || ((effectManager.flags & 0x10000000) != 0) )
				{
					delayTicks = 10;
					introState = 80;
				}

				// Ten frames after flag 0x4000000 appears, flag 0x8000000 is set on the dialog.
				if ( ((effectManager.flags & 0x4000000) != 0) && (blinkTimer == 0) )
				{
					blinkTimer = 10;
				}

				if ( blinkTimer > 0 )
				{
					--blinkTimer;

					if ( blinkTimer == 0 )
					{
						effectManager.flags |= 0x8000000;
					}
				}
			}
			break;

			case 80: // delay before fade out
			{
				if ( !waitFrames() )
				{
					countdown.startFade( 17, 1 );
					introState++;
				}
			}
			break;

			case 81: // fade out
			{
				if ( countdown.isDone() )
				{
					introState = 100;
					effectManager.close();
				}
			}
			break;

			case 100:
			{
				gameOver = false;
				startGame();
				return true;
			}
		}

		return false;
	}

	private boolean updateBuyPrompt()
	{
		switch ( menuState )
		{
			case 0:
			{
				menuState = 10;
				needsRedraw = false;

				VirtualButton r = new VirtualButton();

				inputState.clearButtons();
				inputState.keyState = 0;
				inputState.clearKeys();

				r.clear();
				r.type = -2146435072;
				r.key = 7;
				// The two 60 by 60 buttons sit a quarter of the design width to the left and right
				// of centre.
				r.x = (GameGraphics.designWidth / 2) - (GameGraphics.designWidth / 4);
				r.y = (GameGraphics.designHeight / 2) + 31;
				r.width = (60);
				r.height = (60);
				inputState.addButton( r );
				r.type = -2146435072;
				r.key = 8;
				r.x = (GameGraphics.designWidth / 2) + (GameGraphics.designWidth / 4);
				r.y = (GameGraphics.designHeight / 2) + 31;
				r.width = (60);
				r.height = (60);
				inputState.addButton( r );
			}
			break;

			case 10: // wait for player choice
				if ( inputState.wasPressed( 7 ) || inputState.wasPressed( 8 ) )
				{
					// If both keys are pressed in one frame, key 8 wins because it is checked
					// last.
					if ( inputState.wasPressed( 7 ) )
					{
						bossTimer = 0;
					}
					if ( inputState.wasPressed( 8 ) )
					{
						bossTimer = 1;
					}
					// Key 7 waits 10 frames in step 20, during which drawBuyPrompt shows the
					// connecting text, then passes through step 30 to 100.
					if ( bossTimer == 0 )
					{
						menuState = 20;
						delayTicks = 10;
					}
					else
					{
						menuState = (100);
					}
				}
				break;

			case 20:
				if ( !waitFrames() )
				{
					menuState = (30);
				}
				break;

			case 30:
				menuState = (100);
				break;

			case 100:
				return true;
		}

		return false;
	}

	private void drawBuyPrompt()
	{
		if ( menuState == (100) )
		{
		}
		else
		{
			Image image2 = SpriteCache.getImage(52);

			painter.drawSprite( image2, 0, 0 );

			final String currentJp = "是否購買完整版 ?";
			final String buyJp = "正在連線...";
			final String currentEn = "Buy full version?";
			final String buyEn = "Connecting...";

			// Language 0 selects the English strings. Any other value selects the other set.
			String currentText = Language.current == 0 ? currentEn : currentJp;
			String buyText = Language.current == 0 ? buyEn : buyJp;

			int tempW = 64 * 6, tempH = 64 * 3;
			drawPanel((GameGraphics.designWidth - tempW) / 2, (GameGraphics.designHeight - tempH) / 2, 6, 3);

			if ( menuState == (20) )
			{
				currentText = buyText;
			}
			GameGraphics.drawStringOutline( currentText, (GameGraphics.designWidth - GameGraphics.measureString( currentText ))/2, 82, GameGraphics.makeColor(255, 255, 255), GameGraphics.makeColor(0, 0, 0) );

			if ( inputState.isHeld( 7 ) )
			{
				image2 = SpriteCache.getImage(230);
				GameGraphics.drawScaledSprite( image2, 81, 144, 1.2f, 1.2f );
			}
			else
			{
				image2 = SpriteCache.getImage(229);
				painter.drawSprite( image2, 81, 144 );
			}
			if ( inputState.isHeld( 8 ) )
			{
				image2 = SpriteCache.getImage(227);
				GameGraphics.drawScaledSprite( image2, 297, 144, 1.2f, 1.2f );
			}
			else
			{
				image2 = SpriteCache.getImage(226);
				painter.drawSprite( image2, 297, 144 );
			}
		}
	}

	/** Initialize buy state. */
	private void initMenuButtons()
	{
		needsRedraw = false;

		VirtualButton r = new VirtualButton();

		inputState.clearButtons();
		inputState.keyState = 0;
		inputState.clearKeys();

		r.clear();

		int add = 0;
		// Without the ad shown, the button column moves 151 pixels to the right.
		if (!AdManager.isShown()) add = 151;

		// Five menu buttons in a column, keys 7 to 11
		for ( int i = 0; i < 5; ++i )
		{
			r.type = -2146435072;
			r.key = i + 7;
			r.x = (100) + add;
			// The buttons sit 60 pixels apart, from y 73 down to y 313.
			r.y = (i * 60) + 73;
			r.width = (100);
			r.height = (30);
			inputState.addButton( r );
		}
		r.type = -2146435072;
		// Key 13 is a 40 by 40 button in the top-right corner.
		r.key = 13;
		r.x = GameGraphics.designWidth - 40;
		r.y = 20 + 3;
		r.width = (40);
		r.height = (40);
		inputState.addButton( r );
	}

	private void setState( int state, boolean var )
	{
		// State 8 returns before the banner positions below are reset.
		if ( state == 8 )
		{
			finished = false;
			drawShadows = false;
			return;
		}

		zoomScale = 1f;

		gameOver = var;

		drawShadows = true;
		if ( gameOver )
		{
			callback.pause();

			reset( 1 );

			fighters2.step = fighters2.counts[0] = fighters2.counts[1] = 0;

			fadeStep = 0;
			counter = 0;
			counter2 = 10;
			cursorSlot = 0;
			enemyCount = 8;
			attackMode = 3;
			dropStage = 0;
			cursorIndex = 0;
			enemyHeight = 0;
			enemyKind = 0;

			if (enemyCount2 == 2)
			{
				isStarted = true;
				enemyCount2 = 0;
			}
			else
			{
				isStarted = false;
				isStarted = true;
			}

			layoutSprites();
		}
		else
		{
			counter2 = 20;
			finished = true;
			isStarted = true;
			enemyCount = 5;
			// One extra slot when continues is 1.
			if ( continues == 1 )
			{
				enemyCount = 6;
			}
			attackMode = 2;
			dropStage = 0;
			cursorIndex = 0;
			initMenuButtons();
			callback.show();
		}

		// Banner 0 starts past the right edge of the design area and banner 1 past the left edge.
		bannerX[0] = GameGraphics.designWidth + 95;
		bannerY[0] = 13;

		bannerX[1] = -160;
		bannerY[1] = 80;

		enemyHeight = (12);

		countdown.speed = 10;
	}
}
