/*
 * Builds and shows the exit confirmation dialog, wiring Yes, No and cancel to the three ExitDialog
 * listeners. As a Runnable it can be posted to the UI thread, where an AlertDialog has to be
 * shown.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.AlertDialog;

import com.engine.Language;

final class ExitDialogRunnable
  implements Runnable
{
  final GameView gameView;
  
  ExitDialogRunnable(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void run()
  {
    String title = "離開遊戲";
    String message = "是否確定離開遊戲 ?";
    String yes = "是";
    String no = "否";
    // Chinese text is the default, and only language 0 switches the dialog to English.
    if (Language.current == 0)
    {
      title = "EXIT GAME";
      message = "Do you want to exit?";
      yes = "Yes";
      no = "No";
    }
    new AlertDialog.Builder(GameView.context).setTitle(title).setMessage(message).setPositiveButton(yes, new ExitDialogPositiveListener(this)).setNegativeButton(no, new ExitDialogNegativeListener(this)).setOnCancelListener(new ExitDialogCancelListener(this)).show();
  }
}
