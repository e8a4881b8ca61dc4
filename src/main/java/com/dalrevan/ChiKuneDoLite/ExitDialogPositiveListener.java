/*
 * The exit dialog's Yes button releases sound, sets state 3 and finishes the activity, in the same
 * order as ExitConfirmListener but reaching the view through the owning ExitDialogRunnable.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogPositiveListener
  implements DialogInterface.OnClickListener
{
  final ExitDialogRunnable owner;
  
  ExitDialogPositiveListener(ExitDialogRunnable owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    GameView.sound.release();
    this.owner.gameView.setGameState(3);
    this.owner.gameView.activity.finish();
  }
}
