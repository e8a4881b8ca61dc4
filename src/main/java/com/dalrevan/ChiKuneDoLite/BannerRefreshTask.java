package com.dalrevan.ChiKuneDoLite;

final class BannerRefreshTask implements Runnable {

    final AdManager ads;

    BannerRefreshTask(AdManager adManager) {
        ads = adManager;
    }

    /**
     * Shows the medium view and hides the banner, so the two are not visible together.
     */
    @Override
    public final void run() {
        try {
            if (AdManager.mediumView != null) {
                ads.mediumState = 1;
            }
            if (AdManager.isInitialized()) {
                ads.mediumVisible = true;
                if (AdManager.mediumView != null) {
                    AdManager.mediumView.setVisibility(0);
                }
            }
            if (AdManager.isInitialized()) {
                ads.bannerVisible = false;
                if (AdManager.bannerView != null) {
                    AdManager.bannerView.setVisibility(8);
                }
            }
        } catch (Exception ignored) {}
    }
}
