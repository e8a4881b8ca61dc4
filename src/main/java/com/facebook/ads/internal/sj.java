package com.facebook.ads.internal;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's layout height between collapsed (f) and expanded (e). Note that the
 * constructor takes expanded before collapsed.
 */
public class sj
  implements sh
{
  private final int f;
  private final int d;
  private final int e;
  ValueAnimator c;
  final View a_3;
  sh.a b = sh.a.REVERSE_ANIMATED;
  
  public sj(View view, int duration, int expandedHeight, int collapsedHeight)
  {
    this.a_3 = view;
    this.d = duration;
    this.e = expandedHeight;
    this.f = collapsedHeight;
  }
  
  private ValueAnimator a(int fromHeight, int toHeight, final View view)
  {
    ValueAnimator animator = ValueAnimator.ofInt(new int[] { fromHeight, toHeight });
    animator.setDuration(this.d);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator)
      {
        int height = ((Integer)valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Reassigning the params makes the new height take effect; the view must already have
        // layout params.
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }
    });
    return animator;
  }
  
  /**
   * Cancelling jumps to the opposite end: a cancelled collapse expands at once, and a cancelled
   * expand collapses at once.
   */
  @Override
  public void a()
  {
    if (this.c != null) {
      this.c.cancel();
    }
  }
  
  void b(boolean animated)
  {
    if (animated)
    {
      this.b = sh.a.REVERSE_ANIMATING;
      this.c = a(this.e, this.f, this.a_3);
      this.c.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationCancel(Animator animator)
        {
          // Full height is restored immediately.
          sj.this.a(false);
          if (sj.this.c != null)
          {
            // Clearing listeners keeps the end callback that follows a cancel from setting
            // REVERSE_ANIMATED and calling ld.e.
            sj.this.c.removeAllListeners();
            sj.this.c = null;
          }
        }
        
        @Override
        public void onAnimationEnd(Animator animator)
        {
          sj.this.b = sh.a.REVERSE_ANIMATED;
          ld.e(sj.this.a_3);
          if (sj.this.c != null)
          {
            sj.this.c.removeAllListeners();
            sj.this.c = null;
          }
        }
        
        @Override
        public void onAnimationRepeat(Animator animator) {}
        
        @Override
        public void onAnimationStart(Animator animator) {}
      });
      this.c.start();
      return;
    }
    ViewGroup.LayoutParams layoutParams = this.a_3.getLayoutParams();
    layoutParams.height = this.f;
    this.a_3.setLayoutParams(layoutParams);
    ld.e(this.a_3);
    this.b = sh.a.REVERSE_ANIMATED;
  }
  
  @Override
  public final sh.a b()
  {
    return this.b;
  }
  
  void a(boolean animated)
  {
    // Runs before the height grows, in both the animated and the immediate path.
    ld.d(this.a_3);
    if (animated)
    {
      this.b = sh.a.ANIMATING;
      this.c = a(this.f, this.e, this.a_3);
      this.c.addListener(new Animator.AnimatorListener()
      {
        @Override
        public void onAnimationCancel(Animator animator)
        {
          sj.this.b(false);
          if (sj.this.c != null)
          {
            // As in b(): the end callback that follows must not set ANIMATED.
            sj.this.c.removeAllListeners();
            sj.this.c = null;
          }
        }
        
        @Override
        public void onAnimationEnd(Animator animator)
        {
          sj.this.c = null;
          sj.this.b = sh.a.ANIMATED;
        }
        
        @Override
        public void onAnimationRepeat(Animator animator) {}
        
        @Override
        public void onAnimationStart(Animator animator) {}
      });
      this.c.start();
      return;
    }
    ViewGroup.LayoutParams layoutParams = this.a_3.getLayoutParams();
    layoutParams.height = this.e;
    this.a_3.setLayoutParams(layoutParams);
    this.b = sh.a.ANIMATED;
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
