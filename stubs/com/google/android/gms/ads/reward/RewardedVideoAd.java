// Stand-in for Google Mobile Ads' RewardedVideoAd: no video is ever loaded, and none is watched.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAd {
    boolean isLoaded();

    void show();
}
