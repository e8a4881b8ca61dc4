// Stand-in for the ad SDK's video-player plugin: a(video) attaches it, b(video) detaches it.
package com.facebook.ads.internal;

public interface qo
{
  public void a(qi videoView);
  
  public void b(qi videoView);
}
