/*
 * Checks that render gets past "%X", a percent sign before an unknown letter, and sets the
 * text-ended flag bit 0x10000000.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogSceneTest
{
  @Test
  public void aPercentSignBeforeAnUnknownLetterIsSkipped() throws Exception
  {
    DialogScene scene = new DialogScene();
    scene.text = "%X";
    // On a daemon thread, a render that never returns cannot keep the JVM running, and join's
    // five-second limit turns it into a failure.
    Thread render = new Thread(scene::render);
    render.setDaemon(true);
    render.start();
    render.join(5000);
    assertFalse("render returns", render.isAlive());
    assertTrue("the text has ended", (scene.flags & 268435456) != 0);
  }
}
