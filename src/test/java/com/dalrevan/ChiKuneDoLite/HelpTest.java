package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class HelpTest
{
  @Test
  public void helpPageAndBackToTheTitle()
  {
    GameRun run = GameRun.start();
    BooleanSupplier title = () -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20;
    BooleanSupplier help = () -> run.get("menuScreen") == 90 && run.get("helpStep") == 10;
    assertTrue("title menu", run.until(title, 400));
    // Help is the fourth item of the title menu.
    run.tap(700, 418);
    assertTrue("help page", run.until(help, 20));
    // After a short wait its back button, bottom right, zooms and returns to the title.
    run.frames(4);
    run.tap(682, 457);
    assertTrue("back button pressed", run.until(() -> run.get("helpStep") == 11, 5));
    assertTrue("back to the title", run.until(title, 40));
    run.tap(700, 418);
    assertTrue("help page again", run.until(help, 20));
    // The Back key returns to the title too, without the exit dialog.
    run.back();
    assertTrue("back to the title", run.until(title, 40));
    assertTrue("still running", run.game.state == 2 && run.get("idleTimer") == 0);
  }
}
