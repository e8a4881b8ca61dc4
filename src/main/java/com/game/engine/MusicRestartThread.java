/*
 * Replays the last requested track on its own thread with restart set, so the track reloads even
 * when it is the current one. Errors are ignored.
 */
package com.game.engine;

final class MusicRestartThread extends Thread {
   final SoundManager manager;

   MusicRestartThread(SoundManager manager) {
      this.manager = manager;
   }

   @Override
   public final void run() {
      super.run();

      try {
         this.manager.playMusicTrack(this.manager.mp_num, this.manager.looping, true);
      } catch (Exception e) {
      }

   }
}
