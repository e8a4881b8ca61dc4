/*
 * Field-only record for one stage's image, size, tiles, part arrays, tint and variant key. Fields
 * start null or 0.
 */
package com.dalrevan.ChiKuneDoLite;

import com.engine.GameImage;

final class StageData
{
  GameImage image;
  int width;
  int height;
  int frameCount;
  short[] tiles;
  int tileCount;
  short[][] partIds;
  short[][] partXs;
  short[][] partYs;
  short[] xs;
  short[] ys;
  int tintRed;
  int tintGreen;
  int tintBlue;
  int variantKey;
}
