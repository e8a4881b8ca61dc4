// Stand-in for the ad SDK's video progress event.
package com.facebook.ads.internal;

public class re
{
}
