package com.dalrevan.ChiKuneDoLite;

/**
 * Animation state that ActionDecoder steps through the act script: which action (script table
 * entry) and frame play, the image and offsets the script set, and the decoder's own cursor.
 */
final class ActState {
	int action;
	int animId;
	int facing;
	int flags;
	int imageId;
	int imageFrame;
	int frameWidth;
	int frameHeight;
	int moveX;
	int moveY;
	int originX;
	int originY;
	int duration;
	int timer;
	int srcX;
	int srcY;
	int shiftX;
	int shiftY;
	int lastAction;
	int lastFrame;
	int base;
	int cursor;
	ActState child;
	int signal;
	int option;
	int halfWidth;
	int halfHeight;
	int anchorX;
	int anchorY;
	int variant;
	int effectId;
	int position;
}
