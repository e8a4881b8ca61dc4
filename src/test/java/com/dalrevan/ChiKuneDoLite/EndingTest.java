/*
 * Clears story mode on difficulties 2, 3 and 4 in turn, winning each last match on the clock. Each
 * ending's three-line message must scroll up, scroll faster while held and show yellow text. The
 * game must then return to character select with more difficulties unlocked and saved in cfg. The
 * clears must also add to levelCounts, which must be read back from game_save.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class EndingTest
{
  GameRun run;

  @Test
  public void clearsUnlockDifficultiesThenCountForTheFighter()
  {
    run = GameRun.start();
    GameView game = run.game;
    assertTrue("title menu", run.title());
    assertTrue("character select", run.storyToSelect());
    run.touch(0, 720, 64); // difficulty 1 -> 2
    run.touch(1, 720, 64);
    byte[] cfg = new byte[8];
    for (int level = 2; level <= 4; level++) {
      int cleared = level;
      // After each clear the game selects the next difficulty by itself, so the pass for level 3
      // waits for difficultyLevel 3 without any touch.
      assertTrue(run.until(() -> game.difficultyLevel == cleared && game.selectStep == 10, 10));
      run.tap(700, 440); // OK
      // The last opponent of the ladder is reached by play only after three matches.
      assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 300));
      // Setting opponentNumber to 4 makes this the ladder's last match, so winning it leads to the
      // ending (phase 9999).
      game.opponentNumber = 4;
      winRound();
      winRound();
      assertTrue("ending", run.until(() -> run.get("gamePhase") == 9999, 300));
      assertTrue("message 2 scrolls", run.until(() -> game.endingStep == 0, 400));
      assertEquals(3, game.lineCount);
      int top = game.textScrollY;
      run.frames(10);
      assertTrue("scrolling", game.textScrollY < top - 5);
      run.touch(0, 400, 240); // holding scrolls fast
      run.frames(12);
      assertTrue("the text shows", textPixels() > 20);
      assertTrue("to its end", run.until(() -> game.endingStep != 0, 100));
      run.touch(1, 400, 240);
      assertTrue("the text scrolled out", game.textScrollY < -320);
      assertTrue("back to character select", run.until(() -> run.get("gamePhase") == 30 && game.selectStep == 10, 200));
      // Each clear unlocks two levels past the one cleared, capped at 5: clearing 2 gives 4, and
      // clearing 3 or 4 gives 5.
      assertEquals("unlocked difficulties", Math.min(level + 2, 5), game.unlockedLevels);
      // The save may land a few frames later, so cfg is polled. Byte 5 holds the unlocked count
      // and byte 4 the difficulty.
      assertTrue("settings saved", run.until(() -> ByteReader.load("cfg", cfg, 8) && cfg[5] == game.unlockedLevels, 10));
      assertEquals(game.difficultyLevel, cfg[4]);
    }
    assertEquals("a clear on the top difficulty counts for fighter 1", 1, game.levelCounts[0]);
    // A restart reads game_save, as SaveLoadThread does at boot.
    game.levelCounts[0] = 0;
    // run() is called directly, so game_save is read on the test thread before the next assertion.
    new SaveLoadThread(game).run();
    assertEquals("its medal on the select screen", 1, game.levelCounts[0]);
  }

  /** Pixels in the yellow of the ending text, on its black background. */
  int textPixels()
  {
    synchronized (run.game) {
      Bitmap screen = GameGraphics.mp_bmp;
      int n = 0;
      for (int y = 0; y < screen.getHeight(); y += 2) {
        for (int x = 0; x < screen.getWidth(); x += 2) {
          int c = screen.getPixel(x, y);
          n += Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 100 ? 1 : 0;
        }
      }
      return n;
    }
  }

  /** Beating the AI by play takes minutes: the round clock is run out while the player leads. */
  void winRound()
  {
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 300));
    run.game.fight.opponent.health = 50;
    run.game.roundClock[1] = 0;
    assertTrue("time up", run.until(() -> run.get("gamePhase") == 200, 40));
  }
}
