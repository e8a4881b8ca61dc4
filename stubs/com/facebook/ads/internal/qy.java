// Stand-in for the ad SDK's video paused event.
package com.facebook.ads.internal;

public class qy
{
}
