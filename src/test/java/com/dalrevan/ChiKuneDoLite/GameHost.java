package com.dalrevan.ChiKuneDoLite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.game.engine.GameGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game under Robolectric, the way the system would, and plays a script of input:
 * mvn -q test-compile exec:exec -Dargs="script.txt shot-folder". Robolectric runs only under JUnit,
 * so main runs the nested class Play through JUnitCore. The name matches no surefire pattern.
 */
public class GameHost
{
  public static void main(String[] args)
  {
    if (args.length < 2) {
      System.err.println("usage: GameHost <script> <shot-folder>");
      System.exit(2);
    }
    // Play is loaded by Robolectric's class loader, so the arguments travel as properties.
    System.setProperty("gamehost.script", args[0]);
    System.setProperty("gamehost.shots", args[1]);
    Result result = JUnitCore.runClasses(Play.class);
    result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
    // The game loop thread never ends by itself.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The display: Robolectric's surface holder locks no canvas, this one locks a screen bitmap. */
  @Implements(SurfaceView.class)
  public static class Screen extends ShadowSurfaceView
  {
    final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
      return holder;
    }
  }

  public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder
  {
    Bitmap screen;

    @Override
    public Canvas lockCanvas()
    {
      return screen == null ? null : new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty)
    {
      return lockCanvas();
    }
  }

  @RunWith(RobolectricTestRunner.class)
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
  public static class Play
  {
    ActivityController<ChiKuneDo> controller;
    ChiKuneDo activity;
    SurfaceView view;
    long downTime;

    @Test
    public void play() throws Exception
    {
      controller = Robolectric.buildActivity(ChiKuneDo.class).setup();
      activity = controller.get();
      ViewGroup layout = activity.gameLayout;
      for (int i = 0; i < layout.getChildCount(); i++) {
        if (layout.getChildAt(i) instanceof SurfaceView) {
          view = (SurfaceView) layout.getChildAt(i);
        }
      }
      // The surface is created and sized like the window's: the callbacks start the game loop.
      int w = activity.screenWidth, h = activity.screenHeight;
      Holder holder = ((Screen) Shadow.extract(view)).holder;
      holder.screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
        callback.surfaceCreated(holder);
      }
      holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
      System.out.println("start " + w + "x" + h);
      File shots = new File(System.getProperty("gamehost.shots"));
      shots.mkdirs();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("gamehost.script")))) {
        String[] s = line.trim().split("\\s+");
        if (s[0].isEmpty() || s[0].startsWith("#")) {
          continue;
        }
        String note = "";
        switch (s[0]) {
          case "tap": touch(MotionEvent.ACTION_DOWN, s); waitFrames(2); touch(MotionEvent.ACTION_UP, s); break;
          case "down": touch(MotionEvent.ACTION_DOWN, s); break;
          case "move": touch(MotionEvent.ACTION_MOVE, s); break;
          case "up": touch(MotionEvent.ACTION_UP, s); break;
          case "back":
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            break;
          case "pause": controller.pause(); break;
          case "resume": controller.resume(); break;
          case "wait": note = waitFrames(Integer.parseInt(s[1])) ? "" : " (the loop drew no frame for 3 s)"; break;
          case "shot": note = " -> " + shot(new File(shots, s[1] + ".png")); break;
          default: throw new IllegalArgumentException("unknown step: " + line);
        }
        idle(0);
        System.out.println(String.join(" ", s) + "  [frame " + GameView.frameCounter + "]" + note);
      }
    }

    void touch(int action, String[] s)
    {
      long now = SystemClock.uptimeMillis();
      if (action == MotionEvent.ACTION_DOWN) {
        downTime = now;
      }
      MotionEvent event = MotionEvent.obtain(downTime, now, action, Float.parseFloat(s[1]), Float.parseFloat(s[2]), 0);
      activity.dispatchTouchEvent(event);
      event.recycle();
    }

    /** Runs the main looper until the game loop has drawn n frames, or has drawn none for 3 s. */
    boolean waitFrames(int n) throws InterruptedException
    {
      int last = GameView.frameCounter, left = n, still = 0;
      while (left > 0 && still < 3000) {
        idle(10);
        int now = GameView.frameCounter;
        still = now == last ? still + 10 : 0;
        left -= now - last;
        last = now;
      }
      return left <= 0;
    }

    /** Runs what is posted to the main looper; the clock moves on about as fast as real time. */
    void idle(int ms) throws InterruptedException
    {
      Thread.sleep(ms);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Saves GameGraphics' back buffer; the lock on the view keeps a frame from being half drawn. */
    String shot(File file) throws Exception
    {
      synchronized (view) {
        if (GameGraphics.mp_bmp == null) {
          return "no back buffer yet";
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
          GameGraphics.mp_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
      }
      return file.getPath();
    }
  }
}
