package com.dalrevan.ChiKuneDoLite;

/**
 * One fighter on the stage: position, facing, health and special energy, boxes, hit and knock
 * state, its animation state and its AI script. SpriteState.player/opponent hold the two
 * fighters of a round. Plain data: the fight code in GameView and ActionDecoder reads and writes it.
 */
final class Hitbox {
	int x;
	int y;
	int startX;
	int startY;
	int facing;
	int flags;
	int flags2;
	int extraFlags;
	int hitFlags;
	int state;
	int stateDelay;
	int active;
	int typeId;
	int slot;
	int charIndex;
	int sortLayer;
	int moveType;
	ActState act = new ActState();
	int spriteAlpha;
	int actionFrame;
	int actionTimer;
	short health;
	short maxHealth;
	int energy;
	int maxEnergy = 300;
	int iconState;
	int starCount;
	int score;
	byte wins;
	byte blocks;
	int strength;
	int speed;
	int velocity;
	int pushSpeed;
	int pushback;
	int airHeight;
	int fallSpeed;
	int fallAccel;
	int gravityTimer;
	int landFrames;
	int recoverTimer;
	int stunFrames;
	int stunTimer;
	int hitPause;
	int invulnTimer;
	int effectTimer;
	int animTimer;
	int holdTimer;
	int pauseTimer;
	int boxLeft;
	int boxTop;
	int boxRight;
	int boxBottom;
	int attackLeft;
	int attackTop;
	int attackRight;
	int attackBottom;
	int rangeX;
	int rangeY;
	int knockDir;
	int knockDist;
	int knockProgress;
	int hitLimit;
	int hitsTaken;
	Hitbox lastHit;
	int targetId;
	int attackCounter;
	int attackInterval;
	int attackTimer;
	int comboCount;
	int maxCombo;
	int comboWindow;
	int comboTimer;
	int aggression;
	short[] script;
	int scriptId;
	int scriptPos;
}
