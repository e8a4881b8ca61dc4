/*
 * Starts the shared music player once its asynchronous prepare completes, then clears
 * SoundManager.busy, even on an exception, so playMusicTrack accepts the next request.
 */
package com.game.engine;

import android.media.MediaPlayer;

final class MusicPreparedListener implements MediaPlayer.OnPreparedListener {
   final SoundManager manager;

   MusicPreparedListener(SoundManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      try {
         if(this.manager.mp[0] != null) {
            this.manager.mp[0].start();
         }

         SoundManager.busy = 0;
      } catch (Exception e) {
         SoundManager.busy = 0;
      }

   }
}
