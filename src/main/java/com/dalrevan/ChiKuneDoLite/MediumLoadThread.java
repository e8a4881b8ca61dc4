/*
 * Background thread whose only work is to post a MediumLoadTask to the activity's UI thread.
 */
package com.dalrevan.ChiKuneDoLite;

final class MediumLoadThread extends Thread {

    final AdManager ads;

    MediumLoadThread(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        super.run();
        ads.activity.runOnUiThread(new MediumLoadTask(this));
    }
}
