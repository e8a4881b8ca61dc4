/*
 * Copies the live music flag, language, difficultyLevel and unlockedLevels back into
 * gameView.config on a background thread, then writes the array to the cfg file. It returns at
 * once until ConfigLoadThread has set configLoaded, so a config that was never loaded is never
 * written.
 */
package com.dalrevan.ChiKuneDoLite;

import com.engine.Language;
import com.game.engine.ByteReader;

final class ConfigSaveThread
  extends Thread
{
  final GameView gameView;
  
  ConfigSaveThread(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void run()
  {
    super.run();
    try
    {
      if (!this.gameView.configLoaded) {
        return;
      }
      if (this.gameView.musicEnabled) {
        this.gameView.config[0] = 1;
      } else {
        this.gameView.config[0] = 0;
      }
      this.gameView.config[2] = (byte)Language.current;
      this.gameView.config[4] = (byte)this.gameView.difficultyLevel;
      // The stored highest stage only grows. A lower unlockedLevels keeps the saved value.
      if (this.gameView.unlockedLevels >= this.gameView.config[5]) {
        this.gameView.config[5] = (byte)this.gameView.unlockedLevels;
      } else {
        this.gameView.config[5] = this.gameView.config[5];
      }
      // Writes the whole array, including slots 1 and 3, which this thread leaves untouched.
      ByteReader.writeFile("cfg", this.gameView.config, this.gameView.config.length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
