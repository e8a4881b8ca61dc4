package com.dalrevan.ChiKuneDoLite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
    @Test
    public void play() throws Exception
    {
      GameRun run = GameRun.start();
      System.out.println("start " + run.activity.screenWidth + "x" + run.activity.screenHeight);
      File shots = new File(System.getProperty("gamehost.shots"));
      shots.mkdirs();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("gamehost.script")))) {
        String[] s = line.trim().split("\\s+");
        if (s[0].isEmpty() || s[0].startsWith("#")) {
          continue;
        }
        String note = "";
        switch (s[0]) {
          case "tap": run.tap(Float.parseFloat(s[1]), Float.parseFloat(s[2])); break;
          case "down": run.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(s[1]), Float.parseFloat(s[2])); break;
          case "move": run.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(s[1]), Float.parseFloat(s[2])); break;
          case "up": run.touch(MotionEvent.ACTION_UP, Float.parseFloat(s[1]), Float.parseFloat(s[2])); break;
          case "back": run.back(); break;
          case "key": GameConstants.keys[Integer.parseInt(s[1])] = Byte.parseByte(s[2]); break;
          case "dialog": note = " -> " + run.dialog(s[1]); break;
          case "pause": run.controller.pause(); break;
          case "resume": run.controller.resume(); break;
          case "wait": note = run.frames(Integer.parseInt(s[1])) ? "" : " (the loop drew no frame for 3 s)"; break;
          case "shot": note = " -> " + run.shot(new File(shots, s[1] + ".png")); break;
          default: throw new IllegalArgumentException("unknown step: " + line);
        }
        run.idle(0);
        System.out.println(String.join(" ", s) + "  [frame " + GameView.frameCounter + "]" + note);
      }
    }
  }
}
