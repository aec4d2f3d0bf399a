package com.kk.androidclient.ad;

/**
 * What an Ad asks of and reports to its owner. The Object passed is always the Ad wrapper
 * (BannerAd or InterstitialAd), never the SDK's own ad object.
 */
public interface AdCallbackInterface {

    /**
     * This is asked only after the ad's own canShowAd returned true. Returning false skips
     * showing.
     */
    boolean canShowAd(Object ad);

    boolean canLoadAd();

    boolean isContentTab();

    void onAdLoaded(Object ad, boolean success);

    void onAdShown(Object ad, boolean success);

    void onAdClicked(Object ad, boolean clicked);

    void onAdDismiss(Object ad);

    void onImpressionRecorded(Object ad);
}
