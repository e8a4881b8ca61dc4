/*
 * Runnable that shows the banner after initialization, marking it visible and copying bannerHeight
 * into refreshHeight.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class BannerShowTask implements Runnable {

    final AdManager ads;

    BannerShowTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        if (AdManager.isInitialized()) {
            // The first show moves bannerState from 0 to 1 and attaches the listener. State 1
            // stays even if attaching throws.
            if (ads.bannerState == 0) {
                try {
                    ads.bannerState = 1;
                    ads.initBannerListener();
                } catch (Exception ignored) {}
            }
            ads.bannerVisible = true;
            if (AdManager.bannerView != null) {
                AdManager.bannerView.setVisibility(View.VISIBLE);
                ads.refreshHeight = AdManager.bannerHeight;
            }
        }
    }
}
