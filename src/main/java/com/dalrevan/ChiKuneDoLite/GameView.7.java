package com.dalrevan.ChiKuneDoLite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.engine.core.TextureLoader;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	public static int screenHeight;
	public static String gameUrl = "http://android.gamehost.example/?game_content_id=86010&op=" + GameView.opId;
	static TextureLoader analyticsTracker = new TextureLoader();
	static boolean paused = false;

	public static final int[] colors = { 0xff0000, 0xffff00, 0x00ff00, 0x0000ff };

	public static boolean initialized = false;
	static SoundManager sound = new SoundManager();
	
	static ByteReader inputState = new ByteReader();
	static ActionDecoder spriteRenderer = new ActionDecoder();
	static int pendingSound = 0;
	
	public int frameSpeed = 1;
	boolean running4 = false;
	int counter = 0;
	public int roundTimer = 150;	
	byte difficulty = 3;	
	private int comboPhase = 0;
	TileMap camera = new TileMap();	
	int fighterCount = 0;
	Hitbox[] fighters = new Hitbox[128];
	SpriteState fighters2 = new SpriteState();
	int effectCount = 0;
	ClipRect[] effects = new ClipRect[64];
	int inputFlags = 0,continues = 0;

	boolean frozen;
	int flashMode, flashTimer;
	
	final int[] attackSounds;
	final int[] charHeights;
	
	private int p1Command, p2Command;

	private void queueAttack(Hitbox fighter){
		if ((fighter.flags & 1) != 0)
		{
			// The player only guards while holding command 2. Unless player 2 is mid-action, an
			// opponent effect with a tileIndex above 0 must also be on screen.
			if (p1Command != 2) return;
			if ((fighters2.player2.flags & 65536) == 0)
			{
				boolean found = false;
				for(int i = 0; i < effectCount; i++){
					ClipRect n = effects[i];
					if ((n.flags & 0x200) == 0 && n.tileIndex > 0) {
						found = true;
						break;
					}
				}
				if (!found) return;
			}
		}		
		fighter.act.animId = ((fighter.facing & 1) + 8);
		fighter.flags |= 0x8000000;
	}

	private void resetAttackFlag(Hitbox fighter){
		if ((fighter.flags & 0x8000000) == 0) return;

		if ((fighter.flags & 1) != 0)
		{
			// reset guard
			if (p1Command != 2){
				// Clears 0x8000000, the guard bit set by queueAttack, and returns to the idle
				// frame for the current facing.
				fighter.flags &= 0xf7ffffff;				
				fighter.act.animId = ((0 + (fighter.facing & 1)));
			}else
				return;			
		}
		else
		{
			if (p2Command != 2)
			{
				// reset guard
				System.out.println("guard");
				fighter.flags &= 0xf7ffffff;				
				fighter.act.animId = ((0 + (fighter.facing & 1)));
			}
		}
	}	
	
	private void updateMovement(Hitbox fighter){
		// A non-zero inputFlags ends the round. Fighters drop to idle and stop moving.
		if (inputFlags > 0)
		{
			fighter.act.animId = ((0 + (1 & fighter.facing)));
			fighter.flags &= ~0x80000;
			fighter.attackCounter = 0;
			fighter.velocity = 0;
			return;
		}
		int cmd;
		if ((fighter.flags & 1) != 0) {
			cmd = p1Command;
		} else {
			cmd = p2Command;
		}
		// Command 1 moves toward the facing direction through followFighter, and command 2 moves
		// away through clampX. 0x80000 marks walking.
		if (cmd == 1) {			
			if (fighter.facing == 1) {
				fighter.velocity = (byte) fighter.speed;
			} else if (fighter.facing == 0) {
				fighter.velocity = -(byte) fighter.speed;
			}
			fighter.act.animId = (2 + (fighter.facing & 1));
			fighter.velocity = followFighter(fighter, fighter.velocity);
			fighter.x += fighter.velocity;
			fighter.flags |= 0x80000;
		}
		else if(cmd == 2){
			if (fighter.facing == 1) {
				fighter.velocity = -(byte) fighter.speed;
			} else if (fighter.facing == 0) {				
				fighter.velocity = (byte) fighter.speed;
			}
			fighter.act.animId = (4 + (fighter.facing & 1));
			fighter.velocity = clampX(fighter, fighter.velocity);
			fighter.x += fighter.velocity;
			fighter.flags |= 0x80000;
		}
		else
		{
			fighter.act.animId = ((0 + (1 & fighter.facing)));
			fighter.flags &= ~0x80000;
		}
	}

	private void setState(Hitbox fighter, int state)
	{
		// Flag 65536 (0x10000) marks a fighter as busy with an action. A new state is refused
		// until advanceState clears it on recovery.
		if ((fighter.flags & 65536) != 0) return;
		if (state == 20)
		{
			// A special needs a full energy bar. The bar is only spent while continues is below 2,
			// and mode 2 refills it every frame anyway.
			if (fighter.energy < fighter.maxEnergy) return;
			if (continues < 2) fighter.energy = 0;
			sound.playSound(21);
		}
		fighter.flags |= 65536;
		fighter.state = state;
		ActionDecoder.reset(fighters2.collider);
		if (state == 10)
		{
			if ((fighter.flags & 0x460000) != 0)
			{
				// air normal
				if (fighter.hitStun <= 0)
				{
					fighter.act.animId = ((12 + (fighter.facing & 1)));
					sound.playSound(charHeights[fighter.charIndex % 7]);
				}
			}
			else
			{
				// ground normal
				fighter.act.animId = ((14 + fighter.facing));
				sound.playSound(attackSounds[fighter.charIndex % 7]);
			}
		}
		else if (state == 15)
		{
			boolean isPlayer = (fighter.flags & 1) != 0;
			boolean found = false;
			// Cancels state 15 if an effect from the same side is still alive. Flag 0x200 marks
			// effects spawned by the player, so at most one such effect per side is live at a
			// time.
			for(int i = this.effectCount - 1; i >= 0; i--){
				ClipRect n = effects[i];
				if (isPlayer ? (n.flags & 0x200) != 0 : (n.flags & 0x200) == 0)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				fighter.act.animId = ((16 + fighter.facing));
			}
			else
			{
				// cancelled while an effect of this side is still on screen
				fighter.state = 0;
				fighter.flags &= ~65536;
			}
		}
		else if (state == 20)
		{
			// specials
			fighter.act.animId = ((20 + fighter.facing));
		}
		if (state < 30) spriteRenderer.execute(fighter.act, fighter);
	}

	private boolean advanceState(Hitbox fighter)
	{
		if ((fighter.flags & 0x10000) == 0)
			return false;
		if ((fighter.flags & 0x1000000) != 0) return false;
		// State 0 is never delayed. Any other state waits stateDelay frames before acting.
		if (fighter.state > 0 && fighter.stateDelay > 0)
		{
			fighter.stateDelay--;
			return false;
		}
		switch (fighter.state)
		{
		case 0x00:
			{
				int animBase = fighter.facing & 1;
				switch (fighter.moveType)
				{
				case 0x00:
					fighter.state = 0x0A;
					fighter.act.animId = (animBase + 0x0E);
					spriteRenderer.execute(fighter.act, fighter);
					break;
				case 0x01:
					break;
				case 0x03:
					break;
				case 0x05:
					break;
				case 0x07:
					break;
				default:
					// An unhandled moveType skips straight to recovery state 0x64.
					fighter.state = 0x64;
					break;
				}
				break;
			}

		case 0x0A:
			// normal attack
			performThrow(fighter);			
			break;
		case 0x0F:
			performThrow(fighter);
			break;
		case 0x14:
			performThrow(fighter);
			break;
		case 0x1E:
			if ((fighter.flags & 0x400000) != 0)
			{
				if (fighter.chargeLevel >= 6)
				{
					fighter.act.animId = (0x0C + (fighter.facing & 1));
					spriteRenderer.execute(fighter.act, fighter);
					fighter.state = 0x1F;
					performThrow(fighter);
				}
			}
			break;
		case 0x1F:
			performThrow(fighter);
			break;
		case 0x5A:
		case 0x64:
			{
				// State 0x5A waits for the animation's end flag, while 0x64 ends at once. Both
				// clear 65600 (0x10000 | 0x40), so the fighter is no longer busy and can move
				// again.
				boolean endFrame = false;
				if (fighter.state == 0x5A)
				{
					if ((fighter.act.flags & 0x01) != 0) endFrame = true;
				}
				else endFrame = true;
				if (endFrame)
				{
					fighter.act.flags &= ByteReader.invert(1);
					if ((fighter.flags & 0x800000) != 0)
						fighter.flags &= ~0x800000;
					fighter.state = 0;
					fighter.targetId = -1;
					fighter.flags &= ByteReader.invert(65600);
					if ((fighter.flags & 0x60000) != 0)
						fighter.act.animId = (0x0A + (fighter.facing & 1));
					else
						fighter.act.animId = ((0 + (fighter.facing & 1)));
					spriteRenderer.execute(fighter.act, fighter);
				}
				break;
			}
		}
		return true;
	}
	
	private void performThrow(Hitbox fighter){
		int count = this.fighterCount;
		Hitbox[] fighterList = this.fighters;
		// An all-zero box means this frame has no active hitbox. The box is relative to fighter.x
		// and fighter.y.
		if (fighter.boxLeft != 0 || fighter.boxTop != 0 || fighter.boxRight != 0 || fighter.boxBottom != 0)
		{
			int x1 = fighter.x + fighter.boxLeft;
			int y1 = fighter.y + fighter.boxTop;
			int x2 = fighter.x + fighter.boxRight;
			int y2 = fighter.y + fighter.boxBottom;
			for (int n = count; n > 0; n--)
			{
				Hitbox mid = fighterList[(count - n)];
				if ((mid != fighter) && ((mid.extraFlags & (0x10000|0x80000)) == 0))
				{
					// Two opponents (flag 2) never hit each other, nor two player-side fighters
					// (flag 1).
					if (((fighter.flags & 2) == 0) || ((mid.flags & 2) == 0)) // not
																				// both
																				// are
																				// opponents
					{
						if (((fighter.flags & 1) == 0) || ((mid.flags & 1) == 0)) // not
																					// both
																					// are
																					// you
						{
							if ((mid.flags & 0x10) == 0)
							{
								if (overlapsSprite(x1, y1, x2, y2, mid))
								{
									int side = mid.facing & 1;
									// by here a 'hit' has occurred
									int damage = getDamage(fighter, mid);
									// A guarded hit has its damage divided by keys[14] and grants
									// no bonus. Special animations (20 or 21) also skip heal.
									if ((mid.flags & 0x8000000) != 0)
									{
										damage /= GameConstants.keys[14];
										sound.playSound(28);
									}
									else
										sound.playSound(29);

									if ((mid.flags & 0x8000000) == 0)
									{
										addBonus(fighter, fighter.act.animId);
									}
									if ((fighter.act.animId & 0xfe) != 20)
										heal(fighter, fighter.act.animId);
									adjustEnergy(mid, -damage);
									if (mid.health <= 0 && continues < 2)
									{
										fighter.act.flags |= 0x80;
										// On a KO the target's guard bit is dropped first. The
										// later guard checks then treat the blow as unguarded and
										// play the knockdown (32 + side).
										mid.flags &= -134217729;
										flashMode = 1;
										flashTimer = GameConstants.keys[22];
									}
									if ((mid.flags & 0x8000000) == 0)
									{
										// Update animation index
										if ((fighter.act.flags & 0x80) == 0)
										{
											// Targets with y under 648 get the airborne reaction
											// (30 + side) plus 0x400000, one of the bits setState
											// reads as airborne.
											if (mid.y < 648)
											{
												mid.act.animId = (side + 30);
												mid.flags &= ~0x60000;
												mid.flags |= 0x400000;
											}
											else
												mid.act.animId = (side + 28);
										}
										else
										{
											mid.act.animId = (side + 32);
											mid.flags &= ~0x60000;
											mid.flags |= 0x80000000;
											mid.flags |= 0x400000;
										}
										mid.flags &= ~0x60000;
										spriteRenderer.execute(mid.act, mid);
										mid.flags |= 0x800000;
										// A combo grows only while comboTimer is still running, or
										// on the first hit.
										if (fighter.comboTimer > 0 || fighter.comboCount == 0)
										{
											fighter.comboTimer = GameConstants.keys[23];
											fighter.comboCount++;
											if (fighter.comboCount > fighter.maxComboCount)
												fighter.maxComboCount = fighter.comboCount;
										}
									}
									int offset;
									// The spark sits at the box edge facing the target, at the
									// box's vertical middle. For example, y=600, boxTop=-80,
									// boxBottom=-20 gives 600-80+30=550.
									if (fighter.x < mid.x)
										offset = fighter.boxRight;
									else offset = fighter.boxLeft;
									if ((mid.flags & 0x8000000) == 0)
									{
										// Show sprite
										if ((fighter.act.animId & 0xFE) != 20)
											spawnEffect(fighter, 12, 0, 10, fighter.x + offset, fighter.y + fighter.boxTop
													+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
										else
											spawnEffect(fighter, 12, 6, 10, fighter.x + offset, fighter.y + fighter.boxTop
													+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
									}
									else
									{
										spawnEffect(fighter, 12, 4, 10, fighter.x + offset, fighter.y + fighter.boxTop
												+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
									}
									// Relies on spawnEffect having appended the new effect at
									// effectCount-1. The same holds below.
									effects[effectCount - 1].flags |= 0x800;
									mid.target = null;
									mid.flags &= ~0x10000;
									mid.knockback = 0;
									mid.hitStun = 0;
									int offsetX;
									if (mid.facing == 0)
										offsetX = clampX(mid, (int) GameConstants.keys[20]);
									else
										offsetX = clampX(mid, -GameConstants.keys[20]);
									mid.x += offsetX;
									// If the target is pinned so its pushback clamps to 0, the
									// attacker is pushed back by keys[21] instead.
									if (offsetX == 0)
									{
										if (fighter.facing == 0)
											fighter.x += GameConstants.keys[21];
										else
											fighter.x -= GameConstants.keys[21];
									}
									// Zeroing the box means one active frame hits at most one
									// target once. The break stops the scan.
									fighter.boxBottom = 0;
									fighter.boxRight = 0;
									fighter.boxTop = 0;
									fighter.boxLeft = 0;
									break;
								}
							}
						}
					}
				}
			}
		}
		// When the attack animation ends, the fighter enters recovery.
		if ((fighter.act.flags & 0x01) != 0)
		{
			fighter.act.flags &= ByteReader.invert(1);
			fighter.state = 0x64;
		}
	}

	private boolean checkHitGuard(Hitbox fighter)
	{
		// 0x800000 is the hit-reaction bit set in performThrow. It clears when that animation
		// ends.
		if ((fighter.flags & 0x800000) == 0) return false;
		fighter.actionTimer = 0;
		if ((fighter.act.flags & 1) != 0)
		{
			fighter.flags &= ByteReader.invert(8388608);
		}
		if (fighter.health <= 0 && continues < 2)
		{
			if ((fighter.flags & 1) != 0)
			{
				// Both fighters down gives inputFlags 4. Otherwise extraFlags bit 1 makes sure the
				// winner is recorded only once.
				if (fighters2.player2.health <= 0)
				{
					inputFlags = 4;
					return true;
				}
				if ((fighters2.player2.extraFlags & 1) == 0)
				{
					fighters2.player2.extraFlags |= 1;
					inputFlags = 2;
				}
			}
			else
			{
				if (fighters2.player1.health <= 0)
				{
					inputFlags = 4;
					return true;
				}
				if ((fighters2.player1.extraFlags & 1) == 0)
				{
					fighters2.player1.extraFlags |= 1;
					inputFlags = 1;
				}
			}
		}
		return true;
	}

	private void updateAllFighters(){
		Hitbox[] fighterArray = this.fighters;
		for (int i = this.fighterCount - 1; i >= 0; i--)
		{
			Hitbox fighterArray2 = fighterArray[i];
			if (fighterArray2.active > 0){				
				// During a flash freeze only the fighter that triggered it (0x20000000) keeps
				// updating. It loses that bit once flashTimer runs out.
				if (frozen) // Flash frozen effect
				{
					if ((fighterArray2.flags & 0x20000000) == 0) continue;
					if (flashTimer <= 0)
						fighterArray2.flags &= -536870913;
				}
				// While extraFlags has 0x10000, performThrow cannot hit this fighter. effectTimer
				// counts that window down.
				if ((fighterArray2.extraFlags & 0x10000) != 0)
				{
					if (fighterArray2.effectTimer > 0)
					{
						if (--fighterArray2.effectTimer <= 0)
							fighterArray2.extraFlags &= ~0x10000;
					}
				}
				checkHitGuard(fighterArray2);
				if (updateKnockback(fighterArray2) != 1)
				{
					if ((fighterArray2.flags & 0x40) == 0)
						tryMove(fighterArray2);
				}					
				// AI only runs for opponents, and only while comboPhase is 20.
				if ((fighterArray2.flags & 2) != 0 && comboPhase == 20)
				{
					updateAi(fighterArray2);
				}
				advanceState(fighterArray2);
				clearDefendFlag(fighterArray2);
				resetAttackFlag(fighterArray2);
				spriteRenderer.execute(fighterArray2.act, fighterArray2);
				if (pendingSound > 0)
				{
					sound.playSound(pendingSound);
					pendingSound = 0;
				}
				if ((fighterArray2.act.flags & 0x100) != 0)
				{
					frozen = true;
					flashTimer = GameConstants.keys[18];
					flashMode = 0;
					fighterArray2.act.flags &= -257;
					fighterArray2.flags |= 0x20000000;
				}
				if ((fighterArray2.act.flags & 0x400) != 0)
				{
					spawnEffect(fighterArray2, fighterArray2.act.effectId, fighterArray2.act.animId, 26, fighterArray2
							.x, fighterArray2.y);
					effects[effectCount - 1].zOrder = fighterArray2.act.effectArg;
				}
				// Each row of GameConstants.flags holds effect args [0] and [1], x offset [2], y
				// offset [3], speed [4], zOrder [5], and a sprite-copy switch [7]. The x offset
				// and speed are mirrored for facing 0.
				if ((fighterArray2.act.flags & 0x20) != 0){
					spawnEffect(fighterArray2, GameConstants.flags[fighterArray2.act.spriteIndex][0], GameConstants.flags[fighterArray2.act.spriteIndex][1],
							10, fighterArray2.x, fighterArray2.y
									+ GameConstants.flags[fighterArray2.act.spriteIndex][3]);
					effects[effectCount - 1].frameIndex = fighterArray2.act.animId;					
					if ((fighterArray2.flags & 1) != 0)
						effects[effectCount - 1].flags |= 0x200;
					else
						effects[effectCount - 1].flags &= 0xfffffdff;
					if ((fighterArray2.flags & 0x20000000) != 0)
						effects[effectCount - 1].flags |= 0x200000;
					// Maps the animation pair to a column: ground normal 14, air normal 12, state
					// 15 uses 16, specials 20. No match leaves 4.
					int[] indexArray = { 14, 12, 16, 20 };
					int charIndex;
					for (charIndex = 0; charIndex < 4; charIndex++)
					{
						if ((fighterArray2.act.animId & 0xfe) == indexArray[charIndex])
							break;
					}
					effects[effectCount - 1].tileIndex = GameConstants.layerA[fighterArray2.charIndex][charIndex];					
					if (GameConstants.flags[fighterArray2.act.spriteIndex][7] > 0)
					{
						effects[effectCount - 1].sprite = fighterArray2.sprite;
					}
					if (fighterArray2.facing == 0)
					{
						effects[effectCount - 1].x -= GameConstants.flags[fighterArray2.act.spriteIndex][2];
						effects[effectCount - 1].dx = -GameConstants.flags[fighterArray2.act.spriteIndex][4];
					}
					else
					{
						effects[effectCount - 1].x += GameConstants.flags[fighterArray2.act.spriteIndex][2];
						effects[effectCount - 1].dx = GameConstants.flags[fighterArray2.act.spriteIndex][4];
					}
					effects[effectCount - 1].dy = 0;
					effects[effectCount - 1].zOrder = GameConstants.flags[fighterArray2.act.spriteIndex][5];
					fighterArray2.act.flags &= ~0x20;
				}
				if (fighterArray2.act.moveOffsetX != 0)
				{
					// Replaces the raw move offset with the clamped one.
					fighterArray2.x -= fighterArray2.act.moveOffsetX;
					int offset2 = clampX(fighterArray2, fighterArray2.act.moveOffsetX);
					fighterArray2.x += offset2;
				}
				if (fighterArray2.act.moveOffsetY != 0)
				{
					fighterArray2.y -= fighterArray2.act.moveOffsetY;
					int offset3 = clampToGround(fighterArray2, fighterArray2.act.moveOffsetY);
					// A ground clamp of 0 means the fighter has landed, so its state is reset.
					if (offset3 == 0)
					{
						resetState(fighterArray2);
					}
					fighterArray2.y += offset3;
				}				
			}
		}
		faceOpponents();
		separateFighters();
		// In mode 2, health grows by 1 and energy by 8 each frame, both capped at their maximum.
		if (this.continues == 2)
		{
			if (fighters2.player1.health < fighters2.player1.maxHealth)
				fighters2.player1.health++;
			if (fighters2.player2.health < fighters2.player2.maxHealth)
				fighters2.player2.health++;
			fighters2.player1.energy += 8;
			if (fighters2.player1.energy >= fighters2.player1.maxEnergy)
				fighters2.player1.energy = fighters2.player1.maxEnergy;
			fighters2.player2.energy += 8;
			if (fighters2.player2.energy >= fighters2.player2.maxEnergy)
				fighters2.player2.energy = fighters2.player2.maxEnergy;
		}
		// With IntroScreen flag 2 or pause, keys 14 and 16 fill the energy bars and key 12 drops
		// both health bars to 1.
		if ((IntroScreen.flags & 2) != 0 || paused)
		{
			if (inputState.isKeyDown(14))
				fighters2.player1.energy = fighters2.player1.maxEnergy;
			if (inputState.isKeyDown(16))
				fighters2.player2.energy = fighters2.player2.maxEnergy;
			if (inputState.isKeyDown(12))
			{
				fighters2.player1.health = 1;
				fighters2.player2.health = 1;
			}
		}
		int cameraX;
		// The camera follows the midpoint: x 100 and 300 give 200. Flag 0x40 on player 1 pins it
		// at 480.
		if (fighters2.player2.x > fighters2.player1.x)
			cameraX = fighters2.player1.x + Math.abs(fighters2.player2.x - fighters2.player1.x) / 2;
		else
			cameraX = fighters2.player2.x + Math.abs(fighters2.player2.x - fighters2.player1.x) / 2;
		if ((fighters2.player1.flags & 0x40) != 0) cameraX = 480;
		this.camera.updateCamera(cameraX, fighters2.player1.y);
		// The stage is 960 wide, so the camera stops at 960 minus the screen width.
		cameraX = 960 - GameGraphics.designWidth;
		if (this.camera.cameraX > cameraX) this.camera.cameraX = cameraX;
	}

	private void separateFighters()
	{
		int dist = Math.abs(fighters2.player1.x - fighters2.player2.x);
		// Keeps the players at least 20 apart. Only a busy fighter is pushed, so dist 5 pushes it
		// 15. If neither is busy, nothing moves.
		if (dist >= 20) return;
		int offset = 20 - dist;
		if ((fighters2.player1.flags & 0x10000) != 0)
		{
			// p1 fighter still busy
			if (fighters2.player1.x < fighters2.player2.x)
				offset = -offset;
			int offset2 = clampX(fighters2.player1, offset);
			fighters2.player1.x += offset2;
		}
		else
		{
			if ((fighters2.player2.flags & 0x10000) != 0)
			{
				// p2 fighter busy
				if (fighters2.player2.x < fighters2.player1.x)
					offset = -offset;
				int offset2 = clampX(fighters2.player2, offset);
				fighters2.player2.x += offset2;
			}
		}
	}

	private static void clearDefendFlag(Hitbox fighter)
	{
		// The 0x40000000 bit lasts until the current animation ends.
		if ((fighter.flags & 0x40000000) != 0)
		{
			if ((fighter.act.flags & 1) != 0)
				fighter.flags &= -1073741825;
		}
	}

	private void faceOpponents()
	{
		if (fighters2.player1 == null) return;
		if ((fighters2.player1.flags & 0x10000) == 0)
		{
			if (fighters2.player1.x >= fighters2.player2.x) fighters2.player1.facing = 0;
			else fighters2.player1.facing = 1;
			// The low bit of animId is the facing. Only fighters that are not busy turn, and on
			// equal x player 1 faces 0 and player 2 faces 1.
			fighters2.player1.act.animId = (fighters2.player1.act.animId & 0xfe) + fighters2.player1.facing;
		}
		if (fighters2.player2 == null) return;
		if ((fighters2.player2.flags & 0x10000) == 0)
		{
			if (fighters2.player1.x >= fighters2.player2.x) fighters2.player2.facing = 1;
			else fighters2.player2.facing = 0;
			fighters2.player2.act.animId = (fighters2.player2.act.animId & 0xfe) + fighters2.player2.facing;
		}
	}
}
