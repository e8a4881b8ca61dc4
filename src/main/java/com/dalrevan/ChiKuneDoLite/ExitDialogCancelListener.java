package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogCancelListener(ExitDialogRunnable paramExitDialogRunnable)
  {
    this.owner = paramExitDialogRunnable;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.owner.gameView.setGameState(2);
  }
}
