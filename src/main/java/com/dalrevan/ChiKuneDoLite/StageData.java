package com.dalrevan.ChiKuneDoLite;

import com.engine.GameImage;

/**
 * Plain data holder for one stage. It has no methods, and its fields start at Java zero values.
 */
final class StageData
{
  GameImage stageInfo;
  int cols;
  int rows;
  int count;
  short[] tiles;
  int tileSize;
  short[][] layer0;
  short[][] layer1;
  short[][] layer2;
  short[] xs;
  short[] ys;
  int left;
  int top;
  int right;
  int bottom;
}
