/*
 * When the dialog using this listener is dismissed without pressing a button, the game returns to
 * state 2, the only state GameLoopThread updates and draws in.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitCancelListener
  implements DialogInterface.OnCancelListener
{
  final GameView gameView;
  
  ExitCancelListener(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    this.gameView.setGameState(2);
  }
}
