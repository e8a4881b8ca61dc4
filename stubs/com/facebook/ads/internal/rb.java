// Stand-in for the ad SDK's subscriber to the video's playing event (ra).
package com.facebook.ads.internal;

public abstract class rb
  extends gq
{
  public abstract void a(ra event);
  
  @Override
  final void b(Object event)
  {
    if (event instanceof ra) {
      a((ra) event);
    }
  }
}
