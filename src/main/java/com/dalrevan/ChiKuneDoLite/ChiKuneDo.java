/*
 * Runs the game as a full-screen landscape activity. onCreate measures the real screen, puts a
 * GameView into the layout's game_layout container and starts the ad helper with the measured dpi.
 * Later lifecycle, focus, touch and key callbacks are passed on to that view. The static instance
 * field is set early in onCreate because hideSystemUi reads it. Pausing during state 2 moves the
 * game to state 0, and destroying the activity shuts the view down and ends the whole process.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.kungfu.fightingadvancegame.R;

public class ChiKuneDo
  extends AppCompatActivity
{
  /**
   * Assigned in onCreate before hideSystemUi first runs. hideSystemUi dereferences it, so calling
   * that method before onCreate throws a NullPointerException.
   */
  public static ChiKuneDo instance;
  public RelativeLayout gameLayout = null;
  public AdManager adHelper = new AdManager();
  private GameView gameView;
  public static boolean debugMode = false;
  public int screenWidth = 0;
  public int screenHeight = 0;
  /**
   * Keeps 320 when getRealMetrics cannot be invoked. Otherwise getScreenSize overwrites it with
   * the truncated vertical dpi before the ad helper receives it.
   */
  public static int dpi = 320;
  /**
   * Progress marker: 0 before super.onCreate, 1 once the base activity exists, 2 after the view
   * and ads are set up.
   */
  public int initStep = 0;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    this.initStep = 0;
    setTheme(R.style.AppTheme);
    super.onCreate(savedInstanceState);
    this.initStep = 1;
    instance = this;
    Window window = getWindow();
    // Window features must be requested before setContentView, so the window is configured before
    // the layout is inflated further down.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    hideSystemUi();
    // Besides returning the size, this call can update the static dpi that adHelper.init gets
    // below.
    Point point = getScreenSize(instance);
    this.screenWidth = point.x;
    this.screenHeight = point.y;
    setContentView(R.layout.main);
    this.gameLayout = findViewById(R.id.game_layout);
    this.gameView = new GameView(instance);
    this.gameLayout.addView(this.gameView);
    this.adHelper.init(instance, this.gameLayout, dpi);
    this.initStep = 2;
  }
  
  /**
   * Returns the full physical size, including areas under the system bars, when
   * Display.getRealMetrics can be called. On any exception it falls back to getMetrics, which can
   * report less, and leaves dpi unchanged.
   */
  public static Point getScreenSize(Activity activity)
  {
    DisplayMetrics metrics = new DisplayMetrics();
    Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
    defaultDisplay.getMetrics(metrics);
    DisplayMetrics realMetrics = new DisplayMetrics();
    try
    {
      // getRealMetrics is looked up by reflection
      Class.forName("android.view.Display").getMethod("getRealMetrics", new Class[] { DisplayMetrics.class }).invoke(defaultDisplay, new Object[] { realMetrics });
      // The float is truncated, so a ydpi of 401.7 is stored as 401.
      dpi = (int)realMetrics.ydpi;
      return new Point(realMetrics.widthPixels, realMetrics.heightPixels);
    }
    catch (Exception e)
    {
      return new Point(metrics.widthPixels, metrics.heightPixels);
    }
  }
  
  public static void hideSystemUi()
  {
    // The immersive sticky flags need API 19. On older devices only the FLAG_FULLSCREEN set in
    // onCreate applies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      instance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
  }
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    // The bars can come back while focus is elsewhere, for example under a dialog, so they are
    // hidden again each time focus returns.
    if (hasFocus) {
      hideSystemUi();
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    if (this.gameView != null) {
      // Only state 2, the one GameLoopThread updates in, is moved to state 0. Other states are
      // left as they are.
      if (this.gameView.state == 2) {
        this.gameView.setGameState(0);
      }
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    if (this.gameView != null) {
      this.gameView.rotateScreen();
    }
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (this.gameView != null) {
      this.gameView.shutdown();
    }
    // Ends the whole process after the view's shutdown, so static fields such as instance start
    // fresh on the next launch.
    android.os.Process.killProcess(android.os.Process.myPid());
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (this.gameView != null) {
      this.gameView.handleTouch(event);
    }
    // Always reports the touch as consumed, even when no view exists yet.
    return true;
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (this.gameView == null) {
      return false;
    }
    // Repeats from a held key go to default handling, so only the first press reaches the checks
    // below.
    if (event.getRepeatCount() > 0) {
      return super.onKeyDown(keyCode, event);
    }
    // Printing keys such as letters and digits are swallowed.
    if (event.isPrintingKey()) {
      return true;
    }
    // Home is swallowed, Back is handed to the game view
    if (keyCode == KeyEvent.KEYCODE_HOME) {
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      this.gameView.handleBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
