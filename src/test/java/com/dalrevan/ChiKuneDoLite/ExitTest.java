/*
 * Checks the Back key and the activity lifecycle from the title menu. Back pauses the game (state
 * 0) and stops the music before showing the exit dialog, and No or cancel resumes it (state 2)
 * with music. Pausing and resuming the activity does the same. After a switch to Chinese, Yes
 * stops the game (state 3), finishes the activity and releases the sound.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class ExitTest
{
  GameRun run;

  @Test
  public void backAsksToExitAndTheGamePausesWithTheActivity()
  {
    run = GameRun.start();
    assertTrue("title menu with music", run.until(() -> run.get("menuScreen") == 20 && GameRun.music(0), 400));
    AlertDialog dialog = back("EXIT GAME");
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    assertTrue("No resumes", run.until(() -> run.game.state == 2 && GameRun.music(0), 20));
    back("EXIT GAME").cancel();
    assertTrue("cancel resumes", run.until(() -> run.game.state == 2 && GameRun.music(0), 20));
    run.controller.pause();
    // assertFalse over this || chain needs every part false: state 0, music(-1) false, and
    // frames(1) false while paused.
    assertFalse("the activity pauses the game", run.game.state != 0 || GameRun.music(-1) || run.frames(1));
    run.controller.resume();
    // This && chain needs frames(2) to return true before the state and the music are checked.
    assertTrue("and resumes it", run.frames(2) && run.game.state == 2 && run.until(() -> GameRun.music(0), 20));
    // In Chinese (Options, Chinese, OK) the dialog follows the language.
    run.tap(700, 318);
    assertTrue("options", run.until(() -> run.get("optionsState") == 10, 20) && run.frames(2));
    run.tap(407, 345);
    run.tap(110, 438);
    assertTrue("title", run.until(() -> run.get("menuScreen") == 20, 60));
    back("離開遊戲").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    run.idle(100);
    assertEquals("Yes stops the game", 3, run.game.state);
    assertTrue("and finishes the activity", run.activity.isFinishing());
    // With the game stopped, music(-1) and frames(1) must both return false.
    assertFalse("the sound is released", GameRun.music(-1) || run.frames(1));
  }

  /** Back pauses the game and shows the exit dialog with this title. */
  AlertDialog back(String title)
  {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    run.back();
    // Back is polled through up to 100 idle(20) steps until a dialog other than the one seen
    // before Back appears.
    for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
      run.idle(20);
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue("exit dialog", dialog != before && dialog.isShowing());
    assertEquals(title, shadowOf(dialog).getTitle().toString());
    assertTrue("paused, music stopped", run.game.state == 0 && !GameRun.music(-1));
    return dialog;
  }
}
