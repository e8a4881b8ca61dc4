// Stand-in for the ad SDK's reason for starting a video.
package com.facebook.ads.internal;

public enum qn
{
  USER_STARTED;
}
