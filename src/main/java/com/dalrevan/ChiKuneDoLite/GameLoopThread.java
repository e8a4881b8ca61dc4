/*
 * Drives the game at a fixed pace on its own thread until GameView.shuttingDown becomes true. Each
 * pass ticks the clock. Only while no render target is active and the game is in state 2 does it
 * run update, tick, renderFrame and input.update, in that order. It then sleeps out the rest of
 * the frame.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.GameGraphics;
import com.engine.ClockHelper;

final class GameLoopThread
  extends Thread
{
  final GameView gameView;
  
  GameLoopThread(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void run()
  {
    System.out.println("thread run:" + GameView.shuttingDown);
    // tickCounter 1 marks the loop as started.
    GameView.tickCounter = 1;
    while (!GameView.shuttingDown)
    {
      long frameStart = System.currentTimeMillis();
      ClockHelper.tick();
      if (!GameGraphics.isRenderTarget() && this.gameView.state == 2)
      {
        this.gameView.update();
        this.gameView.tick();
        this.gameView.renderFrame();
        GameView.input.update();
      }
      // keep each frame at about 62 ms
      long elapsed = System.currentTimeMillis() - frameStart;
      // A frame that took 20 ms sleeps 42 ms. One that took over 62 ms goes straight to the next
      // pass, so lost time is not made up.
      if (elapsed < 62L)
      {
        try
        {
          Thread.sleep(62L - elapsed);
        }
        catch (Exception e) {}
      }
    }
  }
}
