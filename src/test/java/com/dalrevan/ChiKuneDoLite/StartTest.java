/*
 * Boots the game through GameRun and checks start-up in order: a landscape, full-screen window and
 * frames being drawn; phase 5 with a reddish pixel in GameGraphics.mp_bmp; the start-up music; and
 * then the title menu, with character data and settings loaded and the title music playing.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.WindowManager;

import com.game.engine.GameGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * At mdpi one dp is one pixel, so these qualifiers give an 800 by 480 landscape screen, and native
 * graphics mode makes the drawn bitmaps hold real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class StartTest
{
  @Test
  public void logoThenLoadingThenTitleMenu() throws Exception
  {
    GameRun run = GameRun.start();
    assertEquals("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, run.activity.getRequestedOrientation());
    assertTrue("full screen", (run.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertTrue("the loop draws", run.frames(5));
    assertEquals("logo and loading", 5, run.get("gamePhase"));
    // The check is polled, so the pixel may take several frames to appear, but it must appear
    // while the phase is still 5.
    assertTrue("the logo is drawn into the back buffer", run.until(() -> {
      int c = GameGraphics.mp_bmp.getPixel(130, 130);
      return run.get("gamePhase") == 5 && Color.red(c) > 100 && Color.green(c) < 60;
    }, 60));
    assertTrue("start-up music", run.until(() -> GameRun.music(15), 20));
    assertTrue("title menu", run.title());
    assertNotNull("act.bin, misc.dat and ai.dat are loaded", GameConstants.characters);
    assertTrue("the settings are loaded", run.game.configLoaded);
    assertTrue("title music", run.until(() -> GameRun.music(0), 40));
  }

}
