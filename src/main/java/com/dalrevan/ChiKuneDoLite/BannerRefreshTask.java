/*
 * Runnable that swaps the banner for the medium ad. It sets mediumState to 1 when the medium view
 * exists, then shows the medium view and hides the banner, each only after initialization. Any
 * exception is swallowed, and the remaining steps are skipped.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class BannerRefreshTask implements Runnable {

    final AdManager ads;

    BannerRefreshTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        try {
            if (AdManager.mediumView != null) {
                ads.mediumState = 1;
            }
            if (AdManager.isInitialized()) {
                ads.mediumVisible = true;
                if (AdManager.mediumView != null) {
                    AdManager.mediumView.setVisibility(View.VISIBLE);
                }
            }
            if (AdManager.isInitialized()) {
                ads.bannerVisible = false;
                if (AdManager.bannerView != null) {
                    AdManager.bannerView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ignored) {}
    }
}
