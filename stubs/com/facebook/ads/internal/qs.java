// Stand-in for the ad SDK's video completed event.
package com.facebook.ads.internal;

public class qs
{
}
