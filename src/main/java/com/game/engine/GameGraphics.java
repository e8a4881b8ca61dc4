/*
 * Renders the game into an offscreen RGB_565 bitmap through the static mp_canvas, then copies that
 * bitmap onto a locked SurfaceHolder canvas, either stretched or at 1:1. setup creates the buffers
 * and sets the sizes, resetLayout sets the 480x320 design size and the scale ratios, and
 * updateLetterbox can then shift the frame down. A frame is shown by calling mp_getCanvas, then
 * the draw calls, then mp_draw, which posts the surface. Most state is static and shared: offsetX
 * and offsetY shift most draw calls, and mp_color carries the alpha that is ORed into each colour.
 */
package com.game.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

import com.engine.GameImage;

public final class GameGraphics {
    public static int font_edgeColor;
    /**
     * Written in this class only by setFontStyle, which always sets it to 6, the outline mode of
     * drawCharStyled.
     */
    public static int font_effect;
    public static boolean mp_active;
    int[] TxtBrush;
    int[] TxtEdge;
    public int bmp_h;
    public int bmp_w;
    public int scroll_h;
    public int scroll_w;
    public int scroll_x;
    public int scroll_y;
    public int spx;
    public int spy;
    String tag;

    public GameGraphics() {
        this.tag = "WGLib";
        this.TxtBrush = new int[]{0, 0, 0};
        this.TxtEdge = new int[]{16777215, 16777215, 16777215};
        this.mp_rect_src = new Rect();
        this.mp_rect_dst = new Rect();
        this.mp_rectf_src = new RectF();
        this.bmp_w = 0;
        this.bmp_h = 0;
        this.scroll_x = 0;
        this.scroll_y = 0;
        this.scroll_w = 0;
        this.scroll_h = 0;
        this.spx = 0;
        this.spy = 0;
    }

    public static Bitmap mp_bmp;
    public static Bitmap mp_bmpBak;
    /**
     * When true, the back buffer is a fixed 480x320 and mp_draw stretches it to the device. When
     * false, the buffer matches the device and is copied at 1:1.
     */
    public static boolean scaleToDesign = true;
    /**
     * Added to the coordinates of the offset-aware draw calls. setup and resetLayout reset it to
     * 0.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Top-left origin, in device pixels, where mp_draw places the frame on the surface.
     */
    public static int letterboxX;
    public static int letterboxY;
    /**
     * Size of the back buffer. Sprites that start at or beyond it are skipped.
     */
    public static int logicalWidth;
    public static int logicalHeight;
    public static int designWidth;
    public static int designHeight;
    /**
     * Target size for the scaled copy. updateLetterbox reduces deviceHeight by the top margin,
     * while screenHeight keeps the full height passed to setup.
     */
    public static int deviceWidth;
    public static int deviceHeight;
    public static int screenWidth;
    public static int screenHeight;
    static final String[] mp_imsi_menus = new String[]{"選單", "確定", "取消"};
    public static GameImage[] mp_sprites = new GameImage[2];
    public static GameImage[] mp_vmg = new GameImage[10];
    public static int[] mp_VMGx = new int[10];
    public static int[] mp_VMGy = new int[10];
    public static int[] mp_VMGw = new int[10];
    public static int[] mp_VMGh = new int[10];
    /**
     * True between a successful mp_getCanvas and the next mp_draw.
     */
    public static boolean mp_surfaceLocked = false;
    public static Canvas mp_canvas_real = null;
    public static Canvas mp_canvas = null;
    public static Canvas mp_canvasTmp = null;
    public static Canvas mp_canvasBak = null;
    public static boolean mp_fixed_ratio = false;
    /**
     * Ratio of design size to device size, recomputed by resetLayout and updateLetterbox when
     * scaleToDesign is set.
     */
    public static float mp_scaleW = 1.0f;
    public static float mp_scaleH = 1.0f;
    public static int mp_alpha = 100;
    public static int mp_fontHeight = 103;
    public static int mp_fontWidth = 20;
    public static int mp_lineHeight = 20;
    public static int mp_textOffsetX = 0;
    /**
     * Copied once at class load (20). Later changes to mp_lineHeight do not carry over.
     */
    public static int mp_baselineOffset = mp_lineHeight;
    public static int mp_fontWidth3 = 6;
    /**
     * Holds only the alpha in its top byte. Draw calls OR it into a colour's low 24 bits, so
     * setAlpha(128) gives 0x80000000 and col 0x123456 becomes 0x80123456.
     */
    public static int mp_color = 0xFF000000;
    /**
     * mp_paint draws text and mp_spritePaint draws bitmaps and rectangles. Their colour and style
     * change on each call.
     */
    public static Paint mp_paint = new Paint();
    public static Paint mp_spritePaint = new Paint();
    /**
     * Scratch rectangles shared by measuring, sprite drawing and mp_draw, so their contents are
     * overwritten by whichever of these runs next.
     */
    private Rect mp_rect_src;
    private Rect mp_rect_dst;
    private RectF mp_rectf_src;

    /**
     * Must run before any drawing. Bitmaps and canvases are created only while null, so a second
     * call with another size keeps the first buffers. With scaleToDesign and mp_fixed_ratio on a
     * 1920x1080 device, letterboxX is 560, letterboxY is 300 and the buffer is 480x320.
     */
    public final void setup(int w, int h) {
        if (mp_paint == null) {
            mp_paint = new Paint();
        }
        // Uses mp_fontWidth as the text size, so after measureFont has run, a later setup uses the
        // measured glyph width instead of 20.
        mp_paint.setTextSize(mp_fontWidth);
        mp_paint.setAntiAlias(true);
        mp_paint.setTextAlign(Paint.Align.LEFT);
        mp_paint.setStyle(Paint.Style.FILL);
        mp_textOffsetX = 0;
        // Text is drawn at its raw y until measureFont sets the baseline offset.
        mp_baselineOffset = 0;
        if (mp_rect_src == null) {
            mp_rect_src = new Rect();
        }
        if (mp_rect_dst == null) {
            mp_rect_dst = new Rect();
        }
        if (mp_rectf_src == null) {
            mp_rectf_src = new RectF();
        }
        if (mp_spritePaint == null) {
            mp_spritePaint = new Paint();
        }
        mp_spritePaint.setARGB(255, 255, 255, 255);
        mp_spritePaint.setAntiAlias(true);
        mp_spritePaint.setFilterBitmap(true);
        mp_color = 0xFF000000;
        mp_paint.getTextBounds("A", 0, "A".length(), mp_rect_src);
        mp_paint.getTextBounds("測", 0, "測".length(), mp_rect_src);
        offsetX = 0;
        offsetY = 0;
        letterboxX = 0;
        letterboxY = 0;
        mp_surfaceLocked = false;
        deviceWidth = w;
        screenWidth = w;
        deviceHeight = h;
        screenHeight = h;
        Log.d(this.tag, "real wh:" + deviceWidth + "," + deviceHeight);
        // These keep the device size when scaleToDesign is off, so the back buffer then matches
        // the screen.
        int dw = w;
        int dh = h;
        if (scaleToDesign) {
            // fixed 480x320 back buffer, centred in an 800x480 area when the ratio is fixed
            dh = 320;
            if (mp_fixed_ratio) {
                if (deviceWidth >= 800) {
                    letterboxX = (deviceWidth - 800) / 2;
                }
                if (deviceHeight >= 480) {
                    letterboxY = (deviceHeight - 480) / 2;
                }
            }
            dw = 480;
        }
        logicalWidth = dw;
        logicalHeight = dh;
        scroll_x = 0;
        scroll_y = 0;
        scroll_w = 0;
        scroll_h = 0;
        spx = 0;
        spy = 0;
        bmp_w = 0;
        bmp_h = 0;
        // RGB_565 has no alpha channel, so both buffers are fully opaque.
        if (mp_bmp == null) {
            mp_bmp = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
        }
        if (mp_bmpBak == null) {
            mp_bmpBak = Bitmap.createBitmap(dw, dh, Bitmap.Config.RGB_565);
        }
        if (mp_canvas == null) {
            mp_canvas = new Canvas(mp_bmp);
        }
        if (mp_canvasBak == null) {
            mp_canvasBak = new Canvas(mp_bmpBak);
        }
    }

    /**
     * Call after resetLayout so that designHeight is set. With topOffset 32, screenHeight 640
     * and designHeight 320, letterboxY becomes 64 and deviceHeight becomes 576.
     */
    public static void updateLetterbox(int topOffset) {
        letterboxY = (int) (topOffset * ((float) screenHeight / designHeight));
        deviceHeight = screenHeight - letterboxY;
        // Recomputed because deviceHeight has just changed.
        if (scaleToDesign) {
            mp_scaleW = (float) designWidth / deviceWidth;
            mp_scaleH = (float) designHeight / deviceHeight;
        }
    }

    /**
     * Returns null before setup or when the surface cannot be locked, because lock exceptions
     * are swallowed. Each non-null result must be followed by mp_draw, which posts it.
     */
    public final Canvas mp_getCanvas(SurfaceHolder sfh) {
        if (mp_canvas == null) {
            return null;
        }
        // Kept so that mp_draw can post the same canvas back to this holder.
        this.sfh = sfh;
        try {
            lockedCanvas = this.sfh.lockCanvas(null);
        } catch (Exception e) {
            lockedCanvas = null;
        }
        if (lockedCanvas == null) {
            return null;
        }
        int w = lockedCanvas.getWidth();
        int h = lockedCanvas.getHeight();
        mp_surfaceLocked = true;
        mp_canvas_real = lockedCanvas;
        // Clips to the full surface so that later drawing covers all of it.
        lockedCanvas.clipRect(0, 0, w, h);
        return lockedCanvas;
    }

    /**
     * Both buffers are created at the same size in setup, so a copy at 0,0 covers the whole
     * frame.
     */
    public static void copyMainToBack() {
        if (mp_canvasBak != null && mp_bmp != null) {
            mp_canvasBak.drawBitmap(mp_bmp, 0.0f, 0.0f, null);
        }
    }

    /**
     * Restores a frame saved by copyMainToBack over the whole main buffer.
     */
    public static void copyBackToMain() {
        if (mp_canvas != null && mp_bmpBak != null) {
            mp_canvas.drawBitmap(mp_bmpBak, 0.0f, 0.0f, null);
        }
    }

    public static boolean isRenderTarget() {
        return mp_surfaceLocked;
    }

    /**
     * r, g and b should be 0 to 255, since larger values spill into the next field. With mp_color
     * 0xFF000000, makeColor(255, 128, 0) gives 0xFFFF8000.
     */
    public static int makeColor(int r, int g, int b) {
        return r << 16 | mp_color | g << 8 | b;
    }

    /**
     * Set by mp_getCanvas and read by mp_draw to post the frame.
     */
    private SurfaceHolder sfh;
    private Canvas lockedCanvas;

    /**
     * Must run after setup because it reads deviceWidth and deviceHeight. A 960-wide device
     * gives mp_scaleW 0.5. With scaleToDesign, logicalHeight is 320, so bmp_h becomes 0.
     */
    public final void resetLayout() {
        offsetX = 0;
        offsetY = 0;
        designWidth = 480;
        designHeight = 320;
        if (scaleToDesign) {
            mp_scaleW = (float) designWidth / deviceWidth;
            mp_scaleH = (float) designHeight / deviceHeight;
        }
        scroll_x = 0;
        scroll_y = 0;
        scroll_w = logicalWidth;
        scroll_h = 0;
        spx = 0;
        spy = 320;
        bmp_w = logicalWidth;
        bmp_h = logicalHeight - 320;
    }

    /**
     * Derives the metrics from one sample glyph at size 20. A glyph 15 high gives
     * mp_baselineOffset 16, which is added to y when drawing text, and mp_lineHeight 19.
     */
    public final void measureFont(boolean isEng) {
        // Fixes the size at 20, replacing whatever size setup applied.
        mp_paint.setTextSize(20.0f);
        mp_textOffsetX = 0;
        mp_baselineOffset = 0;
        if (isEng) {
            mp_paint.getTextBounds("A", 0, "A".length(), mp_rect_src);
            System.out.println("word eng:" + mp_rect_src.top + ",l:" + mp_rect_src.left + ",w:" + mp_rect_src.width() + ",h:" + mp_rect_src.height());
        } else {
            mp_paint.getTextBounds("測", 0, "測".length(), mp_rect_src);
            System.out.println("word chn:" + mp_rect_src.top + ",l:" + mp_rect_src.left + ",w:" + mp_rect_src.width() + ",h:" + mp_rect_src.height());
        }
        // mp_fontWidth becomes the width of one glyph rather than a text size.
        mp_fontWidth = mp_rect_src.width();
        mp_lineHeight = mp_rect_src.height();
        mp_baselineOffset = mp_lineHeight + 1;
        mp_lineHeight += 4;
    }

    /**
     * Truncates the float width. Unlike measureCharWidth it has no null check on mp_paint.
     */
    public static int measureString(String text) {
        return (int) mp_paint.measureText(text);
    }

    public static int measureCharWidth(char ch) {
        if (mp_paint == null) {
            return 0;
        }
        return (int) mp_paint.measureText(String.valueOf(ch));
    }

    /**
     * Clamps to 0 to 255, so 300 gives 0xFF000000 and -5 gives 0. It replaces all of mp_color with
     * the alpha, which every later colour then carries.
     */
    public static void setAlpha(int alpha) {
        if (mp_paint == null || mp_spritePaint == null) {
            return;
        }
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        mp_color = alpha << 24;
        mp_paint.setAlpha(alpha);
        mp_spritePaint.setAlpha(alpha);
    }

    /**
     * Half-opaque black in SRC_ATOP mode darkens only pixels that are already drawn and leaves
     * transparent areas alone.
     */
    public static ColorFilter createShadowColor() {
        return new PorterDuffColorFilter(0x7F000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Draws the whole image with no transform, through the clipping in mp_drawSprite_abs.
     */
    public final void drawSprite(GameImage spr, int x, int y) {
        if (spr == null) {
            return;
        }
        mp_drawSprite_abs(spr, 0, 0, spr.getWidth(), spr.getHeight(), x, y, 0);
    }

    /**
     * Scales about the sprite's centre so that it grows or shrinks in place: w 64 and x 10 give a
     * pivot x of 42. There is no culling here. save and restore keep the scale from affecting
     * later draws.
     */
    public static void drawScaledSprite(GameImage spr, int x, int y, float scaleX, float scaleY) {
        if (spr == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        int w = spr.getWidth();
        int h = spr.getHeight();
        mp_canvas.save();
        mp_canvas.scale(scaleX, scaleY, (w / 2) + x, (h / 2) + y);
        mp_canvas.drawBitmap(spr.bitmap, x, y, mp_spritePaint);
        mp_canvas.restore();
    }

    /**
     * Frames lie side by side in one row: frame 3 at width 32 reads from sX 96.
     */
    public final void drawSpriteFrame(GameImage spr, int frame, int frameW, int frameH, int dX, int dY) {
        if (spr == null) {
            return;
        }
        mp_drawSprite_abs(spr, frame * frameW, 0, frameW, frameH, dX, dY, 0);
    }

    public final void drawSpriteRegion(GameImage spr, int sX, int sY, int sW, int sH, int dX, int dY) {
        if (spr == null) {
            return;
        }
        mp_drawSprite_abs(spr, sX, sY, sW, sH, dX, dY, 0);
    }

    /**
     * Same frame lookup as drawSpriteFrame, with the transform passed through.
     */
    public final void drawSpriteSheet(GameImage spr, int frame, int frameW, int frameH, int dX, int dY, int transform) {
        if (spr == null) {
            return;
        }
        mp_drawSprite_abs(spr, frame * frameW, 0, frameW, frameH, dX, dY, transform);
    }

    // transform: 0 = none, 1 = horizontal flip, 131072/262144/524288 = 90/180/270 degrees, otherwise an angle
    public final void mp_drawSprite_abs(GameImage spr, int sX, int sY, int sW, int sH, int dX, int dY, int transform) {
        if (spr == null) {
            return;
        }
        dX += offsetX;
        dY += offsetY;
        // Culls sprites entirely left of or above the buffer, using the requested size before any
        // clamping.
        if (dX + sW <= 0) {
            return;
        }
        if (dY + sH <= 0) {
            return;
        }
        if (dX >= logicalWidth || dY >= logicalHeight) {
            return;
        }
        int w = spr.getWidth();
        int h = spr.getHeight();
        // Returns only when both sides are non-positive.
        if (w <= 0 && h <= 0) {
            return;
        }
        if (sX < 0) {
            sX = 0;
        }
        if (sY < 0) {
            sY = 0;
        }
        // Trims the width so that the region ends at the image edge: with w 100, sX 80 and sW 40
        // the excess is 20, so sW becomes 20.
        if (sX + sW - w > 0) {
            sW -= (sX + sW - w);
            if (sW <= 0) {
                sW = 0;
            }
        }
        if (sY + sH - h > 0) {
            sH -= (sY + sH - h);
            if (sH <= 0) {
                sH = 0;
            }
        }
        // When sW was cut to 0 because sX lay past the image, this moves sX back to the edge. With
        // sX 120, sW 10 and w 100, sW goes to 0 and sX becomes 100, an empty region.
        if (sX + sW >= w) {
            sX = w - sW;
        }
        if (sY + sH >= h) {
            sY = h - sH;
        }
        // The final clamps keep the source rectangle inside the bitmap in all cases.
        if (sX < 0) {
            sX = 0;
        }
        if (sY < 0) {
            sY = 0;
        }
        if (sW > w) {
            sW = w;
        }
        if (sH > h) {
            sH = h;
        }
        if (mp_rect_src == null) {
            mp_rect_src = new Rect();
        }
        mp_rect_src.set(sX, sY, sX + sW, sY + sH);
        if (mp_rect_dst == null) {
            mp_rect_dst = new Rect();
        }
        if (transform == 1) {
            // This reduces to -sW - dX, so after the canvas is mirrored the sprite lands back at
            // dX. With dX 100 and sW 32, the rect -132 to -100 mirrors to 100 to 132.
            int targX = -designWidth + (designWidth - sW) - dX;
            mp_rect_dst.set(targX, dY, sW + targX, sH + dY);
            mp_canvas.save();
            mp_canvas.scale(-1.0f, 1.0f);
        } else {
            mp_rect_dst.set(dX, dY, dX + sW, dY + sH);
            // Untransformed sprites skip save and restore.
            if (transform == 0) {
                mp_canvas.drawBitmap(spr.bitmap, mp_rect_src, mp_rect_dst, mp_spritePaint);
                return;
            }
            mp_canvas.save();
            if (transform == 131072) {
                mp_canvas.rotate(90.0f, dX + sW / 2, dY + sH / 2);
            } else if (transform == 262144) {
                mp_canvas.rotate(180.0f, dX + sW / 2, dY + sH / 2);
            } else if (transform == 524288) {
                mp_canvas.rotate(270.0f, dX + sW / 2, dY + sH / 2);
            } else {
                // Any other value is an angle in degrees about the destination centre, with
                // negatives treated as 0. Angle 1 cannot be requested because 1 means flip.
                if (transform < 0) {
                    transform = 0;
                }
                mp_canvas.rotate(transform, dX + sW / 2, dY + sH / 2);
            }
        }
        mp_canvas.drawBitmap(spr.bitmap, mp_rect_src, mp_rect_dst, mp_spritePaint);
        // Undoes the flip or rotation so that later draws are not transformed.
        mp_canvas.restore();
    }

    /**
     * Applies no offsets, so callers must already have added them.
     */
    private static void mp_drawChar(char ch, int x, int y) {
        if (mp_canvas == null) {
            return;
        }
        mp_canvas.drawText(String.valueOf(ch), x, y, mp_paint);
    }

    /**
     * count is a count, not an end index, so characters start to start + count - 1 are drawn. No
     * offsets are applied here.
     */
    public static void drawSubstring(String text, int start, int count, int x, int y) {
        if (text == null) {
            return;
        }
        // Uses whatever colour mp_paint last had.
        mp_canvas.drawText(text, start, start + count, x, y, mp_paint);
    }

    /**
     * col colours only the shadow, drawn at one pixel below and one pixel below-right. The top
     * layer is always white at the current alpha.
     */
    public static void drawStringShadow(String text, int x, int y, int col) {
        if (text == null) {
            return;
        }
        if (mp_paint == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        x += mp_textOffsetX;
        // drawText takes a baseline, so this offset turns the caller's top y into a baseline once
        // measureFont has run.
        y += mp_baselineOffset;
        mp_paint.setColor(col & 0xFFFFFF | mp_color);
        mp_canvas.drawText(text, x, y + 1, mp_paint);
        mp_canvas.drawText(text, x + 1, y + 1, mp_paint);
        mp_paint.setColor(mp_color | 0xFFFFFF);
        mp_canvas.drawText(text, x, y, mp_paint);
    }

    /**
     * Draws plain text in col at the current alpha, placed like drawStringShadow.
     */
    public static void drawString(String text, int x, int y, int col) {
        if (text == null || mp_paint == null || mp_canvas == null) {
            return;
        }
        x += offsetX + mp_textOffsetX;
        y += offsetY + mp_baselineOffset;
        mp_paint.setColor(col & 0xFFFFFF | mp_color);
        mp_canvas.drawText(text, x, y, mp_paint);
    }

    /**
     * Draws edgeCol above, left, below-left, below and below-right, then col on top.
     */
    public static void drawStringOutline(String text, int x, int y, int col, int edgeCol) {
        if (mp_paint == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        x += mp_textOffsetX;
        y += mp_baselineOffset;
        mp_paint.setColor(edgeCol & 0xFFFFFF | mp_color);
        mp_canvas.drawText(text, x, y - 1, mp_paint);
        mp_canvas.drawText(text, x - 1, y, mp_paint);
        mp_canvas.drawText(text, x - 1, y + 1, mp_paint);
        mp_canvas.drawText(text, x, y + 1, mp_paint);
        mp_canvas.drawText(text, x + 1, y + 1, mp_paint);
        // The fill is drawn last so that the edge copies show only where they extend past it.
        mp_paint.setColor(col & 0xFFFFFF | mp_color);
        mp_canvas.drawText(text, x, y, mp_paint);
    }

    public static void setFontStyle(int val) {
        // The effect is always 6 (outline), whatever val is.
        font_effect = 6;
        // The argument is kept as the edge colour, not as an effect.
        font_edgeColor = val;
    }

    /**
     * Returns -1 when l is 0 or less, or when characters s to s+l-1 measure less than targW.
     * Otherwise it returns how many characters fit before the running width reaches targW. With
     * 10-wide characters and targW 25, it stops at the third and returns 2. A "%Q" marker ends the
     * count and is included in it, so "ab%Qcd" gives 4. text must hold at least s+l characters.
     */
    public static int wrapTextWidth(String text, int s, int l, int targW) {
        if (l <= 0) {
            return -1;
        }
        if (measureString(text.substring(s, l + s)) >= targW) {
            int i;
            int k = 0;
            int t;
            for (i = s; i < l + s; i++) {
                t = text.charAt(i);
                // stop after a "%Q" marker
                if (t == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'Q') {
                    i += 2;
                    break;
                }
                k += measureCharWidth((char) t);
                if (k >= targW) {
                    break;
                }
            }
            return i - s;
        }
        return -1;
    }

    /**
     * Mode 3 draws a shadow below and below-right, mode 6 draws a five-way outline, and mode 8
     * draws a heavier outline with the glyph drawn at x and x+1 for a bold look. Any other mode
     * draws plain text.
     */
    public static void drawCharStyled(char ch, int x, int y, int col, int edgeCol, int mode) {
        x += offsetX;
        y += offsetY;
        x = x + mp_textOffsetX;
        y = y + mp_baselineOffset;
        if (mp_paint == null) {
            return;
        }
        switch (mode) {
            case 3:
                mp_paint.setColor(edgeCol & 0xFFFFFF | mp_color);
                mp_drawChar(ch, x, y + 1);
                mp_drawChar(ch, x + 1, y + 1);
                break;
            case 6:
                mp_paint.setColor(edgeCol & 0xFFFFFF | mp_color);
                mp_drawChar(ch, x, y - 1);
                mp_drawChar(ch, x - 1, y);
                mp_drawChar(ch, x - 1, y + 1);
                mp_drawChar(ch, x, y + 1);
                mp_drawChar(ch, x + 1, y + 1);
                break;
            case 8:
                mp_paint.setColor(edgeCol & 0xFFFFFF | mp_color);
                mp_drawChar(ch, x + 1, y);
                mp_drawChar(ch, x - 1, y);
                mp_drawChar(ch, x - 1, y - 1);
                mp_drawChar(ch, x, y - 1);
                mp_drawChar(ch, x + 2, y);
                mp_drawChar(ch, x, y + 1);
                mp_drawChar(ch, x + 1, y + 1);
                mp_paint.setColor(col & 0xFFFFFF | mp_color);
                mp_drawChar(ch, x, y);
                mp_drawChar(ch, x + 1, y);
                // Mode 8 has already drawn its fill, so it skips the single fill below.
                return;
            default:
                break;
        }
        mp_paint.setColor(col & 0xFFFFFF | mp_color);
        mp_drawChar(ch, x, y);
    }

    /**
     * Takes two corners in any order and swaps them into ascending order. mp_fillRectRaw sets the
     * FILL style.
     */
    public static void fillRect(int x1, int y1, int x2, int y2, int col) {
        x1 += offsetX;
        x2 += offsetX;
        y1 += offsetY;
        y2 += offsetY;
        int t;
        if (x2 < x1) {
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
        }
        if (mp_spritePaint != null) {
            mp_spritePaint.setColor((col & 0xFFFFFF) | mp_color);
        }
        // With no offsets, fillRect(30, 20, 10, 5) becomes x 10, y 5, size 20x15.
        mp_fillRectRaw(x1, y1, x2 - x1, y2 - y1);
    }

    public static void drawRectOutline(int x1, int y1, int x2, int y2, int col) {
        if (mp_spritePaint == null) {
            return;
        }
        int t;
        x1 += offsetX;
        x2 += offsetX;
        y1 += offsetY;
        y2 += offsetY;
        if (x2 < x1) {
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
        }
        // A zero-width or zero-height outline is widened to one pixel so that it still draws: x1 =
        // x2 = 50 gives right 51.
        int right = x1 == x2 ? x1 + 1 : x2;
        int bottom = y1 == y2 ? y1 + 1 : y2;
        // Leaves mp_spritePaint in STROKE style. The fill helpers reset it to FILL.
        mp_spritePaint.setStyle(Paint.Style.STROKE);
        mp_spritePaint.setColor((col & 0xFFFFFF) | mp_color);
        if (mp_spritePaint == null) {
            return;
        }
        if (mp_canvas == null) {
            return;
        }
        mp_spritePaint.setStyle(Paint.Style.STROKE);
        mp_canvas.drawRect(x1, y1, right, bottom, mp_spritePaint);
    }

    /**
     * Offsets are added before the size check. A zero or negative size draws nothing.
     */
    public static void fillRectSized(int x, int y, int w, int h, int col) {
        x += offsetX;
        y += offsetY;
        if (w <= 0 || h <= 0) {
            return;
        }
        mp_spritePaint.setStyle(Paint.Style.FILL);
        mp_spritePaint.setColor((col & 0xFFFFFF) | mp_color);
        mp_fillRectRaw(x, y, w, h);
    }

    /**
     * Applies no offsets. Both fill entry points add them first.
     */
    private static void mp_fillRectRaw(int x, int y, int w, int h) {
        if (mp_spritePaint == null) {
            return;
        }
        if (mp_canvas == null) {
            return;
        }
        mp_spritePaint.setStyle(Paint.Style.FILL);
        mp_canvas.drawRect(x, y, x + w, y + h, mp_spritePaint);
    }

    /**
     * Copies the whole back buffer onto the locked surface, posts it and clears mp_surfaceLocked. It
     * does nothing unless mp_getCanvas returned a canvas.
     */
    public final void mp_draw() {
        if (mp_canvas == null) {
            return;
        }
        if (lockedCanvas == null) {
            return;
        }
        if (mp_rect_src == null) {
            mp_rect_src = new Rect();
        }
        if (mp_rect_dst == null) {
            mp_rect_dst = new Rect();
        }
        if (mp_rect_src != null) {
            // designWidth and designHeight are 0 until resetLayout runs, which would leave the
            // source empty.
            mp_rect_src.set(0, 0, designWidth, designHeight);
        }
        int targW, targH, tp_x, tp_y;
        // The design-sized source is stretched to the device size at the letterbox origin. On a
        // 960x640 device with no margins, the 480x320 frame is drawn at twice its size.
        if (scaleToDesign) {
            targW = deviceWidth;
            targH = deviceHeight;
            tp_x = letterboxX;
            tp_y = letterboxY;
            if (mp_fixed_ratio) {
                if (deviceWidth >= 800) {
                    // With a fixed ratio on a 1280x800 device the target is 240,160 to 1040,640,
                    // matching the margins from setup.
                    targW = 800;
                }
                if (deviceHeight >= 480) {
                    targH = 480;
                }
            }
            if (mp_rect_dst != null) {
                mp_rect_dst.set(tp_x, tp_y, targW + tp_x, targH + tp_y);
            }
        } else {
            if (mp_rect_dst != null) {
                // Without scaling, the whole buffer is drawn 1:1 at the top left.
                mp_rect_src.set(0, 0, logicalWidth, logicalHeight);
                mp_rect_dst.set(0, 0, logicalWidth, logicalHeight);
            }
        }
        if (mp_bmp != null && mp_canvas_real != null) {
            // Clears the surface to black first, so areas outside the target stay black.
            mp_canvas_real.drawRGB(0, 0, 0);
            mp_canvas_real.drawBitmap(mp_bmp, mp_rect_src, mp_rect_dst, null);
        }
        // Posting errors are ignored, and the lock flag is cleared either way.
        try {
            if (sfh != null && lockedCanvas != null) {
                sfh.unlockCanvasAndPost(lockedCanvas);
            }
        } catch (Exception e) {
        }
        mp_surfaceLocked = false;
    }
}
