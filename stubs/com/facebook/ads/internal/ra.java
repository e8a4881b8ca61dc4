// Stand-in for the ad SDK's video playing event.
package com.facebook.ads.internal;

public class ra
{
}
