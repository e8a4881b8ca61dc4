package com.facebook.ads.internal;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;

/**
 * Cross-fades a view's background between a hidden and a shown drawable, with one
 * TransitionDrawable for each direction.
 */
public class si
  implements sh
{
  private final int f;
  final Drawable b;
  final Drawable c;
  private TransitionDrawable g;
  private TransitionDrawable h;
  /**
   * Delayed callbacks run on the looper of the thread that built this object.
   */
  private final Handler e = new Handler();
  final View a_3;
  sh.a d = sh.a.REVERSE_ANIMATED;
  
  public si(View view, int duration, Drawable hiddenDrawable, Drawable shownDrawable)
  {
    this.f = duration;
    this.a_3 = view;
    this.b = hiddenDrawable;
    this.c = shownDrawable;
    this.g = new TransitionDrawable(new Drawable[] { hiddenDrawable, shownDrawable });
    this.g.setCrossFadeEnabled(true);
    this.h = new TransitionDrawable(new Drawable[] { shownDrawable, hiddenDrawable });
    this.h.setCrossFadeEnabled(true);
    ld.a(this.a_3, this.g);
  }
  
  @Override
  public void a()
  {
    this.e.removeCallbacksAndMessages(null);
    this.g.resetTransition();
    this.h.resetTransition();
    // Stopping jumps to an end state: ANIMATING becomes REVERSE_ANIMATED, and every other state,
    // including REVERSE_ANIMATING, becomes ANIMATED.
    this.d = this.d == sh.a.ANIMATING ? sh.a.REVERSE_ANIMATED : sh.a.ANIMATED;
  }
  
  @Override
  public final sh.a b()
  {
    return this.d;
  }
  
  @Override
  public void a(boolean animated, boolean reverse)
  {
    if (reverse)
    {
      // Pending end callbacks are removed first, so an earlier run cannot overwrite the state or
      // background after the direction changes.
      this.e.removeCallbacksAndMessages(null);
      if (animated)
      {
        this.d = sh.a.REVERSE_ANIMATING;
        ld.a(this.a_3, this.h);
        this.h.startTransition(this.f);
        // After the fade the plain drawable replaces the transition. The timing comes from a
        // handler delay equal to the duration, not from a transition callback.
        this.e.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            si.this.d = sh.a.REVERSE_ANIMATED;
            ld.a(si.this.a_3, si.this.b);
          }
        }, this.f);
      }
      else
      {
        ld.a(this.a_3, this.b);
        this.d = sh.a.REVERSE_ANIMATED;
      }
      return;
    }
    else
    {
      this.e.removeCallbacksAndMessages(null);
    }
    if (animated)
    {
      this.d = sh.a.ANIMATING;
      ld.a(this.a_3, this.g);
      this.g.startTransition(this.f);
      this.e.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          si.this.d = sh.a.ANIMATED;
          ld.a(si.this.a_3, si.this.c);
        }
      }, this.f);
      return;
    }
    ld.a(this.a_3, this.c);
    this.d = sh.a.ANIMATED;
  }
}
