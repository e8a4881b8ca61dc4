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
            // Byte 15 records the slot. Only the first 16 bytes of saveBuffer are written.
            game.saveBuffer[15] = (byte) game.saveSlot;
            ByteReader r = GameView.reader;
            byte[] fileData = game.saveBuffer;
            r.writeFile("game_save", fileData, 16);
        } catch (Exception e) {
        }
    }
}
