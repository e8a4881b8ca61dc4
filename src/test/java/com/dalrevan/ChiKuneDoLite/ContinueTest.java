/*
 * Plays from the title into story mode and loses a match by running out the clock, then checks
 * both ends of the continue countdown. A tap restarts the match against the same opponent, at full
 * health and with the opponent's wins at 0. No tap leads through game over (phase 1000) back to
 * the title menu.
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
public class ContinueTest
{
  GameRun run;

  @Test
  public void aTapContinuesAndTheCountdownEndsInGameOver()
  {
    run = GameRun.start();
    GameView game = run.game;
    assertTrue("title menu", run.title());
    assertTrue("character select", run.storyToSelect());
    run.tap(700, 440); // OK
    loseMatch();
    // The tap is sent only once continueStep is 20 and continueCount is below 10, so it lands
    // while the countdown is running.
    assertTrue("the countdown runs", run.until(() -> game.continueStep == 20 && run.get("continueCount") < 10, 60));
    run.tap(400, 240);
    assertTrue("a tap continues: VS again", run.until(() -> run.get("gamePhase") == 40, 60));
    Hitbox me = game.fight.player;
    assertEquals("full health", me.maxHealth, me.health);
    assertEquals(0, game.fight.opponent.wins);
    assertEquals("the same opponent", GameConstants.ladders[0][0], game.characterIds[1]);
    loseMatch();
    assertTrue("no tap: the countdown runs out into game over", run.until(() -> run.get("gamePhase") == 1000, 300));
    assertTrue("then the title menu", run.until(() -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20, 200));
  }

  /** Losing to the AI by play takes minutes: the clock is run out while the opponent leads. */
  void loseMatch()
  {
    for (int round = 0; round < 2; round++) {
      assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 300));
      // With the player at 50 health and the round clock zeroed, time up (phase 200) gives the
      // round to the opponent. Two such rounds lose the match.
      run.game.fight.player.health = 50;
      run.game.roundClock[1] = 0;
      assertTrue("time up", run.until(() -> run.get("gamePhase") == 200, 40));
    }
    assertTrue("a lost match offers a continue", run.until(() -> run.get("gamePhase") == 2000, 300));
  }
}
