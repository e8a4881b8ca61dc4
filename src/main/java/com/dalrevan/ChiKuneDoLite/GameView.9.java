package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.engine.InputEvent;
import com.game.engine.SoundManager;
import com.engine.support.TextureLoader;

/**
 * A SurfaceView whose tick() advances a game-wide state machine by one step per call.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * These static fields are shared by every GameView and outlive any one instance.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static String gameUrl = "http://android.publisher.example/?game_content_id=86010&op=" + GameView.opCode;
    static TextureLoader analyticsTracker = new TextureLoader();
    public static String messageOne = null;
    public static String authToken = null;
    public static String messageThree = null;
    public static String messageFive = null;
    static int tickCounter = 0;
    static boolean paused = false;
    public static boolean musicOn = false;
    public static boolean finished = false;
    static SoundManager sound = new SoundManager();
    static ByteReader inputState = new ByteReader();
    static GameConstants gameConstants = new GameConstants();
    static Renderer renderer = new Renderer();

    public static final int buttonFaceColor = GameGraphics.makeColor(250, 216, 0);
    public static final int buttonFaceColorAlt = GameGraphics.makeColor(250, 216, 0);
    static byte currentSound = 18;
    static int resourceState = 0;
    static int enemyCount2 = 0;

    int delayTicks;
    int leftPortraitX;
    int panelBottom;
    int[] frameOffsets;

    public ProgressDialog progressDialog;

    public int frameSpeed = 1;
    boolean running4 = false;
    int counter = 0;


    public int roundTimer = 150;
    /**
     * Evaluated once, when the object is built, from roundTimer's initial 150: 150 × 12 / 100 =
     * 18. It relies on roundTimer being declared above it, and later changes to roundTimer do not
     * alter it.
     */
    final int buttonHeight = roundTimer * 12 / 100;
    ColorFilter colorFilter = null;

    byte difficulty = 3;

    byte opponentLives = 3;
    int cursorX1 = 0;
    int cursorX2 = 0;
    int cursorY = 0;
    int vi_cursorX = 0;
    int vi_cursorY = 0;

    boolean barVisible = false;

    int animTick = 0;
    int barWidth = 0;
    int barUnit = 0;
    float[] scale = {1.0F, 1.0F};

    int comboLevel = 1;
    int lives = 3;

    Countdown countdown = new Countdown();
    private int comboPhase = 0;

    boolean soundPlaying = false;
    byte[] flags = {1, 0, 0, 3, 1, 2, 0, 0};
    boolean isStarted = false;
    boolean drawShadows = false;

    Viewport camera = new Viewport();
    Viewport poolB = new Viewport();
    LevelState fighters2 = new LevelState();
    int[] pairScratch = new int[2];
    int inputFlags = 0;
    int continues = 0;
    int bonusValues2 = 0;

    boolean needsRedraw2;
    int[] bonusValues;
    int bulletCount;
    boolean fireHeld;
    int gameMode;
    int gameState;
    int ammoCount;
    int stepBP;

    int runFrame;
    final int[] enemyXs;
    int idleTimer;
    float zoomScale;
    int bossHits;
    int bonusIndex;
    int itemIndex;
    int[] cardValues;
    int cursorCX;
    int[] cardIndex;
    int cardSlot;
    final int[] keyMap;
    Sprite animA;
    Sprite animB;
    int fadeTimer;
    boolean frozen;
    int textColor;
    final int[] scaleTable;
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
    Platform callback;

    public final void tick() {
        // frameSpeed 0 or 3 halts the whole tick, including the idle handling below.
        if (this.frameSpeed != 0) {
            if (this.frameSpeed != 3) {
                // idleTimer 10 runs pause then resume and moves to 20. On the next tick, 20 resets
                // gameState and returns to 0. Other values leave it unchanged.
                switch (this.idleTimer) {
                    case 0:
                        break;
                    case 10:
                        this.callback.pause();
                        this.callback.resume();
                        this.idleTimer = 20;
                        break;
                    case 20:
                        setGameState(0);
                        runOnUi();
                        this.idleTimer = 0;
                        break;
                }
                // finished stops the tick only after the idle handling, so idleTimer still
                // advances.
                if (finished) {
                    return;
                }
                // While frozen, fighters and effects update before the phase step, in every phase.
                if (this.frozen) {
                    updateAllFighters();
                    updateEffects();
                }
                int i3;
                int i4;
                // comboPhase selects the top-level phase, and each phase keeps its own step
                // counter (enemyCount2, bulletCount, itemIndex, fadeTimer, scrollStep, runFrame,
                // stepBP). Every branch returns, so at most one step runs per tick.
                switch (this.comboPhase) {
                    case 0:
                        this.comboPhase = 5;
                        isStarted = true;
                        return;
                    case 5:
                        switch (enemyCount2) {
                            case 0:
                                currentSound = 15;
                                IntroScreen.resetIntro();
                                enemyCount2++;
                                return;
                            case 1:
                                sound.playMusic(15, false);
                                (this.callback).activity.runOnUiThread(new MobileAdsInitTask(this.callback));
                                this.callback.refresh();
                                // resourceState is set before the thread starts, so entering this
                                // step again does not start a second ResourceLoadThread.
                                if (resourceState <= 0) {
                                    resourceState = 1;
                                    new ResourceLoadThread(this).start();
                                }
                                this.soundPlaying = false;
                                new ConfigLoadThread(this).start();
                                new SaveLoadThread(this).start();
                                enemyCount2++;
                                return;
                            case 2:
                                // Waits in this step until bit 0 of IntroScreen.flags is set.
                                // MediumLoadThread starts only if Platform.ready is true on that
                                // tick; it is not tried again.
                                if ((IntroScreen.flags & 1) != 0) {
                                    if (Platform.ready) {
                                        new MediumLoadThread(this.callback).start();
                                    }
                                    enemyCount2++;
                                    return;
                                }
                                return;
                            case 3:
                                // Step 3 jumps straight to 40, passing over the key wait and
                                // countdowns of steps 10–30.
                                enemyCount2 = 40;
                                return;
                            case 10:
                                if (isActionPressed()) {
                                    this.countdown.start(8);
                                    enemyCount2 = 20;
                                    return;
                                }
                                return;
                            case 20:
                                if (this.countdown.isExpired()) {
                                    enemyCount2 = 30;
                                    return;
                                }
                                return;
                            case 30:
                                // Falls into step 40 on the same tick. enemyCount2 stays 30 until
                                // isReady(), so countdown 7 is restarted on every tick spent
                                // waiting.
                                this.countdown.start(7);
                                // falls through to the readiness check
                            case 40:
                                if (isReady()) {
                                    this.callback.pause();
                                    setState(1, true);
                                    this.comboPhase = 10;
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 10:
                        if (!this.drawShadows) {
                            resetState();
                            this.comboPhase = 18;
                            return;
                        }
                        return;
                    case 18:
                        // Fighters update only once the round intro has reached step 10.
                        if (this.bulletCount >= 10) {
                            updateAllFighters();
                            updateEffects();
                        }
                        switch (this.bulletCount) {
                            case 0:
                                this.inputFlags = 0;
                                // bonusValues[1] takes values[19] only within 1..99. Any other
                                // value keeps the previous timer.
                                this.bonusValues[0] = 16;
                                if (GameConstants.values[19] > 0 && GameConstants.values[19] < 100) {
                                    this.bonusValues[1] = GameConstants.values[19];
                                }
                                this.fireHeld = false;
                                this.textColor = 0;
                                this.bulletCount = 5;
                                return;
                            case 5:
                                this.countdown.start(18, 1);
                                this.bulletCount = 6;
                                return;
                            case 6:
                                if (this.countdown.isExpired()) {
                                    this.bulletCount = 10;
                                    return;
                                }
                                return;
                            case 10:
                                if (this.gameMode > 0) {
                                    this.bulletCount = 15;
                                    return;
                                }
                                // index & 0xfe is 0 only for frames 0 and 1, so the round starts
                                // only once both fighters show one of them.
                                if ((this.fighters2.player1.sprite.index & 0xfe) == 0) {
                                    if ((this.fighters2.player2.sprite.index & 0xfe) == 0) {
                                        this.bulletCount = 15;
                                        // -65 is ~64; this clears bit 64 in the state and sprite
                                        // flags of both fighters.
                                        this.fighters2.player1.state &= -65;
                                        this.fighters2.player1.sprite.flags &= -65;
                                        this.fighters2.player2.state &= -65;
                                        this.fighters2.player2.sprite.flags &= -65;
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 15:
                                if (this.countdown.isExpired()) {
                                    currentSound = 1;
                                    sound.playMusic(currentSound, true);
                                    this.delayTicks = 30;
                                    this.bulletCount = 16;
                                    return;
                                }
                                return;
                            case 16:
                                if (!countDown()) {
                                    this.bulletCount = 20;
                                    return;
                                }
                                return;
                            case 20:
                                this.delayTicks = 15;
                                this.bulletCount = 21;
                                sound.playSound(17);
                                return;
                            case 21:
                                if (!countDown()) {
                                    this.bulletCount = 80;
                                    return;
                                }
                                return;
                            case 80:
                            case 100:
                                showTitleScreen();
                                this.comboPhase = 20;
                                return;
                            default:
                                return;
                        }
                    case 20:
                        updateAllFighters();
                        updateEffects();
                        // The clock runs only while continues is not 2, both fighters have hp left
                        // and values[19] is not 100, so 100 stops the timer. bonusValues[0] counts
                        // ticks and bonusValues[1] holds timer units.
                        if (this.continues != 2 && this.fighters2.player1.hp > 0 && this.fighters2.player2.hp > 0 && GameConstants.values[19] != 100) {
                            this.bonusValues[0]++;
                            // bonusValues[0] starts at 16 from phase 18, so the first tick already
                            // takes one unit, then one every 17 ticks. A timer of 60 drops below
                            // zero on tick 1 + 60 × 17 = 1021.
                            if (this.bonusValues[0] > 16) {
                                this.bonusValues[0] = 0;
                                this.bonusValues[1]--;
                            }
                            if (this.bonusValues[1] < 0) {
                                this.bonusValues[1] = 0;
                                // A timeout always sets bit 8, so inputFlags is at least 9 from
                                // here on. A draw gives 8 | 4 = 12.
                                this.inputFlags = 8;
                                if (this.fighters2.player1.hp == this.fighters2.player2.hp) {
                                    this.inputFlags |= 4;
                                } else {
                                    if (this.fighters2.player1.hp > this.fighters2.player2.hp) {
                                        this.fighters2.player1.statusFlags |= 1;
                                        this.inputFlags |= 1;
                                    } else if (this.fighters2.player1.hp <= this.fighters2.player2.hp) {
                                        this.fighters2.player1.statusFlags |= 1;
                                        this.inputFlags |= 2;
                                    }
                                    if (this.fighters2.player2.hp > this.fighters2.player1.hp) {
                                        this.fighters2.player2.statusFlags |= 1;
                                        this.inputFlags |= 2;
                                    } else if (this.fighters2.player2.hp <= this.fighters2.player2.hp) {
                                        this.fighters2.player2.statusFlags |= 1;
                                        this.inputFlags |= 1;
                                    }
                                }
                            }
                        }
                        // Any positive inputFlags ends the fight: the camera easing values are
                        // set, music 7 plays and the phase becomes 200.
                        if (this.inputFlags > 0) {
                            this.callback.reset();
                            this.scrollBias = 0;
                            this.scrollFloor = -100;
                            this.scrollCursor = 100;
                            this.scrollDir = 0;
                            this.dampingX = 0.4f;
                            this.dampingY = 0.4f;
                            this.easeC = 0.5f;
                            this.easeD = 0.5f;
                            this.needsRedraw2 = false;
                            this.comboPhase = 200;
                            currentSound = 7;
                            sound.playMusic(currentSound, false);
                            // Only an exact 1, 2 or 4 leads to gameState 6 with a 5-tick delay.
                            // Any other value, including every timeout result from above, clears
                            // gameState and ammoCount.
                            if (this.inputFlags != 1 && this.inputFlags != 2) {
                                if (this.inputFlags == 4) {
                                    this.gameState = 6;
                                    this.delayTicks = 5;
                                    return;
                                }
                                this.gameState = 0;
                                this.ammoCount = 0;
                                return;
                            }
                            this.gameState = 6;
                            this.delayTicks = 5;
                            return;
                        }
                        return;
                    case 30:
                        switch (this.itemIndex) {
                            case 0:
                                if (isReady()) {
                                    this.itemIndex = 5;
                                    this.countdown.start(16, 1);
                                    this.animA.id = (this.animB.id = 13);
                                    // Cards are 1-based and each has two frames; card n starts at
                                    // frame (n-1)*2, so card 3 uses frame 4.
                                    this.animA.index = (this.cardValues[this.cardSlot] - 1) * 2;
                                    renderer.render(this.animA, (Actor) null);
                                    return;
                                }
                                return;
                            case 5:
                                if (this.countdown.isExpired()) {
                                    this.itemIndex = 10;
                                    return;
                                }
                                return;
                            case 6:
                                if (this.countdown.isExpired()) {
                                    this.itemIndex++;
                                    return;
                                }
                                return;
                            case 7:
                                if (this.countdown.isExpired()) {
                                    this.itemIndex = 10;
                                    return;
                                }
                                return;
                            case 10:
                                for (i3 = 0; i3 < 9; i3++) {
                                    if (inputState.isPressed(this.enemyXs[i3])) {
                                        this.cardIndex[this.cardSlot] = i3;
                                        break;
                                    }
                                }
                                if (inputState.isPressed(31)) {
                                    sound.playSound(26);
                                    // Key 31 cycles comboLevel through 0..lives-1; with lives 3 it
                                    // goes 1 → 2 → 0 → 1.
                                    this.comboLevel++;
                                    this.comboLevel %= this.lives;
                                }
                                boolean confirmed = false;
                                if (inputState.isPressed(29)) {
                                    this.zoomScale = 1.0f;
                                    sound.playSound(26);
                                    confirmed = true;
                                }
                                // keyMap turns the key slot chosen above into a card. A positive
                                // value picks that card, 0 clears it, and a negative one asks for
                                // a random card. cardIndex keeps its old slot when no key is
                                // pressed, so its mapping is applied again on every tick.
                                i4 = this.keyMap[this.cardIndex[this.cardSlot]];
                                if (i4 > 0) {
                                    this.cardValues[this.cardSlot] = i4;
                                    this.animA.index = (this.cardValues[this.cardSlot] - 1) * 2;
                                }
                                if (i4 == 0) {
                                    this.cardValues[this.cardSlot] = 0;
                                }
                                if (i4 < 0) {
                                    // Bit 8 of flags[1] widens the random choice from 1..4 to
                                    // 1..8.
                                    if ((this.flags[1] & 8) != 0) {
                                        i4 = randomInt(8) + 1;
                                        // A repeat of the current card moves two steps on within
                                        // 1..8 instead of rolling again: 3 becomes 5 and 8 becomes
                                        // 2. If randomInt(n) returns 0..n-1, the new card always
                                        // differs from the old one.
                                        if (i4 == this.cardValues[this.cardSlot]) {
                                            i4++;
                                            i4 = i4 % 8 + 1;
                                        }
                                        this.cardValues[this.cardSlot] = i4;
                                    } else {
                                        i4 = randomInt(4) + 1;
                                        if (i4 == this.cardValues[this.cardSlot]) {
                                            // The same two-step shift within 1..4: 1→3, 2→4, 3→1,
                                            // 4→2.
                                            i4++;
                                            i4 = i4 % 4 + 1;
                                        }
                                        this.cardValues[this.cardSlot] = i4;
                                    }
                                    this.animA.index = (this.cardValues[this.cardSlot] - 1) * 2;
                                }
                                // A confirm while the card value is 0 is ignored.
                                if (confirmed && this.cardValues[this.cardSlot] > 0) {
                                    // With continues 2, the first confirm only fills slot 0 and
                                    // stays in this step for slot 1. The next confirm copies both
                                    // cards to pairScratch and moves on.
                                    if (this.continues != 2 || this.cardSlot != 0) {
                                        this.pairScratch[0] = this.cardValues[0];
                                        this.pairScratch[1] = this.cardValues[1];
                                        currentSound = 6;
                                        sound.playMusic(currentSound, false);
                                        this.delayTicks = 5;
                                        this.itemIndex = 20;
                                        return;
                                    }
                                    this.cursorCX = 0;
                                    this.bulletCount = 10;
                                    this.cardSlot++;
                                    return;
                                }
                                if (inputState.isPressed(30)) {
                                    sound.playSound(26);
                                    this.bonusIndex = this.cardValues[this.cardSlot] - 1;
                                    this.needsRedraw2 = false;
                                    // The input buffer is emptied first, so the queued event is
                                    // the only pending input when step 50 starts.
                                    InputEvent mle = new InputEvent();
                                    inputState.clear();
                                    inputState.cursor = 0;
                                    inputState.flush();
                                    mle.clear();
                                    mle.key = -2147483648;
                                    mle.action = 31;
                                    mle.x = 115;
                                    mle.y = 80;
                                    mle.duration = 10;
                                    // top measures mle.y from the bottom; with designHeight 240 it
                                    // would be 160.
                                    mle.top = GameGraphics.designHeight - mle.y;
                                    inputState.queue(mle);
                                    this.callback.prepare();
                                    this.bossHits = 0;
                                    this.itemIndex = 50;
                                    return;
                                }
                                return;
                            case 20:
                                if (!countDown()) {
                                    this.callback.resume();
                                    this.delayTicks = 1;
                                    this.countdown.start(17, 1);
                                    this.itemIndex = 21;
                                    return;
                                }
                                return;
                            case 21:
                                // Both the 1-tick delay and countdown 17 must finish before moving
                                // on.
                                if (!countDown() && this.countdown.isExpired()) {
                                    this.itemIndex++;
                                    return;
                                }
                                return;
                            case 22:
                                if (this.countdown.isExpired()) {
                                    this.itemIndex = 30;
                                    return;
                                }
                                return;
                            case 30:
                                if (this.countdown.isExpired()) {
                                    this.itemIndex = 100;
                                    return;
                                }
                                return;
                            case 40:
                                if (inputState.isPressed(29)) {
                                    this.callback.startAnim();
                                    (this.callback).activity.runOnUiThread(new AdShowTask(this.callback));
                                    this.delayTicks = 15;
                                    this.itemIndex = 41;
                                }
                                if (inputState.isPressed(30)) {
                                    buildButtons();
                                    this.itemIndex = 10;
                                    return;
                                }
                                return;
                            case 41:
                                // A positive count cuts the delay to zero, so the check below goes
                                // straight to step 100.
                                if (this.callback.getCount() > 0) {
                                    this.delayTicks = 0;
                                }
                                if (!countDown()) {
                                    if (this.callback.getCount() > 0) {
                                        this.itemIndex = 100;
                                        return;
                                    }
                                    // No count: wait 20 ticks, then rebuild the buttons and return
                                    // to selection.
                                    this.delayTicks = 20;
                                    this.itemIndex = 45;
                                    return;
                                }
                                return;
                            case 45:
                                if (!countDown()) {
                                    buildButtons();
                                    this.itemIndex = 10;
                                    return;
                                }
                                return;
                            case 50:
                                switch (this.bossHits) {
                                    case 0:
                                        this.bossHits = 10;
                                        return;
                                    case 10:
                                        if (inputState.isPressed(31)) {
                                            this.bossHits = 100;
                                        }
                                        return;
                                    case 100:
                                        this.callback.finish();
                                        buildButtons();
                                        this.itemIndex = 10;
                                        return;
                                    default:
                                        return;
                                }
                            case 80:
                                this.countdown.start(17, 1);
                                this.itemIndex = 81;
                                return;
                            case 81:
                                if (this.countdown.isExpired()) {
                                    // Clearing isStarted makes step 100 build a fresh LevelState
                                    // next time.
                                    this.isStarted = false;
                                    setState(1, true);
                                    this.comboPhase = 10;
                                    return;
                                }
                                return;
                            case 100:
                                // The default opponent is 10, or 20 when continues is 2. The
                                // tables below replace it for continues 0 and 1.
                                this.pairScratch[1] = 10;
                                if (this.continues == 2) {
                                    this.pairScratch[1] += 10;
                                }
                                reset(1);
                                this.bonusValues2 = GameConstants.values[15];
                                // A positive values[10] overrides the chosen player card.
                                if (GameConstants.values[10] > 0) {
                                    this.pairScratch[0] = GameConstants.values[10];
                                }
                                if (this.continues == 0) {
                                    // Both lookups are 1-based: pairScratch[0] and bonusValues2
                                    // (from values[15]) must be at least 1 and within the table
                                    // sizes. With continues 2 the opponent stays at 20.
                                    this.pairScratch[1] = GameConstants.table2D[this.pairScratch[0] - 1][this.bonusValues2 - 1];
                                } else if (this.continues == 1) {
                                    this.pairScratch[1] = GameConstants.table1D[this.bonusValues2 - 1];
                                }
                                reset(1);
                                this.gameMode = 0;
                                reset(1);
                                // isStarted keeps progress across stages. It is set below once a
                                // fresh LevelState is built and cleared in step 81, so the next
                                // pass through here starts over.
                                if (!this.isStarted) {
                                    this.fighters2 = new LevelState();
                                    this.fighters2.playerHp = 0;
                                    this.fighters2.score = 0;
                                    this.fighters2.bonusScore = 0;
                                    this.fighters2.stage = 1;
                                    this.fighters2.continuesUsed = 0;
                                    this.fighters2.playTime = 0;
                                    this.fighters2.clearCount = 0;
                                    // -1 marks each last* field as not yet set.
                                    this.fighters2.lastCharacter = -1;
                                    this.fighters2.lastStage = -1;
                                    this.fighters2.lastOpponent = -1;
                                    this.fighters2.lastResult = -1;
                                    this.fighters2.lastMode = -1;
                                    for (i3 = 0; i3 < 4; i3++) {
                                        this.fighters2.items[i3] = 0;
                                    }
                                    for (i3 = 0; i3 < 99; i3++) {
                                        for (i4 = 0; i4 < 3; i4++) {
                                            this.fighters2.records[i3][i4] = 0;
                                        }
                                    }
                                    this.fighters2.recordCount = 0;
                                    System.out.println("gData.Debug[24]:" + (int) GameConstants.values[24]);
                                    if (GameConstants.values[24] != 0 || (IntroScreen.flags & 2) != 0) {
                                        GameView.paused = true;
                                    }
                                    clearSprites();
                                    loadMapData();
                                    reset();
                                    this.isStarted = true;
                                }
                                resetLevel(0);
                                this.counter = 0;
                                beginTransition();
                                return;
                            default:
                                return;
                        }
                    case 40:
                        switch (this.fadeTimer) {
                            case 0:
                                this.fadeTimer = 5;
                                return;
                            case 5:
                                this.fadeTimer = 6;
                                return;
                            case 6:
                                // Plays whatever currentSound the previous phase left, e.g. 15
                                // after step 81 of phase 1000.
                                sound.playMusic(currentSound, false);
                                this.countdown.start(16, 1);
                                this.fadeTimer = 10;
                                this.leftPortraitX = -60;
                                this.panelBottom = GameGraphics.designWidth + 60;
                                return;
                            case 10:
                                if (this.countdown.isExpired()) {
                                    this.fadeTimer = 20;
                                    this.animA.id = (this.animB.id = 13);
                                    // The left portrait uses the odd frame of its card and the
                                    // right one the even frame: cards 2 and 5 give frames 3 and 8.
                                    this.animA.index = (this.pairScratch[0] - 1) * 2 + 1;
                                    this.animB.index = (this.pairScratch[1] - 1) * 2;
                                    return;
                                }
                                return;
                            case 20:
                                // Both sides move 20 per tick and stop 72 from their edge. The
                                // left goes -60, -40 … 60, then 80 is clamped to 72 on the 7th
                                // tick. The right goes from designWidth+60 to designWidth-80 and
                                // is clamped to designWidth-72 on the same tick, so the check
                                // below passes then.
                                this.leftPortraitX += 20;
                                this.panelBottom -= 20;
                                if (this.leftPortraitX >= 72)
                                    this.leftPortraitX = 72;
                                if (this.panelBottom <= GameGraphics.designWidth - 72)
                                    this.panelBottom = GameGraphics.designWidth - 72;
                                if (this.leftPortraitX == 72 && this.panelBottom == GameGraphics.designWidth - 72) {
                                    this.fadeTimer = 25;
                                    return;
                                }
                                return;
                            case 25:
                                this.fadeTimer = 26;
                                return;
                            case 26:
                                this.fadeTimer = 27;
                                return;
                            case 27:
                                this.delayTicks = 40;
                                this.fadeTimer = 30;
                                return;
                            case 30:
                                if (!countDown()) {
                                    this.countdown.start(19, 1);
                                    this.fadeTimer = 40;
                                    return;
                                }
                                return;
                            case 40:
                                if (this.countdown.isExpired()) {
                                    this.fadeTimer = 100;
                                    return;
                                }
                                return;
                            case 100:
                                resetState();
                                this.comboPhase = 18;
                                return;
                            default:
                                return;
                        }
                    case 200:
                        if (updateState()) {
                            // Losses are checked before wins. With continues 0 the opponent needs
                            // two round wins; otherwise a single one goes to resetStage.
                            if (this.continues == 0) {
                                if (this.fighters2.player2.hits >= 2) {
                                    resetRound();
                                    return;
                                }
                            } else if (this.fighters2.player2.hits > 0) {
                                resetStage();
                                return;
                            }
                            // Round results are copied here, before resetLevel or resetState run
                            // in either branch below.
                            this.fighters2.playerHp = this.fighters2.player1.hp;
                            this.fighters2.energy[0] = this.fighters2.player1.energy;
                            this.fighters2.energy[1] = this.fighters2.player2.energy;
                            this.fighters2.hits[0] = this.fighters2.player1.hits;
                            this.fighters2.hits[1] = this.fighters2.player2.hits;
                            this.fighters2.blocks[0] = this.fighters2.player1.blocks;
                            this.fighters2.blocks[1] = this.fighters2.player2.blocks;
                            // One win is enough only when continues is 1; continues 0 and 2 both
                            // need two.
                            int requiredWins = 2;
                            if (this.continues == 1) {
                                requiredWins = 1;
                            }
                            if (this.fighters2.player1.hits >= requiredWins) {
                                if (this.continues == 0) {
                                    // bonusValues2 is the 1-based position of the current
                                    // opponent, so reading index bonusValues2 without -1 looks at
                                    // the next entry. A negative entry ends the ladder and opens
                                    // the stage dialog instead of advancing.
                                    if (GameConstants.table2D[this.pairScratch[0] - 1][this.bonusValues2] < 0) {
                                        initStageDialog();
                                        return;
                                    }
                                } else if (GameConstants.table1D[this.bonusValues2] < 0) {
                                    initStageDialog();
                                    return;
                                }
                                // The advance to position 4 reads entry 3. refresh runs on every
                                // fourth advance (positions 4, 8, …).
                                this.bonusValues2++;
                                if (this.bonusValues2 % 4 == 0) {
                                    this.callback.refresh();
                                }
                                if (this.continues == 0) {
                                    this.pairScratch[1] = GameConstants.table2D[this.pairScratch[0] - 1][this.bonusValues2 - 1];
                                } else {
                                    this.pairScratch[1] = GameConstants.table1D[this.bonusValues2 - 1];
                                }
                                if (this.continues == 0) {
                                    this.gameMode = 0;
                                } else {
                                    this.gameMode++;
                                }
                                resetLevel(0);
                                beginTransition();
                                this.needsRedraw2 = false;
                                advanceFrame();
                                return;
                            }
                            // Not enough wins yet. gameMode > 0 makes step 10 of phase 18 skip the
                            // wait for idle frames.
                            this.gameMode++;
                            resetLevel(1);
                            resetState();
                            this.comboPhase = 18;
                            return;
                        }
                        return;
                    case 400:
                        updateIntro();
                        return;
                    case 500:
                        switch (this.scrollStep) {
                            case 0:
                                this.scrollStep = 10;
                                this.delayTicks = 15;
                                return;
                            case 10:
                                countDown();
                                return;
                            default:
                                return;
                        }
                    case 700:
                        if (updateMenu()) {
                            setState(1, true);
                            this.comboPhase = 10;
                            return;
                        }
                        return;
                    case 800:
                        switch (this.runFrame) {
                            case 0:
                                this.runFrame = 10;
                                this.delayTicks = 32;
                                return;
                            case 10:
                                if (!countDown()) {
                                    this.runFrame = 100;
                                }
                                return;
                            case 100:
                                setState(1, true);
                                this.comboPhase = 10;
                                return;
                            default:
                                return;
                        }
                    case 1000:
                        switch (this.stepBP) {
                            case 0:
                                this.stepBP = 20;
                                this.countdown.start(12);
                                this.callback.pause();
                                return;
                            case 20:
                                if (this.countdown.isExpired()) {
                                    currentSound = 9;
                                    sound.playMusic(currentSound, false);
                                    this.delayTicks = 40;
                                    this.stepBP = 80;
                                    return;
                                }
                                return;
                            case 80:
                                if (!countDown()) {
                                    this.callback.resume();
                                    this.callback.pause();
                                    this.stepBP = 81;
                                    this.countdown.start(17, 1);
                                    return;
                                }
                                return;
                            case 81:
                                if (this.countdown.isExpired()) {
                                    if (this.continues == 0) {
                                        this.countdown.start(16, 1);
                                        this.stepBP = 100;
                                    } else {
                                        this.stepBP = 100;
                                        // Saves player1 energy and sets currentSound 15, which
                                        // step 6 of phase 40 plays.
                                        this.fighters2.savedEnergy = this.fighters2.player1.energy;
                                        sound.stopMusic();
                                        currentSound = 15;
                                    }
                                    return;
                                }
                                return;
                            case 100:
                                // Returning stepBP to 0 makes the next entry into phase 1000 start
                                // from its first step.
                                this.stepBP = 0;
                                setState(1, true);
                                this.comboPhase = 10;
                                return;
                            default:
                                return;
                        }
                    case 2000:
                        updateRoundState();
                        return;
                    case 3000:
                    default:
                        return;
                    case 9999:
                        updateStep();
                        return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Returns true and uses up one tick while delayTicks is positive, and false once it is 0, so
     * callers wait with !countDown(). delayTicks = 30 gives 30 true results, and the state moves
     * on the 31st tick. A value of 0 or less moves on at once.
     */
    private boolean countDown() {
        if (this.delayTicks > 0) {
            this.delayTicks--;
            return true;
        }
        return false;
    }

    // number of decimal digits
    private static int digitCount(int s) {
        // 0 counts as one digit and 12345 as five. The sign is not counted, so -45 gives 2.
        int s_const = 1;
        while (true) {
            s /= 10;
            if (s == 0) {
                return s_const;
            }
            s_const++;
        }
    }

    private void drawNumber(int offsetX, int s) {
        int s_const = digitCount(s);
        if (this.numberTable == null)    // initialize the font
        {
            this.numberTable = new int[3][12];
            for (int i_scale = 0; i_scale < 3; i_scale++) {
                // numberTable[scale][d] = d × glyph width at that scale, so row 0 holds the width
                // of a d-digit number.
                int fontwidth = this.scaleTable[i_scale];
                for (int i_s = 0; i_s <= 9; i_s++) {
                    this.numberTable[i_scale][i_s] = i_s * fontwidth;
                }
            }
        }
        if (s_const < 0) s_const = 0;
        if (s_const > 10) s_const = 9;
        if ((this.numberTable != null)) {
            // Shifts the number left from x 160 by its width at scale 0. With a glyph width of 8,
            // 345 starts at 136.
            drawNumber(160 - this.numberTable[0][s_const], offsetX, s, 0, 6);
        }
    }

    /**
     * b == 1 also resets both viewports. Images, sprites and number tables are cleared for any
     * value.
     */
    private void reset(int b) {
        if (b == 1) {
            this.camera.reset();
            this.poolB.reset();
        }

        ImageBank.clearImages();
        ImageBank.clearSprites();
        clearNumberTables();
    }

    private void clearNumberTables() {
        // Null makes drawNumber rebuild the table on its next call. System.gc only requests a
        // collection.
        this.numberTable = null;
        this.frameOffsets = null;
        System.gc();
    }
}
