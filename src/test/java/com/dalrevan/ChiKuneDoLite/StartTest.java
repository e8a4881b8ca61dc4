package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class StartTest
{
  @Test
  public void logoThenLoadingThenTitleMenu()
  {
    GameRun run = GameRun.start();
    assertTrue("the loop draws", run.frames(5));
    assertEquals("logo and loading", 5, run.get("comboPhase"));
    assertTrue("title menu", run.until(() -> run.get("comboPhase") == 10 && run.get("countdown2") == 20, 400));
    assertNotNull("act.bin, misc.dat and ai.dat are loaded", GameConstants.map);
  }
}
