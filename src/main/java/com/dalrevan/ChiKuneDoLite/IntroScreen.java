package com.dalrevan.ChiKuneDoLite;

import com.game.engine.GameGraphics;
import com.engine.GameImage;

final class IntroScreen {
	// Intro state machine
	static int phase; // current phase (0=init, 10=fade in, 20=hold, 30=fade out, 35=hold, 100=done)
	static int fadeAlpha; // alpha of the overlay image (0-255)
	static int phaseTicks;
	static int holdTicks; // countdown before the sequence index resets
	static int frameIndex; // current position in frameDurations
	static int frameTicks; // value compared against frameDurations[frameIndex]
	static int holdFrames = 5;
	static int endFrames = 5;
	static int baseY = 58;
	static int maxAlpha = 100;
	static final int logoSpriteId = SpriteCache.bigImageOffset + 3;
	static int[] frameDurations = new int[] { 9, 16, 12, 16, 16, 8, 8, 8 };
	public static SoundPlayer soundPlayer = new SoundPlayer();
	static PauseMenu pauseMenu = new PauseMenu();
	// Bit flags: 1 = fade sequence finished, 2 = frameDurations sequence completed
	public static int flags = 0;
	// Image ids of the logo and its overlay
	static int[] spriteIds = new int[] {
			logoSpriteId, SpriteCache.bigImageOffset + 120
	};

	// Reset intro state for replay
	public static void resetIntro() {
		phaseTicks = 0;
		phase = 0; // back to init
		flags = 0;
		fadeAlpha = 255;
	}

	// Phase-based intro: overlay fade-out/in, sets flags bit 1 on entering phase 35, then phase 100
	public static void drawIntro(GameGraphics gfxs, SpriteCache sc) {
		// Clear screen to white
		GameGraphics.fillRect(0, 0, GameGraphics.logicalWidth, GameGraphics.logicalHeight, 0xFFFFFF);

		// Phase-based fade: overlay fades out, holds, fades back in, holds
		switch (phase) {
		case 0:
			phase = 10;
			fadeAlpha = 255;
			break;

		case 10:
			// Takes 9 calls to go from 255 to 0, then holds for 30 calls.
			fadeAlpha -= 30;
			if (fadeAlpha <= 0) {
				fadeAlpha = 0;
				phase = 20;
				phaseTicks = 30;
			}
			break;

		case 20:
			if (--phaseTicks <= 0)
				phase = 30;
			break;

		case 30:
			fadeAlpha += 30;
			if (fadeAlpha >= 255) {
				fadeAlpha = 255;
				phase = 35;
				phaseTicks = 30;
				// Set once, when the overlay returns to full alpha. Phase 100 follows after a
				// 30-call hold.
				flags |= 0x01; // introDone
			}
			break;

		case 35:
			if (--phaseTicks <= 0)
				phase = 100;
			break;
		}

		// Draw splash image centered on screen
		GameImage splash = SpriteCache.getImage(logoSpriteId);
		if (splash != null) {
			int cx = (GameGraphics.logicalWidth - splash.getWidth()) / 2;
			int cy = (GameGraphics.logicalHeight - splash.getHeight()) / 2;
			gfxs.drawSprite(splash, cx, cy);

			// Draw overlay image on top with current alpha
			GameImage overlay = SpriteCache.getImage(SpriteCache.bigImageOffset + 120);
			if (overlay != null) {
				GameGraphics.setAlpha(fadeAlpha);
				gfxs.drawSprite(overlay, 0, 0);
				// Alpha is restored so later draws are opaque.
				GameGraphics.setAlpha(255);
			}
		}

		// Steps through frameDurations while frameTicks matches the expected value
		if ((flags & 0x02) == 0) {
			// Advances only when frameTicks equals the expected value exactly. Any other nonzero
			// value restarts from index 0.
			if (frameTicks == frameDurations[frameIndex]) {
				frameTicks = 0;
				frameIndex++;
				holdTicks = 30;
				if (frameIndex == frameDurations.length) {
					flags |= 0x02;
					frameIndex = 0;
					return;
				}
			} else if (frameTicks > 0) {
				frameIndex = 0;
				return;
			} else {
				// With frameTicks at 0, the index resets after 30 idle calls.
				if (holdTicks > 0)
					holdTicks--;
				if (holdTicks == 0) {

					frameIndex = 0;

				}
			}
		}
	}
}
