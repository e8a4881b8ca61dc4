/*
 * Builds a reader, painter and sprite cache without an activity and draws one image and one sprite
 * in four tints. Three tints fill slots 0 to 2, and the fourth replaces slot 2.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.engine.GameImage;
import com.engine.Language;
import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteCacheTest
{
  @Test
  public void threeTintsAreCachedAndAFourthReplacesTheLast()
  {
    ByteReader reader = new ByteReader();
    reader.init(RuntimeEnvironment.getApplication());
    GameGraphics painter = new GameGraphics();
    painter.setup(480, 320);
    painter.resetLayout();
    SpriteCache cache = new SpriteCache();
    cache.init(reader, painter, new Language());
    for (int tint = 1; tint <= 4; tint++) {
      // The values are 10, 20, 30 and 40; the fourth, 40, must end up in slot 2.
      SpriteCache.setTint(tint * 10, 0, 0);
      // image 15 (the dialog frame) and sprite 1, each drawn in this tint
      cache.drawImageRegion(15, 0, 24, 24, 0, 0, 0, 1);
      cache.drawSpriteFrame(1, 0, 100, 100, 0, 1, 0);
      // Redrawing in tint 30 must hand back the same GameImage instead of building a new one.
      if (tint == 3) {
        GameImage third = SpriteCache.slotCache[15].images[2];
        cache.drawImageRegion(15, 0, 24, 24, 0, 0, 0, 1);
        assertSame("the third tint is drawn from the cache", third, SpriteCache.slotCache[15].images[2]);
      }
    }
    // 40 replaced 30 in slot 2, both for the image and for sprite 1's variant.
    assertEquals(40, SpriteCache.slotCache[15].reds[2]);
    assertEquals(40, SpriteCache.spriteCacheVariants[2][1].tintRed);
  }
}
