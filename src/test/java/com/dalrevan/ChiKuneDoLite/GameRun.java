package com.dalrevan.ChiKuneDoLite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, shared by GameHost and the tests: it starts ChiKuneDo as the system would,
 * reports the game view's surface, keeps the main looper running while the game loop runs, and
 * passes input on. Run it under GameHost.Screen on an 800x480 landscape screen.
 */
public class GameRun
{
  public final ActivityController<ChiKuneDo> controller;
  public final ChiKuneDo activity;
  public GameView game;
  long downTime;

  GameRun(ActivityController<ChiKuneDo> controller)
  {
    this.controller = controller;
    this.activity = controller.get();
    ViewGroup layout = activity.gameLayout;
    for (int i = 0; i < layout.getChildCount(); i++) {
      if (layout.getChildAt(i) instanceof GameView) {
        game = (GameView) layout.getChildAt(i);
      }
    }
    // The surface is created and sized like the window's: the callbacks start the game loop.
    int w = activity.screenWidth, h = activity.screenHeight;
    GameHost.Holder holder = ((GameHost.Screen) Shadow.extract(game)).holder;
    holder.screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
  }

  public static GameRun start()
  {
    // The system's player plays any track; Robolectric's plays one only when told how long it is.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    return new GameRun(Robolectric.buildActivity(ChiKuneDo.class).setup());
  }

  public void touch(int action, float x, float y)
  {
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) {
      downTime = now;
    }
    MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    event.recycle();
  }

  /** A finger down for two frames, then up; x and y are screen pixels. */
  public void tap(float x, float y)
  {
    touch(MotionEvent.ACTION_DOWN, x, y);
    frames(2);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  public void back()
  {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  /** Answers the dialog on screen with its yes, no or cancel; returns its title. */
  public String dialog(String answer)
  {
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    if (dialog == null || !dialog.isShowing()) {
      return "no dialog";
    }
    String title = String.valueOf(shadowOf(dialog).getTitle());
    if (answer.equals("cancel")) {
      dialog.cancel();
    } else {
      dialog.getButton(answer.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }
    idle(0);
    return title;
  }

  /** Runs the main looper until the game loop has drawn n frames, or has drawn none for 3 s. */
  public boolean frames(int n)
  {
    int last = GameView.frameCounter, left = n, still = 0;
    while (left > 0 && still < 3000) {
      idle(10);
      int now = GameView.frameCounter;
      still = now == last ? still + 10 : 0;
      left -= now - last;
      last = now;
    }
    return left <= 0;
  }

  /** Runs frames until the condition holds; false when it did not within max frames. */
  public boolean until(BooleanSupplier condition, int max)
  {
    for (int i = 0; i < max; i++) {
      if (condition.getAsBoolean()) {
        return true;
      }
      if (!frames(1)) {
        return condition.getAsBoolean();
      }
    }
    return condition.getAsBoolean();
  }

  /** Waits for the title menu. */
  public boolean title()
  {
    return until(() -> get("gamePhase") == 10 && get("menuScreen") == 20, 400);
  }

  /** From the title: Story, a tap past the prologue, then character select. */
  public boolean storyToSelect()
  {
    tap(700, 142);
    if (!until(() -> get("gamePhase") == 400, 60)) {
      return false;
    }
    frames(10);
    tap(400, 240);
    return until(() -> get("gamePhase") == 30 && game.selectStep == 10, 100);
  }

  /** Runs what is posted to the main looper; the clock moves on about as fast as real time. */
  public void idle(int ms)
  {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Reads a GameView field that the game keeps private, such as the screen selector gamePhase. */
  public int get(String name)
  {
    try {
      Field field = GameView.class.getDeclaredField(name);
      field.setAccessible(true);
      return ((Number) field.get(game)).intValue();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Whether SoundManager's music player plays track n (any track when n is negative). */
  public static boolean music(int n)
  {
    try {
      Field mp = SoundManager.class.getDeclaredField("mp"), num = SoundManager.class.getDeclaredField("mp_num");
      mp.setAccessible(true);
      num.setAccessible(true);
      MediaPlayer player = ((MediaPlayer[]) mp.get(GameView.sound))[0];
      return player != null && player.isPlaying() && (n < 0 || num.getInt(GameView.sound) == n);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Saves GameGraphics' back buffer; the lock on the view keeps a frame from being half drawn. */
  public String shot(File file) throws Exception
  {
    synchronized (game) {
      if (GameGraphics.mp_bmp == null) {
        return "no back buffer yet";
      }
      try (FileOutputStream out = new FileOutputStream(file)) {
        GameGraphics.mp_bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
    return file.getPath();
  }
}
