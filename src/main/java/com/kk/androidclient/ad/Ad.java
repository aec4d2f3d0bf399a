package com.kk.androidclient.ad;

import android.util.Log;

import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.SharedViewModel;

/**
 * Base of BannerAd and InterstitialAd. The subclass says whether it may load or show and does it;
 * this class asks both the subclass and the owner (adCallbackInterface) before loading or showing.
 * mModel is taken from MainActivity when the owner attaches itself (set) and when the ad starts.
 */
public abstract class Ad {
    /**
     * Both the subclass and the owner must agree before an ad is loaded or shown. The subclass is
     * asked first, so the owner is not asked when the subclass refuses.
     */
    private static final String TAG = Ad.class.getSimpleName();

    protected AdCallbackInterface adCallbackInterface;
    protected SharedViewModel mModel;
    protected Object mAd;

    public Ad(AdCallbackInterface aci) {
        adCallbackInterface = aci;
    }

    public abstract boolean canLoadAd();

    public abstract boolean canShowAd();

    public abstract boolean loadAd();

    public abstract boolean showAd();

    public abstract boolean isAdLoaded();

    public abstract boolean hideAd();

    public void set(AdCallbackInterface aci) {
        adCallbackInterface = aci;
        setViewModel();
    }

    public void startAd() {
        Log.i(TAG, "startAd");
        // The model is fetched again here because set may have run while there was no
        // MainActivity, which left mModel unset.
        setViewModel();
    }

    public void stopAd() {
        Log.i(TAG, "stopAd");
    }

    public void load() {
        if (canLoadAd() && adCallbackInterface.canLoadAd()) {
            loadAd();
        } else {
            Log.i(TAG, "load - not now");
        }
    }

    public void showAdIfDoable() {
        if (canShowAd() && adCallbackInterface.canShowAd(this)) {
            showAd();
        } else {
            Log.i(TAG, "showAdIfDoable - not now");
        }
    }

    public void hideAdIfDoable() {
        // Hiding is never gated by canShowAd or the owner; it always reaches the subclass.
        hideAd();
    }

    /**
     * The ad break's turn for this ad: show it if it may be shown now.
     */
    public void doAdWork() {
        showAdIfDoable();
    }

    private void setViewModel() {
        MainActivity mainActivity = MainActivity.getInstance();
        // With no MainActivity, mModel keeps its previous value, which is null if it was never
        // set.
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }
        mModel = mainActivity.mModel;
    }
}
