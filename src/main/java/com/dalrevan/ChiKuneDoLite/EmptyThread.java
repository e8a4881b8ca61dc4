/*
 * Thread that keeps a GameView reference; its run method does nothing.
 */
package com.dalrevan.ChiKuneDoLite;

final class EmptyThread extends Thread {
    final GameView game;

    EmptyThread(GameView game) {
        this.game = game;
    }

    @Override
    public final void run() {
    }
}
