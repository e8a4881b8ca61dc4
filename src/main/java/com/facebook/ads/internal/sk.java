package com.facebook.ads.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class sk
  implements sh
{
  private final int e;
  final boolean b;
  ViewPropertyAnimator c;
  final View a_3;
  sh.a d = sh.a.REVERSE_ANIMATED;
  
  public sk(View view, int duration, boolean updateVisibility)
  {
    this.e = duration;
    this.a_3 = view;
    this.b = updateVisibility;
  }
  
  @Override
  public void a()
  {
    // Clears both a legacy view animation and the property animator.
    this.a_3.clearAnimation();
    if (this.c != null) {
      this.c.cancel();
    }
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
      this.d = sh.a.REVERSE_ANIMATING;
      if (animated)
      {
        // A cancelled fade-out goes back to fully opaque and ANIMATED. A cancelled fade-in goes to
        // transparent and REVERSE_ANIMATED.
        this.c = this.a_3.animate().alpha(0.0F).setDuration(this.e).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationCancel(Animator animator)
          {
            if (sk.this.b) {
              ld.d(sk.this.a_3);
            }
            sk.this.a_3.setAlpha(1.0F);
            sk.this.d = sh.a.ANIMATED;
            if (sk.this.c != null)
            {
              // Detaching the listener stops any later callback from this run from changing the
              // state set here.
              sk.this.c.setListener(null);
              sk.this.c = null;
            }
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            if (sk.this.b) {
              ld.e(sk.this.a_3);
            }
            sk.this.d = sh.a.REVERSE_ANIMATED;
            if (sk.this.c != null)
            {
              sk.this.c.setListener(null);
              sk.this.c = null;
            }
          }
        });
      }
      else
      {
        // Only alpha changes here; with updateVisibility set, ld.e runs only at the end of an
        // animated fade-out.
        this.a_3.setAlpha(0.0F);
        this.d = sh.a.REVERSE_ANIMATED;
      }
    }
    else
    {
      this.d = sh.a.ANIMATING;
      // With updateVisibility set, this runs before the fade-in starts, whether animated or not.
      if (this.b) {
        ld.d(this.a_3);
      }
      if (animated)
      {
        this.c = this.a_3.animate().alpha(1.0F).setDuration(this.e).setListener(new AnimatorListenerAdapter()
        {
          @Override
          public void onAnimationCancel(Animator animator)
          {
            if (sk.this.b) {
              ld.e(sk.this.a_3);
            }
            sk.this.a_3.setAlpha(0.0F);
            sk.this.d = sh.a.REVERSE_ANIMATED;
            if (sk.this.c != null)
            {
              sk.this.c.setListener(null);
              sk.this.c = null;
            }
          }
          
          @Override
          public void onAnimationEnd(Animator animator)
          {
            sk.this.d = sh.a.ANIMATED;
            if (sk.this.c != null)
            {
              sk.this.c.setListener(null);
              sk.this.c = null;
            }
          }
        });
      }
      else
      {
        this.a_3.setAlpha(1.0F);
        this.d = sh.a.ANIMATED;
      }
    }
  }
}
