package com.dalrevan.ChiKuneDoLite;

/**
 * An effect or projectile: position and motion, its hit box relative to x/y (copied through
 * ActionDecoder.runFrame), damage, lifetime and the fighter that owns it.
 */
final class ClipRect {
	short left;
	short top;
	short right;
	short bottom;
	int x;
	int y;
	int velX;
	int velY;
	int flags;
	int kind;
	int layer;
	int alpha;
	int life;
	int damage;
	int knockback;
	int hitOffsetX;
	int hitOffsetY;
	int hitTimer;
	Hitbox owner;
	ActState sprite;
}
