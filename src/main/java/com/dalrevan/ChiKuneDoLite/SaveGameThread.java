package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;

final class SaveGameThread extends Thread {
    final GameView game;

    SaveGameThread(GameView game) {
        this.game = game;
    }

    @Override
    public final void run() {
        super.run();
        try {
            // Byte 15 records unlockedLevels, which SaveLoadThread reads back. Only the first 16 bytes of
            // levelCounts are written.
            game.levelCounts[15] = (byte) game.unlockedLevels;
            ByteReader r = GameView.input;
            byte[] fileData = game.levelCounts;
            r.writeFile("game_save", fileData, 16);
        } catch (Exception e) {
        }
    }
}
