package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitConfirmListener
  implements DialogInterface.OnClickListener
{
  final GameView gameView;
  
  ExitConfirmListener(GameView paramGameView)
  {
    this.gameView = paramGameView;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    GameView.sound.release();
    this.gameView.setGameState(3);
    this.gameView.activity.finish();
  }
}
