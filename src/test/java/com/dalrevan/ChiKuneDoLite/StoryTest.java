/*
 * Plays Story mode from the title menu. A tap skips the prologue's first message, fighter 1 is
 * confirmed, and two rounds are won by running the clock out. After that the ladder moves to its
 * second opponent, and the win count is back to zero. Tap positions are pixels on the 800 by 480
 * screen that the qualifiers give.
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
public class StoryTest
{
  /**
   * Shared with winRound, which reaches the fight through it.
   */
  GameRun run;

  @Test
  public void prologueThenSelectThenLadderOfTwoWinMatches()
  {
    run = GameRun.start();
    GameView game = run.game;
    assertTrue("title menu", run.title());
    run.tap(700, 142); // Story
    assertTrue("prologue", run.until(() -> run.get("gamePhase") == 400, 60));
    run.frames(20);
    assertTrue("message 1 is shown", GameView.dialogScene.text.startsWith("A new tournament"));
    run.tap(400, 240);
    assertTrue("a tap skips it to character select", run.until(() -> run.get("gamePhase") == 30 && game.selectStep == 10, 100));
    run.tap(700, 440); // OK: fighter 1
    assertTrue("VS screen", run.until(() -> run.get("gamePhase") == 40, 60));
    // Fighter 1's ladder is row 0 of GameConstants.ladders: column 0 is the first opponent and
    // column 1 the second.
    assertEquals("first opponent of fighter 1's ladder", GameConstants.ladders[0][0], game.characterIds[1]);
    winRound();
    assertTrue("round 2 after one win", run.until(() -> run.get("gamePhase") == 18, 300));
    assertEquals(1, game.fight.player.wins);
    // One win keeps the same opponent, so a second round is needed before the ladder moves on.
    assertEquals("same opponent", GameConstants.ladders[0][0], game.characterIds[1]);
    winRound();
    assertTrue("two wins: VS screen for the next opponent", run.until(() -> run.get("gamePhase") == 40, 300));
    assertEquals(2, game.opponentNumber);
    assertEquals(GameConstants.ladders[0][1], game.characterIds[1]);
    assertTrue("round 1 against it", run.until(() -> run.get("gamePhase") == 20, 300));
    assertEquals(0, game.fight.player.wins);
  }

  /** Beating the AI by play takes minutes: the round clock is run out while the player leads. */
  void winRound()
  {
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 300));
    run.game.fight.opponent.health = 50;
    run.game.roundClock[1] = 0;
    assertTrue("time up", run.until(() -> run.get("gamePhase") == 200, 40));
  }
}
