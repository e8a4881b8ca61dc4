// Stand-in for the ad SDK's subscriber to the video's completed event (qs).
package com.facebook.ads.internal;

public abstract class qt
  extends gq
{
  public abstract void a(qs event);
  
  @Override
  final void b(Object event)
  {
    if (event instanceof qs) {
      a((qs) event);
    }
  }
}
