/*
 * Runnable that initializes the Mobile Ads library for the activity with a fixed app id, ignoring
 * any exception it throws.
 */
package com.dalrevan.ChiKuneDoLite;

import com.google.android.gms.ads.MobileAds;

final class MobileAdsInitTask implements Runnable {

    final AdManager ads;

    MobileAdsInitTask(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void run() {
        try {
            MobileAds.initialize(ads.activity, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception ignored) {}
    }
}
