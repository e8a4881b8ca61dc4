/*
 * Background thread whose only work is to post an AdRetryTask, built with this thread, to the
 * activity's UI thread.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerLoadThread extends Thread {

    final AdManager ads;

    BannerLoadThread(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        super.run();
        ads.activity.runOnUiThread(new AdRetryTask(this));
    }
}
