/*
 * Runs a two-fighter game on an Android SurfaceView, from the loading intro through the menus,
 * role selection, the versus screen, the rounds and their results, continue, game over and the
 * ending. Each fight tick calls updateAllFighters, which moves every fighter, runs the opponent's
 * script, advances attack states and spawns effects, and then updateEffects, which ages the
 * effects and applies their hits. A decided round is reported as bits in inputFlags and played out
 * step by step by updateRoundEnd. Every screen installs its own touch layout on the shared input
 * by clearing it and adding regions, and update and the draw code read the same key ids. The
 * constructor sizes the graphics before it copies the design sizes, and the loop thread is started
 * only by surfaceCreated while state is 1.
 */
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

import com.engine.ClockHelper;
import com.engine.GameImage;
import com.engine.Language;
import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.game.engine.TouchRegion;
import com.game.engine.loader.TextureLoader;
import java.util.Random;

/**
 * The game's SurfaceView. It owns up to 128 fighters and 64 effects; fight keeps direct references
 * to the two active fighters. Screen size, input, sound, drawing and the dialog scene are static, so
 * every GameView instance shares them.
 *
 * tick() advances a game-wide state machine by one step per call; update() drives menuScreen for
 * menus while menuOpen is set, and gamePhase otherwise. renderFrame draws one frame under the
 * view's monitor, picking the scene from gamePhase and its timers, then advances the clocks and
 * the banner layout.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback
{

  public static String baseUrl = "http://www.studio.example/";
  /**
   * Incremented once per drawn frame at the end of renderFrame. Blinks, bobbing buttons and icon
   * cycles read its low bits, so frameCounter & 1 is true on every other frame and frameCounter %
   * 9 / 3 steps through 0, 1, 2 every three frames.
   */
  public static int frameCounter;
  /** Screen width. */
  // Screen dimensions
  public static int screenWidth;
  /** Screen height. */
  public static int screenHeight;
  /**
   * gameUrl below reads this field only once, when the static initializer runs, so later
   * assignments to opId leave gameUrl unchanged.
   */
  public static int opId;
  /**
   * Holds the bytes of the map asset read by loadMapData. loadMap sets it back to null once the
   * fighters are spawned, so the bytes are kept only while a level is being set up.
   */
  static byte[] keyBytes;
  /**
   * Set from the constructor argument; showAlert builds its dialog on this context.
   */
  public static Context context;
  /**
   * Static, so the loop thread outlives a single view: initGameThread creates it only while it is
   * still null, and surfaceCreated starts it.
   */
  private static Thread gameThread;
  // opId is still 0 when this is built
  public static String gameUrl = "http://www.studio.example/?game_content_id=86010&op=" + GameView.opId;

  // Subsystem instances
  static Language language = new Language();
  static TextureLoader textureLoader = new TextureLoader();
  public static String messageOne = null;
  public static String authToken = null;
  public static String messageThree = null;
  public static String messageFour = null;
  public static String messageFive = null;
  static int tickCounter = 0;
  /**
   * Switched on in selection step 100 when keys[24] is nonzero or IntroScreen flag 2 is set.
   * updateAllFighters then lets keys 12, 14 and 16 change health and energy.
   */
  static boolean cheatMode = false;
  /**
   * Set true by the constructor and cleared again by shutdown.
   */
  public static boolean initialized = false;
  /**
   * Once shutdown sets it, renderFrame returns before it takes the view's monitor, so no further
   * frame is drawn.
   */
  public static boolean shuttingDown = false;
  /**
   * While true, tick returns right after its idle handling and the in-game part of update returns
   * at once. setState sets it for the pause menu and clears it for state 8; the constructor and
   * resetLevel clear it too.
   */
  public static boolean finished = false;
  // Game subsystem instances
  static SoundManager sound = new SoundManager();
  /** Key input servicing. */
  static ByteReader input = new ByteReader();
  /** Graphics servicing. */
  static GameGraphics graphics = new GameGraphics();
  /**
   * When clock.isLimited() is true, startGame picks background frame 9 and setFrame pins
   * frameCount to 10.
   */
  static ClockHelper clock = new ClockHelper();
  static SpriteCache spriteCache = new SpriteCache();
  static GameConstants gameData = new GameConstants();
  /** Sprites servicing. */
  static ActionDecoder actionDecoder = new ActionDecoder();
  /** Dialog servicing. */
  static DialogScene dialogScene = new DialogScene();
  public static final int highlightColor = GameGraphics.makeColor(250, 216, 0);
  public static final int highlightShadowColor = GameGraphics.makeColor(179, 44, 0);
  static byte stageCount = 18;
  static byte currentStage = 0;
  static byte currentMode = 0;
  static String playerName = null;
  public static final int blackColor = GameGraphics.makeColor(0, 0, 0);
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
  /**
   * Stays 0 until the intro's second step sets it to 1 and starts ResourceLoadThread. isLoaded()
   * treats any value of 2 or more as done.
   */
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
  /**
   * View run state handled by setGameState: 1 before the loop starts, 2 running, 0 paused and 3
   * stopped. surfaceCreated starts the loop thread only while it is 1.
   */
  public int state = 1;
  /**
   * Cleared by surfaceDestroyed under the view's monitor; renderFrame draws nothing while it is
   * false.
   */
  public boolean surfaceReady = false;
  boolean running4 = false;
  int counter = 0;
  public int roundTimer = 150;
  /**
   * Field initializers run in declaration order, so roundTimer is already 150 here and
   * buttonHeight becomes 150 * 12 / 100 = 18.
   */
  final int buttonHeight = roundTimer * 12 / 100;
  ColorFilter colorFilter = null;
  /**
   * Receives the messages 8, 11 and 12 that menu screen 100 sends while it runs its download
   * steps.
   */
  private Handler uiHandler = new DownloadHandler(this);
  byte playerLives = 3;
  byte enemyLives = 3;
  int tapCount = 0;
  int dragStartX = 0;
  /**
   * 0 while a finger is down. An UP stores touchX + 1, so a release at logical x 0 still gives a
   * nonzero value.
   */
  int releaseX = 0;
  int lastMoveX = 0;
  int moveDeltaX = 0;
  int downX = 0;
  /**
   * Built by handleTouch only while debugMode is set.
   */
  String debugLog = "";
  /**
   * Last touch position after handleTouch has removed the letterbox and scaled it into logical
   * units.
   */
  int touchX = 0;
  int touchY = 0;
  int touchTime = 0;
  boolean touchHeld = false;
  int lastTouchX = 0;
  int lastTouchY = 0;
  int swipeCount = 0;
  int swipeDir = 0;
  int holdTime = 0;
  /**
   * Shared by randomInt and by the screen shake in drawFrame.
   */
  Random random = new Random();
  /**
   * Top-level phase read by tick, update and renderFrame, for example 5 loading intro, 10 waiting
   * for the menu to close, 18 round start, 20 fighting, 30 role selection, 40 versus screen, 200
   * round end, 400 intro dialog, 1000 game over, 2000 continue and 9999 ending.
   */
  private int gamePhase = 0;
  StringBuffer textBuffer = new StringBuffer(32);
  boolean textDirty = false;
  int menuDelay = 10;
  int menuIndex = 0;
  ActState titleAnim = new ActState();
  /**
   * Tile map whose cameraX and cameraY give the view scroll used by drawFrame, drawEffects and
   * clampX.
   */
  TileMap camera = new TileMap();
  /**
   * Reset together with camera by reset(1) and given the same input source in the constructor.
   */
  TileMap poolB = new TileMap();
  int layerCount = 0;
  short[] bgOffsets = new short[4];
  short[][] bgRows = new short[4][];
  /**
   * Number of live entries at the front of effects. addEffect appends at this index, and
   * updateEffects fills each removed slot with the last live entry.
   */
  int effectCount = 0;
  /**
   * Fixed 64 slots; addEffect ignores any effect offered while all of them are in use.
   */
  ClipRect[] effects = new ClipRect[64];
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
  final int attackRange;
  int moveTimer;
  boolean debugMode;
  boolean controlsVisible;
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
  boolean powerReady;
  int hitTotal;
  int hitTimer;
  int guardCount;
  int guardTicks;
  int counterCount;
  int counterTimer;
  int throwCount;
  int throwTimer;
  int specialCount;
  int specialMax;
  int specialTimer;
  boolean specialActive;
  int specialAnimIndex;
  int blinkFrames;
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
  int optionCount;
  int optionOffset;
  int centerX;
  int centerOffset;
  /**
   * Press feedback scale for menu buttons: set to 1.05 when a button is pressed, grown by 0.05 per
   * update, and taken as a confirmation once it reaches 1.2.
   */
  float zoomScale;
  final int cellWidth;
  final int cellHeight;
  int selRow;
  int selCol;
  int selTimer;
  int selState;
  final int slotSpacing;
  /**
   * Twelve grid positions in three rows of four, 68 pixels apart; buildButtons and the selection
   * screen use only the first nine.
   */
  final int[] slotX;
  final int[] slotY;
  final int[] slotIconsAlt;
  final int[] slotIconsLocked;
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
  final int minJumpFrames;
  final int maxJumpFrames;
  int jumpPower;
  int jumpTicks;
  int jumpHeight;
  int jumpDir;
  int landTimer;
  int dashTimer;
  int dashDir;
  int dashSpeed;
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
  int moveIndex;
  final int moveStep;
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
  /**
   * These start with fixed values, but initCamera replaces cameraX and cameraY, and drawFrame
   * reads them with cameraZ and cameraW as the culling box.
   */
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
  /**
   * Read from ChiKuneDo.instance in the constructor; its stored screen size feeds every
   * graphics.setup call.
   */
  ChiKuneDo activity;
  /**
   * Taken from the activity in the constructor; many states show, hide or reload ads through it.
   */
  AdManager adManager;

  /**
   * Gives every field its starting value, sizes the graphics from the activity, sets up the input,
   * sound, language and sprite subsystems, wires the dialog scene and finally creates the loop
   * thread, which is started later by surfaceCreated.
   */
  public GameView(final Context context1)
  {
    super(context1);
    inputNone = 0;
    inputUp = 1;
    inputDown = 2;
    inputLeft = 4;
    inputRight = 8;
    inputA = 16;
    inputB = 32;
    inputC = 64;
    inputD = 128;
    // Each index matches the same index in dirDeltaX/dirDeltaY and keyGroupMap. Indices 0-3 are the
    // diagonal steps (frame 9) and 4-7 the straight steps (frame 10).
    keyCodeMap = new int[]{8, 2, 4, 6, 1, 5, 7, 3};
    // Passed as the last argument of drawSpriteSheet when drawOverlay draws the pressed-direction
    // pad image for the matching index.
    keyFlagMap = new int[]{0, 131072, 262144, 524288, 0, 262144, 524288, 131072};
    keyGroupMap = new int[]{9, 9, 9, 9, 10, 10, 10, 10};
    attackRange = 38;
    // drawOverlay multiplies these by 38 to move the stick knob, so index 0 shifts it 38 pixels
    // left and 38 pixels up.
    dirDeltaX = new int[]{-1, 1, 1, -1, 0, 0, -1, 1};
    dirDeltaY = new int[]{-1, -1, 1, 1, -1, 1, 0, 0};
    moveTimer = 0;
    debugMode = false;
    controlsVisible = false;
    // Left null so drawNumber builds it on its first call.
    digitOffsets = null;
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
    // counters[0] and counters[1] are short step counters reused by the result tally and the
    // ending; counters[2] holds the player's score when the tally starts.
    counters = new int[3];
    roundClock = new int[2];
    powerReady = false;
    hitTotal = 0;
    hitTimer = 0;
    guardCount = 0;
    guardTicks = 0;
    counterCount = 0;
    counterTimer = 0;
    throwCount = 0;
    throwTimer = 0;
    specialCount = 0;
    specialMax = 5;
    specialTimer = 0;
    specialActive = false;
    specialAnimIndex = 0;
    // Image offsets cycled by the intro dialog screen; as animFrame runs 0, 1, 2, 3 the images go
    // 84, 85, 86, 85, so the loop swings back and forth.
    animFrames = new int[]{84, 85, 86, 85};
    blinkFrames = 0;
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
    // Touch ids 7 to 16. The menu loop reads the first four and the selection grid the first nine.
    menuButtonIds = new int[]{7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    optionCount = 10;
    optionOffset = 0;
    // This runs before graphics.setup further down, so it takes designWidth as it stands at that
    // moment. A design width of 480 would give 240.
    centerX = GameGraphics.designWidth >> 1;
    centerOffset = 0;
    zoomScale = 1.0F;
    cellWidth = 22;
    cellHeight = 26;
    bannerX = new int[3];
    bannerY = new int[3];
    selRow = 0;
    selCol = 0;
    selTimer = 0;
    selState = 0;
    slotSpacing = 68;
    slotX = new int[]{180, 248, 316, 384, 160, 228, 296, 364, 180, 248, 316, 384};
    slotY = new int[]{60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200};
    // Entry i is the image for role i + 1, so slotImages[role - 1] finds a role's picture; entry 8
    // is the grid cell whose keyMap value is -1.
    slotImages = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    slotIconsAlt = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    slotIconsLocked = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 220};
    selectStep = 0;
    // Role picked in each of the two selection slots, 1-based, with 0 meaning none; startGame sets
    // both to 1.
    cardValues = new int[]{0, 0};
    cursorCX = 0;
    // Grid cell, 0 to 8, under each slot's cursor.
    cardIndex = new int[]{0, 0};
    cardSlot = 0;
    // Maps a grid cell to a role: cells 0 to 7 give roles 1 to 8, and cell 8 gives -1, which makes
    // selection step 10 pick a random role.
    keyMap = new int[]{1, 2, 3, 4, 5, 6, 7, 8, -1};
    playerAnim = new ActState();
    opponentAnim = new ActState();
    vsStep = 0;
    fightPhase = 0;
    fightFrame = 0;
    koTimer = 0;
    koPhase = 0;
    maxRounds = 3;
    firstRound = 0;
    countdownStart = 9;
    // Like centerX, this reads SpriteCache.topMargin before spriteCache.init runs.
    hudBaseY = SpriteCache.topMargin + 110;
    hudOffset = 0;
    hudVisible = false;
    hudTimer = 0;
    hudFlash = 0;
    hudFade = 0;
    arenaWidth = 648;
    // Sound ids that setState plays for an attack, read at charIndex % 7: attackSounds for a
    // ground normal and charHeights below for an air normal.
    attackSounds = new int[]{24, 23, 24, 24, 23, 24, 23, 24};
    charHeights = new int[]{24, 23, 24, 24, 23, 24, 24, 24};
    minJumpFrames = 2;
    maxJumpFrames = 6;
    jumpPower = 1;
    jumpTicks = 0;
    jumpHeight = 0;
    jumpDir = 0;
    landTimer = 0;
    dashTimer = 0;
    dashDir = 0;
    dashSpeed = 0;
    // Last three player commands, oldest first, that update matches against comboTable.
    commandBuffer = new int[3];
    // These are single bits like the input values. The last entry of each comboTable row uses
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
    // Each role has two rows of the form {enable, action, first command, second command}. Tracing
    // the matcher for row {1, 15, 8, 1} with a buffer of {8, 1, 0}: start 0 matches 8 at position
    // 2, the next entry matches 1, matched becomes 2 = length - 2, and setState(15) runs. Row {1,
    // 20, 8, 32} does the same for 8 then 32 and starts the special.
    comboTable = new int[][][]{{{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 1}, {1, 20, 8, 32}}, {{1, 15, 8, 8}, {1, 20, 8, 32}}, {{1, 15, 8, 2}, {1, 20, 8, 32}},
        {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 4}, {1, 20, 8, 32}}, {{1, 15, 8, 1}, {1, 20, 8, 32}}};
    moveIndex = 0;
    moveStep = 1;
    // Digit widths per font that drawScore copies into numberTable; drawScore reads only row 0,
    // seven pixels per digit.
    scaleTable = new int[]{7, 7, 5};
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

    // Stored in the static field, so the newest view's context is the one every later showAlert
    // uses.
    context = context1;
    setFocusable(true);

    // A new view starts unfinished, so tick and update run from the first call.
    finished = false;
    // Initialize input and subsystems
    input.reset();

    if (!initialized)
    {
      initialized = true;
    }

    // ChiKuneDo.instance and its screen size must already be set when the view is built, because
    // the next line reads them.
    activity = ChiKuneDo.instance;
    // setup derives the design and logical sizes and the offsets from the physical screen size;
    // every later read of designWidth, logicalWidth or the offsets in this constructor depends on
    // it.
    graphics.setup(activity.screenWidth, activity.screenHeight);
    graphics.resetLayout();
    surfaceReady = true;
    isStarted = false;

    // state is already 1, and setGameState has no branch for 1, so this call only records it.
    setGameState(1);

    textureLoader.init(context, "86010");
    input.init(context);
    sound.initialize(context);
    language.init(context);

    // Language 0 takes the measureFont(true) path and any other language the false path;
    // surfaceChanged, rotateScreen and the options screen repeat the same choice so the font
    // metrics follow the language.
    if (Language.current == 0)
    {
      graphics.measureFont(true);
    }
    else
    {
      graphics.measureFont(false);
    }

    // screenWidth and screenHeight mirror the design size and are copied again after each later
    // setup call.
    screenWidth = GameGraphics.designWidth;
    screenHeight = GameGraphics.designHeight;
    // Hands the input reader the same offsets and logical size the graphics just computed.
    ByteReader.setViewport(GameGraphics.offsetX, GameGraphics.offsetY, GameGraphics.logicalWidth, GameGraphics.logicalHeight);

    ClockHelper.start();
    ClockHelper.reset();

    spriteCache.init(input, graphics, language);
    // Wire dependencies into the dialog component
    DialogScene scene = dialogScene;
    DialogScene.graphics = graphics;
    DialogScene.spriteCache = spriteCache;
    DialogScene.clock = clock;
    DialogScene.input = input;
    DialogScene.actionDecoder = actionDecoder;
    DialogScene.language = language;
    // The dialog starts with flag 0x1000000 set and no text; update handles phase 3000 only while
    // that bit is clear.
    scene.blinkInterval = 3;
    scene.blinkCounter = 3;
    scene.flags = 16777216;
    scene.text = null;
    scene.currentLine = null;

    // Both tile maps are given the shared input as their resource source.
    camera.setResources(input);
    poolB.setResources(input);
    // Phase 0 makes the first tick move on to phase 5 and mark the view as started.
    gamePhase = 0;
    adManager = ChiKuneDo.instance.adHelper;

    colorFilter = GameGraphics.createShadowColor();

    // Creates the loop thread and registers this view for surface callbacks; the thread does not
    // run until surfaceCreated starts it.
    initGameThread();
  }

  /**
   * Shows a modal spinner on the activity and starts an EmptyThread given this view.
   */
  final void startLoading()
  {
    progressDialog = new ProgressDialog(activity);
    progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
    new EmptyThread(this).start();
  }

  /**
   * Shows a one-button alert built on the stored context; both the button and a cancel hand
   * control to listeners created with this view.
   */
  public final void showAlert(final String title, final String msg)
  {
    new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton("確定", new ExitConfirmListener(this))
        .setOnCancelListener(new ExitCancelListener(this)).show();
  }

  /**
   * Posts the exit dialog work to the activity's UI thread; tick calls this when idleTimer reaches
   * 20.
   */
  final void showExitDialog()
  {
    ChiKuneDo.instance.runOnUiThread(new ExitDialogRunnable(this));
  }

  /** Creates the game loop thread if it does not exist yet. */
  private void initGameThread()
  {
    if (gameThread != null)
    {
      return;
    }

    // The holder is kept for renderFrame, and registering the callback routes surfaceCreated,
    // surfaceChanged and surfaceDestroyed to this view.
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    gameThread = new GameLoopThread(this);
  }

  /**
   * The reported format and size are ignored: the activity's stored screen size is read again and
   * the constructor's sizing steps are repeated.
   */
  @Override
  public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
  {

    graphics.setup(activity.screenWidth, activity.screenHeight);
    graphics.resetLayout();

    if (Language.current == 0)
    {
      graphics.measureFont(true);
    }
    else
    {
      graphics.measureFont(false);
    }

    screenWidth = GameGraphics.designWidth;
    screenHeight = GameGraphics.designHeight;

    ByteReader.setViewport(GameGraphics.offsetX, GameGraphics.offsetY, GameGraphics.logicalWidth, GameGraphics.logicalHeight);

  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    // Marks the surface drawable again after surfaceDestroyed cleared the flag.
    surfaceReady = true;

    // Create the main game loop thread if needed
    if (gameThread == null)
      initGameThread();

    // Only the first creation starts the thread, since it moves state from 1 to 2; a Java thread
    // cannot be started twice, so later calls must skip this.
    if (state == 1)
    {
      gameThread.start();
      setGameState(2);
    }
  }

  /**
   * Starts a ConfigSaveThread. The options screen, the ending and shutdown call this after they
   * change settings.
   */
  private void startUpdateThread()
  {
    new ConfigSaveThread(this).start();
  }

  /**
   * Stores the new state and reacts to transitions: 3 only logs, entering 2 resumes music when
   * coming from 0 and resets the input, and entering 0 pauses music. Setting 2 while already at 2
   * only stores it.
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

    if (newState == 2 && prev != 2)
    {
      System.out.println("running all");

      if (prev == 0)
        sound.resumeMusic();

      // Resetting the input on resume drops any key state recorded before the pause.
      input.reset();
      return;
    }

    if (newState == 0)
    {
      System.out.println("pause all");
      sound.pauseMusic();
    }
  }

  /**
   * Converts each pointer to logical coordinates and passes DOWN and MOVE to input.onTouch with
   * mode 1 and UP with mode 2. It always returns true.
   */
  public final boolean handleTouch(MotionEvent event)
  {
    int touchCount = event.getPointerCount();

    int rawAction = event.getAction();

    // For POINTER_DOWN and POINTER_UP the action word carries the index of the pointer that
    // changed; only that pointer gets the down or up event, while a MOVE updates every pointer.
    int index = (rawAction & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    int action = rawAction & MotionEvent.ACTION_MASK;

    input.touchCount = touchCount;
    if (debugMode)
      debugLog = touchCount + "," + index;

    for (int i = 0; i < touchCount; i++)
    {

      // An exception while handling one pointer is dropped, and the loop goes on with the next
      // pointer.
      try
      {

        float x;
        float y;

        // With one pointer the plain getX and getY are used; with several, each index is read in
        // turn.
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

        // The letterbox offset is removed in screen pixels before scaling. For example, letterboxX
        // 40 with mp_scaleW 0.5 turns a raw x of 240 into touchX (240 - 40) * 0.5 = 100.
        x -= GameGraphics.letterboxX;
        y -= GameGraphics.letterboxY;

        touchX = (int) (GameGraphics.mp_scaleW * x);
        touchY = (int) (GameGraphics.mp_scaleH * y);

        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_POINTER_DOWN))
        {
          if (i == index)
          {
            if (debugMode)
              debugLog += "(" + i + ")" + "DOWN:" + touchX + "," + touchY + "," + x + "," + y;
            // A new press clears the release marker and the drag deltas and records where the drag
            // began.
            releaseX = 0;

            lastMoveX = 0;
            moveDeltaX = 0;
            downX = touchX;
            dragStartX = touchX;
            input.onTouch(i, touchX, touchY, ClockHelper.now(), 1);
          }

        }

        if (action == MotionEvent.ACTION_MOVE)
        {
          if (debugMode)
            debugLog += "(" + i + ")" + "MOVE:" + touchX + "," + touchY + "," + x + "," + y;
          // lastMoveX keeps the x of the previous move and moveDeltaX gets the change since then.
          // After a DOWN both are 0, so the first move's change equals its full x.
          moveDeltaX = touchX - lastMoveX;
          lastMoveX = touchX;

          input.onTouch(i, touchX, touchY, ClockHelper.now(), 1);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
        {
          Log.d("ChiKuneDoLite", i + "UP" + index);
          if (i == index)
          {
            if (debugMode)
              debugLog += "(" + i + ")" + "UP" + touchX + "," + touchY + "," + x + "," + y;
            releaseX = touchX + 1;
            input.onTouch(i, touchX, touchY, ClockHelper.now(), 2);
          }

        }

      }
      catch (Exception e)
      {
      }
    }

    return true;
  }

  /**
   * While running (state 2) it forces landscape, hides the system UI, re-reads the screen size and
   * repeats the sizing steps; from a pause (state 0) it resumes through setGameState(2).
   */
  public final void rotateScreen()
  {
    if (state == 2)
    {
      activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      ChiKuneDo.hideSystemUi();
      Point point = ChiKuneDo.getScreenSize(activity);
      activity.screenWidth = point.x;
      activity.screenHeight = point.y;
      graphics.setup(activity.screenWidth, activity.screenHeight);
      graphics.resetLayout();
      graphics.measureFont(Language.current == 0);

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
   * Installs the fight layout: the stick near the bottom left, attack button 12 and special button
   * 7 on the right, button 17 near the top right and two screen-wide regions, ids 16 and 52.
   * drawOverlay draws the pad and buttons at the same coordinates, so the two must change
   * together.
   */
  private void setupFightControls()
  {
    // No other layout builder sets this flag, and drawOverlay draws the pad and buttons only while
    // it is set.
    controlsVisible = true;

    TouchRegion cmd = new TouchRegion();
    // Every layout builder starts with these same three calls before adding its own regions.
    input.clear();
    input.touchCount = 0;
    input.reset();

    cmd.reset();
    // The stick region differs from the buttons' 0x80100000 only by bit 0x01000000. drawOverlay's
    // debug outline spans x ± width and y ± height, so this 140 by 140 entry covers 280 by 280
    // pixels around the pad centre.
    cmd.flags = 0x81100000;
    cmd.id = 0;
    cmd.x = 74;
    // y = logicalHeight - 73, the same centre as padY in drawOverlay.
    cmd.y = GameGraphics.logicalHeight - 100 + 27;
    cmd.width = 140;
    cmd.height = 140;
    input.addRegion(cmd);

    cmd.flags = 0x80100000;
    cmd.id = 12;
    // x = logicalWidth - 55 and y = logicalHeight - 116, the attackX and attackY that drawOverlay
    // uses.
    cmd.x = GameGraphics.logicalWidth - 83 + 28;
    cmd.y = GameGraphics.logicalHeight - 143 + 27;
    cmd.width = 40;
    cmd.height = 40;
    input.addRegion(cmd);

    cmd.flags = 0x80100000;
    cmd.id = 7;
    // x = logicalWidth - 154 and y = logicalHeight - 41, matching specialX and specialY in
    // drawOverlay.
    cmd.x = GameGraphics.logicalWidth - 154;
    cmd.y = GameGraphics.logicalHeight - 68 + 27;
    cmd.width = 40;
    cmd.height = 40;
    input.addRegion(cmd);

    cmd.flags = 0x80100000;
    cmd.id = 17;
    // x = logicalWidth - 51 at y 80, the topButtonX position drawOverlay uses for button 17.
    cmd.x = GameGraphics.logicalWidth - 83 + 32;
    cmd.y = 80;
    cmd.width = 50;
    cmd.height = 50;
    input.addRegion(cmd);

    cmd.flags = 0x80100000;
    cmd.id = 16;
    // Centred on the screen with the full logical size as half-extents, so these regions reach
    // half a screen past every edge.
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.logicalHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.logicalHeight;
    input.addRegion(cmd);

    cmd.flags = 0x80100000;
    cmd.id = 52;
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.logicalHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.logicalHeight;
    input.addRegion(cmd);
  }

  /**
   * Replaces every region with one id-7 region over the whole screen, so a tap anywhere reads as
   * key 7; the ending, the continue screen and the start of the intro use it.
   */
  private void setupScreenTap()
  {
    // This clears the flag that setupFightControls sets, so it records which of the two region sets
    // is active.
    controlsVisible = false;

    TouchRegion cmd = new TouchRegion();
    input.clear();
    input.touchCount = 0;
    input.reset();

    cmd.reset();
    cmd.flags = 0x80100000;
    cmd.id = 7;
    cmd.x = GameGraphics.logicalWidth / 2;
    cmd.y = GameGraphics.logicalHeight / 2;
    cmd.width = GameGraphics.logicalWidth;
    cmd.height = GameGraphics.logicalHeight;
    input.addRegion(cmd);
  }

  /** Current music track. */
  static byte currentSound = 18;
  int healthTarget;
  int delayTicks;
  byte difficulty = 3;
  int optionsState = 0;
  boolean savedMusicEnabled = false;
  int savedLanguage = 0;
  int animTick = 0;
  int barWidth = 0;
  int barUnit = 0;
  int barMax = 0;
  float[] scale = { 1.0F, 1.0F };
  int difficultyLevel = 1;
  MessageBox countdown = new MessageBox();
  boolean musicEnabled = true;
  SpriteState fight = new SpriteState();
  int inputFlags = 0;
  int playMode = 0;
  final int[] keyCodeMap;
  final int[] keyFlagMap;
  final int[] keyGroupMap;
  // Step offsets for the eight directions
  final int[] dirDeltaX;
  final int[] dirDeltaY;
  int[] digitOffsets;
  int roundStartStep;
  int roundEndState;
  int tallyTotal;
  int healthBonus;
  int[] counters;

  /**
   * Layout for the title menu opened by setState: five regions, ids 7 to 11, stacked 60 pixels
   * apart along the right edge from y 71, plus ids 29 and 54 near the top-left and bottom-left
   * corners.
   */
  private void layoutSprites()
  {
    controlsVisible = false;
    TouchRegion zone = new TouchRegion();
    input.clear();
    input.touchCount = 0;
    input.reset();
    zone.reset();
    for (int i = 0; i < 5; i++)
    {
      zone.flags = 0x80100000;
      zone.id = (i + 7);
      zone.x = (GameGraphics.designWidth - 100);
      zone.y = (30 + (41 + i * 60));
      zone.width = 100;
      zone.height = 30;
      input.addRegion(zone);
    }
    zone.flags = 0x80100000;
    zone.id = 29;
    zone.x = 43;
    zone.y = 43;
    zone.width = 43;
    zone.height = 43;
    input.addRegion(zone);
    zone.flags = 0x80100000;
    zone.id = 54;
    zone.x = 43;
    zone.y = (GameGraphics.designHeight - 43);
    zone.width = 43;
    zone.height = 43;
    input.addRegion(zone);
  }

  /**
   * Prepares the options screen: both bottom button scales return to 1, musicEnabled and the
   * language are saved so case 80 of update can restore them, and the bar width is computed. For
   * example barMax 10 and animTick 4 give barUnit 23 and barWidth 92.
   */
  private void updateLayout()
  {
    scale[1] = 1.0F;
    scale[0] = 1.0F;

    optionsState = 0;
    savedMusicEnabled = musicEnabled;
    savedLanguage = Language.current;
    // A barMax of 0 or less becomes 1, so the division below cannot divide by zero.
    if (barMax <= 0)
      barMax = 1;
    barUnit = (231 / barMax);
    if (animTick >= barMax)
    {
      barWidth = 230;
      return;
    }
    barWidth = (animTick * barUnit);
  }

  /**
   * True once loadState is 2 or more; the intro, the options screen, role selection and the start
   * fade all wait on it.
   */
  private static boolean isLoaded()
  {
    return loadState >= 2;
  }

  /**
   * Stops the game: gamePhase 0 and state 3, shuttingDown so renderFrame stops drawing, a config
   * save on a new thread, and the music stopped. initialized and finished are cleared for a later
   * view.
   */
  public final void shutdown()
  {
    gamePhase = 0;
    setGameState(3);
    shuttingDown = true;
    startUpdateThread();
    sound.stopMusic();
    initialized = false;
    finished = false;
  }

  // Draws the touch zones in debug mode, then the on-screen joypad and buttons.
  private void drawOverlay()
  {
    if (this.debugMode)
    {
      // The outlines are drawn in logical coordinates, so the offset and design width are swapped
      // for 0 and the logical width, then restored.
      int originX = GameGraphics.offsetX;
      int originWidth = GameGraphics.designWidth;
      GameGraphics.offsetX = 0;
      GameGraphics.designWidth = GameGraphics.logicalWidth;
      // Only the first nine zones are outlined, each over x ± width and y ± height.
      for (int index = 0; index < 9; ++index)
      {
        if (input.zones[index] == null)
          continue;
        GameGraphics.drawRectOutline(input.zones[index].x - input.zones[index].width, input.zones[index].y - input.zones[index].height, input.zones[index].x + input.zones[index].width, input.zones[index].y + input.zones[index].height, 65280);
      }
      GameGraphics.offsetX = originX;
      GameGraphics.designWidth = originWidth;
    }
    // The joypad and buttons are drawn only when controlsVisible is set.
    if (!controlsVisible)
      return;
    // padY = logicalHeight - 73, the centre shared with the stick touch region.
    int padY = GameGraphics.logicalHeight - 100 + 27;

    // Everything below is placed in logical coordinates; the saved offset and width are restored
    // at the end of the method, so an early return between here and there would leave them
    // changed.
    int originX = GameGraphics.offsetX;
    int originWidth = GameGraphics.designWidth;
    GameGraphics.offsetX = 0;
    GameGraphics.designWidth = GameGraphics.logicalWidth;

    int index = -1;
    int shiftX = 0;
    int shiftY = 0;

    GameImage joypadSprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 11);
    if (joypadSprite != null)
    {
      graphics.drawSprite(joypadSprite, (74 - joypadSprite.getWidth() / 2), (padY - joypadSprite.getHeight() / 2));
    }

    // When any of the first four key states is set, the pad image for the active zone's direction
    // is drawn and the knob is moved 38 pixels that way.
    if ((input.keyStates[0] > 0) || (input.keyStates[1] > 0) || (input.keyStates[2] > 0) || (input.keyStates[3] > 0))
    {
      for (int i = 0; i < keyCodeMap.length; i++)
      {
        // keyCodeMap is searched for the active zone's id; the index found also picks the image
        // group, the sheet flag and the knob direction.
        if (input.zones[ByteReader.activeZone].id != keyCodeMap[i])
          continue;
        GameImage sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + keyGroupMap[i]);
        if (sprite != null)
          graphics.drawSpriteSheet(sprite, 0, sprite.getWidth(), sprite.getHeight(), (74 - sprite.getWidth() / 2), (padY - sprite.getHeight() / 2), keyFlagMap[i]);
        shiftX = dirDeltaX[i] * 38;
        shiftY = dirDeltaY[i] * 38;
        index = i;
        break;
      }
    }
    GameImage sprite;
    // Image 40 is the resting knob at the pad centre, and image 41 the pushed knob moved by shiftX
    // and shiftY.
    if (index == -1)
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 40);
      if (sprite != null)
        graphics.drawSprite(sprite, (74 + shiftX - sprite.getWidth() / 2), (padY + shiftY - sprite.getHeight() / 2));
    }
    else
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 41);
      if (sprite != null)
        graphics.drawSprite(sprite, (74 + shiftX - sprite.getWidth() / 2), (padY + shiftY - sprite.getHeight() / 2));
    }

    int attackX = GameGraphics.logicalWidth - 83 + 28;
    int attackY = GameGraphics.logicalHeight - 143 + 27;
    int specialX = GameGraphics.logicalWidth - 154;
    int specialY = GameGraphics.logicalHeight - 68 + 27;
    int topButtonX = GameGraphics.logicalWidth - 83 + 32;

    // A pressed button is drawn from its second image at 1.2 scale; a released one from its normal
    // image at full size.
    if (input.isPressed(12))
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 43);
      if (sprite != null)
        GameGraphics.drawScaledSprite(sprite, (attackX - sprite.getWidth() / 2), (attackY - sprite.getHeight() / 2), 1.2F, 1.2F);
    }
    else
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 42);
      if (sprite != null)
        graphics.drawSprite(sprite, (attackX - sprite.getWidth() / 2), (attackY - sprite.getHeight() / 2));
    }

    // The special button is drawn only while the player's energy bar is full.
    if (fight.player.energy >= fight.player.maxEnergy)
    {
      if (input.isPressed(7))
      {
        sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 47);
        if (sprite != null)
          GameGraphics.drawScaledSprite(sprite, (specialX - sprite.getWidth() / 2), (specialY - sprite.getHeight() / 2), 1.2F, 1.2F);
      }
      else
      {
        // frameCounter % 8 / 4 is 0 for four frames and 1 for the next four, so the idle special
        // button flips between images 46 and 47.
        int i = frameCounter % 8;
        i = i / 4 % 2;

        sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 46 + i);
        if (sprite != null)
          graphics.drawSprite(sprite, (specialX - sprite.getWidth() / 2), (specialY - sprite.getHeight() / 2));
      }
    }
    if (input.isPressed(17))
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 45);
      if (sprite != null)
        GameGraphics.drawScaledSprite(sprite, (topButtonX - sprite.getWidth() / 2), (80 - sprite.getHeight() / 2), 1.2F, 1.2F);
    }
    else
    {
      sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 44);
      if (sprite != null)
        graphics.drawSprite(sprite, (topButtonX - sprite.getWidth() / 2), (80 - sprite.getHeight() / 2));
    }

    GameGraphics.offsetX = originX;
    GameGraphics.designWidth = originWidth;
  }

  /**
   * Masking the sign bit keeps the remainder within 0 to max - 1; max must be positive. For
   * example nextInt() = -7 becomes 2147483641, and % 100 gives 41.
   */
  private int randomInt(int max)
  {
    return (random.nextInt() & 0x7FFFFFFF) % max;
  }

  /**
   * Draws value's digits from a strip of digit cells, most significant first. Style's low four
   * bits pick the font, and bit 0x10 sets the digit count to align, so missing high digits show as
   * zeros. For example value 42 with style 19 and align 7 draws 0000042 in font 3; the sign is
   * dropped.
   */
  private void drawNumber(int x, int y, int value, int style, int align)
  {
    // Digits are stored least significant first.
    int[] digitValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    if (this.digitOffsets == null)
    {
      digitOffsets = new int[10];
      for (int i = 0; i < 10; i++)
        this.digitOffsets[i] = i * 7;
    }
    boolean lj = (style & 0x10) != 0;
    byte  _font = (byte)(style & 0xF);

    int digits = 0;
    int num = value < 0 ? -value : value;

    // Extracts at most ten digits; a value of 0 still yields one digit.
    for (int j = 0; j < 10; j++)
    {
      digitValues[digits] = (num % 10);
      num /= 10;
      digits++;
      if (num == 0)
        break;
    }
    if (lj)
      digits = align;

    GameImage font = null;
    // Font 0 or 1 uses image 97 with 14 by 16 cells 16 pixels apart, font 2 image 101 with 10 by
    // 10 cells 12 apart, and fonts 3 and 4 big images 250 and 251 with 15 by 16 and 22 by 25
    // cells.
    if (_font < 2)
      font = SpriteCache.getImage(97);
    else if (_font == 2)
      font = SpriteCache.getImage(101);
    else if (_font == 3)
      font = SpriteCache.getImage(SpriteCache.bigImageOffset + 250);
    else if (_font == 4)
      font = SpriteCache.getImage(SpriteCache.bigImageOffset + 251);

    int dx = 0;
    if (_font == 2)
    {
      // Each branch walks the digits from the highest index down, so the most significant digit
      // lands at x and every next one one step to the right; the source cell starts at digit times
      // the cell width.
      digits--;
      while (digits >= 0)
      {
        graphics.drawSpriteRegion(font, digitValues[digits] * 10, 0, 10, 10, x + dx * 12, y);
        digits--;
        dx++;
      }
    }
    else if (_font == 3)
    {
      digits--;
      while (digits >= 0)
      {
        graphics.drawSpriteRegion(font, digitValues[digits] * 15, 0, 15, 16, x + dx * 13, y);
        digits--;
        dx++;
      }
    }
    else if (_font == 4)
    {
      digits--;
      while (digits >= 0)
      {
        graphics.drawSpriteRegion(font, digitValues[digits] * 22, 0, 22, 25, x + dx * 17, y);
        digits--;
        dx++;
      }
    }
    else
    {
      digits--;
      while (digits >= 0)
      {
        graphics.drawSpriteRegion(font, digitValues[digits] * 14, 0, 14, 16, x + dx * 16, y);
        digits--;
        dx++;
      }
    }
  }

  // Draws a frame of 64px tiles: corners, edges, then the filled inside.
  private static void drawTiledBackground(int x, int y, int widthInTiles, int heightInTiles)
  {
    // Image 76 past bigImageOffset is a strip of nine 64-pixel tiles: 0 top-left, 64 top edge, 128
    // top-right, 192 left edge, 256 fill, 320 right edge, 384 bottom-left, 448 bottom edge, 512
    // bottom-right.
    GameImage sprite = SpriteCache.getImage(SpriteCache.bigImageOffset + 75 + 1);
    if (sprite == null)
      return;
    int tileSize = 64;
    // With 6 by 3 tiles, as the purchase dialog asks for, the frame covers 384 by 192 pixels, the
    // size its callers centre.
    int lastCol = widthInTiles - 1;
    int lastRow = heightInTiles - 1;
    int rightX = x + lastCol * tileSize;
    int bottomY = y + lastRow * tileSize;
    graphics.drawSpriteRegion(sprite, 0, 0, tileSize, tileSize, x, y);
    graphics.drawSpriteRegion(sprite, 128, 0, tileSize, tileSize, rightX, y);
    graphics.drawSpriteRegion(sprite, 384, 0, tileSize, tileSize, x, bottomY);
    graphics.drawSpriteRegion(sprite, 512, 0, tileSize, tileSize, rightX, bottomY);
    int tileX = x + tileSize;
    int tileY = y + tileSize;
    for (int i = 1; i < lastCol; i++)
    {
      graphics.drawSpriteRegion(sprite, 64, 0, tileSize, tileSize, tileX, y);
      graphics.drawSpriteRegion(sprite, 448, 0, tileSize, tileSize, tileX, bottomY);
      tileX += tileSize;
    }
    for (int i = 1; i < lastRow; i++)
    {
      graphics.drawSpriteRegion(sprite, 192, 0, tileSize, tileSize, x, tileY);
      graphics.drawSpriteRegion(sprite, 320, 0, tileSize, tileSize, rightX, tileY);
      tileY += tileSize;
    }
    int rowY = y + tileSize;
    for (int i = 1; i < lastRow; i++)
    {
      tileX = x + tileSize;
      for (int j = 1; j < lastCol; j++)
      {
        graphics.drawSpriteRegion(sprite, 256, 0, tileSize, tileSize, tileX, rowY);
        tileX += tileSize;
      }
      rowY += tileSize;
    }
  }

  /**
   * Adds an attack's score to its owner. The attack's column comes from action & 0xFE (14, 12, 16
   * and 20 give 0 to 3; any other value falls through to 4), and difficulty 2, 3 and 4 multiply it
   * by 1.5, 2 and 3. For example a base of 100 at level 2 adds 150.
   */
  private void addBonus(Hitbox fighter, int action)
  {
    if (fighter == null)
      return;
    final int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      // & 0xFE drops the facing bit, so ids 14 and 15 name the same attack.
      if ((action & 0xFE) != actionCodes[i])
        continue;
      break;
    }

    int bonus = GameConstants.attackScore[fighter.charIndex][i];
    if (difficultyLevel == 2)
      bonus = (int)(bonus * 1.5F);
    else if (difficultyLevel == 3)
      bonus *= 2;
    else if (difficultyLevel == 4)
      bonus *= 3;

    fighter.score += bonus;

    // The new total is also kept in fight.lastScore.
    fight.lastScore = fighter.score;
  }

  /**
   * Adds the attack's energy gain from attackEnergy to the attacker, with the same column lookup
   * as addBonus, and caps energy at maxEnergy; difficulty does not change the gain.
   */
  private static void heal(Hitbox fighter, int action)
  {
    final int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      if ((action & 0xFE) != actionCodes[i])
        continue;
      break;
    }
    short gain = GameConstants.attackEnergy[fighter.charIndex][i];
    fighter.energy += gain;

    if (fighter.energy > fighter.maxEnergy)
      fighter.energy = fighter.maxEnergy;
  }

  /**
   * Changes the fighter's health by delta and clamps it to 0 to maxHealth. Once inputFlags is set
   * the round is decided, and further hits change nothing.
   */
  private void adjustEnergy(Hitbox fighter, int delta)
  {
    if (inputFlags > 0)
      return;

    fighter.health += delta;
    if (fighter.health < 0)
      fighter.health = 0;
    if (fighter.health >= fighter.maxHealth)
      fighter.health = fighter.maxHealth;
  }

  /**
   * Looks up the attacker's damage from its current animation and returns 0 when either fighter is
   * missing or both are the same. Only the opponent's damage is scaled, by 1.2, 1.3 or 1.4 at
   * difficulty 2, 3 or 4 and up, truncated; for example 25 at level 3 gives 32.
   */
  private int getDamage(Hitbox attacker, Hitbox defender)
  {
    if ((attacker == null) || (defender == null))
      return 0;
    if (attacker == defender)
      return 0;

    int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      if ((attacker.act.animId & 0xFE) != actionCodes[i])
        continue;
      break;
    }
    int damage = GameConstants.attackDamage[attacker.charIndex][i];
    if (fight.opponent == attacker)
    {
      if (difficultyLevel == 2)
        damage = (int)(damage * 1.2F);
      else if (difficultyLevel == 3)
        damage = (int)(damage * 1.3F);
      else if (difficultyLevel >= 4)
        damage = (int)(damage * 1.4F);
    }
    return damage;
  }

  /**
   * Restarts phase 18 from step 0 and hides the fight controls until step 80 installs them again.
   */
  private void resetRoundStart()
  {
    roundStartStep = 0;

    controlsVisible = false;
  }

  /**
   * Plays the end of a round one step per tick while fighters and effects keep updating, and
   * returns true once finished with roundEndState back at 0. inputFlags carries the result: 1
   * player won, 2 opponent won, 4 draw, 8 time up, and bit 16, set in state 10, a full-health win.
   */
  private boolean updateRoundEnd()
  {
    updateAllFighters();
    updateEffects();
    switch (roundEndState)
    {
      // Waits until both fighters have left a finished group-34 animation and come back below id
      // 10, then holds 15 ticks after a timeout or 5 otherwise.
      case 0:
      {
        if (((fight.player.act.animId & 0xFE) == 34) && ((fight.player.act.flags & 0x1) != 0))
        {
          fight.player.act.animId = fight.player.facing;
          actionDecoder.execute(fight.player.act, fight.player);
        }
        if (((fight.opponent.act.animId & 0xFE) == 34) && ((fight.opponent.act.flags & 0x1) != 0))
        {
          fight.opponent.act.animId = fight.opponent.facing;
          actionDecoder.execute(fight.opponent.act, fight.opponent);
        }
        int ready;
        // Any id below 10 is snapped to the idle id for the fighter's facing, and ready counts the
        // fighters that got there.
        if (fight.player.act.animId < 10)
        {
          fight.player.act.animId = fight.player.facing & 0x1;
          ready = 1;
        }
        else
        {
          ready = 0;
        }
        if (fight.opponent.act.animId < 10)
        {
          fight.opponent.act.animId = fight.opponent.facing & 0x1;
          ready++;
        }
        if (ready == 2)
        {
          roundEndState = 5;
          if ((inputFlags & 0x8) != 0)
            delayTicks = 15;
          else
            delayTicks = 5;
        }
        break;
      }

      // Entered from state 6: fighters still standing leave group 34, then the winner, the player
      // for inputFlags exactly 1 or the opponent for exactly 2, must reach an id below 10 before
      // state 5 with a 20-tick wait.
      case 3:
        if (fight.player.health > 0)
          if (((fight.player.act.animId & 0xFE) == 34) && ((fight.player.act.flags & 0x1) != 0))
          {
            fight.player.act.animId = fight.player.facing;
            actionDecoder.execute(fight.player.act, fight.player);
          }
        if (fight.opponent.health > 0)
          if (((fight.opponent.act.animId & 0xFE) == 34) && ((fight.opponent.act.flags & 0x1) != 0))
          {
            fight.opponent.act.animId = fight.opponent.facing;
            actionDecoder.execute(fight.opponent.act, fight.opponent);
          }
        if (inputFlags == 1)
        {
          if (fight.player.act.animId < 10)
          {
            fight.player.act.animId = fight.player.facing & 0x1;
            delayTicks = 20;
            roundEndState = 5;
          }
        }
        if (inputFlags == 2)
        {
          if (fight.opponent.act.animId < 10)
          {
            fight.opponent.act.animId = fight.opponent.facing & 0x1;
            delayTicks = 20;
            roundEndState = 5;
          }
        }
        break;
      // After the wait a draw goes to state 15; otherwise the winner's win count grows, the winner
      // takes animation 22, a loser still standing takes 24, and music 13 plays for a player win
      // or 14 for a loss.
      case 5:
        if (!waitFrames())
        {
          if ((inputFlags & 0x4) != 0)
          {
            roundEndState = 15;
            delayTicks = 20;
          }
          else
          {
            if ((this.inputFlags & 0x1) != 0)
            {
              fight.player.act.animId = ((fight.player.facing & 0x1) + 22);
              fight.player.wins += 1;
              if (fight.opponent.health > 0)
                fight.opponent.act.animId = ((fight.opponent.facing & 0x1) + 24);
              currentSound = 13;
              sound.playMusic(currentSound, false);
            }

            if ((this.inputFlags & 0x2) != 0)
            {
              fight.opponent.act.animId = ((fight.opponent.facing & 0x1) + 22);
              fight.opponent.wins += 1;
              if (fight.player.health > 0)
                fight.player.act.animId = ((fight.player.facing & 0x1) + 24);
              currentSound = 14;
              sound.playMusic(currentSound, false);
            }

            this.roundEndState = 10;
            this.delayTicks = 20;
          }
        }
        break;
      // Phase 20 enters here after a 5-tick delay: a draw goes to state 8 with 20 ticks, any other
      // result to state 3.
      case 6:
        if (!waitFrames())
        {
          if ((this.inputFlags & 0x4) != 0)
          {
            this.roundEndState = 8;
            this.delayTicks = 20;
          }
          else
          {
            this.roundEndState = 3;
          }

        }

        break;
      case 8:
        if (!waitFrames())
        {
          this.roundEndState = 15;
          this.delayTicks = 20;
        }
        break;
      // Bit 16 marks a round the player ends at full health; drawResultOverlay shows image 21 for
      // it in state 11, and the tally adds 5000.
      case 10:
        if (!waitFrames())
        {
          if (fight.player.health == fight.player.maxHealth)
            this.inputFlags |= 16;
          else
            this.inputFlags &= -17;
          this.roundEndState = 11;
          this.delayTicks = 20;
        }
        break;
      // A player win goes to the score tally in state 18 after 32 ticks; a loss plays sound 19 and
      // waits 20 ticks in state 30.
      case 11:
        if (!waitFrames())
        {
          if ((this.inputFlags & 0x1) != 0)
          {
            this.roundEndState = 18;
            this.delayTicks = 32;
          }
          else
          {
            this.delayTicks = 20;
            this.roundEndState = 30;
            sound.playSound(19);
          }
        }
        break;
      // Draw: both fighters still standing take animation 24 before the 16-tick wait of state 30.
      case 15:
        if (!waitFrames())
        {
          if (fight.player.health > 0)
            fight.player.act.animId = ((fight.player.facing & 0x1) + 24);

          if (fight.opponent.health > 0)
            fight.opponent.act.animId = ((fight.opponent.facing & 0x1) + 24);
          this.delayTicks = 16;
          this.roundEndState = 30;
        }
        break;
      // Starts the tally: counters[0] counts ticks within a row, counters[1] is the row being
      // revealed, counters[2] the score so far, and fight.hitTimer takes the player's health.
      case 18:
        this.adManager.refreshBanner();

        this.counters[0] = 0;
        this.counters[1] = 0;
        this.counters[2] = fight.player.score;
        fight.hitTimer = fight.player.health;
        this.roundEndState = 20;
        break;
      // One row is revealed every 11 ticks, because counters[0] wraps only after it passes 10; an
      // action press jumps straight to row 5. tallyTotal is computed only while drawResultOverlay
      // draws states 20 to 29, so a frame must have been drawn here before row 6 copies it into
      // the score.
      case 20:
        if (isActionPressed() && this.counters[1] < 5)
          this.counters[1] = 5;
        if (this.counters[0] == 0)
          sound.playSound(27);
        this.counters[0]++;
        if (this.counters[0] > 10)
        {
          this.counters[0] = 0;
          this.counters[1]++;
        }
        if (this.counters[1] >= 6)
        {
          // The tally leaves tallyTotal as the player's score.
          fight.player.score = this.tallyTotal;
          this.delayTicks = 24;
          this.roundEndState = 25;
        }
        break;
      // In playMode 0 the sequence ends after 3 ticks. In other modes a player below full health
      // is refilled in state 35, and one at full health goes straight to state 36.
      case 25:
        if (!waitFrames())
        {
          if (this.playMode == 0)
          {
            this.delayTicks = 3;
            this.roundEndState = 30;
          }
          else
          {
            if (fight.player.health == fight.player.maxHealth)
            {
              this.roundEndState = 36;
            }
            else
            {
              this.roundEndState = 35;
              // Refill target is health plus healthBonus, capped at maxHealth.
              this.healthTarget = (fight.player.health + this.healthBonus);
              if (this.healthTarget > fight.player.maxHealth)
                this.healthTarget = fight.player.maxHealth;
            }
          }
          this.adManager.retryBanner();
        }
        break;
      case 30:
        if (!waitFrames())
          this.roundEndState = 36;

        break;
      // Adds 4 health per tick and clamps exactly to healthTarget. For example 50 health with a
      // target of 58 takes two ticks: 54, then 58.
      case 35:
        if (fight.player.health < this.healthTarget)
        {
          fight.player.health += 4;
          if (fight.player.health >= this.healthTarget)
          {
            fight.player.health = (short) this.healthTarget;
            this.roundEndState = 36;
          }
        }
        break;
      case 36:
        this.roundEndState = 40;
        // Second argument 0 marks a lost match: two enemy wins in play mode 0, or any enemy win
        // in the others. State 80 below uses the same test.
        if (this.playMode == 0)
        {
          if (fight.opponent.wins >= 2)
          {
            this.countdown.start(19, 0);
            break;
          }
        }
        else if (fight.opponent.wins > 0)
        {
          this.countdown.start(19, 0);
          break;
        }
        this.countdown.start(19, 1);

        break;
      // Waits for the countdown that state 36 started before the last step.
      case 40:
        if (this.countdown.isDone())
        {
          this.roundEndState = 80;
          break;
        }

        break;
      // An interstitial is shown and reloaded only when the match goes on, meaning the losing test
      // of state 36 did not hold; then the sequence resets and reports done.
      case 80:
      case 100:
        this.adManager.retryBanner();
        if (this.playMode == 0)
        {
          if (fight.opponent.wins < 2)
          {
            this.adManager.showInterstitialOnUi();
            this.adManager.loadInterstitial();
          }
        }
        else if (fight.opponent.wins <= 0)
        {
          this.adManager.showInterstitialOnUi();
          this.adManager.loadInterstitial();
        }

        this.roundEndState = 0;
        return true;
      default:
        break;
    }
    return false;
  }

	static int songNo = 0;

	public static final int buttonShadowColorAlt = GameGraphics.makeColor(179, 44, 0);

	/**
	 * Step of the loading intro in phase 5. Being static, it keeps its value across views;
	 * setState resets it to 0 whenever it finds it at 2.
	 */
	static int introStep = 0;

	byte opponentLives = 3;

	int downloadStep = 0;

	int counters2 = 0;

	int counters3 = 0;

	int extraOffset = 0;

	/**
	 * Number of difficulty levels that key 31 cycles through on the selection screen; updateEnding
	 * raises it to 4 or 5 after an ending at level 2 or 3.
	 */
	int unlockedLevels = 3;

	/**
	 * config[1] bit 8 marks that the first-time ending path was taken and widens the random role
	 * pick from four roles to eight.
	 */
	byte[] config = { 1, 0, 0, 3, 1, 2, 0, 0 };
	/**
	 * Per-role ending counts capped at 99; the selection screen draws marker image 221 on a cell
	 * whose count is positive.
	 */
	byte[] levelCounts = new byte[16];

	/**
	 * renderFrame draws a scene only while this is set.
	 */
	boolean isStarted = false;

	/**
	 * While set, update handles only menuScreen and phase 10 of tick waits; setState sets it for
	 * every state except 8, which clears it.
	 */
	boolean menuOpen = false;

	/**
	 * characterIds[0] is a 1-based row index into comboTable (row characterIds[0] - 1), so it must
	 * be at least 1 during play.
	 */
	int[] characterIds = new int[2];

	int[] roundClock;

	/**
	 * 0 for the first round against an opponent. spawnSprite uses placement data and the intro
	 * pose only then, and phase 18 step 10 skips the idle wait from 1 on.
	 */
	int stageIndex;

	int animateState;

	int endingStep;

	/**
	 * Offset of the ending text from the bottom edge; updateEnding lowers it by 1 per tick, or by
	 * 9 while key 7 is held, so the text scrolls up.
	 */
	int textScrollY;

	/**
	 * Lines counted by initEnding; renderFrame lays out at most this many.
	 */
	int lineCount;

	boolean grounded;

	int continueStep; // continue screen step

	int continueChoice;

	int continueCount;

	/**
	 * Ticks left before the continue count drops again; reloaded to 16.
	 */
	int continueTicks;

	int introState;

	int blinkTimer;

	int menuState;

	/**
	 * Chosen by setState's second argument: true opens the title menu, false the in-game pause
	 * menu.
	 */
	boolean gameOver;

	int cursorSlot;

	int enemyCount;

	int cursorIndex;

	int dropStage;

	int attackMode;

	int enemyHeight;

	byte enemyKind;

	/**
	 * This field is the current position on the scene.
	 */
	int[] bannerX;
	/**
	 * This field is the current position on the scene.
	 */
	int[] bannerY;

	/**
	 * Which of two buttons was tapped last: 0 for id 7 and 1 for id 8.
	 */
	int chosenButton;

	ActState playerAnim;

	/**
	 * Draws the round-end overlays chosen by roundEndState: image 22 while it is at most 5 after a
	 * timeout, image 12 in state 6, the win or loss image in 10, image 21 in 11, image 20 in 15
	 * and the score tally from 20 to 29, with the countdown drawn over everything.
	 */
	private void drawResultOverlay()
	{
		GameImage image;

		if ( (roundEndState <= 5) && ((inputFlags & 8) != 0) )
		{
			image = SpriteCache.getImage(22);

			if ( image != null )
			{
				graphics.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}
		else
		{
			image = null;
		}

		if ( roundEndState == 6 )
		{
			image = SpriteCache.getImage(12);

			if ( image != null )
			{
				graphics.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}

		if ( roundEndState == 10 )
		{
			// Here image is always null on entry, because roundEndState 10 skips both earlier
			// branches. With neither flag bit set, nothing is drawn.
			if ( (inputFlags & 1) != 0 )
			{
				image = SpriteCache.getImage(16);
			}
			else if ( (inputFlags & 2) != 0 )
			{
				image = SpriteCache.getImage(17);
			}

			if ( image != null )
			{
				graphics.drawSprite( image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2 );
			}
		}

		if ( roundEndState == 11 )
		{
			if ( (inputFlags & 16) != 0 )
			{
				image = SpriteCache.getImage(21);
				graphics.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
			}
		}

		if ( roundEndState == 15 )
		{
			image = SpriteCache.getImage(20);
			graphics.drawSprite( image, (GameGraphics.designWidth - image.getWidth()) / 2, (GameGraphics.designHeight - image.getHeight()) / 2 );
		}

		if ( (roundEndState >= 20) && (roundEndState < 30) )
		{
			// Darken view

			GameGraphics.setAlpha(200);
			GameGraphics.fillRect(0, 20, screenWidth, screenHeight - 20, 0);
			GameGraphics.setAlpha(255);

			int modifier = 0;
			int value2 = 0;
			// The bonus total is rebuilt from counters[2] on every frame, so tallyTotal never
			// builds up across frames. For example, roundClock[1] = 12 gives 1200 points for this
			// row.
			int score = roundClock[1];

			score *= 100;
			image = SpriteCache.getImage(25);

			// Six 28-pixel row backgrounds, starting at y 68.
			for ( int i = 0; i < 6; ++i )
			{
				graphics.drawSpriteRegion( image, 0, 0, 220, 28, 17, (70 + i * 28) - 2 );
			}

			tallyTotal = counters[2];
			tallyTotal += score;
			image = SpriteCache.getImage(26);
			graphics.drawSprite( image, 20, 70 );

			// Rows appear as counters[1] grows: time at 0, hits at 1, perfect at 2, stars at 3,
			// total at 4 and rank at 5. The total is accumulated in the same order every frame.
			if ( counters[1] >= 0 )
			{
				drawScore( 72, score );
			}

			// Every hit is worth 100, so 37 hits add 3700.
			modifier = fight.hitCount;
			modifier *= 100;
			tallyTotal += modifier;
			image = SpriteCache.getImage(28);
			graphics.drawSprite( image, 20, 98 );

			if ( counters[1] > 0 )
			{
				drawScore( 100, modifier );
			}

			image = SpriteCache.getImage(29);
			graphics.drawSprite( image, 20, 126 );

			// A full-health round (bit 16) adds 5000.
			if ( (inputFlags & 16) != 0 )
			{
				value2 = 5000;
			}

			if ( counters[1] >= 2 )
			{
				drawScore( 128, value2 );
			}

			tallyTotal += value2;

			// Stars count 100 each; the count is cut to a byte first.
			modifier = (byte)fight.player.starCount;
			image = SpriteCache.getImage(23);
			graphics.drawSprite( image, 20, 154 );

			if ( counters[1] >= 3 )
			{
				drawScore( 156, modifier );
			}

			modifier *= 100;
			tallyTotal += modifier;

			image = SpriteCache.getImage(24);
			graphics.drawSprite( image, 20, 212 );
			// The rank row adds its points to tallyTotal before the total is drawn below, so the
			// total only includes the rank bonus once counters[1] reaches 5.
			if ( counters[1] >= 5 )
			{
				// Ranks use frames 0 to 3 drawn at x 155. Only the top two add points, 5000 and
				// 3000, while every rank sets healthBonus from maxHealth: all of it, a half, a
				// third or a quarter. For example maxHealth 120 at the third rank gives 40.
				image = SpriteCache.getImage(27);
				// Each rank needs at least two of its three thresholds (hits, roundClock[1], max
				// combo). The checks run from the highest rank down, and the first match wins.
				if ( ((fight.hitCount >= 100) && (roundClock[1] >= 40)) || ((fight.hitCount >= 100) && (fight.player.maxCombo >= 5)) || ((fight.player.maxCombo >= 5) && (roundClock[1] >= 40)) )
				{
					graphics.drawSpriteFrame( image, 0, 14, 18, 155, 212 );
					tallyTotal += 5000;
					healthBonus = fight.player.maxHealth;
				}
				else if ( ((fight.hitCount >= 80) && (roundClock[1] >= 30)) || ((fight.hitCount >= 80) && (fight.player.maxCombo >= 4)) || ((fight.player.maxCombo >= 4) && (roundClock[1] >= 30)) )
				{
					graphics.drawSpriteFrame( image, 1, 14, 18, 155, 212 );
					tallyTotal += 3000;
					healthBonus = fight.player.maxHealth / 2;
				}
				else if ( ((fight.hitCount >= 60) && (roundClock[1] >= 20)) || ((fight.hitCount >= 60) && (fight.player.maxCombo >= 3)) || ((fight.player.maxCombo >= 3) && (roundClock[1] >= 20)) )
				{
					graphics.drawSpriteFrame( image, 2, 14, 18, 155, 212 );
					healthBonus = fight.player.maxHealth / 3;
				}
				else
				{
					graphics.drawSpriteFrame( image, 3, 14, 18, 155, 212 );
					healthBonus = fight.player.maxHealth / 4;
				}
			}

			image = SpriteCache.getImage(30);
			graphics.drawSprite( image, 20, 182 );
			if ( counters[1] >= 4 )
			{
				drawScore( 184, tallyTotal );
			}
		}

		countdown.draw();
	}

	/**
	 * Moves to the game-over phase 1000. That phase runs from gameOverStep, which its last step
	 * leaves at 0.
	 */
	private void startGameOver()
	{
		adManager.retryBanner();

		animateState = 0;
		gamePhase = 1000;
	}

	/**
	 * Prepares the ending, phase 9999: starts at endingStep 20 with music 12, installs the
	 * full-screen tap region, sets the text colour and counts the ending text lines so renderFrame
	 * knows how many to lay out.
	 */
	private void initEnding()
	{
		endingStep = 20;
		textScrollY = 0;
		// Both counters are reused by step 0 of updateEnding, counters[0] for lines drawn and
		// counters[1] for frames with none.
		counters[1] = counters[0] = 0;

		currentSound = 12;
		sound.playMusic( currentSound, true );

		gamePhase = 9999;

		countdown.speed = 10;
		setupScreenTap();

		GameGraphics.setFontStyle( buttonShadowColorAlt );

		// Count the lines of the stage text, split at "%Q" markers and at the wrap width
		int numLines = 0;
		// This local string hides the static input field for the rest of the method.
		String input = GameConstants.title;
		if ( input != null )
		{
			int width = GameGraphics.designWidth - 20;
			int index = 0;
			int end;
			do
			{
				// Each pass measures one line, up to the next "%Q" marker or the end of the text.
				end = input.indexOf( "%Q", index );

				int len = (end != -1 ? end : input.length()) - index;

				int len2 = GameGraphics.wrapTextWidth( input, index, len, width );
				// A wrap moves end so that end + 2 starts the next line at index + len2; a wrap in
				// the final piece also gives end a real position, so the loop goes on with the
				// rest of the text.
				if ( len2 >= 0 )
				{
					end = index + len2 - 2;
					len = len2;
				}

				if ( len >= 0 )
				{
					index = end + 2;
					++numLines;
				}
			}
			while ( end != -1 );
		}
		lineCount = numLines;
		grounded = false;
	}

	/**
	 * Ending sequence: steps 20 to 25 show the role's pose, a white flash and a fade, step 0
	 * scrolls the text, then unlock bookkeeping and fades lead to step 100, which returns to role
	 * selection.
	 */
	private void updateEnding()
	{
		switch ( endingStep )
		{
			case 0:
				if ( input.isPressed( 7 ) )
				{
					textScrollY -= 9;
				}
				else
				{
					textScrollY--;
				}

				// counters[0] holds how many lines renderFrame drew in the last frame.
				if ( counters[0] == 0 )
				{
					counters[1]++;
				}

				// The text has scrolled out once no line was drawn for more than 8 frames.
				if ( counters[1] > 8 )
				{
					if ( playMode == 0 )
					{
						if ( (difficultyLevel == 4) && (unlockedLevels == 5) )
						{
							// characterIds[0] is 1-based here, and only levels 0 to 14 of
							// levelCounts are ever counted.
							int level = characterIds[0] - 1;

							if ( (level >= 0) && (level < 15) )
							{
								levelCounts[level]++;

								if ( levelCounts[level] >= 99 )
								{
									levelCounts[level] = 99;
								}

								// Each count change is saved on a new thread.
								Thread thread = new SaveGameThread( this );
								thread.start();
							}
						}
						// The else-if allows only one promotion per pass. Reaching level 3 raises
						// unlockedLevels to at least 4, and reaching level 4 raises them to at least 5.
						if ( difficultyLevel == 2 )
						{
							if ( unlockedLevels <= 3 )
							{
								unlockedLevels = 4;
							}
							difficultyLevel = 3;
						}
						else
						if ( difficultyLevel == 3 )
						{
							if ( unlockedLevels <= 4 )
							{
								unlockedLevels = 5;
							}
							difficultyLevel = 4;
						}

						// Playing mode 0 to its end saves the config, whether or not a level was
						// unlocked.
						startUpdateThread();
					}
					// config[1] bit 8 marks that the longer first-time path has been taken.
					// Assigning 8 clears every other bit in config[1].
					if ( (playMode == 0) && ((config[1] & 8) == 0) )
					{
						config[1] = 8;
						endingStep = 4;
						delayTicks = 40;
					}
					else
					{
						endingStep = 1;
						delayTicks = 20;
						countdown.start( 12 );
					}
				}
				break;
			// After the fade-in, waits out delayTicks or a press on key 8; the press
			// short-circuits, so waitFrames is not called on that tick. Then countdown 13 leads to
			// step 5.
			case 1:
				if ( countdown.isDone() )
				{
					if ( input.isPressed( 8 ) || !waitFrames() )
					{
						countdown.start( 13 );
						endingStep = 5;
					}
				}
				break;
			// Holds the new-role message, drawn by renderFrame in step 4, for 40 ticks, then
			// continues as step 1 does and clears bit 16 of config[1].
			case 4:
				if ( !waitFrames() )
				{
					endingStep = 1;
					delayTicks = 20;
					countdown.start( 12, 1 );
					config[1] &= ~16;
				}
				break;
			// Both modes fade out with countdown 17 and go to step 80.
			case 5:
				if ( countdown.isDone() )
				{
					if ( playMode == 1 )
					{
						endingStep = 80;
						countdown.start( 17, 1 );
					}
					else
					{
						endingStep = 80;
						countdown.start( 17, 1 );
					}
				}
				break;
			// Loads column 11 of the player's character row as the animation sheet, shows pose 1
			// and fades in with countdown 18.
			case 20:
				countdown.start( 18, 1 );
				endingStep = 21;
				playerAnim.action = GameConstants.characters[characterIds[0]][11];
				playerAnim.animId = 1;
				actionDecoder.execute( playerAnim, null );
				break;
			case 21:
				if ( countdown.isDone() )
				{
					endingStep = 22;
					// Pose 23 with music 4; step 22 then waits out any delay left before 150 ticks
					// of step 23.
					playerAnim.animId = 23;
					actionDecoder.execute( playerAnim, null );
					counters[0] = 0;
					currentSound = 4;
					sound.playMusic( currentSound, false );
				}
				break;
			case 22:
				if ( !waitFrames() )
				{
					endingStep = 23;
					delayTicks = 150;
				}
				break;
			// counters[0] cycles 0, 1, 2, 3, stepping on even frames, and picks the plate image
			// that renderFrame tiles over the screen.
			case 23:
				if ( (frameCounter & 1) == 0 )
				{
					counters[0]++;
					if ( counters[0] == 4 )
					{
						counters[0] = 0;
					}
				}
				if ( !waitFrames() )
				{
					countdown.start( 13 );
					endingStep = 25;
				}
				break;
			case 25:
				if ( countdown.isDone() )
				{
					countdown.speed = 10;
					// Uncover the white of step 23, or the scrolling text stays under it.
					countdown.start( 12 );
					endingStep = 0;
				}
				break;
			case 80:
				if ( countdown.isDone() )
				{
					endingStep = 100;
				}
				break;
			// countdown 16 uncovers the next screen as it starts.
			case 100:
				countdown.start( 16, 1 );

				// grounded is cleared in initEnding, so startGame runs unless something set it
				// in between.
				if ( !grounded )
				{
					startGame();
				}
				else
				{
					setState( 1, true );
					gamePhase = 10;
				}
				break;
		}
	}

	/**
	 * Opens the continue screen, phase 2000, with the whole screen as one tap target.
	 */
	private void initContinue()
	{
		continueChoice = 0;
		continueStep = 0;
		gamePhase = 2000;
		setupScreenTap();
	}

	/**
	 * Continue screen: the count runs from 10 down once every 16 ticks, a tap continues and key 8
	 * gives up, and reaching 0 also gives up.
	 */
	private boolean updateContinue()
	{
		switch ( continueStep )
		{
			case 0:
				continueCount = 10;
				continueTicks = 16;
				continueStep = 10;
				countdown.start( 18, 0 );
				playerAnim.action = GameConstants.characters[characterIds[0]][11];
				playerAnim.animId = 29;
				actionDecoder.execute( playerAnim, null );
				break;
			case 10:
				if ( countdown.isDone() )
				{
					adManager.refreshBanner();
					continueStep = 20;
				}
				break;
			case 20:
				{
					// Count down once every 16 frames while waiting for a choice
					continueTicks--;
					if ( continueTicks <= 0 )
					{
						continueCount--;
						continueTicks = 16;
						sound.playSound( 16 );
						if ( continueCount <= 0 )
						{
							continueStep = 26;
							playerAnim.animId = 37;
						}
					}
					// Any press selects continue, unless key 8 is tapped on the same tick.
					if ( input.anyPressed() )
					{
						adManager.retryBanner();
						continueChoice = 0;
					}
					if ( input.isTapped( 8 ) )
					{
						adManager.retryBanner();
						continueChoice = 1;
					}
					if ( input.isTapped( 7 ) || input.isTapped( 8 ) )
					{
						if ( continueChoice == 0 )
						{
							continueStep = 24;
							playerAnim.animId = 23;

							// Continuing clears the fight step, the first count and the player's
							// combo.
							fight.step = fight.counts[0] = fight.player.comboCount = 0;
						}
						else
						{
							continueStep = 26;
							playerAnim.animId = 37;
						}
						delayTicks = 15;
					}
					break;
				}
			case 80:
				if ( countdown.isDone() )
				{
					adManager.retryBanner();
					startGameOver();
				}
				break;
			case 100:
				return true;
			// renderFrame fills the screen white while continueStep is 24, so this one-tick step
			// is the flash before step 25.
			case 24:
				continueStep++;
				break;
			case 25:
				actionDecoder.execute( playerAnim, null );
				if ( !waitFrames() )
				{
					countdown.start( 17, 1 );
					continueStep = 29;
				}
				break;
			case 26:
				actionDecoder.execute( playerAnim, null );
				if ( !waitFrames() )
				{
					continueStep = 80;
					countdown.start( 13 );
				}
				break;
			case 29:
				if ( countdown.isDone() )
				{
					adManager.loadBannerAsync();
					adManager.loadInterstitial();
					continueStep = 30;
				}
				break;
			// Restores both fighters' health and restarts the level; playMode 0 also goes back to
			// stage index 0. beginTransition leaves phase 2000, so this step runs once even though
			// continueStep stays 30.
			case 30:
				sound.playMusic( 6, false );

				resetLevel(0);
				fight.player.health = fight.player.maxHealth;
				fight.opponent.health = fight.opponent.maxHealth;
				if (playMode == 0)
					stageIndex = 0;
				beginTransition();
				break;
		}
		return false;
	}

	/**
	 * Draws a two-digit number from big images 20 to 29: the ones digit at x + 53 and the tens
	 * digit at x + 10 only when nonzero. For example 7 draws one digit at x + 53, and 12 draws 1
	 * at x + 10 and 2 at x + 53.
	 */
	private static void drawNumber( int value, int x, int y )
	{
		int x2 = x + 10;
		int ten = value / 10;
		int single = value % 10;
		int index = 20 + single;
		GameImage digit = SpriteCache.getImage(SpriteCache.bigImageOffset + index);

		graphics.drawSprite( digit, x2 + 43, y );

		if ( ten <= 0 )
		{
			return;
		}

		index = 20 + ten;
		digit = SpriteCache.getImage(SpriteCache.bigImageOffset + index);
		graphics.drawSprite( digit, x2, y );
	}

	/**
	 * Intro dialog, phase 400: sets up a dialog over the lower half, fades in, starts music 0,
	 * waits for a press or the dialog's end flag, fades out, disposes the dialog and starts role
	 * selection. Returns true only on that last step.
	 */
	private boolean updateIntro()
	{
		switch ( introState )
		{
			case 0: // init intro dialog
			{
				introState = 1;

				DialogScene dialog = dialogScene;

				// The box covers the lower half: its top at half the screen height, the full width
				// and half the height.
				int dialogTop = screenHeight / 2;
				int dialogWidth = screenWidth;
				int dialogHeight = screenHeight / 2;

				DialogScene.choiceIndex = 2;

				dialog.currentLine = null;
				dialog.text = null;

				dialog.text = DialogScene.loadMessage( 1 );

				dialog.phase = 1;
				dialog.flags = 0x200;
				dialog.firstLine = 1;
				dialog.lineHeight = GameGraphics.mp_lineHeight + 1;
				dialog.boxWidth = (short)dialogWidth;
				dialog.boxHeight = (short)dialogHeight;

				// Size in 24-pixel cells, rounded up
				dialog.visibleChars = dialogWidth / 24;
				if ( (dialogWidth % 24) != 0 )
				{
					++dialog.visibleChars;
				}
				// For a 480 by 160 box this gives 20 columns and 7 rows, since 160 / 24 is 6 with
				// 16 left over.
				dialog.revealStep = dialogHeight / 24;
				if ( (dialogHeight % 24) != 0 )
				{
					++dialog.revealStep;
				}

				dialog.totalChars = dialog.visibleChars;
				dialog.visibleRows = dialog.revealStep;

				// Flags 0x200 has no bit in 0xE0, so the visible count stays at the full width
				// here.
				if ( (dialog.flags & 0xe0) != 0 )
				{
					dialog.visibleChars = 0;
				}

				dialog.startTime = 0L;
				dialog.savedStartTime = 0L;

				dialog.cursorX = 0;
				dialog.originX = 0;
				dialog.originY = dialogTop;
				dialog.lineIndex = 0;
				dialog.charOffset = 0;
				dialog.scrollOffset = 0;
				// Colour and margins get defaults only when unset, so values left by an earlier
				// dialog are kept.
				if ( (dialog.activeColor == 0) && (dialog.activeShade == 0) )
				{
					dialog.activeColor = DialogScene.colorPalette[0];
					dialog.activeShade = DialogScene.shadePalette[0];
				}
				if ( (dialog.marginX == 0) && (dialog.marginY == 0) )
				{
					dialog.marginX = 20;
					dialog.marginY = 20;
				}

				dialog.waitFrames = 0;
				dialog.blinkCounter = 0;
			}
			break;

			case 1: // start fade in
			{
				introState = 2;

				countdown.start( 16, 1 );
			}
			break;

			case 2:
				if ( countdown.isDone() )
				{
					currentSound = 0;
					sound.playMusic( currentSound, true );

					introState = 20;
					blinkTimer = 0;
				}
				break;

			case 20: // wait for input or the end of the dialog
			{
				if ( input.anyPressed() || ((dialogScene.flags & 0x10000000) != 0) )
				{
					delayTicks = 10;
					introState = 80;
				}

				// When the dialog raises 0x4000000, a 10-tick timer starts, and when it runs out
				// 0x8000000 is set on the dialog.
				if ( ((dialogScene.flags & 0x4000000) != 0) && (blinkTimer == 0) )
				{
					blinkTimer = 10;
				}

				if ( blinkTimer > 0 )
				{
					--blinkTimer;

					if ( blinkTimer == 0 )
					{
						dialogScene.flags |= 0x8000000;
					}
				}
			}
			break;

			case 80: // delay before fade out
			{
				if ( !waitFrames() )
				{
					countdown.start( 17, 1 );
					introState++;
				}
			}
			break;

			case 81: // fade out
			{
				if ( countdown.isDone() )
				{
					introState = 100;
					dialogScene.dispose();
				}
			}
			break;

			// Leaves the intro for role selection with gameOver cleared.
			case 100:
			{
				gameOver = false;
				startGame();
				return true;
			}
		}

		return false;
	}

	/**
	 * Two-button prompt shared by phase 700 and menu screen 95: installs buttons 7 and 8 a quarter
	 * of the width either side of centre, then waits. Button 7 passes through a 10-tick wait and
	 * step 30, button 8 goes straight to step 100, where the method returns true.
	 */
	private boolean updateMenu()
	{
		switch ( menuState )
		{
			case 0:
			{
				menuState = 10;
				controlsVisible = false;

				TouchRegion r = new TouchRegion();

				input.clear();
				input.touchCount = 0;
				input.reset();

				r.reset();
				r.flags = 0x80100000;
				r.id = 7;
				r.x = (GameGraphics.designWidth / 2) - (GameGraphics.designWidth / 4);
				r.y = (GameGraphics.designHeight / 2) + 31;
				r.width = 60;
				r.height = 60;
				input.addRegion( r );
				r.flags = 0x80100000;
				r.id = 8;
				r.x = (GameGraphics.designWidth / 2) + (GameGraphics.designWidth / 4);
				r.y = (GameGraphics.designHeight / 2) + 31;
				r.width = 60;
				r.height = 60;
				input.addRegion( r );
			}
			break;

			case 10: // wait for player choice
				if ( input.isTapped( 7 ) || input.isTapped( 8 ) )
				{
					if ( input.isTapped( 7 ) )
					{
						chosenButton = 0;
					}
					if ( input.isTapped( 8 ) )
					{
						chosenButton = 1;
					}
					if ( chosenButton == 0 )
					{
						menuState = 20;
						delayTicks = 10;
					}
					else
					{
						menuState = 100;
					}
				}
				break;

			case 20:
				if ( !waitFrames() )
				{
					menuState = 30;
				}
				break;

			case 30:
				menuState = 100;
				break;

			case 100:
				return true;
		}

		return false;
	}

	/**
	 * Draws the purchase prompt unless menuState is 100: background 52, a 6 by 3 tile frame, a
	 * line of text that switches to the connecting text in step 20, and the two buttons at x 81
	 * and 297, each enlarged while pressed.
	 */
	private void drawPurchaseDialog()
	{
		if ( menuState == 100 )
		{
		}
		else
		{
			GameImage image2 = SpriteCache.getImage(52);

			graphics.drawSprite( image2, 0, 0 );

			final String currentJp = "是否購買完整版 ?";
			final String buyJp = "正在連線...";
			final String currentEn = "Buy full version?";
			final String buyEn = "Connecting...";

			// Language 0 picks the English text, any other language the alternate text.
			String currentText = Language.current == 0 ? currentEn : currentJp;
			String buyText = Language.current == 0 ? buyEn : buyJp;

			int tempW = 64 * 6, tempH = 64 * 3;
			drawTiledBackground((GameGraphics.designWidth - tempW) / 2, (GameGraphics.designHeight - tempH) / 2, 6, 3);

			if ( menuState == 20 )
			{
				currentText = buyText;
			}
			GameGraphics.drawStringOutline( currentText, (GameGraphics.designWidth - GameGraphics.measureString( currentText ))/2, 82, GameGraphics.makeColor(255, 255, 255), GameGraphics.makeColor(0, 0, 0) );

			if ( input.isPressed( 7 ) )
			{
				image2 = SpriteCache.getImage(230);
				GameGraphics.drawScaledSprite( image2, 81, 144, 1.2f, 1.2f );
			}
			else
			{
				image2 = SpriteCache.getImage(229);
				graphics.drawSprite( image2, 81, 144 );
			}
			if ( input.isPressed( 8 ) )
			{
				image2 = SpriteCache.getImage(227);
				GameGraphics.drawScaledSprite( image2, 297, 144, 1.2f, 1.2f );
			}
			else
			{
				image2 = SpriteCache.getImage(226);
				graphics.drawSprite( image2, 297, 144 );
			}
		}
	}

	/** Initialize buy state. */
	private void setupTouchButtons()
	{
		controlsVisible = false;

		TouchRegion r = new TouchRegion();

		input.clear();
		input.touchCount = 0;
		input.reset();

		r.reset();

		int add = 0;
		// Without an initialized ad helper the button column moves 151 pixels right; drawScreen
		// shifts the pause menu images by the same test.
		if (!AdManager.isInitialized()) add = 151;

		// Five menu buttons in a column, keys 7 to 11
		for ( int i = 0; i < 5; ++i )
		{
			r.flags = 0x80100000;
			r.id = i + 7;
			r.x = 100 + add;
			r.y = (i * 60) + 73;
			r.width = 100;
			r.height = 30;
			input.addRegion( r );
		}
		r.flags = 0x80100000;
		// Id 13 is a 40-pixel button in the top-right corner.
		r.id = 13;
		r.x = GameGraphics.designWidth - 40;
		r.y = 20 + 3;
		r.width = 40;
		r.height = 40;
		input.addRegion( r );
	}

	/**
	 * Opens or closes a menu. State 8 closes it, clearing menuOpen and finished so the game
	 * resumes; any other state opens the title menu when isGameOver is true, releasing the level
	 * and resetting fight counters, or the pause menu otherwise, marking the game finished so tick
	 * and update stop.
	 */
	private void setState( int state, boolean isGameOver )
	{
		if ( state == 8 )
		{
			finished = false;
			menuOpen = false;
			return;
		}

		zoomScale = 1f;

		gameOver = isGameOver;

		menuOpen = true;
		if ( gameOver )
		{
			adManager.hideBanner();

			// reset(1) also releases every cached image and sprite.
			reset( 1 );

			fight.step = fight.counts[0] = fight.counts[1] = 0;

			vsStep = 0;
			counter = 0;
			menuScreen = 10;
			cursorSlot = 0;
			enemyCount = 8;
			attackMode = 3;
			dropStage = 0;
			cursorIndex = 0;
			enemyHeight = 0;
			enemyKind = 0;

			// Both branches leave isStarted true; they differ only in whether introStep is reset.
			if (introStep == 2)
			{
				isStarted = true;
				introStep = 0;
			}
			else
			{
				isStarted = false;
				isStarted = true;
			}

			layoutSprites();
		}
		else
		{
			menuScreen = 20;
			finished = true;
			isStarted = true;
			enemyCount = 5;
			// One extra slot when playMode is 1.
			if ( playMode == 1 )
			{
				enemyCount = 6;
			}
			attackMode = 2;
			dropStage = 0;
			cursorIndex = 0;
			setupTouchButtons();
			adManager.refreshBanner();
		}

		// Banner positions start off-screen, one just past the right edge and one at x -160.
		bannerX[0] = GameGraphics.designWidth + 95;
		bannerY[0] = 13;

		bannerX[1] = -160;
		bannerY[1] = 80;

		enemyHeight = 12;

		countdown.speed = 10;
	}

	private void drawScreen() {
		// menuScreen selects the screen. State 100 returns before controlsVisible is cleared, so a
		// pending redraw stays pending.
		if (menuScreen == 100) {
			return;
		}

		// This branch returns early, so controlsVisible is not cleared while it is shown.
		if (menuScreen == 50) {

			GameImage img;
			int buttonY, rightButtonX;
			// Page 0 shows the full image 49; pages 1 to 8 draw image 53 and the page image 54 +
			// cursorSlot - 1 centred at x 200.
			if (cursorSlot == 0) {
				img = SpriteCache.getImage(49);
				graphics.drawSprite(img, 0, 0);
			} else {
				img = SpriteCache.getImage(SpriteCache.bigImageOffset + 52);
				graphics.drawSprite(img, 0, 0);

				img = SpriteCache.getImage(53);
				graphics.drawSprite(img, 10, 7);

				img = SpriteCache.getImage((cursorSlot - 1) + 54);
				if (img != null) {
					graphics.drawSprite(img, 200 - (img.getWidth() / 2),
							(320 - img.getHeight()) / 2);
				}
			}

			// buttonY is 0 or 2 and rightButtonX the opposite, so the two arrow buttons bob 2
			// pixels out of step.
			buttonY = ((frameCounter & 2) >> 1) * 2;
			img = SpriteCache.getImage(SpriteCache.bigImageOffset + 50);
			if (input.isPressed(7)) {
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 65, 52 + buttonY, 1.2f, 1.2f);
			} else
				graphics.drawSprite(img, GameGraphics.designWidth - 65,
						52 + buttonY);

			rightButtonX = 0;
			if (((frameCounter & 2) >> 1) == 0) {
				rightButtonX = 1;
			}
			rightButtonX = rightButtonX * 2;
			img = SpriteCache.getImage(SpriteCache.bigImageOffset + 51);
			if (input.isPressed(8)) {
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 65, 168 + rightButtonX, 1.2f, 1.2f);

			} else
				graphics.drawSprite(img, GameGraphics.designWidth - 65,
						168 + rightButtonX);

			if (input.isPressed(10)) {
				img = SpriteCache.getImage(227);
				GameGraphics.drawScaledSprite(img, GameGraphics.designWidth
						- 107, GameGraphics.designHeight - 94, 1.2f, 1.2f);
			} else {
				img = SpriteCache.getImage(226);
				graphics.drawSprite(img, GameGraphics.designWidth - 107,
						GameGraphics.designHeight - 94);
			}
			return;
		} else if ((menuScreen >= 60 && menuScreen <= 62)
				|| (menuScreen >= 80 && menuScreen < 90)) {
			// nothing is drawn in these states

		} else if (menuScreen == 75) {

			// The options panel is drawn only once optionsState has left 0, after loading is done
			// and its touch layout is built.
			if (optionsState != 0) {
				try {
					GameImage img = SpriteCache.getImage(228);
					int barLeft = 0;
					int barTop = 0;
					GameImage imgMiss, imgClear;
					if (img != null) {
						barLeft = (GameGraphics.designWidth - img.getWidth()) / 2;
						barTop = (GameGraphics.designHeight - img.getHeight()) / 2;
						graphics.drawSprite(img, barLeft, barTop);
					}

					if (musicEnabled) {
						imgMiss = SpriteCache.getImage(234);
						imgClear = SpriteCache.getImage(235);
					} else {
						imgMiss = SpriteCache.getImage(233);
						imgClear = SpriteCache.getImage(236);
					}

					graphics.drawSprite(imgMiss, barLeft + 204, barTop + 79);
					graphics.drawSprite(imgClear, barLeft + 204 + 85,
							barTop + 79);

					// Three choices sit 85 pixels apart. Choice i uses image 178 + 2i, or 179 + 2i
					// when it is difficultyLevel.
					for (int i = 0; i < 3; i++) {
						if (i == difficultyLevel) {
							img = SpriteCache.getImage((i * 2) + 179);
						} else {
							img = SpriteCache.getImage((i * 2) + 178);
						}
						graphics.drawSprite(img, barLeft + 204 + (85 * i),
								barTop + 137);
					}

					if (Language.current == 1) {
						imgMiss = SpriteCache.getImage(238);
						imgClear = SpriteCache.getImage(239);
					} else {
						imgMiss = SpriteCache.getImage(237);
						imgClear = SpriteCache.getImage(240);
					}

					graphics.drawSprite(imgMiss, barLeft + 204, barTop + 192);
					graphics.drawSprite(imgClear, barLeft + 204 + 85,
							barTop + 192);

					// Each bottom button swaps to its pressed image once its scale passes 1, while
					// case 90 or 95 of update grows it.
					if (scale[0] > 1) {

						img = SpriteCache.getImage(230);
					} else {
						img = SpriteCache.getImage(229);
					}
					GameGraphics.drawScaledSprite(img, barLeft + 27, barTop
							+ 230, scale[0], scale[0]);

					if (scale[1] > 1) {
						img = SpriteCache.getImage(227);
					} else {
						img = SpriteCache.getImage(226);
					}
					GameGraphics.drawScaledSprite(img, barLeft + 67 + 286,
							barTop + 230, scale[1], scale[1]);

				} catch (Exception exception) {
				}
			}
		} else if (menuScreen == 90) {
			GameImage img = SpriteCache.getImage(248);
			graphics.drawSprite(img, 0, 0);

			// The alternate image is used only while chosenButton is 1 and the zoom has grown.
			// Otherwise the plain image is drawn unscaled.
			if ((zoomScale > 1) && (chosenButton == 1)) {
				img = SpriteCache.getImage(227);
			} else {
				img = SpriteCache.getImage(226);
			}

			if (img != null) {

				int bx = GameGraphics.designWidth - 26 - 45 - img.getWidth() / 2;
				int by = GameGraphics.designHeight - 46 - img.getHeight() / 2;

				if (chosenButton == 1) {
					GameGraphics.drawScaledSprite(img, bx, by, zoomScale,
							zoomScale);
				} else {
					graphics.drawSprite(img, bx, by);
				}
			}

			// helpStep 20 overlays the connecting frame during its 30-tick wait.
			if (helpStep == 20) {
				String text = "正在連線...";

				int bgX = (GameGraphics.designWidth - 384) / 2;
				int bgY = (GameGraphics.designHeight - 192) / 2;
				int bgW = 6;
				int bgH = 3;
				int textX;
				int textY = (GameGraphics.designHeight - 96) / 2;
				drawTiledBackground(bgX, bgY, bgW, bgH);
				textX = (GameGraphics.designWidth - GameGraphics
						.measureString(text)) / 2;
				GameGraphics.drawStringOutline(text, textX, textY + 12,
						GameGraphics.makeColor(255, 255, 255), GameGraphics
								.makeColor(0, 0, 0));
			}

		} else if (menuScreen == 95) {
			drawPurchaseDialog();
		}

		else {
			// Screens from 20 up that reach this branch show the title menu when gameOver is set
			// and the pause menu otherwise.
			if (menuScreen >= 20) {
				if (gameOver) {
					drawMenu();
				} else {
					GameGraphics.setAlpha(200);
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
					GameGraphics.setAlpha(255);

					int i, posX;
					int[] arrayImgId;
					// The pause menu draws four images at 128 + id, the selected one from the +10
					// image; row 2 sits 2 pixels further left.
					arrayImgId = (new int[] { 17, 16, 13, 18 });
					posX = -20;

					if (!AdManager.isInitialized()) {
						posX = 151;
					}
					GameImage imgNormal, imgSelected;
					for (i = 0; i < 4; i++) {
						imgNormal = SpriteCache.getImage(128 + arrayImgId[i]);
						if (cursorIndex == i) {
							imgSelected = SpriteCache.getImage(128 + 10
									+ arrayImgId[i]);

							if (i == 2) {
								// Selected rows use the current zoom, horizontally times 0.8; the
								// others are drawn at 0.75 by 1.
								GameGraphics.drawScaledSprite(imgSelected,
										posX - 2, 45 + (i * 60), zoomScale
												* 0.8f, zoomScale);
							} else {
								GameGraphics.drawScaledSprite(imgSelected,
										posX, 45 + (i * 60), zoomScale * 0.8f,
										zoomScale);
							}
						} else {
							if (i == 2) {
								GameGraphics.drawScaledSprite(imgNormal,
										posX - 2, 45 + (i * 60), 0.75f, 1);
							} else {
								GameGraphics.drawScaledSprite(imgNormal, posX,
										45 + (i * 60), 0.75f, 1);
							}
						}
					}
				}

			} else if (menuScreen == 10) {
				// Screen 10 opens the title: slot 0 blacks the screen and either waits on the
				// countdown (keys[9] == 1) or skips to slot 2, and slot 2 moves to screen 20.
				switch (cursorSlot) {
				case 0:

					GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
					if (GameConstants.keys[9] == 1) {

						cursorSlot = cursorSlot + 1;
					} else {

						cursorSlot = 2;
						countdown.timer = 10;
					}
					break;
				case 1:

					drawMenu();

					if (countdown.isDone()) {
						currentSound = 0;
						sound.playMusic(currentSound, true);
						cursorSlot++;
					}

					break;
				case 2:

					menuScreen = 20;
					cursorSlot = 1;

					break;
				}
			}
		}

		controlsVisible = false;

	}

	/**
	 * Back-key handling: leaves the paged screen or the options for the pause menu, returns the
	 * title's options and help pages to the title, leaves the selection screen's info page, and
	 * otherwise sets idleTimer to 20 so the next tick pauses and shows the exit dialog.
	 */
	final void handleBack() {
		if (menuScreen == 50 && !gameOver) {
			adManager.refreshBanner();
			menuScreen = 20;
			zoomScale = 1.0f;
			setupTouchButtons();

		} else if (menuScreen == 75) {
			if (gameOver) {
				setState(1, true);
				gamePhase = 10;
			} else {
				adManager.refreshBanner();
				menuScreen = 20;
				zoomScale = 1.0f;
				setupTouchButtons();
			}

		} else if (menuScreen == 90 && gameOver) {
			setState(1, true);
		} else if ((gamePhase == 30) && (selectStep == 50)) {
			adManager.retryBanner();
			buildButtons();
			selectStep = 10;
		} else {
			idleTimer = 20;
		}
	}

	/**
	 * Title menu: background 249 and four entries at x 285, 58 pixels apart, the selected one from
	 * image + 10 at the current zoom.
	 */
	private void drawMenu() {
			GameImage img;
			int i, imageIndex;

			int[] imgId = { 10, 12, 13, 14, 15 };

			img = SpriteCache.getImage( 249);
			graphics.drawSprite( img, 0, 0);

			for (i = 0; i < 4; i++) {
				imageIndex = imgId[i] + 128;
				img = SpriteCache.getImage( imageIndex);

				if (cursorIndex == i) {

					img = SpriteCache.getImage(imageIndex + 10);

					GameGraphics.drawScaledSprite(img, 285, 53 + (i * 58), zoomScale,
							zoomScale);

				} else {
					graphics.drawSprite( img, 285, 53 + (i * 58));
				}
			}
	}

	/**
	 * This rebuilds the touch layout from scratch. Keys 7 to 15 come from the first nine
	 * slotX/slotY entries, shifted 8 pixels down. Key 29 sits bottom-right, key 30 to
	 * its left and key 31 at the top.
	 */
	private void buildButtons() {
		controlsVisible = false;
		int i;
		TouchRegion button = new TouchRegion();

		input.clear();
		input.touchCount = 0;
		input.reset();

		button.reset();

		// slotX and slotY need at least nine entries.
		for (i = 0; i < 9; i++) {
			// Integer.MIN_VALUE sets only the top bit, where the other layouts use 0x80100000.
			button.flags = Integer.MIN_VALUE;

			button.id = (7 + i);

			button.width = 64;

			button.height = 56;

			button.x = slotX[i];
			button.y = slotY[i] + 8;

			input.addRegion(button);
		}

		button.flags = Integer.MIN_VALUE;

		button.id = 29;
		button.width = 115;
		button.height = 80;

		button.x = GameGraphics.designWidth - button.width;
		button.y = GameGraphics.designHeight - button.height;
		input.addRegion(button);

		button.flags = Integer.MIN_VALUE;

		button.id = 30;
		button.width = 115;
		button.height = 80;

		button.x = GameGraphics.designWidth - button.width * 2;
		button.y = GameGraphics.designHeight - button.height;
		input.addRegion(button);

		button.flags = Integer.MIN_VALUE;

		button.id = 31;
		button.width = 80;
		button.height = 40;

		// x 394, y 6 lies over the difficulty image renderFrame draws at 392, 6.
		button.x = 394;
		button.y = 6;
		input.addRegion(button);
	}

	/**
	 * Opens role selection, phase 30, from step 0: the banner cycle starts, music 3 plays, both
	 * cards return to role 1 with their cursors on cell 0, config[1] becomes 8 so random picks
	 * cover eight roles, and a stage background is chosen.
	 */
	private void startGame() {

		setBannerCycle(1);
		selectStep = 0;
		gamePhase = 30;

		currentSound = 3;
		sound.playMusic(currentSound, true);

		cardSlot = 0;

		for (int i = 0; i < 2; i++) {
			cardValues[i] = 1;
			cursorCX = 0;
			cardIndex[i] = 0;
		}

		config[1] = 8;

		buildButtons();
		zoomScale = 1.0f;
		// A limited clock fixes the background to frame 9; otherwise randomInt picks one.
		if (clock.isLimited()) {
			setFrame(9);
		} else {
			setFrame(this.randomInt(frameCount));
		}

		adManager.loadInterstitial();
	}

	/**
	 * Starts the versus screen, phase 40, from step 0 with music 5, which its step 6 plays.
	 */
	private void beginTransition() {
		setBannerCycle(1);
		gamePhase = 40;
		currentSound = 5;
		vsStep = 0;
	}

	/**
	 * The fighters are stepped before drawing. From vsStep 20 the fighters appear. Frames 25
	 * and 26 draw a white and then grey centre line, frame 27 flashes the screen white, and from
	 * 30 the overlay and name tags show.
	 */
	private void drawBackground() {
		actionDecoder.execute( playerAnim, null);
		actionDecoder.execute( opponentAnim, null);

		GameGraphics.fillRect(0, 0, GameGraphics.designWidth,
				GameGraphics.designHeight, 0);
		int imgW;
		int imgH;

		GameImage img = SpriteCache.getImage(SpriteCache.bigImageOffset + 83);
		if (img != null) {
			imgW = img.getWidth();
			imgH = img.getHeight();
		} else {
			imgW = 64;
			imgH = 256;
		}
		// tile the backdrop across the whole width
		int tiles = GameGraphics.designWidth / imgW + 1;
		for (int i = 0; i < tiles; i++) {
			graphics.drawSprite(img, i * imgW, (GameGraphics.designHeight - imgH) / 2);
		}

		img = SpriteCache.getImage(SpriteCache.bigImageOffset + 74);
		if (img != null) {
			// Image 74 is drawn at both edges at y 227, one pixel past each side.
			graphics.drawSprite(img, -1, 227);
			graphics.drawSprite(img, screenWidth - img.getWidth() + 1, 227);
		}

		if (vsStep >= 20) {

			drawSpriteFull( playerAnim, leftPortraitX,
					GameGraphics.designHeight - 77, 5,
					GameConstants.characters[characterIds[0]][13]);

			drawSpriteFull( opponentAnim, panelBottom,
					GameGraphics.designHeight - 77, 5,
					GameConstants.characters[characterIds[1]][13]);
		}

		if (vsStep == 25)
			GameGraphics.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
					GameGraphics.makeColor(250, 250, 250));
		if (vsStep == 26)
			GameGraphics.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
					GameGraphics.makeColor(128, 128, 128));
		if (vsStep == 27)
			GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
					GameGraphics.makeColor(250, 250, 250));

		if (vsStep >= 30) {

			img = SpriteCache.getImage(174);
			if (img != null) {
				graphics.drawSprite(img, (GameGraphics.designWidth - img
						.getWidth()) / 2, (GameGraphics.designHeight - img
						.getHeight()) / 2);
			}

			img = SpriteCache
					.getImage(GameConstants.characters[characterIds[0]][15] + 32);
			if (img != null) {
				imgW = (62 - img.getWidth()) / 2 - 30;
				graphics.drawSprite(img, imgW + leftPortraitX, screenHeight
						- 36);
			}

			img = SpriteCache
					.getImage(GameConstants.characters[characterIds[1]][15] + 32);
			if (img != null) {
				imgW = (62 - img.getWidth()) / 2 - 30;
				graphics.drawSprite(img, imgW + panelBottom, screenHeight
						- 36);
			}

		}
		countdown.draw();
	}

	/**
	 * True while key 12, 23 or 1 is pressed; the tally uses it to skip rows and intro step 10 to
	 * move on.
	 */
	private static boolean isActionPressed() {
		return (input.isPressed(12) || input.isPressed(23)
				|| input.isPressed(1) || input
				.isPressed(23));
	}

	/**
	 * Rebuilds the arena for a round: releases images, resets the camera, clears effects, reloads
	 * the map and respawns both fighters through initCamera, runs one fighter update, then lets
	 * the player settle with one fall step. type 1 restores saved wins, energy and scores through
	 * loadMap, and 0 does not.
	 */
	private void resetLevel(int type) {
		reset(1);
		finished = false;
		comboCount2 = 0;
		initCamera(type);
		clearEffects();
		updateAllFighters();

		tryMove(fight.player);
		if (fight.player != null) {
			fight.player.actionFrame = 0;
		}
	}

	/**
	 * Tint index 5 lies outside 1 to 4, so this and drawSpriteLayer draw untinted.
	 */
	private void drawSprite(ActState a, int fx, int fy) {
		drawSpriteFull(a, fx, fy, 5, 0);
	}

	private void drawSpriteLayer(ActState a, int fx, int fy,
			int z) {
		drawSpriteFull(a, fx, fy, 5, z);
	}

	/**
	 * Draws an animation state at fx, fy plus its move offset through one of four sprite paths
	 * chosen by imageId and flags, then its child relative to the parent. tintIndex 1 to 4 loads a
	 * colour row from enemyStats, and z above 0 selects the +20 image of a composite sprite.
	 */
	private void drawSpriteFull(ActState a, int fx, int fy, int tintIndex,
			int z) {

		boolean tintFlag = false;
		if (a == null) {
			return;
		}

		if ((tintIndex > 0) && (tintIndex < 5)) {
			SpriteCache.setTint(enemyStats[(tintIndex - 1)][0],
					enemyStats[(tintIndex - 1)][1], enemyStats[(tintIndex - 1)][2]);
			tintFlag = true;
		}

		// Ids above 1000 are composite sprites drawn by frame, with the 1000 bias removed.
		if (a.imageId > 1000) {
				int index = a.imageId;
				if (z > 0) {
					index = a.imageId + 20;
				}
				spriteCache.drawSpriteFrame(index - 1000, a.imageFrame, fx
						+ a.moveX, fy + a.moveY, a.facing, tintFlag ? 1 : 0, 0);
		} else if ((a.flags & 8) != 0) {
			spriteCache.drawImageRegion(a.imageId, a.srcX, a.srcY, a.frameWidth,
					a.frameHeight, fx + a.moveX, fy + a.moveY, tintFlag ? 1 : 0);
		} else if ((a.flags & 2) == 0) {
			spriteCache.drawImageRegion(a.imageId, a.imageFrame, a.frameWidth,
					a.frameHeight, fx + a.moveX, fy + a.moveY, a.facing,
					tintFlag ? 1 : 0);
		} else {
			spriteCache.drawImageRegionFlags(a.imageId, 0, a.imageFrame
					* a.frameHeight, a.frameWidth, a.frameHeight, fx + a.moveX, fy
					+ a.moveY, a.facing, tintFlag ? 1 : 0);
		}
		// Children are drawn recursively with z 0, so the +20 image choice is not passed down.
		if (a.child != null) {
			drawSpriteLayer(a.child, fx + a.child.originX, fy
					+ a.child.originY, 0);
		}
	}

	/**
	 * Reads the map asset, spawns the player with flag 1 and the opponent with flag 2 from
	 * characterIds, restores the carried values and then drops the asset bytes.
	 */
	private void loadMap(int mode) {

		loadMapData();
		camera.loadMap();

		clearSprites();
		spawnSprite(characterIds[0], 1);
		spawnSprite(characterIds[1], 2);

		// In Mode 2, life carries over from the second ladder stage on. Stock is always restored
		// for the player, and the remaining values only when mode is above 0.
		if (playMode == 1 && opponentNumber > 1) {
			fight.player.health = fight.savedHealth;
		}
		fight.player.energy = fight.savedEnergy[0];

		if (mode > 0) {

			fight.opponent.energy = fight.savedEnergy[1];
			fight.player.wins = fight.savedWins[0];
			fight.opponent.wins = fight.savedWins[1];

			fight.player.blocks = fight.savedBlocks[0];
			fight.opponent.blocks = fight.savedBlocks[1];

			fight.player.score = fight.savedScores[0];
			fight.opponent.score = fight.savedScores[1];
		}

		keyBytes = null;
	}

	static void loadMapData() {
		keyBytes = null;
		keyBytes = input.readAsset("/maps.dat");
	}

	/**
	 * Uses 16-pixel tiles. The culling box runs from 32 pixels before the design area's top-left
	 * to 32 pixels past its bottom-right.
	 */
	private void initCamera(int mode) {
		clearSprites();
		camera.reset();
		camera.setTileSize(16);
		camera.setViewport(GameGraphics.offsetX, GameGraphics.offsetY);
		cameraX = GameGraphics.offsetX - 32;
		cameraY = GameGraphics.offsetY - 32;
		cameraZ = GameGraphics.offsetX + GameGraphics.designWidth + 32;
		cameraW = GameGraphics.offsetY + GameGraphics.designHeight + 32;

		loadMap(mode);
	}

	/**
	 * Picks the stage background: frameIndex is v modulo frameCount and frameBase the image 110 +
	 * frameIndex past bigImageOffset; negative v counts as 0. For example v 13 with frameCount 10
	 * gives frameIndex 3 and image 113.
	 */
	private void setFrame(int v) {
		if (v < 0) {
			v = 0;
		}
		if (clock.isLimited()) {
			frameCount = 10;
		}
		frameIndex = v % frameCount;
		frameBase = frameIndex + 110 + SpriteCache.bigImageOffset;
	}

	/**
	 * Steps to the next background, then releases all frameCount background images, the new one
	 * included.
	 */
	private void advanceFrame() {
		frameIndex++;
		frameIndex = frameIndex % frameCount;
		setFrame(frameIndex);

		for (int i = 0; i < frameCount; i++)
			SpriteCache.releaseImage(i + 110 + SpriteCache.bigImageOffset);
	}

	static boolean globalFlag = false;
	// tint colours, selected by tint index 1..4
	static int[][] enemyStats = { { 200, 200, 200 }, { 200, -100, -100 },
			{ -100, -100, -50 }, { -100, -100, 100 } };

	int cameraZ;
	int cameraW;

	/**
	 * Versus screen x of the left fighter, sliding from -60 to 72.
	 */
	int leftPortraitX;
	/**
	 * Versus screen x of the right fighter, sliding from designWidth + 60 to designWidth - 72.
	 */
	int panelBottom;

	int statusCode = 0;
	int returnCode = 0;
	int phase = 0;
	int focusPane = 0;
	int cursorPair = 0;
	int opponentProfile = 0;
	int selfProfile = 0;
	int optionValue = 3;

	int comboCount2 = 0;
	int hitCountC = 0;

	/**
	 * Screen inside the open menu: 10 title opening, 20 button list, 50 paged images, 75 options,
	 * 80 to 86 fade steps, 90 two-button page, 95 purchase prompt, 100 download steps.
	 */
	int menuScreen;

	int idleTimer;

	int helpStep;

	int selectStep;

	int[] cardValues;

	int cursorCX;

	int[] cardIndex;

	int cardSlot;

	ActState opponentAnim;

	int vsStep;

	int frameCount;

	int frameBase;
	int frameIndex;

	/**
	 * Outline colours for the debug hit boxes, chosen by keys[5] and keys[6].
	 */
	public static final int[] palette = { 0xff0000, 0xffff00, 0x00ff00, 0x0000ff };
	static byte mode = 0;
	int fighterCount = 0;
	/**
	 * Only the first fighterCount entries are live; clearSprites nulls all 128.
	 */
	Hitbox[] fighters = new Hitbox[128];
	/**
	 * Hit-stop: set when a fighter's animation raises flag 0x100 and cleared by drawFrame when the
	 * flash runs out. While set, only fighters and effects flagged for it keep moving.
	 */
	boolean frozen;
	/**
	 * 1 flashes red and white on alternating frames after a knockout; 0 fills black.
	 */
	int flashMode;
	int flashTimer;
	static boolean dirty = false;
	/**
	 * Frames of screen shake left; drawFrame counts it down, with hitCount as the growing shake
	 * size.
	 */
	static int levelIndex = 0;
	static int hitCount = 0;

	// Draws the stage, the fighters, the effects and the HUD for one frame.
	private void drawFrame() {
		// These locals stay 0 and hide the fields of the same name.
		int shakeX = 0;
		int shakeY = 0;
		int offsetX;
		int offsetY;
		// While levelIndex counts down the scene is offset by random.nextInt() % hitCount, so
		// within hitCount - 1 pixels either way; hitCount grows by one every other frame up to 3
		// and the vertical offset is kept at 0 or more.
		if (levelIndex > 0) {
			int rndX = 0;
			int rndY = 0;
			if (hitCount > 0) {
				rndX = random.nextInt() % hitCount;
				rndY = random.nextInt() % hitCount;
			}

			if (hitCount < 3 && (frameCounter & 1) == 0)
				hitCount += 1;

			levelIndex -= 1;
			offsetX = rndX + shakeX;
			offsetY = rndY + shakeY;
			if (offsetY <= 0)
				offsetY = 0;
		} else {
			offsetY = shakeY;
			offsetX = shakeX;
		}

		GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0x0);
		// Only black is drawn until a fight with a player exists.
		if (fight == null || fight.player == null)
			return;

		GameImage background = SpriteCache.getImage(frameBase);
		// Flag 64, given on the first round's intro pose, pins the view; otherwise the camera
		// rises by a third of the player's air height. For example airHeight 60 moves cameraY from
		// 352 to 332 and shows 20 more rows of the backdrop.
		if ((fight.player.flags & 64) != 0) {
			camera.cameraY = 352;
			graphics.drawSpriteRegion(background, camera.cameraX + offsetX, offsetY, GameGraphics.designWidth, 480, 0,
					screenHeight - 480);
		} else {
			camera.cameraY = 352 - fight.player.airHeight / 3;
			graphics.drawSpriteRegion(background, camera.cameraX + offsetX, offsetY, GameGraphics.designWidth, 480, 0,
					screenHeight - 480 + (352 - camera.cameraY));
		}

		// The flash covers the background but is drawn before fighters and effects, and it ends
		// the freeze when it runs out.
		if (flashTimer > 0) {
			flashTimer -= 1;
			if (flashMode == 1) {
				if ((flashTimer & 1) != 0)
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
							GameGraphics.makeColor(250, 0, 0));
				else
					GameGraphics.fillRect(0, 0, screenWidth, screenHeight,
							GameGraphics.makeColor(250, 250, 250));
			} else
				GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);

			if (flashTimer == 0)
				frozen = false;
		}

		drawEffects(offsetX, offsetY, 1);
		int viewX = offsetX - camera.cameraX;
		int viewY = offsetY - camera.cameraY;
		GameImage imgDownIcon = SpriteCache.getImage(SpriteCache.bigImageOffset + 87);
		GameImage imgUpIcon = SpriteCache.getImage(SpriteCache.bigImageOffset + 88);
		// The ground line is y 648: a fighter within 20 pixels of it gets the down icon, any other
		// the up icon, both drawn near viewY + 648.
		if (648 - fight.player.y < 20)
			graphics.drawSprite(imgDownIcon, fight.player.x + viewX - 18 - 16, viewY + 648 - 5);
		else
			graphics.drawSprite(imgUpIcon, fight.player.x + viewX - 12 - 12, viewY + 648 - 4);

		if (648 - fight.opponent.y < 20)
			graphics.drawSprite(imgDownIcon, fight.opponent.x + viewX - 18 - 16, viewY + 648 - 5);
		else
			graphics.drawSprite(imgUpIcon, fight.opponent.x + viewX - 12 - 12, viewY + 648 - 4);

		// Draws fighters in array order, skipping units flagged 16 and units flagged 8 together
		// with 1048576.
		for (int i = fighterCount; i > 0; --i) {
			Hitbox unit = fighters[fighterCount - i];
			if (unit != null && (unit.flags & 16) == 0 && ((unit.flags & 8) == 0 || (unit.flags & 1048576) == 0)) {
				int nextX = viewX + unit.x;
				int nextY = viewY + unit.y;
				int left = viewX + unit.x - unit.act.halfWidth;
				int right = viewX + unit.x + unit.act.halfWidth;
				int up = viewY + unit.y - unit.act.halfHeight;
				int down = viewY + unit.y + unit.act.halfHeight;
				// hitFlags bit 0x1000000 records that the unit was drawn this frame: cleared first
				// and set again only after the culling test passes.
				unit.hitFlags &= ~0x1000000;
				// Skip units lying wholly outside the visible bounds
				if (!(nextX >= cameraX && nextX <= cameraZ) && !(nextY >= cameraY && nextY <= cameraW)) {
					if (!(left >= cameraX && left <= cameraZ || right >= cameraX && right <= cameraZ)
							|| !(up >= cameraY && up <= cameraW || down >= cameraY && down <= cameraW)) {
						continue;
					}
				}

				unit.hitFlags |= 16777216;
				if (unit.spriteAlpha > 0)
					drawSpriteFull(unit.act, nextX, nextY, 5, unit.spriteAlpha);
				else
					drawSprite(unit.act, nextX, nextY);

				// keys[1] == 1 turns on hit-box outlines: the body box in palette[keys[5]] and the
				// attack box in palette[keys[6]].
				if (GameConstants.keys[1] == 1) {
					GameGraphics.drawRectOutline(viewX + unit.x + unit.boxLeft, viewY + unit.y + unit.boxTop,
							viewX + unit.x + unit.boxRight, viewY + unit.y + unit.boxBottom,
							palette[GameConstants.keys[5]]);
					GameGraphics.drawRectOutline(viewX + unit.x + unit.attackLeft, viewY + unit.y + unit.attackTop,
							viewX + unit.x + unit.attackRight, viewY + unit.y + unit.attackBottom,
							palette[GameConstants.keys[6]]);
				}
			}
		}

		drawEffects(offsetX, offsetY, 0);
		GameImage[] imgLeagueIcons = new GameImage[3];

		for (int i = 0; i < 3; ++i)
			imgLeagueIcons[i] = SpriteCache.getImage(SpriteCache.bigImageOffset + 241 + i);

		// HUD: the frame image, then the health bars. Each bar keeps its inner end fixed near the
		// centre and loses length at its outer end; for example 30 health of 60 keeps half the
		// image width.
		spriteCache.drawImage(SpriteCache.bigImageOffset + 230, 0, 0);
		Hitbox fighter = fighters[0];
		GameImage imgHp = SpriteCache.getImage(SpriteCache.bigImageOffset + 232);
		if (imgHp != null) {
			float ratio = (float) fighter.health / fighter.maxHealth;
			int width = (int) (imgHp.getWidth() * ratio);
			int height = imgHp.getHeight();
			graphics.drawSpriteRegion(imgHp, imgHp.getWidth() - width, 0, imgHp.getWidth(), height,
					imgHp.getWidth() + 43 - width, 22);
		}

		GameImage imgEnergy = SpriteCache.getImage(SpriteCache.bigImageOffset + 234);
		if (imgEnergy != null) {
			float ratio = (float) fighter.energy / fighter.maxEnergy;
			int width = (int) (imgEnergy.getWidth() * ratio);
			int height = imgEnergy.getHeight();
			graphics.drawSpriteRegion(imgEnergy, 0, 0, width, height, 82, 39);
		}

		// One icon for each full third of the energy bar, up to three per side; the icon animates
		// through three images, each held for three frames.
		int step = fighter.maxEnergy / 3;
		int counter = frameCounter % 9 / 3;
		GameImage imgLeagueIcon = imgLeagueIcons[counter];
		if (imgLeagueIcon != null)
			for (int j = 0; j < 3; ++j) {
				if (fighter.energy >= step * (j + 1)) {
					graphics.drawSprite(imgLeagueIcon, j * 43 + 75, 29);
				}
			}

		fighter = fighters[1];
		imgHp = SpriteCache.getImage(SpriteCache.bigImageOffset + 233);
		if (imgHp != null) {
			float ratio = (float) fighter.health / fighter.maxHealth;
			int width = (int) (imgHp.getWidth() * ratio);
			int height = imgHp.getHeight();
			graphics.drawSpriteRegion(imgHp, 0, 0, width, height, 264, 22);
		}

		imgEnergy = SpriteCache.getImage(SpriteCache.bigImageOffset + 235);
		if (imgEnergy != null) {
			// The opponent's energy bar is drawn from its empty fraction, so it stays anchored at
			// x 264 plus the image width and grows leftward as energy rises.
			float ratio = 1.0F - (float) fighter.energy / fighter.maxEnergy;
			int width = (int) (imgEnergy.getWidth() * ratio);
			int height = imgEnergy.getHeight();
			graphics.drawSpriteRegion(imgEnergy, width, 0, imgEnergy.getWidth(), height, width + 264, 39);
		}

		step = fighter.maxEnergy / 3;
		counter = frameCounter % 9 / 3;
		imgLeagueIcon = imgLeagueIcons[counter];
		if (imgLeagueIcon != null)
			for (int j = 0; j < 3; ++j) {
				if (fighter.energy >= step * (j + 1)) {
					graphics.mp_drawSprite_abs(imgLeagueIcon, 0, 0, imgLeagueIcon.getWidth(),
							imgLeagueIcon.getHeight(), 343 - j * 43, 29, 1);
				}
			}

		spriteCache.drawImage(SpriteCache.bigImageOffset + 231, 3, 12);
		int imgCtrl0 = SpriteCache.bigImageOffset + 130 + fight.player.charIndex;
		GameImage tmpImage1;
		// A positive spriteAlpha swaps the portrait to the 140 series.
		if (fight.player.spriteAlpha > 0)
			tmpImage1 = SpriteCache.getImage(SpriteCache.bigImageOffset + 140 + fight.player.charIndex);
		else
			tmpImage1 = SpriteCache.getImage(imgCtrl0);

		if (tmpImage1 != null)
			graphics.mp_drawSprite_abs(tmpImage1, 0, 0, tmpImage1.getWidth(), tmpImage1.getHeight(), 5, 20, 1);

		imgCtrl0 = SpriteCache.bigImageOffset + 130 + fight.opponent.charIndex;
		if (fight.opponent.spriteAlpha > 0)
			tmpImage1 = SpriteCache.getImage(SpriteCache.bigImageOffset + 140 + fight.opponent.charIndex);
		else
			tmpImage1 = SpriteCache.getImage(imgCtrl0);

		if (tmpImage1 != null)
			graphics.mp_drawSprite_abs(tmpImage1, 0, 0, tmpImage1.getWidth(), tmpImage1.getHeight(), 433, 20, 0);

		GameImage[] imgAttackIcons = new GameImage[3];

		for (int i = 0; i < 3; ++i)
			imgAttackIcons[i] = SpriteCache.getImage(SpriteCache.bigImageOffset + 245 + i);

		counter = frameCounter % 9 / 3;
		GameImage imgAttackIcon = imgAttackIcons[counter];
		// iconState 1 shows one attack icon and 2 shows two.
		if (fight.player.iconState > 0)
			graphics.drawSprite(imgAttackIcon, 170, 46);

		if (fight.player.iconState == 2)
			graphics.drawSprite(imgAttackIcon, 192, 46);

		if (fight.opponent.iconState > 0)
			graphics.drawSprite(imgAttackIcon, 256, 46);

		if (fight.opponent.iconState == 2)
			graphics.drawSprite(imgAttackIcon, 278, 46);

		// roundClock must be assigned, with at least two entries, before the first frame is
		// drawn.
		drawNumber(221, 21, roundClock[1], 20, 2);
		// Scores are drawn zero-padded to seven digits in font 3.
		drawNumber(123, 5, fight.player.score, 19, 7);
		drawNumber(264, 5, fight.opponent.score, 19, 7);
		imgCtrl0 = fight.player.charIndex + 70;
		tmpImage1 = SpriteCache.getImage(imgCtrl0);
		if (tmpImage1 != null)
			graphics.drawSprite(tmpImage1, (120 - tmpImage1.getWidth()) / 2, 5);

		imgCtrl0 = fight.opponent.charIndex + 70;
		tmpImage1 = SpriteCache.getImage(imgCtrl0);
		if (tmpImage1 != null)
			graphics.drawSprite(tmpImage1, screenWidth - 120 + (120 - tmpImage1.getWidth()) / 2, 5);

		// Combo windows count down here, once per drawn frame rather than per tick; a window at 0
		// or below ends the combo.
		--fight.player.comboWindow;
		if (fight.player.comboWindow <= 0)
			fight.player.comboCount = 0;

		--fight.opponent.comboWindow;
		if (fight.opponent.comboWindow <= 0)
			fight.opponent.comboCount = 0;

		// The combo counter appears for two or more hits while the window is still open.
		GameImage imgCombo = SpriteCache.getImage(31);
		if (fight.player.comboCount > 1 && fight.player.comboWindow > 0) {
			graphics.drawSprite(imgCombo, 3, 60);
			drawNumber(72, 60, fight.player.comboCount, 16, 2);
		}

		if (fight.opponent.comboCount > 1 && fight.opponent.comboWindow > 0) {
			graphics.drawSprite(imgCombo, GameGraphics.designWidth - 40 - 84, 60);
			drawNumber(GameGraphics.designWidth - 40, 60, fight.opponent.comboCount, 16, 2);
		}

	}

	/**
	 * This overload only clears the effects; reset(int) also releases images.
	 */
	private void reset() {
		clearEffects();
	}

	/**
	 * Detaches the sprite and owner of every live effect before dropping it, then empties the
	 * list.
	 */
	final void clearEffects() {
		for (int i = 63; i >= 0; --i) {
			if (effects[i] != null) {
				effects[i].sprite = null;
				effects[i].owner = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	/**
	 * Appends at effectCount and marks the list dirty; once all 64 slots are used a new effect is
	 * ignored.
	 */
	private void addEffect(ClipRect clip) {
		if (effectCount >= 64)
			return;

		effects[effectCount] = clip;
		effectCount++;
		dirty = true;
	}

	/**
	 * Builds an effect for unit, with type & 31 choosing the setup: 0 a sprite at posY plus half
	 * the unit's half-width, 10 a spark or projectile whose animation adds the unit's facing, 26 a
	 * copy of the unit's current animation at its position. Any other type adds nothing.
	 */
	private void spawnEffect(Hitbox unit, int defId, int animId, int type, int posX, int posY) {
		int layer = type & 31;
		ClipRect fx = new ClipRect();
		fx.sprite = new ActState();
		switch (layer) {
		case 0:
			fx.owner = unit;
			fx.sprite.action = defId;
			fx.sprite.animId = animId;
			actionDecoder.execute(fx.sprite, null);
			fx.x = posX;
			fx.y = posY + (unit.act.halfWidth >> 1);
			fx.hitOffsetX = 0;
			fx.velX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// Flags 4114 give a movement type of 18, which updateEffects does not move.
			fx.flags = 4114;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
			break;
		case 10:
			fx.owner = unit;
			fx.sprite.action = defId;
			fx.sprite.animId = animId + (unit.facing & 1);
			actionDecoder.runFrame(fx.sprite, fx);
			fx.x = posX;
			fx.y = posY;
			fx.hitOffsetX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// Flags 267 give movement type 11, so these effects move by velX and velY in
			// updateEffects and die outside x 0 to 960.
			fx.flags = 267;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
			break;
		case 26:
			fx.owner = unit;
			fx.sprite.action = unit.act.action;
			fx.sprite.animId = unit.act.animId;
			fx.sprite.anchorX = unit.act.anchorX;
			fx.sprite.anchorY = unit.act.anchorY;
			fx.sprite.variant = unit.act.variant;
			fx.x = unit.x;
			fx.y = unit.y;
			fx.hitOffsetX = 0;
			fx.velX = 0;
			fx.velY = 0;
			fx.hitOffsetY = 0;
			fx.hitTimer = 0;
			fx.life = 99;
			// Flags 135187 include 131072, so drawEffects draws these copies in the back pass
			// behind the fighters.
			fx.flags = 135187;
			fx.damage = 0;
			fx.knockback = 0;
			addEffect(fx);
		}

	}

	// Ages and moves the effects, resolves their hits on fighters and on each other,
	// and drops the expired ones.
	private void updateEffects() {
		if (effectCount <= 0)
			return;

		ClipRect[] list = effects;

		// Walks from the newest effect down; effects spawned during the walk land past i and are
		// not visited in this pass.
		for (int i = effectCount - 1; i >= 0; --i) {
			ClipRect fx = list[i];
			// While frozen only effects flagged 2097152 advance, and once the flash is over that
			// flag is cleared so they freeze too.
			if (frozen && (list[i].flags & 2097152) == 0)
				continue;

			if (frozen && flashTimer <= 0) {
				ClipRect clip = list[i];
				clip.flags &= ~0x200000;
			}

			--fx.life;
			int layer = list[i].flags & 31;
			// An effect with a non-empty box first looks for a fighter it may hit; if none, it
			// checks for a clash with an effect from the other side, where exactly one of the pair
			// has flag 512.
			if (fx.left != 0 || fx.top != 0 || fx.right != 0 || fx.bottom != 0) {
				int targetIndex = findTargetUnit(fx);
				if (targetIndex < 0) {
					for (int k = effectCount - 1; k >= 0; --k) {
						ClipRect other = effects[k];
						if (fx != other && other.life > 0
								&& (other.left != 0 || other.bottom != 0 || other.right != 0 || other.bottom != 0)
								&& ((other.flags & 512) == 0 || (fx.flags & 512) == 0)
								&& ((other.flags & 512) != 0 || (fx.flags & 512) != 0)
								&& overlapsObject(other.x + other.left, other.y + other.top, other.x + other.right,
										other.y + other.bottom, fx)) {
							Log.d("touch", "touchs wave");
							fx.life = 0;
							other.life = 0;
							if (GameConstants.effectTable[fx.owner.act.signal][6] >= 0) {
								spawnEffect(fx.owner, GameConstants.effectTable[fx.owner.act.signal][0], GameConstants.effectTable[fx.owner.act.signal][6], 10, fx.x, fx.y);
								// Follow-ups are marked 2048, which ends each one when its
								// animation finishes with sprite flag 1.
								list[effectCount - 1].flags |= 2048;
							}

							if (GameConstants.effectTable[other.owner.act.signal][6] >= 0) {
								spawnEffect(other.owner, GameConstants.effectTable[other.owner.act.signal][0], GameConstants.effectTable[other.owner.act.signal][6], 10, other.x, other.y);
								list[effectCount - 1].flags |= 2048;
							}

							break;
						}
					}
				} else {
					Hitbox unit = fighters[targetIndex];
					int facing = unit.facing & 1;
					int damage = fx.damage;
					// Only hits by the right-hand fighter are scaled, with truncation: damage 50
					// becomes 60 at difficultyLevel 2, 65 at 3 and 70 at 4 or more.
					if (fight.opponent == fx.owner) {
						if (difficultyLevel == 2) {
							damage = (int) (damage * 1.2F);
						} else if (difficultyLevel == 3) {
							damage = (int) (damage * 1.3F);
						} else if (difficultyLevel >= 4) {
							damage = (int) (damage * 1.4F);
						}
					}

					// Flag 0x8000000, set by queueAttack, marks a guarding target: damage is
					// divided by keys[14], sound 28 plays instead of 29, no score is given and a
					// block spark appears.
					if ((unit.flags & 134217728) != 0) {
						damage /= GameConstants.keys[14];
						sound.playSound(28);
					} else
						sound.playSound(29);

					// Flag 0x4000000 cancels the damage.
					if ((unit.flags & 67108864) != 0)
						damage = 0;

					if ((unit.flags & 134217728) == 0)
						addBonus(fx.owner, fx.kind);

					adjustEnergy(unit, -damage);
					// The attacker gains energy unless the attack is group 20, the group setState
					// uses for a special.
					if ((fx.kind & 254) != 20)
						heal(fx.owner, fx.kind);

					// A knockout triggers the red and white flash only while playMode is below 2.
					if (unit.health <= 0 && playMode < 2) {
						fx.sprite.flags |= 128;
						unit.flags &= ~0x8000000;
						flashMode = 1;
						flashTimer = GameConstants.keys[22];
					}

					// Unless guarding or immune, the target reels: group 28 for a normal hit on
					// the ground, or group 32 with launch flag 0x80000000 after a knockout or when
					// airborne.
					if ((unit.flags & 201326592) == 0) {
						if ((fx.sprite.flags & 128) == 0 && unit.y >= 648) {
							unit.act.animId = facing + 28;
						} else {
							unit.act.animId = facing + 32;
							unit.flags |= 0x80000000;
							unit.flags &= ~0x60000;
						}

						unit.flags &= ~0x60000;
						actionDecoder.execute(unit.act, unit);
						unit.flags |= 8388608;
						// The combo grows while the attacker's window is open or when a new combo
						// starts; keys[23] reopens the window.
						if (fx.owner.comboWindow > 0 || fx.owner.comboCount == 0) {
							fx.owner.comboWindow = GameConstants.keys[23];
							++fx.owner.comboCount;
							if (fx.owner.comboCount > fx.owner.maxCombo) {
								fx.owner.maxCombo = fx.owner.comboCount;
							}
						}
					}

					// The spark sits on the effect box's edge nearest the target, halfway down the
					// box.
					int hitEdge = fx.right;
					if (fx.x > unit.x) {
						hitEdge = fx.left;
					}

					if ((unit.flags & 134217728) == 0) {
						if ((fx.kind & 254) != 20) {
							spawnEffect(fx.owner, 12, 0, 10, fx.x + hitEdge, fx.y + fx.top + Math.abs(fx.bottom - fx.top) / 2);
						} else {
							spawnEffect(fx.owner, 12, 6, 10, fx.x + hitEdge, fx.y + fx.top + Math.abs(fx.bottom - fx.top) / 2);
						}
					} else {
						spawnEffect(fx.owner, 12, 4, 10, fx.x + hitEdge, fx.y + fx.top + Math.abs(fx.bottom - fx.top) / 2);
					}

					list[effectCount - 1].flags |= 2048;
					if (GameConstants.effectTable[fx.owner.act.signal][6] >= 0) {
						spawnEffect(fx.owner, GameConstants.effectTable[fx.owner.act.signal][0], GameConstants.effectTable[fx.owner.act.signal][6], 10, fx.x, fx.y);
						list[effectCount - 1].flags |= 2048;
					}

					// Unless immune, the target's own pending attack is cancelled by clearing its
					// busy flag 0x10000.
					if ((unit.flags & 67108864) == 0) {
						unit.lastHit = null;
						unit.flags &= ~0x10000;
						unit.hitPause = 0;
						unit.stunTimer = 0;
					}

					// A reeling or guarding target is pushed keys[20] pixels, right for facing 0
					// and left for facing 1, as far as clampX allows.
					if ((unit.act.animId & 254) == 28 || (unit.flags & 134217728) != 0) {
						int push;
						if (unit.facing == 0)
							push = clampX(unit, GameConstants.keys[20]);
						else
							push = clampX(unit, -GameConstants.keys[20]);

						unit.x += push;
					}

					fx.life = 0;
				}
			}

			if ((fx.flags & 2048) != 0 && (fx.sprite.flags & 1) != 0)
				fx.life = -1;

			if (fx.life > 0) {
				// Movement by type: 1 follows the owner, 2 and 11 move by velocity, 11 also dies
				// outside x 0 to 960, and 3 stays alive only while fight.attackTimer is odd.
				switch (layer) {
				case 1:
					fx.x = fx.owner.x;
					fx.y = fx.owner.y;
					break;
				case 2:
					fx.x += fx.velX;
					fx.y += fx.velY;
					break;
				case 3:
					fx.y = fx.velY + (frameCounter & 1);
					++fx.life;
					if ((fight.attackTimer & 1) == 0) {
						fight.attackTimer &= -4;
						fx.life = -1;
					}
					break;
				case 11:
					fx.x += fx.velX;
					fx.y += fx.velY;
					if (fx.x + fx.sprite.halfWidth < 0 || fx.x - fx.sprite.halfWidth > 960) {
						fx.life = -1;
					}
					break;
				default:
					break;
				}
			}
		}

		// A removal moves the last live entry into the gap and checks index i again, so the order
		// is not kept.
		for (int i = 0; i < effectCount; ++i) {
			if (list[i].life <= 0) {
				ClipRect clip = list[i];
				clip.sprite = null;
				list[i].owner = null;
				list[i] = null;
				int last = effectCount - 1;
				list[i] = list[last];
				--i;
				--effectCount;
				dirty = true;
			}
		}

	}

	/**
	 * Draws effects in two passes: layer 1 draws only those flagged 131072, with tint slot 4, and
	 * layer 0 the rest. Effects flagged 8192 are never drawn.
	 */
	private void drawEffects(int offsetX, int offsetY, int layer) {
		ClipRect[] list = effects;
		offsetX -= camera.cameraX;
		offsetY -= camera.cameraY;

		for (int i = effectCount - 1; i >= 0; --i) {
			ClipRect fx = list[i];
			if (fx != null) {
				if (layer == 1) {
					if ((list[i].flags & 131072) == 0) {
						continue;
					}

					fx.layer = 4;
				} else if ((list[i].flags & 131072) != 0) {
					continue;
				}

				if ((list[i].flags & 8192) == 0) {
					int nextX = offsetX + fx.x;
					int nextY = offsetY + fx.y;
					// Only front-pass effects advance their animation here, and while frozen only
					// those flagged 2097152.
					if ((131072 & list[i].flags) == 0) {
						if (!frozen) {
							actionDecoder.runFrame(fx.sprite, fx);
						} else if ((list[i].flags & 2097152) != 0) {
							actionDecoder.runFrame(fx.sprite, fx);
						}
					}

					// A positive layer selects a tint; otherwise a positive alpha picks the +20
					// image.
					if (fx.layer > 0)
						drawSpriteFull(fx.sprite, nextX, nextY, fx.layer, 0);
					else if (fx.alpha > 0)
						drawSpriteLayer(fx.sprite, nextX, nextY, fx.alpha);
					else
						drawSprite(fx.sprite, nextX, nextY);

					if (GameConstants.keys[1] == 1)
						GameGraphics.drawRectOutline(fx.left + nextX, fx.top + nextY, nextX + fx.right, nextY + fx.bottom, palette[GameConstants.keys[5]]);
				}
			}
		}

	}

	/**
	 * Returns the newest effect whose box overlaps the unit's box, or -1; units with hitFlags
	 * 65536 are never hit. The AI passes probe boxes to it.
	 */
	private int findHittingEffect(Hitbox unit) {
		if ((unit.hitFlags & 65536) != 0)
			return -1;
		else {
			ClipRect[] list = effects;

			for (int i = effectCount - 1; i >= 0; --i) {
				ClipRect fx = list[i];
				if (fx.left != 0 || fx.bottom != 0 || fx.right != 0 || fx.bottom != 0) {
					if (overlapsSprite(fx.x + fx.left, fx.y + fx.top, fx.x + fx.right, fx.y + fx.bottom, unit)) {
						return i;
					}
				}
			}

			return -1;
		}
	}

	/**
	 * Returns the highest-index fighter the effect may hit: player effects (flag 512) skip the
	 * player, other effects skip opponents (flag 2), and units with hitFlags 0x90000 or flags
	 * 0x900010 are left out.
	 */
	private int findTargetUnit(ClipRect fx) {
		if (fx == null)
			return -1;
		else {
			int left = fx.x + fx.left;
			int top = fx.y + fx.top;
			int right = fx.x + fx.right;
			int bottom = fx.y + fx.bottom;

			for (int i = fighterCount - 1; i >= 0; --i) {
				Hitbox unit = fighters[i];
				if ((fx.flags & 512) == 0 || (unit.flags & 1) == 0) {
					if ((fx.flags & 512) != 0 || (unit.flags & 2) == 0) {
						if ((unit.hitFlags & 589824) == 0
								&& (unit.flags & 9437200) == 0
								&& overlapsSprite(left, top, right, bottom, unit)) {
							return i;
						}
					}
				}
			}

			return -1;
		}
	}

	private void clearSprites() {
		for (int i = 127; i >= 0; i--)
			fighters[i] = null;
		fight.opponent = null;
		fight.player = null;
		fighterCount = 0;
	}

	/**
	 * Boxes that only share an edge do not count as overlapping.
	 */
	private static boolean overlapsSprite(int left, int top, int right, int bottom, Hitbox g) {
		int xl2 = g.x + g.boxLeft;
		int yl2 = g.y + g.boxTop;
		int xr2 = g.x + g.boxRight;
		int yr2 = g.y + g.boxBottom;
		if (xr2 <= left || yr2 <= top || xl2 >= right || yl2 >= bottom)
			return false;
		return true;
	}

	private static boolean overlapsObject(int ax1, int ay1, int ax2, int ay2, ClipRect g) {
		int xl2 = g.x + g.left;
		int yl2 = g.y + g.top;
		int xr2 = g.x + g.right;
		int yr2 = g.y + g.bottom;
		if (xr2 <= ax1 || yr2 <= ay1 || xl2 >= ax2 || yl2 >= ay2)
			return false;
		return true;
	}

	// Whether the fighter's position lies strictly inside the rectangle.
	private static boolean containsSprite(int x1, int y1, int x2, int y2, Hitbox g) {
		int x = g.x;
		int y = g.y;
		if (x > x1 && y > y1 && x < x2 && y < y2)
			return true;
		return false;
	}

	// Stops a downward move at the ground line.
	private static int clampToGround(Hitbox g, int k) {
		// Only downward moves are limited: a move past y 648 snaps the fighter to 648 and returns
		// 0, which callers read as landing. Upward moves pass unchanged.
		if (k > 0)
			if (g.y + k > 648) {
				k = 0;
				g.y = 648;
			}
		return k;
	}

	// Pushes the opposing fighter aside when both stand close together.
	private int followFighter(Hitbox g, int k)
	{
		// Only within 40 pixels: if the other fighter is above g's mid-height, g moves freely.
		// Otherwise g's pushSpeed is halved, kept at least 1 in size, applied to the other fighter
		// away from g, and returned as g's own move.
		if (Math.abs(fight.opponent.x - fight.player.x) > 40)
			return k;
		int other = 0;
		if ((g.flags & 1) != 0)
		{
			if (fight.opponent.y < (g.y - g.act.frameHeight / 2))
				return k;
			other = fight.opponent.x;
			if (g.x < other) {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = 1;
				g.pushSpeed = clampX(fight.opponent, g.pushSpeed);
				fight.opponent.x += g.pushSpeed;
			} else {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = -1;
				g.pushSpeed = clampX(fight.opponent, g.pushSpeed);
				fight.opponent.x += g.pushSpeed;
			}
		} else {
			if (fight.player.y < (g.y - g.act.frameHeight / 2))
				return k;
			other = fight.player.x;
			if (g.x < other) {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = 1;
				g.pushSpeed = clampX(fight.player, g.pushSpeed);
				fight.player.x += g.pushSpeed;
			} else {
				g.pushSpeed /= 2;
				if (g.pushSpeed == 0)
					g.pushSpeed = -1;
				g.pushSpeed = clampX(fight.player, g.pushSpeed);
				fight.player.x += g.pushSpeed;
			}
		}
		return g.pushSpeed;
	}

	// Limits a horizontal move so the fighter stays on screen.
	private int clampX(Hitbox g, int val) {
		// sx is the fighter's screen x. A move that would leave 0 to designWidth returns 0, and a
		// fighter already outside is snapped to the edge. For example cameraX 100, x 110 and val
		// -15 give sx 10 and 10 - 15 < 0, so 0.
		int sx = g.x - this.camera.cameraX;
		int result = 0;
		if (val < 0) {
			if (sx + val < 0) {
				if (sx < 0)
					g.x = this.camera.cameraX;
				return result;
			}
		} else if (val > 0)
			if (sx + val > GameGraphics.designWidth) {
				if (sx > GameGraphics.designWidth)
					g.x = this.camera.cameraX + GameGraphics.designWidth;
				return result;
			}
		result = val;
		return result;
	}

	/**
	 * Creates a fighter from its row in GameConstants.characters at index fighterCount and returns
	 * that index; flag 1 makes it the player facing 1, any other flag the opponent. Columns read
	 * here: 0 health, 7 knock distance, 8 and 9 knock ranges, 10 pushback, 11 animation sheet, 12
	 * script, 13 strength, 14 attack interval, 15 charIndex, 16 placement, 24 hit limit, 26 sort
	 * layer.
	 */
	private int spawnSprite(int index, int flags) // program for appearing fighter
	{
		this.fighters[this.fighterCount] = new Hitbox();
		ActionDecoder.reset(this.fighters[this.fighterCount].act);
		this.fighters[this.fighterCount].typeId = (short) index;
		this.fighters[this.fighterCount].active = 1;
		this.fighters[this.fighterCount].slot = (byte) (index - 1);
		this.fighters[this.fighterCount].flags = flags;
		if ((this.fighters[this.fighterCount].flags & 1) != 0)
			this.fighters[this.fighterCount].facing = 1;
		else
			this.fighters[this.fighterCount].facing = 0;

		// att2 lengthens the attack interval on easier levels: 4 at level 1, 2 at 2, 1 at 3, 0 at
		// 4 and up, and 5 at 0 or below. For example a base of 10 at level 2 gives 12.
		int att2 = 5;
		if (this.difficultyLevel == 1)
			att2 = 4;
		else if (this.difficultyLevel == 2)
			att2 = 2;
		else if (this.difficultyLevel == 3)
			att2 = 1;
		else if (this.difficultyLevel >= 4)
			att2 = 0;

		// fighter animation sheet
		this.fighters[this.fighterCount].act.action = GameConstants.characters[index][11];
		this.fighters[this.fighterCount].act.animId = 0;
		this.fighters[this.fighterCount].strength = (byte) GameConstants.characters[index][13]; // fighter attack power
		this.fighters[this.fighterCount].attackTimer = this.fighters[this.fighterCount].attackInterval = (byte) (GameConstants.characters[index][14] + att2);
		// fighter attack frequency
		this.fighters[this.fighterCount].pushback = (byte) (GameConstants.characters[index][10] * 2);
		this.fighters[this.fighterCount].scriptId = (byte) GameConstants.characters[index][12]; // fighter script pattern
		this.fighters[this.fighterCount].comboTimer = 0;
		// On the first round the start x comes from the placement row, the player at 340 minus its
		// offset and the opponent at 620 plus it, and y adds the placement's y to 81 half-tiles.
		// Later rounds use 340, 620 and the plain 81 half-tiles.
		if (stageIndex == 0) {
			if ((this.fighters[this.fighterCount].flags & 1) != 0)
				this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x = (340 - GameConstants.placements[GameConstants.characters[index][16]][1]);
			else
				this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x = (GameConstants.placements[GameConstants.characters[index][16]][1] + 620);
			this.fighters[this.fighterCount].startY = this.fighters[this.fighterCount].y = (short) (this.camera.halfTileSize * 81
					+ GameConstants.placements[GameConstants.characters[index][16]][2]);
		} else {
			if ((this.fighters[this.fighterCount].flags & 1) != 0)
				this.fighters[this.fighterCount].x = 340;
			else
				this.fighters[this.fighterCount].x = 620;
			this.fighters[this.fighterCount].startX = this.fighters[this.fighterCount].x;
			this.fighters[this.fighterCount].startY = this.fighters[this.fighterCount].y = (short) (this.camera.halfTileSize * 81);
		}
		this.fighters[this.fighterCount].health = this.fighters[this.fighterCount].maxHealth = GameConstants.characters[index][0]; // fighter health
		this.fighters[this.fighterCount].charIndex = (byte) GameConstants.characters[index][15]; // fighter tier
		this.fighters[this.fighterCount].knockDist = GameConstants.characters[index][7] * this.camera.halfTileSize * 2;
		this.fighters[this.fighterCount].knockProgress = 0;
		this.fighters[this.fighterCount].rangeX = GameConstants.characters[index][8] * 2;
		this.fighters[this.fighterCount].rangeY = GameConstants.characters[index][9] * 2;
		this.fighters[this.fighterCount].hitsTaken = 0;
		this.fighters[this.fighterCount].hitLimit = GameConstants.characters[index][24];
		this.fighters[this.fighterCount].sortLayer = (byte) GameConstants.characters[index][26];
		if (this.stageIndex == 0)
			this.fighters[this.fighterCount].act.animId = GameConstants.placements[GameConstants.characters[index][16]][0];
		// Adding facing selects the mirrored animation; ids come in pairs with the even id for
		// facing 0.
		this.fighters[this.fighterCount].act.animId += this.fighters[this.fighterCount].facing;

		// default hit box from the frame size
		if ((this.fighters[this.fighterCount].act.flags & 4) == 0) {
			this.fighters[this.fighterCount].boxLeft = -(this.fighters[this.fighterCount].act.frameWidth >> 1);
			this.fighters[this.fighterCount].boxTop = -this.fighters[this.fighterCount].act.frameHeight;
			this.fighters[this.fighterCount].boxRight = this.fighters[this.fighterCount].act.frameWidth >> 1;
			this.fighters[this.fighterCount].boxBottom = 0;
		}

		if ((flags & 1) != 0)
			this.fight.player = this.fighters[this.fighterCount];
		else
			this.fight.opponent = this.fighters[this.fighterCount];

		actionDecoder.execute(this.fighters[this.fighterCount].act, this.fighters[this.fighterCount]);

		// First-round fighters get 0x40 in both flags: tryMove returns at once and the camera
		// stays at 480 until phase 18 step 10 clears it.
		if (stageIndex == 0) {
			this.fighters[this.fighterCount].flags |= 0x40;
			this.fighters[this.fighterCount].act.flags |= 0x40;
		}

		this.fighterCount++;
		return (this.fighterCount - 1);
	}

	/**
	 * Starts a launch unless the fighter is stunned or already in flags 0x460000: sets the rising
	 * flag 0x40000 with direction dir, resets progress and plays sound 20. updateKnockback moves
	 * it left for dir 1 and right for any other nonzero dir.
	 */
	private static void knockDown(Hitbox g, int knockDist, int dir) // KnockBack
	{
		if (g.stunTimer > 0)
			return;
		if ((g.flags & 0x460000) != 0)
			return;
		g.stunTimer = 3;
		g.flags &= ByteReader.complement(0x480000);
		g.knockDir = dir;
		g.flags |= 0x40000;
		g.knockProgress = 0;
		g.knockDist = knockDist;
		g.act.animId = (g.facing & 1) + 10;
		sound.playSound(20);
	}

	/**
	 * Advances a launch one tick and returns 0 when there is none, 1 while moving, 2 on reaching
	 * the top and 3 on landing. Rising moves up rangeY per tick until knockDist is covered;
	 * falling adds fallAccel, which starts at 2 and grows 5, 8, 9, so rangeY 8 falls 13, 16, 17,
	 * 17 pixels.
	 */
	private int updateKnockback(Hitbox g) // damage frame/ falling frame / standing up frame.
	{
		// stunTimer counts down on every call, launched or not.
		g.stunTimer--;
		if ((g.flags & 0x60000) == 0)
			return 0;
		int time = g.rangeX;
		int delta = g.rangeY;
		if ((g.flags & 0x40000) != 0) {
			int dl = -delta; // upward
			int d = clampToGround(g, dl);
			if (d != dl)
				g.knockProgress = g.knockDist;
			g.y += d;
			g.knockProgress += -d;
			if (g.knockProgress >= g.knockDist) {
				g.knockProgress = g.knockDist;
				g.flags &= ByteReader.complement(0x40000);
				g.flags |= 0x20000;
				g.fallAccel = 2;
				return 2;
			}
		} else {
			g.fallAccel += 3;
			if (g.fallAccel >= 9)
				g.fallAccel = 9;
			int dl = (delta + g.fallAccel);
			int d = clampToGround(g, dl);
			if (d <= 0)
				g.knockProgress = 0;
			g.y += d;
			g.knockProgress -= dl;
			if (g.knockProgress <= 0) // grounding
			{
				g.knockProgress = 0;
				g.flags &= ~0x20000;
				g.flags |= 0x400000;
				g.facing &= 1;
				g.fallSpeed = (byte) dl;
				return 3;
			}
		}
		if (g.knockDir == 0)
			return 1;
		int dx = 0;
		if (g.knockDir == 1)
			dx = -time;
		else if (g.knockDir != 0)
			dx = time;
		int d = clampX(g, dx);
		g.x += d;
		return 1;
	}

	// Applies falling; returns false once nothing moved.
	private boolean tryMove(Hitbox g)
	{
		if ((g.act.flags & 0x40) != 0)
			return false;
		// A fallSpeed stored on landing from a launch is used as it is; otherwise the step is
		// pushback plus the growing fallAccel.
		int d = (g.fallSpeed == 0) ? (g.pushback + g.fallAccel) : g.fallSpeed;
		int d11 = g.pushback;
		d = clampToGround(g, d);
		// A step of 0 means the fighter is on the ground, and one still flagged airborne
		// (0x400000) is set back to standing.
		if (d <= 0) // grounding
		{
			if ((g.flags & 0x400000) != 0)
				resetState(g);
			return false;
		}
		if (g.fallAccel < 9) // continue to fall
		{
			g.fallAccel += 3;
			if (g.fallAccel >= 9)
				g.fallAccel = 9;
		}
		g.flags |= 0x400000;
		if ((d == d11) && ((g.flags & 1) != 0) && ((g.flags & 8) == 0)
				&& ((g.flags & 0x10000) == 0)) {
			g.act.animId = (g.facing & 1) + 10;
		}
		g.y += d;
		return true;
	}

	/**
	 * Landing: clears the fall values. A fighter flagged 0x80000000 by a hard hit gets the down
	 * animation 34, or 36 with flags2 bit 1 when knocked out below playMode 2, plus the defend
	 * flag 0x40000000; any other returns to idle.
	 */
	private void resetState(Hitbox g) {
		g.fallSpeed = 0;
		g.fallAccel = 0;
		g.flags &= ByteReader.complement(0x400000);
		g.landFrames = 0;
		g.recoverTimer = 0;
		g.stunFrames = 0;
		g.gravityTimer = 0;
		if ((g.flags & 0x80000000) != 0) {
			g.flags |= 0x40000000;
			if (g.health <= 0) {
				if (playMode >= 2)
					g.act.animId = (g.facing & 1) + 34;
				else {
					g.act.animId = (g.facing & 1) + 36;
					g.flags2 |= 1;
				}
			} else
				g.act.animId = (g.facing & 1) + 34;
			g.flags &= 0x7fffffff;
		} else {
			g.act.animId = g.facing & 1;
			g.flags &= ~0x800000;
		}
		g.animTimer = 0;
		g.flags &= ~0x10000;
	}

	///////////////////////////////////////////////////////////Method for Opponent's AI.///////////////////////////////////////////////////////////
	private boolean updateAi(Hitbox g) {
		// Returns without acting while busy or reeling (0x810000), after a knockout (flags2 bit
		// 1), once the round is decided, while invulnerable, or while guarding, where it holds
		// command 2 until holdTimer drops below 0.
		if ((g.flags & 0x810000) != 0)
		{
			if (((g.flags & 0x800000) != 0)
					&& ((g.flags & 0xc0000000) == 0))
				g.attackTimer = 0;
			return false;
		}
		if ((g.flags2 & 1) != 0)
		{
			p2Command = 0;
			return false;
		}
		if (inputFlags > 0) {
			return false;
		}
		if (g.invulnTimer > 0) {
			return false;
		}
		if ((g.flags & 0x8000000) != 0) {
			g.holdTimer--;
			p2Command = 2;
			if (g.holdTimer < 0) {
				p2Command = 0;
				return false;
			}
			return false;
		}
		// While lying down in group 34 the opponent may guard as it rises, with chance aggression
		// percent while the player is attacking; otherwise it stands once holdTimer has run out.
		if (((g.act.animId & 0xfe) == 34) && ((g.flags & 1) == 0)) {
			if (randomInt(100) < g.aggression && (fight.player.flags & 0x10000) != 0) {
				g.holdTimer = 5;
				p2Command = 2;
				queueAttack(g);
				return false;
			}
			if (g.holdTimer <= 0) {
				g.act.animId = g.facing;
				actionDecoder.execute(g.act, g);
			}
		}
		// Walking clears the attack timer, so the script runs on every tick while walking.
		if ((g.flags & 0x80000) != 0)
			g.attackTimer = 0;
		// With keys[13] at 0 the script runs once every attackInterval + 1 ticks, since the timer
		// is reloaded and then counted down past 0.
		if (GameConstants.keys[13] == 0) {
			g.attackTimer--;
			if (g.attackTimer >= 0)
				return false;
		}
		g.attackTimer = g.attackInterval;
		Hitbox g0 = null;
		if ((g.flags & 1) != 0)
			g0 = fight.opponent;
		else
			g0 = fight.player;
		// A nonzero keys[13] replaces the script with a fixed behaviour: 1 guards whenever a
		// player effect exists, 2 and 4 launch, 3 attacks, 5 enters state 15 and 6 the special,
		// the timed ones every 8 frames.
		int f1 = GameConstants.keys[13];
		if (f1 > 0) {
			int found = 0;
			switch (f1) {
			case 1:
				for (int j = 0; j < effectCount; j++)
					if ((effects[j].flags & 0x200) != 0) {
						found = 1;
						break;
					}
				if (found > 0) {
					p2Command = 2;
					queueAttack(g);
				}
				break;
			case 2:
				if (((g.act.animId & 0xfe) == 0) && ((frameCounter & 7) == 0)) {
					knockDown(g, g.knockDist, 0);
				}
				break;
			case 3:
				if ((frameCounter & 7) == 0) {
					setState(g, 10);
				}
				break;
			case 4:
				if ((g.act.animId & 0xfe) == 0) {
					knockDown(g, g.knockDist, 0);
				}
				if ((g.flags & 0x400000) != 0)
					if (g.fallAccel >= 6) {
						setState(g, 10);
					}
				break;
			case 5:
				if ((frameCounter & 7) == 0) {
					setState(g, 15);
				}
				break;
			case 6:
				if ((frameCounter & 7) == 0) {
					setState(g, 20);
				}
				break;
			default:
				break;
			}
			return true;
		}
		// Scripts are loaded from aiScripts by scriptId on demand; an id of 100 or more means
		// none.
		if (g.script == null) {
			if (g.scriptId >= 100) return false;

			g.script = GameConstants.aiScripts[g.scriptId];
			g.scriptPos = 0;
		}
		// Running past the end restarts the script at 0 on the next turn.
		if (g.scriptPos >= g.script.length) {
			g.scriptPos = 0;
			return false;
		}
		boolean aIsConsumed = false; // true ends the turn for this frame
		short[] script = g.script;
		// Interprets opcodes until one ends the turn; each advances scriptPos by its own length,
		// from 2 to 5 shorts, and 32767 marks the end.
		while (!aIsConsumed) {
			switch (script[g.scriptPos]) {

			case 60: // switch script once health drops below a threshold
				// {60, threshold, script}: skipped while health is at least threshold; below it,
				// switches to the other script.
				if (g.health >= script[g.scriptPos + 1]) {
					g.scriptPos += 3;
					aIsConsumed = false;
				} else {
					if (g.scriptId != script[g.scriptPos + 2]) {
						g.scriptId = script[g.scriptPos + 2];
						g.script = null;
					}
					aIsConsumed = true;
				}
				break;

			case 45: // set aggression
				g.aggression = script[g.scriptPos + 1];
				g.scriptPos += 2;
				break;

			case 63: // switch script after the current animation has finished
				if ((g.act.flags & 1) == 0) {
					aIsConsumed = true;	// wait for the next turn
					break;
				}
				// g.script refers to the array in aiScripts, so rewriting this opcode to 60
				// changes it for every fighter that uses the same script.
				script[g.scriptPos] = 60;
				if (g.scriptId == script[g.scriptPos + 2]) {
					g.scriptPos += 5;
					aIsConsumed = false;
				} else {
					g.scriptId = script[g.scriptPos + 2];
					g.script = null;
					aIsConsumed = true;
				}
				break;

			case 23: // counter when the player is close or an attack is incoming
			{
				if ((g0.flags & 0x10000) == 0) {
					g.scriptPos += 3;
					break;
				}
				short chance = script[g.scriptPos + 2];
				int roll = randomInt(100);
				// Distances are in 16-pixel units, value << 3 then * 2; for example 3 gives 48
				// pixels.
				int i6 = (script[g.scriptPos + 1] << 3) * 2; // attack range
				if (Math.abs(fight.player.x - g.x) < i6) {
					if (roll < chance) {
						p2Command = 2;
						g.holdTimer = 5;
						this.queueAttack(g);
						aIsConsumed = true;
					}
				} else {
					// When the player is not close, a probe box shifted i6 pixels toward the
					// facing side looks for an incoming player effect.
					Hitbox g6 = new Hitbox();
					g6.x = g.x;
					g6.y = g.y;
					g6.flags = g.flags;
					g6.boxTop = -g.act.frameHeight;
					g6.boxBottom = g.y;
					if (g.facing == 0) {
						g6.boxLeft = g.boxLeft - i6;
						g6.boxRight = g.boxRight - i6;
					} else {
						g6.boxLeft = g.boxLeft + i6;
						g6.boxRight = g.boxRight + i6;
					}
					int ei = -1;
					if (effectCount > 0)
						ei = findHittingEffect(g6);
					if ((ei >= 0) && ((effects[ei].flags & 0x200) != 0) && roll < chance) {
						p2Command = 2;
						g.holdTimer = 15;
						this.queueAttack(g);
						aIsConsumed = true;
					}
				}
				g.scriptPos += 3;
				break;
			}
			case 24:
			// {24, distance, ticks, chance}: when the target is farther than distance, with chance
			// percent walks forward (command 1) for ticks turns; the opcode reads 25 while walking
			// and 24 again when done.
			case 25: { // hold command 1 while the target is far away
				if (g.pauseTimer > 0)
				{
					p2Command = 1;
					g.pauseTimer--;
					updateMovement(g);
					if (g.pauseTimer <= 0) {
						script[g.scriptPos] = 24;
						g.scriptPos += 4;
						p2Command = 0;
						g.act.animId = g.facing;
						g.flags &= ~0x80000;
					}
					aIsConsumed = true;
					break;
				}
				short chance = script[g.scriptPos + 3];
				int roll = randomInt(100);
				if (Math.abs(g0.x - g.x) > ((script[g.scriptPos + 1] << 3) * 2) && roll < chance) {
					p2Command = 1;
					g.act.animId = g.facing + 2;
					g.flags |= 0x80000;
					script[g.scriptPos] = 25;
					g.pauseTimer = script[g.scriptPos + 2];
					aIsConsumed = true;
					break;
				}
				g.act.animId = g.facing & 1;
				g.flags &= ~0x80000;
				g.scriptPos += 4;
				break;
			}
			case 26:
			// {26, distance, ticks, chance}: the same as 24 but backs off (command 2) while the
			// target is closer than distance, marked 27 while running.
			case 27: { // hold command 2 while the target is close
				if (g.pauseTimer > 0)
				{
					p2Command = 2;
					g.pauseTimer--;
					updateMovement(g);
					if (g.pauseTimer <= 0) {
						script[g.scriptPos] = 26;
						g.scriptPos += 4;
						p2Command = 0;
						g.act.animId = g.facing;
						g.flags &= ~0x80000;
					}
					aIsConsumed = true;
					break;
				}
				short chance = script[g.scriptPos + 3];
				int roll = randomInt(100);
				if (Math.abs(g0.x - g.x) < ((script[g.scriptPos + 1] << 3) * 2) && roll < chance) {
					p2Command = 2;
					g.act.animId = g.facing + 2;
					g.flags |= 0x80000;
					script[g.scriptPos] = 27;
					g.pauseTimer = script[g.scriptPos + 2];
					aIsConsumed = true;
					break;
				}
				g.act.animId = g.facing & 1;
				g.flags &= ~0x80000;
				g.scriptPos += 4;
				break;
			}

			// {41, gap, width, chance, action}: two zones start gap units out on each side and run
			// width units further; for example gap 2 and width 3 give x - 80 to x - 32 on the
			// left. The roll is out of 100 + comboTimer. Action 0 attacks, 1 launches toward the
			// facing side, 2 straight up, 3 enters state 15 and 4 the special.
			case 41: { // react when the player stands inside one of two zones on either side
				int widthwide = script[g.scriptPos + 1] << 3;
				int wr = script[g.scriptPos + 2] << 3;
				widthwide *= 2;
				wr *= 2;
				int x1 = g.x - widthwide - wr;
				int x2 = g.x - widthwide;
				int y1 = g.y - screenHeight;
				int y2 = g.y + 60;
				boolean yn5 = containsSprite(x1, y1, x2, y2, fight.player);
				if (!yn5) {
					x1 = g.x + widthwide;
					x2 = x1 + wr;
					yn5 = containsSprite(x1, y1, x2, y2, fight.player);
				}
				if (yn5) {
					short chance = script[g.scriptPos + 3];
					int roll = randomInt(g.comboTimer + 100);
					if (roll < chance) {
						g.comboTimer = 0;
						if (script[g.scriptPos + 4] == 0)
						{
							this.setState(g, 10);
						} else if (script[g.scriptPos + 4] == 1 || script[g.scriptPos + 4] == 2) // knock down
						{
							if ((g.act.animId & 0xfe) == 0) {
								if (script[g.scriptPos + 4] == 1)
									if (g.facing == 0)
										knockDown(g, g.knockDist, 1);
									else
										knockDown(g, g.knockDist, 2);
								else
									knockDown(g, g.knockDist, 0);
								this.setState(g, 30);
							}
						} else if (script[g.scriptPos + 4] == 3)
						{
							this.setState(g, 15);
						} else if (script[g.scriptPos + 4] == 4)
						{
							if (g.hitsTaken == g.hitLimit)
								this.setState(g, 20);
						}
						aIsConsumed = true;
					}
				}
				g.scriptPos += 5;
				break;
			}

			// {43, distance, width, chance, action}: like 41 but triggered by a player effect
			// inside one probe box in front, starting distance units out and width units wide.
			case 43: { // react when a damaging effect enters the zone in front
				Hitbox fict = new Hitbox();
				fict.x = g.x;
				fict.y = g.y;
				fict.flags = g.flags;
				fict.boxTop = -g.act.frameHeight;
				fict.boxBottom = g.y;

				int a0 = (script[g.scriptPos + 1] << 3); // distance
				int a1 = (script[g.scriptPos + 2] << 3); // width
				a0 *= 2;
				a1 *= 2;
				if (g.facing == 0) {
					int back = -a0;
					fict.boxLeft = back - a1;
					fict.boxRight = back;
				} else {
					fict.boxLeft = a0;
					fict.boxRight = a0 + a1;
				}
				int fb = -1;
				if (effectCount > 0)
					fb = findHittingEffect(fict);
				if (fb >= 0 && (effects[fb].flags & 0x200) != 0) {
					short chance = script[g.scriptPos + 3];
					if (randomInt(g.comboTimer + 100) < chance) {
						g.comboTimer = 0;
						if (script[g.scriptPos + 4] == 0) {
							this.setState(g, 10);
						} else if (script[g.scriptPos + 4] == 1 || script[g.scriptPos + 4] == 2) // knock down
						{
							if ((g.act.animId & 0xfe) == 0) {
								if (script[g.scriptPos + 4] == 1)
									if (g.facing == 0)
										knockDown(g, g.knockDist, 1);
									else
										knockDown(g, g.knockDist, 3);
								else
									knockDown(g, g.knockDist, 0);
								this.setState(g, 30);
							}
						} else if (script[g.scriptPos + 4] == 3) {
							this.setState(g, 15);
						} else if (script[g.scriptPos + 4] == 4) {
							if (g.hitsTaken >= g.hitLimit)
								this.setState(g, 20);
						}
						aIsConsumed = true;
					}
				}
				g.scriptPos += 5;
				break;
			}
			default:
				break;
			}
			// end-of-script marker restarts the script next turn
			if (script[g.scriptPos] == 32767) {
				g.scriptPos = 0;
				aIsConsumed = true;
			}
		}
		return true;
	}

	/**
	 * Sound id that updateAllFighters plays after the next fighter's animation step and then
	 * clears.
	 */
	static int pendingSound = 0;
	
	final int[] attackSounds;
	final int[] charHeights;
	
	/**
	 * Command for each side, p1Command from update and p2Command from the AI: 1 walks toward the
	 * facing side, 2 backs off and guards, and the player's buttons also give 4, 8, 16, 32 and 64.
	 */
	private int p1Command, p2Command;

	/**
	 * Puts a fighter into guard, animation group 8 and flag 0x8000000. The player guards only
	 * while holding back, and then only when the opponent is busy attacking or an opponent effect
	 * with damage is on screen; the AI calls it directly.
	 */
	private void queueAttack(Hitbox fighter){
		if ((fighter.flags & 1) != 0)
		{
			if (p1Command != 2) return;
			if ((fight.opponent.flags & 65536) == 0)
			{
				boolean found = false;
				for(int i = 0; i < effectCount; i++){
					ClipRect n = effects[i];
					if ((n.flags & 0x200) == 0 && n.damage > 0) {
						found = true;
						break;
					}
				}
				if (!found) return;
			}
		}		
		fighter.act.animId = ((fighter.facing & 1) + 8);
		fighter.flags |= 0x8000000;
	}

	/**
	 * Drops a guard once its side stops holding back: the player's when p1Command is not 2, the
	 * opponent's when p2Command is not 2.
	 */
	private void resetAttackFlag(Hitbox fighter){
		if ((fighter.flags & 0x8000000) == 0) return;

		if ((fighter.flags & 1) != 0)
		{
			// reset guard
			if (p1Command != 2){
				fighter.flags &= 0xf7ffffff;				
				fighter.act.animId = ((0 + (fighter.facing & 1)));
			}else
				return;			
		}
		else
		{
			if (p2Command != 2)
			{
				// reset guard
				System.out.println("guard");
				fighter.flags &= 0xf7ffffff;				
				fighter.act.animId = ((0 + (fighter.facing & 1)));
			}
		}
	}	
	
	/**
	 * Moves a fighter by its side's command: 1 walks speed pixels toward the facing side with
	 * animation 2, pushing a close opponent through followFighter; 2 backs off with animation 4
	 * within clampX; anything else stands. Once the round is decided the fighter only stands.
	 */
	private void updateMovement(Hitbox fighter){
		if (inputFlags > 0)
		{
			fighter.act.animId = ((0 + (1 & fighter.facing)));
			fighter.flags &= ~0x80000;
			fighter.attackCounter = 0;
			fighter.velocity = 0;
			return;
		}
		int cmd;
		if ((fighter.flags & 1) != 0) {
			cmd = p1Command;
		} else {
			cmd = p2Command;
		}
		if (cmd == 1) {			
			if (fighter.facing == 1) {
				fighter.velocity = (byte) fighter.speed;
			} else if (fighter.facing == 0) {
				fighter.velocity = -(byte) fighter.speed;
			}
			fighter.act.animId = (2 + (fighter.facing & 1));
			fighter.velocity = followFighter(fighter, fighter.velocity);
			fighter.x += fighter.velocity;
			fighter.flags |= 0x80000;
		}
		else if(cmd == 2){
			if (fighter.facing == 1) {
				fighter.velocity = -(byte) fighter.speed;
			} else if (fighter.facing == 0) {				
				fighter.velocity = (byte) fighter.speed;
			}
			fighter.act.animId = (4 + (fighter.facing & 1));
			fighter.velocity = clampX(fighter, fighter.velocity);
			fighter.x += fighter.velocity;
			fighter.flags |= 0x80000;
		}
		else
		{
			fighter.act.animId = ((0 + (1 & fighter.facing)));
			fighter.flags &= ~0x80000;
		}
	}

	/**
	 * Starts an action unless the fighter is already busy (0x10000): 10 a normal attack, air 12
	 * while launched and not stunned or ground 14; 15 the group-16 move unless an effect of its
	 * own side is still on screen; 20 the special, which needs a full bar and spends it below
	 * playMode 2. From 30 up only the state is stored for advanceState.
	 */
	private void setState(Hitbox fighter, int state)
	{
		if ((fighter.flags & 65536) != 0) return;
		if (state == 20)
		{
			// A special needs a full energy bar. The bar is only spent while playMode is below 2,
			// and mode 2 refills it every frame anyway.
			if (fighter.energy < fighter.maxEnergy) return;
			if (playMode < 2) fighter.energy = 0;
			sound.playSound(21);
		}
		fighter.flags |= 65536;
		fighter.state = state;
		ActionDecoder.reset(fight.collider);
		if (state == 10)
		{
			if ((fighter.flags & 0x460000) != 0)
			{
				// air normal
				if (fighter.stunTimer <= 0)
				{
					fighter.act.animId = ((12 + (fighter.facing & 1)));
					sound.playSound(charHeights[fighter.charIndex % 7]);
				}
			}
			else
			{
				// ground normal
				fighter.act.animId = ((14 + fighter.facing));
				sound.playSound(attackSounds[fighter.charIndex % 7]);
			}
		}
		else if (state == 15)
		{
			boolean isPlayer = (fighter.flags & 1) != 0;
			boolean found = false;
			for(int i = this.effectCount - 1; i >= 0; i--){
				ClipRect n = effects[i];
				if (isPlayer ? (n.flags & 0x200) != 0 : (n.flags & 0x200) == 0)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				fighter.act.animId = ((16 + fighter.facing));
			}
			else
			{
				// cancelled while an effect of this side is still on screen
				fighter.state = 0;
				fighter.flags &= ~65536;
			}
		}
		else if (state == 20)
		{
			// specials
			fighter.act.animId = ((20 + fighter.facing));
		}
		if (state < 30) actionDecoder.execute(fighter.act, fighter);
	}

	/**
	 * Runs a busy fighter's state each tick, returning false when it is idle, held by 0x1000000 or
	 * still in stateDelay. Attack states 10, 15, 20 and 31 test their box through performThrow; 30
	 * waits until the fighter falls fast (fallAccel 6 or more) and turns into an air attack; 90
	 * waits for the animation's end and 100 ends at once, back to idle or to the launch pose.
	 */
	private boolean advanceState(Hitbox fighter)
	{
		if ((fighter.flags & 0x10000) == 0)
			return false;
		if ((fighter.flags & 0x1000000) != 0) return false;
		if (fighter.state > 0 && fighter.stateDelay > 0)
		{
			fighter.stateDelay--;
			return false;
		}
		switch (fighter.state)
		{
		case 0x00:
			{
				int animBase = fighter.facing & 1;
				switch (fighter.moveType)
				{
				case 0x00:
					fighter.state = 0x0A;
					fighter.act.animId = (animBase + 0x0E);
					actionDecoder.execute(fighter.act, fighter);
					break;
				case 0x01:
					break;
				case 0x03:
					break;
				case 0x05:
					break;
				case 0x07:
					break;
				default:
					fighter.state = 0x64;
					break;
				}
				break;
			}

		case 0x0A:
			// normal attack
			performThrow(fighter);			
			break;
		case 0x0F:
			performThrow(fighter);
			break;
		case 0x14:
			performThrow(fighter);
			break;
		case 0x1E:
			if ((fighter.flags & 0x400000) != 0)
			{
				if (fighter.fallAccel >= 6)
				{
					fighter.act.animId = (0x0C + (fighter.facing & 1));
					actionDecoder.execute(fighter.act, fighter);
					fighter.state = 0x1F;
					performThrow(fighter);
				}
			}
			break;
		case 0x1F:
			performThrow(fighter);
			break;
		case 0x5A:
		case 0x64:
			{
				boolean endFrame = false;
				if (fighter.state == 0x5A)
				{
					if ((fighter.act.flags & 0x01) != 0) endFrame = true;
				}
				else endFrame = true;
				if (endFrame)
				{
					fighter.act.flags &= ByteReader.complement(1);
					if ((fighter.flags & 0x800000) != 0)
						fighter.flags &= ~0x800000;
					fighter.state = 0;
					fighter.targetId = -1;
					fighter.flags &= ByteReader.complement(65600);
					if ((fighter.flags & 0x60000) != 0)
						fighter.act.animId = (0x0A + (fighter.facing & 1));
					else
						fighter.act.animId = ((0 + (fighter.facing & 1)));
					actionDecoder.execute(fighter.act, fighter);
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Tests the fighter's attack box against the others; the first eligible fighter it overlaps
	 * takes damage, a reaction and a push, and the box is zeroed, so the test is skipped until the
	 * box is set again. When the animation ends the state moves to 100.
	 */
	private void performThrow(Hitbox fighter){
		int count = this.fighterCount;
		Hitbox[] fighterList = this.fighters;
		if (fighter.boxLeft != 0 || fighter.boxTop != 0 || fighter.boxRight != 0 || fighter.boxBottom != 0)
		{
			int x1 = fighter.x + fighter.boxLeft;
			int y1 = fighter.y + fighter.boxTop;
			int x2 = fighter.x + fighter.boxRight;
			int y2 = fighter.y + fighter.boxBottom;
			for (int n = count; n > 0; n--)
			{
				Hitbox mid = fighterList[(count - n)];
				// extraFlags 0x10000 or 0x80000, two fighters of the same side, or flag 0x10 rule
				// a target out.
				if ((mid != fighter) && ((mid.extraFlags & (0x10000|0x80000)) == 0))
				{
					if (((fighter.flags & 2) == 0) || ((mid.flags & 2) == 0)) // not
																				// both
																				// are
																				// opponents
					{
						if (((fighter.flags & 1) == 0) || ((mid.flags & 1) == 0)) // not
																					// both
																					// are
																					// you
						{
							if ((mid.flags & 0x10) == 0)
							{
								if (overlapsSprite(x1, y1, x2, y2, mid))
								{
									int side = mid.facing & 1;
									// by here a 'hit' has occurred
									int damage = getDamage(fighter, mid);
									// A guarding target takes damage divided by keys[14], gives no
									// score and gets a block spark.
									if ((mid.flags & 0x8000000) != 0)
									{
										damage /= GameConstants.keys[14];
										sound.playSound(28);
									}
									else
										sound.playSound(29);

									if ((mid.flags & 0x8000000) == 0)
									{
										addBonus(fighter, fighter.act.animId);
									}
									if ((fighter.act.animId & 0xfe) != 20)
										heal(fighter, fighter.act.animId);
									adjustEnergy(mid, -damage);
									if (mid.health <= 0 && playMode < 2)
									{
										fighter.act.flags |= 0x80;
										mid.flags &= ~0x8000000;
										flashMode = 1;
										flashTimer = GameConstants.keys[22];
									}
									if ((mid.flags & 0x8000000) == 0)
									{
										// Update animation index
										if ((fighter.act.flags & 0x80) == 0)
										{
											// A normal hit on an airborne target (y above 648)
											// sends it into fall group 30; a knockout hit (act
											// flag 0x80) launches it in group 32.
											if (mid.y < 648)
											{
												mid.act.animId = (side + 30);
												mid.flags &= ~0x60000;
												mid.flags |= 0x400000;
											}
											else
												mid.act.animId = (side + 28);
										}
										else
										{
											mid.act.animId = (side + 32);
											mid.flags &= ~0x60000;
											mid.flags |= 0x80000000;
											mid.flags |= 0x400000;
										}
										mid.flags &= ~0x60000;
										actionDecoder.execute(mid.act, mid);
										mid.flags |= 0x800000;
										if (fighter.comboWindow > 0 || fighter.comboCount == 0)
										{
											fighter.comboWindow = GameConstants.keys[23];
											fighter.comboCount++;
											if (fighter.comboCount > fighter.maxCombo)
												fighter.maxCombo = fighter.comboCount;
										}
									}
									int offset;
									if (fighter.x < mid.x)
										offset = fighter.boxRight;
									else offset = fighter.boxLeft;
									if ((mid.flags & 0x8000000) == 0)
									{
										// Show sprite
										if ((fighter.act.animId & 0xFE) != 20)
											spawnEffect(fighter, 12, 0, 10, fighter.x + offset, fighter.y + fighter.boxTop
													+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
										else
											spawnEffect(fighter, 12, 6, 10, fighter.x + offset, fighter.y + fighter.boxTop
													+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
									}
									else
									{
										spawnEffect(fighter, 12, 4, 10, fighter.x + offset, fighter.y + fighter.boxTop
												+ Math.abs(fighter.boxBottom - fighter.boxTop) / 2);
									}
									effects[effectCount - 1].flags |= 0x800;
									mid.lastHit = null;
									mid.flags &= ~0x10000;
									mid.hitPause = 0;
									mid.stunTimer = 0;
									int offsetX;
									if (mid.facing == 0)
										offsetX = clampX(mid, GameConstants.keys[20]);
									else
										offsetX = clampX(mid, -GameConstants.keys[20]);
									mid.x += offsetX;
									// When the target cannot move because it is at the screen
									// edge, the attacker is pushed back by keys[21] instead.
									if (offsetX == 0)
									{
										if (fighter.facing == 0)
											fighter.x += GameConstants.keys[21];
										else
											fighter.x -= GameConstants.keys[21];
									}
									fighter.boxBottom = 0;
									fighter.boxRight = 0;
									fighter.boxTop = 0;
									fighter.boxLeft = 0;
									break;
								}
							}
						}
					}
				}
			}
		}
		if ((fighter.act.flags & 0x01) != 0)
		{
			fighter.act.flags &= ByteReader.complement(1);
			fighter.state = 0x64;
		}
	}

	/**
	 * For a fighter flagged as hit (0x800000), clears the flag when the reaction animation ends
	 * and, when its health is gone below playMode 2, records the result: 4 when both are down,
	 * otherwise the other side's win bit, set once through extraFlags bit 1. For example a fallen
	 * player with the opponent standing gives 2. Returns whether the fighter was flagged.
	 */
	private boolean checkHitGuard(Hitbox fighter)
	{
		if ((fighter.flags & 0x800000) == 0) return false;
		fighter.actionTimer = 0;
		if ((fighter.act.flags & 1) != 0)
		{
			fighter.flags &= ByteReader.complement(8388608);
		}
		if (fighter.health <= 0 && playMode < 2)
		{
			if ((fighter.flags & 1) != 0)
			{
				if (fight.opponent.health <= 0)
				{
					inputFlags = 4;
					return true;
				}
				if ((fight.opponent.extraFlags & 1) == 0)
				{
					fight.opponent.extraFlags |= 1;
					inputFlags = 2;
				}
			}
			else
			{
				if (fight.player.health <= 0)
				{
					inputFlags = 4;
					return true;
				}
				if ((fight.player.extraFlags & 1) == 0)
				{
					fight.player.extraFlags |= 1;
					inputFlags = 1;
				}
			}
		}
		return true;
	}

	/**
	 * One simulation tick. For each fighter from last to first it handles stun effects, hit flags,
	 * launch or fall, the AI in phase 20, the state, guard, animation, hit-stop, spawned effects
	 * and animation shifts; then it turns the fighters, separates them, applies the playMode 2
	 * refill and moves the camera.
	 */
	private void updateAllFighters(){
		for (int i = this.fighterCount - 1; i >= 0; i--)
		{
			Hitbox fighter = this.fighters[i];
			if (fighter.active > 0){				
				if (frozen) // Flash frozen effect
				{
					// While frozen only the fighter that started the hit-stop (0x20000000) keeps
					// updating, and it loses the flag once the flash is over.
					if ((fighter.flags & 0x20000000) == 0) continue;
					if (flashTimer <= 0)
						fighter.flags &= ~0x20000000;
				}
				if ((fighter.extraFlags & 0x10000) != 0)
				{
					if (fighter.effectTimer > 0)
					{
						if (--fighter.effectTimer <= 0)
							fighter.extraFlags &= ~0x10000;
					}
				}
				checkHitGuard(fighter);
				// Falling is applied only when no launch is moving and the fighter is not pinned
				// by flag 0x40.
				if (updateKnockback(fighter) != 1)
				{
					if ((fighter.flags & 0x40) == 0)
						tryMove(fighter);
				}					
				// AI only runs for opponents, and only while gamePhase is 20.
				if ((fighter.flags & 2) != 0 && gamePhase == 20)
				{
					updateAi(fighter);
				}
				advanceState(fighter);
				clearDefendFlag(fighter);
				resetAttackFlag(fighter);
				actionDecoder.execute(fighter.act, fighter);
				if (pendingSound > 0)
				{
					sound.playSound(pendingSound);
					pendingSound = 0;
				}
				// Animation flag 0x100 starts hit-stop: everyone else freezes for keys[18] frames
				// with flashMode 0.
				if ((fighter.act.flags & 0x100) != 0)
				{
					frozen = true;
					flashTimer = GameConstants.keys[18];
					flashMode = 0;
					fighter.act.flags &= -257;
					fighter.flags |= 0x20000000;
				}
				// Flag 0x400 spawns a copy of the fighter's current pose (type 26), whose image
				// choice comes from act.option.
				if ((fighter.act.flags & 0x400) != 0)
				{
					spawnEffect(fighter, fighter.act.effectId, fighter.act.animId, 26, fighter
							.x, fighter.y);
					effects[effectCount - 1].alpha = fighter.act.option;
				}
				// Each row of GameConstants.effectTable holds effect args [0] and [1], x offset [2], y
				// offset [3], speed [4], zOrder [5], and a sprite-copy switch [7]. The x offset
				// and speed are mirrored for facing 0.
				if ((fighter.act.flags & 0x20) != 0){
					spawnEffect(fighter, GameConstants.effectTable[fighter.act.signal][0], GameConstants.effectTable[fighter.act.signal][1],
							10, fighter.x, fighter.y
									+ GameConstants.effectTable[fighter.act.signal][3]);
					effects[effectCount - 1].kind = fighter.act.animId;					
					if ((fighter.flags & 1) != 0)
						effects[effectCount - 1].flags |= 0x200;
					else
						effects[effectCount - 1].flags &= 0xfffffdff;
					if ((fighter.flags & 0x20000000) != 0)
						effects[effectCount - 1].flags |= 0x200000;
					int[] indexArray = { 14, 12, 16, 20 };
					int charIndex;
					for (charIndex = 0; charIndex < 4; charIndex++)
					{
						if ((fighter.act.animId & 0xfe) == indexArray[charIndex])
							break;
					}
					// The projectile's damage uses the same column lookup as getDamage but without
					// scaling; updateEffects scales it on impact.
					effects[effectCount - 1].damage = GameConstants.attackDamage[fighter.charIndex][charIndex];					
					if (GameConstants.effectTable[fighter.act.signal][7] > 0)
					{
						effects[effectCount - 1].sprite = fighter.act;
					}
					if (fighter.facing == 0)
					{
						effects[effectCount - 1].x -= GameConstants.effectTable[fighter.act.signal][2];
						effects[effectCount - 1].velX = -GameConstants.effectTable[fighter.act.signal][4];
					}
					else
					{
						effects[effectCount - 1].x += GameConstants.effectTable[fighter.act.signal][2];
						effects[effectCount - 1].velX = GameConstants.effectTable[fighter.act.signal][4];
					}
					effects[effectCount - 1].velY = 0;
					effects[effectCount - 1].alpha = GameConstants.effectTable[fighter.act.signal][5];
					fighter.act.flags &= ~0x20;
				}
				// The decoder's shifts are undone and applied again through clampX and
				// clampToGround, so an animation cannot carry a fighter off screen or below the
				// ground; touching the ground resets the fighter's state.
				if (fighter.act.shiftX != 0)
				{
					fighter.x -= fighter.act.shiftX;
					int offset2 = clampX(fighter, fighter.act.shiftX);
					fighter.x += offset2;
				}
				if (fighter.act.shiftY != 0)
				{
					fighter.y -= fighter.act.shiftY;
					int offset3 = clampToGround(fighter, fighter.act.shiftY);
					if (offset3 == 0)
					{
						resetState(fighter);
					}
					fighter.y += offset3;
				}				
			}
		}
		faceOpponents();
		separateFighters();
		// playMode 2 refills 1 health and 8 energy per tick for both fighters, up to their maxima.
		if (this.playMode == 2)
		{
			if (fight.player.health < fight.player.maxHealth)
				fight.player.health++;
			if (fight.opponent.health < fight.opponent.maxHealth)
				fight.opponent.health++;
			fight.player.energy += 8;
			if (fight.player.energy >= fight.player.maxEnergy)
				fight.player.energy = fight.player.maxEnergy;
			fight.opponent.energy += 8;
			if (fight.opponent.energy >= fight.opponent.maxEnergy)
				fight.opponent.energy = fight.opponent.maxEnergy;
		}
		// With IntroScreen flag 2 or cheat mode, keys 14 and 16 fill the energy bars and key 12 drops
		// both health bars to 1.
		if ((IntroScreen.flags & 2) != 0 || cheatMode)
		{
			if (input.isPressed(14))
				fight.player.energy = fight.player.maxEnergy;
			if (input.isPressed(16))
				fight.opponent.energy = fight.opponent.maxEnergy;
			if (input.isPressed(12))
			{
				fight.player.health = 1;
				fight.opponent.health = 1;
			}
		}
		// The camera aims at the fighters' midpoint, or 480 while pinned, and is then capped so
		// its right edge stays within the 960-pixel stage.
		int cameraX;
		if (fight.opponent.x > fight.player.x)
			cameraX = fight.player.x + Math.abs(fight.opponent.x - fight.player.x) / 2;
		else
			cameraX = fight.opponent.x + Math.abs(fight.opponent.x - fight.player.x) / 2;
		if ((fight.player.flags & 0x40) != 0) cameraX = 480;
		this.camera.updateCamera(cameraX, fight.player.y);
		cameraX = 960 - GameGraphics.designWidth;
		if (this.camera.cameraX > cameraX) this.camera.cameraX = cameraX;
	}

	/**
	 * When the fighters are closer than 20 pixels, the busy one, the player checked first, is
	 * moved away to a 20-pixel gap; if neither is busy nothing moves. For example 14 pixels apart
	 * moves it 6.
	 */
	private void separateFighters()
	{
		int dist = Math.abs(fight.player.x - fight.opponent.x);
		if (dist >= 20) return;
		int offset = 20 - dist;
		if ((fight.player.flags & 0x10000) != 0)
		{
			// p1 fighter still busy
			if (fight.player.x < fight.opponent.x)
				offset = -offset;
			int offset2 = clampX(fight.player, offset);
			fight.player.x += offset2;
		}
		else
		{
			if ((fight.opponent.flags & 0x10000) != 0)
			{
				// p2 fighter busy
				if (fight.opponent.x < fight.player.x)
					offset = -offset;
				int offset2 = clampX(fight.opponent, offset);
				fight.opponent.x += offset2;
			}
		}
	}

	/**
	 * Drops flag 0x40000000 once the current animation has finished.
	 */
	private static void clearDefendFlag(Hitbox fighter)
	{
		if ((fighter.flags & 0x40000000) != 0)
		{
			if ((fighter.act.flags & 1) != 0)
				fighter.flags &= ~0x40000000;
		}
	}

	/**
	 * Turns idle fighters toward each other and reapplies the facing bit to their animation; busy
	 * fighters keep their facing. At equal x the player gets facing 0 and the opponent 1.
	 */
	private void faceOpponents()
	{
		if (fight.player == null) return;
		if ((fight.player.flags & 0x10000) == 0)
		{
			if (fight.player.x >= fight.opponent.x) fight.player.facing = 0;
			else fight.player.facing = 1;
			fight.player.act.animId = (fight.player.act.animId & 0xfe) + fight.player.facing;
		}
		if (fight.opponent == null) return;
		if ((fight.opponent.flags & 0x10000) == 0)
		{
			if (fight.player.x >= fight.opponent.x) fight.opponent.facing = 1;
			else fight.opponent.facing = 0;
			fight.opponent.act.animId = (fight.opponent.act.animId & 0xfe) + fight.opponent.facing;
		}
	}

    byte stockCount = 3;
    int scrollY = 0;
    int fadeLevel = 0;
    boolean menuConfirmed = false;
    final int[] menuButtonIds;
    int pendingStep;
    /**
     * Ticks left to extend the command sequence: a command is taken when it is 5 or less, and the
     * buffer is dropped at 2 or less.
     */
    int commandTimer;
    int commandCount;
    int[] commandBuffer;
    final int[][][] comboTable;
    int pauseStep;
    /**
     * Set to 1 when the pause menu opens and to 0 when leaving it; renderFrame uses it to freeze
     * the picture behind the menu.
     */
    int backgroundCopy;

    // Per-frame update: menu screens while menuOpen is set, in-game input otherwise.
    public final void update() {
        if (this.menuOpen) {
            // Screen 0 waits for any press and then shows the button list.
            if (this.menuScreen == 0) {
                if (GameView.input.anyPressed()) {
                    this.menuScreen = 20;
                }
            }
            else if (this.menuScreen != 60 && this.menuScreen != 80 && this.menuScreen != 90 && this.menuScreen != 95 && this.menuScreen != 100 && this.menuScreen != 75 && this.menuScreen != 40) {
                // Reached only when menuScreen is nonzero and not 40, 60, 75, 80, 90, 95 or 100.
                // Those states skip the touch handling here and run only the switch below.
                if (this.menuScreen == 50) {
                    // Screen 50 pages through nine images with keys 7 and 8, clamped to 0 to 8,
                    // and leaves with key 10.
                    if (GameView.input.isTapped(7)) {
                        --this.cursorSlot;
                        if (this.cursorSlot < 0) {
                            this.cursorSlot = 0;
                        }
                        GameView.sound.playSound(27);
                    }
                    if (GameView.input.isTapped(8)) {
                        ++this.cursorSlot;
                        if (this.cursorSlot > 8) {
                            this.cursorSlot = 8;
                        }
                        GameView.sound.playSound(27);
                    }
                    if (GameView.input.isTapped(10)) {
                        this.adManager.refreshBanner();
                        GameView.sound.playSound(26);
                        this.menuScreen = 20;
                        this.setupTouchButtons();
                        this.dropStage = 0;
                        this.cursorIndex = 0;
                        this.zoomScale = 1.0f;
                    }
                }
                else if (this.menuScreen == 20) {
                    // Pressing a list button selects it and starts the confirm zoom; releasing
                    // plays the click. Both menu kinds use the same loop.
                    if (this.gameOver) {
                        for (int i = 0; i < 4; ++i) {
                            if (GameView.input.isPressed(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.dropStage = this.cursorIndex;
                                this.zoomScale = 1.05f;
                            }
                            if (GameView.input.isReleased(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.zoomScale = 1.05f;
                                GameView.sound.playSound(26);
                                break;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < 4; ++i) {
                            if (GameView.input.isPressed(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.dropStage = this.cursorIndex;
                                this.zoomScale = 1.05f;
                            }
                            if (GameView.input.isReleased(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.zoomScale = 1.05f;
                                GameView.sound.playSound(26);
                                break;
                            }
                        }
                    }
                    boolean selected = false;
                    if (this.zoomScale > 1.0f) {
                        this.zoomScale += 0.05f;
                        if (this.zoomScale >= 1.2f) {
                            this.zoomScale = 1.2f;
                            selected = true;
                        }
                    }
                    if (selected) {
                        this.menuConfirmed = true;
                        if (this.gameOver) {
                            // The title menu maps the cursor through this table; only rows 0 to 3
                            // reach one of the cases.
                            switch (new int[] { 0, 1, 2, 3, 4, 5, 7, 6, 0 }[this.cursorIndex]) {
                                case 0: {
                                    // Mode 0 starts through the fade of screen 80.
                                    this.setBannerCycle(1);
                                    this.menuScreen = 80;
                                    this.playMode = 0;
                                    // If button 7 is still pressed when the confirm zoom finishes,
                                    // this alternate start replaces the countdown path.
                                    // characterIds[0] = 4 selects comboTable[3] in the combo
                                    // matcher, so comboTable needs at least four rows.
                                    if (GameView.input.isPressed(7)) {
                                        this.characterIds[0] = 4;
                                        this.gameOver = false;
                                        this.config[1] = 0;
                                        this.playMode = 0;
                                        this.fight = new SpriteState();
                                        this.fight.player = new Hitbox();
                                        this.fight.player.energy = 2000;
                                        this.menuState = 0;
                                        this.countdown.timer = 10;
                                        this.gamePhase = 700;
                                        this.isStarted = true;
                                        this.setState(8, false);
                                    }
                                    break;
                                }
                                // Mode 1 starts through the same fade.
                                case 1: {
                                    this.menuScreen = 80;
                                    this.playMode = 1;
                                    break;
                                }
                                case 2: {
                                    this.setBannerCycle(1);
                                    this.updateLayout();
                                    this.menuScreen = 75;
                                    break;
                                }
                                // Help page: buttons 7 and 8 along the bottom, then screen 90.
                                case 3: {
                                    this.setBannerCycle(1);
                                    this.helpStep = 0;
                                    this.zoomScale = 1.0f;
                                    this.controlsVisible = false;
                                    final TouchRegion touchRegion = new TouchRegion();
                                    GameView.input.clear();
                                    GameView.input.touchCount = 0;
                                    GameView.input.reset();
                                    touchRegion.reset();
                                    touchRegion.flags = 0x80100000;
                                    touchRegion.id = 7;
                                    touchRegion.x = 9 + 82;
                                    touchRegion.y = GameGraphics.designHeight - 47;
                                    touchRegion.width = 82 + 19;
                                    touchRegion.height = 45;
                                    GameView.input.addRegion(touchRegion);
                                    touchRegion.flags = 0x80100000;
                                    touchRegion.id = 8;
                                    touchRegion.x = GameGraphics.designWidth - 91;
                                    touchRegion.y = GameGraphics.designHeight - 47;
                                    touchRegion.width = 82 + 19;
                                    touchRegion.height = 45;
                                    GameView.input.addRegion(touchRegion);
                                    this.menuScreen = 90;
                                    break;
                                }
                            }
                        }
                        else if (this.cursorIndex == 0) {
                            this.adManager.hideBanner();
                            this.backgroundCopy = 0;
                            this.setState(8, false);
                            if (this.gamePhase == 30) {
                                this.buildButtons();
                                this.pendingStep = 10;
                            }
                            else {
                                this.setupFightControls();
                            }
                        }
                        else if (this.cursorIndex == 1) {
                            this.adManager.hideBanner();
                            this.setBannerCycle(1);
                            this.menuScreen = 50;
                            this.cursorSlot = 0;
                            this.controlsVisible = false;
                            final TouchRegion touchRegion = new TouchRegion();
                            GameView.input.clear();
                            GameView.input.touchCount = 0;
                            GameView.input.reset();
                            touchRegion.reset();
                            touchRegion.flags = 0x80100000;
                            touchRegion.id = 7;
                            touchRegion.x = GameGraphics.logicalWidth - 55;
                            touchRegion.y = 52;
                            touchRegion.width = 50;
                            touchRegion.height = 42;
                            GameView.input.addRegion(touchRegion);
                            touchRegion.flags = 0x80100000;
                            touchRegion.id = 8;
                            touchRegion.x = GameGraphics.logicalWidth - 55;
                            touchRegion.y = 196;
                            touchRegion.width = 50;
                            touchRegion.height = 42;
                            GameView.input.addRegion(touchRegion);
                            touchRegion.flags = 0x80100000;
                            touchRegion.id = 10;
                            touchRegion.x = GameGraphics.logicalWidth - 55;
                            touchRegion.y = GameGraphics.logicalHeight - 44;
                            touchRegion.width = 50;
                            touchRegion.height = 45;
                            GameView.input.addRegion(touchRegion);
                        }
                        else if (this.cursorIndex == 2) {
                            this.adManager.hideBanner();
                            this.setBannerCycle(1);
                            this.updateLayout();
                            this.menuScreen = 75;
                        }
                        else if (this.cursorIndex == 3) {
                            this.adManager.hideBanner();
                            this.setBannerCycle(0);
                            this.adManager.showInterstitialOnUi();
                            this.backgroundCopy = 0;
                            this.menuScreen = 83;
                        }
                        else if (this.cursorIndex == 5) {
                            this.adManager.hideBanner();
                            this.setBannerCycle(0);
                            this.adManager.showInterstitialOnUi();
                            this.menuScreen = 83;
                        }
                    }
                }
            }
            switch (this.menuScreen) {
                case 60: {
                    return;
                }
                case 61: {
                    this.isStarted = false;
                    this.menuScreen = 85;
                    return;
                }
                case 75: {
                    boolean done = false;
                    switch (this.optionsState) {
                        // The options layout is built only after loading finishes: music on and
                        // off (9, 10), languages (13, 14), keep (11), cancel (12) and three
                        // difficulty buttons.
                        case 0: {
                            if (GameView.isLoaded()) {
                                this.optionsState = 10;
                                this.controlsVisible = false;
                                final TouchRegion touchRegion = new TouchRegion();
                                GameView.input.clear();
                                GameView.input.touchCount = 0;
                                GameView.input.reset();
                                touchRegion.reset();
                                touchRegion.flags = Integer.MIN_VALUE;
                                touchRegion.id = 9;
                                // 6 + 192 - 76 + 82 = 204, the x of the first option column that
                                // drawScreen uses.
                                touchRegion.x = 6 + 192 - 76 + 82;
                                touchRegion.y = 79;
                                touchRegion.width = 76 + 4;
                                touchRegion.height = 24 + 6;
                                GameView.input.addRegion(touchRegion);
                                touchRegion.flags = Integer.MIN_VALUE;
                                touchRegion.id = 10;
                                touchRegion.x = 289;
                                touchRegion.y = 79;
                                touchRegion.width = 76 + 4;
                                touchRegion.height = 24 + 6;
                                GameView.input.addRegion(touchRegion);
                                touchRegion.flags = Integer.MIN_VALUE;
                                touchRegion.id = 13;
                                touchRegion.x = 6 + 192 - 76 + 82;
                                touchRegion.y = 192;
                                touchRegion.width = 76 + 4;
                                touchRegion.height = 24 + 6;
                                GameView.input.addRegion(touchRegion);
                                touchRegion.flags = Integer.MIN_VALUE;
                                touchRegion.id = 14;
                                touchRegion.x = 289;
                                touchRegion.y = 192;
                                touchRegion.width = 76 + 4;
                                touchRegion.height = 24 + 6;
                                GameView.input.addRegion(touchRegion);
                                touchRegion.flags = 0x80100000;
                                touchRegion.id = 11;
                                touchRegion.x = 53 - 14 + 25 + 2;
                                touchRegion.y = 290;
                                touchRegion.width = 47 + 3;
                                touchRegion.height = 30;
                                GameView.input.addRegion(touchRegion);
                                touchRegion.flags = 0x80100000;
                                touchRegion.id = 12;
                                touchRegion.x = 406 - 14 + 25 + 2;
                                touchRegion.y = 290;
                                touchRegion.width = 47 + 3;
                                touchRegion.height = 30;
                                GameView.input.addRegion(touchRegion);
                                for (int j = 0; j < 3; ++j) {
                                    touchRegion.flags = Integer.MIN_VALUE;
                                    touchRegion.id = 29 + j;
                                    // Buttons 29..31 are placed 85 apart at x 204, 289 and 374.
                                    // They set difficultyLevel to 0..2, which is read only while
                                    // gameOver is set.
                                    touchRegion.x = j * 85 + 204;
                                    touchRegion.y = 137;
                                    touchRegion.width = 76 + 4;
                                    touchRegion.height = 24 + 6;
                                    GameView.input.addRegion(touchRegion);
                                }
                                GameView.sound.playMusic(GameView.currentSound, true);
                            }
                            break;
                        }
                        case 90: {
                            // The keep button grows by 0.2 per tick; from 1.0 it passes 1.5 on the
                            // third tick (1.2, 1.4, 1.6), and then the options close and the
                            // loaded image pages are dropped.
                            if ((this.scale[0] += 0.2f) > 1.5) {
                                this.optionsState = 100;
                                this.reset(0);
                                for (int k = 0; k < 6; ++k) {
                                    SpriteCache.imagePages[k] = null;
                                }
                                for (int l = 0; l < SpriteCache.pakPages.length; ++l) {
                                    SpriteCache.pakPages[l] = null;
                                }
                            }
                            break;
                        }
                        case 95: {
                            this.scale[1] += 0.2f;
                            if (this.scale[1] > 1.5f) {
                                this.optionsState = 100;
                            }
                            break;
                        }
                        case 80: {
                            this.optionsState = 95;
                            // musicEnabled is overwritten with savedMusicEnabled, and music is stopped or
                            // enabled to match.
                            if (!(this.musicEnabled = this.savedMusicEnabled)) {
                                GameView.sound.stopMusic();
                                GameView.sound.setMusicEnabled(false);
                            }
                            else {
                                GameView.sound.setMusicEnabled(true);
                            }
                            GameView.language.setMode(this.savedLanguage);
                            break;
                        }
                        // Every path in this case ends in break, so case 100 below runs only when
                        // optionsState is 100.
                        case 10: {
                            // Tap 11 keeps the current settings and leaves through the
                            // 0.2-per-frame zoom in case 90. Tap 12 goes through case 80, which
                            // resets musicEnabled from savedMusicEnabled and the language mode from
                            // savedLanguage.
                            if (GameView.input.isTapped(11)) {
                                this.startUpdateThread();
                                this.optionsState = 90;
                                GameView.sound.playSound(26);
                                if (Language.current == 0) {
                                    GameView.graphics.measureFont(true);
                                    break;
                                }
                                GameView.graphics.measureFont(false);
                                break;
                            }
                            else if (GameView.input.isTapped(12)) {
                                this.optionsState = 80;
                                GameView.sound.playSound(27);
                                break;
                            }
                            else {
                                if (this.gameOver) {
                                    for (int n = 0; n < 3; ++n) {
                                        if (GameView.input.isTapped(29 + n)) {
                                            this.difficultyLevel = n;
                                        }
                                    }
                                }
                                if (GameView.input.isTapped(13)) {
                                    GameView.sound.playSound(30);
                                    GameView.language.setMode(1);
                                }
                                if (GameView.input.isTapped(14)) {
                                    GameView.sound.playSound(30);
                                    GameView.language.setMode(0);
                                }
                                if (!GameView.input.isTapped(9) && !GameView.input.isTapped(10)) {
                                    break;
                                }
                                if (GameView.input.isTapped(9)) {
                                    this.musicEnabled = true;
                                }
                                if (GameView.input.isTapped(10)) {
                                    this.musicEnabled = false;
                                }
                                if (!this.musicEnabled) {
                                    GameView.sound.stopMusic();
                                    GameView.sound.setMusicEnabled(false);
                                    break;
                                }
                                GameView.sound.setMusicEnabled(true);
                                GameView.sound.playMusic(GameView.currentSound, true);
                                break;
                            }
                        }
                        case 100: {
                            this.adManager.hideBanner();
                            GameView.sound.playMusic(GameView.currentSound, true);
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        if (this.gameOver) {
                            this.setState(1, true);
                            this.gamePhase = 10;
                            return;
                        }
                        this.adManager.refreshBanner();
                        this.menuScreen = 20;
                        this.zoomScale = 1.0f;
                        this.setupTouchButtons();
                        return;
                    }
                    break;
                }
                // Starts the fade-out and moves to 81 on the same tick.
                case 80: {
                    this.countdown.start(17, 1);
                    this.menuScreen = 81;
                    return;
                }
                case 81: {
                    // Waits for both the fade and loading.
                    if (this.countdown.isDone() && GameView.isLoaded()) {
                        // playMode is taken from keys[11] minus one only when keys[11] is
                        // positive; otherwise it keeps the value set by the menu (0 or 1). For
                        // example, keys[11] = 3 gives playMode 2 and introState 100, while
                        // keys[11] = 1 gives playMode 0 and introState 0.
                        if (GameConstants.keys[11] > 0) {
                            this.playMode = GameConstants.keys[11] - 1;
                        }
                        // playMode 0 plays the intro dialog from state 0 in phase 400; other modes
                        // start at its step 100, which opens role selection at once.
                        this.introState = 0;
                        this.gamePhase = 400;
                        if (this.playMode > 0) {
                            this.introState = 100;
                        }
                        this.setupScreenTap();
                        this.isStarted = true;
                        this.setState(8, false);
                        return;
                    }
                    break;
                }
                case 83: {
                    this.countdown.start(17, 1);
                    this.menuScreen = 84;
                    return;
                }
                case 84: {
                    if (this.countdown.isDone()) {
                        // The title starts no fade of its own: uncover it, as the game over and
                        // the ending do before they return there.
                        this.countdown.start(16, 1);
                        this.isStarted = false;
                        this.setState(1, true);
                        this.gamePhase = 10;
                        return;
                    }
                    break;
                }
                case 85: {
                    if (this.countdown.isDone()) {
                        this.menuScreen = 86;
                        // delayTicks is set just before each state that polls waitFrames(): 5
                        // here, and 3 and 30 in state 90.
                        this.delayTicks = 5;
                        return;
                    }
                    break;
                }
                case 86: {
                    if (!this.waitFrames()) {
                        this.gamePhase = 3000;
                        this.setState(8, false);
                        return;
                    }
                    break;
                }
                case 90: {
                    boolean leave = false;
                    switch (this.helpStep) {
                        case 0: {
                            this.delayTicks = 3;
                            this.helpStep = 10;
                            break;
                        }
                        case 10: {
                            // waitFrames() is called on every frame in this sub-state.
                            // isLoaded() runs only when waitFrames() returns true, and
                            // isTapped(8) only when the left side holds. Reordering these changes
                            // which calls run.
                            if ((!this.waitFrames() || !GameView.isLoaded()) && GameView.input.isTapped(8)) {
                                this.helpStep = 11;
                                this.chosenButton = 1;
                                this.zoomScale = 1.0f;
                                GameView.sound.playSound(26);
                            }
                            break;
                        }
                        case 11: {
                            this.zoomScale += 0.05f;
                            if (this.zoomScale >= 1.2f) {
                                this.zoomScale = 1.0f;
                                if (this.chosenButton == 1) {
                                    this.helpStep = 100;
                                }
                                else {
                                    this.helpStep = 20;
                                    this.delayTicks = 30;
                                }
                            }
                            break;
                        }
                        case 20: {
                            if (!this.waitFrames()) {
                                leave = true;
                            }
                            break;
                        }
                        case 100: {
                            leave = true;
                            break;
                        }
                    }
                    if (leave) {
                        this.setState(1, true);
                        return;
                    }
                    break;
                }
                case 95: {
                    if (this.updateMenu()) {
                        this.setState(1, true);
                        return;
                    }
                    break;
                }
                // Download steps: message 8, a cache flush and message 11, then message 12 only
                // when getMode() is 1, and on the third tick the menu closes.
                case 100: {
                    boolean saved = false;
                    switch (this.downloadStep) {
                        case 0: {
                            this.uiHandler.sendEmptyMessage(8);
                            GameView.textureLoader.flushCache();
                            this.uiHandler.sendEmptyMessage(11);
                            this.downloadStep = 10;
                            break;
                        }
                        case 10: {
                            if (TextureLoader.getMode() == 1) {
                                this.uiHandler.sendEmptyMessage(12);
                            }
                            this.downloadStep = 100;
                            break;
                        }
                        case 100: {
                            saved = true;
                            break;
                        }
                    }
                    if (saved) {
                        this.setState(8, false);
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // In-game updates stop entirely while finished or frozen is set, or while gamePhase is 0,
        // 300 or 2000.
        if (GameView.finished || this.frozen) {
            return;
        }
        if (this.gamePhase == 0) {
            return;
        }
        // Fight input for the player; it runs only while the player is neither busy nor already
        // decided.
        if (this.gamePhase == 20) {
            // Leaving takes two frames. The tap sets pauseStep to 20 and returns, and the next
            // update resets it and calls setState.
            if (this.pauseStep == 20) {
                this.pauseStep = 0;
                this.setState(1, false);
                return;
            }
            // Keys 1 and 17 open the pause menu, and backgroundCopy 1 freezes the current picture
            // behind it.
            if (GameView.input.isTapped(1) || GameView.input.isTapped(17)) {
                this.backgroundCopy = 1;
                GameView.sound.playSound(26);
                this.pauseStep = 20;
                return;
            }
            Hitbox leftSprite = this.fight.player;
            if ((leftSprite.flags & 0x10000) != 0 || (leftSprite.extraFlags & 0x1) != 0) {
                return;
            }
            this.p1Command = 0;
            // Commands 1 and 2 depend on opponent.facing, not on the screen direction. The same
            // button yields 1 or 2 depending on which side the opponent is on.
            if (GameView.input.isPressed(21) || GameView.input.isPressed(11)) {
                if (this.fight.opponent.facing == 1) {
                    this.p1Command = 1;
                }
                else {
                    this.p1Command = 2;
                }
            }
            else if (GameView.input.isPressed(22) || GameView.input.isPressed(13)) {
                if (this.fight.opponent.facing == 0) {
                    this.p1Command = 1;
                }
                else {
                    this.p1Command = 2;
                }
            }
            // Later checks overwrite earlier ones, so one command wins per tick: key 14, then 7,
            // then 18, then 19 or 9 and 20 or 15, then the horizontal keys.
            if (GameView.input.isPressed(19) || GameView.input.isPressed(9)) {
                this.p1Command = 4;
            }
            else if (GameView.input.isPressed(20) || GameView.input.isPressed(15)) {
                this.p1Command = 8;
            }
            if (GameView.input.isPressed(18)) {
                this.p1Command = 16;
            }
            if (GameView.input.isPressed(7)) {
                this.p1Command = 32;
            }
            if (GameView.input.isPressed(14)) {
                this.p1Command = 64;
            }
            // While reeling or guarding no further command is handled.
            if ((leftSprite.flags & 0x800000) != 0 || (leftSprite.flags & 0x8000000) != 0) {
                return;
            }
            int matchedCombo = -1;
            if ((leftSprite.flags & 0x460000) == 0) {
                // Buffer the last three commands and match them against the combo table.
                if (this.commandCount > 0) {
                    --this.commandTimer;
                }
                // Holding a key adds it again on every tick; after four idle ticks, with
                // commandTimer falling from 6 to 2, the buffer is cleared.
                if (this.p1Command > 0 && (this.commandTimer <= 5 || this.commandCount == 0)) {
                    if (this.commandCount < 3) {
                        this.commandBuffer[this.commandCount] = this.p1Command;
                        ++this.commandCount;
                    }
                    else {
                        // A full buffer drops its oldest entry.
                        for (int i = 0; i < this.commandBuffer.length - 1; ++i) {
                            this.commandBuffer[i] = this.commandBuffer[i + 1];
                        }
                        this.commandBuffer[2] = this.p1Command;
                    }
                    this.commandTimer = 6;
                }
                else if (this.commandTimer <= 2) {
                    this.commandTimer = 6;
                    this.commandCount = 0;
                    for (int i = 0; i < 3; ++i) {
                        this.commandBuffer[i] = 0;
                    }
                }
                if (this.commandCount > 1) {
                    // Row layout of comboTable[characterIds[0] - 1]: entry 0 enables the action (>
                    // 0), entry 1 is the action id passed to startAction, and entries 2.. are the
                    // command sequence. A match needs matched == length - 2. matched starts at 1
                    // for each start slot and grows by one for each following buffer entry that
                    // equals the next table entry. A three-slot buffer can only satisfy rows whose
                    // sequence is at most three commands long (row length up to 5).
                    for (int combo = 0; combo < this.comboTable[this.characterIds[0] - 1].length; ++combo) {
                        int matched = 0;
                        int length = 0;
                        for (int start = 0; start < 3; ++start) {
                            length = this.comboTable[this.characterIds[0] - 1][combo].length;
                            matched = 1;
                            for (int pos = 2; pos < length; ++pos) {
                                if (this.commandBuffer[start] == this.comboTable[this.characterIds[0] - 1][combo][pos]) {
                                    for (int step = 1; step < 5 && start + step < 3 && pos + step < length && this.commandBuffer[start + step] == this.comboTable[this.characterIds[0] - 1][combo][pos + step]; ++step) {
                                        ++matched;
                                    }
                                }
                                if (matched >= length - 2) {
                                    break;
                                }
                            }
                            if (matched >= length - 2) {
                                break;
                            }
                        }
                        if (matched != 0 && matched == length - 2) {
                            if (this.comboTable[this.characterIds[0] - 1][combo][0] > 0) {
                                this.setState(leftSprite, this.comboTable[this.characterIds[0] - 1][combo][1]);
                            }
                            this.commandCount = 0;
                            this.commandTimer = 6;
                            for (int i = 0; i < 3; ++i) {
                                this.commandBuffer[i] = 0;
                            }
                            matchedCombo = combo;
                            break;
                        }
                    }
                }
            }
            if (matchedCombo >= 0) {
                return;
            }
            if (matchedCombo == -1 && (leftSprite.flags & 0x4E0000) == 0) {
                this.updateMovement(leftSprite);
            }
            if ((leftSprite.flags & 0x460000) == 0) {
                leftSprite.flags &= ByteReader.complement(589824);
                // Key 19 launches the player: straight up, or with key 21 or 22 also held, in
                // direction 1 or 2.
                if (GameView.input.isPressed(21) && GameView.input.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.knockDist, 1);
                    return;
                }
                if (GameView.input.isPressed(22) && GameView.input.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.knockDist, 2);
                    return;
                }
                if (GameView.input.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.knockDist, 0);
                    return;
                }
            }
            if ((leftSprite.flags & 0x460000) == 0) {
                this.queueAttack(leftSprite);
            }
            if ((leftSprite.flags & 0x460000) != 0) {
                if (GameView.input.isPressed(12)) {
                    this.setState(leftSprite, 10);
                    return;
                }
            }
            else {
                final ByteReader input = GameView.input;
                // Fires on the first held frame, then every third frame after the third.
                if (input.holdFrames[12] == 1 || input.holdFrames[12] > 3 && input.holdFrames[12] % 3 == 0) {
                    this.setState(leftSprite, 10);
                    return;
                }
            }
            // Releasing key 7 asks for the special; setState refuses it without a full bar.
            if ((leftSprite.flags & 0x460000) == 0 && GameView.input.isReleased(7)) {
                this.setState(leftSprite, 20);
            }
            return;
        }
        else {
            if (this.gamePhase == 300) {
                return;
            }
            if (this.gamePhase == 2000) {
                return;
            }
            if (this.gamePhase == 3000 && (GameView.dialogScene.flags & 0x1000000) == 0) {
                boolean advance = false;
                boolean forced = false;
                if ((GameView.dialogScene.flags & 0x400) == 0) {
                    if (DialogScene.input.isPressed(19) || DialogScene.input.isPressed(9)) {
                        advance = true;
                    }
                    if (DialogScene.input.isPressed(20) || DialogScene.input.isPressed(15)) {
                        advance = true;
                    }
                    if (DialogScene.input.isPressed(21) || DialogScene.input.isPressed(11)) {
                        advance = true;
                    }
                    if (DialogScene.input.isPressed(22) || DialogScene.input.isPressed(13)) {
                        advance = true;
                    }
                    // Taps both advance and force. Held directions only advance. Tap 16 is read
                    // from GameView.input, and the rest from DialogScene.input.
                    if (DialogScene.input.isTapped(12) || DialogScene.input.isTapped(7) || DialogScene.input.isTapped(1) || DialogScene.input.isTapped(23) || GameView.input.isTapped(16)) {
                        advance = true;
                        forced = true;
                    }
                }
                // When startTime is set, savedStartTime counts ticks up to it and then forces an
                // advance on every tick.
                if (GameView.dialogScene.startTime > 0L) {
                    if (GameView.dialogScene.savedStartTime >= GameView.dialogScene.startTime) {
                        advance = true;
                        forced = true;
                    }
                    else {
                        ++GameView.dialogScene.savedStartTime;
                    }
                }
                if (advance) {
                    GameView.dialogScene.flags |= 0x20000;
                }
                if ((GameView.dialogScene.flags & 0x4000000) != 0 && forced) {
                    GameView.dialogScene.flags |= 0x8000000;
                }
                if ((GameView.dialogScene.flags & 0x10000000) != 0 && forced) {
                    GameView.dialogScene.flags |= 0x8000000;
                }
            }
        }
    }


    /**
     * Colour of the ending text.
     */
    public static final int buttonFaceColorAlt = GameGraphics.makeColor(250, 216, 0);

    int[] frameOffsets;

    int cursorX1 = 0;
    int vi_cursorX = 0;
    int vi_cursorY = 0;

    boolean configLoaded = false;

    /**
     * 1-based position in the current ladder, read from keys[15] when a match starts and raised
     * after each won match; every fourth opponent preloads an interstitial.
     */
    int opponentNumber = 0;

    boolean fireHeld;
    int gameOverStep;

    int runFrame;
    int bossHits;
    int bonusIndex;
    final int[] keyMap;
    final int[] scaleTable;
    /**
     * Built lazily by drawScore and dropped by clearNumberTables.
     */
    int[][] numberTable;
    int scrollStep;
    int scrollBias;
    int scrollFloor;
    int scrollCursor;
    int scrollDir;
    float dampingX;
    float dampingY;
    float easeC;
    float easeD;

    /**
     * Advances the whole game one step; renderFrame draws the result separately.
     */
    public final void tick() {
        // state 0 or 3 halts the whole tick, including the idle handling below.
        if (this.state != 0) {
            if (this.state != 3) {
                // idleTimer 10 runs pause then resume and moves to 20. On the next tick, 20 resets
                // roundEndState and returns to 0. Other values leave it unchanged.
                switch (this.idleTimer) {
                    case 0:
                        break;
                    case 10:
                        this.adManager.hideBanner();
                        this.adManager.showBanner();
                        this.idleTimer = 20;
                        break;
                    case 20:
                        setGameState(0);
                        showExitDialog();
                        this.idleTimer = 0;
                        break;
                }
                // While a pause menu is open nothing below runs, hit-stop updates included.
                if (finished) {
                    return;
                }
                // During hit-stop fighters and effects are updated here as well as in the phase
                // below, so flagged ones move twice per tick in phase 20 and in phase 18 from step
                // 10.
                if (this.frozen) {
                    updateAllFighters();
                    updateEffects();
                }
                int i3;
                int i4;
                // gamePhase selects the top-level phase, and each phase keeps its own step
                // counter (introStep, roundStartStep, selectStep, vsStep, scrollStep, runFrame,
                // gameOverStep). Every branch returns, so at most one step runs per tick.
                switch (this.gamePhase) {
                    case 0:
                        this.gamePhase = 5;
                        isStarted = true;
                        return;
                    case 5:
                        switch (introStep) {
                            case 0:
                                currentSound = 15;
                                IntroScreen.resetIntro();
                                introStep++;
                                return;
                            case 1:
                                // Starts ad setup on the UI thread, preloads an interstitial and
                                // starts the resource, config and save loaders.
                                sound.playMusic(15, false);
                                this.adManager.activity.runOnUiThread(new MobileAdsInitTask(this.adManager));
                                this.adManager.loadInterstitial();
                                // loadState is set before the thread starts, so entering this
                                // step again does not start a second ResourceLoadThread.
                                if (loadState <= 0) {
                                    loadState = 1;
                                    new ResourceLoadThread(this).start();
                                }
                                this.configLoaded = false;
                                new ConfigLoadThread(this).start();
                                new SaveLoadThread(this).start();
                                introStep++;
                                return;
                            case 2:
                                // Waits in this step until bit 0 of IntroScreen.flags is set.
                                // MediumLoadThread starts only if AdManager.isInitialized() is true on that
                                // tick; it is not tried again.
                                if ((IntroScreen.flags & 1) != 0) {
                                    if (AdManager.isInitialized()) {
                                        new MediumLoadThread(this.adManager).start();
                                    }
                                    introStep++;
                                    return;
                                }
                                return;
                            case 3:
                                // Step 3 goes straight to the readiness check of step 40.
                                introStep = 40;
                                return;
                            case 10:
                                if (isActionPressed()) {
                                    this.countdown.start(8);
                                    introStep = 20;
                                    return;
                                }
                                return;
                            case 20:
                                if (this.countdown.isDone()) {
                                    introStep = 30;
                                    return;
                                }
                                return;
                            case 30:
                                // Falls into step 40 on the same tick. introStep stays 30 until
                                // isLoaded(), so countdown 7 is restarted on every tick spent
                                // waiting.
                                this.countdown.start(7);
                                // falls through to the readiness check
                            case 40:
                                // Once loading is done the title menu opens, and phase 10 waits
                                // for it to close.
                                if (isLoaded()) {
                                    this.adManager.hideBanner();
                                    setState(1, true);
                                    this.gamePhase = 10;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    // Waits until the menu closes, then starts the round intro in phase 18.
                    case 10:
                        if (!this.menuOpen) {
                            resetRoundStart();
                            this.gamePhase = 18;
                            return;
                        }
                        return;
                    case 18:
                        // Fighters move only from step 10 on; the earlier steps run over a black
                        // screen and a fade.
                        if (this.roundStartStep >= 10) {
                            updateAllFighters();
                            updateEffects();
                        }
                        switch (this.roundStartStep) {
                            case 0:
                                this.inputFlags = 0;
                                // roundClock[1] takes values[19] only within 1..99. Any other
                                // value keeps the previous timer.
                                this.roundClock[0] = 16;
                                if (GameConstants.keys[19] > 0 && GameConstants.keys[19] < 100) {
                                    this.roundClock[1] = GameConstants.keys[19];
                                }
                                this.fireHeld = false;
                                this.commandTimer = 0;
                                this.roundStartStep = 5;
                                return;
                            case 5:
                                // Fade in with countdown 18.
                                this.countdown.start(18, 1);
                                this.roundStartStep = 6;
                                return;
                            case 6:
                                if (this.countdown.isDone()) {
                                    this.roundStartStep = 10;
                                    return;
                                }
                                return;
                            case 10:
                                // Later rounds skip the wait for the intro poses; the first round
                                // waits until both fighters are idle and then releases their 0x40
                                // pin.
                                if (this.stageIndex > 0) {
                                    this.roundStartStep = 15;
                                    return;
                                }
                                if ((this.fight.player.act.animId & 0xfe) == 0) {
                                    if ((this.fight.opponent.act.animId & 0xfe) == 0) {
                                        this.roundStartStep = 15;
                                        this.fight.player.flags &= -65;
                                        this.fight.player.act.flags &= -65;
                                        this.fight.opponent.flags &= -65;
                                        this.fight.opponent.act.flags &= -65;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 15:
                                if (this.countdown.isDone()) {
                                    // Music 1 starts and the stage number shows for 30 ticks in
                                    // step 16, then sound 17 and 15 ticks of image 8 in step 21.
                                    currentSound = 1;
                                    sound.playMusic(currentSound, true);
                                    this.delayTicks = 30;
                                    this.roundStartStep = 16;
                                    return;
                                }
                                return;
                            case 16:
                                if (!waitFrames()) {
                                    this.roundStartStep = 20;
                                    return;
                                }
                                return;
                            case 20:
                                this.delayTicks = 15;
                                this.roundStartStep = 21;
                                sound.playSound(17);
                                return;
                            case 21:
                                if (!waitFrames()) {
                                    this.roundStartStep = 80;
                                    return;
                                }
                                return;
                            case 80:
                            case 100:
                                // The fight begins with its touch controls installed.
                                setupFightControls();
                                this.gamePhase = 20;
                                return;
                            default:
                                return;
                        }
                    case 20:
                        updateAllFighters();
                        updateEffects();
                        // The clock runs only while playMode is not 2, both fighters have hp left
                        // and values[19] is not 100, so 100 stops the timer. roundClock[0] counts
                        // ticks and roundClock[1] holds timer units.
                        if (this.playMode != 2 && this.fight.player.health > 0 && this.fight.opponent.health > 0 && GameConstants.keys[19] != 100) {
                            this.roundClock[0]++;
                            // roundClock[0] starts at 16 from phase 18, so the first tick already
                            // takes one unit, then one every 17 ticks. A timer of 60 drops below
                            // zero on tick 1 + 60 × 17 = 1021.
                            if (this.roundClock[0] > 16) {
                                this.roundClock[0] = 0;
                                this.roundClock[1]--;
                            }
                            if (this.roundClock[1] < 0) {
                                this.roundClock[1] = 0;
                                this.inputFlags = 8;
                                if (this.fight.player.health == this.fight.opponent.health) {
                                    this.inputFlags |= 4;
                                } else {
                                    if (this.fight.player.health > this.fight.opponent.health) {
                                        this.fight.player.extraFlags |= 1;
                                        this.inputFlags |= 1;
                                    } else if (this.fight.player.health <= this.fight.opponent.health) {
                                        this.fight.player.extraFlags |= 1;
                                        this.inputFlags |= 2;
                                    }
                                    if (this.fight.opponent.health > this.fight.player.health) {
                                        this.fight.opponent.extraFlags |= 1;
                                        this.inputFlags |= 2;
                                    } else if (this.fight.opponent.health <= this.fight.opponent.health) {
                                        this.fight.opponent.extraFlags |= 1;
                                        this.inputFlags |= 1;
                                    }
                                }
                            }
                        }
                        // A decided round resets the camera easing values and moves to phase 200
                        // with music 7.
                        if (this.inputFlags > 0) {
                            this.adManager.resetInterstitialCount();
                            this.scrollBias = 0;
                            this.scrollFloor = -100;
                            this.scrollCursor = 100;
                            this.scrollDir = 0;
                            this.dampingX = 0.4f;
                            this.dampingY = 0.4f;
                            this.easeC = 0.5f;
                            this.easeD = 0.5f;
                            this.controlsVisible = false;
                            this.gamePhase = 200;
                            currentSound = 7;
                            sound.playMusic(currentSound, false);
                            // Only an exact 1, 2 or 4 leads to roundEndState 6 with a 5-tick delay.
                            // Any other value, including every timeout result from above, clears
                            // roundEndState and tallyTotal.
                            if (this.inputFlags != 1 && this.inputFlags != 2) {
                                if (this.inputFlags == 4) {
                                    this.roundEndState = 6;
                                    this.delayTicks = 5;
                                    return;
                                }
                                this.roundEndState = 0;
                                this.tallyTotal = 0;
                                return;
                            }
                            this.roundEndState = 6;
                            this.delayTicks = 5;
                            return;
                        }
                        return;
                    case 30:
                        switch (this.selectStep) {
                            case 0:
                                // Waits for loading, then fades in with the preview showing the
                                // slot's role, animation (role - 1) * 2.
                                if (isLoaded()) {
                                    this.selectStep = 5;
                                    this.countdown.start(16, 1);
                                    this.playerAnim.action = (this.opponentAnim.action = 13);
                                    this.playerAnim.animId = (this.cardValues[this.cardSlot] - 1) * 2;
                                    actionDecoder.execute(this.playerAnim, null);
                                    return;
                                }
                                return;
                            case 5:
                                if (this.countdown.isDone()) {
                                    this.selectStep = 10;
                                    return;
                                }
                                return;
                            case 6:
                                if (this.countdown.isDone()) {
                                    this.selectStep++;
                                    return;
                                }
                                return;
                            case 7:
                                if (this.countdown.isDone()) {
                                    this.selectStep = 10;
                                    return;
                                }
                                return;
                            case 10:
                                // The first grid button found pressed moves this slot's cursor.
                                for (i3 = 0; i3 < 9; i3++) {
                                    if (input.isPressed(this.menuButtonIds[i3])) {
                                        this.cardIndex[this.cardSlot] = i3;
                                        break;
                                    }
                                }
                                if (input.isPressed(31)) {
                                    sound.playSound(26);
                                    // Key 31 cycles difficultyLevel through 0..unlockedLevels-1; with unlockedLevels 3 it
                                    // goes 1 → 2 → 0 → 1.
                                    this.difficultyLevel++;
                                    this.difficultyLevel %= this.unlockedLevels;
                                }
                                boolean confirmed = false;
                                if (input.isPressed(29)) {
                                    this.zoomScale = 1.0f;
                                    sound.playSound(26);
                                    confirmed = true;
                                }
                                i4 = this.keyMap[this.cardIndex[this.cardSlot]];
                                if (i4 > 0) {
                                    this.cardValues[this.cardSlot] = i4;
                                    this.playerAnim.animId = (this.cardValues[this.cardSlot] - 1) * 2;
                                }
                                if (i4 == 0) {
                                    this.cardValues[this.cardSlot] = 0;
                                }
                                if (i4 < 0) {
                                    // Bit 8 of config[1] widens the random choice from 1..4 to
                                    // 1..8.
                                    if ((this.config[1] & 8) != 0) {
                                        i4 = randomInt(8) + 1;
                                        if (i4 == this.cardValues[this.cardSlot]) {
                                            // A repeat is rerolled by adding one and wrapping with
                                            // % n + 1, which moves two roles on. For example a
                                            // repeat of 7 among eight roles gives 8 % 8 + 1 = 1,
                                            // and a repeat of 3 gives 5.
                                            i4++;
                                            i4 = i4 % 8 + 1;
                                        }
                                        this.cardValues[this.cardSlot] = i4;
                                    } else {
                                        i4 = randomInt(4) + 1;
                                        if (i4 == this.cardValues[this.cardSlot]) {
                                            i4++;
                                            i4 = i4 % 4 + 1;
                                        }
                                        this.cardValues[this.cardSlot] = i4;
                                    }
                                    this.playerAnim.animId = (this.cardValues[this.cardSlot] - 1) * 2;
                                }
                                if (confirmed && this.cardValues[this.cardSlot] > 0) {
                                    // With playMode 2, the first confirm only fills slot 0 and
                                    // stays in this step for slot 1. The next confirm copies both
                                    // cards to characterIds and moves on.
                                    if (this.playMode != 2 || this.cardSlot != 0) {
                                        this.characterIds[0] = this.cardValues[0];
                                        this.characterIds[1] = this.cardValues[1];
                                        currentSound = 6;
                                        sound.playMusic(currentSound, false);
                                        this.delayTicks = 5;
                                        this.selectStep = 20;
                                        return;
                                    }
                                    this.cursorCX = 0;
                                    this.roundStartStep = 10;
                                    this.cardSlot++;
                                    // isPressed holds while the finger is down: the OK that chose
                                    // slot 0 must be lifted before it can confirm slot 1.
                                    input.reset();
                                    return;
                                }
                                // Key 30 opens the info page for the current role, step 50, whose
                                // only button is close, id 31, at the bottom left.
                                if (input.isPressed(30)) {
                                    sound.playSound(26);
                                    this.bonusIndex = this.cardValues[this.cardSlot] - 1;
                                    this.controlsVisible = false;
                                    TouchRegion mle = new TouchRegion();
                                    input.clear();
                                    input.touchCount = 0;
                                    input.reset();
                                    mle.reset();
                                    mle.flags = -2147483648;
                                    mle.id = 31;
                                    mle.width = 115;
                                    mle.height = 80;
                                    mle.x = 10;
                                    // y measures mle.height from the bottom; with designHeight 240 it
                                    // would be 160.
                                    mle.y = GameGraphics.designHeight - mle.height;
                                    input.addRegion(mle);
                                    this.adManager.refreshBanner();
                                    this.bossHits = 0;
                                    this.selectStep = 50;
                                    return;
                                }
                                return;
                            // After 5 ticks the banner shows and the screen fades out with
                            // countdown 17; steps 21, 22 and 30 wait for it and lead to step 100.
                            case 20:
                                if (!waitFrames()) {
                                    this.adManager.showBanner();
                                    this.delayTicks = 1;
                                    this.countdown.start(17, 1);
                                    this.selectStep = 21;
                                    return;
                                }
                                return;
                            case 21:
                                if (!waitFrames() && this.countdown.isDone()) {
                                    this.selectStep++;
                                    return;
                                }
                                return;
                            case 22:
                                if (this.countdown.isDone()) {
                                    this.selectStep = 30;
                                    return;
                                }
                                return;
                            case 30:
                                if (this.countdown.isDone()) {
                                    this.selectStep = 100;
                                    return;
                                }
                                return;
                            // Video prompt: key 29 shows an ad on the UI thread and waits in step
                            // 41; key 30 returns to the grid.
                            case 40:
                                if (input.isPressed(29)) {
                                    this.adManager.resetInterstitialCount();
                                    this.adManager.activity.runOnUiThread(new AdShowTask(this.adManager));
                                    this.delayTicks = 15;
                                    this.selectStep = 41;
                                }
                                if (input.isPressed(30)) {
                                    buildButtons();
                                    this.selectStep = 10;
                                    return;
                                }
                                return;
                            case 41:
                                // A positive interstitial count ends the wait at once and
                                // selection goes on to step 100; otherwise after the 15 ticks the
                                // failure message shows for 20 ticks in step 45 before the grid
                                // returns.
                                if (this.adManager.getInterstitialCount() > 0) {
                                    this.delayTicks = 0;
                                }
                                if (!waitFrames()) {
                                    if (this.adManager.getInterstitialCount() > 0) {
                                        this.selectStep = 100;
                                        return;
                                    }
                                    this.delayTicks = 20;
                                    this.selectStep = 45;
                                    return;
                                }
                                return;
                            case 45:
                                if (!waitFrames()) {
                                    buildButtons();
                                    this.selectStep = 10;
                                    return;
                                }
                                return;
                            // Info page: one tick to settle, then wait for key 31, then rebuild
                            // the grid.
                            case 50:
                                switch (this.bossHits) {
                                    case 0:
                                        this.bossHits = 10;
                                        return;
                                    case 10:
                                        if (input.isPressed(31)) {
                                            this.bossHits = 100;
                                        }
                                        return;
                                    case 100:
                                        this.adManager.retryBanner();
                                        buildButtons();
                                        this.selectStep = 10;
                                        return;
                                    default:
                                        return;
                                }
                            // Fades back to the title.
                            case 80:
                                this.countdown.start(17, 1);
                                this.selectStep = 81;
                                return;
                            case 81:
                                if (this.countdown.isDone()) {
                                    this.isStarted = false;
                                    setState(1, true);
                                    this.gamePhase = 10;
                                    return;
                                }
                                return;
                            case 100:
                                // The default opponent is 10, or 20 when playMode is 2. The
                                // tables below replace it for playMode 0 and 1.
                                this.characterIds[1] = 10;
                                if (this.playMode == 2) {
                                    this.characterIds[1] += 10;
                                }
                                reset(1);
                                this.opponentNumber = GameConstants.keys[15];
                                // A positive keys[10] forces the player's role.
                                if (GameConstants.keys[10] > 0) {
                                    this.characterIds[0] = GameConstants.keys[10];
                                }
                                if (this.playMode == 0) {
                                    // Both lookups are 1-based: characterIds[0] and opponentNumber
                                    // (from values[15]) must be at least 1 and within the table
                                    // sizes. With playMode 2 the opponent stays at 20.
                                    this.characterIds[1] = GameConstants.ladders[this.characterIds[0] - 1][this.opponentNumber - 1];
                                } else if (this.playMode == 1) {
                                    this.characterIds[1] = GameConstants.mode2Ladder[this.opponentNumber - 1];
                                }
                                reset(1);
                                this.stageIndex = 0;
                                reset(1);
                                // When isStarted is clear, fight is replaced by a new SpriteState
                                // with cleared counters and tables, and cheat mode may be switched
                                // on.
                                if (!this.isStarted) {
                                    this.fight = new SpriteState();
                                    this.fight.savedHealth = 0;
                                    this.fight.lastScore = 0;
                                    this.fight.hitWidth = 0;
                                    this.fight.hitHeight = 1;
                                    this.fight.moveSpeed = 0;
                                    this.fight.jumpSpeed = 0;
                                    this.fight.animFrame = 0;
                                    this.fight.animSpeed = -1;
                                    this.fight.animCount = -1;
                                    this.fight.stateFlags = -1;
                                    this.fight.facing = -1;
                                    this.fight.health = -1;
                                    for (i3 = 0; i3 < 4; i3++) {
                                        this.fight.playClock[i3] = 0;
                                    }
                                    for (i3 = 0; i3 < 99; i3++) {
                                        for (i4 = 0; i4 < 3; i4++) {
                                            this.fight.moveTable[i3][i4] = 0;
                                        }
                                    }
                                    this.fight.attackPhase = 0;
                                    System.out.println("gData.Debug[24]:" + GameConstants.keys[24]);
                                    if (GameConstants.keys[24] != 0 || (IntroScreen.flags & 2) != 0) {
                                        GameView.cheatMode = true;
                                    }
                                    clearSprites();
                                    loadMapData();
                                    reset();
                                    this.isStarted = true;
                                }
                                // resetLevel(0) spawns the fighters without restoring saved wins
                                // or scores.
                                resetLevel(0);
                                this.counter = 0;
                                beginTransition();
                                return;
                            default:
                                return;
                        }
                    case 40:
                        switch (this.vsStep) {
                            case 0:
                                this.vsStep = 5;
                                return;
                            case 5:
                                this.vsStep = 6;
                                return;
                            case 6:
                                sound.playMusic(currentSound, false);
                                this.countdown.start(16, 1);
                                this.vsStep = 10;
                                this.leftPortraitX = -60;
                                this.panelBottom = GameGraphics.designWidth + 60;
                                // Both fighters start 60 pixels outside their edge of the screen.
                                return;
                            case 10:
                                if (this.countdown.isDone()) {
                                    this.vsStep = 20;
                                    this.playerAnim.action = (this.opponentAnim.action = 13);
                                    // The player preview uses the odd id of its pair and the
                                    // opponent the even one, so they face each other.
                                    this.playerAnim.animId = (this.characterIds[0] - 1) * 2 + 1;
                                    this.opponentAnim.animId = (this.characterIds[1] - 1) * 2;
                                    return;
                                }
                                return;
                            case 20:
                                // Each tick slides both 20 pixels inward and clamps them 72 pixels
                                // from their edges; from -60 this takes seven ticks, the last one
                                // clamping 80 to 72.
                                this.leftPortraitX += 20;
                                this.panelBottom -= 20;
                                if (this.leftPortraitX >= 72)
                                    this.leftPortraitX = 72;
                                if (this.panelBottom <= GameGraphics.designWidth - 72)
                                    this.panelBottom = GameGraphics.designWidth - 72;
                                if (this.leftPortraitX == 72 && this.panelBottom == GameGraphics.designWidth - 72) {
                                    this.vsStep = 25;
                                    return;
                                }
                                return;
                            case 25:
                                this.vsStep = 26;
                                return;
                            case 26:
                                this.vsStep = 27;
                                return;
                            case 27:
                                // 40 ticks of the finished picture, then countdown 19 and the
                                // round start.
                                this.delayTicks = 40;
                                this.vsStep = 30;
                                return;
                            case 30:
                                if (!waitFrames()) {
                                    this.countdown.start(19, 1);
                                    this.vsStep = 40;
                                    return;
                                }
                                return;
                            case 40:
                                if (this.countdown.isDone()) {
                                    this.vsStep = 100;
                                    return;
                                }
                                return;
                            case 100:
                                resetRoundStart();
                                this.gamePhase = 18;
                                return;
                            default:
                                return;
                        }
                    case 200:
                        if (updateRoundEnd()) {
                            // Losses are checked before wins. With playMode 0 the opponent needs
                            // two round wins; otherwise a single one goes to resetStage.
                            if (this.playMode == 0) {
                                if (this.fight.opponent.wins >= 2) {
                                    initContinue();
                                    return;
                                }
                            } else if (this.fight.opponent.wins > 0) {
                                startGameOver();
                                return;
                            }
                            // Round results are copied here, before resetLevel or resetRoundStart run
                            // in either branch below.
                            this.fight.savedHealth = this.fight.player.health;
                            this.fight.savedEnergy[0] = this.fight.player.energy;
                            this.fight.savedEnergy[1] = this.fight.opponent.energy;
                            this.fight.savedWins[0] = this.fight.player.wins;
                            this.fight.savedWins[1] = this.fight.opponent.wins;
                            this.fight.savedBlocks[0] = this.fight.player.blocks;
                            this.fight.savedBlocks[1] = this.fight.opponent.blocks;
                            this.fight.savedScores[0] = (short) this.fight.player.score;
                            this.fight.savedScores[1] = (short) this.fight.opponent.score;
                            // One win is enough only when playMode is 1; playMode 0 and 2 both
                            // need two.
                            int requiredWins = 2;
                            if (this.playMode == 1) {
                                requiredWins = 1;
                            }
                            if (this.fight.player.wins >= requiredWins) {
                                if (this.playMode == 0) {
                                    // opponentNumber is the 1-based position of the current
                                    // opponent, so reading index opponentNumber without -1 looks at
                                    // the next entry. A negative entry ends the ladder and opens
                                    // the ending instead of advancing.
                                    if (GameConstants.ladders[this.characterIds[0] - 1][this.opponentNumber] < 0) {
                                        initEnding();
                                        return;
                                    }
                                } else if (GameConstants.mode2Ladder[this.opponentNumber] < 0) {
                                    initEnding();
                                    return;
                                }
                                this.opponentNumber++;
                                if (this.opponentNumber % 4 == 0) {
                                    this.adManager.loadInterstitial();
                                }
                                if (this.playMode == 0) {
                                    this.characterIds[1] = GameConstants.ladders[this.characterIds[0] - 1][this.opponentNumber - 1];
                                } else {
                                    this.characterIds[1] = GameConstants.mode2Ladder[this.opponentNumber - 1];
                                }
                                if (this.playMode == 0) {
                                    this.stageIndex = 0;
                                } else {
                                    // Mode 0 restarts the stage count for each opponent; the other
                                    // modes keep counting up.
                                    this.stageIndex++;
                                }
                                resetLevel(0);
                                beginTransition();
                                this.controlsVisible = false;
                                // Moves to the next stage background.
                                advanceFrame();
                                return;
                            }
                            // Not enough wins yet. stageIndex > 0 makes step 10 of phase 18 skip the
                            // wait for idle frames.
                            this.stageIndex++;
                            resetLevel(1);
                            resetRoundStart();
                            this.gamePhase = 18;
                            return;
                        }
                        return;
                    case 400:
                        updateIntro();
                        return;
                    // Waits 15 ticks in step 10 and stays in that step afterwards.
                    case 500:
                        switch (this.scrollStep) {
                            case 0:
                                this.scrollStep = 10;
                                this.delayTicks = 15;
                                return;
                            case 10:
                                waitFrames();
                                return;
                            default:
                                return;
                        }
                    // Purchase prompt; when it reports done, the title menu opens.
                    case 700:
                        if (updateMenu()) {
                            setState(1, true);
                            this.gamePhase = 10;
                            return;
                        }
                        return;
                    // Shows the phase-800 message for 32 ticks, then opens the title menu.
                    case 800:
                        switch (this.runFrame) {
                            case 0:
                                this.runFrame = 10;
                                this.delayTicks = 32;
                                return;
                            case 10:
                                if (!waitFrames()) {
                                    this.runFrame = 100;
                                }
                                return;
                            case 100:
                                setState(1, true);
                                this.gamePhase = 10;
                                return;
                            default:
                                return;
                        }
                    // Game over: countdown 12, then music 9 and 40 ticks, a fade-out and a fade-in
                    // as the title opens.
                    case 1000:
                        switch (this.gameOverStep) {
                            case 0:
                                this.gameOverStep = 20;
                                this.countdown.start(12);
                                this.adManager.hideBanner();
                                return;
                            case 20:
                                if (this.countdown.isDone()) {
                                    currentSound = 9;
                                    sound.playMusic(currentSound, false);
                                    this.delayTicks = 40;
                                    this.gameOverStep = 80;
                                    return;
                                }
                                return;
                            case 80:
                                if (!waitFrames()) {
                                    this.adManager.showBanner();
                                    this.adManager.hideBanner();
                                    this.gameOverStep = 81;
                                    this.countdown.start(17, 1);
                                    return;
                                }
                                return;
                            case 81:
                                if (this.countdown.isDone()) {
                                    if (this.playMode == 0) {
                                        this.countdown.start(16, 1);
                                        this.gameOverStep = 100;
                                    } else {
                                        // The title is uncovered here too, or it stays black.
                                        this.countdown.start(16, 1);
                                        this.gameOverStep = 100;
                                        this.fight.hitTimer = this.fight.player.energy;
                                        sound.stopMusic();
                                        currentSound = 15;
                                    }
                                    return;
                                }
                                return;
                            case 100:
                                // Returning gameOverStep to 0 makes the next entry into phase 1000 start
                                // from its first step.
                                this.gameOverStep = 0;
                                setState(1, true);
                                this.gamePhase = 10;
                                return;
                            default:
                                return;
                        }
                    case 2000:
                        updateContinue();
                        return;
                    case 3000:
                    default:
                        return;
                    case 9999:
                        updateEnding();
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns true and uses up one tick while delayTicks is positive, and false once it is 0, so
     * callers wait with !waitFrames(). delayTicks = 30 gives 30 true results, and the state moves
     * on the 31st tick. A value of 0 or less moves on at once.
     */
    private boolean waitFrames() {
        if (this.delayTicks > 0) {
            this.delayTicks--;
            return true;
        }
        return false;
    }

    // number of decimal digits
    private static int digitCount(int s) {
        int s_const = 1;
        while (true) {
            s /= 10;
            if (s == 0) {
                return s_const;
            }
            s_const++;
        }
    }

    /**
     * Draws s on row offsetX, starting 7 pixels further left per digit from x 160, in font 0 with
     * digits 16 pixels apart and no padding. For example 4200 has four digits and starts at 160 -
     * 28 = 132.
     */
    private void drawScore(int offsetX, int s) {
        int s_const = digitCount(s);
        if (this.numberTable == null)    // initialize the font
        {
            this.numberTable = new int[3][12];
            for (int i_scale = 0; i_scale < 3; i_scale++) {
                int fontwidth = this.scaleTable[i_scale];
                for (int i_s = 0; i_s <= 9; i_s++) {
                    this.numberTable[i_scale][i_s] = i_s * fontwidth;
                }
            }
        }
        if (s_const < 0) s_const = 0;
        if (s_const > 10) s_const = 9;
        if (this.numberTable != null) {
            drawNumber(160 - this.numberTable[0][s_const], offsetX, s, 0, 6);
        }
    }

    /**
     * Releases every cached image and sprite and the number tables; b == 1 also resets both tile
     * maps.
     */
    private void reset(int b) {
        if (b == 1) {
            this.camera.reset();
            this.poolB.reset();
        }

        SpriteCache.releaseAllImages();
        SpriteCache.releaseAllSprites();
        clearNumberTables();
    }

    private void clearNumberTables() {
        this.numberTable = null;
        this.frameOffsets = null;
        System.gc();
    }

	//=============================================================================================
	// Fields
	//=============================================================================================	
	
	public static long startTime = 0;
	
	/**
	 * Index into animFrames for the intro screen.
	 */
	int animFrame;
	final int[] animFrames;
	final int[] slotImages;
	
	//=============================================================================================
	// Game loop and state transitions
	//=============================================================================================	
	
	public final void renderFrame(){
		// Checked before the monitor is taken, so a shutdown stops drawing without waiting on it.
		if (shuttingDown) return;
		
		synchronized (this) {
			
			if (!surfaceReady) return;
			
			// Lock canvas for drawing on each render loop.
			if (graphics.mp_getCanvas(surfaceHolder) == null)
				return;
			
			// Once backgroundCopy is 2, every frame starts from the back buffer copied below.
			if (backgroundCopy == 2)
				GameGraphics.copyBackToMain();
			
			if (isStarted) {
				
				if (gamePhase != 3000) {
					if (gamePhase == 40) {
						drawBackground();
					} else if (gamePhase == 9999) {
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						// Steps 20 to 30 show the pose scene, step 0 the scrolling text and step 4
						// the new-role message.
						if (endingStep >= 20 && endingStep <= 30) {
							
							GameImage img = null;

							img = SpriteCache.getImage(SpriteCache.bigImageOffset + 74);
							if (img != null)
								graphics.drawSprite(img, (screenWidth - img.getWidth()) / 2, 240);
							
							img = SpriteCache.getImage(210);
							if (img != null)
								graphics.drawSprite(img, (screenWidth - img.getWidth()) / 2, 40);
							
							actionDecoder.execute(playerAnim, null);
							
							drawSpriteFull(playerAnim, screenWidth / 2, screenHeight - 23 - 40, 5, GameConstants.characters[characterIds[0]][13]);
							
							if (endingStep == 23) {
								
								// counters[0] holds the number of text lines drawn in the last
								// endingStep 0 frame. That count picks the plate image here.
								GameImage plate = SpriteCache.getImage(SpriteCache.bigImageOffset + 91 + counters[0]);
								
								// Plates of 128 pixels are tiled over the whole design area with
								// the counts rounded up; 480 by 320 needs 4 by 3.
								int countX = GameGraphics.designWidth / 128;
								if (GameGraphics.designWidth % 128 > 0)
									countX++;
								
								int countY = GameGraphics.designHeight / 128;
								if (GameGraphics.designHeight % 128 > 0)
									countY++;
								
								for (int y = 0; y < countY; y++)
									for (int x = 0; x < countX; x++)
										graphics.drawSprite(plate, x * 128, y * 128);
							}
							
							countdown.draw();
							
						} else {
							if (endingStep == 0) {
								int w = GameGraphics.designWidth - 20, h = GameGraphics.designHeight;
								// At most lineCount lines are laid out. Text starts at textScrollY
								// below the bottom edge, so a negative textScrollY scrolls it
								// upward.
								int lines = lineCount;
								String str = GameConstants.title;
								int color = buttonFaceColorAlt;
								int lineH = GameGraphics.mp_lineHeight;
								int x = (GameGraphics.designWidth - w) / 2;
								int y = textScrollY + GameGraphics.designHeight;
								int cnt;
								if (str == null) {
									cnt = 0;
								} else {
									int baseX = x + GameGraphics.offsetX + GameGraphics.mp_textOffsetX;
									int rowY = y + GameGraphics.offsetY + GameGraphics.mp_baselineOffset;
									int line = 0;
									int pos = 0;
									cnt = 0;
									int next;
									// Lines are separated by "%Q" and wrapped to the given width.
									do {
										if (line < 0) {
											next = str.indexOf("%Q", pos);
											int brk = GameGraphics.wrapTextWidth(str, pos, (next != -1 ? next : str.length()) - pos, w);
											if (brk >= 0)
												next = pos + brk - 2;
											pos = next + 2;
										} else if (line < lines) {
											next = str.indexOf("%Q", pos);
											int len = (next != -1 ? next : str.length()) - pos;
											int brk = GameGraphics.wrapTextWidth(str, pos, len, w);
											if (brk >= 0) {
												next = pos + brk - 2;
												len = brk;
											}
											// Only lines inside the visible area are drawn.
											if (len > 0 && rowY >= 0 - lineH && rowY < (lineH << 1) + h) {
												// Each line is centred in width w: half the unused
												// width added to baseX.
												int lineX = (w - GameGraphics.measureString(str.substring(pos, pos + len)) >> 1) + baseX;
												cnt++;
												// font_effect 3 draws a shadow one pixel below and
												// below-right; 6 draws five neighbouring copies as
												// an outline; the face colour is then drawn on top.
												if (GameGraphics.font_effect == 3) {
													GameGraphics.mp_paint.setColor(GameGraphics.font_edgeColor & 0xffffff | GameGraphics.mp_color);
													int shadowY = rowY + 1;
													GameGraphics.drawSubstring(str, pos, len, lineX, shadowY);
													GameGraphics.drawSubstring(str, pos, len, lineX + 1, shadowY);
												} else if (GameGraphics.font_effect == 6) {
													GameGraphics.mp_paint.setColor(GameGraphics.font_edgeColor & 0xffffff | GameGraphics.mp_color);
													GameGraphics.drawSubstring(str, pos, len, lineX, rowY - 1);
													int leftX = lineX - 1;
													GameGraphics.drawSubstring(str, pos, len, leftX, rowY);
													int belowY = rowY + 1;
													GameGraphics.drawSubstring(str, pos, len, leftX, belowY);
													GameGraphics.drawSubstring(str, pos, len, lineX, belowY);
													GameGraphics.drawSubstring(str, pos, len, lineX + 1, belowY);
												}
												GameGraphics.mp_paint.setColor(color & 0xffffff | GameGraphics.mp_color);
												GameGraphics.drawSubstring(str, pos, len, lineX, rowY);
											}
											rowY += lineH;
											pos = next + 2;
										} else {
											next = -1;
										}
										line++;
									} while (next != -1);
								}
								// The lines drawn go to counters[0], which updateEnding checks to
								// detect the end of the text.
								counters[0] = cnt;
							} else if (endingStep == 4) {
								String str = "新增角色[金善一]";
								if (Language.current == 0) {
									str = "New role [KIM]";
								}
								// The colour cycles every frame through the first four entries,
								// frameCounter & 3.
								int[] colors = { 0xfac8fd,
										0xffffff,
										0x97fa9e,
										0xcecff6,
										0x7f7f7f,
										0x7fff7f
								};
								GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) >> 1, (screenHeight - GameGraphics.mp_lineHeight * 2) / 2, colors[frameCounter & 0x03], 0);
								
								str = "[羅德 馬歇爾]";
								if (Language.current == 0) {
									str = "[Lord]";
								}
								
								GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) >> 1, (screenHeight - GameGraphics.mp_lineHeight * 2) / 2 + GameGraphics.mp_lineHeight, colors[frameCounter & 0x03], 0);
								
							} else if (endingStep > 0 && endingStep <= 5 && grounded) {
								GameImage meter = SpriteCache.getImage(248);
								if (meter != null)
									graphics.drawSprite(meter, (GameGraphics.designWidth - meter.getWidth()) / 2, (GameGraphics.designHeight - meter.getHeight()) / 2);
							}
							
							// endingStep 4 has its own text and skips the countdown.
							if (endingStep > 0) {
								if (endingStep != 4)
									countdown.draw();
								
							}
						}
					
					} else if (gamePhase == 30) {
						
						// Role selection screen
						GameImage bg = difficultyLevel >= 2 ? SpriteCache.getImage(SpriteCache.bigImageOffset + 32) : SpriteCache.getImage(SpriteCache.bigImageOffset + 31);
						graphics.drawSprite(bg, 0, 0);
						
						GameImage title = SpriteCache.getImage(209);
						if (title != null) {
							int h = title.getHeight();
							graphics.drawSprite(title, 20, 25 - h / 2);
						}
						
						// The left preview shows the slot's current role with its own sheet and
						// its name image.
						if (cardValues[cardSlot] > 0) {
							actionDecoder.execute(playerAnim, null);
							drawSpriteFull(playerAnim, 98, 275, 5, GameConstants.characters[cardValues[cardSlot]][13]);
							GameImage name = SpriteCache.getImage(GameConstants.characters[cardValues[cardSlot]][15] + 40);
							if (name != null)
								graphics.drawSprite(name, 98 - name.getWidth() / 2, screenHeight - 28);
						}
						
						for (int i = 0; i < 9; i++) {
							int id = slotImages[i];
							// The cursor slot showing 220 is replaced by the chosen role's image,
							// once a role is chosen.
							if (cardIndex[cardSlot] == i && id == 220 && cardValues[cardSlot] > 0)
								id = slotImages[cardValues[cardSlot] - 1];
							GameImage slot = SpriteCache.getImage(SpriteCache.bigImageOffset + id);
							graphics.drawSprite(slot, slotX[i], slotY[i]);
							// Cells whose levelCounts entry is positive get marker image 221.
							if (levelCounts[i] > 0) {
								GameImage lock = SpriteCache.getImage(SpriteCache.bigImageOffset + 221);
								graphics.drawSprite(lock, slotX[i], slotY[i]);
							}
						}
						
						int first = cardIndex[0];
						// In playMode 2, while the second card is chosen, the first pick is
						// redrawn 4 pixels up-left at its cell; only cells 0 to 4 qualify.
						if (playMode == 2 && cardSlot == 1 && first >= 0 && first <= 4) {
							GameImage chosen = SpriteCache.getImage(SpriteCache.bigImageOffset + slotImages[cardValues[0] - 1]);
							graphics.drawSprite(chosen, slotX[first] - 4, slotY[first] - 4);
						}
						
						float scaleX = 1.0f;
						if (selectStep < 20) {
							GameImage cursor = SpriteCache.getImage(SpriteCache.bigImageOffset + 61);
							int slot = cardIndex[0];
							graphics.drawSprite(cursor, slotX[slot] + 7, slotY[slot]);
							if (cardSlot == 1) {
								GameImage cursor2 = SpriteCache.getImage(SpriteCache.bigImageOffset + 62);
								int slot2 = cardIndex[1];
								graphics.drawSprite(cursor2, slotX[slot2] + 7, slotY[slot2]);
							}
						} else if (zoomScale > 1.0f || selectStep >= 20) {
							GameImage cursor = SpriteCache.getImage(SpriteCache.bigImageOffset + 61);
							int slot = cardIndex[0];
							graphics.drawSprite(cursor, slotX[slot] + 7, slotY[slot]);
							if (cardSlot == 1) {
								GameImage cursor2 = SpriteCache.getImage(SpriteCache.bigImageOffset + 62);
								graphics.drawSprite(cursor2, slotX[cardIndex[1]] + 7, slotY[cardIndex[1]]);
							}
						}
						
						float scaleY = 1.1f;
						if (selectStep == 40) {
							// Ask to watch a video before using the role
							GameGraphics.setAlpha(180);
							GameGraphics.fillRect(0, 50, screenWidth, screenHeight - 50, GameGraphics.makeColor(0, 0, 0));
							GameGraphics.setAlpha(255);
							GameGraphics.drawRectOutline(-2, 50, screenWidth + 2, screenHeight - 50, GameGraphics.makeColor(255, 255, 255));
							if (Language.current == 0) {
								int y = (screenHeight - 100) / 2 - 64 + 40;
								GameGraphics.drawString("You can use this role only", (screenWidth - GameGraphics.measureString("You can use this role only")) / 2, y, GameGraphics.makeColor(75, 75, 75));
								GameGraphics.drawString("after watching the video", (screenWidth - GameGraphics.measureString("after watching the video")) / 2, y + 32, GameGraphics.makeColor(75, 75, 75));
							} else {
								int y = (screenHeight - 100) / 2 - 32 + 40;
								String str = "觀看影片後,才能使用此角色";
								GameGraphics.drawString(str, (screenWidth - GameGraphics.measureString(str)) / 2, y, GameGraphics.makeColor(75, 75, 75));
							}
							
							int x = screenWidth - 140;
							int y = screenHeight - 100 - 20;
							GameImage watch = Language.current == 0 ? SpriteCache.getImage(SpriteCache.bigImageOffset + 36) : SpriteCache.getImage(SpriteCache.bigImageOffset + 35);
							float sx;
							float sy;
							if (input.isPressed(29)) {
								sx = 1.1f;
								sy = 1.1f;
							} else {
								sx = 1.0f;
								sy = 1.0f;
							}
							GameGraphics.drawScaledSprite(watch, x, y, sx, sy);
							
							int y2 = screenHeight - 100 - 20;
							GameImage cancel = Language.current == 0 ? SpriteCache.getImage(SpriteCache.bigImageOffset + 152) : SpriteCache.getImage(SpriteCache.bigImageOffset + 151);
							if (input.isPressed(30)) {
								scaleX = 1.1f;
							} else {
								scaleY = 1.0f;
							}
							GameGraphics.drawScaledSprite(cancel, 40, y2, scaleX, scaleY);
							
						} else if (selectStep == 45) {
							// Video playback failed
							GameGraphics.setAlpha(180);
							GameGraphics.fillRect(0, 50, screenWidth, screenHeight - 50, GameGraphics.makeColor(0, 0, 0));
							GameGraphics.setAlpha(255);
							GameGraphics.drawRectOutline(-2, 50, screenWidth + 2, screenHeight - 50, GameGraphics.makeColor(255, 255, 255));
							if (Language.current == 0) {
								int y = (screenHeight - 100) / 2 - 32 + 40;
								GameGraphics.drawStringOutline("Playback failed.", (screenWidth - GameGraphics.measureString("Playback failed.")) / 2, y, 0xffffff, GameGraphics.makeColor(255, 0, 0));
								GameGraphics.drawStringOutline("Please try again later!!", (screenWidth - GameGraphics.measureString("Please try again later!!")) / 2, y + 32, 0xffffff, GameGraphics.makeColor(255, 0, 0));
							} else {
								int y = (screenHeight - 100) / 2 + 40;
								String str = "播放失敗,請稍後再試!!";
								GameGraphics.drawStringOutline(str, (screenWidth - GameGraphics.measureString(str)) / 2, y, 0xffffff, GameGraphics.makeColor(255, 0, 0));
							}
						} else {
							int x = GameGraphics.designWidth - 115;
							int y = GameGraphics.designHeight - 55;
							GameImage ok = SpriteCache.getImage(199);
							float sx;
							float sy;
							if (input.isPressed(29)) {
								sx = 1.1f;
								sy = 1.1f;
							} else {
								sx = 1.0f;
								sy = 1.0f;
							}
							GameGraphics.drawScaledSprite(ok, x, y, sx, sy);
							
							int x2 = GameGraphics.designWidth - 230;
							int y2 = GameGraphics.designHeight - 55;
							GameImage back = SpriteCache.getImage(202);
							float sx2;
							float sy2;
							if (input.isPressed(30)) {
								sx2 = 1.1f;
								sy2 = 1.1f;
							} else {
								sx2 = 1.0f;
								sy2 = 1.0f;
							}
							GameGraphics.drawScaledSprite(back, x2, y2, sx2, sy2);
							
							// Each difficultyLevel has a normal and a pressed image. Level 2 uses 182,
							// and 183 while pressed.
							GameImage mode = SpriteCache.getImage(difficultyLevel * 2 + 178);
							float sx3;
							float sy3;
							if (input.isPressed(31)) {
								mode = SpriteCache.getImage(difficultyLevel * 2 + 179);
								sx3 = 1.1f;
								sy3 = 1.1f;
							} else {
								sx3 = 1.0f;
								sy3 = 1.0f;
							}
							GameGraphics.drawScaledSprite(mode, 392, 6, sx3, sy3);
							
							int textX = 280;
							int textY = 6;
							String label;
							if (Language.current == 0) {
								textX = 270;
								textY = 12;
								label = "SCORE";
							} else {
								label = "得分";
							}
							// Any difficultyLevel other than 2, 3 or 4 shows " X 1".
							String rate = " X 1";
							if (difficultyLevel == 2) {
								rate = " X 1.5";
							} else if (difficultyLevel == 3) {
								rate = " X 2";
							} else if (difficultyLevel == 4) {
								rate = " X 3";
							}
							GameGraphics.drawString(label + rate, textX, textY, GameGraphics.makeColor(75, 75, 75));
							
							if (selectStep == 50) {
								GameGraphics.setAlpha(220);
								GameGraphics.fillRect(0, 0, screenWidth, screenHeight, 0);
								GameGraphics.setAlpha(255);
								GameGraphics.drawScaledSprite(SpriteCache.getImage(53), 0, 0, 0.8f, 0.8f);
								// bonusIndex must stay within 0..8, the table's length.
								GameImage page = SpriteCache.getImage(new int[] { 111, 112, 113, 114, 115, 116, 117, 118, 0 }[bonusIndex]);
								graphics.drawSprite(page, 10, 80);
								int y3 = GameGraphics.designHeight - 55;
								GameImage close = SpriteCache.getImage(201);
								if (input.isPressed(29)) {
									scaleX = 1.1f;
								} else {
									scaleY = 1.0f;
								}
								GameGraphics.drawScaledSprite(close, 10, y3, scaleX, scaleY);
							}
							
							countdown.draw();
						}
						
					} else if (gamePhase == 2000) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
						GameImage img = SpriteCache.getImage(SpriteCache.bigImageOffset + 74);
						// w is the width left after two 150-pixel margins, halved; for a design
						// width of 480 it is 90, and the pose, title and count are laid out inside
						// it.
						int w = (GameGraphics.designWidth - 150 * 2) / 2;
						int h = GameGraphics.designHeight;
						
						int x = img != null ? (w - img.getWidth()) / 2 + 40 : 0;
						int y = GameGraphics.designHeight - 30 - 49;
						float scale = 0.8f;
						GameGraphics.drawScaledSprite(img, x, y, 0.8f, 0.8f);
						
						img = SpriteCache.getImage(135);
						x = img != null ? (w - (int) (img.getWidth() * 0.5f)) / 2 - 40 : x;
						GameGraphics.drawScaledSprite(img, x, 12, 0.5f, 0.5f);
						
						// The count is drawn only after it first drops below 10, at half size,
						// with the tens digit only when nonzero.
						if (continueCount < 10) {
							int c = continueCount;
							x = w / 2 - 40 + 10;
							y = 71;
							scale = 0.5f;
							
							int t = c / 10;
							int p = c % 10;
							
							img = SpriteCache.getImage(SpriteCache.bigImageOffset + 20 + p);
							GameGraphics.drawScaledSprite(img, x + 20, y, scale, scale);
							
							if (t > 0) {
								img = SpriteCache.getImage(SpriteCache.bigImageOffset + 20 + t);
								GameGraphics.drawScaledSprite(img, x, y, scale, scale);
							}
						}
						
						x = w / 2 + 40;
						y = h - 20 - 35;
						drawSpriteFull(playerAnim, x, y, 5, GameConstants.characters[characterIds[0]][13]);
						
						if (continueStep == 24)
							GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, GameGraphics.makeColor(250, 250, 250));
						
						countdown.draw();
						
					} else if (gamePhase == 1000) {
						
						GameImage img = SpriteCache.getImage(134);
						if (img != null) {
							int x = GameGraphics.designWidth - img.getWidth();
							x >>= 1;
							int y = GameGraphics.designHeight - img.getHeight();
							y >>= 1;
							
							graphics.drawSprite(img, x, y);
							
							countdown.draw();
						}
						
					} else if (gamePhase == 800) {
						// A 4 by 2 tile frame, 256 by 128 pixels, centred.
						int x = (GameGraphics.designWidth - 64 * 4) / 2;
						int y = (GameGraphics.designHeight - 64 * 2) / 2;
						drawTiledBackground(x, y, 4, 2);
						
						String str = "試玩結束.";
						GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) / 2, y + 48, GameGraphics.makeColor(255, 255, 255), GameGraphics.makeColor(0, 0, 0));
						
					} else if (gamePhase == 700) {
						drawPurchaseDialog();
					} else if (gamePhase == 500) {
						
						// Show the connecting message.
						int w = 168;
						// h is the frame height in 12-pixel rows: with a 16-pixel line height, (48
						// + 32) / 12 gives 6 rows, 72 pixels.
						int h = (48 + GameGraphics.mp_lineHeight * 2) / 12;
						int x = (GameGraphics.designWidth - w) / 2;
						int row = 12;
						int y = (GameGraphics.designHeight - h * row) / 2;
						DialogScene.drawFrame(x, y, 14, h, 0);
						
						String str = "正在連線...";
						
						GameGraphics.drawStringOutline(str, (GameGraphics.designWidth - GameGraphics.measureString(str)) / 2, y + 12, GameGraphics.makeColor(250, 250, 250), GameGraphics.makeColor(0, 0, 0));
						
					} else if (gamePhase == 400) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
						// animFrame steps on even frames and wraps after 3, cycling through the
						// animFrames images.
						if ((frameCounter & 0x01) == 0)
							animFrame++;
						
						if (animFrame > 3)
							animFrame = 0;
						
						GameImage bg = SpriteCache.getImage(SpriteCache.bigImageOffset + 83);
						if (bg != null) {
							int w = bg.getWidth();
							
							int count = GameGraphics.designWidth / w + 1;
							
							for (int i = 0; i < count; i++)
								graphics.drawSprite(bg, i * w, 0);
						}
						
						GameImage note = SpriteCache.getImage(SpriteCache.bigImageOffset + animFrames[animFrame]);
						if (note != null) {
							
							int x = (GameGraphics.designWidth - note.getWidth()) / 2;
							int y = 26;
							
							graphics.drawSprite(note, x, y);
						}
						
						dialogScene.render();
						
						countdown.draw();
						
					} else {
						
						// Phases from 18 up not handled above draw the arena and any dialog.
						if (gamePhase >= 18) {
							
							drawFrame();
							dialogScene.render();
							
						}
						
					}
				}
				
				// Drawn over the main scene from the branch above. Black before roundStartStep 5, and
				// the stage banner from 16 to 79.
				if (gamePhase == 18) {
					
					if (roundStartStep < 5) {
						
						GameGraphics.fillRect(0, 0, GameGraphics.designWidth, GameGraphics.designHeight, 0x000000);
						
					} else if (roundStartStep >= 16 && roundStartStep < 80) {
						if (roundStartStep == 16) {
							// Stage number
							GameImage img = SpriteCache.getImage(14);
							
							if (Language.current == 0) {
								
								int x = 0;
								int y = 0;
								
								if (img != null) {
									x = (screenWidth - img.getWidth()) / 2;
									y = (GameGraphics.designHeight - img.getHeight()) / 2;
									
								}
								// Two-digit stage numbers move the label 10 pixels further left
								// and the number further right.
								if (stageIndex + 1 >= 10) {
									x -= 40;
									graphics.drawSprite(img, x, y - 3);
									drawNumber((stageIndex + 1), x + 198, y - 3);
								} else {
									x -= 30;
									graphics.drawSprite(img, x, y - 3);
									drawNumber((stageIndex + 1), x + 148, y - 3);
								}
								
							} else {
							
								int x = 0;
								int y = 0;
								
								if (img != null) {
									
									x = (screenWidth - img.getWidth()) / 2;
									y = (GameGraphics.designHeight - img.getHeight()) / 2;
									
									graphics.drawSprite(img, x, y - 3);
								}
								x = screenWidth / 2 - 40;
								if (stageIndex + 1 < 10) {
									x -= 30;
								} else {
									x -= 6;
								}
								
								drawNumber(stageIndex + 1, x - 22, y - 3);
								
								countdown.draw();
							}
							
						} else {
							if (roundStartStep == 21) {
								GameImage img = SpriteCache.getImage(8);
								if (img != null) {
									graphics.drawSprite(img, (GameGraphics.designWidth - img.getWidth()) / 2, (GameGraphics.designHeight - img.getHeight()) / 2);
								}
							}
							
							countdown.draw();
						}
					} else {
						countdown.draw();
					}
					
				} else if (gamePhase == 5) {
					
					// Before step 1 the screen is plain white; afterwards IntroScreen draws, and
					// its flag 2 raises flag 4.
					if (introStep > 0) {
						IntroScreen.drawIntro(graphics, spriteCache);
						
						if ((IntroScreen.flags & 0x02) != 0) {
							
							if ((IntroScreen.flags & 0x4) == 0)
								IntroScreen.flags |= 0x04;
						}
						
					} else {
						GameGraphics.fillRect(0, 0, GameGraphics.logicalWidth, GameGraphics.logicalHeight, 0xffffff);
					}
					
				} else if (gamePhase == 200) {
					
					// renderFrame itself calls waitFrames in phase 200, so round-end delays also
					// shrink once per drawn frame, on top of the ticks.
					waitFrames();
					drawResultOverlay();
					
				}
				
				// The open menu is drawn over whatever scene was drawn above.
				if (menuOpen) {
					drawScreen();
				}
				
				if (gamePhase != 5)
					countdown.draw();
				
			}
			
			if (GameConstants.keys[8] == 1) {
				System.currentTimeMillis();
			}
			
			// Frame-driven clock. playClock[3] counts to 17 and resets, so playClock[0] advances
			// once per 17 drawn frames. playClock[0] and [1] wrap after 59, and playClock[2] stops
			// at 99.
			// It runs whether or not the game is started.
			fight.playClock[3]++;
			if (fight.playClock[3] > 16) {
				fight.playClock[3] = 0;
				fight.playClock[0]++;
			}
			
			if (fight.playClock[0] > 59) {
				fight.playClock[0] = 0;
				fight.playClock[1]++;
			}
			
			if (fight.playClock[1] > 59) {
				fight.playClock[1] = 0;
				fight.playClock[2]++;
			}
			
			if (fight.playClock[2] > 99) {
				fight.playClock[2] = 99;
			}
			
			// Runs after the scene is drawn but before drawOverlay, so the copy holds the scene
			// without the overlay. From the next frame on, backgroundCopy 2 restores it.
			if (backgroundCopy == 1) {
				GameGraphics.copyMainToBack();
				backgroundCopy = 2;
			}
				
			drawOverlay();
			
			graphics.mp_draw();
			
			frameCounter++;
			
	        // While cycling, once more than 10 seconds have passed since startTime the banner is
	        // hidden with no letterbox when bannerState is 3 or more, or shown with the letterbox
	        // otherwise, and startTime restarts; a visible medium ad holds this back.
	        if ( bannerCycle != 0 ) {
	        	// The letterbox height follows the ad helper's refreshHeight here, replacing the
	        	// 36 set by setBannerCycle.
	        	letterboxHeight = this.adManager.refreshHeight;
				if ( ( ( System.currentTimeMillis() - startTime) / 1000 ) % 60 > 10 ) {
				
					if (!(AdManager.isInitialized() && this.adManager.mediumVisible)) {
						if ( this.adManager.bannerState >= 3 ) {
							this.adManager.hideBanner();
							GameGraphics.updateLetterbox(0);
						} else {
							this.adManager.showBanner();
							GameGraphics.updateLetterbox(letterboxHeight);
						}
						startTime = System.currentTimeMillis();
					}
				}
				
				// Every frame the letterbox is kept only while the helper is initialized, the
				// banner state is nonzero and below 3 and the banner is visible; any other case
				// sets it to 0.
				boolean bannerVisible = false;
				if (AdManager.isInitialized() && this.adManager.bannerState != 0 && this.adManager.bannerVisible)
					bannerVisible = true;

				if (bannerVisible) {
					if (this.adManager.bannerState < 3) {
						GameGraphics.updateLetterbox(letterboxHeight);
					} else {
						this.adManager.hideBanner();
						GameGraphics.updateLetterbox(0);
					}
				} else {
					GameGraphics.updateLetterbox(0);
				}
				
			}
			
		}
		
	}
	
	/**
	 * 1 while the banner cycle runs (setBannerCycle): renderFrame then shows and hides the banner in turn.
	 */
	int bannerCycle;
	
	int letterboxHeight;

    // Switches the banner cycle: 0 stops and hides the banner, anything else starts it and records the start time.
    private void setBannerCycle(int on)
    {

        letterboxHeight = 36;
        if(on == 0)
        {	
            GameGraphics.updateLetterbox(0);
            adManager.hideBanner();
            bannerCycle = 0;
        }
        else {
            bannerCycle = 1;
            startTime = System.currentTimeMillis();
            // letterboxHeight is always 36 here, set above.
            GameGraphics.updateLetterbox(letterboxHeight);
            adManager.showBanner();		
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        // renderFrame draws under this monitor and only while surfaceReady is set, so no frame is drawn
        // into the released surface once this returns. surfaceCreated sets surfaceReady again.
        synchronized (this)
        {
            surfaceReady = false;
        }
    }
}
