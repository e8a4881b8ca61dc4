/*
 * Loads the saved settings into gameView.config on a background thread, or writes defaults when
 * nothing is loaded. It then pushes the values into sound, language and font measuring, and
 * derives difficulty, unlockedLevels and difficultyLevel. configLoaded is set only at the very
 * end, so any exception leaves it false, and ConfigSaveThread refuses to write while it is false.
 */
package com.dalrevan.ChiKuneDoLite;

import com.engine.Language;
import com.game.engine.ByteReader;

final class ConfigLoadThread
  extends Thread
{
  final GameView gameView;
  
  ConfigLoadThread(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void run()
  {
    super.run();
    try
    {
      // no saved config yet: fill in defaults
      if (!ByteReader.load("cfg", this.gameView.config, this.gameView.config.length))
      {
        this.gameView.config[0] = 1;
        this.gameView.config[1] = 0;
        this.gameView.config[3] = 3;
        this.gameView.config[4] = 1;
        this.gameView.config[5] = 3;
        GameView.language.detect();
        this.gameView.config[2] = (byte)Language.current;
      }
      if (this.gameView.config[0] == 1) {
        this.gameView.musicEnabled = true;
      } else {
        this.gameView.musicEnabled = false;
        // The saved "music off" also reaches the player, as the options screen's Off does.
        GameView.sound.stopMusic();
      }
      GameView.sound.setMusicEnabled(this.gameView.musicEnabled);
      GameView.language.setMode(this.gameView.config[2]);
      if (Language.current == 0) {
        GameView.graphics.measureFont(true);
      } else {
        GameView.graphics.measureFont(false);
      }
      this.gameView.difficulty = this.gameView.config[3];
      this.gameView.unlockedLevels = this.gameView.config[5];
      // unlockedLevels is clamped to 3..6. A saved 2 becomes 3, and a saved 9 becomes 6.
      if (this.gameView.unlockedLevels >= 6) {
        this.gameView.unlockedLevels = 6;
      }
      if (this.gameView.unlockedLevels <= 2) {
        this.gameView.unlockedLevels = 3;
      }
      // Keeps difficultyLevel below the raw config[5], not the clamped unlockedLevels. With
      // config[5]=3 and config[4]=5 the result is 2. With config[5]=0 it becomes -1, which the
      // next check raises to 0.
      if (this.gameView.config[4] >= this.gameView.config[5]) {
        this.gameView.config[4] = (byte)(this.gameView.config[5] - 1);
      }
      if (this.gameView.config[4] <= 0) {
        this.gameView.config[4] = 0;
      }
      this.gameView.difficultyLevel = this.gameView.config[4];
      // Set last, so a failure at any earlier step leaves it false and blocks saving.
      this.gameView.configLoaded = true;
    }
    catch (Exception e) {}
  }
}
