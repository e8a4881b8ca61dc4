/*
 * Circular play/pause overlay for a video view: a 72 dp translucent disc painted in onDraw, with a
 * centered sf glyph on top. a() subscribes to the video's playing, paused and completed events and
 * installs a click listener that acts on the video's state; b() removes both. The glyph is not
 * clickable, so taps on it reach this container's listener.
 */
package com.facebook.ads.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class se
  extends qp
{
  final sf icon;
  private final Paint backgroundPaint;
  /**
   * Playing switches the glyph to the pause bars; the paused and completed handlers below restore
   * the play triangle.
   */
  private final rb playingSubscriber = new rb()
  {
    @Override
    public void a(ra event)
    {
      se.this.icon.setChecked(false);
    }
  };
  private final qz pausedSubscriber = new qz()
  {
    @Override
    public void a(qy event)
    {
      se.this.icon.setChecked(true);
    }
  };
  private final qt completedSubscriber = new qt()
  {
    @Override
    public void a(qs event)
    {
      se.this.icon.setChecked(true);
    }
  };
  
  public se(Context context)
  {
    this(context, false);
  }
  
  public se(Context context, boolean dark)
  {
    super(context);
    this.icon = new sf(context, dark);
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // At density 2.0 the glyph is (int)47.52 = 47 px square, inside the 144 px container.
    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams((int)(displayMetrics.density * 23.76D), (int)(displayMetrics.density * 23.76D));
    buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.icon.setLayoutParams(buttonParams);
    this.icon.setChecked(true);
    this.icon.setClickable(false);
    this.backgroundPaint = new Paint();
    this.backgroundPaint.setStyle(Paint.Style.FILL);
    // The light variant is white at alpha 204 of 255.
    if (dark) {
      this.backgroundPaint.setColor(-1728053248);
    } else {
      this.backgroundPaint.setColor(Color.WHITE);
      this.backgroundPaint.setAlpha(204);
    }
    ld.a(this, Color.TRANSPARENT);
    addView(this.icon);
    setGravity(Gravity.CENTER);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(displayMetrics.density * 72.0D), (int)(displayMetrics.density * 72.0D));
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    setLayoutParams(params);
  }
  
  @Override
  protected void a()
  {
    super.a();
    if (getVideoView() != null) {
      // With no video view yet, nothing is subscribed, though the click listener is still set.
      getVideoView().getEventBus().a(new gq[] { this.pausedSubscriber, this.playingSubscriber, this.completedSubscriber });
    }
    setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        if (se.this.getVideoView() == null) {
          return;
        }
        // PREPARED, IDLE, PAUSED and PLAYBACK_COMPLETED all request a user-started play, STARTED
        // calls a(true), and other states are ignored.
        switch (se.this.getVideoView().getState())
        {
        case PREPARED:
        case IDLE:
        case PAUSED:
        case PLAYBACK_COMPLETED:
          se.this.getVideoView().a(qn.USER_STARTED);
          break;
        case STARTED:
          se.this.getVideoView().a(true);
          break;
        default:
          break;
        }
      }
    });
  }
  
  @Override
  protected void b()
  {
    setOnClickListener(null);
    if (getVideoView() != null) {
      getVideoView().getEventBus().b(new gq[] { this.completedSubscriber, this.playingSubscriber, this.pausedSubscriber });
    }
    super.b();
  }
  
  @Override
  protected void onDraw(Canvas canvas)
  {
    // Radius comes from the shorter padded side and the center from the top-left padding, so a
    // 144x100 view without padding gets radius 50 at (50, 50), flush left.
    int radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    canvas.drawCircle(getPaddingLeft() + radius, getPaddingTop() + radius, radius, this.backgroundPaint);
    super.onDraw(canvas);
  }
}
