/*
 * Loads the game_save file into gameView.levelCounts on a background thread. When the load fails
 * it zeroes the array, and otherwise it feeds byte 15 into unlockedLevels.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;

final class SaveLoadThread
  extends Thread
{
  final GameView gameView;
  
  SaveLoadThread(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void run()
  {
    super.run();
    try
    {
      // Requests 16 bytes, so levelCounts needs at least 16 entries for the index 15 read below.
      if (!ByteReader.load("game_save", this.gameView.levelCounts, 16))
      {
        for (int i = 0; i < this.gameView.levelCounts.length; i++) {
          this.gameView.levelCounts[i] = 0;
        }
        return;
      }
      // Byte 15 holds the furthest stage. It can only raise unlockedLevels, never lower it.
      if (this.gameView.unlockedLevels < this.gameView.levelCounts[15]) {
        this.gameView.unlockedLevels = this.gameView.levelCounts[15];
      }
      return;
    }
    catch (Exception e) {}
  }
}
