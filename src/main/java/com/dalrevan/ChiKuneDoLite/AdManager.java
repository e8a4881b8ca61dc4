/*
 * Owns the ad views and requests for one activity, along with the state codes that the listener
 * and task classes update. init must run first. It stores the activity and container and calls
 * initBanners, which builds the banner and medium views, adds them to the container and sets the
 * static initialized flag. Most public methods return at once until then. View changes go through
 * runOnUiThread tasks or handler messages, while the listeners write bannerState, mediumState and
 * interstitialState as loads succeed or fail. Because initialized and the views are static,
 * initBanners returns at once for any later instance.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.Activity;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class AdManager {

    /**
     * Shared by every instance. refreshHeight copies it whenever the banner is shown.
     */
    public static int bannerHeight = 34;
    public static int dpi = 320;
    public static float scale = 0.5f;
    public static AdRequest bannerRequest;
    public static AdRequest mediumRequest;
    public static AdRequest interstitialRequest;
    public static AdRequest rewardRequest;
    public static AdView bannerView;
    public static AdView mediumView;
    /**
     * Set only by initBanners and not reset here, so the views are built once per process.
     */
    static boolean initialized = false;
    static long lastInterstitialTime;
    static long lastRequestTime;

    InterstitialAd interstitial;
    private RewardedVideoAd rewardedVideo;
    private boolean rewardedLoading;

    Activity activity;
    String tag = "GameAds";
    public boolean bannerListenerSet = false;
    public boolean mediumListenerSet = false;
    public boolean interstitialRequested = false;
    public boolean bannerVisible = false;
    public boolean mediumVisible = false;
    int refreshHeight = bannerHeight;
    private boolean rewardedRequested = false;
    private int interstitialCount = 0;
    /**
     * 0 before the first show, 1 once the listener is attached, then 2 when loaded, 3 on failure,
     * 4 for no fill and 9 for a network error. The show tasks and BannerAdListener set these
     * values.
     */
    public int bannerState = 0;
    public int mediumState = 0;
    public int interstitialState = 0;
    public int rewardState = 0;
    public int bannerLoadCount = 0;
    public int mediumLoadCount = 0;
    private int rewardCount = 0;
    private RelativeLayout container = null;

    /**
     * Uses the no-argument Handler constructor, so its messages run on the thread that constructs
     * this AdManager.
     */
    public Handler handler = new AdHandler(this);

    /**
     * Call once with the activity and the layout that the ad rows are added to. It calls
     * initBanners directly, so it adds views on the calling thread, which Android requires to be
     * the UI thread.
     */
    final void init(Activity act, RelativeLayout parent, int screenDpi) {
        activity = act;
        container = parent;
        dpi = screenDpi;
        rewardedVideo = MobileAds.getRewardedVideoAdInstance(act);
        initBanners();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Defers initBanners to the handler through message 1000. After initialization the call does
     * nothing.
     */
    public final void requestInit() {
        if (initialized) {
            return;
        }
        handler.sendEmptyMessage(1000);
    }

    final void initBanners() {
        if (initialized) {
            return;
        }
        // Set before any view work, so a second call through init or requestInit returns early.
        initialized = true;

        mediumRequest = new AdRequest.Builder().build();

        // The banner row sits at the top, centred horizontally. The medium row sits at the right
        // edge, centred vertically with a 60-pixel right margin. Each row is brought to front so
        // it draws over the container's earlier children.
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout bannerRow = new RelativeLayout(activity);
        bannerRow.setLayoutParams(bannerParams);

        bannerView = new AdView(activity);
        bannerView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        refreshHeight = bannerHeight;
        bannerRow.addView(bannerView);
        container.addView(bannerRow);
        container.bringChildToFront(bannerRow);

        interstitialRequest = new AdRequest.Builder().build();

        RelativeLayout.LayoutParams mediumParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mediumParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mediumParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mediumParams.rightMargin = 60;
        RelativeLayout mediumRow = new RelativeLayout(activity);
        mediumRow.setLayoutParams(mediumParams);

        mediumView = new AdView(activity);
        mediumView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        mediumRow.addView(mediumView);
        container.addView(mediumRow);
        container.bringChildToFront(mediumRow);

        // Starting point for the timestamp that showRewardOrInterstitial updates after each
        // interstitial it shows.
        lastInterstitialTime = System.currentTimeMillis();
    }

    final void initInterstitial() {
        // Runs once per instance and does not check initialized.
        if (interstitialRequested) {
            return;
        }
        interstitialRequested = true;

        bannerRequest = new AdRequest.Builder().build();

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000003");
        interstitial.setAdListener(new InterstitialAdListener(this));
    }

    public final void loadInterstitial() {
        if (!initialized) {
            return;
        }
        // The thread only hops back to the UI thread. There InterstitialLoadTask creates the
        // interstitial and sets interstitialState to 1.
        new InterstitialLoadThread(this).start();
    }

    public final void showInterstitial() {
        if (interstitial == null) {
            return;
        }
        // Shows the ad only after it has finished loading; otherwise the call does nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public final void showInterstitialOnUi() {
        if (!initialized) {
            return;
        }
        activity.runOnUiThread(new InterstitialShowTask(this));
    }

    final void initBannerListener() {
        if (bannerListenerSet) {
            return;
        }
        bannerListenerSet = true;
        bannerView.setAdListener(new BannerAdListener(this));
    }

    public final void showBanner() {
        if (!initialized) {
            return;
        }
        activity.runOnUiThread(new BannerShowTask(this));
    }

    public final void hideBanner() {
        if (!initialized) {
            return;
        }
        activity.runOnUiThread(new BannerHideTask(this));
    }

    public final void loadBannerAsync() {
        if (!initialized) {
            return;
        }
        new BannerLoadThread(this).start();
    }

    public final void refreshBanner() {
        if (!initialized) {
            return;
        }
        activity.runOnUiThread(new BannerRefreshTask(this));
    }

    public final void retryBanner() {
        if (!initialized) {
            return;
        }
        activity.runOnUiThread(new BannerRetryTask(this));
    }

    /**
     * Returns 0 until initialized and rewardRequest is set, then 4 while a rewarded video loads
     * or is loaded, else 2.
     */
    final int getRewardStatus() {
        if (!initialized) {
            return 0;
        }
        if (rewardRequest == null) {
            return 0;
        }
        if (!rewardedLoading && !rewardedVideo.isLoaded()) {
            rewardState = 2;
        } else {
            rewardState = 4;
        }
        return rewardState;
    }

    /**
     * Prefers a loaded rewarded video. Otherwise it makes sure the interstitial exists and shows
     * it if it has loaded, counting it and stamping lastInterstitialTime. Nothing is shown when
     * neither ad is loaded.
     */
    final void showRewardOrInterstitial() {
        if (!initialized) {
            return;
        }
        if (rewardRequest == null) {
            return;
        }
        if (rewardedVideo.isLoaded()) {
            rewardedVideo.show();
            return;
        }
        initInterstitial();
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            interstitialCount++;
            lastInterstitialTime = System.currentTimeMillis();
        }
    }

    /**
     * interstitialCount grows only in showRewardOrInterstitial. Callers read it with
     * getInterstitialCount and clear it here.
     */
    public final void resetInterstitialCount() {
        interstitialCount = 0;
    }

    public final int getInterstitialCount() {
        return interstitialCount;
    }
}
