/*
 * Holds plain fields with no behaviour. Each instance allocates fixed arrays up front: 99
 * three-byte rows in moveTable, 32 bytes of frameData and two-slot saved arrays.
 */
package com.dalrevan.ChiKuneDoLite;

final class SpriteState {
	public static final int[] directionDeltas = new int[] { 0, 0, 1, 1, 0, 0 };

	short savedHealth;
	int lastScore;
	short hitWidth;
	byte hitHeight;
	short moveSpeed;
	short jumpSpeed;
	short animFrame;
	byte[] playClock = new byte[4];
	byte animSpeed;
	byte animCount;
	byte stateFlags;
	byte facing;
	byte health;
	byte[][] moveTable = new byte[99][3];
	byte attackPhase;
	byte[] frameData = new byte[32];
	int attackTimer;
	int hitTimer;
	int[] savedEnergy = new int[2];
	byte[] savedWins = new byte[2];
	byte[] savedBlocks = new byte[2];
	short[] savedScores = new short[2];
	int[] counts = new int[2];
	int step;
	int hitCount;
	Hitbox player;
	Hitbox opponent;
	ActState collider = new ActState();
}
