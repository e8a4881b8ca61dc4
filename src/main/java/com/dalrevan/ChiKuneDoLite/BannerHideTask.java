/*
 * Runnable that, once ads are initialized, clears bannerVisible and sets the banner view to GONE
 * so it takes no layout space.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class BannerHideTask implements Runnable {

    final AdManager ads;

    BannerHideTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        if (AdManager.isInitialized()) {
            ads.bannerVisible = false;
            if (AdManager.bannerView != null) {
                AdManager.bannerView.setVisibility(View.GONE);
            }
        }
    }
}
