/*
 * Contract for reversible show/hide animators: run either way, cancel, report current state.
 */
package com.facebook.ads.internal;

public interface sh
{
  public void a();
  
  public a b();
  
  public void a(boolean animated, boolean reverse);
  
  public static enum a
  {
    ANIMATING, 
    ANIMATED, 
    REVERSE_ANIMATING, 
    REVERSE_ANIMATED;
  }
}
