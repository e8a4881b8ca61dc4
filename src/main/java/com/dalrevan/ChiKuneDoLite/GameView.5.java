package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.GameGraphics;
import com.engine.GameImage;
import com.game.engine.SoundManager;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public static final int[] palette = { 0xff0000, 0xffff00, 0x00ff00, 0x0000ff };
	public static String gameUrl = "http://android.games.example/?game_content_id=86010&op=" + GameView.opId;
	public static int frameCounter;
	public static int screenWidth;
	public static int screenHeight;
	static SoundManager sound = new SoundManager();
	static GameGraphics painter = new GameGraphics();
	static SpriteCache hudRenderer = new SpriteCache();
	static ActionDecoder spriteRenderer = new ActionDecoder();
	static byte mode = 0;
	int cameraX, cameraY, cameraZ, cameraW;
	boolean running4 = false;
	ColorFilter colorFilter = null;
	byte difficulty = 3;
	int barMax = 0;
	float[] scale = new float[] { 1.0F, 1.0F };
	int comboLevel = 1;
	Random random = new Random();
	TileMap camera = new TileMap();
	int fighterCount = 0;
	Hitbox[] fighters = new Hitbox[128];
	SpriteState fighters2 = new SpriteState();
	int effectCount = 0;
	ClipRect[] effects = new ClipRect[64];
	int[] bonusValues;
	int frameBase;
	boolean frozen;
	int continues = 0;
	int flashMode;
	int flashTimer;
	static boolean dirty = false;
	static int levelIndex = 0;
	static int hitCount = 0;
	public ProgressDialog progressDialog;

	// Draws the stage, the fighters, the effects and the HUD for one frame.
	private void drawFrame() {
		int shakeX = 0;
		int shakeY = 0;
		int offsetX;
		int offsetY;
		if (levelIndex > 0) {
			int rndX = 0;
			int rndY = 0;
			if (hitCount > 0) {
				// The remainder keeps the sign of nextInt(), so with hitCount 3 each offset is in
				// -2..2. hitCount grows by one every second frame up to 3, and levelIndex counts
				// the shake frames down.
				rndX = random.nextInt() % hitCount;
				rndY = random.nextInt() % hitCount;
			}

			if (hitCount < 3 && (frameCounter & 1) == 0)
				hitCount += 1;

			levelIndex -= 1;
			offsetX = rndX + shakeX;
			offsetY = rndY + shakeY;
			// Only the vertical shake is clamped at 0.
			if (offsetY <= 0)
				offsetY = 0;
		} else {
			offsetY = shakeY;
			offsetX = shakeX;
		}

		// The screen is cleared before the early return, so a frame without fighters shows black.
		GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0x0);
		if (fighters2 == null || fighters2.leftSprite == null)
			return;

		GameImage background = SpriteCache.getImage(frameBase);
		if ((fighters2.leftSprite.flags & 64) != 0) {
			camera.cameraY = 352;
			painter.drawSpriteRegion(background, camera.cameraX + offsetX, offsetY, GameGraphics.designWidth, 480, 0,
					screenHeight - 480);
		} else {
			// With flag 64 clear, the camera rises with the left fighter: airHeight 96 gives
			// cameraY 320, and the background moves down 32.
			camera.cameraY = 352 - fighters2.leftSprite.airHeight / 3;
			painter.drawSpriteRegion(background, camera.cameraX + offsetX, offsetY, GameGraphics.designWidth, 480, 0,
					screenHeight - 480 + (352 - camera.cameraY));
		}

		if (flashTimer > 0) {
			flashTimer -= 1;
			if (flashMode == 1) {
				if ((flashTimer & 1) != 0)
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
							GameGraphics.makeColor(250, 0, 0));
				else
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
							GameGraphics.makeColor(250, 250, 250));
			} else
				GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);

			if (flashTimer == 0)
				frozen = false;
		}

		drawEffects(offsetX, offsetY, 1);
		int viewX = offsetX - camera.cameraX;
		int viewY = offsetY - camera.cameraY;
		GameImage imgDownIcon = SpriteCache.getImage(SpriteCache.bigImageOffset + 87);
		GameImage imgUpIcon = SpriteCache.getImage(SpriteCache.bigImageOffset + 88);
		// 648 is the posY that the hit logic treats as the ground. Within 20 of it the down icon
		// is shown.
		if (648 - fighters2.leftSprite.posY < 20)
			painter.drawSprite(imgDownIcon, fighters2.leftSprite.posX + viewX - 18 - 16, viewY + 648 - 5);
		else
			painter.drawSprite(imgUpIcon, fighters2.leftSprite.posX + viewX - 12 - 12, viewY + 648 - 4);

		if (648 - fighters2.rightSprite.posY < 20)
			painter.drawSprite(imgDownIcon, fighters2.rightSprite.posX + viewX - 18 - 16, viewY + 648 - 5);
		else
			painter.drawSprite(imgUpIcon, fighters2.rightSprite.posX + viewX - 12 - 12, viewY + 648 - 4);

		// Index fighterCount - i runs 0 upward, so later fighters draw over earlier ones.
		for (int i = fighterCount; i > 0; --i) {
			Hitbox unit = fighters[fighterCount - i];
			if (unit != null && (unit.flags & 16) == 0 && ((unit.flags & 8) == 0 || (unit.flags & 1048576) == 0)) {
				int nextX = viewX + unit.posX;
				int nextY = viewY + unit.posY;
				int left = viewX + unit.posX - unit.sprite.halfWidth;
				int right = viewX + unit.posX + unit.sprite.halfWidth;
				int up = viewY + unit.posY - unit.sprite.halfHeight;
				int down = viewY + unit.posY + unit.sprite.halfHeight;
				// Bit 16777216 is cleared every frame and set again only for drawn units, so it
				// marks "drawn this frame".
				unit.hitFlags &= -16777217;
				// Skip units lying wholly outside the visible bounds
				if (!(nextX >= cameraX && nextX <= cameraZ) && !(nextY >= cameraY && nextY <= cameraW)) {
					// Reached only when the centre is outside the range on both axes. The unit is
					// still drawn if one horizontal edge and one vertical edge each fall inside
					// the range.
					if (!(left >= cameraX && left <= cameraZ || right >= cameraX && right <= cameraZ)
							|| !(up >= cameraY && up <= cameraW || down >= cameraY && down <= cameraW)) {
						continue;
					}
				}

				unit.hitFlags |= 16777216;
				if (unit.spriteAlpha > 0)
					drawSpriteFull(unit.sprite, nextX, nextY, 5, unit.spriteAlpha);
				else
					drawSprite(unit.sprite, nextX, nextY);

				if (GameConstants.keys[1] == 1) {
					GameGraphics.drawRectOutline(viewX + unit.posX + unit.boxLeft, viewY + unit.posY + unit.boxTop,
							viewX + unit.posX + unit.boxRight, viewY + unit.posY + unit.boxBottom,
							palette[GameConstants.keys[5]]);
					GameGraphics.drawRectOutline(viewX + unit.posX + unit.hurtLeft, viewY + unit.posY + unit.hurtTop,
							viewX + unit.posX + unit.hurtRight, viewY + unit.posY + unit.hurtBottom,
							palette[GameConstants.keys[6]]);
				}
			}
		}

		drawEffects(offsetX, offsetY, 0);
		GameImage[] imgLeagueIcons = new GameImage[3];

		for (int i = 0; i < 3; ++i)
			imgLeagueIcons[i] = SpriteCache.getImage(SpriteCache.bigImageOffset + 241 + i);

		hudRenderer.drawImage(SpriteCache.bigImageOffset + 230, 0, 0);
		Hitbox fighter = fighters[0];
		GameImage imgHp = SpriteCache.getImage(SpriteCache.bigImageOffset + 232);
		if (imgHp != null) {
			float ratio = (float) fighter.hp / fighter.maxHp;
			int width = (int) (imgHp.getWidth() * ratio);
			int height = imgHp.getHeight();
			// The destination x moves right by the lost width, so the left HP bar shortens toward
			// its right end.
			painter.drawSpriteRegion(imgHp, imgHp.getWidth() - width, 0, imgHp.getWidth(), height,
					imgHp.getWidth() + 43 - width, 22);
		}

		GameImage imgEnergy = SpriteCache.getImage(SpriteCache.bigImageOffset + 234);
		if (imgEnergy != null) {
			float ratio = (float) fighter.energy / fighter.maxEnergy;
			int width = (int) (imgEnergy.getWidth() * ratio);
			int height = imgEnergy.getHeight();
			painter.drawSpriteRegion(imgEnergy, 0, 0, width, height, 82, 39);
		}

		// With maxEnergy 300 the three icons light at 100, 200 and 300. Below 3, step is 0 and all
		// three light.
		int step = fighter.maxEnergy / 3;
		// Cycles 0, 1, 2, each held for three frames. frameCounter must stay non-negative or the
		// index goes negative.
		int counter = frameCounter % 9 / 3;
		GameImage imgLeagueIcon = imgLeagueIcons[counter];
		if (imgLeagueIcon != null)
			for (int j = 0; j < 3; ++j) {
				if (fighter.energy >= step * (j + 1)) {
					painter.drawSprite(imgLeagueIcon, j * 43 + 75, 29);
				}
			}

		fighter = fighters[1];
		imgHp = SpriteCache.getImage(SpriteCache.bigImageOffset + 233);
		if (imgHp != null) {
			float ratio = (float) fighter.hp / fighter.maxHp;
			int width = (int) (imgHp.getWidth() * ratio);
			int height = imgHp.getHeight();
			painter.drawSpriteRegion(imgHp, 0, 0, width, height, 264, 22);
		}

		imgEnergy = SpriteCache.getImage(SpriteCache.bigImageOffset + 235);
		if (imgEnergy != null) {
			// Inverted ratio: the right energy bar is drawn from its right end.
			float ratio = 1.0F - (float) fighter.energy / fighter.maxEnergy;
			int width = (int) (imgEnergy.getWidth() * ratio);
			int height = imgEnergy.getHeight();
			painter.drawSpriteRegion(imgEnergy, width, 0, imgEnergy.getWidth(), height, width + 264, 39);
		}

		step = fighter.maxEnergy / 3;
		counter = frameCounter % 9 / 3;
		imgLeagueIcon = imgLeagueIcons[counter];
		if (imgLeagueIcon != null)
			for (int j = 0; j < 3; ++j) {
				if (fighter.energy >= step * (j + 1)) {
					painter.drawSpriteClipped(imgLeagueIcon, 0, 0, imgLeagueIcon.getWidth(),
							imgLeagueIcon.getHeight(), 343 - j * 43, 29, 1);
				}
			}

		hudRenderer.drawImage(SpriteCache.bigImageOffset + 231, 3, 12);
		int imgCtrl0 = SpriteCache.bigImageOffset + 130 + fighters2.leftSprite.charIndex;
		GameImage tmpImage1;
		if (fighters2.leftSprite.spriteAlpha > 0)
			tmpImage1 = SpriteCache.getImage(SpriteCache.bigImageOffset + 140 + fighters2.leftSprite.charIndex);
		else
			tmpImage1 = SpriteCache.getImage(imgCtrl0);

		if (tmpImage1 != null)
			painter.drawSpriteClipped(tmpImage1, 0, 0, tmpImage1.getWidth(), tmpImage1.getHeight(), 5, 20, 1);

		imgCtrl0 = SpriteCache.bigImageOffset + 130 + fighters2.rightSprite.charIndex;
		if (fighters2.rightSprite.spriteAlpha > 0)
			tmpImage1 = SpriteCache.getImage(SpriteCache.bigImageOffset + 140 + fighters2.rightSprite.charIndex);
		else
			tmpImage1 = SpriteCache.getImage(imgCtrl0);

		if (tmpImage1 != null)
			painter.drawSpriteClipped(tmpImage1, 0, 0, tmpImage1.getWidth(), tmpImage1.getHeight(), 433, 20, 0);

		GameImage[] imgAttackIcons = new GameImage[3];

		for (int i = 0; i < 3; ++i)
			imgAttackIcons[i] = SpriteCache.getImage(SpriteCache.bigImageOffset + 245 + i);

		counter = frameCounter % 9 / 3;
		GameImage imgAttackIcon = imgAttackIcons[counter];
		if (fighters2.leftSprite.iconState > 0)
			painter.drawSprite(imgAttackIcon, 170, 46);

		if (fighters2.leftSprite.iconState == 2)
			painter.drawSprite(imgAttackIcon, 192, 46);

		if (fighters2.rightSprite.iconState > 0)
			painter.drawSprite(imgAttackIcon, 256, 46);

		if (fighters2.rightSprite.iconState == 2)
			painter.drawSprite(imgAttackIcon, 278, 46);

		// bonusValues must be assigned, with at least two entries, before the first frame is
		// drawn.
		drawNumber(221, 21, bonusValues[1], 20, 2);
		drawNumber(123, 5, fighters2.leftSprite.score, 19, 7);
		drawNumber(264, 5, fighters2.rightSprite.score, 19, 7);
		imgCtrl0 = fighters2.leftSprite.charIndex + 70;
		tmpImage1 = SpriteCache.getImage(imgCtrl0);
		if (tmpImage1 != null)
			painter.drawSprite(tmpImage1, (120 - tmpImage1.getWidth()) / 2, 5);

		imgCtrl0 = fighters2.rightSprite.charIndex + 70;
		tmpImage1 = SpriteCache.getImage(imgCtrl0);
		if (tmpImage1 != null)
			painter.drawSprite(tmpImage1, screenWidth - 120 + (120 - tmpImage1.getWidth()) / 2, 5);

		// Combo windows count down once per drawn frame, so combo timing follows the render rate.
		--fighters2.leftSprite.comboWindow;
		if (fighters2.leftSprite.comboWindow <= 0)
			fighters2.leftSprite.comboCount = 0;

		--fighters2.rightSprite.comboWindow;
		if (fighters2.rightSprite.comboWindow <= 0)
			fighters2.rightSprite.comboCount = 0;

		GameImage imgCombo = SpriteCache.getImage(31);
		if (fighters2.leftSprite.comboCount > 1 && fighters2.leftSprite.comboWindow > 0) {
			painter.drawSprite(imgCombo, 3, 60);
			drawNumber(72, 60, fighters2.leftSprite.comboCount, 16, 2);
		}

		if (fighters2.rightSprite.comboCount > 1 && fighters2.rightSprite.comboWindow > 0) {
			painter.drawSprite(imgCombo, GameGraphics.designWidth - 40 - 84, 60);
			drawNumber(GameGraphics.designWidth - 40, 60, fighters2.rightSprite.comboCount, 16, 2);
		}

	}

	private void reset() {
		clearEffects();
	}

	final void clearEffects() {
		// Clears sprite and owner too, so cleared slots keep no references.
		for (int i = 63; i >= 0; --i) {
			if (effects[i] != null) {
				effects[i].sprite = null;
				effects[i].owner = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	private void addEffect(ClipRect clip) {
		// Effects past 64 are dropped without notice.
		if (effectCount >= 64)
			return;

		effects[effectCount] = clip;
		effectCount++;
		dirty = true;
	}

	private void spawnEffect(Hitbox unit, int defId, int animId, int type, int posX, int posY) {
		int layer = type & 31;
		ClipRect fx = new ClipRect();
		fx.sprite = new Sprite();
		// Only layers 0, 10 and 26 create an effect. Any other type is discarded.
		switch (layer) {
		case 0:
			fx.owner = unit;
			fx.sprite.id = defId;
			fx.sprite.frame = animId;
			spriteRenderer.execute(fx.sprite, (Hitbox) null);
			fx.x = posX;
			fx.y = posY + (unit.sprite.halfWidth >> 1);
			fx.hitOffsetX = 0;
			fx.velX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// The low five bits of flags are the update layer: 4114 gives layer 18, which
			// updateEffects neither moves nor follows.
			fx.flags = 4114;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
			break;
		case 10:
			fx.owner = unit;
			fx.sprite.id = defId;
			fx.sprite.frame = animId + (unit.direction & 1);
			spriteRenderer.runFrame(fx.sprite, fx);
			fx.x = posX;
			fx.y = posY;
			fx.hitOffsetX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// 267 gives layer 11: the effect moves by its velocity and ends once fully outside x
			// 0..960.
			fx.flags = 267;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
			break;
		case 26:
			fx.owner = unit;
			fx.sprite.id = unit.sprite.id;
			fx.sprite.frame = unit.sprite.frame;
			fx.sprite.anchorX = unit.sprite.anchorX;
			fx.sprite.anchorY = unit.sprite.anchorY;
			fx.sprite.variant = unit.sprite.variant;
			fx.x = unit.posX;
			fx.y = unit.posY;
			fx.hitOffsetX = 0;
			fx.velX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// 135187 gives layer 19 plus bit 131072, so drawEffects draws it in the pass before
			// the fighters and does not advance its animation.
			fx.flags = 135187;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
		}

	}

	// Ages and moves the effects, resolves their hits on fighters and on each other,
	// and drops the expired ones.
	private void updateEffects() {
		if (effectCount <= 0)
			return;

		ClipRect[] list = effects;

		// Runs from the top down so effects appended by spawnEffect during this pass sit above the
		// start index and are not updated until the next frame.
		for (int i = effectCount - 1; i >= 0; --i) {
			ClipRect fx = list[i];
			// While frozen, only effects with bit 2097152 keep updating.
			if (frozen && (list[i].flags & 2097152) == 0)
				continue;

			// When frozen lasts past the flash, the exemption bit is cleared: the effect runs this
			// frame and is held from the next.
			if (frozen && flashTimer <= 0) {
				ClipRect clip = list[i];
				clip.flags &= -2097153;
			}

			--fx.life;
			int layer = list[i].flags & 31;
			if (fx.boxX1 != 0 || fx.boxY1 != 0 || fx.boxX2 != 0 || fx.boxY2 != 0) {
				int targetIndex = findTargetUnit(fx);
				if (targetIndex < 0) {
					for (int k = effectCount - 1; k >= 0; --k) {
						ClipRect other = effects[k];
						// Effects clash only when exactly one of them has bit 512, so both belong
						// to opposite sides. Both are ended, and each may spawn its move's
						// follow-up effect.
						if (fx != other && other.life > 0
								&& (other.boxX1 != 0 || other.boxY2 != 0 || other.boxX2 != 0 || other.boxY2 != 0)
								&& ((other.flags & 512) == 0 || (fx.flags & 512) == 0)
								&& ((other.flags & 512) != 0 || (fx.flags & 512) != 0)
								&& overlapsObject(other.x + other.boxX1, other.y + other.boxY1, other.x + other.boxX2,
										other.y + other.boxY2, fx)) {
							Log.d("touch", "touchs wave");
							fx.life = 0;
							other.life = 0;
							if (GameConstants.flags[fx.owner.sprite.moveIndex][6] >= 0) {
								spawnEffect(fx.owner, GameConstants.flags[fx.owner.sprite.moveIndex][0], GameConstants.flags[fx.owner.sprite.moveIndex][6], 10, fx.x, fx.y);
								// spawnEffect appends at the end, so this marks the effect just
								// spawned. Bit 2048 together with sprite bit 1 later ends it (see
								// the check after the hit handling).
								list[effectCount - 1].flags |= 2048;
							}

							if (GameConstants.flags[other.owner.sprite.moveIndex][6] >= 0) {
								spawnEffect(other.owner, GameConstants.flags[other.owner.sprite.moveIndex][0], GameConstants.flags[other.owner.sprite.moveIndex][6], 10, other.x, other.y);
								list[effectCount - 1].flags |= 2048;
							}

							break;
						}
					}
				} else {
					Hitbox unit = fighters[targetIndex];
					int facing = unit.direction & 1;
					int damage = fx.damage;
					// Only hits by the right-hand fighter are scaled, with truncation: damage 50
					// becomes 60 at comboLevel 2, 65 at 3 and 70 at 4 or more.
					if (fighters2.rightSprite == fx.owner) {
						if (comboLevel == 2) {
							damage = (int) ((float) damage * 1.2F);
						} else if (comboLevel == 3) {
							damage = (int) ((float) damage * 1.3F);
						} else if (comboLevel >= 4) {
							damage = (int) ((float) damage * 1.4F);
						}
					}

					if ((unit.flags & 134217728) != 0) {
						// Guard divides the damage by keys[14], which must be non-zero.
						damage /= GameConstants.keys[14];
						sound.playSound(28);
					} else
						sound.playSound(29);

					if ((unit.flags & 67108864) != 0)
						damage = 0;

					if ((unit.flags & 134217728) == 0)
						addBonus(fx.owner, fx.kind);

					adjustEnergy(unit, -damage);
					if ((fx.kind & 254) != 20)
						heal(fx.owner, fx.kind);

					// A knockout triggers the red and white flash only while continues is below 2.
					if (unit.hp <= 0 && continues < 2) {
						fx.sprite.flags |= 128;
						unit.flags &= -134217729;
						flashMode = 1;
						flashTimer = GameConstants.keys[22];
					}

					// 201326592 is 134217728 | 67108864. The hit reaction runs only when neither
					// bit is set.
					if ((unit.flags & 201326592) == 0) {
						// A grounded hit that is not a finishing blow uses frame 28 or 29 by
						// facing. Otherwise frame 32 or 33 is used and the sign bit is set.
						if ((fx.sprite.flags & 128) == 0 && unit.posY >= 648) {
							unit.sprite.frame = facing + 28;
						} else {
							unit.sprite.frame = facing + 32;
							unit.flags |= -2147483648;
							unit.flags &= -393217;
						}

						unit.flags &= -393217;
						spriteRenderer.execute(unit.sprite, unit);
						// findTargetUnit skips units with bit 8388608, so a reacting unit cannot
						// be hit again while it is set.
						unit.flags |= 8388608;
						// The combo counts on only while its window is open or the count is zero.
						if (fx.owner.comboWindow > 0 || fx.owner.comboCount == 0) {
							fx.owner.comboWindow = GameConstants.keys[23];
							++fx.owner.comboCount;
							if (fx.owner.comboCount > fx.owner.maxCombo) {
								fx.owner.maxCombo = fx.owner.comboCount;
							}
						}
					}

					// The spark goes on the side of the effect's box that faces the target.
					int hitEdge = fx.boxX2;
					if (fx.x > unit.posX) {
						hitEdge = fx.boxX1;
					}

					if ((unit.flags & 134217728) == 0) {
						if ((fx.kind & 254) != 20) {
							spawnEffect(fx.owner, 12, 0, 10, fx.x + hitEdge, fx.y + fx.boxY1 + Math.abs(fx.boxY2 - fx.boxY1) / 2);
						} else {
							spawnEffect(fx.owner, 12, 6, 10, fx.x + hitEdge, fx.y + fx.boxY1 + Math.abs(fx.boxY2 - fx.boxY1) / 2);
						}
					} else {
						spawnEffect(fx.owner, 12, 4, 10, fx.x + hitEdge, fx.y + fx.boxY1 + Math.abs(fx.boxY2 - fx.boxY1) / 2);
					}

					list[effectCount - 1].flags |= 2048;
					if (GameConstants.flags[fx.owner.sprite.moveIndex][6] >= 0) {
						spawnEffect(fx.owner, GameConstants.flags[fx.owner.sprite.moveIndex][0], GameConstants.flags[fx.owner.sprite.moveIndex][6], 10, fx.x, fx.y);
						list[effectCount - 1].flags |= 2048;
					}

					if ((unit.flags & 67108864) == 0) {
						unit.lastHit = null;
						unit.flags &= -65537;
						unit.hitPause = 0;
						unit.stunTimer = 0;
					}

					// (frame & 254) == 28 matches both grounded hit frames, 28 and 29. Guarding
					// units are also pushed.
					if ((unit.sprite.frame & 254) == 28 || (unit.flags & 134217728) != 0) {
						int push;
						if (unit.direction == 0)
							push = clampX(unit, GameConstants.keys[20]);
						else
							push = clampX(unit, -GameConstants.keys[20]);

						unit.posX += push;
					}

					// An effect hits at most one fighter, once.
					fx.life = 0;
				}
			}

			// One-shot effects end as soon as their sprite sets bit 1.
			if ((fx.flags & 2048) != 0 && (fx.sprite.flags & 1) != 0)
				fx.life = -1;

			if (fx.life > 0) {
				switch (layer) {
				case 1:
					fx.x = fx.owner.posX;
					fx.y = fx.owner.posY;
					break;
				case 2:
					fx.x += fx.velX;
					fx.y += fx.velY;
					break;
				case 3:
					// Alternating frames shift y by one pixel. life is restored each frame, so
					// only the attackTimer check below ends this effect.
					fx.y = fx.velY + (frameCounter & 1);
					++fx.life;
					if ((fighters2.attackTimer & 1) == 0) {
						fighters2.attackTimer &= -4;
						fx.life = -1;
					}
					break;
				case 11:
					fx.x += fx.velX;
					fx.y += fx.velY;
					if (fx.x + fx.sprite.halfWidth < 0 || fx.x - fx.sprite.halfWidth > 960) {
						fx.life = -1;
					}
					break;
				default:
					break;
				}
			}
		}

		// Swap-remove: the last live effect moves into slot i and i steps back so the moved one is
		// checked too. List order is not kept, and effectCount shrinks once per removal.
		for (int i = 0; i < effectCount; ++i) {
			if (list[i].life <= 0) {
				ClipRect clip = list[i];
				clip.sprite = null;
				list[i].owner = null;
				list[i] = null;
				int last = effectCount - 1;
				list[i] = list[last];
				--i;
				--effectCount;
				dirty = true;
			}
		}

	}

	private void drawEffects(int offsetX, int offsetY, int layer) {
		ClipRect[] list = effects;
		offsetX -= camera.cameraX;
		offsetY -= camera.cameraY;

		for (int i = effectCount - 1; i >= 0; --i) {
			ClipRect fx = list[i];
			if (fx != null) {
				// Pass 1 draws only bit-131072 effects and forces their draw layer to 4. Pass 0
				// draws the rest.
				if (layer == 1) {
					if ((list[i].flags & 131072) == 0) {
						continue;
					}

					fx.layer = 4;
				} else if ((list[i].flags & 131072) != 0) {
					continue;
				}

				if ((list[i].flags & 8192) == 0) {
					int nextX = offsetX + fx.x;
					int nextY = offsetY + fx.y;
					if ((131072 & list[i].flags) == 0) {
						if (!frozen) {
							spriteRenderer.runFrame(fx.sprite, fx);
						} else if ((list[i].flags & 2097152) != 0) {
							spriteRenderer.runFrame(fx.sprite, fx);
						}
					}

					if (fx.layer > 0)
						drawSpriteFull(fx.sprite, nextX, nextY, fx.layer, 0);
					else if (fx.alpha > 0)
						drawSpriteLayer(fx.sprite, nextX, nextY, fx.alpha);
					else
						drawSprite(fx.sprite, nextX, nextY);

					if (GameConstants.keys[1] == 1)
						GameGraphics.drawRectOutline(fx.boxX1 + nextX, fx.boxY1 + nextY, nextX + fx.boxX2, nextY + fx.boxY2, palette[GameConstants.keys[5]]);
				}
			}
		}

	}

	private int findHittingEffect(Hitbox unit) {
		// hitFlags bit 65536 makes the unit immune, and the last overlapping effect in the list
		// wins.
		if ((unit.hitFlags & 65536) != 0)
			return -1;
		else {
			ClipRect[] list = effects;

			for (int i = effectCount - 1; i >= 0; --i) {
				ClipRect fx = list[i];
				if (fx.boxX1 != 0 || fx.boxY2 != 0 || fx.boxX2 != 0 || fx.boxY2 != 0) {
					if (overlapsSprite(fx.x + fx.boxX1, fx.y + fx.boxY1, fx.x + fx.boxX2, fx.y + fx.boxY2, unit)) {
						return i;
					}
				}
			}

			return -1;
		}
	}

	private int findTargetUnit(ClipRect fx) {
		if (fx == null)
			return -1;
		else {
			int left = fx.x + fx.boxX1;
			int top = fx.y + fx.boxY1;
			int right = fx.x + fx.boxX2;
			int bottom = fx.y + fx.boxY2;

			for (int i = fighterCount - 1; i >= 0; --i) {
				Hitbox unit = fighters[i];
				// An effect with bit 512 skips units with flag 1, and one without it skips units
				// with flag 2.
				if ((fx.flags & 512) == 0 || (unit.flags & 1) == 0) {
					if ((fx.flags & 512) != 0 || (unit.flags & 2) == 0) {
						// hitFlags 589824 (bits 65536 and 524288) and flags 9437200 (16, 1048576,
						// 8388608) make a unit untargetable.
						if ((unit.hitFlags & 589824) == 0
								&& (unit.flags & 9437200) == 0
								&& overlapsSprite(left, top, right, bottom, unit)) {
							return i;
						}
					}
				}
			}

			return -1;
		}
	}
}
