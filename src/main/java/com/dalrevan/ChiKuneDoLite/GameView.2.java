package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.engine.ByteReader;
import com.engine.EngineState;
import com.game.engine.GameGraphics;
import com.game.engine.SoundManager;
import com.dalrevan.ChiKuneDoLite.Sprite;
import com.engine.TouchZone;
import java.util.Random;

public final class GameView
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  public static int frameCounter;
  public static int screenHeight;
  public static String gameUrl = "http://android.games.example/?game_content_id=86010&op=" + opId;
  public static String messageOne = null;
  public static String authToken = null;
  public static String messageThree = null;
  public static String messageFour = null;
  public static String messageFive = null;
  static boolean paused = false;
  public static boolean initialized = false;
  public static boolean musicOn = false;
  public static boolean finished = false;
  static SoundManager sound = new SoundManager();
  static ByteReader inputState = new ByteReader();
  static GameGraphics painter = new GameGraphics();
  static SpriteRenderer spriteRenderer = new SpriteRenderer();
  static byte currentSound = 18;
  static int level = 0;
  int mapWidth;
  int delayTicks;
  public ProgressDialog progressDialog;
  int counter = 0;
  ColorFilter colorFilter = null;
  byte difficulty = 3;
  int comboCount = 0;
  boolean barVisible = false;
  int barColor = 0;
  int animTick = 0;
  int barWidth = 0;
  int barUnit = 0;
  int barMax = 0;
  float[] scale = { 1.0F, 1.0F };
  int comboLevel = 1;
  Countdown countdown = new Countdown();
  Random random = new Random();
  private int comboPhase = 0;
  boolean animating = true;
  LevelState fighters2 = new LevelState();
  int inputFlags = 0;
  int continues = 0;
  final int[] keyCodeMap;
  final int[] keyFlagMap;
  final int[] keyGroupMap;
  final int[] dirDeltaX;
  final int[] dirDeltaY;
  boolean debugMode;
  boolean needsRedraw2;
  int[] digitOffsets;
  int bulletCount;
  int gameState;
  int ammoCount;
  int bonusEnergy;
  int[] counters;
  Platform callback;

  /**
   * Registers seven touch zones: five stacked on the right edge, one top-left and one bottom-left.
   * drawOverlay scans nine zone slots and skips empty ones.
   */
  private void layoutSprites()
  {
    needsRedraw2 = false;
    TouchZone zone = new TouchZone();
    inputState.clear();
    inputState.count = 0;
    inputState.reset();
    zone.reset();
    // Five zones 200x60 with ids 7 to 11, centred at y = 71 + i*60 (71, 131 ... 311), so
    // neighbours touch edge to edge.
    for (int i = 0; i < 5; i++)
    {
      zone.flags = -2146435072;
      zone.id = (i + 7);
      zone.x = (GameGraphics.designWidth - 100);
      zone.y = (30 + (41 + i * 60));
      zone.halfWidth = 100;
      zone.halfHeight = 30;
      inputState.addZone(zone);
    }
    // 86x86 square in the top-left corner, id 29.
    zone.flags = -2146435072;
    zone.id = 29;
    zone.x = 43;
    zone.y = 43;
    zone.halfWidth = 43;
    zone.halfHeight = 43;
    inputState.addZone(zone);
    // 86x86 square in the bottom-left corner, id 54.
    zone.flags = -2146435072;
    zone.id = 54;
    zone.x = 43;
    zone.y = (GameGraphics.designHeight - 43);
    zone.halfWidth = 43;
    zone.halfHeight = 43;
    inputState.addZone(zone);
  }

  private void updateLayout()
  {
    scale[1] = 1.0F;
    scale[0] = 1.0F;

    comboCount = 0;
    barVisible = animating;
    barColor = EngineState.current;
    // Clamp to 1 so the division below cannot divide by zero.
    if (barMax <= 0)
      barMax = 1;
    // Integer step per tick, e.g. barMax 4 gives 57, so animTick 3 gives a width of 171. A full
    // bar is set to 230 instead.
    barUnit = (231 / barMax);
    if (animTick >= barMax)
    {
      barWidth = 230;
      return;
    }
    barWidth = (animTick * barUnit);
  }

  private static boolean isFinished()
  {
    return level >= 2;
  }

  public final void startRound()
  {
    comboPhase = 0;
    setGameState(3);
    musicOn = true;
    startUpdateThread();
    sound.stopMusic();
    initialized = false;
    finished = false;
  }

  // Draws the touch zones in debug mode, then the on-screen joypad and buttons.
  private void drawOverlay()
  {
    // Debug outlines are drawn in screen coordinates, so the design offset is removed and restored
    // afterwards.
    if (this.debugMode)
    {
      int originX = GameGraphics.offsetX;
      int originWidth = GameGraphics.designWidth;
      GameGraphics.offsetX = 0;
      GameGraphics.designWidth = GameGraphics.logicalWidth;
      for (int index = 0; index < 9; ++index)
      {
        if (inputState.zones[index] == null)
          continue;
        GameGraphics.drawRectOutline(inputState.zones[index].x - inputState.zones[index].halfWidth, inputState.zones[index].y - inputState.zones[index].halfHeight, inputState.zones[index].x + inputState.zones[index].halfWidth, inputState.zones[index].y + inputState.zones[index].halfHeight, 65280);
      }
      GameGraphics.offsetX = originX;
      GameGraphics.designWidth = originWidth;
    }
    // The joypad and buttons are drawn only when needsRedraw2 is set.
    if (!needsRedraw2)
      return;
    // Joypad centre is (74, logicalHeight - 73).
    int padY = GameGraphics.logicalHeight - 100 + 27;

    int originX = GameGraphics.offsetX;
    int originWidth = GameGraphics.designWidth;
    GameGraphics.offsetX = 0;
    GameGraphics.designWidth = GameGraphics.logicalWidth;

    int index = -1;
    int shiftX = 0;
    int shiftY = 0;

    Sprite joypadSprite = ImageBank.get(ImageBank.baseIndex + 11);
    if (joypadSprite != null)
    {
      painter.drawSprite(joypadSprite, (74 - joypadSprite.getWidth() / 2), (padY - joypadSprite.getHeight() / 2));
    }

    // Keys 0 to 3 are the directions. The knob moves 38px toward the key that the active zone maps
    // to.
    if ((inputState.keyStates[0] > 0) || (inputState.keyStates[1] > 0) || (inputState.keyStates[2] > 0) || (inputState.keyStates[3] > 0))
    {
      for (int i = 0; i < keyCodeMap.length; i++)
      {
        if (inputState.zones[ByteReader.activeZone].keyCode != keyCodeMap[i])
          continue;
        Sprite sprite = ImageBank.get(ImageBank.baseIndex + keyGroupMap[i]);
        if (sprite != null)
          painter.drawSpriteSheet(sprite, 0, sprite.getWidth(), sprite.getHeight(), (74 - sprite.getWidth() / 2), (padY - sprite.getHeight() / 2), keyFlagMap[i]);
        shiftX = dirDeltaX[i] * 38;
        shiftY = dirDeltaY[i] * 38;
        index = i;
        break;
      }
    }
    Sprite sprite;
    // If no map entry matched, index stays -1 and the idle knob is drawn centred, since shiftX and
    // shiftY are still 0.
    if (index == -1)
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 40);
      if (sprite != null)
        painter.drawSprite(sprite, (74 + shiftX - sprite.getWidth() / 2), (padY + shiftY - sprite.getHeight() / 2));
    }
    else
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 41);
      if (sprite != null)
        painter.drawSprite(sprite, (74 + shiftX - sprite.getWidth() / 2), (padY + shiftY - sprite.getHeight() / 2));
    }

    // Button centres relative to the screen's bottom-right: attack (w-55, h-116), special (w-154,
    // h-41), top button (w-51, 80).
    int attackX = GameGraphics.logicalWidth - 83 + 28;
    int attackY = GameGraphics.logicalHeight - 143 + 27;
    int specialX = GameGraphics.logicalWidth - 154;
    int specialY = GameGraphics.logicalHeight - 68 + 27;
    int topButtonX = GameGraphics.logicalWidth - 83 + 32;

    // Pressed buttons are drawn at 1.2x scale instead of swapping to a second frame.
    if (inputState.isPressed(12))
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 43);
      if (sprite != null)
        GameGraphics.drawScaled(sprite, (attackX - sprite.getWidth() / 2), (attackY - sprite.getHeight() / 2), 1.2F, 1.2F);
    }
    else
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 42);
      if (sprite != null)
        painter.drawSprite(sprite, (attackX - sprite.getWidth() / 2), (attackY - sprite.getHeight() / 2));
    }

    // The special button appears only at full power.
    if (fighters2.player.power >= fighters2.player.maxPower)
    {
      if (inputState.isPressed(7))
      {
        sprite = ImageBank.get(ImageBank.baseIndex + 47);
        if (sprite != null)
          GameGraphics.drawScaled(sprite, (specialX - sprite.getWidth() / 2), (specialY - sprite.getHeight() / 2), 1.2F, 1.2F);
      }
      else
      {
        // Alternates sprites 46 and 47 every 4 frames: 0 for frames 0-3, 1 for frames 4-7.
        int i = frameCounter % 8;
        i = i / 4 % 2;

        sprite = ImageBank.get(ImageBank.baseIndex + 46 + i);
        if (sprite != null)
          painter.drawSprite(sprite, (specialX - sprite.getWidth() / 2), (specialY - sprite.getHeight() / 2));
      }
    }
    if (inputState.isPressed(17))
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 45);
      if (sprite != null)
        GameGraphics.drawScaled(sprite, (topButtonX - sprite.getWidth() / 2), (80 - sprite.getHeight() / 2), 1.2F, 1.2F);
    }
    else
    {
      sprite = ImageBank.get(ImageBank.baseIndex + 44);
      if (sprite != null)
        painter.drawSprite(sprite, (topButtonX - sprite.getWidth() / 2), (80 - sprite.getHeight() / 2));
    }

    GameGraphics.offsetX = originX;
    GameGraphics.designWidth = originWidth;
  }


  private int randomInt(int max)
  {
    // Clearing the sign bit keeps the result in [0, max). max must be above zero.
    return (random.nextInt() & 0x7FFFFFFF) % max;
  }

  private void drawNumber(int x, int y, int value, int style, int align)
  {
    int[] digitValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    if (this.digitOffsets == null)
    {
      digitOffsets = new int[10];
      for (int i = 0; i < 10; i++)
        this.digitOffsets[i] = i * 7;
    }
    // Bit 0x10 forces exactly `align` digits. Slots above the real digits stay 0, so 42 with align
    // 4 draws "0042". An align below the real digit count drops the high digits. An align above 10
    // runs past digitValues.
    boolean lj = (style & 0x10) != 0;
    byte  _font = (byte)(style & 0xF);

    int digits = 0;
    // Only the magnitude is drawn; no minus sign.
    int num = value < 0 ? -value : value;

    // Digits are stored least significant first. At least one is stored, so 0 draws "0". Ten slots
    // cover every positive int.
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

    Sprite font = null;
    if (_font < 2)
      font = ImageBank.get(97);
    else if (_font == 2)
      font = ImageBank.get(101);
    else if (_font == 3)
      font = ImageBank.get(ImageBank.baseIndex + 250);
    else if (_font == 4)
      font = ImageBank.get(ImageBank.baseIndex + 251);

    int dx = 0;
    // Drawing runs from the highest stored digit down, so the most significant digit is leftmost.
    // Glyph width and advance differ per font: 10/12, 15/13, 22/17 and 14/16 px.
    if (_font == 2)
    {
      digits--;
      while (digits >= 0)
      {
        painter.drawSpriteRegion(font, digitValues[digits] * 10, 0, 10, 10, x + dx * 12, y);
        digits--;
        dx++;
      }
    }
    else if (_font == 3)
    {
      digits--;
      while (digits >= 0)
      {
        painter.drawSpriteRegion(font, digitValues[digits] * 15, 0, 15, 16, x + dx * 13, y);
        digits--;
        dx++;
      }
    }
    else if (_font == 4)
    {
      digits--;
      while (digits >= 0)
      {
        painter.drawSpriteRegion(font, digitValues[digits] * 22, 0, 22, 25, x + dx * 17, y);
        digits--;
        dx++;
      }
    }
    else
    {
      digits--;
      while (digits >= 0)
      {
        painter.drawSpriteRegion(font, digitValues[digits] * 14, 0, 14, 16, x + dx * 16, y);
        digits--;
        dx++;
      }
    }
  }

  // Draws a frame of 64px tiles: corners, edges, then the filled inside.
  private static void drawTiledBackground(int x, int y, int widthInTiles, int heightInTiles)
  {
    // The strip holds nine 64px tiles by x offset: 0 top-left, 64 top, 128 top-right, 192 left,
    // 256 fill, 320 right, 384 bottom-left, 448 bottom, 512 bottom-right.
    Sprite sprite = ImageBank.get(ImageBank.baseIndex + 75 + 1);
    if (sprite == null)
      return;
    int tileSize = 64;
    // Needs at least 2x2 tiles, or the corners overlap. For example, 4x3 covers 256x192 px with a
    // 2x1 fill.
    int lastCol = widthInTiles - 1;
    int lastRow = heightInTiles - 1;
    int rightX = x + lastCol * tileSize;
    int bottomY = y + lastRow * tileSize;
    painter.drawSpriteRegion(sprite, 0, 0, tileSize, tileSize, x, y);
    painter.drawSpriteRegion(sprite, 128, 0, tileSize, tileSize, rightX, y);
    painter.drawSpriteRegion(sprite, 384, 0, tileSize, tileSize, x, bottomY);
    painter.drawSpriteRegion(sprite, 512, 0, tileSize, tileSize, rightX, bottomY);
    int tileX = x + tileSize;
    int tileY = y + tileSize;
    for (int i = 1; i < lastCol; i++)
    {
      painter.drawSpriteRegion(sprite, 64, 0, tileSize, tileSize, tileX, y);
      painter.drawSpriteRegion(sprite, 448, 0, tileSize, tileSize, tileX, bottomY);
      tileX += tileSize;
    }
    for (int i = 1; i < lastRow; i++)
    {
      painter.drawSpriteRegion(sprite, 192, 0, tileSize, tileSize, x, tileY);
      painter.drawSpriteRegion(sprite, 320, 0, tileSize, tileSize, rightX, tileY);
      tileY += tileSize;
    }
    int rowY = y + tileSize;
    for (int i = 1; i < lastRow; i++)
    {
      tileX = x + tileSize;
      for (int j = 1; j < lastCol; j++)
      {
        painter.drawSpriteRegion(sprite, 256, 0, tileSize, tileSize, tileX, rowY);
        tileX += tileSize;
      }
      rowY += tileSize;
    }
  }

  private void addBonus(Actor fighter, int action)
  {
    if (fighter == null)
      return;
    // The low bit of the action is masked off before lookup. When no code matches, i ends at 4, so
    // each bonus row needs a fifth entry.
    final int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      if ((action & 0xFE) != actionCodes[i])
        continue;
      break;
    }

    int bonus = LevelTables.bonus[fighter.kind][i];
    // Multipliers by combo level: 2 gives 1.5x truncated (15 becomes 22), 3 gives 2x, 4 gives 3x.
    // Any other level gets no multiplier.
    if (comboLevel == 2)
      bonus = (int)(bonus * 1.5F);
    else if (comboLevel == 3)
      bonus *= 2;
    else if (comboLevel == 4)
      bonus *= 3;

    fighter.score += bonus;

    // The level score mirrors whichever fighter scored last.
    fighters2.score = fighter.score;
  }

  private static void heal(Actor fighter, int action)
  {
    final int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      if ((action & 0xFE) != actionCodes[i])
        continue;
      break;
    }
    // Uses the same index rule as addBonus, including the fifth entry for unmatched actions.
    short gain = LevelTables.powerGain[fighter.kind][i];
    fighter.power += gain;

    // Power is capped at maxPower only from above.
    if (fighter.power > fighter.maxPower)
      fighter.power = fighter.maxPower;
  }

  private void adjustEnergy(Actor fighter, int delta)
  {
    // Once any outcome flag is set, energy no longer changes.
    if (inputFlags > 0)
      return;

    // The result is clamped to [0, maxEnergy].
    fighter.energy += delta;
    if (fighter.energy < 0)
      fighter.energy = 0;
    if (fighter.energy >= fighter.maxEnergy)
      fighter.energy = fighter.maxEnergy;
  }

  private int getDamage(Actor attacker, Actor defender)
  {
    if ((attacker == null) || (defender == null))
      return 0;
    if (attacker == defender)
      return 0;

    int[] actionCodes = { 14, 12, 16, 20 };
    int i = 0;

    for (i = 0; i < 4; i++)
    {
      if ((attacker.state.action & 0xFE) != actionCodes[i])
        continue;
      break;
    }
    int damage = LevelTables.damage[attacker.kind][i];
    // Combo scaling applies only to hits by the enemy. Level 3 turns 10 into 13, and every level
    // from 4 up gives 1.4x.
    if (fighters2.enemy == attacker)
    {
      if (comboLevel == 2)
        damage = (int)(damage * 1.2F);
      else if (comboLevel == 3)
        damage = (int)(damage * 1.3F);
      else if (comboLevel >= 4)
        damage = (int)(damage * 1.4F);
    }
    return damage;
  }

  private void resetState()
  {
    bulletCount = 0;

    needsRedraw2 = false;
  }

  private boolean updateState()
  {
    updateAllFighters();
    updateEffects();
    switch (gameState)
    {
      case 0:
      {
        // Action 34/35 with flag bit 0 set returns the fighter to its stance.
        if (((fighters2.player.state.action & 0xFE) == 34) && ((fighters2.player.state.flags & 0x1) != 0))
        {
          fighters2.player.state.action = (fighters2.player.stance + 0);
          spriteRenderer.applyAction(fighters2.player.state, fighters2.player);
        }
        if (((fighters2.enemy.state.action & 0xFE) == 34) && ((fighters2.enemy.state.flags & 0x1) != 0))
        {
          fighters2.enemy.state.action = (fighters2.enemy.stance + 0);
          spriteRenderer.applyAction(fighters2.enemy.state, fighters2.enemy);
        }
        // Actions below 10 count as idle. When both fighters are idle the round closes, with a
        // longer wait if bit 8 is set.
        int ready;
        if (fighters2.player.state.action < 10)
        {
          fighters2.player.state.action = ((fighters2.player.stance & 0x1) + 0);
          ready = 1;
        }
        else
        {
          ready = 0;
        }
        if (fighters2.enemy.state.action < 10)
        {
          fighters2.enemy.state.action = ((fighters2.enemy.stance & 0x1) + 0);
          ready++;
        }
        if (ready == 2)
        {
          gameState = 5;
          if ((inputFlags & 0x8) != 0)
            delayTicks = 15;
          else
            delayTicks = 5;
        }
        break;
      }

      case 3:
        // Knocked-out fighters keep their current action.
        if (fighters2.player.energy > 0)
          if (((fighters2.player.state.action & 0xFE) == 34) && ((fighters2.player.state.flags & 0x1) != 0))
          {
            fighters2.player.state.action = (fighters2.player.stance + 0);
            spriteRenderer.applyAction(fighters2.player.state, fighters2.player);
          }
        if (fighters2.enemy.energy > 0)
          if (((fighters2.enemy.state.action & 0xFE) == 34) && ((fighters2.enemy.state.flags & 0x1) != 0))
          {
            fighters2.enemy.state.action = (fighters2.enemy.stance + 0);
            spriteRenderer.applyAction(fighters2.enemy.state, fighters2.enemy);
          }
        // Compares the whole value, so only a lone player-win flag (or a lone enemy-win flag
        // below) ends the round here.
        if (inputFlags == 1)
        {
          if (fighters2.player.state.action < 10)
          {
            fighters2.player.state.action = ((fighters2.player.stance & 0x1) + 0);
            delayTicks = 20;
            gameState = 5;
          }
        }
        if (inputFlags == 2)
        {
          if (fighters2.enemy.state.action < 10)
          {
            fighters2.enemy.state.action = ((fighters2.enemy.stance & 0x1) + 0);
            delayTicks = 20;
            gameState = 5;
          }
        }
        break;
      case 5:
        // The state holds while waitFrames() returns true.
        if (!waitFrames())
        {
          // With bit 4 set, neither side gets a win pose.
          if ((inputFlags & 0x4) != 0)
          {
            gameState = 15;
            delayTicks = 20;
          }
          else
          {
            // Winner takes action 22 plus its stance bit. A loser still standing takes action 24.
            // If both bits are set, both count a win and the enemy's music plays.
            if ((this.inputFlags & 0x1) != 0)
            {
              fighters2.player.state.action = ((fighters2.player.stance & 0x1) + 22);
              fighters2.player.wins += 1;
              if (fighters2.enemy.energy > 0)
                fighters2.enemy.state.action = ((fighters2.enemy.stance & 0x1) + 24);
              currentSound = 13;
              sound.playMusic(currentSound, false);
            }

            if ((this.inputFlags & 0x2) != 0)
            {
              fighters2.enemy.state.action = ((fighters2.enemy.stance & 0x1) + 22);
              fighters2.enemy.wins += 1;
              if (fighters2.player.energy > 0)
                fighters2.player.state.action = ((fighters2.player.stance & 0x1) + 24);
              currentSound = 14;
              sound.playMusic(currentSound, false);
            }

            this.gameState = 10;
            this.delayTicks = 20;
          }
        }
        break;
      case 6:
        if (!waitFrames())
        {
          if ((this.inputFlags & 0x4) != 0)
          {
            this.gameState = 8;
            this.delayTicks = 20;
          }
          else
          {
            this.gameState = 3;
          }

        }

        break;
      case 8:
        if (!waitFrames())
        {
          this.gameState = 15;
          this.delayTicks = 20;
        }
        break;
      case 10:
        if (!waitFrames())
        {
          // Bit 16 records that the player ended at full energy; -17 clears it.
          if (fighters2.player.energy == fighters2.player.maxEnergy)
            this.inputFlags |= 16;
          else
            this.inputFlags &= -17;
          this.gameState = 11;
          this.delayTicks = 20;
        }
        break;
      case 11:
        if (!waitFrames())
        {
          // Only a player win goes through the score tally.
          if ((this.inputFlags & 0x1) != 0)
          {
            this.gameState = 18;
            this.delayTicks = 32;
          }
          else
          {
            this.delayTicks = 20;
            this.gameState = 30;
            sound.playSound(19);
          }
        }
        break;
      case 15:
        if (!waitFrames())
        {
          if (fighters2.player.energy > 0)
            fighters2.player.state.action = ((fighters2.player.stance & 0x1) + 24);

          if (fighters2.enemy.energy > 0)
            fighters2.enemy.state.action = ((fighters2.enemy.stance & 0x1) + 24);
          this.delayTicks = 16;
          this.gameState = 30;
        }
        break;
      case 18:
        // counters[0] counts frames within a step, counters[1] is the step, and counters[2] is the
        // score snapshot.
        this.callback.onTallyStart();

        this.counters[0] = 0;
        this.counters[1] = 0;
        this.counters[2] = fighters2.player.score;
        fighters2.savedEnergy = fighters2.player.energy;
        this.gameState = 20;
        break;
      case 20:
        // A press jumps to step 5, so the tally ends at the next step.
        if ((isActionPressed()) && (this.counters[1] < 5))
          this.counters[1] = 5;
        if (this.counters[0] == 0)
          sound.playSound(27);
        this.counters[0]++;
        // A step lasts 11 frames, with a sound at its start. Six steps take 66 frames.
        if (this.counters[0] > 10)
        {
          this.counters[0] = 0;
          this.counters[1]++;
        }
        if (this.counters[1] >= 6)
        {
          // The tally leaves ammoCount as the player's score.
          fighters2.player.score = this.ammoCount;
          this.delayTicks = 24;
          this.gameState = 25;
        }
        break;
      case 25:
        if (!waitFrames())
        {
          if (this.continues == 0)
          {
            this.delayTicks = 3;
            this.gameState = 30;
          }
          else
          {
            if (fighters2.player.energy == fighters2.player.maxEnergy)
            {
              this.gameState = 36;
            }
            else
            {
              this.gameState = 35;
              // Refill target is energy plus bonusEnergy, capped at maxEnergy.
              this.mapWidth = (fighters2.player.energy + this.bonusEnergy);
              if (this.mapWidth > fighters2.player.maxEnergy)
                this.mapWidth = fighters2.player.maxEnergy;
            }
          }
          this.callback.onTallyEnd();
        }
        break;
      case 30:
        if (!waitFrames())
          this.gameState = 36;

        break;
      case 35:
        if (fighters2.player.energy < this.mapWidth)
        {
          // Energy rises 4 per frame and snaps to the target, e.g. 50 goes 54, 58, then clamps 62
          // down to 61.
          fighters2.player.energy += 4;
          if (fighters2.player.energy >= this.mapWidth)
          {
            fighters2.player.energy = ((short)this.mapWidth);
            this.gameState = 36;
          }
        }
        break;
      case 36:
        this.gameState = 40;
        // Second argument 0 marks a lost match: two enemy wins without continues, or any enemy win
        // with them. State 80 below uses the same test.
        if (this.continues == 0)
        {
          if (fighters2.enemy.wins >= 2)
          {
            this.countdown.start(19, 0);
            break;
          }
        }
        else if (fighters2.enemy.wins > 0)
        {
          this.countdown.start(19, 0);
          break;
        }
        this.countdown.start(19, 1);

        break;
      case 40:
        if (this.countdown.isDone())
        {
          this.gameState = 80;
          break;
        }

        break;
      case 80:
      // Runs once, resets to state 0, and returns true to report the end of the sequence.
      case 100:
        this.callback.onTallyEnd();
        if (this.continues == 0)
        {
          if (fighters2.enemy.wins < 2)
          {
            this.callback.onMatchEnd();
            this.callback.advance();
          }
        }
        else if (fighters2.enemy.wins <= 0)
        {
          this.callback.onMatchEnd();
          this.callback.advance();
        }

        this.gameState = 0;
        return true;
      default:
        break;
    }
    return false;
  }
}
