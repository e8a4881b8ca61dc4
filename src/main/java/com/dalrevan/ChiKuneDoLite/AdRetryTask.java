/*
 * Runnable that rebuilds the holder's banner listener and, if a static banner view exists, sets
 * bannerState to 1 and retries the banner; any exception is dropped.
 */
package com.dalrevan.ChiKuneDoLite;

final class AdRetryTask implements Runnable {
    final BannerLoadThread holder;

    AdRetryTask(BannerLoadThread holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        try {
            holder.ads.initBannerListener();
            if (AdManager.bannerView != null) {
                holder.ads.bannerState = 1;
                holder.ads.retryBanner();
            }
        } catch (Exception e) {
        }
    }
}
