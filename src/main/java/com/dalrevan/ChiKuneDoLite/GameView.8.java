package com.dalrevan.ChiKuneDoLite;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.game.engine.TouchRegion;
import com.game.engine.Vibrator;
import com.game.engine.loader.TextureLoader;

/**
 * Screen size, input, sound, drawing and the dialog scene are static, so every GameView instance
 * shares them. update() drives countdown2 for menus while drawShadows is set, and comboPhase
 * otherwise.
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
    public static int screenWidth;
    public static int screenHeight;
    static Vibrator adHelper = new Vibrator();
    static TextureLoader analyticsTracker = new TextureLoader();
    public static String authToken = null;
    public static String messageThree = null;
    public static boolean musicOn = false;
    public static boolean finished = false;
    static SoundManager sound = new SoundManager();
    static ByteReader inputState = new ByteReader();
    static GameGraphics painter = new GameGraphics();
    static DialogScene effectManager = new DialogScene();
    static byte currentSound = 18;
    int pendingFlag;
    public int gameSpeed = 1;
    int frameCount = 0;
    public int baseSize = 150;
    /**
     * Computed once at construction from the field above (150 * 12 / 100 = 18). It does not follow
     * later changes to baseSize, and it relies on baseSize being declared first.
     */
    final int marginSize = baseSize * 12 / 100;
    private Handler uiHandler = new UiHandler(this);
    byte stockCount = 3;
    int cursorX2 = 0;
    int scrollX = 0;
    int scrollY = 0;
    int fadeLevel = 0;
    int comboCount = 0;
    boolean barVisible = false;
    int barColor = 0;
    float[] scale = {1.0F, 1.0F};
    int comboLevel = 1;
    MessageBox countdown = new MessageBox();
    private int comboPhase = 0;
    boolean menuConfirmed = false;
    byte[] flags = {1, 0, 0, 3, 1, 2, 0, 0};
    boolean isStarted = false;
    boolean animating = true;
    boolean drawShadows = false;
    SpriteState fighters2 = new SpriteState();
    /**
     * pairScratch[0] is a 1-based row index into spriteTable (row pairScratch[0] - 1), so it must
     * be at least 1 during play.
     */
    int[] pairScratch = new int[2];
    int continues = 0;
    boolean needsRedraw;
    int comboLength;
    int menuState;
    boolean gameOver;
    int countdown2;
    int cursorSlot;
    int cursorIndex;
    int dropStage;
    final int[] menuButtonIds;
    float zoomScale;
    int bossState;
    int dragDeltaX;
    int pendingStep;
    boolean frozen;
    int p1Command;
    int textColor;
    int textFlags;
    /**
     * Must have exactly three entries. The shift loop, the reset loops and the write to index 2
     * all assume that length.
     */
    int[] textRgb;
    final int[][][] spriteTable;
    int spriteIndex;
    int initStage;
    AdManager callback;

    // Per-frame update: menu screens while drawShadows is set, in-game input otherwise.
    public final void update() {
        if (this.drawShadows) {
            if (this.countdown2 == 0) {
                if (GameView.inputState.isAnyTouched()) {
                    this.countdown2 = 20;
                }
            }
            else if (this.countdown2 != 60 && this.countdown2 != 80 && this.countdown2 != 90 && this.countdown2 != 95 && this.countdown2 != 100 && this.countdown2 != 75 && this.countdown2 != 40) {
                // Reached only when countdown2 is nonzero and not 40, 60, 75, 80, 90, 95 or 100.
                // Those states skip the touch handling here and run only the switch below.
                if (this.countdown2 == 50) {
                    if (GameView.inputState.isTapped(7)) {
                        --this.cursorSlot;
                        // cursorSlot is clamped to 0..8. The click sound plays even when the clamp
                        // holds the slot at an edge.
                        if (this.cursorSlot < 0) {
                            this.cursorSlot = 0;
                        }
                        GameView.sound.playSound(27);
                    }
                    if (GameView.inputState.isTapped(8)) {
                        ++this.cursorSlot;
                        if (this.cursorSlot > 8) {
                            this.cursorSlot = 8;
                        }
                        GameView.sound.playSound(27);
                    }
                    if (GameView.inputState.isTapped(10)) {
                        this.callback.refreshBanner();
                        GameView.sound.playSound(26);
                        // Returning to state 20 resets cursorIndex, dropStage and zoomScale, so no
                        // confirm animation carries over.
                        this.countdown2 = 20;
                        this.setupTouchButtons();
                        this.dropStage = 0;
                        this.cursorIndex = 0;
                        this.zoomScale = 1.0f;
                    }
                }
                else if (this.countdown2 == 20) {
                    if (this.gameOver) {
                        for (int i = 0; i < 4; ++i) {
                            if (GameView.inputState.isPressed(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.dropStage = this.cursorIndex;
                                this.zoomScale = 1.05f;
                            }
                            // A release plays the sound and stops the scan, so later buttons are
                            // not checked that frame. menuButtonIds needs at least four entries.
                            if (GameView.inputState.isReleased(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.zoomScale = 1.05f;
                                GameView.sound.playSound(26);
                                break;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < 4; ++i) {
                            if (GameView.inputState.isPressed(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.dropStage = this.cursorIndex;
                                this.zoomScale = 1.05f;
                            }
                            if (GameView.inputState.isReleased(this.menuButtonIds[i])) {
                                this.cursorIndex = i;
                                this.zoomScale = 1.05f;
                                GameView.sound.playSound(26);
                                break;
                            }
                        }
                    }
                    boolean selected = false;
                    // After a press sets 1.05, the zoom grows by 0.05 per frame and confirms on
                    // reaching 1.2. That takes three frames, or four if float rounding leaves the
                    // sum just under 1.2f. The clamp keeps the final value at exactly 1.2.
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
                            // cursorIndex only takes values 0..3 in this method, and the table
                            // maps each of those to itself. Results other than 0..3 match no case
                            // and do nothing.
                            switch (new int[] { 0, 1, 2, 3, 4, 5, 7, 6, 0 }[this.cursorIndex]) {
                                case 0: {
                                    this.setRunning(1);
                                    this.countdown2 = 80;
                                    this.continues = 0;
                                    // If button 7 is still pressed when the confirm zoom finishes,
                                    // this alternate start replaces the countdown path.
                                    // pairScratch[0] = 4 selects spriteTable[3] in the combo
                                    // matcher, so spriteTable needs at least four rows.
                                    if (GameView.inputState.isPressed(7)) {
                                        this.pairScratch[0] = 4;
                                        this.gameOver = false;
                                        this.flags[1] = 0;
                                        this.continues = 0;
                                        this.fighters2 = new SpriteState();
                                        this.fighters2.leftSprite = new Hitbox();
                                        this.fighters2.leftSprite.energy = 2000;
                                        this.menuState = 0;
                                        this.countdown.timer = 10;
                                        this.comboPhase = 700;
                                        this.isStarted = true;
                                        this.setState(8, false);
                                    }
                                    break;
                                }
                                case 1: {
                                    this.countdown2 = 80;
                                    this.continues = 1;
                                    break;
                                }
                                case 2: {
                                    this.setRunning(1);
                                    this.updateLayout();
                                    this.countdown2 = 75;
                                    break;
                                }
                                case 3: {
                                    this.setRunning(1);
                                    this.bossState = 0;
                                    this.zoomScale = 1.0f;
                                    this.needsRedraw = false;
                                    final TouchRegion touchRegion = new TouchRegion();
                                    // Every screen in this method calls clearRegions, sets pending
                                    // to 0 and calls resetInput before adding its own regions.
                                    // Keep that sequence when adding a new screen.
                                    GameView.inputState.clearRegions();
                                    GameView.inputState.pending = 0;
                                    GameView.inputState.resetInput();
                                    touchRegion.clear();
                                    touchRegion.flags = -2146435072;
                                    touchRegion.id = 7;
                                    // Region 7 spans x 91..192 (9 + 82, width 82 + 19). Region 8
                                    // mirrors it at designWidth - 91. Both sit 2 pixels above
                                    // designHeight (47 - 45).
                                    touchRegion.x = 9 + 82;
                                    touchRegion.y = GameGraphics.designHeight - 47;
                                    touchRegion.width = 82 + 19;
                                    touchRegion.height = 45;
                                    GameView.inputState.addRegion(touchRegion);
                                    touchRegion.flags = -2146435072;
                                    touchRegion.id = 8;
                                    touchRegion.x = GameGraphics.designWidth - 91;
                                    touchRegion.y = GameGraphics.designHeight - 47;
                                    touchRegion.width = 82 + 19;
                                    touchRegion.height = 45;
                                    GameView.inputState.addRegion(touchRegion);
                                    this.countdown2 = 90;
                                    break;
                                }
                            }
                        }
                        else if (this.cursorIndex == 0) {
                            this.callback.hideBanner();
                            this.initStage = 0;
                            this.setState(8, false);
                            if (this.comboPhase == 30) {
                                this.buildButtons();
                                this.pendingStep = 10;
                            }
                            else {
                                this.showTitleScreen();
                            }
                        }
                        else if (this.cursorIndex == 1) {
                            this.callback.hideBanner();
                            this.setRunning(1);
                            this.countdown2 = 50;
                            this.cursorSlot = 0;
                            this.needsRedraw = false;
                            final TouchRegion touchRegion2 = new TouchRegion();
                            GameView.inputState.clearRegions();
                            GameView.inputState.pending = 0;
                            GameView.inputState.resetInput();
                            touchRegion2.clear();
                            touchRegion2.flags = -2146435072;
                            touchRegion2.id = 7;
                            // These three buttons sit 5 pixels in from the right edge of the view,
                            // using viewWidth/viewHeight rather than the design size.
                            touchRegion2.x = GameGraphics.viewWidth - 55;
                            touchRegion2.y = 52;
                            touchRegion2.width = 50;
                            touchRegion2.height = 42;
                            GameView.inputState.addRegion(touchRegion2);
                            touchRegion2.flags = -2146435072;
                            touchRegion2.id = 8;
                            touchRegion2.x = GameGraphics.viewWidth - 55;
                            touchRegion2.y = 196;
                            touchRegion2.width = 50;
                            touchRegion2.height = 42;
                            GameView.inputState.addRegion(touchRegion2);
                            touchRegion2.flags = -2146435072;
                            touchRegion2.id = 10;
                            touchRegion2.x = GameGraphics.viewWidth - 55;
                            touchRegion2.y = GameGraphics.viewHeight - 44;
                            touchRegion2.width = 50;
                            touchRegion2.height = 45;
                            GameView.inputState.addRegion(touchRegion2);
                        }
                        else if (this.cursorIndex == 2) {
                            this.callback.hideBanner();
                            this.setRunning(1);
                            this.updateLayout();
                            this.countdown2 = 75;
                        }
                        else if (this.cursorIndex == 3) {
                            this.callback.hideBanner();
                            this.setRunning(0);
                            this.callback.showFullScreen();
                            this.initStage = 0;
                            this.countdown2 = 83;
                        }
                        else if (this.cursorIndex == 5) {
                            this.callback.hideBanner();
                            this.setRunning(0);
                            this.callback.showFullScreen();
                            this.countdown2 = 83;
                        }
                    }
                }
            }
            // This switch runs on the same frame as the menu code above. A state chosen this frame
            // therefore takes its first step immediately; for example, choosing 80 starts the
            // countdown and moves to 81 before the frame ends.
            switch (this.countdown2) {
                case 60: {
                    return;
                }
                case 61: {
                    this.isStarted = false;
                    this.countdown2 = 85;
                    return;
                }
                case 75: {
                    boolean done = false;
                    switch (this.comboCount) {
                        case 0: {
                            if (GameView.isFinished()) {
                                this.comboCount = 10;
                                this.needsRedraw = false;
                                final TouchRegion touchRegion3 = new TouchRegion();
                                GameView.inputState.clearRegions();
                                GameView.inputState.pending = 0;
                                GameView.inputState.resetInput();
                                touchRegion3.clear();
                                touchRegion3.flags = Integer.MIN_VALUE;
                                touchRegion3.id = 9;
                                // Regions 9 and 10 sit at x 204 and 289 (6 + 192 - 76 + 82 = 204),
                                // the same columns as level buttons 29 and 30 below. Buttons 11
                                // and 12 sit at x 66 and 419.
                                touchRegion3.x = 6 + 192 - 76 + 82;
                                touchRegion3.y = 79;
                                touchRegion3.width = 76 + 4;
                                touchRegion3.height = 24 + 6;
                                GameView.inputState.addRegion(touchRegion3);
                                touchRegion3.flags = Integer.MIN_VALUE;
                                touchRegion3.id = 10;
                                touchRegion3.x = 289;
                                touchRegion3.y = 79;
                                touchRegion3.width = 76 + 4;
                                touchRegion3.height = 24 + 6;
                                GameView.inputState.addRegion(touchRegion3);
                                touchRegion3.flags = Integer.MIN_VALUE;
                                touchRegion3.id = 13;
                                touchRegion3.x = 6 + 192 - 76 + 82;
                                touchRegion3.y = 192;
                                touchRegion3.width = 76 + 4;
                                touchRegion3.height = 24 + 6;
                                GameView.inputState.addRegion(touchRegion3);
                                touchRegion3.flags = Integer.MIN_VALUE;
                                touchRegion3.id = 14;
                                touchRegion3.x = 289;
                                touchRegion3.y = 192;
                                touchRegion3.width = 76 + 4;
                                touchRegion3.height = 24 + 6;
                                GameView.inputState.addRegion(touchRegion3);
                                touchRegion3.flags = -2146435072;
                                touchRegion3.id = 11;
                                touchRegion3.x = 53 - 14 + 25 + 2;
                                touchRegion3.y = 290;
                                touchRegion3.width = 47 + 3;
                                touchRegion3.height = 30;
                                GameView.inputState.addRegion(touchRegion3);
                                touchRegion3.flags = -2146435072;
                                touchRegion3.id = 12;
                                touchRegion3.x = 406 - 14 + 25 + 2;
                                touchRegion3.y = 290;
                                touchRegion3.width = 47 + 3;
                                touchRegion3.height = 30;
                                GameView.inputState.addRegion(touchRegion3);
                                for (int j = 0; j < 3; ++j) {
                                    touchRegion3.flags = Integer.MIN_VALUE;
                                    touchRegion3.id = 29 + j;
                                    // Buttons 29..31 are placed 85 apart at x 204, 289 and 374.
                                    // They set comboLevel to 0..2, which is read only while
                                    // gameOver is set.
                                    touchRegion3.x = j * 85 + 204;
                                    touchRegion3.y = 137;
                                    touchRegion3.width = 76 + 4;
                                    touchRegion3.height = 24 + 6;
                                    GameView.inputState.addRegion(touchRegion3);
                                }
                                GameView.sound.playMusic(GameView.currentSound, true);
                            }
                            break;
                        }
                        case 90: {
                            // From 1.0, scale[0] goes 1.2, 1.4, 1.6, so this leaves on the third
                            // frame.
                            if ((this.scale[0] += 0.2f) > 1.5) {
                                this.comboCount = 100;
                                this.reset(0);
                                // imagePages must have at least six entries. Every pakPages entry
                                // is dropped after reset(0).
                                for (int k = 0; k < 6; ++k) {
                                    ImageBank.imagePages[k] = null;
                                }
                                for (int l = 0; l < ImageBank.pakPages.length; ++l) {
                                    ImageBank.pakPages[l] = null;
                                }
                            }
                            break;
                        }
                        case 95: {
                            this.scale[1] += 0.2f;
                            if (this.scale[1] > 1.5f) {
                                this.comboCount = 100;
                            }
                            break;
                        }
                        case 80: {
                            this.comboCount = 95;
                            // animating is overwritten with barVisible, and music is stopped or
                            // enabled to match.
                            if (!(this.animating = this.barVisible)) {
                                GameView.sound.stopMusic();
                                GameView.sound.setMusicEnabled(false);
                            }
                            else {
                                GameView.sound.setMusicEnabled(true);
                            }
                            GameView.adHelper.setMode(this.barColor);
                            break;
                        }
                        // Every path in this case ends in break, so case 100 below runs only when
                        // comboCount is 100.
                        case 10: {
                            // Tap 11 keeps the current settings and leaves through the
                            // 0.2-per-frame zoom in case 90. Tap 12 goes through case 80, which
                            // resets animating from barVisible and the adHelper mode from
                            // barColor.
                            if (GameView.inputState.isTapped(11)) {
                                this.startUpdateThread();
                                this.comboCount = 90;
                                GameView.sound.playSound(26);
                                if (Vibrator.mode == 0) {
                                    GameView.painter.setHighQuality(true);
                                    break;
                                }
                                GameView.painter.setHighQuality(false);
                                break;
                            }
                            else if (GameView.inputState.isTapped(12)) {
                                this.comboCount = 80;
                                GameView.sound.playSound(27);
                                break;
                            }
                            else {
                                if (this.gameOver) {
                                    for (int n = 0; n < 3; ++n) {
                                        if (GameView.inputState.isTapped(29 + n)) {
                                            this.comboLevel = n;
                                        }
                                    }
                                }
                                if (GameView.inputState.isTapped(13)) {
                                    GameView.sound.playSound(30);
                                    GameView.adHelper.setMode(1);
                                }
                                if (GameView.inputState.isTapped(14)) {
                                    GameView.sound.playSound(30);
                                    GameView.adHelper.setMode(0);
                                }
                                if (!GameView.inputState.isTapped(9) && !GameView.inputState.isTapped(10)) {
                                    break;
                                }
                                if (GameView.inputState.isTapped(9)) {
                                    this.animating = true;
                                }
                                if (GameView.inputState.isTapped(10)) {
                                    this.animating = false;
                                }
                                if (!this.animating) {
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
                            this.callback.hideBanner();
                            GameView.sound.playMusic(GameView.currentSound, true);
                            done = true;
                            break;
                        }
                    }
                    // In the game-over flow, finishing the options screen goes to setState(1,
                    // true). Otherwise it returns to menu state 20 with fresh buttons.
                    if (done) {
                        if (this.gameOver) {
                            this.setState(1, true);
                            this.comboPhase = 10;
                            return;
                        }
                        this.callback.refreshBanner();
                        this.countdown2 = 20;
                        this.zoomScale = 1.0f;
                        this.setupTouchButtons();
                        return;
                    }
                    break;
                }
                case 80: {
                    // The countdown is started in one state and waited on in the next, so start
                    // runs only once. State 83 follows the same pattern.
                    this.countdown.start(17, 1);
                    this.countdown2 = 81;
                    return;
                }
                case 81: {
                    if (this.countdown.isDone() && GameView.isFinished()) {
                        // continues is taken from keys[11] minus one only when keys[11] is
                        // positive; otherwise it keeps the value set by the menu (0 or 1). For
                        // example, keys[11] = 3 gives continues 2 and comboLength 100, while
                        // keys[11] = 1 gives continues 0 and comboLength 0.
                        if (GameConstants.keys[11] > 0) {
                            this.continues = GameConstants.keys[11] - 1;
                        }
                        this.comboLength = 0;
                        this.comboPhase = 400;
                        if (this.continues > 0) {
                            this.comboLength = 100;
                        }
                        this.showResultScreen();
                        this.isStarted = true;
                        this.setState(8, false);
                        return;
                    }
                    break;
                }
                case 83: {
                    this.countdown.start(17, 1);
                    this.countdown2 = 84;
                    return;
                }
                case 84: {
                    if (this.countdown.isDone()) {
                        this.isStarted = false;
                        this.setState(1, true);
                        this.comboPhase = 10;
                        return;
                    }
                    break;
                }
                case 85: {
                    if (this.countdown.isDone()) {
                        this.countdown2 = 86;
                        // pendingFlag is set just before each state that polls waitFrames(): 5
                        // here, and 3 and 30 in state 90.
                        this.pendingFlag = 5;
                        return;
                    }
                    break;
                }
                case 86: {
                    if (!this.waitFrames()) {
                        this.comboPhase = 3000;
                        this.setState(8, false);
                        return;
                    }
                    break;
                }
                case 90: {
                    boolean leave = false;
                    switch (this.bossState) {
                        case 0: {
                            this.pendingFlag = 3;
                            this.bossState = 10;
                            break;
                        }
                        case 10: {
                            // waitFrames() is called on every frame in this sub-state.
                            // isFinished() runs only when waitFrames() returns true, and
                            // isTapped(8) only when the left side holds. Reordering these changes
                            // which calls run.
                            if ((!this.waitFrames() || !GameView.isFinished()) && GameView.inputState.isTapped(8)) {
                                this.bossState = 11;
                                this.dragDeltaX = 1;
                                this.zoomScale = 1.0f;
                                GameView.sound.playSound(26);
                            }
                            break;
                        }
                        case 11: {
                            this.zoomScale += 0.05f;
                            if (this.zoomScale >= 1.2f) {
                                this.zoomScale = 1.0f;
                                if (this.dragDeltaX == 1) {
                                    this.bossState = 100;
                                }
                                else {
                                    this.bossState = 20;
                                    this.pendingFlag = 30;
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
                case 100: {
                    boolean saved = false;
                    // Advances one step per frame: 0 posts messages 8 and 11 around flushCache,
                    // and 10 posts 12 only when TextureLoader.getMode() is 1. At 100, setState(8,
                    // false) is called on each frame that reaches this state.
                    switch (this.cursorX2) {
                        case 0: {
                            this.uiHandler.sendEmptyMessage(8);
                            GameView.analyticsTracker.flushCache();
                            this.uiHandler.sendEmptyMessage(11);
                            this.cursorX2 = 10;
                            break;
                        }
                        case 10: {
                            if (TextureLoader.getMode() == 1) {
                                this.uiHandler.sendEmptyMessage(12);
                            }
                            this.cursorX2 = 100;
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
        // In-game updates stop entirely while finished or frozen is set, or while comboPhase is 0,
        // 300 or 2000.
        if (GameView.finished || this.frozen) {
            return;
        }
        if (this.comboPhase == 0) {
            return;
        }
        if (this.comboPhase == 20) {
            // Leaving takes two frames. The tap sets spriteIndex to 20 and returns, and the next
            // update resets it and calls setState.
            if (this.spriteIndex == 20) {
                this.spriteIndex = 0;
                this.setState(1, false);
                return;
            }
            if (GameView.inputState.isTapped(1) || GameView.inputState.isTapped(17)) {
                this.initStage = 1;
                GameView.sound.playSound(26);
                this.spriteIndex = 20;
                return;
            }
            Hitbox leftSprite = this.fighters2.leftSprite;
            // This return comes before p1Command is reset, so p1Command keeps the previous frame's
            // value while either flag is set.
            if ((leftSprite.stateFlags & 0x10000) != 0x0 || (leftSprite.extraFlags & 0x1) != 0x0) {
                return;
            }
            this.p1Command = 0;
            // Commands 1 and 2 depend on rightSprite.side, not on the screen direction. The same
            // button yields 1 or 2 depending on which side the opponent is on.
            if (GameView.inputState.isPressed(21) || GameView.inputState.isPressed(11)) {
                if (this.fighters2.rightSprite.side == 1) {
                    this.p1Command = 1;
                }
                else {
                    this.p1Command = 2;
                }
            }
            else if (GameView.inputState.isPressed(22) || GameView.inputState.isPressed(13)) {
                if (this.fighters2.rightSprite.side == 0) {
                    this.p1Command = 1;
                }
                else {
                    this.p1Command = 2;
                }
            }
            // Later checks overwrite earlier ones, so only one command survives per frame.
            // Precedence is 64 over 32 over 16 over 4/8 over 1/2.
            if (GameView.inputState.isPressed(19) || GameView.inputState.isPressed(9)) {
                this.p1Command = 4;
            }
            else if (GameView.inputState.isPressed(20) || GameView.inputState.isPressed(15)) {
                this.p1Command = 8;
            }
            if (GameView.inputState.isPressed(18)) {
                this.p1Command = 16;
            }
            if (GameView.inputState.isPressed(7)) {
                this.p1Command = 32;
            }
            if (GameView.inputState.isPressed(14)) {
                this.p1Command = 64;
            }
            // The command has been computed, but it is neither buffered nor acted on while either
            // of these flags is set.
            if ((leftSprite.stateFlags & 0x800000) != 0x0 || (leftSprite.stateFlags & 0x8000000) != 0x0) {
                return;
            }
            int matchedCombo = -1;
            if ((leftSprite.stateFlags & 0x460000) == 0x0) {
                // Buffer the last three commands and match them against the combo table.
                if (this.textFlags > 0) {
                    --this.textColor;
                }
                if (this.p1Command > 0 && (this.textColor <= 5 || this.textFlags == 0)) {
                    if (this.textFlags < 3) {
                        this.textRgb[this.textFlags] = this.p1Command;
                        ++this.textFlags;
                    }
                    else {
                        // When the buffer is full, the oldest command is dropped and the new one
                        // goes last. For example, [4, 1, 2] plus 8 gives [1, 2, 8].
                        for (int i = 0; i < this.textRgb.length - 1; ++i) {
                            this.textRgb[i] = this.textRgb[i + 1];
                        }
                        this.textRgb[2] = this.p1Command;
                    }
                    this.textColor = 6;
                }
                else if (this.textColor <= 2) {
                    this.textColor = 6;
                    this.textFlags = 0;
                    for (int i = 0; i < 3; ++i) {
                        this.textRgb[i] = 0;
                    }
                }
                if (this.textFlags > 1) {
                    // Row layout of spriteTable[pairScratch[0] - 1]: entry 0 enables the action (>
                    // 0), entry 1 is the action id passed to startAction, and entries 2.. are the
                    // command sequence. A match needs matched == length - 2. matched starts at 1
                    // for each start slot and grows by one for each following buffer entry that
                    // equals the next table entry. A three-slot buffer can only satisfy rows whose
                    // sequence is at most three commands long (row length up to 5).
                    for (int combo = 0; combo < this.spriteTable[this.pairScratch[0] - 1].length; ++combo) {
                        int matched = 0;
                        int length = 0;
                        for (int start = 0; start < 3; ++start) {
                            length = this.spriteTable[this.pairScratch[0] - 1][combo].length;
                            matched = 1;
                            for (int pos = 2; pos < length; ++pos) {
                                if (this.textRgb[start] == this.spriteTable[this.pairScratch[0] - 1][combo][pos]) {
                                    for (int step = 1; step < 5 && start + step < 3 && pos + step < length && this.textRgb[start + step] == this.spriteTable[this.pairScratch[0] - 1][combo][pos + step]; ++step) {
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
                        // A matching row whose entry 0 is not positive still clears the buffer and
                        // ends this update through the return below, but starts no action.
                        if (matched != 0 && matched == length - 2) {
                            if (this.spriteTable[this.pairScratch[0] - 1][combo][0] > 0) {
                                this.startAction(leftSprite, this.spriteTable[this.pairScratch[0] - 1][combo][1]);
                            }
                            this.textFlags = 0;
                            this.textColor = 6;
                            for (int i = 0; i < 3; ++i) {
                                this.textRgb[i] = 0;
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
            if (matchedCombo == -1 && (leftSprite.stateFlags & 0x4E0000) == 0x0) {
                this.updateMovement(leftSprite);
            }
            if ((leftSprite.stateFlags & 0x460000) == 0x0) {
                leftSprite.stateFlags &= ByteReader.flagMask(589824);
                // The diagonal combinations must be tested before plain button 19, which would
                // otherwise catch them.
                if (GameView.inputState.isPressed(21) && GameView.inputState.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.power, 1);
                    return;
                }
                if (GameView.inputState.isPressed(22) && GameView.inputState.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.power, 2);
                    return;
                }
                if (GameView.inputState.isPressed(19)) {
                    this.knockDown(leftSprite, leftSprite.power, 0);
                    return;
                }
            }
            if ((leftSprite.stateFlags & 0x460000) == 0x0) {
                this.queueAttack(leftSprite);
            }
            // While any 0x460000 bit is set, every pressed frame of button 12 starts action 10.
            // Otherwise the hold-count repeat below applies.
            if ((leftSprite.stateFlags & 0x460000) != 0x0) {
                if (GameView.inputState.isPressed(12)) {
                    this.startAction(leftSprite, 10);
                    return;
                }
            }
            else {
                // For example, holdFrames values 1, 6, 9 and 12 fire, while 2 through 5 do not.
                final ByteReader input = GameView.inputState;
                // Fires on the first held frame, then every third frame after the third.
                if (input.holdFrames[12] == 1 || input.holdFrames[12] > 3 && input.holdFrames[12] % 3 == 0) {
                    this.startAction(leftSprite, 10);
                    return;
                }
            }
            if ((leftSprite.stateFlags & 0x460000) == 0x0 && GameView.inputState.isReleased(7)) {
                this.startAction(leftSprite, 20);
            }
            return;
        }
        else {
            if (this.comboPhase == 300) {
                return;
            }
            if (this.comboPhase == 2000) {
                return;
            }
            if (this.comboPhase == 3000 && (GameView.effectManager.flags & 0x1000000) == 0x0) {
                boolean advance = false;
                boolean forced = false;
                // While 0x400 is set, input is ignored but the timer below still runs.
                if ((GameView.effectManager.flags & 0x400) == 0x0) {
                    if (DialogScene.resources.isPressed(19) || DialogScene.resources.isPressed(9)) {
                        advance = true;
                    }
                    if (DialogScene.resources.isPressed(20) || DialogScene.resources.isPressed(15)) {
                        advance = true;
                    }
                    if (DialogScene.resources.isPressed(21) || DialogScene.resources.isPressed(11)) {
                        advance = true;
                    }
                    if (DialogScene.resources.isPressed(22) || DialogScene.resources.isPressed(13)) {
                        advance = true;
                    }
                    // Taps both advance and force. Held directions only advance. Tap 16 is read
                    // from GameView.inputState, and the rest from DialogScene.resources.
                    if (DialogScene.resources.isTapped(12) || DialogScene.resources.isTapped(7) || DialogScene.resources.isTapped(1) || DialogScene.resources.isTapped(23) || GameView.inputState.isTapped(16)) {
                        advance = true;
                        forced = true;
                    }
                }
                // Once startTime is positive, savedStartTime counts one per frame. When it reaches
                // startTime, every later frame is a forced advance. Starting from 0 with startTime
                // 120, the first forced advance comes on the 121st frame.
                if (GameView.effectManager.startTime > 0L) {
                    if (GameView.effectManager.savedStartTime >= GameView.effectManager.startTime) {
                        advance = true;
                        forced = true;
                    }
                    else {
                        final DialogScene effectManager = GameView.effectManager;
                        ++effectManager.savedStartTime;
                    }
                }
                if (advance) {
                    final DialogScene effectManager2 = GameView.effectManager;
                    effectManager2.flags |= 0x20000;
                }
                // 0x8000000 is set only on a forced advance, and only when 0x4000000 or 0x10000000
                // is already set.
                if ((GameView.effectManager.flags & 0x4000000) != 0x0 && forced) {
                    final DialogScene effectManager3 = GameView.effectManager;
                    effectManager3.flags |= 0x8000000;
                }
                if ((GameView.effectManager.flags & 0x10000000) != 0x0 && forced) {
                    final DialogScene effectManager4 = GameView.effectManager;
                    effectManager4.flags |= 0x8000000;
                }
            }
        }
    }
}
