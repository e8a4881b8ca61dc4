/*
 * Builds the effect pool and id map on a background thread, then loads sfxCount effects in order.
 */
package com.game.engine;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

final class SoundLoader extends Thread {
   final SoundManager manager;

   SoundLoader(SoundManager manager) {
      this.manager = manager;
   }

   @Override
   public final void run() {
      super.run();
      // 100 streams on the music stream. Until this finishes, playSound finds a null map and
      // returns.
      this.manager.soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
      this.manager.soundIdMap = new ConcurrentHashMap<>();

      for(int i = 0; i < this.manager.sfxCount; ++i) {
         Log.d("load sfx", "num:" + (this.manager.resourceBase + i));
         // Each effect loads resource resourceBase + sfxBase + i under key sfxBase + i. With the
         // values set by initialize, the keys run from 16 to 32.
         this.manager.loadSound(this.manager.resourceBase + i + this.manager.sfxBase, this.manager.sfxBase + i);
      }

   }
}
