/*
 * Turns message codes into calls on one AdManager. They run on the thread whose Looper the handler
 * was created with; for AdManager.handler that is the thread that built the AdManager. Codes 6, 7,
 * 16 and 17 show or hide the banner and medium views directly, and the other known codes delegate
 * to AdManager methods. Every message, known or not, is finally passed to Handler's own handling.
 */
package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AdHandler extends Handler {

    final AdManager ads;

    AdHandler(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void handleMessage(Message m) {
        switch (m.what) {
            case 4:
                ads.initInterstitial();
                break;
            case 5:
                ads.showInterstitial();
                break;
            case 6:
                // Same steps as BannerShowTask. The first show moves bannerState from 0 to 1 and
                // attaches the listener, and a failure while attaching is ignored.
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
                break;
            case 7:
                if (AdManager.isInitialized()) {
                    ads.bannerVisible = false;
                    if (AdManager.bannerView != null) {
                        AdManager.bannerView.setVisibility(View.GONE);
                    }
                }
                break;
            case 16:
                if (AdManager.isInitialized()) {
                    ads.mediumVisible = true;
                    if (AdManager.mediumView != null) {
                        AdManager.mediumView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 17:
                if (AdManager.isInitialized()) {
                    ads.mediumVisible = false;
                    if (AdManager.mediumView != null) {
                        AdManager.mediumView.setVisibility(View.GONE);
                    }
                }
                break;
            case 20: {
                // The returned status is discarded; only rewardState is updated.
                ads.getRewardStatus();
                break;
            }
            case 21:
                ads.showRewardOrInterstitial();
                break;
            case 1000:
                // Sent by AdManager.requestInit.
                ads.initBanners();
                break;
        }
        super.handleMessage(m);
    }
}
