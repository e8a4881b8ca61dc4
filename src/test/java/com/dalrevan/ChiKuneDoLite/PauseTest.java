/*
 * Walks through the in-fight pause menu: it opens, pages the how-to-play help forward and back,
 * visits options and leaves them with Back, resumes, then quits to the title. The round clock is
 * compared across these visits to show the fight does not run while paused.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.game.engine.GameGraphics;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class PauseTest
{
  /** Taps once the frame that opened the screen is over, then waits for the result. */
  static boolean tap(GameRun run, int x, int y, BooleanSupplier then)
  {
    run.frames(1);
    run.tap(x, y);
    // Allows ten frames for the result and returns false if the screen never gets there.
    return run.until(then, 10);
  }

  @Test
  public void pauseMenuHelpPagesOptionsResumeAndQuit()
  {
    GameRun run = GameRun.start();
    assertTrue("title menu", run.title());
    run.tap(700, 230);
    assertTrue(run.until(() -> run.get("gamePhase") == 30 && run.get("selectStep") == 10, 60));
    run.tap(700, 440);
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 400));

    // menuScreen 20 alone also matches the title menu; menuOpen marks the in-fight pause.
    BooleanSupplier paused = () -> run.game.menuOpen && run.get("menuScreen") == 20;
    assertTrue("pause menu", tap(run, 715, 133, paused));
    int clock = run.game.roundClock[1];
    assertTrue("how to play", tap(run, 120, 222, () -> run.get("menuScreen") == 50));
    // cursorSlot tracks the help page: 1 after next, 0 after previous.
    assertTrue("next page", tap(run, 750, 360, () -> run.get("cursorSlot") == 1));
    assertTrue("previous page", tap(run, 750, 120, () -> run.get("cursorSlot") == 0));
    assertTrue("back to the pause menu", tap(run, 750, 440, paused));
    assertTrue("options", tap(run, 120, 322, () -> run.get("menuScreen") == 75));
    run.back();
    assertTrue("Back leaves the options", run.until(paused, 10));
    assertEquals("the fight stands still while paused", clock, run.game.roundClock[1]);

    assertTrue("resume", tap(run, 120, 122, () -> !run.game.menuOpen));
    assertTrue("the fight controls are back", run.game.controlsVisible);
    assertEquals(20, run.get("gamePhase"));

    assertTrue("paused again", tap(run, 715, 133, paused));
    // Quit is tapped directly because reaching the title may take more than the helper's 10
    // frames.
    run.tap(120, 422);
    assertTrue("quit to the title", run.until(() -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20, 60));
    run.frames(20);
    // A red level above 100 at (375, 78) shows the title image was drawn.
    assertTrue("the title is drawn, not left black", Color.red(GameGraphics.mp_bmp.getPixel(375, 78)) > 100);
  }
}
