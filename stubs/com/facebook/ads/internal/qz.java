// Stand-in for the ad SDK's subscriber to the video's paused event (qy).
package com.facebook.ads.internal;

public abstract class qz
  extends gq
{
  public abstract void a(qy event);
  
  @Override
  final void b(Object event)
  {
    if (event instanceof qy) {
      a((qy) event);
    }
  }
}
