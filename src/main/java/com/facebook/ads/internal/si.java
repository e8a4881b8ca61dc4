/*
 * Cross-fades a view's background between a hidden and a shown drawable. A forward or reverse run
 * installs a prebuilt TransitionDrawable through ld.a, starts it, and posts a delayed task that
 * swaps in the plain end drawable and records the finished state. a() drops pending tasks and
 * resets both transitions.
 */
package com.facebook.ads.internal;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.view.View;

public class si
  implements sh
{
  private final int duration;
  final Drawable hiddenDrawable;
  final Drawable shownDrawable;
  private TransitionDrawable showTransition;
  private TransitionDrawable hideTransition;
  /**
   * Bound to the looper of the constructing thread, so the delayed finish tasks run there.
   */
  private final Handler handler = new Handler();
  final View view;
  sh.a state = sh.a.REVERSE_ANIMATED;
  
  public si(View view, int duration, Drawable hiddenDrawable, Drawable shownDrawable)
  {
    this.duration = duration;
    this.view = view;
    this.hiddenDrawable = hiddenDrawable;
    this.shownDrawable = shownDrawable;
    this.showTransition = new TransitionDrawable(new Drawable[] { hiddenDrawable, shownDrawable });
    this.showTransition.setCrossFadeEnabled(true);
    this.hideTransition = new TransitionDrawable(new Drawable[] { shownDrawable, hiddenDrawable });
    this.hideTransition.setCrossFadeEnabled(true);
    // Until a run starts, showTransition displays its first layer, the hidden drawable.
    ld.a(this.view, this.showTransition);
  }
  
  @Override
  public void a()
  {
    this.handler.removeCallbacksAndMessages(null);
    this.showTransition.resetTransition();
    this.hideTransition.resetTransition();
    // Cancelling a forward run yields REVERSE_ANIMATED; every other state, including
    // REVERSE_ANIMATED itself, becomes ANIMATED.
    this.state = this.state == sh.a.ANIMATING ? sh.a.REVERSE_ANIMATED : sh.a.ANIMATED;
  }
  
  @Override
  public final sh.a b()
  {
    return this.state;
  }
  
  @Override
  public void a(boolean animated, boolean reverse)
  {
    if (reverse)
    {
      // Pending finish tasks are dropped first, so an earlier run's task cannot overwrite the
      // state set below.
      this.handler.removeCallbacksAndMessages(null);
      if (animated)
      {
        this.state = sh.a.REVERSE_ANIMATING;
        ld.a(this.view, this.hideTransition);
        this.hideTransition.startTransition(this.duration);
        this.handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            si.this.state = sh.a.REVERSE_ANIMATED;
            ld.a(si.this.view, si.this.hiddenDrawable);
          }
        }, this.duration);
      }
      else
      {
        ld.a(this.view, this.hiddenDrawable);
        this.state = sh.a.REVERSE_ANIMATED;
      }
      return;
    }
    else
    {
      this.handler.removeCallbacksAndMessages(null);
    }
    if (animated)
    {
      this.state = sh.a.ANIMATING;
      ld.a(this.view, this.showTransition);
      this.showTransition.startTransition(this.duration);
      this.handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          si.this.state = sh.a.ANIMATED;
          ld.a(si.this.view, si.this.shownDrawable);
        }
      }, this.duration);
      return;
    }
    ld.a(this.view, this.shownDrawable);
    this.state = sh.a.ANIMATED;
  }
}
