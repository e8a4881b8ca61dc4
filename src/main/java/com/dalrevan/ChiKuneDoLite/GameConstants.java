/*
 * Holds game-wide tables as static fields that other code fills and reads, plus a few fixed
 * per-instance settings. Most static arrays start null and must be assigned before anything
 * indexes them, while keys is preallocated and miscLoaded starts false. The two direction byte
 * tables are final and fixed here.
 */
package com.dalrevan.ChiKuneDoLite;

public final class GameConstants
{
  DialogScene dialogScene;
  public static String title;
  public static String subtitle;
  public static int level;
  public static short[][] characters;
  public static byte[][] effectTable;
  public static short[][] attackDamage;
  public static short[][] attackScore;
  public static short[][] attackEnergy;
  public static short[][] placements;
  public static byte[][] ladders;
  public static byte[] mode2Ladder;
  public static short[][] aiScripts;
  /**
   * Allocated up front with 28 slots, unlike the other static tables, which stay null until
   * assigned.
   */
  public static byte[] keys = new byte[28];
  
  static boolean miscLoaded = false;
  final int frameDelay = 30;
  final int maxTime = 100;
  /**
   * Sixteen x,y pairs that step once around the origin, passing (240,0), (0,240), (-240,0) and
   * (0,-240) in that order.
   */
  final int[][] circlePoints = { { 240, 0}, { 224, 80}, { 176, 176}, { 96, 224}, { 0, 240}, { -80, 224}, { -176, 176}, { -224, 96}, { -240, 0}, { -224, -80}, { -176, -176}, { -96, -224}, { 0, -240}, { 80, -224}, { 176, -176}, { 224, -96}};
  public static final byte[] dirTable = { 4, 0, 4, 1, 3, 2, 4, 3, 4, 4, 4, 5, 3, 6, 5, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12, 7,
      13, 8, 14, 41, 15, 9, 14, 6, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8, 4, 7, 4, 6, 3, 5, 4, 4, 4, 3, 3, 2, 4, 1,
      7, 0, 4, -1, 3, -2, 4, -3, 4, -4, 4, -5, 4, -6, 4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6, -12, 7, -13, 8, -14,
      41, -15, 9, -14, 6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8, 4, -7, 4, -6, 3, -5, 4, -4, 4, -3, 3, -2, 4,
      -1, 3, 0};
  public static final byte[] dirTable2 = { 1, 16, 20, 15, 8, 14, 7, 13, 6, 12, 5, 11, 5, 10, 4, 9, 5, 8, 4, 7, 4, 6, 3, 5, 4,
      4, 4, 3, 3, 2, 4, 1, 7, 0, 4, -1, 3, -2, 4, -3, 4, -4, 4, -5, 4, -6, 4, -7, 4, -8, 4, -9, 5, -10, 5, -11, 6,
      -12, 7, -13, 8, -14, 41, -15, 9, -14, 6, -13, 6, -12, 5, -11, 5, -10, 4, -9, 5, -8, 4, -7, 4, -6, 3, -5, 4,
      -4, 4, -3, 3, -2, 4, -1, 7, 0, 4, 1, 3, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 7, 4, 8, 4, 9, 5, 10, 5, 11, 6, 12, 7,
      13, 8, 14, 20, 15};
  
  public GameConstants() {}
}
