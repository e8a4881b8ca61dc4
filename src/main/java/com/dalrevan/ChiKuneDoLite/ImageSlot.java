package com.dalrevan.ChiKuneDoLite;

import com.engine.GameImage;

/**
 * SpriteCache's tinted copies of one image id, with the tint each was made with; up to three.
 */
final class ImageSlot {
	byte count;
	GameImage[] images = new GameImage[3];
	int[] reds = new int[3];
	int[] greens = new int[3];
	int[] blues = new int[3];
	int[] flags = new int[3];
}
