/*
 * Wraps a standard-size banner from the ad SDK that appears only on the Content tab, working
 * through the inherited fields mAd, mModel and adCallbackInterface. startAd or loadAd builds the
 * Banner through createAd, and loadAd asks it to cache. The callback built in createAdBanner
 * forwards each SDK event to adCallbackInterface. showAd places the Banner into MainActivity's
 * mAdContainer and shows it, while hideAd and stopAd detach it and take it out again.
 */
package com.kk.androidclient.ad;

import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.KkApp;

public class BannerAd extends Ad {
    private static final String TAG = BannerAd.class.getSimpleName();

    Integer bannerHeight = 50;  // uses standard banner
    Integer bannerPadding = 10;

    public BannerAd(AdCallbackInterface aci) {
        super(aci);
    }

    /**
     * With both defaults this returns 50 + 10 = 60.
     */
    public int getBannerHeightWithPadding() {
        return bannerHeight + bannerPadding;
    }

    /**
     * Caching needs a model that allows ads and has no recent click, a live MainActivity, the app
     * in the foreground and the Content tab selected. mAd is not required here because loadAd
     * creates one when it is missing.
     */
    @Override
    public boolean canLoadAd() {
        Log.i(TAG, "canLoadAd - Ad");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        if (!mModel.shouldShowAd() || mModel.adClickedRecently()) {
            Log.i(TAG, "canLoadAd - shouldShowAd false or ad clicked recently");
            return false;
        }

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "canLoadAd - null main activity");
            return false;
        }

        if (!((KkApp) mainActivity.getApplication()).isInForeground()) {
            Log.i(TAG, "canLoadAd - App not in foreground, skip ad");
            return false;
        }

        if (!adCallbackInterface.isContentTab()) {
            Log.i(TAG, "canLoadAd - Not on Content tab, skip banner ad");
            return false;
        }

        return true;
    }

    /**
     * Uses the same gates as canLoadAd plus a non-null mAd, since showAd has nothing to place
     * without one.
     */
    @Override
    public boolean canShowAd() {
        Log.i(TAG, "canShowAd - Ad");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        if (!mModel.shouldShowAd() || mModel.adClickedRecently()) {
            Log.i(TAG, "canShowAd - shouldShowAd false or ad clicked recently");
            return false;
        }


        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "canShowAd - null main activity");
            return false;
        }

        if (!((KkApp) mainActivity.getApplication()).isInForeground()) {
            Log.i(TAG, "canShowAd - App not in foreground, skip ad");
            return false;
        }


        if (mAd == null) {
            Log.i(TAG, "canShowAd - null mAd");
            return false;
        }

        if (!adCallbackInterface.isContentTab()) {
            Log.i(TAG, "canShowAd - Not on Content tab, skip banner ad");
            return false;
        }

        // Shouldn't be already added; only logged here, showAd skips adding it again
        if (mainActivity.bannerAlreadyAddedIntoLayout((Banner) mAd)) {
            Log.i(TAG, "canShowAd - AdView already in layout - no need to add it again - still try to show ad");
        }

        return true;
    }

    /**
     * hideAd runs before mAd is cleared because it needs the Banner reference to detach it and
     * remove it from mAdContainer. Clearing mAd first would leave the view in the layout. A later
     * startAd or loadAd builds a fresh Banner.
     */
    @Override
    public void stopAd() {
        Log.i(TAG, "stop - Ad");

        super.stopAd();

        hideAd();

        mAd = null;
    }

    /**
     * Refuses while the model reports a VPN and builds the Banner on demand. createAd leaves mAd
     * null when MainActivity is unavailable, which gives false. A true result only means caching
     * was requested; the outcome arrives later through onAdLoaded in createAdBanner.
     */
    @Override
    public boolean loadAd() {
        Log.i(TAG, "loadAd - Ad - to call cache");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        if (!mModel.isVPNOff()) {
            Log.i(TAG, "loadAd - Ad - abort - VPN is on");
            return false;
        }

        if (mAd == null) {
            createAd();
            if (mAd == null) {
                Log.i(TAG, "loadAd - Ad - null mAd");
                return false;
            }
        }

        ((Banner) mAd).cache();

        return true;
    }

    @Override
    public boolean showAd() {
        Log.i(TAG, "showAd - Ad");

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return false;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        if (!mModel.isVPNOff()) {
            Log.i(TAG, "showAd - Ad - abort - VPN is on");
            return false;
        }

        if (mAd == null) {
            Log.i(TAG, "null mAd");
            return false;
        }

        // Android throws when a view that already has a parent is added again, so the Banner is
        // added only when it is not in the layout yet. Repeat calls then only make it visible and
        // call show again.
        if (!mainActivity.bannerAlreadyAddedIntoLayout((Banner) mAd)) {
            mainActivity.mAdContainer.addView((Banner) mAd);
        }

        // Then show it
        ((Banner) mAd).setVisibility(View.VISIBLE);
        ((Banner) mAd).show();

        Log.i(TAG, "showAd - Ad - show() called");

        return true;
    }


    /**
     * Reflects the SDK's cached state for the current Banner. It stays false after stopAd until a
     * new Banner is created and cached.
     */
    @Override
    public boolean isAdLoaded() {
        if (mAd == null) {
            Log.i(TAG, "null mAd");
            return false;
        }

        boolean loaded = ((mAd != null) && ((Banner) mAd).isCached());
        Log.i(TAG, "isAdLoaded - Ad - loaded? " + loaded);

        return loaded;
    }



    /**
     * Undoes showAd. The Banner is detached and set to GONE before the later checks, so it is
     * hidden even when one of them returns false before removeView. removeView is skipped without
     * error when mAdContainer is null.
     */
    @Override
    public boolean hideAd() {
        Log.i(TAG, "hideAd - Ad ");

        if (mAd == null) {
            Log.i(TAG, "null mAd");
            return false;
        }

        ((Banner) mAd).detach();
        ((Banner) mAd).setVisibility(View.GONE);

        // remove the view from the layout
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "null main activity");
            return false;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }


        if (mainActivity.mAdContainer != null) {
            if (mainActivity.mModel == null) {
                Log.e(TAG, "hideAd - null mainActivity.mModel");
                return false;
            }

            Log.i(TAG, "hideAd - Ad - removeView - identity hash of mAdContainer:" + mModel.identifyHashStr(mainActivity.mAdContainer) + " mBannerAd:" + mModel.identifyHashStr(mAd));

            mainActivity.mAdContainer.removeView((Banner) mAd);
        }

        return true;
    }

    /**
     * Builds the Banner right after the superclass start step, so loadAd can cache it directly.
     */
    @Override
    public void startAd() {
        Log.i(TAG, "startAd - Ad");
        super.startAd();

        createAd();
    }

    /**
     * Replaces mAd without hiding or detaching any previous Banner, so hide that one first if it
     * may still be in the layout.
     */
    public void createAd() {
        Log.i(TAG, "createAd - Ad");

        mAd = createAdBanner();
        if (mAd == null) {
            Log.i(TAG, "createAd - createAdBanner returned null ");
        }
    }

    /**
     * Returns null when MainActivity.getInstance is null, because the activity is the Banner's
     * context. bannerAd holds the outer object, since this inside the anonymous callback refers to
     * the callback itself.
     */
    private Banner createAdBanner() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.e(TAG, "createAdBanner - null main activity");
            return null;
        }

        final BannerAd bannerAd = this;

        return new Banner(mainActivity, "ContentTabTopBanner", Banner.BannerSize.STANDARD,
                new BannerCallback() {
                    // Each callback forwards its event to adCallbackInterface with this BannerAd
                    // and treats a null error as success. onAdRequestedToShow only logs.
                    @Override
                    public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                        if (cacheError != null)
                            Log.e(TAG, "Ad - banner - onAdLoaded - error:  " + cacheError.getCode().name());

                        adCallbackInterface.onAdLoaded(bannerAd, cacheError == null);
                    }

                    @Override
                    public void onAdRequestedToShow(ShowEvent showEvent) {
                        Log.i(TAG, "Ad - banner - onAdRequestedToShow");
                    }

                    @Override
                    public void onAdShown(ShowEvent showEvent, ShowError showError) {
                        if (showError == null) {
                            Log.i(TAG, "Ad - banner - onAdShown");
                        }
                        else {
                            Log.i(TAG, "Ad - banner - onAdShown error: " + showError.getCode().name());
                        }
                        adCallbackInterface.onAdShown(bannerAd, showError == null);
                    }

                    @Override
                    public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                        Log.i(TAG, "Ad - banner - onAdClicked");
                        adCallbackInterface.onAdClicked(bannerAd, (clickError == null));
                    }

                    @Override
                    public void onImpressionRecorded(ImpressionEvent event) {
                        Log.i(TAG, "Ad - banner - onImpressionRecorded - location:" + event.getAd().getLocation());
                        adCallbackInterface.onImpressionRecorded(bannerAd);
                    }

                }, null);
    }
}
