/*
 * Checks the se button and the sg bar on a qi. The test expects a click to start the video and a
 * second click to pause it. The bar's progress 250 ms after a seek must match a fixed value, for
 * both a 20000 ms and a 300000 ms video. An sk fade must end fully opaque and visible, and an sj
 * change reversed at once must report REVERSE_ANIMATED with the height unchanged.
 */
package com.facebook.ads.internal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VideoControlsTest
{
  Activity activity;
  qi video;
  se button;
  sg bar;

  /** A video of the given length holding the play button and the bar, started by a click. */
  void play(int duration)
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    video = new qi(activity, duration);
    button = new se(activity);
    bar = new sg(activity);
    video.addView(button);
    video.addView(bar);
    button.a(video);
    bar.a(video);
    activity.setContentView(video);
    button.performClick();
  }

  @Test
  public void buttonPlaysAndPausesAndBarAndFadeFollow()
  {
    play(20000);
    assertEquals(qi.a.STARTED, video.getState());
    video.seekTo(5000);
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals(2625, bar.progressBar.getProgress());
    button.performClick();
    assertEquals(qi.a.PAUSED, video.getState());
    View panel = new View(activity);
    sk fade = new sk(panel, 300, true);
    fade.a(true, false);
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
    assertEquals(1.0f, panel.getAlpha(), 0f);
    assertEquals(View.VISIBLE, panel.getVisibility());
  }

  @Test
  public void aLongVideosBarAndACancelledExpand()
  {
    play(300000);
    video.seekTo(250000);
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    assertEquals(8341, bar.progressBar.getProgress());
    View panel = new View(activity);
    // A new View has no layout params, and the test reads their height, so they are set before sj
    // is built.
    panel.setLayoutParams(new ViewGroup.LayoutParams(100, 10));
    sj height = new sj(panel, 300, 100, 10);
    height.a(true, false);
    // No looper time passes between the two calls, so the height is still 10.
    height.a();
    assertEquals(sh.a.REVERSE_ANIMATED, height.b());
    assertEquals(10, panel.getLayoutParams().height);
  }
}
