package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class SelectTest
{
  @Test
  public void slotsDifficultyHelpVideoPromptAndOk()
  {
    GameRun run = GameRun.start();
    GameView game = run.game;
    assertTrue("title menu", run.title());
    assertTrue("character select", run.storyToSelect());
    run.tap(353, 360); // "?"
    assertTrue("a random fighter", run.until(() -> game.cardIndex[0] == 8, 5));
    assertTrue(game.cardValues[0] >= 1 && game.cardValues[0] <= 8);
    run.tap(580, 170); // third slot
    assertTrue("fighter 3", run.until(() -> game.cardValues[0] == 3, 5));
    // The difficulty button cycles through the unlocked difficulties (3 on a first run).
    assertEquals(3, game.unlockedLevels);
    int[] levels = new int[3];
    for (int i = 0; i < 3; i++) {
      int before = game.difficultyLevel;
      // A held button steps on every frame: a touch shorter than a frame steps once.
      run.touch(0, 720, 64);
      run.touch(1, 720, 64);
      assertTrue(run.until(() -> game.difficultyLevel != before, 5));
      levels[i] = game.difficultyLevel;
    }
    assertEquals("1 -> 2 -> 0 -> 1", "[2, 0, 1]", java.util.Arrays.toString(levels));
    run.tap(510, 440); // help
    assertTrue("move list of fighter 3", run.until(() -> game.selectStep == 50, 5));
    assertEquals(2, run.get("bonusIndex"));
    run.frames(2);
    run.tap(100, 440); // close
    assertTrue("closed", run.until(() -> game.selectStep == 10, 10));
    // Nothing in the game locks a fighter (no code sets step 40): the prompt is opened here to
    // follow the path of a video that has not loaded.
    game.selectStep = 40;
    run.frames(2);
    run.tap(700, 440); // watch
    assertTrue("playback failed", run.until(() -> game.selectStep == 45, 30));
    assertTrue("back to the slots", run.until(() -> game.selectStep == 10, 40));
    run.tap(700, 440); // OK
    assertTrue("VS screen", run.until(() -> run.get("gamePhase") == 40, 60));
    assertEquals(3, game.characterIds[0]);
  }
}
