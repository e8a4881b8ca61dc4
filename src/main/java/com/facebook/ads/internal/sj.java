/*
 * Expands or collapses a view by writing its layout height on each animation frame. Forward runs
 * call ld.d on the view first and end ANIMATED at expandedHeight; reverse runs end
 * REVERSE_ANIMATED at collapsedHeight and then call ld.e. Cancelling a running animator snaps the
 * view back to the height it started from, through the immediate path of the other direction.
 */
package com.facebook.ads.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's layout height between collapsedHeight and expandedHeight. Note that the
 * constructor takes expanded before collapsed.
 */
public class sj
  implements sh
{
  private final int collapsedHeight;
  private final int duration;
  private final int expandedHeight;
  ValueAnimator animator;
  final View view;
  sh.a state = sh.a.REVERSE_ANIMATED;
  
  public sj(View view, int duration, int expandedHeight, int collapsedHeight)
  {
    this.view = view;
    this.duration = duration;
    this.expandedHeight = expandedHeight;
    this.collapsedHeight = collapsedHeight;
  }
  
  /**
   * Each frame copies the animated int into the view's current LayoutParams and reapplies them, so
   * the view must already have LayoutParams. With the default accelerate-decelerate interpolator,
   * going from 300 to 100 over 200 ms reaches 200 after 100 ms.
   */
  private ValueAnimator heightAnimator(int fromHeight, int toHeight, final View view)
  {
    ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
    animator.setDuration(this.duration);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator)
      {
        int height = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }
    });
    return animator;
  }
  
  @Override
  public void a()
  {
    // Cancelling fires the listener's cancel handler, which reverses the run: mid-expand the view
    // snaps to collapsedHeight, mid-collapse to expandedHeight.
    if (this.animator != null) {
      this.animator.cancel();
    }
  }
  
  void b(boolean animated)
  {
    if (animated)
    {
      this.state = sh.a.REVERSE_ANIMATING;
      this.animator = heightAnimator(this.expandedHeight, this.collapsedHeight, this.view);
      this.animator.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationCancel(Animator animator)
        {
          // A cancelled collapse is undone by expanding at once, which leaves the state ANIMATED.
          sj.this.a(false);
          if (sj.this.animator != null)
          {
            // Removing the listeners keeps the end callback that ValueAnimator sends after a
            // cancel from setting REVERSE_ANIMATED and calling ld.e.
            sj.this.animator.removeAllListeners();
            sj.this.animator = null;
          }
        }
        
        @Override
        public void onAnimationEnd(Animator animator)
        {
          sj.this.state = sh.a.REVERSE_ANIMATED;
          // ld.e runs only after the height has reached collapsedHeight.
          ld.e(sj.this.view);
          if (sj.this.animator != null)
          {
            sj.this.animator.removeAllListeners();
            sj.this.animator = null;
          }
        }
        
        @Override
        public void onAnimationRepeat(Animator animator) {}
        
        @Override
        public void onAnimationStart(Animator animator) {}
      });
      this.animator.start();
      return;
    }
    // Immediate collapse: the height is set, ld.e is called and the state is recorded, with no
    // animator involved.
    ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
    layoutParams.height = this.collapsedHeight;
    this.view.setLayoutParams(layoutParams);
    ld.e(this.view);
    this.state = sh.a.REVERSE_ANIMATED;
  }
  
  @Override
  public final sh.a b()
  {
    return this.state;
  }
  
  void a(boolean animated)
  {
    // ld.d runs before the height starts to grow, in both the animated and the immediate path.
    ld.d(this.view);
    if (animated)
    {
      this.state = sh.a.ANIMATING;
      this.animator = heightAnimator(this.collapsedHeight, this.expandedHeight, this.view);
      this.animator.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationCancel(Animator animator)
        {
          sj.this.b(false);
          if (sj.this.animator != null)
          {
            // As in b(): the end callback that follows must not set ANIMATED.
            sj.this.animator.removeAllListeners();
            sj.this.animator = null;
          }
        }
        
        @Override
        public void onAnimationEnd(Animator animator)
        {
          sj.this.animator = null;
          sj.this.state = sh.a.ANIMATED;
        }
        
        @Override
        public void onAnimationRepeat(Animator animator) {}
        
        @Override
        public void onAnimationStart(Animator animator) {}
      });
      this.animator.start();
      return;
    }
    ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
    layoutParams.height = this.expandedHeight;
    this.view.setLayoutParams(layoutParams);
    this.state = sh.a.ANIMATED;
  }
  
  @Override
  public void a(boolean animated, boolean reverse)
  {
    if (reverse)
    {
      b(animated);
      return;
    }
    a(animated);
  }
}
