package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.game.engine.GameGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class Mode2Test
{
  /** Ends the running round on the clock with the given health; a round takes ~1000 frames. */
  static void timeUp(GameRun run, int player, int opponent)
  {
    synchronized (run.game) {
      run.game.fight.player.health = (short) player;
      run.game.fight.opponent.health = (short) opponent;
      run.game.roundClock[1] = 0;
    }
  }

  @Test
  public void singleRoundLadderCarriesHealthAndEndsOnOneLoss()
  {
    GameRun run = GameRun.start();
    assertTrue("title menu", run.title());
    run.tap(700, 230);
    assertTrue("Mode 2 skips the prologue", run.until(() -> run.get("gamePhase") == 30, 40));
    assertEquals(1, run.get("playMode"));
    run.tap(333, 180);
    run.frames(10);
    run.tap(700, 440);
    assertTrue("STAGE 1 banner", run.until(() -> run.get("gamePhase") == 18 && run.get("roundStartStep") == 16, 300));
    assertEquals(0, run.get("stageIndex"));
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 200));

    // One round won is the stage: the next stage starts with the health left plus the rank's
    // refill (rank D on a time-up: a quarter of 100).
    timeUp(run, 40, 10);
    assertTrue("round over", run.until(() -> run.get("gamePhase") == 200, 40));
    int left = run.game.fight.player.health;
    assertTrue("STAGE 2 banner", run.until(() -> run.get("gamePhase") == 18 && run.get("roundStartStep") == 16, 600));
    assertEquals(1, run.get("stageIndex"));
    assertEquals("health carried over and refilled", Math.min(100, left + 25), run.game.fight.player.health);

    // One round lost ends the run: game over, then the title.
    assertTrue(run.until(() -> run.get("gamePhase") == 20, 200));
    timeUp(run, 10, 40);
    assertTrue("game over", run.until(() -> run.get("gamePhase") == 1000, 400));
    assertTrue("back to the title", run.until(() -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20, 400));
    run.frames(20);
    assertTrue("the title is drawn, not left black", Color.red(GameGraphics.mp_bmp.getPixel(375, 78)) > 100);
  }
}
