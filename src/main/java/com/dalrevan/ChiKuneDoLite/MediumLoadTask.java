/*
 * UI-thread runnable that attaches a MediumAdListener to the medium view once, guarded by
 * mediumListenerSet. It then sets mediumState to 1 and sets the view to GONE. Any exception is
 * ignored.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

final class MediumLoadTask implements Runnable {

    final MediumLoadThread thread;

    MediumLoadTask(MediumLoadThread mediumLoadThread) {
        thread = mediumLoadThread;
    }

    @Override
    public final void run() {
        try {
            if (!thread.ads.mediumListenerSet) {
                Log.d("admob", "admob req:300x250");
                AdManager.mediumView.setAdListener(new MediumAdListener(thread.ads));
                thread.ads.mediumListenerSet = true;
            }
            if (AdManager.mediumView != null) {
                thread.ads.mediumState = 1;
            }
            // A load alone leaves the medium ad hidden, and since mediumVisible is cleared,
            // MediumAdListener will not show it on load either. BannerRefreshTask or handler
            // message 16 makes it visible.
            if (AdManager.isInitialized()) {
                thread.ads.mediumVisible = false;
                if (AdManager.mediumView != null) {
                    AdManager.mediumView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {}
    }
}
