/*
 * Dismissing ExitDialogRunnable's dialog without a button sets the game back to state 2, reaching
 * the view through the owning runnable.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogCancelListener(ExitDialogRunnable owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.owner.gameView.setGameState(2);
  }
}
