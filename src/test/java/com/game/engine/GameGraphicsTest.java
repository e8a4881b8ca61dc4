/*
 * Checks that GameGraphics.mp_getCanvas returns null rather than throwing when the holder's
 * lockCanvas throws after a frame has been drawn with mp_draw.
 */
package com.game.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameGraphicsTest
{
  @Test
  public void aFailedLockAfterAPostedFrameGivesNoCanvas()
  {
    GameGraphics graphics = new GameGraphics();
    graphics.setup(480, 320);
    graphics.resetLayout();
    Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
    // An array, so the anonymous holder sees the later change.
    boolean[] destroyed = {false};
    // Locks onto a 480 by 320 bitmap matching the setup size until destroyed is set, then throws
    // IllegalStateException.
    ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
      @Override
      public Canvas lockCanvas(Rect dirty)
      {
        if (destroyed[0]) {
          throw new IllegalStateException("surface destroyed");
        }
        return new Canvas(screen);
      }
    };
    assertNotNull(graphics.mp_getCanvas(holder));
    graphics.mp_draw();
    destroyed[0] = true;
    assertNull(graphics.mp_getCanvas(holder));
  }
}
