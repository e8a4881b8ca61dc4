// Stand-in for the ad SDK's video event bus: a(...) subscribes, b(...) unsubscribes, c(event) publishes.
package com.facebook.ads.internal;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class gr
{
  private final List<gq> subscribers = new CopyOnWriteArrayList<gq>();
  
  public void a(gq... added)
  {
    this.subscribers.addAll(Arrays.asList(added));
  }
  
  public void b(gq... removed)
  {
    this.subscribers.removeAll(Arrays.asList(removed));
  }
  
  // Each subscriber of the event's type gets it, in the order they subscribed.
  public void c(Object event)
  {
    for (gq subscriber : this.subscribers) {
      subscriber.b(event);
    }
  }
}
