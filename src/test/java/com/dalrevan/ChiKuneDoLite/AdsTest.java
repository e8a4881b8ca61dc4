package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameHost.Screen.class)
public class AdsTest
{
  @Test
  public void bannerAndMediumFollowTheGame()
  {
    GameRun run = GameRun.start();
    // The banner row and the medium-rectangle row sit in game_layout beside the game view.
    assertEquals(3, run.activity.gameLayout.getChildCount());
    assertSame(run.activity.gameLayout, AdManager.bannerView.getParent().getParent());
    assertSame(run.activity.gameLayout, AdManager.mediumView.getParent().getParent());
    assertTrue(run.until(() -> run.get("gamePhase") == 10 && run.get("menuScreen") == 20, 400));
    // Story shows the banner; it stays over the prologue and character select.
    run.tap(700, 142);
    assertTrue(run.until(() -> run.get("gamePhase") == 400, 100));
    run.frames(20);
    run.tap(400, 240);
    assertTrue(run.until(() -> run.get("gamePhase") == 30, 100));
    run.frames(10);
    assertEquals(View.VISIBLE, AdManager.bannerView.getVisibility());
    // The fighter's move list shows the medium rectangle in the banner's place; Back swaps them back.
    run.tap(483, 460);
    run.frames(10);
    assertEquals(View.VISIBLE, AdManager.mediumView.getVisibility());
    assertEquals(View.GONE, AdManager.bannerView.getVisibility());
    run.back();
    run.frames(10);
    assertEquals(View.GONE, AdManager.mediumView.getVisibility());
    assertEquals(View.VISIBLE, AdManager.bannerView.getVisibility());
    // First fighter, OK, and in the fight the pause menu shows the medium rectangle again.
    run.tap(333, 142);
    run.frames(5);
    run.tap(700, 440);
    assertTrue(run.until(() -> run.get("gamePhase") == 20, 300));
    run.tap(713, 133);
    run.frames(10);
    assertEquals(View.VISIBLE, AdManager.mediumView.getVisibility());
    assertEquals(View.GONE, AdManager.bannerView.getVisibility());
    // Once a reward is requested: no video has loaded (status 2), and showing one falls back to
    // the interstitial, which has none either.
    AdManager.rewardRequest = new AdRequest.Builder().build();
    assertEquals(2, run.activity.adHelper.getRewardStatus());
    run.activity.adHelper.showRewardOrInterstitial();
  }
}
