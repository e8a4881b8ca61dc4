/*
 * Fades a view in or out by animating its alpha with a ViewPropertyAnimator. When updateVisibility
 * is set, it calls ld.d before a fade-in and ld.e after a completed fade-out. Cancelling a run
 * restores the alpha and state it started from.
 */
package com.facebook.ads.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class sk
  implements sh
{
  private final int duration;
  final boolean updateVisibility;
  ViewPropertyAnimator animator;
  final View view;
  sh.a state = sh.a.REVERSE_ANIMATED;
  
  public sk(View view, int duration, boolean updateVisibility)
  {
    this.duration = duration;
    this.view = view;
    this.updateVisibility = updateVisibility;
  }
  
  @Override
  public void a()
  {
    // Clears any legacy view Animation as well as the property animator; cancelling triggers the
    // listener's cancel handler below.
    this.view.clearAnimation();
    if (this.animator != null) {
      this.animator.cancel();
    }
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
      // The state is set before the branch, so the immediate path passes through REVERSE_ANIMATING
      // to REVERSE_ANIMATED within one call.
      this.state = sh.a.REVERSE_ANIMATING;
      if (animated)
      {
        // ViewPropertyAnimator starts on its own on the next frame, so no start() call is needed.
        // setListener replaces any earlier listener on this view's animator.
        this.animator = this.view.animate().alpha(0.0F).setDuration(this.duration).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationCancel(Animator animator)
          {
            // A cancelled fade-out is rolled back: ld.d when updateVisibility is set, full alpha
            // and ANIMATED.
            if (sk.this.updateVisibility) {
              ld.d(sk.this.view);
            }
            sk.this.view.setAlpha(1.0F);
            sk.this.state = sh.a.ANIMATED;
            if (sk.this.animator != null)
            {
              // Dropping the listener keeps a following end callback from overriding the
              // rolled-back state.
              sk.this.animator.setListener(null);
              sk.this.animator = null;
            }
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            if (sk.this.updateVisibility) {
              ld.e(sk.this.view);
            }
            sk.this.state = sh.a.REVERSE_ANIMATED;
            if (sk.this.animator != null)
            {
              sk.this.animator.setListener(null);
              sk.this.animator = null;
            }
          }
        });
      }
      else
      {
        this.view.setAlpha(0.0F);
        this.state = sh.a.REVERSE_ANIMATED;
      }
    }
    else
    {
      this.state = sh.a.ANIMATING;
      if (this.updateVisibility) {
        // ld.d runs before either fade-in path starts, the counterpart of ld.e after a fade-out.
        ld.d(this.view);
      }
      if (animated)
      {
        this.animator = this.view.animate().alpha(1.0F).setDuration(this.duration).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationCancel(Animator animator)
          {
            if (sk.this.updateVisibility) {
              ld.e(sk.this.view);
            }
            // A cancelled fade-in ends fully transparent and REVERSE_ANIMATED, with ld.e called
            // first when updateVisibility is set.
            sk.this.view.setAlpha(0.0F);
            sk.this.state = sh.a.REVERSE_ANIMATED;
            if (sk.this.animator != null)
            {
              sk.this.animator.setListener(null);
              sk.this.animator = null;
            }
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            sk.this.state = sh.a.ANIMATED;
            if (sk.this.animator != null)
            {
              sk.this.animator.setListener(null);
              sk.this.animator = null;
            }
          }
        });
      }
      else
      {
        this.view.setAlpha(1.0F);
        this.state = sh.a.ANIMATED;
      }
    }
  }
}
