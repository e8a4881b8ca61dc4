package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogPositiveListener
  implements DialogInterface.OnClickListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogPositiveListener(ExitDialogRunnable paramExitDialogRunnable)
  {
    this.owner = paramExitDialogRunnable;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    GameView.sound.release();
    this.owner.gameView.setGameState(3);
    this.owner.gameView.activity.finish();
  }
}
