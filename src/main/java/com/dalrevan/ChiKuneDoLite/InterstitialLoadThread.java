/*
 * Background thread whose only work is to post an InterstitialLoadTask to the activity's UI
 * thread.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialLoadThread extends Thread {

    final AdManager ads;

    InterstitialLoadThread(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        super.run();
        ads.activity.runOnUiThread(new InterstitialLoadTask(this));
    }
}
