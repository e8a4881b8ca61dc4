/*
 * Runnable that shows the interstitial only when it exists and has finished loading. Before
 * initInterstitial, or while the ad is loading, it does nothing.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialShowTask implements Runnable {

    final AdManager ads;

    InterstitialShowTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        if (ads.interstitial != null && ads.interstitial.isLoaded()) {
            ads.interstitial.show();
        }
    }
}
