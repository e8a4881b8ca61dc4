/*
 * Listener that records interstitial loading in interstitialState: 2 when loaded and 3 when
 * loading fails. Closing changes nothing.
 */
package com.dalrevan.ChiKuneDoLite;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {

    final AdManager ads;

    InterstitialAdListener(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void onAdLoaded() {
        ads.interstitialState = 2;
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        ads.interstitialState = 3;
    }

    @Override
    public final void onAdClosed() {
    }
}
