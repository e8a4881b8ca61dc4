/*
 * Plays one background track through player mp[0] and short effects through a SoundPool that
 * SoundLoader fills. initialize sets the context and resource base and starts the loader.
 * playMusicTrack loads a track and prepares it asynchronously, and MusicPreparedListener starts
 * it. The static busy flag drops new track requests while one is loading. pauseMusic blocks
 * playback until resumeMusic restarts the last track on a new thread, and release frees
 * everything.
 */
package com.game.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.kungfu.fightingadvancegame.R;

import java.util.Map;

public final class SoundManager {
    /**
     * 1 while a track is loading. It is cleared by the prepared listener, stopMusic, release and
     * load errors, and shared across instances.
     */
    static int busy;
    SoundPool soundPool;
    Map<Integer, Integer> soundIdMap;
    Context context;
    /**
     * The last request, which MusicRestartThread replays.
     */
    boolean looping;
    int mp_num;
    int resourceBase;
    MediaPlayer[] mp;
    int sfxBase;
    int sfxCount;
    private final int maxSounds;
    private final int maxVolume;
    private final int streamLimit;
    /**
     * Set by pauseMusic and release, and checked first by playMusicTrack.
     */
    private boolean stopped;

    public SoundManager() {
        this.maxSounds = 20;
        this.maxVolume = 100;
        this.streamLimit = 100;
        this.stopped = false;
        this.mp = new MediaPlayer[20];
        this.soundFlags = new byte[20];
        this.soundResources = new int[40];
        this.enabled = true;
        this.soundMode = 1;
        this.sfxBase = 0;
        this.sfxCount = 0;
    }

    /**
     * Must run before any playback. Track n is raw resource resourceBase + n, so the track and
     * effect resources must be consecutive ids after R.raw.m00.
     */
    public final void initialize(Context context) {
        this.stopped = false;
        this.context = context;
        this.resourceBase = R.raw.m00;
        this.sfxBase = 16;
        this.sfxCount = 17;
        new SoundLoader(this).start();
    }

    public final void setMusicEnabled(boolean b) {
        this.enabled = b;
    }

    public final void loadSound(int res, int soundId) {
        this.soundIdMap.put(soundId, this.soundPool.load(this.context, res, 1));
    }

    public final void playMusic(int num, boolean loop) {
        playMusicTrack(num, loop, false);
    }

    public final synchronized void playMusicTrack(int num, boolean loop, boolean restart) {
        if (this.stopped) {
            return;
        }
        // soundResources is only zero-filled here, so any num from 0 to 39 passes this check.
        if (!this.enabled || num < 0 || num >= this.soundResources.length
                || this.soundResources[num] < 0) {
            return;
        }
        AssetFileDescriptor afd = null;
        try {
            this.looping = loop;
            // The same track already playing is left alone unless restart is set.
            if (!restart && this.mp_num == num
                    && this.mp[0] != null && this.mp[0].isPlaying()) {
                return;
            }
            // While another load is pending, the request is dropped, not queued.
            if (busy <= 0) {
                busy = 1;
                this.mp_num = num;
                if (this.mp[0] != null) {
                    this.mp[0].stop();
                    // The 50 ms wait runs while holding this object's lock.
                    Thread.sleep(50L);
                    this.mp[0].release();
                    this.mp[0] = null;
                }
                this.mp[0] = new MediaPlayer();
                if (this.mp[0] == null) {
                    busy = 0;
                    return;
                }
                // For example, num 3 opens R.raw.m00 + 3.
                afd = this.context.getResources().openRawResourceFd(this.resourceBase + this.mp_num);
                if (afd == null) {
                    busy = 0;
                    return;
                }
                this.mp[0].reset();
                this.mp[0].setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                afd.close();
                if (this.looping) {
                    this.mp[0].setLooping(true);
                }
                this.mp[0].setOnPreparedListener(new MusicPreparedListener(this));
                // Returns at once. MusicPreparedListener starts playback and clears busy when
                // preparing ends.
                this.mp[0].prepareAsync();
            }
        } catch (Exception e) {
            // Clears busy so a failed load does not block later requests, and frees the player
            // and the track's descriptor.
            busy = 0;
            if (this.mp[0] != null) {
                this.mp[0].release();
            }
            this.mp[0] = null;
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Does nothing while music is disabled. Otherwise it frees the player and clears busy, even
     * when nothing was loaded.
     */
    public final synchronized void stopMusic() {
        if (!this.enabled) {
            return;
        }
        try {
            if (this.mp[0] != null) {
                this.mp[0].stop();
                Thread.sleep(50L);
                this.mp[0].release();
                this.mp[0] = null;
            }
            busy = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Uses stop, not pause, so resumeMusic plays the track from its start on a new player.
     */
    public final synchronized void pauseMusic() {
        if (!this.enabled) {
            return;
        }
        this.stopped = true;
        if (this.mp[0] == null) {
            return;
        }
        try {
            this.mp[0].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Runs the restart on a new thread. playMusicTrack is synchronized, so the restart waits for
     * any call already in progress.
     */
    public final void resumeMusic() {
        if (!this.enabled) {
            return;
        }
        this.stopped = false;
        new MusicRestartThread(this).start();
    }

    /**
     * Frees the music player and the effect pool before the game exits. Nothing plays afterwards.
     */
    public final void release() {
        this.stopped = true;
        try {
            if (this.mp[0] != null) {
                this.mp[0].release();
                this.mp[0] = null;
            }
            if (this.soundPool != null) {
                this.soundPool.release();
                this.soundPool = null;
            }
        } catch (Exception e) {
        }
        busy = 0;
    }

    /**
     * An id with no loaded effect makes get return null, and unboxing it throws. The catch
     * swallows this, so nothing plays. Effects play at 0.99 volume, priority 1, with no loop and
     * at normal rate.
     */
    public final void playSound(int soundId) {
        if (!this.enabled) {
            return;
        }
        if (this.soundPool == null || this.soundIdMap == null) {
            return;
        }
        try {
            this.soundPool.play(this.soundIdMap.get(soundId),
                    0.99f, 0.99f, 1, 0, 1.0f);
        } catch (Exception e) {
        }
    }

    private byte[] soundFlags;
    private int[] soundResources;
    private boolean enabled;
    private int soundMode;
}
