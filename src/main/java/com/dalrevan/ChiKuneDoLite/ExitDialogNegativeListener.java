/*
 * The exit dialog's No button works like a cancel: it sets the owner's game back to state 2, so
 * the loop resumes updating.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogNegativeListener
  implements DialogInterface.OnClickListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogNegativeListener(ExitDialogRunnable owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.gameView.setGameState(2);
  }
}
