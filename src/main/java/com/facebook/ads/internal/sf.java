/*
 * Draws a play or pause glyph by hand over a transparent Button, placing path points in a 0..100
 * box that is scaled to the canvas. setChecked picks the glyph and forces a redraw.
 */
package com.facebook.ads.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.widget.Button;

/**
 * Button that paints its own icon: the play triangle when checked, otherwise two pause bars.
 */
public class sf
  extends Button
{
  private final Paint iconPaint;
  private boolean checked = false;
  private final Path leftBar = new Path();
  private final Path rightBar = new Path();
  private final Path playTriangle = new Path();
  
  public sf(Context context)
  {
    this(context, false);
  }
  
  public sf(Context context, final boolean dark)
  {
    super(context);
    // A fill plus a 3 px round-capped stroke slightly thickens the glyph and rounds its corners;
    // dark uses white, light a fixed color value.
    this.iconPaint = new Paint()
    {
      {
        setStyle(Paint.Style.FILL_AND_STROKE);
        setStrokeCap(Paint.Cap.ROUND);
        setStrokeWidth(3.0F);
        setAntiAlias(true);
        int color;
        if (dark) {
          color = Color.WHITE;
        } else {
          color = -10066330;
        }
        setColor(color);
      }
    };
    setClickable(true);
    ld.a(this, Color.TRANSPARENT);
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    // Below API 17, on a hardware-accelerated canvas, the view moves to a software layer before
    // any path is drawn; the check repeats on every draw.
    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) && (canvas.isHardwareAccelerated())) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // Icon coordinates live in a 0..100 box scaled by the larger canvas side. A 48 px canvas gives
    // scale = 0.48, so the triangle tip sits at x = 43.2 px.
    float scale = Math.max(canvas.getWidth(), canvas.getHeight()) / 100.0F;
    // The paths are fields that are rewound on each draw instead of being allocated in onDraw;
    // rewind clears the contours but keeps their storage.
    if (this.checked)
    {
      // play icon: a triangle
      this.playTriangle.rewind();
      // The tip is at (90, 50) and the base at x 26.5. Since scale follows the longer side, a
      // 100x50 canvas (scale 1.0) puts the base ends at y 15.5 and 84.5, past the 50 px edge.
      this.playTriangle.moveTo(26.5F * scale, 15.5F * scale);
      this.playTriangle.lineTo(26.5F * scale, 84.5F * scale);
      this.playTriangle.lineTo(90.0F * scale, 50.0F * scale);
      this.playTriangle.lineTo(26.5F * scale, 15.5F * scale);
      this.playTriangle.close();
      canvas.drawPath(this.playTriangle, this.iconPaint);
    }
    else
    {
      // pause icon: two bars
      this.leftBar.rewind();
      // The bars are 16 units wide, span y 21..79 and have a 10-unit gap; at scale 0.48 the left
      // bar covers x 13.92..21.6 px.
      this.leftBar.moveTo(29.0F * scale, 21.0F * scale);
      this.leftBar.lineTo(29.0F * scale, 79.0F * scale);
      this.leftBar.lineTo(45.0F * scale, 79.0F * scale);
      this.leftBar.lineTo(45.0F * scale, 21.0F * scale);
      this.leftBar.lineTo(29.0F * scale, 21.0F * scale);
      this.leftBar.close();
      this.rightBar.rewind();
      this.rightBar.moveTo(55.0F * scale, 21.0F * scale);
      this.rightBar.lineTo(55.0F * scale, 79.0F * scale);
      this.rightBar.lineTo(scale * 71.0F, 79.0F * scale);
      this.rightBar.lineTo(scale * 71.0F, 21.0F * scale);
      this.rightBar.lineTo(55.0F * scale, 21.0F * scale);
      this.rightBar.close();
      canvas.drawPath(this.leftBar, this.iconPaint);
      canvas.drawPath(this.rightBar, this.iconPaint);
    }
    super.onDraw(canvas);
  }
  
  public void setChecked(boolean checked)
  {
    this.checked = checked;
    refreshDrawableState();
    invalidate();
  }
}
