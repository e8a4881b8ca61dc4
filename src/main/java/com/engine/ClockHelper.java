package com.engine;

/**
 * The game clock. start and reset set the time base, now gives the milliseconds since then, and
 * tick counts the frames of the game loop.
 */
public final class ClockHelper {
    private static boolean started;
    private static long base;
    private static long frames;

    /** Starts the clock. A clock that is already running keeps its time base. */
    public static void start() {
        if (!started) {
            started = true;
            base = System.currentTimeMillis();
        }
    }

    /** Sets the time and the frame count back to zero. */
    public static void reset() {
        base = System.currentTimeMillis();
        frames = 0;
    }

    /** Milliseconds since the last reset, or 0 before start. */
    public static long now() {
        return started ? System.currentTimeMillis() - base : 0L;
    }

    /** Called once per pass of the game loop. */
    public static void tick() {
        frames++;
    }

    /**
     * This is the Lite build, whose clock is always limited: stage backgrounds come from the ten
     * that GameView.setFrame allows, and the game sets no other background count.
     */
    public final boolean isLimited() {
        return true;
    }
}
