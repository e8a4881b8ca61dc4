/*
 * Handler that turns message codes into GameView actions: 1 and 8 start loading, 10 continues the
 * texture download, 11 dismisses the progress dialog, and 12 and 13 end the download.
 */
package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.os.Message;

final class DownloadHandler extends Handler {
    final GameView game;

    DownloadHandler(GameView game) {
        this.game = game;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                game.startLoading();
                break;
            case 8:
                game.startLoading();
                break;
            case 10:
                game.textureLoader.continueDownload();
                break;
            case 11:
                game.progressDialog.dismiss();
                break;
            case 12:
                // Both end codes reset game state to 0 and show an alert: 12 reports a finished
                // download and asks for a restart, 13 reports a failure.
                game.setGameState(0);
                game.showAlert("下載完畢", "請重新執行遊戲.");
                break;
            case 13:
                game.setGameState(0);
                game.showAlert("下載失敗", "請檢查網路或伺服器上檔案清單是否存在.");
                break;
        }
        super.handleMessage(msg);
    }
}
