/*
 * Checks the options screen from start to finish. OK saves music, language and difficulty to cfg,
 * and Cancel undoes the changes made since opening. ConfigLoadThread then restores the saved
 * values over reset defaults. Each visit goes through open, which waits until the screen's buttons
 * exist.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.engine.Language;
import com.game.engine.ByteReader;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class OptionsTest
{
  GameRun run;
  /**
   * The supplier reads run only when called, so it can be built before the test assigns run.
   */
  BooleanSupplier title = () -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20;

  @Test
  public void settingsAreSavedAndReadBack()
  {
    run = GameRun.start();
    assertTrue("title menu with music", run.until(() -> title.getAsBoolean() && GameRun.music(0), 400));
    // Kept so that a later identity check can show a language change reloads the page.
    byte[] page = SpriteCache.imagePages[2];
    open();
    run.tap(548, 157); // music off
    assertTrue("music stops", run.until(() -> !run.game.musicEnabled && !GameRun.music(-1), 5));
    run.tap(407, 345); // Chinese
    run.tap(690, 253); // Hard
    assertTrue(run.until(() -> Language.current == 1 && run.game.difficultyLevel == 2, 5));
    run.tap(110, 438); // OK
    assertTrue("title", run.until(title, 60));
    byte[] again = SpriteCache.imagePages[2];
    assertTrue("the image pages are read again, in Chinese", again != null && again != page);
    byte[] cfg = new byte[8];
    // The save may land a frame later, so cfg is polled; bytes 0, 2 and 4 hold music, language and
    // difficulty.
    assertTrue("cfg saved", run.until(() -> ByteReader.load("cfg", cfg, 8) && cfg[0] == 0, 5));
    assertArrayEquals("music off, Chinese, Hard", new byte[] {0, 1, 2}, new byte[] {cfg[0], cfg[2], cfg[4]});
    open();
    run.tap(407, 157); // music on
    assertTrue("music plays", run.until(() -> GameRun.music(-1), 10));
    run.tap(548, 345); // English
    assertTrue(run.until(() -> Language.current == 0, 5));
    run.tap(667, 438); // Cancel
    assertTrue("title", run.until(title, 60));
    // Cancel reverts to the state at opening (music off and Chinese), not to the defaults.
    assertFalse("Cancel: music off again", run.game.musicEnabled || GameRun.music(-1));
    assertEquals("Cancel: still Chinese", 1, Language.current);
    // A restart starts with the defaults, then ConfigLoadThread reads cfg.
    run.game.musicEnabled = true;
    run.game.difficultyLevel = 1;
    GameView.language.setMode(0);
    GameView.sound.setMusicEnabled(true);
    // Calls run() on this thread instead of start(), so the read is done before the check.
    new ConfigLoadThread(run.game).run();
    assertTrue("read back", !run.game.musicEnabled && Language.current == 1 && run.game.difficultyLevel == 2);
    open();
    // Back closes the options like Cancel, and the title must then keep the saved music off.
    run.back();
    assertTrue("title", run.until(title, 60));
    run.frames(10);
    assertFalse("a saved music off holds", GameRun.music(-1));
  }

  void open()
  {
    run.tap(700, 318);
    assertTrue("options", run.until(() -> run.get("menuScreen") == 75 && run.get("optionsState") == 10, 20));
    // The buttons are registered on the frame that sets optionsState: touch after it.
    run.frames(2);
  }
}
