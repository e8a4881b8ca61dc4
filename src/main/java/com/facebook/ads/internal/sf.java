package com.facebook.ads.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.widget.Button;

/**
 * Button that paints its own icon: the play triangle when e is true, otherwise two pause bars.
 */
public class sf
  extends Button
{
  private final Paint c;
  private boolean e = false;
  private final Path a = new Path();
  private final Path b = new Path();
  private final Path d = new Path();
  
  public sf(Context context)
  {
    this(context, false);
  }
  
  public sf(Context context, final boolean dark)
  {
    super(context);
    this.c = new Paint()
    {
      {
        setStyle(Paint.Style.FILL_AND_STROKE);
        setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is in raw pixels and does not scale with density.
        setStrokeWidth(3.0F);
        setAntiAlias(true);
        int i;
        if (dark) {
          i = -1;
        } else {
          i = -10066330;
        }
        setColor(i);
      }
    };
    setClickable(true);
    ld.a((View) this, 0);
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    // Runs only below API 17 and only when the canvas is hardware accelerated.
    if ((Build.VERSION.SDK_INT < 17) && (canvas.isHardwareAccelerated())) {
      setLayerType(1, null);
    }
    // Icon coordinates live in a 0..100 box scaled by the larger canvas side. A 48 px canvas gives
    // f = 0.48, so the triangle tip sits at x = 43.2 px.
    float f = Math.max(canvas.getWidth(), canvas.getHeight()) / 100.0F;
    if (this.e)
    {
      // play icon: a triangle
      this.d.rewind();
      // Paths are rewound and rebuilt on every draw, so a size change needs no extra bookkeeping.
      this.d.moveTo(26.5F * f, 15.5F * f);
      this.d.lineTo(26.5F * f, 84.5F * f);
      this.d.lineTo(90.0F * f, 50.0F * f);
      this.d.lineTo(26.5F * f, 15.5F * f);
      this.d.close();
      canvas.drawPath(this.d, this.c);
    }
    else
    {
      // pause icon: two bars
      this.a.rewind();
      this.a.moveTo(29.0F * f, 21.0F * f);
      this.a.lineTo(29.0F * f, 79.0F * f);
      this.a.lineTo(45.0F * f, 79.0F * f);
      this.a.lineTo(45.0F * f, 21.0F * f);
      this.a.lineTo(29.0F * f, 21.0F * f);
      this.a.close();
      this.b.rewind();
      this.b.moveTo(55.0F * f, 21.0F * f);
      this.b.lineTo(55.0F * f, 79.0F * f);
      this.b.lineTo(f * 71.0F, 79.0F * f);
      this.b.lineTo(f * 71.0F, 21.0F * f);
      this.b.lineTo(55.0F * f, 21.0F * f);
      this.b.close();
      canvas.drawPath(this.a, this.c);
      canvas.drawPath(this.b, this.c);
    }
    super.onDraw(canvas);
  }
  
  public void setChecked(boolean checked)
  {
    this.e = checked;
    refreshDrawableState();
    // Without invalidate the old icon stays until something else triggers a redraw.
    invalidate();
  }
}
