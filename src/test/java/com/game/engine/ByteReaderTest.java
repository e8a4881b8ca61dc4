/*
 * Drives ByteReader's touch handling and file helpers directly. Each touch test adds TouchRegions,
 * feeds touches through onTouch and calls update once per simulated frame, then reads the tapped,
 * pressed and released flags. The storage test saves and loads bytes, reads assets and decodes
 * little-endian numbers. In these touches the last argument 1 puts a finger down and 2 lifts it,
 * as the asserts show.
 */
package com.game.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ByteReaderTest
{
  /**
   * JUnit makes a new test object for each test, so every test gets its own reader, set up again
   * in setUp.
   */
  ByteReader input = new ByteReader();

  @Before
  public void setUp()
  {
    input.init(RuntimeEnvironment.getApplication());
    ByteReader.setViewport(0, 0, 480, 320);
  }

  TouchRegion region(int flags, int id, int x, int y, int w, int h)
  {
    TouchRegion r = new TouchRegion();
    r.flags = flags;
    r.id = id;
    r.x = x;
    r.y = y;
    r.width = w;
    r.height = h;
    return r;
  }

  @Test
  public void aTouchTapsHoldsAndReleasesItsRegionFrameByFrame()
  {
    input.addRegion(region(Integer.MIN_VALUE, 12, 100, 100, 50, 50));
    input.onTouch(0, 120, 120, 0, 1);
    input.update();
    assertTrue(input.isTapped(12) && input.isPressed(12));
    // Tapped holds only for the first update after the finger lands; pressed lasts until the
    // finger lifts.
    input.update();
    assertTrue(input.isPressed(12));
    assertFalse(input.isTapped(12));
    input.onTouch(0, 120, 120, 0, 2);
    input.update();
    assertTrue(input.isReleased(12));
    assertFalse(input.isPressed(12));
    // A finger still down when the regions are reset presses nothing until it is lifted.
    input.onTouch(0, 120, 120, 0, 1);
    input.reset();
    input.update();
    assertFalse(input.isPressed(12));
    // Outside every region: the view is touched, but no key is.
    input.onTouch(0, 120, 120, 0, 2);
    // Pointer 0 was lifted on the line above, so only pointer 1, at 10, 10, is down.
    input.onTouch(1, 10, 10, 0, 1);
    input.update();
    assertTrue(input.anyPressed());
    assertFalse(input.isPressed(12));
  }

  @Test
  public void theJoypadReportsItsDirectionAsArrowKeys()
  {
    // A centred joypad region: x, y is the middle and width, height are half sizes.
    input.addRegion(region(0x81100000, 0, 74, 247, 70, 70));
    // The touch is 60 pixels right of the centre, inside the 70 half width. 22 is Android's D-pad
    // right key code, and 21, 19 and 20 are left, up and down.
    input.onTouch(0, 134, 247, 0, 1);
    input.update();
    assertTrue(input.isPressed(22));
    assertFalse(input.isPressed(21) || input.isPressed(19) || input.isPressed(20));
    assertEquals(3, input.zones[0].id);
  }

  @Test
  public void storageAndAssets() throws Exception
  {
    byte[] data = {9, 9, 9};
    assertFalse("nothing saved yet", ByteReader.load("cfg", data, 3));
    assertArrayEquals(new byte[] {9, 9, 9}, data);
    ByteReader.writeFile("cfg", new byte[] {1, 2, 3}, 3);
    assertTrue(ByteReader.load("cfg", data, 3));
    assertArrayEquals(new byte[] {1, 2, 3}, data);
    assertNotNull("one leading '/' is dropped", input.readAsset("/misc.dat"));
    assertNull(input.readAsset("no-such-file.bin"));
    byte[] le = {0x34, 0x12, 0x78, 0x56};
    assertEquals(0x1234, ByteReader.readShort(le, 0));
    assertEquals(0x56781234, ByteReader.readInt(le, 0));
  }
}
