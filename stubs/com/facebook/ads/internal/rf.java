// Stand-in for the ad SDK's subscriber to the video's progress event (re).
package com.facebook.ads.internal;

public abstract class rf
  extends gq
{
  public abstract void a(re event);
  
  @Override
  final void b(Object event)
  {
    if (event instanceof re) {
      a((re) event);
    }
  }
}
