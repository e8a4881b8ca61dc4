package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.engine.GameLanguage;
import com.engine.SpriteFrame;

/**
 * Surface-backed game view. drawFrame2 draws one frame under the view's monitor, picking the scene
 * from comboPhase and its timers, then advances the clocks and the banner layout.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	
	//=============================================================================================
	// Fields
	//=============================================================================================	
	
	private SurfaceHolder surfaceHolder;
	
	public static String messageFour = null;
	
	public static long startTime = 0;
	
	public static boolean musicOn = false;
	
	// Game subsystem instances
	static ByteReader inputState = new ByteReader();
	static GameGraphics painter = new GameGraphics();
	static ImageBank hudRenderer = new ImageBank();
	static ActionDecoder spriteRenderer = new ActionDecoder();
	static DialogScene effectManager = new DialogScene();
	
	ColorFilter colorFilter = null;
	public static int frameCounter = 0;
	byte difficulty = 3;
	int dragPrevX = 0;
	String debugLog = "";
	
	// Screen dimensions
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	int barColor = 0;
	int barMax = 0;
	public static final int buttonFaceColorAlt = GameGraphics.makeColor(0xfa, 0xd8, 0x00);
	int comboLevel = 1;
	MessageBox countdown = new MessageBox();
	private int comboPhase = 0;
	static int enemyCount2 = 0;
	public ProgressDialog progressDialog;
	byte[] levelCounts = new byte[16];
	boolean isStarted = false;
	boolean drawShadows = false;
	SpriteState fighters2 = new SpriteState();
	int[] pairScratch = new int[2];
	int continues = 0;
	int bulletCount;
	int gameMode;
	int jumpTimer;
	int fadeOffset;
	int climbTimer;
	int[] counters;
	boolean grounded;
	int attackTimer;
	int guardTimer;
	int animFrame;
	final int[] animFrames;
	float cursorScale;
	int helpPage;
	final int[] slotX;
	final int[] slotY;
	final int[] slotImages;
	int selectState;
	int[] selectedRoles;
	int[] cursorSlots;
	int currentPlayer;
	Animation animA;
	
	//=============================================================================================
	// Game loop and state transitions
	//=============================================================================================	
	
	public final void drawFrame2(){
		// Returns before the lock, so a skipped frame advances neither frameCounter nor the
		// scratch clock.
		if (musicOn) return;
		
		synchronized (this) {
			
			// A stopped view draws nothing and advances no counters.
			if (!running) return;
			
			// Lock canvas for drawing on each render loop.
			if (painter.lockCanvas(surfaceHolder) == null)
				return;
			
			// Once initStage is 2, every frame starts from the back buffer copied below.
			if (initStage == 2)
				GameGraphics.restore();
			
			if (isStarted) {
				
				if (comboPhase != 3000) {
					if (comboPhase == 40) {
						drawBackground();
					} else if (comboPhase == 9999) {
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						if (jumpTimer >= 20 && jumpTimer <= 30) {
							
							SpriteFrame img = null;

							
							img = ImageBank.getImage(ImageBank.bigImageOffset + 74 + 0);
							if (img != null)
								painter.drawSprite(img, (screenWidth - img.getWidth()) / 2, 240);
							
							img = ImageBank.getImage(210);
							if (img != null)
								painter.drawSprite(img, (screenWidth - img.getWidth()) / 2, 40);
							
							spriteRenderer.execute(animA, (Actor) null);
							
							drawSpriteFull(animA, screenWidth / 2, screenHeight - 23 - 40, 5, GameConstants.map[pairScratch[0]][13]);
							
							if (jumpTimer == 23) {
								
								// counters[0] holds the number of text lines drawn in the last
								// jumpTimer 0 frame. That count picks the plate image here.
								SpriteFrame plate = ImageBank.getImage(ImageBank.bigImageOffset + 91 + counters[0]);
								
								// Ceiling division, so a partial tile still covers the edge. A
								// designWidth of 480 gives 3 whole tiles plus a remainder of 96,
								// so 4 tiles.
								int countX = GameGraphics.designWidth / 128;
								if (GameGraphics.designWidth % 128 > 0)
									countX++;
								
								int countY = GameGraphics.designHeight / 128;
								if (GameGraphics.designHeight % 128 > 0)
									countY++;
								
								for (int y = 0; y < countY; y++)
									for (int x = 0; x < countX; x++)
										painter.drawSprite(plate, x * 128, y * 128);
							}
							
							countdown.draw();
							
						} else {
							if (jumpTimer == 0) {
								int w = (GameGraphics.designWidth - 20), h = (GameGraphics.designHeight);
								// At most climbTimer lines are laid out. Text starts at fadeOffset
								// below the bottom edge, so a negative fadeOffset scrolls it
								// upward.
								int lines = climbTimer;
								String str = GameConstants.title;
								int color = buttonFaceColorAlt;
								int lineH = GameGraphics.charHeight;
								int x = (GameGraphics.designWidth - w) / 2;
								int y = fadeOffset + GameGraphics.designHeight;
								int cnt;
								if (str == null) {
									cnt = 0;
								} else {
									int baseX = x + GameGraphics.originX + GameGraphics.translateX;
									int rowY = y + GameGraphics.originY + GameGraphics.translateY;
									int line = 0;
									int pos = 0;
									cnt = 0;
									int next;
									// Lines are separated by "%Q" and wrapped to the given width.
									do {
										// line starts at 0 and only grows.
										if (line < 0) {
											next = str.indexOf("%Q", pos);
											int brk = GameGraphics.findLineBreak(str, pos, (next != -1 ? next : str.length()) - pos, w);
											if (brk >= 0)
												next = pos + brk - 2;
											pos = next + 2;
										} else if (line < lines) {
											next = str.indexOf("%Q", pos);
											int len = (next != -1 ? next : str.length()) - pos;
											int brk = GameGraphics.findLineBreak(str, pos, len, w);
											// A wrap inside the segment ends the line there. next
											// is set to pos+brk-2 so that pos = next+2 resumes
											// right at the wrap. With pos 10 and brk 7, next is 15
											// and pos becomes 17.
											if (brk >= 0) {
												next = pos + brk - 2;
												len = brk;
											}
											// Only lines inside the visible area are drawn.
											if (len > 0 && rowY >= 0 - lineH && rowY < (lineH << 1) + h) {
												// The subtraction binds before the shift, so the
												// line is centred in w. With w 460 and a text width
												// of 200, the line starts 130 past baseX.
												int lineX = (w - GameGraphics.measureString(str.substring(pos, pos + len)) >> 1) + baseX;
												cnt++;
												// Effect 3 draws a shadow one pixel down and
												// down-right. Effect 6 draws five offset copies as
												// an outline. The main colour is drawn last, on top.
												if (GameGraphics.textEffect == 3) {
													GameGraphics.paint.setColor(GameGraphics.effectColor & 0xffffff | GameGraphics.alpha);
													int shadowY = rowY + 1;
													GameGraphics.drawSubstring(str, pos, len, lineX, shadowY);
													GameGraphics.drawSubstring(str, pos, len, lineX + 1, shadowY);
												} else if (GameGraphics.textEffect == 6) {
													GameGraphics.paint.setColor(GameGraphics.effectColor & 0xffffff | GameGraphics.alpha);
													GameGraphics.drawSubstring(str, pos, len, lineX, rowY - 1);
													int leftX = lineX - 1;
													GameGraphics.drawSubstring(str, pos, len, leftX, rowY);
													int belowY = rowY + 1;
													GameGraphics.drawSubstring(str, pos, len, leftX, belowY);
													GameGraphics.drawSubstring(str, pos, len, lineX, belowY);
													GameGraphics.drawSubstring(str, pos, len, lineX + 1, belowY);
												}
												GameGraphics.paint.setColor(color & 0xffffff | GameGraphics.alpha);
												GameGraphics.drawSubstring(str, pos, len, lineX, rowY);
											}
											rowY += lineH;
											pos = next + 2;
										} else {
											next = -1;
										}
										line++;
									} while (next != -1);
								}
								// Only lines actually drawn are counted.
								counters[0] = cnt;
							} else if (jumpTimer == 4) {
								String str = "新增角色[金善一]";
								if (GameLanguage.code == 0) {
									str = "New role [KIM]";
								}
								int[] colors = { 0xfac8fd,
										0xffffff,
										0x97fa9e,
										0xcecff6,
										0x7f7f7f,
										0x7fff7f
								};
								// The mask keeps the index in 0..3, so the colour cycles through
								// the first four entries every four frames.
								GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) >> 1, (screenHeight - GameGraphics.charHeight * 2) / 2, colors[frameCounter & 0x03], 0);
								
								str = "[羅德 馬歇爾]";
								if (GameLanguage.code == 0) {
									str = "[Lord]";
								}
								
								GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) >> 1, (screenHeight - GameGraphics.charHeight * 2) / 2 + GameGraphics.charHeight, colors[frameCounter & 0x03], 0);
								
							} else if (jumpTimer > 0 && jumpTimer <= 5 && grounded) {
								SpriteFrame meter = ImageBank.getImage(248);
								if (meter != null)
									painter.drawSprite(meter, (GameGraphics.designWidth - meter.getWidth()) / 2, (GameGraphics.designHeight - meter.getHeight()) / 2);
							}
							
							// jumpTimer 4 has its own text and skips the countdown.
							if (jumpTimer > 0) {
								if (jumpTimer != 4)
									countdown.draw();
								
							}
						}
					
					} else if (comboPhase == 30) {
						
						// Role selection screen
						SpriteFrame bg = comboLevel >= 2 ? ImageBank.getImage(ImageBank.bigImageOffset + 32) : ImageBank.getImage(ImageBank.bigImageOffset + 31);
						painter.drawSprite(bg, 0, 0);
						
						SpriteFrame title = ImageBank.getImage(209);
						if (title != null) {
							int h = title.getHeight();
							painter.drawSprite(title, 20, 25 - h / 2);
						}
						
						// Role 0 means no role is chosen yet, so no preview is drawn.
						if (selectedRoles[currentPlayer] > 0) {
							spriteRenderer.execute(animA, (Actor) null);
							drawSpriteFull(animA, 98, 275, 5, GameConstants.map[selectedRoles[currentPlayer]][13]);
							SpriteFrame name = ImageBank.getImage(GameConstants.map[selectedRoles[currentPlayer]][15] + 40);
							if (name != null)
								painter.drawSprite(name, 98 - name.getWidth() / 2, screenHeight - 28);
						}
						
						for (int i = 0; i < 9; i++) {
							int id = slotImages[i];
							// The cursor slot showing 220 is replaced by the chosen role's image.
							// That lookup needs selectedRoles[currentPlayer] of at least 1.
							if (cursorSlots[currentPlayer] == i && id == 220)
								id = slotImages[selectedRoles[currentPlayer] - 1];
							SpriteFrame slot = ImageBank.getImage(ImageBank.bigImageOffset + id);
							painter.drawSprite(slot, slotX[i], slotY[i]);
							// A positive count draws the lock image over the slot.
							if (levelCounts[i] > 0) {
								SpriteFrame lock = ImageBank.getImage(ImageBank.bigImageOffset + 221);
								painter.drawSprite(lock, slotX[i], slotY[i]);
							}
						}
						
						int first = cursorSlots[0];
						// Player 1's pick is outlined only when it lies in slots 0 to 4.
						if (continues == 2 && currentPlayer == 1 && first >= 0 && first <= 4) {
							SpriteFrame chosen = ImageBank.getImage(ImageBank.bigImageOffset + slotImages[selectedRoles[0] - 1]);
							painter.drawSprite(chosen, slotX[first] - 4, slotY[first] - 4);
						}
						
						float scaleX = 1.0f;
						if (selectState < 20) {
							SpriteFrame cursor = ImageBank.getImage(ImageBank.bigImageOffset + 61);
							int slot = cursorSlots[0];
							painter.drawSprite(cursor, slotX[slot] + 7, slotY[slot]);
							if (currentPlayer == 1) {
								SpriteFrame cursor2 = ImageBank.getImage(ImageBank.bigImageOffset + 62);
								int slot2 = cursorSlots[1];
								painter.drawSprite(cursor2, slotX[slot2] + 7, slotY[slot2]);
							}
						} else if (cursorScale > 1.0f || selectState >= 20) {
							SpriteFrame cursor = ImageBank.getImage(ImageBank.bigImageOffset + 61);
							int slot = cursorSlots[0];
							painter.drawSprite(cursor, slotX[slot] + 7, slotY[slot]);
							if (currentPlayer == 1) {
								SpriteFrame cursor2 = ImageBank.getImage(ImageBank.bigImageOffset + 62);
								painter.drawSprite(cursor2, slotX[cursorSlots[1]] + 7, slotY[cursorSlots[1]]);
							}
						}
						
						// scaleX and scaleY start at 1.0 and 1.1. A press sets scaleX to 1.1, and
						// a release sets scaleY to 1.0. The button is therefore drawn at 1.1×1.1
						// or 1.0×1.0, provided neither value was changed before.
						float scaleY = 1.1f;
						if (selectState == 40) {
							// Ask to watch a video before using the role
							GameGraphics.setAlpha(180);
							GameGraphics.fillRect(0, 50, screenWidth, screenHeight - 50, GameGraphics.makeColor(0, 0, 0));
							GameGraphics.setAlpha(255);
							GameGraphics.drawRect(-2, 50, screenWidth + 2, screenHeight - 50, GameGraphics.makeColor(255, 255, 255));
							if (GameLanguage.code == 0) {
								int y = (screenHeight - 100) / 2 - 64 + 40;
								GameGraphics.drawString("You can use this role only", (screenWidth - GameGraphics.measureString("You can use this role only")) / 2, y, GameGraphics.makeColor(75, 75, 75));
								GameGraphics.drawString("after watching the video", (screenWidth - GameGraphics.measureString("after watching the video")) / 2, y + 32, GameGraphics.makeColor(75, 75, 75));
							} else {
								int y = (screenHeight - 100) / 2 - 32 + 40;
								String str = "觀看影片後,才能使用此角色";
								GameGraphics.drawString(str, (screenWidth - GameGraphics.measureString(str)) / 2, y, GameGraphics.makeColor(75, 75, 75));
							}
							
							int x = screenWidth - 140;
							int y = screenHeight - 100 - 20;
							SpriteFrame watch = GameLanguage.code == 0 ? ImageBank.getImage(ImageBank.bigImageOffset + 36) : ImageBank.getImage(ImageBank.bigImageOffset + 35);
							float sx;
							float sy;
							if (inputState.isPressed(29)) {
								sx = 1.1f;
								sy = 1.1f;
							} else {
								sx = 1.0f;
								sy = 1.0f;
							}
							GameGraphics.drawScaledSprite(watch, x, y, sx, sy);
							
							int y2 = screenHeight - 100 - 20;
							SpriteFrame cancel = GameLanguage.code == 0 ? ImageBank.getImage(ImageBank.bigImageOffset + 152) : ImageBank.getImage(ImageBank.bigImageOffset + 151);
							if (inputState.isPressed(30)) {
								scaleX = 1.1f;
							} else {
								scaleY = 1.0f;
							}
							GameGraphics.drawScaledSprite(cancel, 40, y2, scaleX, scaleY);
							
						} else if (selectState == 45) {
							// Video playback failed
							GameGraphics.setAlpha(180);
							GameGraphics.fillRect(0, 50, screenWidth, screenHeight - 50, GameGraphics.makeColor(0, 0, 0));
							GameGraphics.setAlpha(255);
							GameGraphics.drawRect(-2, 50, screenWidth + 2, screenHeight - 50, GameGraphics.makeColor(255, 255, 255));
							if (GameLanguage.code == 0) {
								int y = (screenHeight - 100) / 2 - 32 + 40;
								GameGraphics.drawStringOutline("Playback failed.", (screenWidth - GameGraphics.measureString("Playback failed.")) / 2, y, 0xffffff, GameGraphics.makeColor(255, 0, 0));
								GameGraphics.drawStringOutline("Please try again later!!", (screenWidth - GameGraphics.measureString("Please try again later!!")) / 2, y + 32, 0xffffff, GameGraphics.makeColor(255, 0, 0));
							} else {
								int y = (screenHeight - 100) / 2 + 40;
								String str = "播放失敗,請稍後再試!!";
								GameGraphics.drawStringOutline(str, (screenWidth - GameGraphics.measureString(str)) / 2, y, 0xffffff, GameGraphics.makeColor(255, 0, 0));
							}
						} else {
							int x = GameGraphics.designWidth - 115;
							int y = GameGraphics.designHeight - 55;
							SpriteFrame ok = ImageBank.getImage(199);
							float sx;
							float sy;
							if (inputState.isPressed(29)) {
								sx = 1.1f;
								sy = 1.1f;
							} else {
								sx = 1.0f;
								sy = 1.0f;
							}
							GameGraphics.drawScaledSprite(ok, x, y, sx, sy);
							
							int x2 = GameGraphics.designWidth - 230;
							int y2 = GameGraphics.designHeight - 55;
							SpriteFrame back = ImageBank.getImage(202);
							float sx2;
							float sy2;
							if (inputState.isPressed(30)) {
								sx2 = 1.1f;
								sy2 = 1.1f;
							} else {
								sx2 = 1.0f;
								sy2 = 1.0f;
							}
							GameGraphics.drawScaledSprite(back, x2, y2, sx2, sy2);
							
							// Each comboLevel has a normal and a pressed image. Level 2 uses 182,
							// and 183 while pressed.
							SpriteFrame mode = ImageBank.getImage(comboLevel * 2 + 178);
							float sx3;
							float sy3;
							if (inputState.isPressed(31)) {
								mode = ImageBank.getImage(comboLevel * 2 + 179);
								sx3 = 1.1f;
								sy3 = 1.1f;
							} else {
								sx3 = 1.0f;
								sy3 = 1.0f;
							}
							GameGraphics.drawScaledSprite(mode, 392, 6, sx3, sy3);
							
							int textX = 280;
							int textY = 6;
							String label;
							if (GameLanguage.code == 0) {
								textX = 270;
								textY = 12;
								label = "SCORE";
							} else {
								label = "得分";
							}
							// Any comboLevel other than 2, 3 or 4 shows " X 1".
							String rate = " X 1";
							if (comboLevel == 2) {
								rate = " X 1.5";
							} else if (comboLevel == 3) {
								rate = " X 2";
							} else if (comboLevel == 4) {
								rate = " X 3";
							}
							GameGraphics.drawString(label + rate, textX, textY, GameGraphics.makeColor(75, 75, 75));
							
							if (selectState == 50) {
								GameGraphics.setAlpha(220);
								GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
								GameGraphics.setAlpha(255);
								GameGraphics.drawScaledSprite(ImageBank.getImage(53), 0, 0, 0.8f, 0.8f);
								// helpPage must stay within 0..8, the table's length.
								SpriteFrame page = ImageBank.getImage(new int[] { 111, 112, 113, 114, 115, 116, 117, 118, 0 }[helpPage]);
								painter.drawSprite(page, 10, 80);
								int y3 = GameGraphics.designHeight - 55;
								SpriteFrame close = ImageBank.getImage(201);
								if (inputState.isPressed(29)) {
									scaleX = 1.1f;
								} else {
									scaleY = 1.0f;
								}
								GameGraphics.drawScaledSprite(close, 10, y3, scaleX, scaleY);
							}
							
							countdown.draw();
						}
						
					} else if (comboPhase == 2000) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
						SpriteFrame img = ImageBank.getImage(ImageBank.bigImageOffset + 74 + 0);
						// Width of each side column beside two 150-pixel margins. A designWidth of
						// 800 gives 250.
						int w = (GameGraphics.designWidth - 150 * 2) / 2;
						int h = GameGraphics.designHeight;
						
						int x = img != null ? (w - img.getWidth()) / 2 + 40 : 0;
						int y = GameGraphics.designHeight - 30 - 49;
						float scale = 0.8f;
						GameGraphics.drawScaledSprite(img, x, y, 0.8f, 0.8f);
						
						img = ImageBank.getImage(135);
						x = img != null ? (w - (int) (img.getWidth() * 0.5f)) / 2 - 40 : x;
						GameGraphics.drawScaledSprite(img, x, 12, 0.5f, 0.5f);
						
						if (guardTimer < 10) {
							int c = guardTimer;
							x = w / 2 - 40 + 10;
							y = 71;
							scale = 0.5f;
							
							int t = c / 10;
							int p = c % 10;
							
							// Digit images are at bigImageOffset+20+digit, ones digit 20 pixels
							// right of the tens.
							img = ImageBank.getImage(ImageBank.bigImageOffset + 20 + p);
							GameGraphics.drawScaledSprite(img, x + 20, y, scale, scale);
							
							if (t > 0) {
								img = ImageBank.getImage(ImageBank.bigImageOffset + 20 + t);
								GameGraphics.drawScaledSprite(img, x, y, scale, scale);
							}
						}
						
						x = w / 2 + 40;
						y = h - 20 - 35;
						drawSpriteFull(animA, x, y, 5, GameConstants.map[pairScratch[0]][13]);
						
						// The near-white fill is drawn after the sprite, so it covers the whole
						// frame on that tick.
						if (attackTimer == 24)
							GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, GameGraphics.makeColor(250, 250, 250));
						
						countdown.draw();
						
					} else if (comboPhase == 1000) {
						
						SpriteFrame img = ImageBank.getImage(134);
						if (img != null) {
							int x = GameGraphics.designWidth - img.getWidth();
							x >>= 1;
							int y = GameGraphics.designHeight - img.getHeight();
							y >>= 1;
							
							painter.drawSprite(img, x, y);
							
							countdown.draw();
						}
						
					} else if (comboPhase == 800) {
						int x = (GameGraphics.designWidth - 64 * 4) / 2;
						int y = (GameGraphics.designHeight - 64 * 2) / 2;
						drawTiledBackground(x, y, 4, 2);
						
						String str = "試玩結束.";
						GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) / 2, y + 48, GameGraphics.makeColor(255, 255, 255), GameGraphics.makeColor(0, 0, 0));
						
					} else if (comboPhase == 700) {
						drawPurchaseDialog();
					} else if (comboPhase == 500) {
						
						// Show the connecting message.
						int w = 168;
						// The dialog is measured in 12-pixel units, 14 wide (168 px). A charHeight
						// of 24 gives (48+48)/12 = 8 units, 96 px tall.
						int h = (48 + GameGraphics.charHeight * 2) / 12;
						int x = (GameGraphics.designWidth - w) / 2;
						int row = 12;
						int y = (GameGraphics.designHeight - h * row) / 2;
						DialogScene.drawFrame(x, y, 14, h, 0);
						
						String str = "正在連線...";
						
						GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) / 2, y + 12, GameGraphics.makeColor(250, 250, 250), GameGraphics.makeColor(0, 0, 0));
						
					} else if (comboPhase == 400) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
						// The frame advances every second drawn frame and wraps after 3.
						// animFrames needs at least 4 entries.
						if ((frameCounter & 0x01) == 0)
							animFrame++;
						
						if (animFrame > 3)
							animFrame = 0;
						
						SpriteFrame bg = ImageBank.getImage(ImageBank.bigImageOffset + 83);
						if (bg != null) {
							int w = bg.getWidth();
							
							// One extra tile covers any remainder, even when the width divides
							// exactly.
							int count = GameGraphics.designWidth / w + 1;
							
							for (int i = 0; i < count; i++)
								painter.drawSprite(bg, i * w, 0);
						}
						
						SpriteFrame note = ImageBank.getImage(ImageBank.bigImageOffset + animFrames[animFrame]);
						if (note != null) {
							
							int x = (GameGraphics.designWidth - note.getWidth()) / 2;
							int y = 26;
							
							painter.drawSprite(note, x, y);
						}
						
						effectManager.render();
						
						countdown.draw();
						
					} else {
						
						// Phases from 18 up without their own branch draw the main scene. Lower
						// ones draw nothing here.
						if (comboPhase >= 18) {
							
							drawFrame();
							effectManager.render();
							
						}
						
					}
				}
				
				// Drawn over the main scene from the branch above. Black before bulletCount 5, and
				// the stage banner from 16 to 79.
				if (comboPhase == 18) {
					
					if (bulletCount < 5) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
					} else if (bulletCount >= 16 && bulletCount < 80) {
						if (bulletCount == 16) {
							// Stage number
							SpriteFrame img = ImageBank.getImage(14);
							
							if (GameLanguage.code == 0) {
								
								int x = 0;
								int y = 0;
								
								if (img != null) {
									x = (screenWidth - img.getWidth()) / 2;
									y = (GameGraphics.designHeight - img.getHeight()) / 2;
									
								}
								// Two-digit stage numbers shift the banner further left and move
								// the number right to fit.
								if (gameMode + 1 >= 10) {
									x -= 40;
									painter.drawSprite(img, x, y - 3);
									drawNumber((gameMode + 1), x + 198, y - 3);
								} else {
									x -= 30;
									painter.drawSprite(img, x, y - 3);
									drawNumber((gameMode + 1), x + 148, y - 3);
								}
								
							} else {
							
								int x = 0;
								int y = 0;
								
								if (img != null) {
									
									x = (screenWidth - img.getWidth()) / 2;
									y = (GameGraphics.designHeight - img.getHeight()) / 2;
									
									painter.drawSprite(img, x, y - 3);
								}
								x = screenWidth / 2 - 40;
								if (gameMode + 1 < 10) {
									x -= 30;
								} else {
									x -= 6;
								}
								
								// If image 14 is missing, y stays 0 and the number is drawn near
								// the top.
								drawNumber(gameMode + 1, x - 22, y - 3);
								
								countdown.draw();
							}
							
						} else {
							if (bulletCount == 21) {
								SpriteFrame img = ImageBank.getImage(8);
								if (img != null) {
									painter.drawSprite(img, (GameGraphics.designWidth - img.getWidth()) / 2, (GameGraphics.designHeight - img.getHeight()) / 2);
								}
							}
							
							countdown.draw();
						}
					} else {
						countdown.draw();
					}
					
				} else if (comboPhase == 5) {
					
					if (enemyCount2 > 0) {
						IntroScreen.drawIntro(painter, hudRenderer);
						
						// Sets 0x04 once 0x02 is seen. The flag is never cleared here.
						if ((IntroScreen.flags & 0x02) != 0) {
							
							if ((IntroScreen.flags & 0x4) == 0)
								IntroScreen.flags |= 0x04;
						}
						
					} else {
						// With no enemies the intro is replaced by a white screen.
						GameGraphics.fillRect(0, 0, GameGraphics.logicalWidth, GameGraphics.logicalHeight, 0xffffff);
					}
					
				} else if (comboPhase == 200) {
					
					waitFrames();
					
				}
				
				if (drawShadows) {
					drawScreen();
				}
				
				// Runs for every phase but 5, in addition to the countdown draws inside the phases
				// above.
				if (comboPhase != 5)
					countdown.draw();
				
			}
			
			if (GameConstants.keys[8] == 1) {
				System.currentTimeMillis();
			}
			
			// Frame-driven clock. scratch[3] counts to 17 and resets, so scratch[0] advances once
			// per 17 drawn frames. scratch[0] and [1] wrap after 59, and scratch[2] stops at 99.
			// It runs whether or not the game is started.
			fighters2.scratch[3]++;
			if (fighters2.scratch[3] > 16) {
				fighters2.scratch[3] = 0;
				fighters2.scratch[0]++;
			}
			
			if (fighters2.scratch[0] > 59) {
				fighters2.scratch[0] = 0;
				fighters2.scratch[1]++;
			}
			
			if (fighters2.scratch[1] > 59) {
				fighters2.scratch[1] = 0;
				fighters2.scratch[2]++;
			}
			
			if (fighters2.scratch[2] > 99) {
				fighters2.scratch[2] = 99;
			}
			
			// Runs after the scene is drawn but before drawOverlay, so the copy holds the scene
			// without the overlay. From the next frame on, initStage 2 restores it.
			if (initStage == 1) {
				GameGraphics.copyMainToBack();
				initStage = 2;
			}
				
			drawOverlay();
			
			painter.flush();
			
			// Parity tests on this counter drive the colour cycle and the frame stepping.
			frameCounter++;
			
	        // Banner timing. Each time the seconds since startTime, taken mod 60, exceed 10 (about
	        // 11 s after a reset), the banner is shown, or hidden once adBannerTimes reaches 3.
	        // The step waits while ads are ready and a request is pending.
	        if ( running2 != 0 ) {
	        	// The banner height is re-read every frame and used as the letterbox size.
	        	requestCode = this.callback.refreshHeight;
				if ( ( ( System.currentTimeMillis() - startTime) / 1000 ) % 60 > 10 ) {
				
					if (!(AdManager.adsReady && this.callback.requestPending)) {
						if ( this.callback.adBannerTimes >= 3 ) {
							this.callback.hideBanner();
							GameGraphics.updateLetterbox(0);
						} else {
							this.callback.showBanner();
							GameGraphics.updateLetterbox(requestCode);
						}
						startTime = System.currentTimeMillis();
					}
				}
				
				// Runs every frame after the timing step. Space is reserved only while ads are
				// ready, the banner is loaded and adBannerTimes is between 1 and 2. Otherwise this
				// overrides the letterbox set above back to 0.
				boolean bannerVisible = false;
				if (AdManager.adsReady && this.callback.adBannerTimes != 0 && this.callback.bannerLoaded)
					bannerVisible = true;

				if (bannerVisible) {
					if (this.callback.adBannerTimes < 3) {
						GameGraphics.updateLetterbox(requestCode);
					} else {
						this.callback.hideBanner();
						GameGraphics.updateLetterbox(0);
					}
				} else {
					GameGraphics.updateLetterbox(0);
				}
				
			}
			
		}
		
	}
	
	/**
	 * 1 asks for a back-buffer copy at the end of the next frame, after which it becomes 2.
	 */
	int initStage;
	boolean running;
	int running2;
	
	AdManager callback;
	int requestCode;
}
