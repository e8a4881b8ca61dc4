/*
 * Runnable that hides the medium ad and then shows the banner again, unless its last load failed.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class BannerRetryTask implements Runnable {

    final AdManager ads;

    BannerRetryTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        if (AdManager.isInitialized()) {
            ads.mediumVisible = false;
            if (AdManager.mediumView != null) {
                AdManager.mediumView.setVisibility(View.GONE);
            }
        }
        // bannerState 3 and above are the failure codes from BannerAdListener (3, 4 and 9), so a
        // failed banner stays hidden. States 0, 1 and 2 fall through to the same steps as
        // BannerShowTask.
        if (ads.bannerState >= 3) {
            return;
        }
        if (AdManager.isInitialized()) {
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
