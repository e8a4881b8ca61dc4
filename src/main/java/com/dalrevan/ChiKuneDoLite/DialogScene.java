/*
 * Draws a paged dialogue box with a frame of 24-pixel cells, text revealed a character at a time
 * with inline '%' commands, and two side sprites used for a two-way choice. loadMessage reads one
 * string from a msg bin asset. render reads text, the box geometry and flags, none of which
 * loadMessage sets, and redraws the frame and the current page from resumePosition on every call
 * while moving pausePosition forward as the reveal point. The flags field is the state shared by
 * render and dispose: render sets bits for a full page, end of text and full reveal, and dispose
 * clears them and sets the bit that makes render draw nothing.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;
import com.engine.Language;
import com.engine.ClockHelper;
import com.game.engine.GameGraphics;
import com.engine.GameImage;

import java.io.InputStream;

final class DialogScene {
	static ActionDecoder actionDecoder;
	static GameGraphics graphics;
	static SpriteCache spriteCache;
	static ClockHelper clock;
	static ByteReader input;
	static Language language;
	static StringBuffer lineBuffer = new StringBuffer();
	/**
	 * Indexed by the digit after %C or %T, as the digit minus 48, and paired by index with
	 * shadePalette.
	 */
	static int[] colorPalette = new int[] { 15786496, 0, 15728640, 15790320, 15790320, 0, 16777215, 0, 0, 0 };
	static int[] shadePalette = new int[] { 13401088, 0, 0, 820480, 1776, 13369344, 8355711, 0, 0 };
	short marginX;
	short marginY;
	int activeColor;
	int activeShade;
	int textStyle;
	int lineHeight;
	int blinkInterval;
	int blinkCounter;
	/**
	 * Index in text where each render call starts drawing. Past pausePosition, characters appear
	 * one per blinkInterval calls.
	 */
	int resumePosition;
	int pausePosition;
	String currentLine;
	int speakerColor;
	int speakerShade;
	int lineCharCount;
	int lineCount;
	short waitFrames;
	int flags;
	long startTime;
	long savedStartTime;
	short boxWidth;
	short boxHeight;
	int visibleChars;
	int revealStep;
	int totalChars;
	int scrollOffset;
	int cursorX;
	int originX;
	int originY;
	int lineIndex;
	int charOffset;
	byte alignment;
	int phase;
	int firstLine;
	int visibleRows;
	String text;
	final int iconWidth = 40;
	final int iconHeight = 40;
	final int slideRange = 120;
	final int[] choiceOffsets = new int[] { 8, -8 };
	/**
	 * Per-side state, where side 0 slides in from the left and side 1 from the right. choiceLocked
	 * becomes 1 when a %G slide arrives and returns to 0 after %O, and a nonzero choiceSelected
	 * draws that side tinted.
	 */
	int[] choiceSelected = new int[2];
	int[] choiceLocked = new int[2];
	int[] choiceX = new int[2];
	ActState[] choiceSprites = new ActState[2];
	/**
	 * Static, so all instances share the side last picked by %A.
	 */
	static int choiceIndex = 0;
	static int[][] tintTable = new int[][] {
			new int[] { 100, 100, 100 },
			new int[] { 50, 50, 50 },
			new int[] { 200, -100, -100 },
			new int[] { -40, -40, 100 },
			new int[] { 50, 50, 50 }
	};

	/**
	 * Each file holds 128 messages: num >> 7 picks the file counting from msg1.bin, and num & 127
	 * picks the entry, so num 130 reads entry 2 of msg2.bin. A 4-byte header begins with the
	 * count, followed by count 4-byte entries whose first short is an offset past the table. A
	 * message runs to the next entry's offset, so entry idx + 1 must exist. Any exception yields
	 * null.
	 */
	static String loadMessage(int num) {
		String msgPath = language.getBasePath() + "/msg" + ((num >> 7) + 1) + ".bin";
		String text = null;
		try {
			InputStream ins = GameView.context.getAssets().open(msgPath);
			byte[] buf = new byte[4];
			ByteReader.readFully(ins, buf);
			int count = (int) ByteReader.readShort(buf, 0);
			short[] offsets = new short[count];
			byte[] tblData = new byte[count * 4];
			ByteReader.readFully(ins, tblData);
			for (int i = 0; i < count; i++) {
				offsets[i] = ByteReader.readShort(tblData, i * 4);
			}
			ins.close();
			// The stream is reopened so skipFully counts from the file start past the header, the
			// table and the offset.
			ins = GameView.context.getAssets().open(msgPath);
			int idx = num & 127;
			ByteReader.skipFully(ins, (short) (tblData.length + 4) + offsets[idx]);
			byte[] msgBuf = new byte[offsets[idx + 1] - offsets[idx]];
			ByteReader.readFully(ins, msgBuf);
			ins.close();
			text = ByteReader.decodeText(msgBuf);
		} catch (Exception ex) {
		}
		return text;
	}

	final void render() {
		if ((flags & 16777216) != 0) {
			return;
		}
		String txt = text;
		int col = activeColor;
		int shd = activeShade;
		int pos = resumePosition;
		int x0 = originX;
		int y0 = originY;
		if ((flags & 2) != 0) {
			// With designWidth 480 and boxWidth 200, x0 becomes originX + 140.
			x0 = originX + (GameGraphics.designWidth - boxWidth >> 1);
		}
		if ((flags & 4) != 0) {
			// Subtraction binds before the shift, so this gives (designHeight - originY -
			// boxHeight) / 2: 320, 20 and 100 give 100.
			y0 = GameGraphics.designHeight - (originY + boxHeight) >> 1;
		}
		int cx = marginX + x0;
		int cy = marginY + y0;
		int rightEdge = boxWidth + x0 - (marginX << 1);
		int bottomEdge = boxHeight + y0 - marginY;
		// Both sprites must exist. Each is stepped by actionDecoder and then drawn at the screen
		// bottom, and a selected side uses srcFlags 4 with tint row 5.
		if ((flags & 16384) != 0 && choiceSprites[0] != null && choiceSprites[1] != null) {
			for (int i = 0; i < 2; i++) {
				actionDecoder.execute(choiceSprites[i], null);
				if (choiceSelected[i] == 0) {
					drawChoice(choiceSprites[i], choiceX[i], GameGraphics.designHeight, 0, 0);
				} else {
					drawChoice(choiceSprites[i], choiceX[i], GameGraphics.designHeight, 4, 5);
				}
			}
		}
		if ((flags & 131072) != 0) {
			visibleChars = totalChars;
		}
		// Reveals the frame 2 units per call, capped at totalChars, and re-centres it at 24 pixels
		// per unit, the width of drawFrame's columns.
		if ((flags & 64) != 0) {
			visibleChars += 2;
			if (visibleChars >= totalChars) {
				visibleChars = totalChars;
			}
			x0 = GameGraphics.designWidth - visibleChars * 24 >> 1;
		}
		if ((flags & 160) != 0) {
			visibleChars += 2;
			if (visibleChars >= totalChars) {
				visibleChars = totalChars;
			}
		}
		int dlgFlags;
		// drawFrame draws nothing when its flags have bit 8, so flag 512 hides the frame while
		// text still draws.
		if ((flags & 512) != 0) {
			dlgFlags = 8;
		} else {
			dlgFlags = 0;
		}
		if ((flags & 4096) != 0) {
			dlgFlags |= 16;
		}
		if ((flags & 8192) != 0) {
			dlgFlags |= 2;
		}
		if ((flags & 16384) != 0) {
			drawFrame(x0, y0, visibleChars, revealStep, 0);
		} else if ((flags & 134217728) != 0 || (flags & 256) != 0) {
			drawFrame(x0, y0, visibleChars, revealStep, dlgFlags);
		} else {
			drawFrame(x0, y0, visibleChars, revealStep, dlgFlags);
		}
		// Labels and text wait until the frame reaches full width.
		if (visibleChars < totalChars) {
			return;
		}
		int frameWidthPx = visibleChars * 24;
		if ((flags & 16384) != 0 && choiceSprites[0] != null && choiceSprites[1] != null) {
			for (int k = 0; k < 2; k++) {
				// The label cell is position / 10, so %L25 shows cell 2 on the left.
				spriteCache.drawSprite(choiceSprites[k].position / 10,
						choiceX[k] - 13 + choiceOffsets[k], GameGraphics.designHeight - 18);
			}
		}
		if (txt == null) {
			return;
		}
		char[] charBuf = txt.toCharArray();
		int txtLen = txt.length();
		do {
			// Past the reveal point, blinkCounter counts down, and the call stops until it reaches
			// zero; then the reveal point moves to this character. Flag 131072 forces the counter
			// to -1, so the whole page passes in one call.
			if (pos > pausePosition) {
				if ((flags & 131072) != 0) {
					blinkCounter = 0;
				}
				blinkCounter--;
				if (blinkCounter > 0) {
					return;
				}
				blinkCounter = blinkInterval;
				pausePosition = pos;
			}
			int colorPos;
			int charWidth;
			// Flag 67108864 marks a full page or %P. Only with bit 134217728 also set does the
			// next page start at pausePosition, with the cursor reset and both bits cleared.
			if ((flags & 67108864) != 0) {
				flags &= ByteReader.complement(131072);
				if ((flags & 134217728) != 0) {
					pos = pausePosition;
					resumePosition = pos;
					cx = marginX + x0;
					cy = marginY + y0;
					savedStartTime = startTime;
					flags &= ByteReader.complement(201326592);
				}
			}
			if ((flags & 33554432) != 0) {
				// Unless flag 2048 is set, the reveal point returns to the page start; bits
				// 268435456 and 131072 are then set together.
				if ((flags & 2048) == 0) {
					pausePosition = resumePosition;
				}
				flags &= ByteReader.complement(33554432);
				flags |= 268566528;
				return;
			} else if ((flags & 268435456) != 0) {
				flags |= 131072;
				// On later calls the page shows whole, and the dialog disposes itself when bit
				// 134217728 is set and bits 2097152 and 2048 are clear.
				if ((flags & 134217728) != 0 && (flags & 2097152) == 0 && (flags & 2048) == 0) {
					dispose();
					return;
				}
			}
			char ch;
			if (pos < txtLen) {
				ch = charBuf[pos];
			} else {
				ch = 0;
			}
			if (ch == 0) {
				flags |= 33554432;
			} else if (ch != 9 && ch != 8 && ch != 65279) {
				// '%' starts an inline control command
				if (ch == 37) {
					// Commands skip the reveal delay. A '%' as the last character stops the call.
					blinkCounter = 0;
					int nextPos = pos + 1;
					if (nextPos >= txtLen) {
						return;
					}
					char cmd = charBuf[nextPos];
					int arrived;
					// %N and %Q (78, 81) break the line.
					if (cmd != 78 && cmd != 81) {
						if (cmd == 65) {
							// %A d with d below 2 selects the other side: %A0 gives choiceSelected
							// {0, 1}.
							if ((choiceIndex = charBuf[pos + 2] - 48) < 2) {
								choiceSelected[choiceIndex + 1 & 1] = 1;
								choiceSelected[choiceIndex] = 0;
							}
							pos += 3;
						} else if (cmd == 76) {
							int tens = charBuf[pos + 2] - 48;
							int units = charBuf[pos + 3] - 48;
							// %L and %R read two digits, tens first. resumePosition moves past
							// them, so later calls start after the command.
							choiceSprites[0].position = tens * 10 + units;
							pos += 4;
							resumePosition = pos;
						} else if (cmd == 82) {
							int tens = charBuf[pos + 2] - 48;
							int units = charBuf[pos + 3] - 48;
							choiceSprites[1].position = tens * 10 + units;
							pos += 4;
							resumePosition = pos;
						} else if (cmd == 71) {
							int ci = charBuf[pos + 2] - 48;
							// %G d slides side d 40 pixels per call and returns until it locks; a
							// locked side is skipped. Side 1 starting at designWidth + 120 goes
							// +80, +40, +0, -40, then -80 clamped to designWidth - 40.
							if (choiceLocked[ci] == 1) {
								pos += 3;
							} else if (ci == 1) {
								choiceX[ci] -= 40;
								if (choiceX[ci] < GameGraphics.designWidth - 40) {
									choiceX[ci] = GameGraphics.designWidth - 40;
									choiceLocked[ci] = 1;
									arrived = 1;
								} else {
									arrived = 0;
								}
								if (arrived == 1) {
									// The rewrite lands in this call's toCharArray copy, not in
									// text.
									charBuf[nextPos] = 103;
									pos += 3;
									resumePosition = pos;
								} else {
									return;
								}
							} else {
								choiceX[ci] += 40;
								if (choiceX[ci] > 40) {
									choiceX[ci] = 40;
									choiceLocked[ci] = 1;
									arrived = 1;
								} else {
									arrived = 0;
								}
								if (arrived == 1) {
									charBuf[nextPos] = 103;
									pos += 3;
									resumePosition = pos;
								} else {
									return;
								}
							}
						} else if (cmd == 79) {
							// %O d slides a locked side 40 pixels per call out to -120 or
							// designWidth + 120, then unlocks it.
							int ci = charBuf[pos + 2] - 48;
							if (choiceLocked[ci] == 0) {
								pos += 3;
							} else if (ci == 1) {
								choiceX[ci] += 40;
								if (choiceX[ci] > GameGraphics.designWidth + 120) {
									choiceX[ci] = GameGraphics.designWidth + 120;
									choiceLocked[ci] = 0;
									arrived = 1;
								} else {
									arrived = 0;
								}
								if (arrived == 1) {
									charBuf[nextPos] = 111;
									pos += 3;
									resumePosition = pos;
								} else {
									return;
								}
							} else {
								choiceX[ci] -= 40;
								if (choiceX[ci] < -120) {
									choiceX[ci] = -120;
									choiceLocked[ci] = 0;
									arrived = 1;
								} else {
									arrived = 0;
								}
								if (arrived == 1) {
									charBuf[nextPos] = 111;
									pos += 3;
									resumePosition = pos;
								} else {
									return;
								}
							}
						} else if (cmd == 84) {
							// %T reads an optional byte-order mark, a palette digit for the
							// speaker colours, then the name up to '.'. lineCount rounds the name
							// width plus 24 up to 12-pixel units: a width of 100 gives 124 / 12,
							// which is 10 remainder 4, so 11.
							charBuf[nextPos] = 116;
							pos += 2;
							if (charBuf[pos] == '\uFEFF')
								pos++;
							char ch2 = charBuf[pos];
							speakerColor = colorPalette[ch2 - 48];
							speakerShade = shadePalette[ch2 - 48];
							pos++;
							lineBuffer.delete(0, 32);
							for (;;) {
								char ch3 = charBuf[pos];
								if (ch3 == 46)
									break;
								lineBuffer.append(ch3);
								pos++;
							}
							currentLine = lineBuffer.toString();
							lineCharCount = 0;
							int lineWidth = GameGraphics.measureString(currentLine) + 24;
							lineCount = lineWidth / 12;
							if (lineWidth % 12 != 0) {
								lineCount++;
							}
							pos++;
						} else if (cmd == 116) {
							char ch3;
							do {
								ch3 = charBuf[pos];
								pos++;
							} while (ch3 != 46);
						} else if (cmd == 73) {
							charBuf[nextPos] = 105;
							pos += 2;
							cx = x0 + marginX;
							flags |= 8;
							pos++;
						} else if (cmd == 105) {
							pos += 3;
						} else if (cmd == 83) {
							pos += 2;
						} else if (cmd == 67) {
							// %C d changes colour for the rest of the text, and stores it so later
							// calls start with it.
							colorPos = pos + 2;
							if (colorPos >= txtLen) {
								return;
							}
							char ch2 = charBuf[colorPos];
							col = colorPalette[ch2 - 48];
							shd = shadePalette[ch2 - 48];
							activeColor = col;
							activeShade = shd;
							pos += 3;
						} else if (cmd == 80) {
							// %P moves the reveal point past itself and sets the page flag. If the
							// flag is already set, drawing stops here.
							if ((flags & 67108864) == 0) {
								pausePosition = pos + 2;
								flags |= 67108864;
								return;
							}
							return;
						} else {
							// Any other letter is skipped with its '%', as "%S" is.
							pos += 2;
						}
					} else {
						cx = x0 + marginX;
						cy = lineHeight + cy;
						pos += 2;
						if (cy >= bottomEdge - lineHeight) {
							pausePosition = pos;
							flags |= 67108864;
							return;
						}
					}
				} else {
					GameGraphics.drawCharStyled(ch, cx, cy, col, shd, textStyle);
					pos++;
					charWidth = GameGraphics.measureCharWidth(ch);
					int wrapMargin;
					// Flag 16 wraps against the frame's pixel width minus 20.
					if ((flags & 16) != 0) {
						wrapMargin = frameWidthPx - 20;
					} else {
						wrapMargin = rightEdge - charWidth;
					}
					// The character is drawn before this test, so the wrap comes after the
					// character that crossed the margin.
					if (cx > wrapMargin) {
						cx = x0 + marginX;
						cy += lineHeight;
						if (cy >= bottomEdge - lineHeight) {
							pausePosition = pos;
							flags |= 67108864;
							return;
						}
					} else {
						cx += charWidth;
					}
				}
				continue;
			} else {
				// Tabs, backspaces and byte-order marks are skipped without moving the cursor.
				pos++;
			}
		} while (true);
	}

	/**
	 * Makes render return at once and drops the strings, and in choice mode both sprites as well.
	 * The mask sums bits 268435456, 134217728, 33554432, 131072 and 8, which render sets or tests.
	 */
	final void dispose() {
		flags |= 16777216;
		text = null;
		currentLine = null;
		savedStartTime = startTime;
		if ((flags & 16384) != 0) {
			for (int i = 0; i < 2; i++) {
				choiceSprites[i] = null;
			}
		}
		flags &= ByteReader.complement(436338696);
		System.gc();
	}

	/**
	 * A null sprite draws nothing. imageId above 1000 draws frame imageFrame of image imageId -
	 * 1000. Flag 8 cuts at srcX and srcY, and a sprite without flag 2 passes the frame index. With
	 * flag 2, frames stack vertically, so frame 3 of height 40 starts at y 120.
	 */
	private static void drawChoice(ActState sprite, int x, int y, int srcFlags, int destFlags) {
		if (sprite == null) {
			return;
		}
		int tr;
		int tg;
		int tb;
		// A destFlags value from 1 to 5 selects a row of tintTable as the tint. 0 means no
		// tint.
		if ((srcFlags & 5) != 0) {
			if (destFlags == 0) {
				// Without a tint row, the draw flags also drop to 0.
				destFlags = srcFlags = 0;
				tr = tb = tg = 0;
			} else {
				tr = tintTable[destFlags - 1][0];
				tg = tintTable[destFlags - 1][1];
				tb = tintTable[destFlags - 1][2];
			}
		} else {
			tr = tb = tg = 0;
		}
		SpriteCache.setTint(tr, tg, tb);
		if (sprite.imageId > 1000) {
			spriteCache.drawSpriteFrame(sprite.imageId - 1000, sprite.imageFrame,
					x + sprite.moveX, y + sprite.moveY,
					sprite.facing, srcFlags, destFlags);
		} else if ((sprite.flags & 8) != 0) {
			spriteCache.drawImageRegionFlags(sprite.imageId, sprite.srcX, sprite.srcY,
					sprite.frameWidth, sprite.frameHeight,
					x + sprite.moveX, y + sprite.moveY,
					sprite.facing, srcFlags);
		} else if ((sprite.flags & 2) == 0) {
			spriteCache.drawImageRegion(sprite.imageId, sprite.imageFrame,
					sprite.frameWidth, sprite.frameHeight,
					x + sprite.moveX, y + sprite.moveY,
					sprite.facing, srcFlags);
		} else {
			spriteCache.drawImageRegionFlags(sprite.imageId, 0, sprite.imageFrame * sprite.frameHeight,
					sprite.frameWidth, sprite.frameHeight,
					x + sprite.moveX, y + sprite.moveY,
					sprite.facing, srcFlags);
		}
	}

	/**
	 * Uses image 15: cells 0, 2, 5 and 7 go at the corners, 1 and 6 along the top and bottom, 3
	 * and 4 down the sides, and 8 inside. Counts drop by one so right and bottom are the last cell
	 * positions: cols 4 puts the right corner at x + 72. Flags bit 8 or a missing image draws
	 * nothing.
	 */
	static void drawFrame(int x, int y, int cols, int rows, int flags) {
		if ((flags & 8) != 0) {
			return;
		}
		GameImage img = SpriteCache.getImage(15);
		if (img == null) {
			return;
		}
		int cx = x;
		int cy = y;
		cols = cols - 1;
		rows = rows - 1;
		int right = x + cols * 24;
		int bottom = y + rows * 24;
		graphics.drawSpriteSheet(img, 0, 24, 24, cx, cy, 0);
		cx += 24;
		graphics.drawSpriteSheet(img, 2, 24, 24, right, cy, 0);
		graphics.drawSpriteSheet(img, 5, 24, 24, cx - 24, bottom, 0);
		graphics.drawSpriteSheet(img, 7, 24, 24, right, bottom, 0);
		for (int col = 1; col < cols; col++) {
			graphics.drawSpriteSheet(img, 1, 24, 24, cx, cy, 0);
			graphics.drawSpriteSheet(img, 6, 24, 24, cx, bottom, 0);
			cx += 24;
		}
		cx = x;
		cy += 24;
		for (int row = 1; row < rows; row++) {
			graphics.drawSpriteSheet(img, 3, 24, 24, cx, cy, 0);
			graphics.drawSpriteSheet(img, 4, 24, 24, right, cy, 0);
			cy += 24;
		}
		cy = y + 24;
		for (int row = 1; row < rows; row++) {
			int tmpX = x + 24;
			for (int col = 1; col < cols; col++) {
				graphics.drawSpriteSheet(img, 8, 24, 24, tmpX, cy, 0);
				tmpX += 24;
			}
			cy += 24;
		}
	}
}
