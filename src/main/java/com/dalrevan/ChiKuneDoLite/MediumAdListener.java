/*
 * Listener for the medium ad that keeps mediumState current: 2 when loaded and 3 on any failure.
 * On load, the view is made visible only when ads are initialized and a show was already requested
 * through mediumVisible. Failure codes 0 to 3 are logged by name, and other codes only set the
 * state.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

final class MediumAdListener extends AdListener {

    final AdManager ads;

    MediumAdListener(AdManager adManager) {
        ads = adManager;
    }

    @Override
    public final void onAdLoaded() {
        ads.mediumState = 2;
        Log.d("admob", "medinum loaded");
        if (ads.mediumVisible && AdManager.isInitialized()) {
            ads.mediumVisible = true;
            if (AdManager.mediumView != null) {
                AdManager.mediumView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        ads.mediumState = 3;
        Log.d("admob", "300x250 fail to load");
        // The error code only changes the log line; mediumState is 3 for every code.
        if (errorCode == 0) {
            Log.d("admob", "Medinum fail to load Error Code: INTERNAL_ERROR");
        } else if (errorCode == 1) {
            Log.d("Admob", "Medinum fail to load Error Code: INVALID_REQUEST");
        } else if (errorCode == 2) {
            Log.d("Admob", "Medinum fail to load Error Code: NETWORK_ERROR");
        } else if (errorCode == 3) {
            Log.d("Admob", "Medinum fail to load Error Code: NO_FILL");
        }
    }

    @Override
    public final void onAdOpened() {
        Log.i("admob", "Medinum onAdOpened");
    }

    @Override
    public final void onAdLeftApplication() {
        Log.i("admob", "Medinum onAdLeftApplication");
    }

    @Override
    public final void onAdClosed() {
        Log.i("admob", "Medinum onAdClosed");
    }
}
