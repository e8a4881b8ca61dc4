package com.dalrevan.ChiKuneDoLite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.engine.AdHelper;
import com.game.engine.ByteReader;
import com.engine.ClockHelper;
import com.engine.DrawCommand;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.engine.util.TextureLoader;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{

  public static String baseUrl = "http://www.studio.example/";
  public static int frameCounter;
  public static int screenWidth;
  public static int screenHeight;
  public static int opId;
  static byte[] keyBytes;
  public static Context context;
  private static Thread gameThread;
  // opId is still 0 when this is built
  public static String gameUrl = "http://www.studio.example/?game_content_id=86010&op=" + GameView.opId;

  // Subsystem instances
  static AdHelper adHelper = new AdHelper();
  static TextureLoader analyticsTracker = new TextureLoader();
  public static String messageOne = null;
  public static String authToken = null;
  public static String messageThree = null;
  public static String messageFour = null;
  public static String messageFive = null;
  static int tickCounter = 0;
  static boolean paused = false;
  public static final int[] colorCycle = {0xff0000, 0xffff00, 0x00ff00, 0x0000ff};
  public static boolean initialized = false;
  public static boolean musicOn = false;
  public static boolean finished = false;
  static SoundManager sound = new SoundManager();
  static ByteReader inputState = new ByteReader();
  static GameGraphics painter = new GameGraphics();
  static ClockHelper clock = new ClockHelper();
  static SpriteCache hudRenderer = new SpriteCache();
  static GameConstants gameData = new GameConstants();
  static ActionDecoder spriteRenderer = new ActionDecoder();
  static DialogScene effectManager = new DialogScene();
  public static final int highlightColor = GameGraphics.rgb(250, 216, 0);
  public static final int highlightShadowColor = GameGraphics.rgb(179, 44, 0);
  public static final int labelColor = GameGraphics.rgb(250, 216, 0);
  public static final int labelShadowColor = GameGraphics.rgb(179, 44, 0);
  static byte stageCount = 18;
  static byte currentStage = 0;
  static byte currentMode = 0;
  static String playerName = null;
  public static final int blackColor = GameGraphics.rgb(0, 0, 0);
  static int highScore = 0;
  static String scoreText = "";
  static int[] rankScores = {0, 0, 0, 0, 0};
  static int[] rankLevels = {0, 0, 0, 0, 0};
  static boolean dataLoaded = false;
  static boolean resumePending = false;
  static int playCount = 0;
  static int gameStage = 0;
  static int gameLevel = 1;
  static int gameRound = 0;
  static int[][] tintTable = {{200, 200, 200}, {200, -100, -100}, {-100, -100, -50}, {-100, -100, 100}};
  // Each entry is {palette index, red, green, blue}
  static int[][][] paletteSwaps = {{{-1, 250, 250, 250}}, {{2, 97, 5, 0}, {9, 197, 12, 0}, {17, 232, 8, 0}},
      {{2, 0, 24, 130}, {3, 0, 13, 185}, {4, 130, 145, 254}, {5, 0, 30, 255}, {13, 0, 24, 146}, {19, 204, 134, 0},
          {20, 255, 204, 0}}, {{10, 12, 93, 151}, {16, 0, 54, 92}, {20, 0, 76, 129}, {21, 4, 139, 190}},
      {{18, 63, 138, 2}, {19, 22, 101, 1}, {20, 113, 200, 0}},
      {{9, 52, 26, 0}, {12, 165, 93, 0}, {13, 203, 115, 5}, {14, 82, 41, 0}, {17, 117, 65, 0}, {28, 9, 167, 1},
          {29, 1, 124, 7}},
      {{0, 73, 50, 0}, {1, 36, 36, 36}, {2, 116, 0, 11}, {4, 145, 86, 0}, {5, 105, 59, 0}, {6, 136, 136, 143},
          {9, 212, 0, 19}, {10, 125, 125, 125}, {12, 105, 105, 105}, {13, 68, 68, 68}, {17, 245, 0, 28}},
      {{0, 49, 30, 0}, {1, 125, 0, 0}, {2, 34, 34, 34}, {4, 98, 49, 0}, {5, 71, 34, 0}, {6, 255, 96, 96},
          {9, 69, 69, 69}, {10, 235, 0, 0}, {12, 185, 0, 0}, {13, 146, 0, 0}},
      {{0, 54, 64, 24}, {1, 110, 120, 56}, {3, 81, 88, 40}, {10, 125, 170, 30}, {15, 77, 120, 32},
          {22, 24, 47, 0}, {23, 88, 146, 26}, {24, 59, 94, 23}}};
  static int loadProgress = 0;
  static int loadStep = 0;
  static int loadState = 0;
  static boolean loadFinished = false;
  public static long lastTime = 0L;

  int viewLeft;
  int viewTop;
  int viewRight;
  int viewBottom;
  int playerAction;
  int bossAction;
  int shakeX;
  int shakeY;
  int[] bossParams;
  private SurfaceHolder surfaceHolder;

  // Loading and state
  public ProgressDialog progressDialog;
  public int state = 1;
  public boolean running3 = false;
  boolean running4 = false;
  int counter = 0;
  public int roundTimer = 150;
  /**
   * This is computed once, when the field is set, from the starting value of roundTimer: 150 * 12
   * / 100 = 18. Later changes to roundTimer do not change it.
   */
  final int buttonHeight = roundTimer * 12 / 100;
  ColorFilter colorFilter = null;
  private Handler uiHandler = new DownloadHandler(this);
  byte playerLives = 3;
  byte enemyLives = 3;
  int tapCount = 0;
  int cursorY = 0;
  int scoreBonus = 0;
  int dragDeltaX = 0;
  int dragPrevX = 0;
  int comboLength = 0;
  String debugLog = "";
  int scrollX = 0;
  int pendingFlag = 0;
  int touchTime = 0;
  boolean touchHeld = false;
  int lastTouchX = 0;
  int lastTouchY = 0;
  int swipeCount = 0;
  int swipeDir = 0;
  int holdTime = 0;
  float[] touchScale = {1.0F, 1.0F};
  int touchScaleMode = 1;
  int swipeThreshold = 3;
  StageInfo stageInfo = new StageInfo();
  Random random = new Random();
  private int comboPhase = 0;
  boolean dialogOpen = false;
  StringBuffer textBuffer = new StringBuffer(32);
  boolean textDirty = false;
  byte[] configBytes = {1, 0, 0, 3, 1, 2, 0, 0};
  byte[] saveBuffer = new byte[16];
  int menuDelay = 10;
  int menuIndex = 0;
  boolean loadingDone = false;
  boolean firstFrame = true;
  boolean showDebug = false;
  SpriteAnim titleAnim = new SpriteAnim();
  ViewLayer camera = new ViewLayer();
  ViewLayer poolB = new ViewLayer();
  int layerCount = 0;
  short[] bgOffsets = new short[4];
  short[][] bgRows = new short[4][];
  int entityCount = 0;
  Entity[] entities = new Entity[128];
  World world = new World();
  int effectCount = 0;
  Effect[] effects = new Effect[64];
  int[] scores = new int[2];
  int roundIndex = 0;
  int roundWins = 0;
  int roundLosses = 0;
  int roundTime = 0;
  int roundNumber = 1;
  // Input bit values
  final int inputNone;
  final int inputUp;
  final int inputDown;
  final int inputLeft;
  final int inputRight;
  final int inputA;
  final int inputB;
  final int inputC;
  final int inputD;
  final int[] directionKeys;
  final int[] directionFlags;
  final int[] directionFrames;
  final int attackRange;
  // Step offsets for the eight directions
  final int[] dirDx;
  final int[] dirDy;
  int moveTimer;
  boolean debugMode;
  boolean needsRedraw2;
  int[] inputQueue;
  int[] inputPos;
  int[] keyPressX;
  int[] keyPressY;
  int[] keyPressTime;
  int[] keyReleaseTime;
  byte[] keyStates;
  int[] padCenter;
  final int padRadius;
  final int padDeadZone;
  int padDir;
  boolean padActive;
  int padX;
  int padY;
  int padDx;
  int padDy;
  int padTimer;
  final int padSpeed;
  int powerGauge;
  int powerLevel;
  int powerTimer;
  int[] powerSlots;
  boolean powerReady;
  int hitCount;
  int hitTimer;
  int guardCount;
  int guardTimer;
  int counterCount;
  int counterTimer;
  int throwCount;
  int throwTimer;
  int specialCount;
  int specialMax;
  int specialTimer;
  boolean specialActive;
  int specialAnimIndex;
  final int[] specialAnimFrames;
  int blinkTimer;
  int blinkIndex;
  boolean blinkVisible;
  final int blinkPeriod;
  int menuX;
  int menuY;
  int menuSel;
  int menuItems;
  int menuScroll;
  int menuTimer;
  int menuSpeed;
  int menuSpacing;
  byte menuMode;
  int optionIndex;
  final int[] optionIds;
  int optionCount;
  int optionOffset;
  int centerX;
  int centerOffset;
  float zoomScale;
  final int cellWidth;
  final int cellHeight;
  int[] cursorXs;
  int[] cursorYs;
  int selRow;
  int selCol;
  int selTimer;
  int selState;
  final int slotSpacing;
  final int[] slotX;
  final int[] slotY;
  final int[] slotIcons;
  final int[] slotIconsAlt;
  final int[] slotIconsLocked;
  int slotIndex;
  int[] selectedChars;
  int selectTimer;
  int[] confirmedChars;
  int selectState;
  final int[] characterIds;
  SpriteAnim playerAnim;
  SpriteAnim enemyAnim;
  int fightTimer;
  int fightPhase;
  int fightFrame;
  int koTimer;
  int koPhase;
  final int maxRounds;
  final int firstRound;
  int countdownStart;
  int hudBaseY;
  int hudOffset;
  boolean hudVisible;
  int hudTimer;
  int hudFlash;
  int hudFade;
  final int arenaWidth;
  final int[] playerFrameWidths;
  final int[] enemyFrameWidths;
  final int minJumpFrames;
  final int maxJumpFrames;
  int jumpPower;
  int jumpTimer;
  int jumpHeight;
  int jumpDir;
  int landTimer;
  int dashTimer;
  int dashDir;
  int dashSpeed;
  int[] dashTrail;
  // Hit type bit values
  final int hitNormal;
  final int hitStrong;
  final int hitUpper;
  final int hitLow;
  final int hitKnockdown;
  final int hitGuard;
  final int hitCounter;
  final int hitThrow;
  final int hitSpecial;
  final int[][][] moveHitTable;
  int moveIndex;
  final int moveStep;
  final int[] moveDurations;
  int moveFrame;
  int[][] moveData;
  int aiTimer;
  int aiState;
  int aiTarget;
  int aiLastMove;
  int aiCooldown;
  int aiReaction;
  int aiThinkInterval;
  int aiCounter;
  int[] aiHistory;
  int aiHistoryIndex;
  int resultTimer;
  int resultState;
  boolean resultSoundOn;
  int resultFrame;
  final int sideLeft;
  final int sideRight;
  final int fadeDuration;
  final int fadeStep;
  int cameraY;
  int cameraX;
  int cameraOffset;
  int cameraTargetX;
  int cameraTargetY;
  float cameraEaseX;
  float cameraEaseY;
  int cameraLimit;
  float cameraZoomX;
  float cameraZoomY;
  ChiKuneDo activity;
  AdController callback;

  public GameView(final Context context1)
  {
    super(context1);
    // The values are single bits, so several inputs can be OR'd into one int. For example, up plus
    // A is 1 | 16 = 17.
    inputNone = 0;
    inputUp = 1;
    inputDown = 2;
    inputLeft = 4;
    inputRight = 8;
    inputA = 16;
    inputB = 32;
    inputC = 64;
    inputD = 128;
    // Each index matches the same index in dirDx/dirDy and directionFrames. Indices 0-3 are the
    // diagonal steps (frame 9) and 4-7 the straight steps (frame 10).
    directionKeys = new int[]{8, 2, 4, 6, 1, 5, 7, 3};
    directionFlags = new int[]{0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
    directionFrames = new int[]{9, 9, 9, 9, 10, 10, 10, 10};
    attackRange = 38;
    dirDx = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
    dirDy = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
    moveTimer = 0;
    debugMode = false;
    needsRedraw2 = false;
    inputQueue = null;
    inputPos = new int[2];
    keyPressX = new int[8];
    keyPressY = new int[8];
    keyPressTime = new int[8];
    keyReleaseTime = new int[8];
    keyStates = new byte[8];
    padCenter = new int[2];
    padRadius = 120;
    padDeadZone = 50;
    padDir = 0;
    padActive = false;
    padX = 0;
    padY = 0;
    padDx = 0;
    padDy = 0;
    padTimer = 0;
    padSpeed = 1;
    powerGauge = 0;
    powerLevel = 0;
    powerTimer = 0;
    powerSlots = new int[3];
    powerReady = false;
    hitCount = 0;
    hitTimer = 0;
    guardCount = 0;
    guardTimer = 0;
    counterCount = 0;
    counterTimer = 0;
    throwCount = 0;
    throwTimer = 0;
    specialCount = 0;
    specialMax = 5;
    specialTimer = 0;
    specialActive = false;
    specialAnimIndex = 0;
    specialAnimFrames = new int[]{84, 85, 86, 85};
    blinkTimer = 0;
    blinkIndex = 0;
    blinkVisible = true;
    blinkPeriod = 10;
    menuX = 0;
    menuY = 0;
    menuSel = 0;
    menuItems = 5;
    menuScroll = 0;
    menuTimer = 0;
    menuSpeed = 2;
    menuSpacing = 12;
    menuMode = 0;
    optionIndex = 0;
    optionIds = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    optionCount = 10;
    optionOffset = 0;
    // This runs before painter.setup further down, so it takes designWidth as it stands at that
    // moment. A design width of 480 would give 240.
    centerX = GameGraphics.designWidth >> 1;
    centerOffset = 0;
    zoomScale = 1.0F;
    cellWidth = 22;
    cellHeight = 26;
    cursorXs = new int[3];
    cursorYs = new int[3];
    selRow = 0;
    selCol = 0;
    selTimer = 0;
    selState = 0;
    slotSpacing = 68;
    slotX = new int[]{180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384};
    slotY = new int[]{60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200};
    slotIcons = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    slotIconsAlt = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    slotIconsLocked = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    slotIndex = 0;
    selectedChars = new int[]{0, 0};
    selectTimer = 0;
    confirmedChars = new int[]{0, 0};
    selectState = 0;
    characterIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, -1};
    playerAnim = new SpriteAnim();
    enemyAnim = new SpriteAnim();
    fightTimer = 0;
    fightPhase = 0;
    fightFrame = 0;
    koTimer = 0;
    koPhase = 0;
    maxRounds = 3;
    firstRound = 0;
    countdownStart = 9;
    // Like centerX, this reads SpriteCache.topMargin before hudRenderer.init runs.
    hudBaseY = SpriteCache.topMargin + 110;
    hudOffset = 0;
    hudVisible = false;
    hudTimer = 0;
    hudFlash = 0;
    hudFade = 0;
    arenaWidth = 648;
    playerFrameWidths = new int[]{24, 23, 24, 24, 23, 24, 23, 24};
    enemyFrameWidths = new int[]{24, 23, 24, 24, 23, 24, 24, 24};
    minJumpFrames = 2;
    maxJumpFrames = 6;
    jumpPower = 1;
    jumpTimer = 0;
    jumpHeight = 0;
    jumpDir = 0;
    landTimer = 0;
    dashTimer = 0;
    dashDir = 0;
    dashSpeed = 0;
    dashTrail = new int[3];
    // These are single bits like the input values. The last entry of each moveHitTable row uses
    // them, and 32 is hitGuard.
    hitNormal = 1;
    hitStrong = 2;
    hitUpper = 4;
    hitLow = 8;
    hitKnockdown = 16;
    hitGuard = 32;
    hitCounter = 64;
    hitThrow = 128;
    hitSpecial = 256;
    // There are eight moves with two rows each. The first row differs only in its hit bit, and the
    // second row is the same for every move.
    moveHitTable = new int[][][]{{{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 8}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}}};
    moveIndex = 0;
    moveStep = 1;
    moveDurations = new int[]{7, 7, 5};
    moveFrame = 0;
    moveData = null;
    aiTimer = 0;
    aiState = 0;
    aiTarget = 0;
    aiLastMove = -1;
    aiCooldown = 0;
    aiReaction = 5;
    aiThinkInterval = 60;
    aiCounter = 0;
    aiHistory = new int[10];
    aiHistoryIndex = 0;
    resultTimer = 0;
    resultState = 0;
    resultSoundOn = true;
    resultFrame = 0;
    sideLeft = 0;
    sideRight = 1;
    fadeDuration = 30;
    fadeStep = 10;
    cameraY = 50;
    cameraX = 0;
    cameraOffset = -100;
    cameraTargetX = 0;
    cameraTargetY = 0;
    cameraEaseX = 0.4F;
    cameraEaseY = 0.4F;
    cameraLimit = 600;
    cameraZoomX = 1.0F;
    cameraZoomY = 1.0F;

    context = context1;
    setFocusable(true);

    finished = false;
    // Initialize input and subsystems
    inputState.reset();

    if (!initialized)
    {
      initialized = true;
    }

    activity = ChiKuneDo.instance;
    // The order matters: setup, then resetLayout, then measureFont, then reading the design size
    // and passing the viewport. The same sequence is repeated in surfaceChanged and rotateScreen
    // so that touch regions match the drawing after any size change.
    painter.setup(activity.screenWidth, activity.screenHeight);
    painter.resetLayout();
    running3 = true;
    loadingDone = false;

    setGameState(1);

    analyticsTracker.init(context, "86010");
    inputState.init(context);
    sound.initialize(context);
    adHelper.init(context);

    if (AdHelper.mode == 0)
    {
      painter.measureFont(true);
    }
    else
    {
      painter.measureFont(false);
    }

    screenWidth = GameGraphics.designWidth;
    screenHeight = GameGraphics.designHeight;
    // The viewport given to ByteReader is in the same logical units that handleTouch produces, so
    // touch hits line up with drawn regions.
    ByteReader.setViewport(GameGraphics.offsetX, GameGraphics.offsetY, GameGraphics.logicalWidth, GameGraphics.logicalHeight);

    // The clock is started and then reset, so the time for this view begins at zero.
    ClockHelper.start();
    ClockHelper.reset();

    hudRenderer.init(inputState, painter, adHelper);
    // Wire dependencies into the dialog component
    DialogScene scene = effectManager;
    // These are static fields of DialogScene, so they are shared by every scene. Only the fields
    // set through scene below belong to this instance.
    DialogScene.graphics = painter;
    DialogScene.spriteCache = hudRenderer;
    DialogScene.clock = clock;
    DialogScene.input = inputState;
    DialogScene.actionDecoder = spriteRenderer;
    DialogScene.adHelper = adHelper;
    scene.blinkInterval = 3;
    scene.blinkCounter = 3;
    scene.flags = 16777216;
    scene.text = null;
    scene.currentLine = null;

    camera.setResources(inputState);
    poolB.setResources(inputState);
    comboPhase = 0;
    callback = ChiKuneDo.instance.adHelper;

    colorFilter = GameGraphics.createShadowFilter();

    initGameThread();
  }

  final void startLoading()
  {
    progressDialog = new ProgressDialog(activity);
    progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
    // The dialog is shown before the thread starts, so it is already on screen when loading
    // begins.
    new LoadingThread(this).start();
  }

  public final void showAlert(final String title, final String msg)
  {
    new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton("確定", new ExitConfirmListener(this))
        .setOnCancelListener(new ExitCancelListener(this)).show();
  }

  final void runOnUi()
  {
    ChiKuneDo.instance.runOnUiThread(new ExitDialogRunnable(this));
  }

  /** Creates the game loop thread if it does not exist yet. */
  private void initGameThread()
  {
    // gameThread is static, so only the first call in a process creates it and registers this view
    // for surface callbacks.
    if (gameThread != null)
    {
      return;
    }

    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    gameThread = new GameLoopThread(this);
  }

  @Override
  public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
  {

    painter.setup(activity.screenWidth, activity.screenHeight);
    painter.resetLayout();

    if (AdHelper.mode == 0)
    {
      painter.measureFont(true);
    }
    else
    {
      painter.measureFont(false);
    }

    screenWidth = GameGraphics.designWidth;
    screenHeight = GameGraphics.designHeight;

    ByteReader.setViewport(GameGraphics.offsetX, GameGraphics.offsetY, GameGraphics.logicalWidth, GameGraphics.logicalHeight);

  }

  @Override
  public final void surfaceCreated(SurfaceHolder arg0)
  {

    // Create the main game loop thread if needed
    if (gameThread == null)
      initGameThread();

    // State 1 means the thread has not been started. Moving to 2 right after start() keeps a later
    // surfaceCreated from starting the same Thread twice, which Java rejects with
    // IllegalThreadStateException.
    if (state == 1)
    {
      gameThread.start();
      setGameState(2);
    }
  }

  private void startUpdateThread()
  {
    new ConfigSaveThread(this).start();
  }

  /**
   * The states in use are 0 paused, 1 created and not started, 2 running, and 3 stopped. The new
   * value is stored before any branch, so even 3 is recorded.
   */
  public final void setGameState(int newState)
  {
    int prev = state;
    state = newState;

    if (newState == 3)
    {
      System.out.println("stop");
      return;
    }

    // This only acts on a change into 2. Setting 2 again while already running does nothing.
    if (newState == 2 && prev != 2)
    {
      System.out.println("running all");

      // Music resumes only when coming back from a pause. The first switch from 1 to 2 leaves it
      // alone.
      if (prev == 0)
        sound.resumeMusic();

      // Input is reset so that touches held before the pause or the start are not seen as still
      // pressed.
      inputState.reset();
      return;
    }

    if (newState == 0)
    {
      System.out.println("pause all");
      sound.pauseMusic();
    }
  }

  public final boolean handleTouch(MotionEvent event)
  {
    int touchCount = event.getPointerCount();

    int eventEvent = event.getAction();

    // Bits 8-15 of the action hold the pointer index for POINTER_DOWN and POINTER_UP. Only the
    // pointer at that index is treated as pressed or released.
    int index = (eventEvent & 0xFF00) >> 8;

    int action = eventEvent & MotionEvent.ACTION_MASK;

    inputState.touchCount = touchCount;
    if (debugMode)
      debugLog = touchCount + "," + index;

    for (int i = 0; i < touchCount; i++)
    {

      // A failure while reading one pointer is dropped, so the remaining pointers in this event
      // are still handled.
      try
      {

        float x;
        float y;

        // With a single pointer, getX() and getY() read the same values as index 0.
        if (touchCount == 1)
        {
          x = event.getX();
          y = event.getY();
        }
        else
        {
          x = event.getX(i);
          y = event.getY(i);
        }

        // The letterbox offset is subtracted before scaling so that a touch on the top-left corner
        // of the drawn area maps to logical (0, 0). Reversing the order would scale the offset as
        // well.
        x -= GameGraphics.letterboxX;
        y -= GameGraphics.letterboxY;

        scrollX = (int) (GameGraphics.scaleX * x);
        pendingFlag = (int) (GameGraphics.scaleY * y);

        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN))
        {
          if (i == index)
          {
            if (debugMode)
              debugLog += "(" + i + ")" + "DOWN:" + scrollX + "," + pendingFlag + "," + x + "," + y;
            scoreBonus = 0;

            dragDeltaX = 0;
            dragPrevX = 0;
            comboLength = scrollX;
            cursorY = scrollX;
            inputState.onTouch(i, scrollX, pendingFlag, ClockHelper.now(), 1);
          }

        }

        // MOVE carries no pointer index, so every active pointer is forwarded. The shared drag
        // fields end up holding the values of the last pointer in the loop.
        if (action == MotionEvent.ACTION_MOVE)
        {
          if (debugMode)
            debugLog += "(" + i + ")" + "MOVE:" + scrollX + "," + pendingFlag + "," + x + "," + y;
          // dragDeltaX keeps the x of the previous move and dragPrevX gets the change since then.
          // After a DOWN both are 0, so the first move's change equals its full x.
          dragPrevX = scrollX - dragDeltaX;
          dragDeltaX = scrollX;

          inputState.onTouch(i, scrollX, pendingFlag, ClockHelper.now(), 1);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
        {
          Log.d("ChiKuneDoLite", i + "UP" + index);
          if (i == index)
          {
            if (debugMode)
              debugLog += "(" + i + ")" + "UP" + scrollX + "," + pendingFlag + "," + x + "," + y;
            // One is added so that a release at x = 0 still stores a non-zero value (1). Zero is
            // what a DOWN leaves here, so it can mark "no release yet".
            scoreBonus = scrollX + 1;
            // The last argument is 2 for a release. DOWN and MOVE both pass 1.
            inputState.onTouch(i, scrollX, pendingFlag, ClockHelper.now(), 2);
          }

        }

      }
      catch (Exception e)
      {
      }
    }

    // The event is always reported as handled, whatever happened in the loop.
    return true;
  }

  public final void rotateScreen()
  {
    // The layout is rebuilt only while running. A paused view is first switched to 2, which
    // resumes music, and is not re-laid out in this call.
    if (state == 2)
    {
      activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      ChiKuneDo.hideSystemUi();
      Point point = ChiKuneDo.getScreenSize(activity);
      activity.screenWidth = point.x;
      activity.screenHeight = point.y;
      painter.setup(activity.screenWidth, activity.screenHeight);
      painter.resetLayout();

      screenWidth = GameGraphics.designWidth;
      screenHeight = GameGraphics.designHeight;

      ByteReader.setViewport(GameGraphics.offsetX, GameGraphics.offsetY, GameGraphics.logicalWidth, GameGraphics.logicalHeight);
    }

    if (state == 0)
    {
      setGameState(2);
    }
  }

  /**
   * Old regions and touches are cleared before new ones are added. The layout below depends on the
   * current logical size.
   */
  private void showTitleScreen()
  {
    needsRedraw2 = true;

    DrawCommand cmd = new DrawCommand();
    inputState.clear();
    inputState.touchCount = 0;
    inputState.reset();

    // reset is called only once. Each later region sets every field it uses, so no value carries
    // over from the region before.
    cmd.reset();
    cmd.color = 0x81100000;
    cmd.kind = 0;
    cmd.x = 74;
    // The offsets are measured from the bottom. For a logical height of 480, y is 480 - 100 + 27 =
    // 407.
    cmd.y = GameGraphics.logicalHeight - 100 + 27;
    cmd.width = 140;
    cmd.height = 140;
    inputState.add(cmd);

    cmd.color = 0x80100000;
    cmd.kind = 12;
    cmd.x = GameGraphics.logicalWidth - 83 + 28;
    cmd.y = GameGraphics.logicalHeight - 143 + 27;
    cmd.width = 40;
    cmd.height = 40;
    inputState.add(cmd);

    cmd.color = 0x80100000;
    cmd.kind = 7;
    cmd.x = GameGraphics.logicalWidth - 154;
    cmd.y = GameGraphics.logicalHeight - 68 + 27;
    cmd.width = 40;
    cmd.height = 40;
    inputState.add(cmd);

    cmd.color = 0x80100000;
    cmd.kind = 17;
    cmd.x = GameGraphics.logicalWidth - 83 + 32;
    cmd.y = 80;
    cmd.width = 50;
    cmd.height = 50;
    inputState.add(cmd);

    cmd.color = 0x80100000;
    cmd.kind = 16;
    // x sits at half the width while the width is the full width. This region spans the whole
    // logical screen only if x and y are centres.
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.logicalHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.logicalHeight;
    inputState.add(cmd);

    cmd.color = 0x80100000;
    cmd.kind = 52;
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.logicalHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.logicalHeight;
    inputState.add(cmd);
  }

  private void showResultScreen()
  {
    // This clears the flag that showTitleScreen sets, so it records which of the two region sets
    // is active.
    needsRedraw2 = false;

    DrawCommand cmd = new DrawCommand();
    inputState.clear();
    inputState.touchCount = 0;
    inputState.reset();

    cmd.reset();
    cmd.color = 0x80100000;
    cmd.kind = 7;
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.designHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.designHeight;
    inputState.add(cmd);
  }

}
