/*
 * Banner listener that records load results in bannerState. On load it shows the banner if a show
 * was already requested. A failure sets 3, which code 2 changes to 9 and code 3 changes to 4;
 * other codes keep 3 and only log. Since every failure leaves bannerState at 3 or more,
 * BannerRetryTask stops showing the banner afterwards.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

final class BannerAdListener extends AdListener {

    final AdManager ads;

    BannerAdListener(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void onAdLoaded() {
        ads.bannerState = 2;
        Log.d("Ads", "admob banner loaded");
        // bannerVisible records an earlier show call. Without it, a loaded banner keeps its
        // current visibility.
        if (ads.bannerVisible) {
            AdManager.bannerView.setVisibility(View.VISIBLE);
            ads.refreshHeight = AdManager.bannerHeight;
        }
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        ads.bannerState = 3;
        if (errorCode == 0) {
            Log.d("Ads", "admob banner fail to load Error Code: INTERNAL_ERROR");
        } else if (errorCode == 1) {
            Log.d("Ads", "admob banner fail to load Error Code: INVALID_REQUEST");
        } else if (errorCode == 2) {
            ads.bannerState = 9;
            Log.d("Ads", "admob banner fail to load Error Code: NETWORK_ERROR");
        } else if (errorCode == 3) {
            ads.bannerState = 4;
            Log.d("Ads", "admob banner fail to load Error Code: NO_FILL");
        }
    }

    @Override
    public final void onAdOpened() {
        Log.i("Ads", "onAdOpened");
    }

    @Override
    public final void onAdLeftApplication() {
        Log.i("Ads", "onAdLeftApplication");
    }

    @Override
    public final void onAdClosed() {
        Log.i("Ads", "onAdClosed");
    }
}
