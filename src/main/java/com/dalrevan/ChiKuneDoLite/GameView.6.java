package com.dalrevan.ChiKuneDoLite;

import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.BitUtil;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.game.engine.gfx.TextureLoader;

/**
 * Game surface that owns up to 128 fighters and 64 effects; fighters2 keeps direct references to
 * the two active fighters.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {

	public static String gameUrl = "http://android.studio.example/?game_content_id=86010&op=" + GameView.opId;

	static TextureLoader analyticsTracker = new TextureLoader();
	static SoundManager sound = new SoundManager();
	static GameConstants gameData = new GameConstants();
	static ActionDecoder spriteRenderer = new ActionDecoder();
	static byte mode = 0;
	public int frameSpeed = 1;
	boolean running4 = false;
	ColorFilter colorFilter = null;
	byte difficulty = 3;
	int comboLevel = 1;
	int lives = 3;
	TileMap camera = new TileMap();
	int fighterCount = 0;
	Hitbox[] fighters = new Hitbox[128];
	SpriteState fighters2 = new SpriteState(); // get access to two fighters.
	int effectCount = 0;
	ClipRect[] effects = new ClipRect[64];
	int inputFlags = 0;
	int continues = 0;
	int gameMode;
	int p2Command;
	public static int frameCounter;
	public static int screenHeight;

	/**
	 * Empties every slot so the next spawnSprite fills slot 0 again.
	 */
	private void clearSprites() {
		for (int i = 127; i >= 0; i--)
			fighters[i] = null;
		fighters2.rightSprite = null;
		fighters2.leftSprite = null;
		fighterCount = 0;
	}

	/**
	 * Half-open overlap test against the fighter's box offsets around x,y; boxes that only touch
	 * edges do not overlap, e.g. a box ending at 10 and a rectangle starting at 10.
	 */
	private static boolean overlapsSprite(int left, int top, int right, int bottom, Hitbox g) {
		int xl2 = g.x + g.boxLeft;
		int yl2 = g.y + g.boxTop;
		int xr2 = g.x + g.boxRight;
		int yr2 = g.y + g.boxBottom;
		if (xr2 <= left || yr2 <= top || xl2 >= right || yl2 >= bottom)
			return false;
		return true;
	}

	private static boolean overlapsObject(int ax1, int ay1, int ax2, int ay2, ClipRect g) {
		int xl2 = g.x + g.dxLeft;
		int yl2 = g.y + g.dyTop;
		int xr2 = g.x + g.dxRight;
		int yr2 = g.y + g.dyBottom;
		if (xr2 <= ax1 || yr2 <= ay1 || xl2 >= ax2 || yl2 >= ay2)
			return false;
		return true;
	}

	// Whether the fighter's position lies strictly inside the rectangle.
	private static boolean containsSprite(int x1, int y1, int x2, int y2, Hitbox g) {
		int x = g.x;
		int y = g.y;
		if (x > x1 && y > y1 && x < x2 && y < y2)
			return true;
		return false;
	}

	// Stops a downward move at the ground line.
	private static int clampToGround(Hitbox g, int k) {
		if (k > 0)
			if (g.y + k > 648) {
				k = 0;
				g.y = 648;
			}
		return k;
	}

	// Pushes the opposing fighter aside when both stand close together.
	private int followFighter(Hitbox g, int k)
	{
		if (Math.abs(fighters2.rightSprite.x - fighters2.leftSprite.x) > 40)
			return k;
		int other = 0;
		if ((g.flags & 1) != 0)
		{
			if (fighters2.rightSprite.y < (g.y - g.actState.frameH / 2))
				return k;
			other = fighters2.rightSprite.x;
			if (g.x < other) {
				// Halves the push each call, e.g. 5, 2, 1, and a zero becomes 1 or -1 toward the
				// side away from g.
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = 1;
				g.pushSpeed = clampX(fighters2.rightSprite, g.pushSpeed);
				fighters2.rightSprite.x += g.pushSpeed;
			} else {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = -1;
				g.pushSpeed = clampX(fighters2.rightSprite, g.pushSpeed);
				fighters2.rightSprite.x += g.pushSpeed;
			}
		} else {
			if (fighters2.leftSprite.y < (g.y - g.actState.frameH / 2))
				return k;
			other = fighters2.leftSprite.x;
			if (g.x < other) {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = 1;
				g.pushSpeed = clampX(fighters2.leftSprite, g.pushSpeed);
				fighters2.leftSprite.x += g.pushSpeed;
			} else {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = -1;
				g.pushSpeed = clampX(fighters2.leftSprite, g.pushSpeed);
				fighters2.leftSprite.x += g.pushSpeed;
			}
		}
		return g.pushSpeed;
	}

	// Limits a horizontal move so the fighter stays on screen.
	private int clampX(Hitbox g, int val) {
		int sx = g.x - this.camera.cameraX;
		int result = 0;
		if (val < 0) {
			if (sx + val < 0) {
				if (sx < 0)
					g.x = this.camera.cameraX;
				return result;
			}
		} else if (val > 0)
			if (sx + val > GameGraphics.designWidth) {
				if (sx > GameGraphics.designWidth)
					g.x = this.camera.cameraX + GameGraphics.designWidth;
				return result;
			}
		result = val;
		return result;
	}

	/**
	 * Callers must keep fighterCount below 128; returns the slot just filled.
	 */
	private int spawnSprite(int index, int flags) // program for appearing fighter
	{
		this.fighters[this.fighterCount] = new Hitbox();
		ActionDecoder.reset(this.fighters[this.fighterCount].actState);
		this.fighters[this.fighterCount].typeId = (short) index;
		this.fighters[this.fighterCount].kind = 1;
		this.fighters[this.fighterCount].slot = (byte) (index - 1);
		this.fighters[this.fighterCount].flags = flags;
		if ((this.fighters[this.fighterCount].flags & 1) != 0)
			this.fighters[this.fighterCount].side = 1;
		else
			this.fighters[this.fighterCount].side = 0;

		// Higher combo levels add less delay: level 1 adds 4, 2 adds 2, 3 adds 1, 4 and above add
		// 0, below 1 adds 5; a stat of 10 at level 2 gives an interval of 12.
		int att2 = 5;
		if (this.comboLevel == 1)
			att2 = 4;
		else if (this.comboLevel == 2)
			att2 = 2;
		else if (this.comboLevel == 3)
			att2 = 1;
		else if (this.comboLevel >= 4)
			att2 = 0;

		// fighter animation sheet
		this.fighters[this.fighterCount].actState.sheet = GameConstants.fighterStats[index][11];
		this.fighters[this.fighterCount].actState.animId = 0;
		this.fighters[this.fighterCount].strength = (byte) GameConstants.fighterStats[index][13]; // fighter attack power
		this.fighters[this.fighterCount].attackTimer = this.fighters[this.fighterCount].attackInterval = (byte) ((GameConstants.fighterStats[index][14] + att2) / 1);
		// fighter attack frequency
		this.fighters[this.fighterCount].pushback = (byte) (GameConstants.fighterStats[index][10] * 2);
		// The byte cast sign-extends, so table values above 127 become negative ids.
		this.fighters[this.fighterCount].scriptId = (short) (byte) GameConstants.fighterStats[index][12]; // fighter script pattern
		this.fighters[this.fighterCount].comboTimer = 0;
		if (gameMode == 0) {
			if ((this.fighters[this.fighterCount].flags & 1) != 0)
				this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x = (340 - GameConstants.spawnPoses[GameConstants.fighterStats[index][16]][1]);
			else
				this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x = (GameConstants.spawnPoses[GameConstants.fighterStats[index][16]][1] + 620);
			this.fighters[this.fighterCount].startY = this.fighters[this.fighterCount].y = (short) (this.camera.halfTileSize * 81
					+ GameConstants.spawnPoses[GameConstants.fighterStats[index][16]][2]);
		} else {
			if ((this.fighters[this.fighterCount].flags & 1) != 0)
				this.fighters[this.fighterCount].x = 340;
			else
				this.fighters[this.fighterCount].x = 620;
			this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x;
			this.fighters[this.fighterCount].startY = this.fighters[this.fighterCount].y = (short) (this.camera.halfTileSize * 81);
		}
		this.fighters[this.fighterCount].health = this.fighters[this.fighterCount].maxHealth = GameConstants.fighterStats[index][0]; // fighter health
		this.fighters[this.fighterCount].tier = (byte) GameConstants.fighterStats[index][15]; // fighter tier
		this.fighters[this.fighterCount].knockDist = GameConstants.fighterStats[index][7] * this.camera.halfTileSize * 2;
		this.fighters[this.fighterCount].knockProgress = 0;
		this.fighters[this.fighterCount].rangeX = GameConstants.fighterStats[index][8] * 2;
		this.fighters[this.fighterCount].rangeY = GameConstants.fighterStats[index][9] * 2;
		this.fighters[this.fighterCount].hitsTaken = 0;
		this.fighters[this.fighterCount].hitLimit = GameConstants.fighterStats[index][24];
		this.fighters[this.fighterCount].sortLayer = (byte) GameConstants.fighterStats[index][26];
		if (this.gameMode == 0)
			this.fighters[this.fighterCount].actState.animId = GameConstants.spawnPoses[GameConstants.fighterStats[index][16]][0];
		// Animation ids come in even/odd pairs and side picks the facing; the & 0xfe tests
		// elsewhere strip it.
		this.fighters[this.fighterCount].actState.animId += this.fighters[this.fighterCount].side;

		// default hit box from the frame size
		if ((this.fighters[this.fighterCount].actState.stateFlags & 4) == 0) {
			this.fighters[this.fighterCount].boxLeft = -(this.fighters[this.fighterCount].actState.frameW >> 1);
			this.fighters[this.fighterCount].boxTop = -this.fighters[this.fighterCount].actState.frameH;
			this.fighters[this.fighterCount].boxRight = this.fighters[this.fighterCount].actState.frameW >> 1;
			this.fighters[this.fighterCount].boxBottom = 0;
		}

		if ((flags & 1) != 0)
			this.fighters2.leftSprite = this.fighters[this.fighterCount];
		else
			this.fighters2.rightSprite = this.fighters[this.fighterCount];

		spriteRenderer.execute(this.fighters[this.fighterCount].actState, this.fighters[this.fighterCount]);

		// Setting 0x40 in stateFlags makes tryMove return false, so fighters spawned in mode 0 do
		// not fall.
		if (gameMode == 0) {
			this.fighters[this.fighterCount].flags |= 0x40;
			this.fighters[this.fighterCount].actState.stateFlags |= 0x40;
		}

		this.fighterCount++;
		return (this.fighterCount - 1);
	}

	/**
	 * Ignored while stunned or while any of the rising, falling or airborne bits (0x40000,
	 * 0x20000, 0x400000) is set; dir 0 goes straight up, 1 drifts left, any other value drifts
	 * right.
	 */
	private static void knockDown(Hitbox g, int knockDist, int dir) // KnockBack
	{
		if (g.stunTimer > 0)
			return;
		if ((g.flags & 0x460000) != 0)
			return;
		g.stunTimer = 3;
		g.flags &= BitUtil.complement(0x480000);
		g.knockDir = dir;
		g.flags |= 0x40000;
		g.knockProgress = 0;
		g.knockDist = knockDist;
		g.actState.animId = (g.side & 1) + 10;
		sound.playSound(20);
	}

	/**
	 * Returns 0 when not knocked, 1 while moving, 2 at the apex and 3 on landing; stunTimer counts
	 * down on every call.
	 */
	private int updateKnockback(Hitbox g) // damage frame/ falling frame / standing up frame.
	{
		g.stunTimer--;
		if ((g.flags & 0x60000) == 0)
			return 0;
		int time = g.rangeX;
		int delta = g.rangeY;
		if ((g.flags & 0x40000) != 0) {
			int dl = -delta; // upward
			int d = clampToGround(g, dl);
			if (d != dl)
				g.knockProgress = g.knockDist;
			g.y += d;
			g.knockProgress += -d;
			// Rising lasts knockDist/rangeY calls, e.g. 40/4 gives 10, then falling starts with
			// fallAccel 2.
			if (g.knockProgress >= g.knockDist) {
				g.knockProgress = g.knockDist;
				g.flags &= BitUtil.complement(0x40000);
				g.flags |= 0x20000;
				g.fallAccel = 2;
				return 2;
			}
		} else {
			// Fall steps grow as rangeY plus 5, 8, then 9, e.g. 9, 12, 13, 13 for rangeY 4.
			g.fallAccel += 3;
			if (g.fallAccel >= 9)
				g.fallAccel = 9;
			int dl = (delta + g.fallAccel);
			int d = clampToGround(g, dl);
			if (d <= 0)
				g.knockProgress = 0;
			g.y += d;
			g.knockProgress -= dl;
			if (g.knockProgress <= 0) // grounding
			{
				g.knockProgress = 0;
				g.flags &= ~0x20000;
				g.flags |= 0x400000;
				g.side &= 1;
				// tryMove reuses this speed instead of building up from zero.
				g.fallSpeed = (byte) dl;
				return 3;
			}
		}
		// Horizontal drift only happens on calls that did not change phase.
		if (g.knockDir == 0)
			return 1;
		int dx = 0;
		if (g.knockDir == 1)
			dx = -time;
		else if (g.knockDir != 0)
			dx = time;
		int d = clampX(g, dx);
		g.x += d;
		return 1;
	}

	// Applies falling; returns false once nothing moved.
	private boolean tryMove(Hitbox g)
	{
		if ((g.actState.stateFlags & 0x40) != 0)
			return false;
		// A stored fallSpeed takes priority over pushback plus acceleration.
		int d = (g.fallSpeed == 0) ? (g.pushback + g.fallAccel) : g.fallSpeed;
		int d11 = g.pushback;
		d = clampToGround(g, d);
		if (d <= 0) // grounding
		{
			if ((g.flags & 0x400000) != 0)
				resetState(g);
			return false;
		}
		if (g.fallAccel < 9) // continue to fall
		{
			g.fallAccel += 3;
			if (g.fallAccel >= 9)
				g.fallAccel = 9;
		}
		g.flags |= 0x400000;
		// Falling pose only on the first step, when the move equals the bare pushback.
		if ((d == d11) && ((g.flags & 1) != 0) && ((g.flags & 8) == 0)
				&& ((g.flags & 0x10000) == 0)) {
			g.actState.animId = (g.side & 1) + 10;
		}
		g.y += d;
		return true;
	}

	private void resetState(Hitbox g) {
		g.fallSpeed = 0;
		g.fallAccel = 0;
		g.flags &= BitUtil.complement(0x400000);
		g.landFrames = 0;
		g.recoverTimer = 0;
		g.stunFrames = 0;
		g.gravityTimer = 0;
		// The top bit marks a pending end-of-fall outcome; flags2 bit 1 makes updateAi stop this
		// fighter.
		if ((g.flags & 0x80000000) != 0) {
			g.flags |= 0x40000000;
			if (g.health <= 0) {
				if (continues >= 2)
					g.actState.animId = (g.side & 1) + 34;
				else {
					g.actState.animId = (g.side & 1) + 36;
					g.flags2 |= 1;
				}
			} else
				g.actState.animId = (g.side & 1) + 34;
			g.flags &= 0x7fffffff;
		} else {
			g.actState.animId = (g.side & 1) + 0;
			g.flags &= ~0x800000;
		}
		g.animTimer = 0;
		g.flags &= ~0x10000;
	}

	///////////////////////////////////////////////////////////Method for Opponent's AI.///////////////////////////////////////////////////////////
	private boolean updateAi(Hitbox g) {
		if ((g.flags & 0x810000) != 0)
		{
			// Zeroing the timer lets the fighter act on its first free frame.
			if (((g.flags & 0x800000) != 0)
					&& ((g.flags & 0xc0000000) == 0))
				g.attackTimer = 0;
			return false;
		}
		if ((g.flags2 & 1) != 0)
		{
			p2Command = 0;
			return false;
		}
		if (inputFlags > 0) {
			return false;
		}
		if (g.invulnTimer > 0) {
			return false;
		}
		if ((g.flags & 0x8000000) != 0) {
			g.holdTimer--;
			p2Command = 2;
			if (g.holdTimer < 0) {
				p2Command = 0;
				return false;
			}
			return false;
		}
		if (((g.actState.animId & (0xfe)) == 34) && ((g.flags & 1) == 0)) {
			if (randomInt(100) < g.aggression && (fighters2.leftSprite.flags & 0x10000) != 0) {
				g.holdTimer = 5;
				p2Command = 2;
				queueAttack(g);
				return false;
			}
			if (g.holdTimer <= 0) {
				g.actState.animId = g.side + 0;
				spriteRenderer.execute(g.actState, g);
			}
		}
		// Bit 0x80000 is set while a scripted hold runs, so the script advances every frame.
		if ((g.flags & 0x80000) != 0)
			g.attackTimer = 0;
		// With an interval of 6 the fighter acts once every 7 frames; a nonzero settings[13] skips
		// the countdown.
		if (GameConstants.settings[13] == 0) {
			g.attackTimer--;
			if (g.attackTimer >= 0)
				return false;
		}
		g.attackTimer = g.attackInterval;
		Hitbox g0 = null;
		if ((g.flags & 1) != 0)
			g0 = fighters2.rightSprite;
		else
			g0 = fighters2.leftSprite;
		// Nonzero settings[13] replaces the script with a fixed behaviour; frameCounter & 7 limits
		// some to every 8th frame.
		int f1 = GameConstants.settings[13];
		if (f1 > 0) {
			int found = 0;
			switch (f1) {
			case 1:
				for (int j = 0; j < effectCount; j++)
					if ((effects[j].flags & 0x200) != 0) {
						found = 1;
						break;
					}
				if (found > 0)
					p2Command = 2;
				queueAttack(g);
				break;
			case 2:
				if (((g.actState.animId & (0xfe)) == 0) && ((frameCounter & 7) == 0)) {
					knockDown(g, g.knockDist, 0);
				}
				break;
			case 3:
				if ((frameCounter & 7) == 0) {
					setState(g, 10);
				}
				break;
			case 4:
				if (((g.actState.animId & (0xfe)) == 0)) {
					knockDown(g, g.knockDist, 0);
				}
				if (((g.flags & 0x400000) != 0))
					if ((g.fallAccel >= 6)) {
						setState(g, 10);
					}
				break;
			case 5:
				if ((frameCounter & 7) == 0) {
					setState(g, 15);
				}
				break;
			case 6:
				if ((frameCounter & 7) == 0) {
					setState(g, 20);
				}
				break;
			default:
				break;
			}
			return true;
		}
		// A scriptId of 100 or more means no script; clearing g.script makes the next turn load
		// the new id from position 0.
		if (g.script == null) {
			if (g.scriptId >= 100) return false;

			g.script = GameConstants.aiScripts[g.scriptId];
			g.scriptPos = 0;
		}
		if (g.scriptPos >= g.script.length) {
			g.scriptPos = 0;
			return false;
		}
		boolean aIsConsumed = false; // true ends the turn for this frame
		short[] script = g.script;
		// Non-consuming opcodes chain within one frame. Default does not advance scriptPos, so
		// scripts must use only these opcodes and end with 32767.
		while (!aIsConsumed) {
			switch (script[g.scriptPos]) {

			// Layout 60, health threshold, new script id.
			case 60: // switch script once health drops below a threshold
				if (g.health >= script[g.scriptPos + 1]) {
					g.scriptPos += 3;
					aIsConsumed = false;
				} else {
					if (g.scriptId != script[g.scriptPos + 2]) {
						g.scriptId = script[g.scriptPos + 2];
						g.script = null;
					}
					aIsConsumed = true;
				}
				break;

			case 45: // set aggression
				g.aggression = script[g.scriptPos + 1];
				g.scriptPos += 2;
				break;

			// Layout is 5 shorts. This writes into the shared aiScripts array, so every fighter
			// running this script sees 60 from now on.
			case 63: // switch script after the current animation has finished
				if ((g.actState.stateFlags & 1) == 0) {
					aIsConsumed = true;	// wait for the next turn
					break;
				}
				script[g.scriptPos] = 60;
				if (g.scriptId == script[g.scriptPos + 2]) {
					g.scriptPos += 5;
					aIsConsumed = false;
				} else {
					g.scriptId = script[g.scriptPos + 2];
					g.script = null;
					aIsConsumed = true;
				}
				break;

			// Layout 23, range, percent; range is scaled by 16, e.g. 3 gives 48.
			case 23: // counter when the player is close or an attack is incoming
			{
				if ((g0.flags & 0x10000) == 0) {
					g.scriptPos += 3;
					break;
				}
				short p5 = script[g.scriptPos + 2];
				int r5 = randomInt(100);
				int i6 = (script[g.scriptPos + 1] << 3) * 2; // attack range
				if (Math.abs(fighters2.leftSprite.x - g.x) < i6) {
					if (r5 < p5) {
						p2Command = 2;
						g.holdTimer = 5;
						this.queueAttack(g);
						aIsConsumed = true;
					}
				} else {
					// Probe box shifted by the range toward side 0's left or the other side's
					// right, used to catch a damaging effect.
					Hitbox g6 = new Hitbox();
					g6.x = g.x;
					g6.y = g.y;
					g6.flags = g.flags;
					g6.boxTop = -g.actState.frameH;
					g6.boxBottom = g.y;
					if (g.side == 0) {
						g6.boxLeft = g.boxLeft - i6;
						g6.boxRight = g.boxRight - i6;
					} else {
						g6.boxLeft = g.boxLeft + i6;
						g6.boxRight = g.boxRight + i6;
					}
					int ei = -1;
					if (effectCount > 0)
						ei = findHittingEffect(g6);
					if ((ei >= 0) && ((effects[ei].flags & 0x200) != 0) && r5 < p5) {
						p2Command = 2;
						g.holdTimer = 15;
						this.queueAttack(g);
						aIsConsumed = true;
					}
				}
				g.scriptPos += 3;
				break;
			}
			case 24:
			// Layout op, range, frames, percent; the op is rewritten to 25 or 27 in the shared
			// script while holding and restored when the hold ends.
			case 25: { // hold command 1 while the target is far away
				if (g.pauseTimer > 0)
				{
					p2Command = 1;
					g.pauseTimer--;
					updateMovement(g);
					if (g.pauseTimer <= 0) {
						script[g.scriptPos] = 24;
						g.scriptPos += 4;
						p2Command = 0;
						g.actState.animId = g.side + 0;
						g.flags &= ~0x80000;
					}
					aIsConsumed = true;
					break;
				}
				short p5 = script[g.scriptPos + 3];
				int r5 = randomInt(100);
				if (Math.abs(g0.x - g.x) > ((script[g.scriptPos + 1] << 3) * 2) && r5 < p5) {
					p2Command = 1;
					g.actState.animId = g.side + 2;
					g.flags |= 0x80000;
					script[g.scriptPos] = 25;
					g.pauseTimer = script[g.scriptPos + 2];
					aIsConsumed = true;
					break;
				}
				g.actState.animId = (g.side & 1) + 0;
				g.flags &= ~0x80000;
				g.scriptPos += 4;
				break;
			}
			case 26:
			case 27: { // hold command 2 while the target is close
				if (g.pauseTimer > 0)
				{
					p2Command = 2;
					g.pauseTimer--;
					updateMovement(g);
					if (g.pauseTimer <= 0) {
						script[g.scriptPos] = 26;
						g.scriptPos += 4;
						p2Command = 0;
						g.actState.animId = g.side + 0;
						g.flags &= ~0x80000;
					}
					aIsConsumed = true;
					break;
				}
				short p5 = script[g.scriptPos + 3];
				int r5 = randomInt(100);
				if (Math.abs(g0.x - g.x) < ((script[g.scriptPos + 1] << 3) * 2) && r5 < p5) {
					p2Command = 2;
					g.actState.animId = g.side + 2;
					g.flags |= 0x80000;
					script[g.scriptPos] = 27;
					g.pauseTimer = script[g.scriptPos + 2];
					aIsConsumed = true;
					break;
				}
				g.actState.animId = (g.side & 1) + 0;
				g.flags &= ~0x80000;
				g.scriptPos += 4;
				break;
			}

			// Layout 41, gap, width, percent, action; both zones reach from screenHeight above to
			// 60 below g.y.
			case 41: { // react when the player stands inside one of two zones on either side
				int widthwide = script[g.scriptPos + 1] << 3;
				int wr = script[g.scriptPos + 2] << 3;
				widthwide *= 2;
				wr *= 2;
				int x1 = g.x - widthwide - wr;
				int x2 = g.x - widthwide;
				int y1 = g.y - screenHeight;
				int y2 = g.y + 60;
				boolean yn5 = containsSprite(x1, y1, x2, y2, fighters2.leftSprite);
				if (!yn5) {
					x1 = g.x + widthwide;
					x2 = x1 + wr;
					yn5 = containsSprite(x1, y1, x2, y2, fighters2.leftSprite);
				}
				if (yn5) {
					short p5 = script[g.scriptPos + 3];
					// The roll bound grows with comboTimer, which resets on success.
					int r5 = randomInt(g.comboTimer + 100);
					if (r5 < p5) {
						g.comboTimer = 0;
						if (script[g.scriptPos + 4] == 0)
						{
							this.setState(g, 10);
						} else if (script[g.scriptPos + 4] == 1 || script[g.scriptPos + 4] == 2) // knock down
						{
							if ((g.actState.animId & (0xfe)) == 0) {
								if (script[g.scriptPos + 4] == 1)
									if (g.side == 0)
										knockDown(g, g.knockDist, 1);
									else
										knockDown(g, g.knockDist, 2);
								else
									knockDown(g, g.knockDist, 0);
								this.setState(g, 30);
							}
						} else if (script[g.scriptPos + 4] == 3)
						{
							this.setState(g, 15);
						} else if (script[g.scriptPos + 4] == 4)
						{
							// Action 4 here needs hitsTaken exactly equal to hitLimit, while
							// opcode 43 accepts any count at or above it.
							if (g.hitsTaken == g.hitLimit)
								this.setState(g, 20);
						}
						aIsConsumed = true;
					}
				}
				g.scriptPos += 5;
				break;
			}

			// Layout 43, distance, width, percent, action, all scaled by 16.
			case 43: { // react when a damaging effect enters the zone in front
				Hitbox fict = new Hitbox();
				fict.x = g.x;
				fict.y = g.y;
				fict.flags = g.flags;
				fict.boxTop = -g.actState.frameH;
				fict.boxBottom = g.y;

				int a0 = (script[g.scriptPos + 1] << 3); // distance
				int a1 = (script[g.scriptPos + 2] << 3); // width
				a0 *= 2;
				a1 *= 2;
				if (g.side == 0) {
					int back = -a0;
					fict.boxLeft = back - a1;
					fict.boxRight = back;
				} else {
					fict.boxLeft = a0;
					fict.boxRight = a0 + a1;
				}
				int fb = -1;
				if (effectCount > 0)
					fb = findHittingEffect(fict);
				if (fb >= 0 && (effects[fb].flags & 0x200) != 0) {
					short p5 = script[g.scriptPos + 3];
					if (randomInt(g.comboTimer + 100) < p5) {
						g.comboTimer = 0;
						if (script[g.scriptPos + 4] == 0) {
							this.setState(g, 10);
						} else if (script[g.scriptPos + 4] == 1 || script[g.scriptPos + 4] == 2) // knock down
						{
							if ((g.actState.animId & (0xfe)) == 0) {
								if (script[g.scriptPos + 4] == 1)
									if (g.side == 0)
										knockDown(g, g.knockDist, 1);
									else
										knockDown(g, g.knockDist, 3);
								else
									knockDown(g, g.knockDist, 0);
								this.setState(g, 30);
							}
						} else if (script[g.scriptPos + 4] == 3) {
							this.setState(g, 15);
						} else if (script[g.scriptPos + 4] == 4) {
							if ((g.hitsTaken >= g.hitLimit))
								this.setState(g, 20);
						}
						aIsConsumed = true;
					}
				}
				g.scriptPos += 5;
				break;
			}
			default:
				break;
			}
			// end-of-script marker restarts the script next turn
			if (script[g.scriptPos] == 32767) {
				g.scriptPos = 0;
				aIsConsumed = true;
			}
		}
		return true;
	}

}
