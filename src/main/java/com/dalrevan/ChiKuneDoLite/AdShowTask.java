/*
 * Runnable that calls showRewardOrInterstitial on the given AdManager when it runs.
 */
package com.dalrevan.ChiKuneDoLite;

final class AdShowTask implements Runnable {

    final AdManager ads;

    AdShowTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        ads.showRewardOrInterstitial();
    }
}
