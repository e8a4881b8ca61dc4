package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActionDecoderTest
{
  @Test
  public void aChildKeepsTheOriginThatCommand15GivesIt()
  {
    // Three actions. Action 1, frame 0 (at 12): command 15 makes a child playing action 2 at the
    // halved origin 5, 7, then waits. Action 2, frame 0 (at 20): waits.
    ActionDecoder.script = new byte[] {3, 0, 0, 0, 0, 0, 2, 0, 4, 0, 10, 0,
        15, 0, 2, 0, 5, 7, 127, 0, 127, 0};
    ActState parent = new ActState();
    parent.action = 1;
    new ActionDecoder().execute(parent, null);
    assertEquals(2, parent.child.action);
    assertEquals(10, parent.child.originX);
    assertEquals(14, parent.child.originY);
  }
}
