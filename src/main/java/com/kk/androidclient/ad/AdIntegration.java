package com.kk.androidclient.ad;

import android.util.Log;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.KkApp;
import com.kk.androidclient.util.SharedViewModel;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class AdIntegration implements AdCallbackInterface {

    private static final String TAG = "AdIntegration";

    AdIntegrationCallBack adIntegrationCallBack;

    public void setViewModel() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }
        mModel = mainActivity.mModel;
    }

    // Callbacks for ad init, load and start events
    public interface AdIntegrationCallBack {

        void onInitAdCompleted();
        void onAllAdsLoaded();
        void onStartAdCompleted();
    }

    // min time is to prevent showing back to back ads, we want some spacing so not to annoy user
    // too much and result in user stopping the usage of the app altogether.
    public static final long MIN_WAIT_TIME_MS_NEXT_AD_SHOW = TimeUnit.SECONDS.toMillis(70);
    // floor time is to prevent request back to back ads, so that they should have shown
    // up before the next ad is requested
    public static final long WAIT_TIME_MS_NEXT_AD_REQUEST_FLOOR = TimeUnit.SECONDS.toMillis(50);

    public static final long WAIT_TIME_CHECK_INTERSTITIAL_SHOWN = TimeUnit.SECONDS.toMillis(3);
    public static final long WAIT_TIME_ABORT_AD_WORK = TimeUnit.SECONDS.toMillis(60);

    private BannerAd mBanner = new BannerAd(this);
    private InterstitialAd mInterstitial = new InterstitialAd(this);

    static Timer mAdWorkTimer = null;
    static Timer mAdWork2sLaterTimer = null;
    static Timer mAdLoadTimer = null;
    static Timer mAdWorkAbortTimer = null;
    static Timer mAdWorkShowBannerTimer = null;
    static Timer mAdWorkLateLoadInterstitialTimer = null;
    static Timer mAdWorkShowInterstitialTimer = null;
    static Timer mAdWorkAbortInterstitialTimer = null;
    static Timer untilWaitingDoneTimer = null;
    static Timer mSetupAdTimer = null;
    static Timer myTinyDelayTimer = null;

    public long adShownTS = 0;
    public long adWorkTS = 0;

    SharedViewModel mModel;

    private long showIntervalLowMS = WAIT_TIME_MS_NEXT_AD_REQUEST_FLOOR;
    private long showIntervalHighMS = MIN_WAIT_TIME_MS_NEXT_AD_SHOW;

    public AdIntegration(AdIntegrationCallBack adIntegrationCallBack) {
        Log.i(TAG, "AdIntegration - constructor");
        this.adIntegrationCallBack = adIntegrationCallBack;
    }

    public void showBannerIfDoable() {
        Log.i(TAG, "showBannerIfDoable - show banner");
        // canShowAd allows banners only while this flag is true, so a banner shows only during
        // this call.
        canShowBannerNow = true;
        mBanner.showAdIfDoable();
        canShowBannerNow = false;
    }

    public void doAdWorkNowIfNotAlreadyDoing() {

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (!mModel.shouldShowAd()) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - shouldShowAd false");
            return;
        }

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        if (!((KkApp) mainActivity.getApplication()).isInForeground()) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - App not in foreground, skip ad");
            return;
        }

        if (mModel.adWorkDoing) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - already doing - prevent reentry - just return");
            return;
        }

        if (mModel.adWorkDoingDisconnecting) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - adWorkDoingDisconnecting set - already doing it - just return");
            return;
        }

        if (mModel.tooSoonToConnect()) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - in waiting after ad break - don't start another ad break yet");
            return;
        }

        if (mModel.inTheMiddleOfAnOperation()) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - inTheMiddleOfAnOperation - don't start another ad break yet");
            return;
        }

        Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - setting adWorkDoingDisconnecting");
        // if we start the ad work, we don't want to repeat the ad work multiple times in doAdWorkLoadShowAdsLater and other places.
        mModel.adWorkDoingDisconnecting = true;

        mModel.adShownThisPeriod = false;

        // remember the VPN state at the start of the ad work
        mModel.VPNWasOff = isVPNOff();

        // indicate to user we are showing ad
        showAdBreakMsg();

        // let's delay for 2s before the actual work of ad disconnection is done so the user has a chance to read the message
        long adWaitTimeMS = 2000;
        Log.i(TAG, "doAdWorkShowBannerLater - Ad - 2s wait - after " + adWaitTimeMS + "ms - wait here for 2s to make sure the above message is visible to user before movingn forward which might triggeer another message which stops this one.");
        // The disconnect or ad work starts 2 s later so the ad break toast stays readable before
        // any other message replaces it.
        mAdWork2sLaterTimer = mainActivity.runTaskInBackground(adWaitTimeMS, mAdWork2sLaterTimer, () -> mainActivity.runOnUiThread(() -> {
            Log.i(TAG, "doAdWorkShowBannerLater - Ad - 2s wait -  after " + adWaitTimeMS + "ms call doAdWorkNowOrDisconnectFirst.");
            doAdWorkNowOrDisconnectFirst();
        }));
    }

    public void showAdBreakMsg() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }
        // indicate user this is an ad break
        Toast.makeText(mainActivity, R.string.ad_break, Toast.LENGTH_LONG).show();
    }

    public void doAdWorkNowOrDisconnectFirst() {

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }


        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        // With the VPN on, the ad work continues from doAdWorkAfterDisconnect once the disconnect
        // completes, which clears the disconnecting flag.
        if (mModel.VPNWasOff) {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - VPN off - do ad work now - flag:" + mModel.adWorkDoingDisconnecting);
            doAdWork();
        } else {
            Log.i(TAG, "doAdWorkNowIfNotAlreadyDoing - VPN on - disconnect it - flag:" + mModel.adWorkDoingDisconnecting);
            mainActivity.disconnectKkInBackground();
        }

    }

    /**
     * Order matters: the disconnecting flag is cleared and the disconnect time recorded before
     * doAdWork so waiting checks see this break.
     */
    public void doAdWorkAfterDisconnect() {
        mModel.adWorkDoingDisconnecting = false;
        mModel.setDisconnectedDueToAdTimestamp();
        doAdWork();
    }

    public void doAdWorkDueToBackgroundTimeExeeded() {
        mModel.setShowAdOnStartup(true);
        mModel.setDisconnectedDueToAdTimestamp();

        // indicate to user we are showing ad
        showAdBreakMsg();

        doAdWork();
    }

    public void doAdWork() {

        Log.i(TAG, "doAdWork");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (mModel.adWorkDoing) {
            Log.i(TAG, "doAdWork - already doing - prevent reentry - just return");
            return;
        }

        // Set before starting the ad so the startAd callback and any other trigger cannot start a
        // second round.
        mModel.adWorkDoing = true;

        if (!mModel.adStarted) {
            Log.i(TAG, "doAdWork - Ad - ad not yet started - startAd now in background");
            startAd( () -> {
                Log.i(TAG, "doAdWork - startAd completed - to call doAdWorkLoadShowAdsLater in background");
                doAdWorkLoadShowAdsLater();
            });
        } else {
            doAdWorkLoadShowAdsLater();
        }

        // in case the ad work incurs an exception that would prevent the set flag to reset,
        // we'll use this to end it.
        abortAdWorkIfTooLong(WAIT_TIME_ABORT_AD_WORK);
    }

    // Reloads missing ads, then schedules showing the banner and the interstitial.
    public void doAdWorkLoadShowAdsLater() {

        Log.i(TAG, "doAdWorkLoadShowAdsLater");

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (!mModel.adStarted) {
            Log.i(TAG, "doAdWorkLoadShowAdsLater - not yet started - just return");
            return;
        }

        boolean bReady = true;

        // Both ads must be loaded; a missing one triggers a reload, but the show timers below are
        // still scheduled and the interstitial timer aborts if it is still not loaded.
        bReady &= mInterstitial.isAdLoaded();
        bReady &= mBanner.isAdLoaded();

        long interstitialDelayMS = 0;

        if (!bReady) {
            Log.e(TAG, "doAdWorkLoadShowAdsLater - ads not yet loaded - retry load ads before showing");

            mBanner.load();

            // load the interstitial a little later
            long adLoadDelay = 4000;
            // The interstitial is loaded 4 s after the banner so the two requests are staggered.
            mAdWorkLateLoadInterstitialTimer = mainActivity.runTaskInBackground(adLoadDelay, mAdWorkLateLoadInterstitialTimer, () -> mainActivity.runOnUiThread(() -> {
                Log.i(TAG, "doAdWorkShowBannerLater - Ad - after " + adLoadDelay + "ms load interstitial ad.");
                mInterstitial.load();
            }));
        }

        if (mModel.adClickedRecently()) {
            Log.i(TAG, "doAdWorkLoadShowAdsLater - ad was clicked recently - as a result we should going through the ad work process and disconnect the VPN, but won't load/show ads ");
        }

        // user might have already switched to another tab, let's check to see.
        // the banner is only shown when user is in the Content tab.
        if (mainActivity.isCurrentFragmentContent()) {
            // on content tab now
            // let's start the timer to show the banner ad on the main activity after y seconds
            Log.i(TAG, "doAdWorkLoadShowAdsLater - on Content tab, schedule to show banner ad");
            // Banner after 4 to 5 s, and the interstitial that many ms plus 4 to 7 s more;
            // example: 4500 + 6000 gives the interstitial at 10500 ms. Off the Content tab it is
            // only 4 to 7 s.
            int randomBannerDelayMS = mModel.getRandomInt(4000, 5000);
            doAdWorkShowBannerLater(randomBannerDelayMS);

            interstitialDelayMS = randomBannerDelayMS;
        }

        // we'll request to show interstitial ad after y + x milliseconds, so the banner is shown before the interstitial.
        int interstitialExtraDelayMS = mModel.getRandomInt(4000, 7000);
        interstitialDelayMS += interstitialExtraDelayMS;

        Log.i(TAG, "doAdWorkLoadShowAdsLater - Ad - About to show interstitial in " + interstitialDelayMS + "ms - delay for Banner: " + (interstitialDelayMS-interstitialExtraDelayMS) + "ms ");
        doAdWorkShowInterstitialLater(interstitialDelayMS);
    }

    public void abortAdWorkIfTooLong(long waitTime) {

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        Log.i(TAG, "abortAdWorkBeingTooLong - start timer to show banner ad after:" + waitTime + "ms ");

        mAdWorkAbortTimer = mainActivity.runTaskInBackground(waitTime, mAdWorkAbortTimer, () -> mainActivity.runOnUiThread(() -> {
            Log.i(TAG, "abortAdWorkBeingTooLong - Ad - after " + waitTime + "ms abort ad work");

            if (mModel == null) {
                Log.e(TAG, "mModel is null");
                return;
            }

            // adWorkDone clears adWorkDoing, so a finished round makes this timer a no-op.
            if (!mModel.adWorkDoing) {
                // ad work is done, nothing to abort
                Log.i(TAG, "abortAdWorkBeingTooLong - ad done - just return");
                return;
            }

            if (!mModel.adStarted) {

                Log.e(TAG, "abortAdWorkBeingTooLong - Ad - ad not yet started - something is wrong.");

                adWorkAbort();

                return;
            }

            if (mModel.adShownThisPeriod) {
                // interstitial is shown, leave it to the user to close it; the flags get reset once it's dismissed.
                Log.e(TAG, "abortAdWorkBeingTooLong - Ad - interstitial shown - looks good - leave it to user to close it");
            } else {

                // The interstitial hasn't been shown in time, let's abort the ad work.
                Log.e(TAG, "abortAdWorkBeingTooLong - Ad - interstitial is not yet shown after 1 min since ad work started - something is wrong - abort ad work");

                adWorkAbort();
            }
        }));
    }

    boolean canShowBannerNow = false;

    public void doAdWorkShowBannerLater(long waitTime) {

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        // let's start the timer to show the banner ad on the main activity after a few seconds
        Log.i(TAG, "doAdWorkShowBannerLater - start timer to show banner ad after:" + waitTime + "ms ");

        mAdWorkShowBannerTimer = mainActivity.runTaskInBackground(waitTime, mAdWorkShowBannerTimer, () -> mainActivity.runOnUiThread(() -> {
            Log.i(TAG, "doAdWorkShowBannerLater - Ad - after " + waitTime + "ms show banner ad.");
            showBannerIfDoable();
        }));
    }

    public void doAdWorkShowInterstitialLater(long waitTime) {

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        Log.i(TAG, "doAdWorkShowInterstitialLater - start timer to show interstitial ad after:" + waitTime + "ms ");

        mAdWorkShowInterstitialTimer = mainActivity.runTaskInBackground(waitTime, mAdWorkShowInterstitialTimer, () -> mainActivity.runOnUiThread(() -> {

            Log.i(TAG, "doAdWorkShowInterstitialLater - Ad - after " + waitTime + "ms show interstitial ad.");

            boolean interstitialLoaded = mInterstitial.isAdLoaded();

            if (!interstitialLoaded) {

                // let's reset the ad work
                Log.i(TAG, "doAdWorkShowInterstitialLater - Ad - waited a few seconds but still interstitial is not loaded, abort ad work");
                adWorkAbort();

                return;
            }

            // let user know we are going to be showing ad
            Toast.makeText(mainActivity, R.string.tap_x_close_ad, Toast.LENGTH_LONG).show();

            mInterstitial.doAdWork();

            // if the ad is still not shown after a short wait while the ad work is pending,
            // user might have switched to another tab or something didn't work - abort the ad work.
            long curWaitTime = WAIT_TIME_CHECK_INTERSTITIAL_SHOWN;
            mAdWorkAbortInterstitialTimer = mainActivity.runTaskInBackground(curWaitTime, mAdWorkAbortInterstitialTimer, () -> mainActivity.runOnUiThread(() -> {
                // Aborts only if the ad is still loaded, not shown, and the round is still
                // pending, so a shown or already finished ad is left alone.
                if (mInterstitial.isAdLoaded() && !mModel.adShownThisPeriod && mModel.adWorkDoing) {
                    Log.i(TAG, "doAdWorkShowInterstitialLater - Ad - waited " + curWaitTime + "ms after requesting to show ad, but ad is still loaded, not shown/showing, and pending ad work flag is still set - user might have switched to another tab, or something didn't work, we'll abort ad work and let kk connect.");
                    adWorkAbort();
                }
            }));
        }));
    }

    public void adWorkDone() {

        Log.i(TAG, "adWorkDone");

        // ad break is done
        // hide banner if still showing
        // don't hide the interstitial, user will close it.
        hideBanner();

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        // Guard so the abort timers, failed show callbacks and dismissal do not each run the
        // completion steps.
        if (mModel.adWorkDoing == false) {
            Log.i(TAG, "adWorkDone - adWorkDoing false - just return - prevents reentry");
            return;
        }

        // ad work done - reschedule the ad work timer
        resetAdTimers();

        mainActivity.askUserReconnectNowOrLater();

        // Fires about 1 s before the required waiting ends; negative remainders are clamped so the
        // task runs at once.
        long waitMS = mModel.getRequiredWaitingRemaining() - 1000;
        if (waitMS < 0) {
            waitMS = 0;
        }

        // reschedule the ad work timer again once the required waiting is about done
        untilWaitingDoneTimer = mainActivity.runTaskInBackground(waitMS, untilWaitingDoneTimer, () -> {
            Log.i(TAG, "adWorkDone - untilWaitingDoneTimer fired to call resetAdTimers");
            resetAdTimers();
        });

        Log.i(TAG, "adWorkDone - untilWaitingDoneTimer scheduled for resetAdTimer");

        // reset the flag here, so that it can be reused.
        mModel.adWorkDoingDisconnecting = false;
        // now that ad work (start ad, load ad, show ad, and ad dismissed) is done
        // reset adWorkDoing flag for next ad work round to be handled.
        mModel.adWorkDoing = false;

        // latch on its current value instead of refreshing every time we use it
        Boolean showAdOnStartup = mModel.getShowAdOnStartup();
        if (((KkApp) mainActivity.getApplication()).isInForeground()) {
            Log.i(TAG, "adWorkDone - App in foreground - showAdOnStartupWasSet - reset the flag");
            mModel.setShowAdOnStartup(false);
        }

        mainActivity.runOnUiThread( () -> {

            if (!showAdOnStartup) {
                mainActivity.checkToRemindUserGoPremium(() -> {
                    mainActivity.runOnUiThread(() -> {
                        mainActivity.askUserReconnectNowOrLater();
                    });
                });
            }
            else {
                Log.i(TAG, "About to show remindUserAppBackgroundBehavior");

                mainActivity.remindUserAppBackgroundBehavior(() -> {

                    Log.i(TAG, "About to show checkToRemindUserGoPremium");

                    // must wait a little and then show the dialog - askUserReconnectNowOrLater
                    long tinyDelay = 300;
                    // Short pause so the previous dialog has closed before the next one is shown.
                    myTinyDelayTimer = mainActivity.runTaskInBackground(tinyDelay, myTinyDelayTimer, () -> {
                        Log.i(TAG, "must wait a little and then show the dialog - askUserReconnectNowOrLater");
                        mainActivity.runOnUiThread( () -> {
                            mainActivity.checkToRemindUserGoPremium(() -> {
                                mainActivity.runOnUiThread(() -> {
                                    mainActivity.askUserReconnectNowOrLater();
                                });
                            });
                        });
                    });
                });
            }
        });
    }

    public void adWorkAbort() {

        Log.i(TAG, "adWorkAbort");

        // Abort shares all completion steps, including the reconnect prompt and timer reset.
        adWorkDone();
    }

    public boolean isVPNOff() {
        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        return mModel.isVPNOff();
    }

    public void resetAdTimers() {

        scheduleInitiatingAdWorkReset();
    }

    public void scheduleInitiatingAdWorkReset() {
        scheduleInitiatingAdWorkEx(false, true);
    }

    public void scheduleInitiatingAdWorkLater() {
        scheduleInitiatingAdWorkEx(false, false);
    }

    // schedules the next ad work attempt; the timer reschedules itself after each run
    public void scheduleInitiatingAdWorkEx(boolean force, boolean resetTimer) {

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        long adWaitTimeMS = showIntervalLowMS;

        long currentTS = System.currentTimeMillis();

        long remainingTicks = 0;

        // Milliseconds since the last ad work started or the last interstitial was dismissed; with
        // adWorkTS at 0 this is the whole epoch time and that branch is skipped.
        long alreadyTicked =  (currentTS - adWorkTS);

        // Priority is reset, then force, then the remaining-interval retry; the order matters
        // because resetTimer always wins and waits the full high interval.
        if (resetTimer == true) {
            // this is our regular timer reset
            adWaitTimeMS = showIntervalHighMS;
            Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - reset timer to start after " + TimeUnit.MILLISECONDS.toSeconds(adWaitTimeMS) + " seconds (" + adWaitTimeMS + "ms) ");
        } else if (force == true) {
            // this is forcing an ad work
            adWaitTimeMS = 1000;
            Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - force to show now after " + TimeUnit.MILLISECONDS.toSeconds(adWaitTimeMS) + " seconds (" + adWaitTimeMS + "ms) ");
        } else if (adWorkTS > 0 && alreadyTicked < (showIntervalHighMS)) {
            // needs to retry

            // let's remove what's already elapsed to get the ticks remaining till the next ad work round.
            remainingTicks = showIntervalHighMS - alreadyTicked;

            // never wait longer than the full interval
            remainingTicks = Math.min(showIntervalHighMS, remainingTicks);

            // let's ensure that we won't have the request ad work to run too soon after the
            // previous one and thus trying to prevent reentries.
            remainingTicks = Math.max(showIntervalLowMS, remainingTicks);


            adWaitTimeMS = remainingTicks;

            Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - Too soon to show ad again -  check against " + showIntervalHighMS + "s adShownTS:" + adWorkTS + " now:" + currentTS + " - ticks so far:" + (currentTS - adWorkTS) + "ms");

        } else if (adWorkTS <= 0) {
            // first run - wait the full interval
            adWaitTimeMS = showIntervalHighMS;
        }

        Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - retry showing ad" +
                        " after " + TimeUnit.MILLISECONDS.toSeconds(adWaitTimeMS) + " seconds (" + adWaitTimeMS + "ms) " +
                        "-  wait time " + TimeUnit.MILLISECONDS.toSeconds(showIntervalHighMS)+ " adShownTS:" + TimeUnit.MILLISECONDS.toSeconds(adWorkTS) + "s now:" + TimeUnit.MILLISECONDS.toSeconds(currentTS) + "s");

        long delayInNext = adWaitTimeMS;

        // Passing the previous timer lets runTaskInBackground manage the old schedule, and the
        // task reschedules itself at the end, so there is one continuous chain of checks.
        mAdWorkTimer = mainActivity.runTaskInBackground(adWaitTimeMS, mAdWorkTimer, () -> mainActivity.runOnUiThread( () -> {

            Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - to call doingAdWorkNow after " + delayInNext + "ms");

            if (mModel == null) {
                Log.e(TAG, "mModel is null");
                return;
            }

            // Only adWorkDoing is checked here; doAdWorkNowIfNotAlreadyDoing repeats this and the
            // other guards itself.
            if (!mModel.adWorkDoing) {

                doAdWorkNowIfNotAlreadyDoing();
                Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - not doing ad work - prepareDoAdWorkNow called - let adIntegration do doAdWork");
                // Set even when the call above returned early on a guard, so the next check waits
                // from this attempt rather than firing again at once.
                adWorkTS = System.currentTimeMillis();

            } else {
                // ad work is in progress - leave it be
                Log.i(TAG, "scheduleInitiatingAdWorkEx - Ad - doing ad work - leave it for AdIntegration to call doAdWork later");
            }

            // regular timer to check for the next ad work
            scheduleInitiatingAdWorkLater();

        } ));
    }

    public boolean longEnoughToShowAdForFullScreen() {

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return false;
        }

        boolean ret = false;

        int adInterval = mModel.mJni.getAdIntervalMaxScreen();

        long now = System.currentTimeMillis();

        // interval is in sec, need to convert to ms
        if (adShownTS + adInterval * 1000L <= now) {
            ret = true;
        }

        Log.i(TAG, "longEnoughToShowAdForFullScreen:" + ret + "  - interval = " + adInterval + " now - adShownTS =" + (now - adShownTS));

        return ret;
    }

    @Override
    public boolean canShowAd(Object o) {
        boolean ret = false;

        // ads are shown only while the VPN is off; banners only when explicitly allowed
        if (isVPNOff() == true) {
            if (o instanceof InterstitialAd) {
                ret = true;
            } else {
                ret = canShowBannerNow;
            }
        }

        return ret;
    }


    @Override
    public boolean canLoadAd() {
        boolean ret = false;

        // ads are loaded only while the VPN is off
        if (isVPNOff() == true) {
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean isContentTab() {
        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return false;
        }

        return mainActivity.isCurrentFragmentContent();
    }

    @Override
    public void onAdLoaded(Object o, boolean result) {

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (o instanceof InterstitialAd) {

            Log.i(TAG, "onAdLoaded - interstitial - success? " + result);

            if (result) {
                mModel.mJni.interstitialAdLoaded();

                // we need both banner and interstitial to be loaded before continuing.
                if (mBanner.isAdLoaded()) {
                    Log.i(TAG, "Interstitial and banner are both loaded");
                    mainActivity.onAllAdsLoaded();
                } else {
                    Log.i(TAG, "Interstitial is loaded but banner is not loaded yet");
                }

            } else {
                Log.i(TAG, "onAdLoaded - interstitial - failed to load - abort ad work, and auto reconnect kk");
                mModel.mJni.interstitialAdFailedToLoad();

                // A failed interstitial load ends the round at once, as there is nothing to show.
                adWorkAbort();
            }

        } else if (o instanceof BannerAd) {
            Log.i(TAG, "onAdLoaded - banner - success? " + result);

            if (result) {
                mModel.mJni.bannerAdLoaded();

                // we need both banner and interstitial to be loaded before continuing.
                if (mInterstitial.isAdLoaded()) {
                    Log.i(TAG, "Interstitial and banner are both loaded");
                    mainActivity.onAllAdsLoaded();
                } else {
                    Log.i(TAG, "Banner is loaded but Interstitial is not loaded yet");
                }
            } else {
                mModel.mJni.bannerAdFailedToLoad();
            }
        }
    }

    @Override
    public void onAdShown(Object o, boolean bShownSuccess) {

        Log.i(TAG, "onAdShown ");

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (o instanceof InterstitialAd) {

            if (bShownSuccess) {

                // load the next interstitial
                mInterstitial.load();

                mainActivity.mJni.interstitialAdShown();

                // Marks the round as shown, so the 60 s abort leaves the interstitial for the user
                // to close.
                mModel.adShownThisPeriod = true;

            } else {
                Log.i(TAG, "onAdShown - interstitial - failed to show - abort ad work, and auto reconnect kk");
                adWorkAbort();
            }

            // Updated on failure too, so a failed show still delays the next full-screen ad.
            adShownTS = System.currentTimeMillis();

        } else if (o instanceof BannerAd) {
            if (bShownSuccess==true) {
                Log.i(TAG, "onAdShown - Don't load banner as hideAd will destroy the loaded ad and require another load later anyways");
            }
        }
    }

    @Override
    public void onAdClicked(Object o, boolean bClicked) {
        Log.i(TAG, "onAdClicked ");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (o instanceof InterstitialAd) {

            if (bClicked) {
                // log that we have been clicking ad recently
                mModel.interstitialAdClicked();
            }

        } else if (o instanceof BannerAd) {

            if (bClicked) {
                // log that we have been clicking ad recently
                mModel.bannerAdClicked();
            }
        }
    }

    @Override
    public void onAdDismiss(Object adUnitObj) {

        Log.i(TAG, "onAdDismiss ");

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }


        if (adUnitObj instanceof InterstitialAd) {

            Log.i(TAG, "onAdDismiss - interstitial is dismissed - now hide banner - reset both ads' timers so they don't show up one after another");

            // mark it done.
            adWorkTS = System.currentTimeMillis();

            hideBanner();
            adWorkDone();
        }
    }

    @Override
    public void onImpressionRecorded(Object o) {
        Log.i(TAG, "onImpressionRecorded ");
    }

    public void hideBanner() {
        mBanner.hideAdIfDoable();
    }

    public void showBanner() {
        showBannerIfDoable();
    }

    public void stopAd() {

        Log.i(TAG, "stopAd");

        mBanner.stopAd();
        mInterstitial.stopAd();

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        // reset the flag so that startAd can run again
        mModel.adStarted = false;

        Log.i(TAG, "stopAd called");

        mModel.appendUISideLogMessage("stopa");
    }

    public void startAdLater(int msDelay) {
        startAdLaterEx(msDelay, true);
    }

    public void startAdLaterEx(int msDelay, boolean ignoreAdStarted) {

        Log.i(TAG, "startAdLaterEx - start Ad in " + msDelay + " ms force:" + ignoreAdStarted);

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        setViewModel();

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        mModel.appendUISideLogMessage("strtale");

        if (!ignoreAdStarted) {
            // this just means, if the ad hasn't been started prior then we can start it.
            if (mModel.adStarted) {
                Log.i(TAG, "startAdLaterEx - just return - force: " + ignoreAdStarted + " not true and adStarted flag is set");
                return;
            }
        }

        // The delay task runs off the UI thread so the tracking lookup can block; starting the ad
        // is switched to the UI thread.
        mSetupAdTimer = mainActivity.runTaskInBackground(msDelay, mSetupAdTimer, ()-> {

            processUserLimitedAdTracking(); // Ad - to check if ads should be non-personalized

            mainActivity.runOnUiThread(() -> {
                if (!ignoreAdStarted) {
                    // the ad might have been started while waiting, check again.
                    if ((mModel == null) || mModel.adStarted) {
                        Log.i(TAG, "startAdLaterEx - Ad - force: " + ignoreAdStarted + " is not set and adStarted flag is set - no need to restart Ad");
                        if (mModel != null) {
                            mModel.appendUISideLogMessage("strtale-ntra");
                        }
                        return;
                    }
                }

                Log.i(TAG, "startAdLaterEx - Ad - call startAd - force: " + ignoreAdStarted + " set or adStarted flag is not set");
                mModel.appendUISideLogMessage("strtale-csa");
                startAd();
            });
        });
    }

    public void startAd() {
        startAd( () -> {
            Log.i(TAG, "startAd - Ad - startAd completed - about to call onStartAdCompleted");
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity == null) {
                Log.i(TAG, "null main activity");
                return;
            }
            mainActivity.onStartAdCompleted();
        });
    }

    public void startAd(Runnable runnable) {

        Log.i(TAG, "startAd - Ad  - start");

        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            Log.i(TAG, "null main activity");
            return;
        }

        setViewModel();

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        mModel.appendUISideLogMessage("strtad");

        // interval is in sec and need to convert to ms
        long interval = Math.max(mModel.mJni.getAdInterval(), 60L);
        showIntervalHighMS = TimeUnit.SECONDS.toMillis(interval);
        Log.i(TAG, "startAd - Ad - interval set:" + (showIntervalHighMS) + "/" + (showIntervalLowMS) + "ms");

        mBanner.set(this);
        mInterstitial.set(this);

        // Restarts the ad timer chain even when the checks below stop startAd.
        resetAdTimers();

        // don't start the ads while the VPN is on
        if (!mModel.isVPNOff()) {
            Log.i(TAG, "startAd - Ad - abort - VPN is on");
            return;
        }

        if (mModel.adStarted) {
            Log.i(TAG, "startAd - Ad - abort - adStarted true - already started");
            return;
        }

        if (mModel.adInitiated) {

            if (!mModel.shouldShowAd()) {
                Log.i(TAG, "startAd - Ad - abort - shouldShowAd returned false");
                mModel.appendUISideLogMessage("strtad-a");
                return;
            }

            // ad inited, let's stop the old ads
            stopAd();

            mBanner.startAd();
            mInterstitial.startAd();

            mModel.adStarted = true;


            Log.i(TAG, "startAd - Ad - done");
            mModel.appendUISideLogMessage("strtsf-d");

            runnable.run();

        } else {
            // not inited yet, init first,
            initAd( () -> {
                Log.i(TAG, "startAd - Ad - initAd completed - to run startAd");
                // Recursion is bounded: only on success (adInitiated true) does this call come
                // back, to the started branch; a failed init is tried again by the next ad work
                // round that the ad timers start.
                if (mModel.adInitiated) startAd(runnable);
            });

            Log.i(TAG, "startAd - Ad - starting ");
        }
    }

    public void initAd() {
        initAd(()-> {
            Log.i(TAG, "initAd - Ad - adInit completed - caller later to run startAd");
        });
    }

    private void initAd(Runnable runnable) {

        Log.i(TAG, "initAd - Ad");

        if (mModel == null) {
            Log.e(TAG, "mModel is null");
            return;
        }

        if (mModel.adInitiated) {
            Log.i(TAG, "initAd - Ad - already done - no need to redo it");
            mModel.appendUISideLogMessage("inita-no");
            return;
        }

        if (mModel.isPremium) {
            // no need to run ads for these
            Log.i(TAG, "initAd - Ad - abort - don't run ad for premium mode");
            mModel.appendUISideLogMessage("inita-p");
            return;
        }

        initAdEx(runnable);

        return;
    }

    private void initAdEx(Runnable runnable) {

        Log.i(TAG, "initAdEx - Ad");

    MainActivity mainActivity = MainActivity.getInstance();
    if (mainActivity == null) {
        Log.i(TAG, "null main activity");
        return;
    }

    if (mModel == null) {
        Log.e(TAG, "mModel is null");
        return;
    }

    if (!mModel.isVPNOff()) {
        Log.i(TAG, "initAdEx - Ad - abort - VPN is on");
        return;
    }

    if (mModel.doingAdInit) {
        Log.i(TAG, "initAdEx - Ad - already doing - prevent reentry - just return");
        return;
    }

    Log.i(TAG, "initAdEx - Ad - setting doingAdInit");
    mModel.doingAdInit = true;

GDPR.GDPR_CONSENT chartboostConsent;

// mUserLimitedTracking is only filled by processUserLimitedAdTracking, which runs on the
// startAdLaterEx timer; an init reached another way before that keeps the default false and sends
// behavioral consent.
if (mUserLimitedTracking) {
        chartboostConsent = GDPR.GDPR_CONSENT.NON_BEHAVIORAL;
        } else {
        chartboostConsent = GDPR.GDPR_CONSENT.BEHAVIORAL;
        }

        Log.i(TAG, "initAdEx - chartboostConsent:" + chartboostConsent);

        Log.i(TAG, "initAdEx - Ad - initialize to start");

        // Consent is registered before startWithAppId so the SDK has it from its first request.
        Chartboost.addDataUseConsent(mainActivity, new GDPR(chartboostConsent));
        Chartboost.addDataUseConsent(mainActivity, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));

        String adAppId = mModel.getAdAppId();
        String adAppSignature = mModel.getAdAppSignature();

        if (mainActivity.mJni.isKkTestSite()) {
        Log.i(TAG, "initAdEx - use test ChartBoost appId:" + adAppId);
        } else {
        Log.i(TAG, "initAdEx - use ChartBoost appId:" + adAppId);

        }

        // Both values are needed by startWithAppId; clearing doingAdInit here is required,
        // otherwise every later init attempt would be refused as a reentry.
        if (adAppId.isEmpty() || adAppSignature.isEmpty()) {
        Log.e(TAG, "initAdEx - ChartBoost appId, appSignature empty - id:" + adAppId + " signature empty:" + adAppSignature.isEmpty());
        mModel.doingAdInit = false;
        return;
        }

        Log.i(TAG, "initAdEx - Ad - to start startWithAppId");

        // Init is asynchronous; doingAdInit stays true until the callback runs, so a second
        // initAdEx call in the meantime returns early. On success or failure the flag is cleared,
        // onInitAdCompleted fires and the runnable runs; startAd's runnable re-enters startAd only
        // when init succeeded.
        Chartboost.startWithAppId(
        mainActivity,
        adAppId,
        adAppSignature,
        error -> {
        if (error == null) {
            Chartboost.setLoggingLevel(LoggingLevel.ALL);
            mModel.adInitiated = true;
            Log.i(TAG, "initAdEx - success - Ad SDK initialized - Chartboost SDK version:" + Chartboost.getSDKVersion());
            logGDPRConsent();
            mModel.appendUISideLogMessage("inita-d");
        } else {
            mModel.adInitiated = false;
            Log.e(TAG, "initAdEx - failure - Ad SDK initialization failure - error code:" + error.getCode() + " error:" + error.toString());
            mModel.appendUISideLogMessage("inita-f");
        }

        mModel.doingAdInit = false;

            MainActivity currentActivity = MainActivity.getInstance();
        if (currentActivity == null) {
            Log.e(TAG, "startAd - null main activity");
            return;
        }

            currentActivity.onInitAdCompleted();

            runnable.run();
        });
    }
    
    private void logGDPRConsent(){

        MainActivity mainActivity = MainActivity.getInstance();

        if (mainActivity == null) {
            Log.e(TAG, "logGDPRConsent - null main activity");
            return;
        }

        GDPR consent = null;
        try {
            consent = (GDPR) Chartboost.getDataUseConsent(mainActivity, "gdpr");
        } catch (Exception e) {
            Log.e(TAG, "Chartboost - Cannot parse consent to GDPR: " + e);
        }
        if (consent != null) {
            String gdprConsent = consent.getConsent();
            if (GDPR.GDPR_CONSENT.BEHAVIORAL.getValue().equals(gdprConsent)) {
                Log.i(TAG, "Chartboost - GDPR is BEHAVIORAL");

            } else if (GDPR.GDPR_CONSENT.NON_BEHAVIORAL.getValue().equals(gdprConsent)) {
                Log.i(TAG, "Chartboost - GDPR is NON_BEHAVIORAL");
            } else {
                Log.e(TAG, "Chartboost - GDPR is INVALID CONSENT");
            }
        } else {
            Log.i(TAG, "Chartboost - GDPR is not set");
        }

    }

    boolean userLimitedAdTrackingProcessed = false;

    public void processUserLimitedAdTracking() {
        // The advertising-id lookup is done once per instance; later calls keep the first answer
        // even if the user changes the setting.
        if (userLimitedAdTrackingProcessed) {
            Log.i(TAG, "processUserLimitedAdTracking - Ad - already done - just return");
            return;
        }
        // only process it once
        userLimitedAdTrackingProcessed = true;

        mUserLimitedTracking = userLimitedTracking();
    }

    boolean mUserLimitedTracking = false;

    public boolean userLimitedTracking() {

        boolean bUserLimitedAdTracking = false;
        try {
            // getAdvertisingIdInfo blocks, so this must not run on the UI thread; startAdLaterEx
            // calls it from the background timer before switching to the UI thread.
            AdvertisingIdClient.Info adIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(KkApp.getContext());
            String lAdID = (adIdInfo != null ? adIdInfo.getId() : "");
            // Any exception here, including a null adIdInfo, is caught below and leaves the result
            // false, meaning tracking is treated as not limited.
            bUserLimitedAdTracking = adIdInfo.isLimitAdTrackingEnabled();

            Log.i(TAG, "userLimitedTracking - Ad - userLimitedTracking:" + bUserLimitedAdTracking + " adId=" + lAdID);

        } catch (Exception e) {

            e.printStackTrace();

            Log.i(TAG, "userLimitedTracking - Ad -  We'll treat it as if user didn't limit ad tracking - exception:" + " There is a problem with the Google Play Services library, which is required for Android Advertising ID support. The Google Play Services library should be integrated in any app shipping in the Play Store that uses analytics or advertising.");
        }

        return bUserLimitedAdTracking;
    }
}
