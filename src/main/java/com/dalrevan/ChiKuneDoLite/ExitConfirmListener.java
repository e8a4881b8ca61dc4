/*
 * The confirm button releases the sound player, moves the game to state 3 and finishes the
 * activity, whose onDestroy then shuts the view down and kills the process.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitConfirmListener
  implements DialogInterface.OnClickListener
{
  final GameView gameView;
  
  ExitConfirmListener(GameView gameView)
  {
    this.gameView = gameView;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    GameView.sound.release();
    this.gameView.setGameState(3);
    this.gameView.activity.finish();
  }
}
