/*
 * UI-thread runnable that makes sure the interstitial exists and then sets interstitialState to 1.
 * Any exception is ignored.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialLoadTask implements Runnable {

    final InterstitialLoadThread thread;

    InterstitialLoadTask(InterstitialLoadThread interstitialLoadThread) {
        thread = interstitialLoadThread;
    }

    @Override
    public final void run() {
        try {
            thread.ads.initInterstitial();
            thread.ads.interstitialState = 1;
        } catch (Exception ignored) {}
    }
}
