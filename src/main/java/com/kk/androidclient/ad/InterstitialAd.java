/*
 * Wraps a full-screen interstitial from the ad SDK behind the same start, load, show and stop
 * cycle as the banner wrapper. startAd or loadAd creates the Interstitial through createAd, loadAd
 * asks it to cache, and showAd asks it to show. Unlike the banner, it is built without an activity
 * and placed in no layout, so hideAd has nothing to undo and the tab is never checked. The
 * callback built in createAdInterstitial forwards each SDK event, including dismissal, to
 * adCallbackInterface.
 */
package com.kk.androidclient.ad;

import android.util.Log;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.KkApp;

public class InterstitialAd extends Ad {
    private static final String TAG = InterstitialAd.class.getSimpleName();

    public InterstitialAd(AdCallbackInterface aci) {
        super(aci);
    }

    /**
     * Caching needs a model that allows ads and has no recent click, a live MainActivity and the
     * app in the foreground. mAd is not required because loadAd creates it when it is missing.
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

        return true;
    }

    /**
     * Adds a non-null mAd to the canLoadAd gates, since showAd has nothing to show otherwise.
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
            Log.e(TAG, "canShowAd - null main activity");
            return false;
        }

        if (!((KkApp) mainActivity.getApplication()).isInForeground()) {
            Log.i(TAG, "canShowAd - App not in foreground, skip ad");
            return false;
        }

        if (mAd == null) {
            Log.e(TAG, "canShowAd - null mAd");
            return false;
        }

        return true;
    }

    /**
     * There is no view to remove, so only the reference is dropped after the superclass stop step.
     * A later startAd or loadAd creates a new Interstitial.
     */
    @Override
    public void stopAd() {
        Log.i(TAG, "stop - Ad");

        super.stopAd();

        mAd = null;
    }

    /**
     * Refuses while the model reports a VPN and creates the Interstitial on demand. A true result
     * only means caching was requested; the outcome is reported later through onAdLoaded.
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
                Log.i(TAG, "loadAd - null mAd");
                createAd();
                return false;
            }
        }

        ((Interstitial) mAd).cache();

        return true;
    }


    /**
     * Checks only the model, the VPN state and mAd. Whether the ad is cached is left to canShowAd
     * and isAdLoaded, which this method does not call.
     */
    @Override
    public boolean showAd() {
        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        if (!mModel.isVPNOff()) {
            Log.i(TAG, "showAd - Ad - abort - VPN is on");
            return false;
        }

        if (mAd == null) {
            Log.i(TAG, "showAd - Ad - null mAd");
            return false;
        }

        ((Interstitial) mAd).show();

        Log.i(TAG, "showAd - Ad - show() called");

        return true;
    }

    /**
     * Reflects the SDK's cached state for the current Interstitial. It stays false after stopAd
     * until a new one is created and cached.
     */
    @Override
    public boolean isAdLoaded() {
        Log.i(TAG, "isAdLoaded - Ad");
        if (mAd == null) {
            Log.i(TAG, "null mAd");
            return false;
        }

        boolean loaded = ((mAd != null) && ((Interstitial) mAd).isCached());
        Log.i(TAG, "isAdLoaded - Ad - loaded? " + loaded);

        return loaded;
    }

    /**
     * Returns true without acting, since an interstitial has no view in the layout to remove.
     */
    @Override
    public boolean hideAd() {
        Log.i(TAG, "hideAd - Ad - nothing to do to hide interstitial - shouldn't have been called");

        return true;
    }

    /**
     * Builds the Interstitial right after the superclass start step, so a later loadAd can cache
     * it directly.
     */
    @Override
    public void startAd() {
        Log.i(TAG, "startAd");
        super.startAd();

        createAd();
    }

    /**
     * Replaces mAd with a new Interstitial and simply drops the previous object.
     */
    public void createAd() {
        Log.i(TAG, "createAd - Ad");

        mAd = createAdInterstitial();
        if (mAd == null) {
            Log.i(TAG, "createAd - createAdInterstitial returned null");
        }
    }

    /**
     * Needs no MainActivity, because the Interstitial is built only from its placement name and
     * the callback. interstitialAd holds the outer object, since this inside the anonymous
     * callback is the callback itself.
     */
    private Interstitial createAdInterstitial() {
        final InterstitialAd interstitialAd = this;
        return new Interstitial("Interstitial",
                new InterstitialCallback() {

                    // Each callback forwards its event to adCallbackInterface with this
                    // InterstitialAd and treats a null error as success. onAdRequestedToShow only
                    // logs.
                    @Override
                    public void onAdLoaded(CacheEvent cacheEvent, CacheError cacheError) {
                        Log.i(TAG, "Ad - Interstitial - onAdLoaded");
                        if (cacheError != null) {
                            Log.i(TAG, "Ad - Interstitial - onAdLoaded error: " + cacheError.getCode().name());
                        }
                        adCallbackInterface.onAdLoaded(interstitialAd, (cacheError == null));
                    }

                    @Override
                    public void onAdRequestedToShow(ShowEvent showEvent) {
                        Log.i(TAG, "Ad - Interstitial - onAdRequestedToShow");
                    }

                    @Override
                    public void onAdShown(ShowEvent showEvent, ShowError showError) {
                        if (showError == null) {
                            Log.i(TAG, "Ad - Interstitial - onAdShown");
                        } else {
                            Log.i(TAG, "Ad - Interstitial - onAdShown error: " + showError.getCode().name());
                        }
                        adCallbackInterface.onAdShown(interstitialAd, (showError == null));
                    }

                    @Override
                    public void onAdClicked(ClickEvent clickEvent, ClickError clickError) {
                        Log.i(TAG, "Ad - Interstitial - onAdClicked");
                        adCallbackInterface.onAdClicked(interstitialAd, (clickError == null));
                    }

                    // Only the interstitial reports dismissal, which lets adCallbackInterface
                    // react once the full-screen ad is closed.
                    @Override
                    public void onAdDismiss(DismissEvent event) {
                        Log.i(TAG, "Ad - Interstitial - onAdDismiss");
                        adCallbackInterface.onAdDismiss(interstitialAd);
                    }


                    @Override
                    public void onImpressionRecorded(ImpressionEvent event) {
                        Log.i(TAG, "Ad - Interstitial - onImpressionRecorded - location:" + event.getAd().getLocation());
                        adCallbackInterface.onImpressionRecorded(interstitialAd);
                    }

                }, null
        );
    }
}
