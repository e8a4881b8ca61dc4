package com.dalrevan.ChiKuneDoLite;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.GameGraphics;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {



	private void drawScreen() {
		// countdown2 selects the screen. State 100 returns before needsRedraw is cleared, so a
		// pending redraw stays pending.
		if (countdown2 == 100) {
			return;
		}

		// This branch returns early, so needsRedraw is not cleared while it is shown.
		if (countdown2 == 50) {

			com.engine.Image img;
			int buttonY, rightButtonX;
			if (cursorSlot == 0) {
				img = SpriteCache.getImage(49);
				painter.drawSprite(img, 0, 0);
			} else {
				img = SpriteCache.getImage(SpriteCache.bigImageOffset + 52);
				painter.drawSprite(img, 0, 0);

				img = SpriteCache.getImage(53);
				painter.drawSprite(img, 10, 7);

				// A cursorSlot of 1 maps to image 54 and each further slot to the next id. A
				// missing image is skipped, not drawn.
				img = SpriteCache.getImage((cursorSlot - 1) + 54);
				if (img != null) {
					painter.drawSprite(img, 200 - (img.getWidth() / 2),
							(320 - img.getHeight()) / 2);
				}
			}

			// Bit 1 of frameCounter gives an offset of 0 or 2 pixels that flips every two frames,
			// so the button bobs.
			buttonY = ((frameCounter & 2) >> 1) * 2;
			img = SpriteCache.getImage(SpriteCache.bigImageOffset + 50);
			if (inputState.isHeld(7)) {
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 65, 52 + buttonY, 1.2f, 1.2f);
			} else
				painter.drawSprite(img, GameGraphics.designWidth - 65,
						52 + buttonY);

			// This is the opposite phase to buttonY: 2 when bit 1 is clear, 0 when it is set. The
			// two buttons bob against each other.
			rightButtonX = 0;
			if (((frameCounter & 2) >> 1) == 0) {
				rightButtonX = 1;
			}
			rightButtonX = rightButtonX * 2;
			img = SpriteCache.getImage(SpriteCache.bigImageOffset + 51);
			if (inputState.isHeld(8)) {
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 65, 168 + rightButtonX, 1.2f, 1.2f);

			} else
				painter.drawSprite(img, GameGraphics.designWidth - 65,
						168 + rightButtonX);

			if (inputState.isHeld(10)) {
				img = SpriteCache.getImage(227);
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 107, GameGraphics.designHeight - 94, 1.2f, 1.2f);
			} else {
				img = SpriteCache.getImage(226);
				painter.drawSprite(img, GameGraphics.designWidth - 107,
						GameGraphics.designHeight - 94);
			}
			return;
		} else if ((countdown2 >= 60 && countdown2 <= 62)
				|| (countdown2 >= 80 && countdown2 < 90)) {
			// nothing is drawn in these states

		} else if (countdown2 == 75) {

			if (optionsState != 0) {
				try {
					com.engine.Image img = SpriteCache.getImage(228);
					int barLeft = 0;
					int barTop = 0;
					com.engine.Image imgMiss, imgClear;
					if (img != null) {
						barLeft = (GameGraphics.designWidth - img.getWidth()) / 2;
						barTop = (GameGraphics.designHeight - img.getHeight()) / 2;
						painter.drawSprite(img, barLeft, barTop);
					}

					if (toggleState) {
						imgMiss = SpriteCache.getImage(234);
						imgClear = SpriteCache.getImage(235);
					} else {
						imgMiss = SpriteCache.getImage(233);
						imgClear = SpriteCache.getImage(236);
					}

					painter.drawSprite(imgMiss, barLeft + 204, barTop + 79);
					painter.drawSprite(imgClear, barLeft + 204 + 85,
							barTop + 79);

					// Three choices sit 85 pixels apart. Choice i uses image 178 + 2i, or 179 + 2i
					// when it is comboLevel.
					for (int i = 0; i < 3; i++) {
						if (i == comboLevel) {
							img = SpriteCache.getImage((i * 2) + 179);
						} else {
							img = SpriteCache.getImage((i * 2) + 178);
						}
						painter.drawSprite(img, barLeft + 204 + (85 * i),
								barTop + 137);
					}

					if (com.engine.Options.mode == 1) {
						imgMiss = SpriteCache.getImage(238);
						imgClear = SpriteCache.getImage(239);
					} else {
						imgMiss = SpriteCache.getImage(237);
						imgClear = SpriteCache.getImage(240);
					}

					painter.drawSprite(imgMiss, barLeft + 204, barTop + 192);
					painter.drawSprite(imgClear, barLeft + 204 + 85,
							barTop + 192);

					// A scale above 1 marks the button as pressed, which also switches it to the
					// alternate image.
					if (scale[0] > 1) {

						img = SpriteCache.getImage(230);
					} else {
						img = SpriteCache.getImage(229);
					}
					GameGraphics.drawScaledSprite(img, barLeft + 27, barTop
							+ 230, scale[0], scale[0]);

					if (scale[1] > 1) {
						img = SpriteCache.getImage(227);
					} else {
						img = SpriteCache.getImage(226);
					}
					GameGraphics.drawScaledSprite(img, barLeft + 67 + 286,
							barTop + 230, scale[1], scale[1]);

				} catch (Exception exception) {
				}
			}
		} else if (countdown2 == 90) {
			com.engine.Image img = SpriteCache.getImage(248);
			painter.drawSprite(img, 0, 0);

			// The alternate image is used only while bossTimer is 1 and the zoom has grown.
			// Otherwise the plain image is drawn unscaled.
			if ((zoomScale > 1) && (bossTimer == 1)) {
				img = SpriteCache.getImage(227);
			} else {
				img = SpriteCache.getImage(226);
			}

			if (img != null) {

				// This centres the image on x = designWidth - 71 and y = designHeight - 46.
				int bx = GameGraphics.designWidth - 26 - 45 - img.getWidth() / 2;
				int by = GameGraphics.designHeight - 46 - img.getHeight() / 2;

				if (bossTimer == 1) {
					GameGraphics.drawScaledSprite(img, bx, by, zoomScale,
							zoomScale);
				} else {
					painter.drawSprite(img, bx, by);
				}
			}

			if (bossState == 20) {
				String text = "正在連線...";

				int bgX = (GameGraphics.designWidth - 384) / 2;
				int bgY = (GameGraphics.designHeight - 192) / 2;
				int bgW = 6;
				int bgH = 3;
				int textX;
				int textY = (GameGraphics.designHeight - 96) / 2;
				drawTiledBackground(bgX, bgY, bgW, bgH);
				textX = (GameGraphics.designWidth - GameGraphics
						.measureString(text)) / 2;
				GameGraphics.drawStringOutline(text, textX, textY + 12,
						GameGraphics.makeColor(255, 255, 255), GameGraphics
								.makeColor(0, 0, 0));
			}

		} else if (countdown2 == 95) {
			drawPurchaseDialog();
		}

		else {
			if (countdown2 >= 20) {
				if (gameOver) {
					drawMenu();
				} else {
					// Alpha 200 dims the screen behind the menu. It is reset to 255 so later draws
					// are opaque.
					GameGraphics.setAlpha(200);
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
					GameGraphics.setAlpha(255);

					int i, posX;
					int[] arrayImgId;
					// Image 128 + id is drawn normally, and 128 + 10 + id when selected. Rows are
					// 60 pixels apart and the third item sits 2 pixels further left.
					arrayImgId = (new int[] { 17, 16, 13, 18 });
					posX = -20;

					// The column moves right when ads are not initialised.
					if (!AdManager.isInitialized()) {
						posX = 151;
					}
					com.engine.Image imgNormal, imgSelected;
					for (i = 0; i < 4; i++) {
						imgNormal = SpriteCache.getImage(128 + arrayImgId[i]);
						if (cursorIndex == i) {
							imgSelected = SpriteCache.getImage(128 + 10
									+ arrayImgId[i]);

							if (i == 2) {
								GameGraphics.drawScaledSprite(imgSelected,
										posX - 2, 45 + (i * 60), zoomScale
												* 0.8f, zoomScale);
							} else {
								GameGraphics.drawScaledSprite(imgSelected,
										posX, 45 + (i * 60), zoomScale * 0.8f,
										zoomScale);
							}
						} else {
							if (i == 2) {
								GameGraphics.drawScaledSprite(imgNormal,
										posX - 2, 45 + (i * 60), 0.75f, 1);
							} else {
								GameGraphics.drawScaledSprite(imgNormal, posX,
										45 + (i * 60), 0.75f, 1);
							}
						}
					}
				}

			} else if (countdown2 == 10) {
				// Start-up sequence. Slot 0 clears to black, then either goes on to slot 1 or
				// jumps to slot 2 with a 10-tick countdown. Slot 1 starts music 0 once the
				// countdown ends. Slot 2 switches to state 20 and resets cursorSlot to 1.
				switch (cursorSlot) {
				case 0:

					GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
					if (GameConstants.keys[9] == 1) {

						cursorSlot = cursorSlot + 1;
					} else {

						cursorSlot = 2;
						countdown.ticks = 10;
					}
					break;
				case 1:

					drawMenu();

					if (countdown.isFinished()) {
						currentSound = 0;
						sound.playMusic(currentSound, true);
						cursorSlot++;
					}

					break;
				case 2:

					countdown2 = 20;
					cursorSlot = 1;

					break;
				}
			}
		}

		// Reached only by states that do not return early.
		needsRedraw = false;


	}







	/**
	 * The Back key either returns to state 20 with the zoom reset, leaves through setState, or,
	 * outside the listed states, sets idleTimer to 20.
	 */
	final void handleBack() {
		if (countdown2 == 50 && !gameOver) {
			callback.refreshBanner();
			countdown2 = 20;
			zoomScale = 1.0f;
			setupTouchButtons();

		} else if (countdown2 == 75) {
			if (gameOver) {
				setState(1, true);
				comboPhase = 10;
			} else {
				callback.refreshBanner();
				countdown2 = 20;
				zoomScale = 1.0f;
				setupTouchButtons();
			}

		} else if ((countdown2 == 90) && (gameOver)) {
			setState(1, true);
		} else if ((comboPhase == 30) && (itemIndex == 50)) {
			callback.retryBanner();
			buildButtons();
			itemIndex = 10;
		} else {
			idleTimer = 20;
		}
	}

	private void drawMenu() {
			com.engine.Image img;
			int i, imageIndex;

			int[] imgId = { 10, 12, 13, 14, 15 };

			img = SpriteCache.getImage( 249);
			painter.drawSprite( img, 0, 0);

			for (i = 0; i < 4; i++) {
				imageIndex = imgId[i] + 128;
				img = SpriteCache.getImage( imageIndex);

				// The selected entry uses the image 10 ids above its normal one, scaled by
				// zoomScale.
				if (cursorIndex == i) {

					img = SpriteCache.getImage(imageIndex + 10);

					GameGraphics.drawScaledSprite(img, 285, 53 + (i * 58), zoomScale,
							zoomScale);

				} else {
					painter.drawSprite( img, 285, 53 + (i * 58));
				}
			}
	}

	/**
	 * This rebuilds the touch layout from scratch. Keys 7 to 15 come from the first nine
	 * bossFrameX/bossFrameY entries, shifted 8 pixels down. Key 29 sits bottom-right, key 30 to
	 * its left and key 31 at the top.
	 */
	private void buildButtons() {
		animating = false;
		int i;
		com.engine.TouchKey button = new com.engine.TouchKey();

		inputState.clearKeys();
		inputState.keyCount = 0;
		inputState.resetState();

		button.reset();

		// bossFrameX and bossFrameY need at least nine entries.
		for (i = 0; i < 9; i++) {
			button.state = Integer.MIN_VALUE;

			button.keyCode = (7 + i);

			button.width = 64;

			button.height = 56;

			button.x = bossFrameX[i];
			button.y = bossFrameY[i] + 8;

			inputState.addKey(button);
		}

		button.state = Integer.MIN_VALUE;

		button.keyCode = 29;
		button.width = 115;
		button.height = 80;

		button.x = GameGraphics.designWidth - button.width;
		button.y = GameGraphics.designHeight - button.height;
		inputState.addKey(button);

		button.state = Integer.MIN_VALUE;

		button.keyCode = 30;
		button.width = 115;
		button.height = 80;

		button.x = GameGraphics.designWidth - button.width * 2;
		button.y = GameGraphics.designHeight - button.height;
		inputState.addKey(button);

		button.state = Integer.MIN_VALUE;

		button.keyCode = 31;
		button.width = 80;
		button.height = 40;

		button.x = 394;
		button.y = 6;
		inputState.addKey(button);
	}

	private void startGame() {

		setRunning(1);
		itemIndex = 0;
		comboPhase = 30;

		currentSound = 3;
		sound.playMusic(currentSound, true);

		cardSlot = 0;

		for (int i = 0; i < 2; i++) {
			cardValues[i] = 1;
			cursorCX = 0;
			cardIndex[i] = 0;
		}

		settings[1] = (byte) 8;

		buildButtons();
		zoomScale = 1.0f;
		// A limited clock always starts on frame 9, the last of the ten frames setFrame allows in
		// that case.
		if (clock.isLimited()) {
			setFrame(9);
		} else {
			setFrame(this.randomInt(frameCount));
		}

		callback.loadInterstitial();
	}


	private void beginTransition() {
		setRunning(1);
		comboPhase = 40;
		currentSound = 5;
		fadeTimer = 0;
	}



	/**
	 * The fighters are stepped before drawing. From fadeTimer 20 the fighters appear. Frames 25
	 * and 26 draw a white and then grey centre line, frame 27 flashes the screen white, and from
	 * 30 the overlay and name tags show.
	 */
	private void drawBackground() {
		spriteRenderer.execute( animA, (Fighter) null);
		spriteRenderer.execute( animB, (Fighter) null);

		GameGraphics.fillRect(0, 0, GameGraphics.designWidth,
				GameGraphics.designHeight, 0);
		int imgW;
		int imgH;

		com.engine.Image img = SpriteCache.getImage(SpriteCache.bigImageOffset + 83);
		if (img != null) {
			imgW = img.getWidth();
			imgH = img.getHeight();
		} else {
			// Fallback size used when the image is missing. It keeps the tile count below from
			// dividing by zero.
			imgW = 64;
			imgH = 256;
		}
		// tile the backdrop across the whole width
		int tiles = GameGraphics.designWidth / imgW + 1;
		for (int i = 0; i < tiles; i++) {
			painter.drawSprite(img, i * imgW, (GameGraphics.designHeight - imgH) / 2);
		}

		img = SpriteCache.getImage(SpriteCache.bigImageOffset + 74);
		if (img != null) {
			painter.drawSprite(img, -1, 227);
			painter.drawSprite(img, screenWidth - img.getWidth() + 1, 227);
		}

		if (fadeTimer >= 20) {

			drawSpriteFull( animA, leftPortraitX,
					GameGraphics.designHeight - 77, 5,
					GameConstants.map[pairScratch[0]][13]);

			drawSpriteFull( animB, panelBottom,
					GameGraphics.designHeight - 77, 5,
					GameConstants.map[pairScratch[1]][13]);
		}

		if ((fadeTimer == 25))
			GameGraphics.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
					GameGraphics.makeColor(250, 250, 250));
		if ((fadeTimer == 26))
			GameGraphics.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
					GameGraphics.makeColor(128, 128, 128));
		if ((fadeTimer == 27))
			GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
					GameGraphics.makeColor(250, 250, 250));

		if (fadeTimer >= 30) {

			img = SpriteCache.getImage(174);
			if (img != null) {
				painter.drawSprite(img, (GameGraphics.designWidth - img
						.getWidth()) / 2, (GameGraphics.designHeight - img
						.getHeight()) / 2);
			}

			img = SpriteCache
					.getImage(GameConstants.map[pairScratch[0]][15] + 32);
			if (img != null) {
				// This centres the tag in a 62-pixel slot moved 30 pixels left. For example, a
				// width of 40 gives 11 - 30 = -19.
				imgW = (62 - img.getWidth()) / 2 - 30;
				painter.drawSprite(img, imgW + leftPortraitX, screenHeight
						- 36);
			}

			img = SpriteCache
					.getImage(GameConstants.map[pairScratch[1]][15] + 32);
			if (img != null) {
				imgW = (62 - img.getWidth()) / 2 - 30;
				painter.drawSprite(img, imgW + panelBottom, screenHeight
						- 36);
			}

		}
		countdown.draw();
	}

	private static boolean isActionPressed() {
		return (inputState.isPressed(12) || inputState.isPressed(23)
				|| inputState.isPressed(1) || inputState
				.isPressed(23));
	}

	private void resetLevel(int type) {
		prepareStage(1);
		finished = false;
		comboCount2 = 0;
		initCamera(type);
		clearEffects();
		updateAllFighters();

		tryMove(fighters2.player);
		if (fighters2.player != null) {
			fighters2.player.actionFrame = 0;
		}
	}

	private void drawSprite(ActState a, int fx, int fy) {
		drawSpriteFull(a, fx, fy, 5, 0);
	}

	private void drawSpriteLayer(ActState a, int fx, int fy,
			int z) {
		drawSpriteFull(a, fx, fy, 5, z);
	}

	/**
	 * tintIndex 1 to 4 picks an enemyStats row. Any other value, such as the 5 passed by the
	 * wrappers, draws untinted.
	 */
	private void drawSpriteFull(ActState a, int fx, int fy, int tintIndex,
			int z) {

		boolean tintFlag = false;
		if ((a == null)) {
			return;
		}



		if ((tintIndex > 0) && (tintIndex < 5)) {
			SpriteCache.setTint(enemyStats[(tintIndex - 1)][0],
					enemyStats[(tintIndex - 1)][1], enemyStats[(tintIndex - 1)][2]);
			tintFlag = true;
		}



		// Ids above 1000 name an animated frame set at imageId - 1000. A z above 0 uses the set 20
		// ids further on.
		if (a.imageId > 1000) {
				int index = a.imageId;
				if ((z > 0)) {
					index = a.imageId + 20;
				}
				hudRenderer.drawSpriteFrame(index - 1000, a.frame, fx
						+ a.offsetX, fy + a.offsetY, a.transform, tintFlag ? 1 : 0, 0);
		} else if ((a.flags & 8) != 0) {
			hudRenderer.drawImageRegion(a.imageId, a.srcX, a.srcY, a.width,
					a.height, fx + a.offsetX, fy + a.offsetY, tintFlag ? 1 : 0);
			return;
		} else if ((a.flags & 2) == 0) {
			hudRenderer.drawImageRegion(a.imageId, a.frame, a.width,
					a.height, fx + a.offsetX, fy + a.offsetY, a.transform,
					tintFlag ? 1 : 0);
		} else {
			// Frames are stacked vertically, with source y = frame * height.
			hudRenderer.drawImageRegionFlags(a.imageId, 0, a.frame
					* a.height, a.width, a.height, fx + a.offsetX, fy
					+ a.offsetY, a.transform, tintFlag ? 1 : 0);
		}
		// The child is drawn untinted at its attach offset with z = 0.
		if (a.child != null) {
			drawSpriteLayer(a.child, fx + a.child.attachX, fy
					+ a.child.attachY, 0);
		}
	}

	private void loadMap(int mode) {

		loadMapData();



		clearSprites();
		spawnSprite(pairScratch[0], 1);
		spawnSprite(pairScratch[1], 2);

		// Life carries over only on a continue after more than one hit. Stock is always restored
		// for the player, and the remaining values only when mode is above 0.
		if (continues == 1 && hitCountC > 1) {
			fighters2.player.life = fighters2.carriedLife;
		}
		fighters2.player.stock = fighters2.savedStock[0];

		if (mode > 0) {

			fighters2.opponent.stock = fighters2.savedStock[1];
			fighters2.player.power = fighters2.savedPower[0];
			fighters2.opponent.power = fighters2.savedPower[1];

			fighters2.player.meter = fighters2.savedMeter[0];
			fighters2.opponent.meter = fighters2.savedMeter[1];

			fighters2.player.score = fighters2.savedScore[0];
			fighters2.opponent.score = fighters2.savedScore[1];
		}



		// Map bytes are held only while the map loads.
		keyBytes = null;
	}

	private static void loadMapData() {
		keyBytes = null;
		keyBytes = inputState.loadResource("/maps.dat");
	}


	private void initCamera(int mode) {
		clearSprites();
		camera.reset();
		camera.setTileSize(16);
		camera.setOrigin(GameGraphics.offsetX, GameGraphics.offsetY);
		// The camera bounds extend 32 pixels past each edge of the design area. For example,
		// offsetX 0 and width 480 give -32 to 512.
		cameraX = GameGraphics.offsetX - 32;
		cameraY = GameGraphics.offsetY - 32;
		cameraZ = GameGraphics.offsetX + GameGraphics.designWidth + 32;
		cameraW = GameGraphics.offsetY + GameGraphics.designHeight + 32;

		loadMap(mode);
	}



	private void setFrame(int v) {
		// Negative frames clamp to 0. frameCount must be above 0 or the modulo throws.
		if (v < 0) {
			v = 0;
		}
		if (clock.isLimited()) {
			frameCount = 10;
		}
		frameIndex = v % frameCount;
		frameBase = frameIndex + 110 + SpriteCache.bigImageOffset;
	}

	private void advanceFrame() {
		frameIndex++;
		frameIndex = frameIndex % frameCount;
		setFrame(frameIndex);

		// Every frame image is released, including the newly selected one.
		for (int i = 0; i < frameCount; i++)
			SpriteCache.releaseImage(i + 110 + SpriteCache.bigImageOffset);
	}

	public static int frameCounter;
	public static int screenWidth;
	public static int screenHeight;
	static byte[] keyBytes;
	public static String gameUrl = "http://android.publisher.example/?game_content_id=86010&op="
			+ com.dalrevan.ChiKuneDoLite.GameView.opId;
	static com.engine.core.Engine engine = new com.engine.core.Engine();
	static boolean globalFlag = false;
	public static boolean finished = false;
	static com.game.engine.SoundManager sound = new com.game.engine.SoundManager();
	static com.engine.InputManager inputState = new com.engine.InputManager();
	static GameGraphics painter = new GameGraphics();
	static com.engine.Clock clock = new com.engine.Clock();
	static SpriteCache hudRenderer = new SpriteCache();
	static ActionDecoder spriteRenderer = new ActionDecoder();
	static byte currentSound = 18;
	// tint colours, selected by tint index 1..4
	static int[][] enemyStats = { { 200, 200, 200 }, { 200, -100, -100 },
			{ -100, -100, -50 }, { -100, -100, 100 } };

	int cameraX;
	int cameraY;
	int cameraZ;
	int cameraW;

	int leftPortraitX;
	int panelBottom;

	byte difficulty = 3;
	int statusCode = 0;
	int returnCode = 0;
	String debugLog = "";
	int phase = 0;
	int focusPane = 0;
	int optionsState = 0;
	boolean needsRedraw2 = false;
	int comboCount = 0;
	int cursorPair = 0;
	int opponentProfile = 0;
	int selfProfile = 0;
	float[] scale = { 1.0F, 1.0F };
	int comboLevel = 1;
	int optionValue = 3;

	MessageBox countdown = new MessageBox();

	private int comboPhase = 0;

	boolean needsRedraw = false;

	byte[] settings = { 1, 0, 0, 3, 1, 2, 0, 0 };

	boolean toggleState = true;

	TileMap camera = new TileMap();

	SpriteState fighters2 = new SpriteState();

	int[] pairScratch = new int[2];

	int comboCount2 = 0;
	int continues = 0;
	int hitCountC = 0;

	boolean animating;

	boolean gameOver;

	int countdown2;

	int cursorSlot;
	int cursorIndex;

	int idleTimer;

	float zoomScale;

	int bossState;
	int bossTimer;

	final int[] bossFrameX;
	final int[] bossFrameY;

	int itemIndex;

	int[] cardValues;

	int cursorCX;

	int[] cardIndex;

	int cardSlot;

	ActState animA;
	ActState animB;

	int fadeTimer;

	int frameCount;

	int frameBase;
	int frameIndex;

	AdManager callback;

}
