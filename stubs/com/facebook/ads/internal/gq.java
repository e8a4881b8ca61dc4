// Stand-in for the ad SDK's event subscriber base: b(event) hands on the events of the subscriber's type.
package com.facebook.ads.internal;

public abstract class gq
{
  abstract void b(Object event);
}
