package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class TitleMenuTest
{
  GameRun run;

  @Test
  public void eachItemOpensItsScreen()
  {
    run = GameRun.start();
    BooleanSupplier title = () -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20;
    assertTrue("title menu", run.until(title, 400));
    // The items sit in a column on the right: Story, Mode 2, Options, Help.
    choose(2, 75);
    run.back();
    assertTrue("back to the title", run.until(title, 40));
    choose(3, 90);
    run.back();
    assertTrue("back to the title", run.until(title, 40));
    choose(1, 81);
    assertEquals("Mode 2", 1, run.get("playMode"));
    assertTrue("Mode 2 skips the prologue: character select", run.until(() -> run.get("gamePhase") == 30, 60));
    // From a fight, the pause menu's Quit leads back to the title. (A screen registers its
    // buttons on the frame it opens: touch after it.)
    run.frames(2);
    run.tap(333, 142);
    run.frames(10);
    run.tap(700, 440);
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 300));
    run.tap(715, 133);
    assertTrue("pause menu", run.until(() -> run.get("menuScreen") == 20, 20) && run.frames(2));
    run.tap(283, 422);
    assertTrue("back to the title", run.until(title, 80));
    choose(0, 81);
    assertEquals("Story", 0, run.get("playMode"));
    assertTrue("Story's prologue", run.until(() -> run.get("gamePhase") == 400, 40));
    run.frames(5);
    assertTrue("the prologue text runs", run.get("introState") > 0 && run.get("introState") < 100);
  }

  float zoom()
  {
    try {
      Field zoom = GameView.class.getDeclaredField("zoomScale");
      zoom.setAccessible(true);
      return zoom.getFloat(run.game);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Taps item i: it is highlighted and zooms, then menu state `next` opens. */
  void choose(int i, int next)
  {
    run.tap(700, 118 + 100 * i);
    assertTrue("highlighted and zooming", run.until(() -> run.get("cursorIndex") == i && run.get("menuScreen") == 20
        && zoom() > 1.0f, 3));
    assertTrue("item " + i + " opens menu state " + next, run.until(() -> run.get("menuScreen") == next, 10));
  }
}
