/*
 * Runs the nested Run test through JUnitCore from main and prints what happens instead of
 * asserting. Run builds a qi of 20000 ms whose two a overloads record which one was called before
 * doing their usual work. It lays the se and sg views on the video and passes the video to each.
 * It then clicks and seeks through the qi's states, printing the state, the icon and the bar's
 * progress before and after 250 ms of main-looper time. Last, it drives si, sj and sk on a plain
 * panel forward and back.
 */
package com.facebook.ads.internal;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Example caller of the video controls se..sk on the stand-in video qi, run under Robolectric: it
 * prints what the button se, the bar sg and the transitions si, sj and sk do.
 */
public class VideoControlsExample
{
  public static void main(String[] args)
  {
    // The Robolectric runner supplies the Android classes the test uses; the exit status is 0 only
    // when the test passes.
    Result result = JUnitCore.runClasses(Run.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
  
  @RunWith(RobolectricTestRunner.class)
  @Config(sdk = 35)
  public static class Run
  {
    private qi video;
    private se button;
    private sg bar;
    /**
     * Holds the last overridden a call; click resets it, so a click that reaches neither override
     * prints "no call".
     */
    private String call = "no call";
    
    @Test
    public void run()
    {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      // Each override delegates to super, so the qi's state change and its event still happen.
      this.video = new qi(activity, 20000)
      {
        @Override
        public void a(qn reason)
        {
          Run.this.call = "video.a(" + reason + ")";
          super.a(reason);
        }
        
        @Override
        public void a(boolean byUser)
        {
          Run.this.call = "video.a(" + byUser + ")";
          super.a(byUser);
        }
      };
      this.button = new se(activity);
      this.bar = new sg(activity);
      this.video.addView(this.button);
      this.video.addView(this.bar);
      this.button.a(this.video);
      this.bar.a(this.video);
      final View panel = new View(activity);
      // The panel si, sj and sk run on; it is full width and starts 0 pixels high.
      this.video.addView(panel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
      activity.setContentView(this.video);
      
      System.out.println("video of 20000 ms, " + this.video.getState() + ": icon " + icon());
      click();
      this.video.seekTo(5000);
      show("progress event at 5000 ms");
      click();
      click();
      // 20000 equals the duration, so the qi's seekTo publishes re, sets PLAYBACK_COMPLETED and
      // publishes qs; if the next click calls a(qn), the position goes back to 0.
      this.video.seekTo(20000);
      show("completed event at 20000 ms");
      click();
      
      final Drawable hidden = new ColorDrawable(Color.TRANSPARENT);
      final Drawable shown = new ColorDrawable(0xff3366cc);
      transition("si background", new si(panel, 300, hidden, shown), () -> panel.getBackground() == shown ? "shown" : panel.getBackground() == hidden ? "hidden" : "cross-fading");
      transition("sj height", new sj(panel, 300, 120, 0), () -> "height " + panel.getLayoutParams().height + (panel.getVisibility() == View.VISIBLE ? " visible" : " gone"));
      transition("sk alpha", new sk(panel, 300, true), () -> "alpha " + panel.getAlpha() + (panel.getVisibility() == View.VISIBLE ? " visible" : " gone"));
    }
    
    private void click()
    {
      // Taken before the click, since the click may change the state.
      String state = this.video.getState().toString();
      this.call = "no call";
      this.button.performClick();
      show("click in " + state + ": " + this.call);
    }
    
    // Prints the video's state, the button's icon and the bar's progress now and 250 ms later.
    private void show(String label)
    {
      int progress = this.bar.progressBar.getProgress();
      // Advances Robolectric's clock by 250 ms and runs any main-looper work due by then, so the
      // two progress values show any change in that time.
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      System.out.println(label + " -> " + this.video.getState() + ", icon " + icon() + ", bar " + progress + ".." + this.bar.progressBar.getProgress());
    }
    
    // sf paints the play triangle as one path and the pause icon as two bars.
    private String icon()
    {
      // A one-element array lets the anonymous Canvas change the count.
      final int[] paths = { 0 };
      this.button.icon.onDraw(new Canvas()
      {
        @Override
        public void drawPath(Path path, Paint paint)
        {
          paths[0]++;
        }
      });
      return paths[0] == 1 ? "play" : paths[0] == 2 ? "pause" : paths[0] + " paths";
    }
    
    // Jumps to hidden, then runs the transition forward and back, 300 ms each.
    private void transition(String name, sh transition, Supplier<String> look)
    {
      transition.a(false, true);
      System.out.println(name + " start: " + transition.b() + ", " + look.get());
      for (boolean reverse : new boolean[] { false, true }) {
        transition.a(true, reverse);
        String during = transition.b() + ", " + look.get();
        // 310 ms is 10 ms past the 300 given to each constructor.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(310));
        System.out.println(name + (reverse ? " back: " : " forward: ") + during + " -> " + transition.b() + ", " + look.get());
      }
    }
  }
}
