/*
 * Starts training mode by overriding a loaded setting and picks a card for each side in turn. In
 * the fight it checks three things over 40 frames: the player's lowered health climbs, energy
 * returns to maxEnergy, and the round clock does not move.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class TrainingTest
{
  @Test
  public void bothFightersPickedHealthAndEnergyRefillClockStill()
  {
    GameRun run = GameRun.start();
    assertTrue("title menu", run.title());
    // The shipped misc.dat keeps the menu's mode; this run's data selects training.
    GameConstants.keys[11] = 3;
    run.tap(700, 142);
    assertTrue("training skips the prologue", run.until(() -> run.get("gamePhase") == 30, 60));
    assertEquals(2, run.get("playMode"));

    run.tap(333, 180);
    run.frames(10);
    run.tap(700, 440);
    assertTrue("then the second fighter is picked", run.until(() -> run.get("cardSlot") == 1, 20));
    assertEquals(30, run.get("gamePhase"));
    run.tap(467, 180);
    run.frames(10);
    run.tap(700, 440);
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 400));
    assertEquals(1, run.game.cardValues[0]);
    assertEquals(2, run.game.cardValues[1]);

    Hitbox player = run.game.fight.player;
    // Both fields are written while holding run.game's monitor, so game code synchronized on the
    // same object sees them change together.
    synchronized (run.game) {
      player.health = 50;
      player.energy = 0;
    }
    // Read before the frames run, to compare with the value after them.
    int clock = run.game.roundClock[1];
    run.frames(40);
    assertTrue("health refills", player.health > 50);
    assertEquals("energy refills to full", player.maxEnergy, player.energy);
    assertEquals("the clock stands still", clock, run.game.roundClock[1]);
  }
}
