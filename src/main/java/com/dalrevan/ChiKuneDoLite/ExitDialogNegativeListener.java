package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogNegativeListener
  implements DialogInterface.OnClickListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogNegativeListener(ExitDialogRunnable paramExitDialogRunnable)
  {
    this.owner = paramExitDialogRunnable;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    this.owner.gameView.setGameState(2);
  }
}
