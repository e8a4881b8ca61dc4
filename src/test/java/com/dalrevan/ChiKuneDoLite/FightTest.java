/*
 * Plays a Story fight from start to finish through GameRun's touches and frame stepping. It covers
 * the difficulty choice, movement, the camera, a guard, the energy bar, the special and a KO, then
 * ends with a draw in round 2. The fighters are live objects, so each check polls with until for a
 * bounded number of frames.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class FightTest
{
  @Test
  public void controlsDamageAiClockKoTallyAndDraw()
  {
    GameRun run = GameRun.start();
    GameView game = run.game;
    assertTrue("title menu", run.title());
    assertTrue("character select", run.storyToSelect());
    run.touch(0, 720, 64); // difficulty 1 -> 2: the opponent hits 1.2 times as hard
    // Lifting before any frame runs keeps the press shorter than a frame, so the level steps only
    // once.
    run.touch(1, 720, 64);
    assertTrue(run.until(() -> game.difficultyLevel == 2, 5));
    run.tap(700, 440); // OK
    assertTrue("round banner", run.until(() -> run.get("gamePhase") == 18 && run.get("roundStartStep") == 16, 300));
    assertTrue("FIGHT", run.until(() -> run.get("roundStartStep") == 21, 60));
    assertTrue("fight", run.until(() -> run.get("gamePhase") == 20, 60));
    // me and foe are the live fighters, so later reads and writes act on the running fight.
    Hitbox me = game.fight.player, foe = game.fight.opponent;
    // (340 + 620) / 2 = 480, minus half of the 480-wide view, gives 240.
    assertEquals("the camera centres fighters at 340 and 620", 240, game.camera.cameraX);
    TileMap map = new TileMap(); // the stage map.bin, as the camera loads it each round
    map.loadMap();
    map.setViewport(0, 0);
    // This separate map only checks the clamping: points far to each side give 0 and 960 - 480 =
    // 480.
    map.updateCamera(100, 648);
    assertEquals("the camera stops at the stage's left edge", 0, map.cameraX);
    map.updateCamera(900, 648);
    assertEquals("and at 960 - 480", 480, map.cameraX);
    int x = me.x;
    run.touch(0, 223, 376); // joypad forward
    run.frames(5);
    run.touch(1, 223, 376);
    assertTrue("walks", me.x > x);
    // This is the integer midpoint minus 240: me.x 360 and foe.x 621 give 360 + 130 - 240 = 250.
    assertTrue("the camera follows the midpoint", run.until(() -> game.camera.cameraX == me.x + (foe.x - me.x) / 2 - 240, 3));
    run.tap(123, 276); // joypad up
    assertTrue("jumps", run.until(() -> me.y < 648, 5));
    assertTrue("lands", run.until(() -> me.y == 648 && me.state == 0, 40));
    // Action 2 is ACTION_MOVE, so one finger slides from down to forward before it lifts.
    run.touch(0, 123, 476); // down, then forward: the projectile
    run.frames(2);
    run.touch(2, 223, 376);
    run.frames(2);
    run.touch(1, 223, 376);
    assertTrue("projectile move", run.until(() -> me.state == 15, 5));
    // Waits for rest with bit 0x10000, the wind-up, clear, so the SP tap below is made from rest.
    assertTrue(run.until(() -> me.state == 0 && (me.flags & 0x10000) == 0, 60));
    run.tap(543, 440); // SP: the bar is not full yet
    assertFalse("special refused", run.until(() -> me.state == 20, 5));
    assertTrue("the AI walks the opponent in", run.until(() -> Math.abs(foe.x - me.x) < 50, 300));
    assertTrue("the clock runs", game.roundClock[1] < 60);
    assertTrue("the opponent hits", run.until(() -> me.health < 100, 300));
    // The hit is 8 x 1.2 = 9.6, cut to 9, so 100 health leaves 91.
    assertEquals("8 x 1.2 on difficulty 2", 91, me.health);
    boolean guarded = false;
    int before = 0;
    // The opponent's attack timing varies, so up to 10 of its wind-ups are met by holding back
    // until bit 0x8000000, the guard, shows.
    for (int i = 0; i < 10 && !guarded; i++) {
      run.until(() -> (foe.flags & 0x10000) != 0, 100); // the opponent winds up
      before = me.health;
      run.touch(0, 23, 376); // hold back
      guarded = run.until(() -> (me.flags & 0x8000000) != 0, 6);
      run.until(() -> (foe.flags & 0x10000) == 0, 30);
      run.touch(1, 23, 376);
    }
    assertTrue("holding back guards", guarded);
    // Integer division: 9 / 2 = 4.
    assertEquals("a guarded hit takes 9 / 2", before - 4, me.health);
    foe.aggression = 0; // from here the opponent's AI rests (no script), so its random moves
    foe.scriptId = 100; // cannot cut the player's attacks short
    foe.script = null;
    // Makes at most 100 attacks, stepping forward whenever a knock-back leaves 50 or more pixels
    // between the fighters.
    for (int i = 0; i < 100 && me.energy < 300; i++) {
      if (foe.x - me.x >= 50) {
        run.touch(0, 223, 376); // knocked out of reach: forward
        run.frames(2);
        run.touch(1, 223, 376);
      }
      run.tap(733, 330); // attack: each landed hit adds to the bar
    }
    assertEquals("the bar fills", 300, me.energy);
    run.until(() -> me.state == 0 && (me.flags & 0x10000) == 0, 60);
    run.tap(543, 440);
    assertTrue("special", run.until(() -> me.state == 20, 5));
    assertEquals("the special empties the bar", 0, me.energy);
    // With 8 health left, a few more hits reach the KO, which sets inputFlags to 1.
    foe.health = 8;
    for (int i = 0; i < 60 && run.get("inputFlags") == 0; i++) {
      run.tap(733, 330); // attack
    }
    assertEquals("KO", 1, run.get("inputFlags"));
    assertEquals(0, foe.health);
    assertTrue("score tally", run.until(() -> run.get("roundEndState") == 20, 200));
    assertTrue("total", run.until(() -> run.get("roundEndState") == 25 && run.get("tallyTotal") > 0, 120));
    int score = me.score, foeScore = foe.score;
    assertTrue("round 2", run.until(() -> run.get("gamePhase") == 20, 400));
    assertEquals("round 2 starts with the tally's score", score, game.fight.player.score);
    assertEquals(foeScore, game.fight.opponent.score);
    // Equal health when the clock is zeroed makes the time-up a draw.
    game.fight.player.health = game.fight.opponent.health = 50;
    game.roundClock[1] = 0;
    assertTrue("time up", run.until(() -> run.get("gamePhase") == 200, 40));
    assertEquals("a draw", 12, run.get("inputFlags"));
    assertTrue("round 3", run.until(() -> run.get("gamePhase") == 18, 300));
    // The KO gave round 1 its single win, and the draw adds none.
    assertEquals("a draw wins nobody the round", 1, game.fight.player.wins + game.fight.opponent.wins);
  }
}
