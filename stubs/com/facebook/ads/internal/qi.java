// Stand-in for the ad SDK's video view: it plays nothing, but its state, position and events are real.
package com.facebook.ads.internal;

import android.content.Context;
import android.widget.RelativeLayout;

public class qi
  extends RelativeLayout
{
  private final gr eventBus = new gr();
  private final int duration;
  private int position = 0;
  private a state = a.PREPARED;
  
  public qi(Context context, int duration)
  {
    super(context);
    this.duration = duration;
  }
  
  public gr getEventBus()
  {
    return this.eventBus;
  }
  
  public a getState()
  {
    return this.state;
  }
  
  public int getDuration()
  {
    return this.duration;
  }
  
  public int getCurrentPositionInMillis()
  {
    return this.position;
  }
  
  // Starts playing; a finished video starts again from the beginning.
  public void a(qn reason)
  {
    if (this.state == a.PLAYBACK_COMPLETED) {
      this.position = 0;
    }
    this.state = a.STARTED;
    this.eventBus.c(new ra());
  }
  
  public void a(boolean byUser)
  {
    this.state = a.PAUSED;
    this.eventBus.c(new qy());
  }
  
  // Moves the position and reports it; reaching the duration completes the video.
  public void seekTo(int position)
  {
    this.position = Math.min(position, this.duration);
    this.eventBus.c(new re());
    if (this.position == this.duration) {
      this.state = a.PLAYBACK_COMPLETED;
      this.eventBus.c(new qs());
    }
  }
  
  public static enum a
  {
    IDLE, 
    PREPARED, 
    STARTED, 
    PAUSED, 
    PLAYBACK_COMPLETED;
  }
}
