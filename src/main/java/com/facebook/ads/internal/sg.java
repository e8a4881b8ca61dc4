/*
 * Horizontal progress strip that follows a video's position. a(qi) stores the video view and
 * subscribes four handlers to its event bus: playing and progress events start a short linear
 * animation of the bar, paused events cancel it, and completion snaps the bar back to zero. b(qi)
 * unsubscribes and clears the stored view. a() stops the animation and drops both the bar and the
 * video reference.
 */
package com.facebook.ads.internal;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicInteger;

public class sg
  extends RelativeLayout
  implements qo
{
  private static final int defaultHeight = (int)(6.0F * ld.b);
  ObjectAnimator animator;
  ProgressBar progressBar;
  /**
   * This is the last position animated from, -1 before any; animateProgress skips every position
   * not greater than it.
   */
  AtomicInteger lastPosition = new AtomicInteger(-1);
  qi videoView;
  
  public sg(Context context)
  {
    // Defaults are defaultHeight, a fixed progress color and a transparent track.
    this(context, defaultHeight, -12549889, Color.TRANSPARENT);
  }
  
  public sg(Context context, int height, int progressColor, int backgroundColor)
  {
    super(context);
    this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    this.progressBar.setLayoutParams(params);
    a(progressColor, backgroundColor);
    this.progressBar.setMax(10000);
    addView(this.progressBar);
  }
  
  // Progress is scaled to the 0..10000 range of the bar and animated at most 250 ms ahead.
  private void animateProgress(int duration, int position)
  {
    b();
    // Positions that did not advance are skipped, and so are positions at or past the end, which
    // also rules out dividing by a zero duration. The b() above still cancels any running
    // animation in either case.
    if ((this.lastPosition.get() >= position) || (duration <= position)) {
      return;
    }
    // Example: duration 10000 ms and position 2000 give from 2000 and to min(2250, 10000) = 2250,
    // animated over min(250, 8000) = 250 ms. The long cast keeps position * 10000 from overflowing
    // int for positions past about 214 seconds.
    int from = (int) ((long) position * 10000 / duration);
    int to = (int) ((long) Math.min(position + 250, duration) * 10000 / duration);
    this.animator = ObjectAnimator.ofInt(this.progressBar, "progress", from, to);
    this.animator.setDuration(Math.min(250, duration - position));
    this.animator.setInterpolator(new LinearInterpolator());
    this.animator.start();
    this.lastPosition.set(position);
  }
  
  final void b()
  {
    // Cancels the animator and detaches it from the bar so it stops writing progress; does nothing
    // when no animator exists.
    if (this.animator != null)
    {
      this.animator.cancel();
      this.animator.setTarget(null);
      this.animator = null;
      this.progressBar.clearAnimation();
    }
  }
  
  private void resetProgress()
  {
    b();
    // A zero-length animator jumps the bar to 0 through the same property path. lastPosition
    // becomes 0, so a later update at position 0 is skipped.
    this.animator = ObjectAnimator.ofInt(this.progressBar, "progress", 0, 0);
    this.animator.setDuration(0L);
    this.animator.setInterpolator(new LinearInterpolator());
    this.animator.start();
    this.lastPosition.set(0);
  }
  
  public void a()
  {
    b();
    this.progressBar = null;
    this.videoView = null;
  }
  
  public void a(int progressColor, int backgroundColor)
  {
    ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
    // A width scale of 1.0 lets the bar's level set the visible width from the start edge in
    // proportion to progress; the negative height scale leaves the height unscaled.
    ScaleDrawable progressDrawable = new ScaleDrawable(new ColorDrawable(progressColor), Gravity.START, 1.0F, -1.0F);
    // The secondary-progress layer reuses the track color, so any secondary progress looks the
    // same as the track.
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { backgroundDrawable, new ColorDrawable(backgroundColor), progressDrawable });
    layerDrawable.setId(0, android.R.id.background);
    layerDrawable.setId(1, android.R.id.secondaryProgress);
    layerDrawable.setId(2, android.R.id.progress);
    this.progressBar.setProgressDrawable(layerDrawable);
  }
  
  private gq progressSubscriber = new rf()
  {
    @Override
    public void a(re event)
    {
      // Events after b(qi) cleared videoView are ignored.
      if (sg.this.videoView != null) {
        sg.this.animateProgress(sg.this.videoView.getDuration(), sg.this.videoView.getCurrentPositionInMillis());
      }
    }
  };
  private gq pausedSubscriber = new qz()
  {
    @Override
    public void a(qy event)
    {
      // Pause only cancels: the bar stays where the animation stopped, and lastPosition is
      // unchanged.
      sg.this.b();
    }
  };
  private gq playingSubscriber = new rb()
  {
    @Override
    public void a(ra event)
    {
      if (sg.this.videoView != null) {
        sg.this.animateProgress(sg.this.videoView.getDuration(), sg.this.videoView.getCurrentPositionInMillis());
      }
    }
  };
  private gq completedSubscriber = new qt()
  {
    @Override
    public void a(qs event)
    {
      if (sg.this.videoView != null) {
        sg.this.resetProgress();
      }
    }
  };
  
  @Override
  public void a(qi videoView)
  {
    this.videoView = videoView;
    // The same four subscribers are removed again in b(qi).
    videoView.getEventBus().a(new gq[] { this.pausedSubscriber, this.playingSubscriber, this.progressSubscriber, this.completedSubscriber });
  }
  
  @Override
  public void b(qi videoView)
  {
    videoView.getEventBus().b(new gq[] { this.progressSubscriber, this.playingSubscriber, this.pausedSubscriber, this.completedSubscriber });
    this.videoView = null;
  }
}
