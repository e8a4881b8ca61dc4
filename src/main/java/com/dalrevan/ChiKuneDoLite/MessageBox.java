package com.dalrevan.ChiKuneDoLite;

import com.game.engine.GameGraphics;

/**
 * Full-screen fade. start(type, colour) begins one: odd types (7, 13, 17, 19) cover the screen,
 * even types (8, 12, 16, 18) uncover it; colour 0 fades through white, 1 through black. draw()
 * steps it once per frame over speed frames; isDone() is true once timer reaches 0.
 */
final class MessageBox {
	int speed = 10;
	int timer;
	int type;
	int color;

	final void start(int type) {
		start(type, 0);
	}

	final void start(int type, int colour) {
		this.type = type;
		color = colour == 0 ? 0xFFFFFF : 0;
		timer = speed;
	}

	final boolean isDone() {
		return timer <= 0;
	}

	final void draw() {
		if (timer > 0) {
			timer--;
		}
		int alpha = speed > 0 ? 255 * timer / speed : 0;
		if ((type & 1) != 0) {
			alpha = 255 - alpha;
		}
		if (alpha <= 0) {
			return;
		}
		GameGraphics.setAlpha(alpha);
		GameGraphics.fillRect(0, 0, GameGraphics.logicalWidth, GameGraphics.logicalHeight, color);
		GameGraphics.setAlpha(255);
	}
}
