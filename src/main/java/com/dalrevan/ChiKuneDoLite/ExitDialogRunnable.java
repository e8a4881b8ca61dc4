package com.dalrevan.ChiKuneDoLite;

import android.app.AlertDialog;

import com.engine.Language;

final class ExitDialogRunnable
  implements Runnable
{
  final GameView gameView;
  
  ExitDialogRunnable(GameView paramGameView)
  {
    this.gameView = paramGameView;
  }
  
  @Override
  public final void run()
  {
    String str3 = "離開遊戲";
    String str4 = "是否確定離開遊戲 ?";
    String str1 = "是";
    String str2 = "否";
    // The dialog text defaults to Chinese. Language 0 switches it to English.
    if (Language.current == 0)
    {
      str3 = "EXIT GAME";
      str4 = "Do you want to exit?";
      str1 = "Yes";
      str2 = "No";
    }
    new AlertDialog.Builder(GameView.context).setTitle(str3).setMessage(str4).setPositiveButton(str1, new ExitDialogPositiveListener(this)).setNegativeButton(str2, new ExitDialogNegativeListener(this)).setOnCancelListener(new ExitDialogCancelListener(this)).show();
  }
}
