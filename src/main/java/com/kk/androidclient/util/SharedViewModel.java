/*
 * Keeps the state that the screens of an Android VPN client share, and the decisions built on it.
 * It holds connection flags, verification state and ad settings, and persists small values in the
 * kkPersistentKeyValuePairs singleton store. Event channels are LiveData fields created on first
 * access; each `set...NotifyObservers` method pushes a value to whoever observes the matching
 * getter. Decision methods combine `mJni` queries with local flags and stored time stamps: which
 * ad ids to use, how long to wait before reconnecting, and whether email is required. Action
 * methods call `mJni` and then ask `MainActivity.getInstance()` to connect in the background. A 30
 * minute CountDownTimer clears the verification request flags, and ChangeCounter enforces per-day
 * change limits through the same store.
 */
package com.kk.androidclient.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Debug;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class SharedViewModel extends ViewModel
{
    private static String TAG = "SharedViewModel";
    /**
     * Obtained once when the model is built, by passing null to getInstance, and used by the
     * methods below for account, ad, premium, email and verification calls.
     */
    public JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);
    /**
     * Only sendVerificationCode assigns it, and it cancels any earlier timer before replacing it.
     * onCleared cancels whatever timer is left, so onFinish cannot clear flags after the model is
     * gone.
     */
    public CountDownTimer verificationTimer;

    /**
     * Seconds since the epoch, taken in the constructor; appStartedForAtLeast measures elapsed
     * time from it.
     */
    public long appStartTsInSecond = 0; // this won't change during the lifecycle.

    /**
     * Grows by one "HH:mm:ss|text" line on each appendUISideLogMessage call. The constructor seeds
     * it with a line holding only a time stamp and the separator.
     */
    public String UISideLog;

    /**
     * Store key for an int flag: setShowAdOnStartup writes 1 for show and 0 for don't show.
     */
    public static final String SHOW_AD_ON_STARTUP = "show_ad_on_startup";
    /**
     * Store key whose value is wall-clock milliseconds written as decimal text.
     * setDisconnectedDueToAdTimestamp writes it, and getRequiredWaitingRemaining reads it back
     * through getDisconnectedDueToAdTimestamp.
     */
    public String disconnectedDueToAdTimestampKey = "disconnectedDueToAdTimestamp";
    public boolean acctNumberValidOnConnected = false;

    // These might be updated asynchronously by workers. So make it volatile
    public volatile boolean adWorkDoingDisconnecting = false;
    public volatile boolean adShownThisPeriod = false;
    public volatile boolean adWorkDoing = false;
    public volatile boolean VPNWasOff = false;


    /**
     * Fallback set: getAdAppId and getAdAppSignature return its Chartboost fields when the account
     * number is invalid or when the library returns an empty value.
     */
    AdAcct adAcctProd = new AdAcct(
        "YOUR_PROD_APP_ID",
        "YOUR_PROD_BANNER_UNIT_ID",
        "YOUR_PROD_INTERSTITIAL_UNIT_ID",
        // Chart Boost
        "YOUR_PROD_CHARTBOOST_APP_ID",
        "YOUR_PROD_CHARTBOOST_APP_SIGNATURE");

    /**
     * Used in place of the production set only when the account number is valid and mJni reports
     * the test site.
     */
    AdAcct adAcctTest = new AdAcct(
        "YOUR_TEST_APP_ID",
        "YOUR_TEST_BANNER_UNIT_ID",
        "YOUR_TEST_INTERSTITIAL_UNIT_ID",
        // Chart Boost
        "YOUR_TEST_CHARTBOOST_APP_ID",
        "YOUR_TEST_CHARTBOOST_APP_SIGNATURE");


    public Boolean adInitiated = false;
    public Boolean adStarted = false;
    public Boolean doingAdInit = false;

    public int no_auto_connect = 0;

    public boolean emailRecommendedRemindedUserAlready = false;
    public String intentPath = null;
    public String intentDestination = null;
    public String intentDefaultValue = null;

    public boolean showAdOnStartupWasSet = false;
    public boolean userRequestedDisconnect = false;
    public boolean userRequestedConnect = false;
    public boolean userGrantedVpnPermission = false;
    public long previousSwtichTimestamp = 0;
    public boolean isPremium = false;
    public String savedContentTabLinkUrl = "";

    /**
     * Stays at -1 until setPriorSelectedRegionPos stores a position.
     */
    private int priorSelectedRegionPos = -1;
    private boolean shareFragmentFullScreenMode = false;
    private boolean connectAfterDisconnectFlag = false;

    /**
     * These four channels get a starting value on first access: an empty string, false, or
     * VERFICATION_NOT_STARTED. The connection-event channels further down start with no value at
     * all.
     */
    private MutableLiveData<String> googleOtp;
    private MutableLiveData<Boolean> premiumServiceFlag;
    private MutableLiveData<Integer> emailVerificationReturned;
    private MutableLiveData<Integer> mobilelVerificationReturned;


    /********
     * user status updates - kkConnected or kkDisconnected broadcast
     */
    private boolean kkJustStarted = true;

    /********
     * vpn state updates - kkConnected or kkDisconnected broadcast
     */
    private MutableLiveData<Boolean> kkTimedOutShowConnected;
    private MutableLiveData<Boolean> kkTimedOutShowNotConnected;
    private MutableLiveData<Boolean> kkDisconnecting;
    private MutableLiveData<Boolean> kkWebServerDataReady;

    /**
     * Plain fields rather than LiveData, so setting them notifies nobody; isVPNOff reads all
     * three.
     */
    private boolean mIsConnected = false;
    boolean mConnecting = false;
    boolean mDisconnecting = false;

    /************
     * connect status updates
     */
    private MutableLiveData<Boolean> connectedMsgReceived;
    private MutableLiveData<Boolean> disconnectingMsgReceived;
    private MutableLiveData<Boolean> connectingMsgReceived;
    private MutableLiveData<Boolean> disconnectedMsgReceived;
    private MutableLiveData<Boolean> noNetworkMsgReceived;
    private MutableLiveData<Integer> disconnectedBecauseMsgReceived;

    /**
     * Holds the latest byte count passed to setUsedDataReceivedNotifyObservers.
     */
    private MutableLiveData<Long> usedDataReceived;


    /**
     * Seeds the UI log before recording the start time. A ViewModel outlives configuration changes
     * of its owner, so this runs once per owner scope, not once per screen rotation.
     */
    public SharedViewModel()
    {
        appendUISideLogMessage("");
        appStartTsInSecond = System.currentTimeMillis()/1000;
        Log.i(TAG, "SharedViewModel - app SharedViewModel recreated - appStartTsInSecond: " + appStartTsInSecond);
    }

    /**
     * Stores milliseconds, not seconds, so getRequiredWaitingRemaining can subtract it directly
     * from System.currentTimeMillis().
     */
    public void setDisconnectedDueToAdTimestamp()
    {
        long ts = System.currentTimeMillis();
        getStore().put(disconnectedDueToAdTimestampKey, ts + "");
    }

    /**
     * A stored value that is null or not a decimal long makes Long.parseLong throw
     * NumberFormatException, and the method then returns 0. getRequiredWaitingRemaining treats 0
     * as "no disconnect for an ad recorded".
     */
    public long getDisconnectedDueToAdTimestamp()
    {
        String disconnectedDueToAdTimestampStr = getStore().get(disconnectedDueToAdTimestampKey);
        long disconnectedDueToAdTimestamp = 0;
        try
        {
            disconnectedDueToAdTimestamp = Long.parseLong(disconnectedDueToAdTimestampStr);
        }
        catch (NumberFormatException ex)
        {
            Log.e(TAG, "Parsing " + disconnectedDueToAdTimestampKey + " value " + disconnectedDueToAdTimestampStr + " NumberFormatException: " + ex.getMessage());
        }

        return disconnectedDueToAdTimestamp;
    }

    /**
     * Precedence runs top to bottom. An invalid account number always gets the production
     * Chartboost id, even on the test site. A valid number on the test site gets the test id.
     * Otherwise a non-empty id from the library wins, and an empty one falls back to the
     * production id.
     */
    public String getAdAppId()
    {
        if (!mJni.isAccountNumberValid())
        {
            return adAcctProd.appIDChartboost;
        }

        if (mJni.isKkTestSite())
        {
            return adAcctTest.appIDChartboost;
        }

        if (!mJni.getAdAppId().isEmpty())
        {
            return mJni.getAdAppId();
        }

        return adAcctProd.appIDChartboost;
    }

    /**
     * Same order of checks as getAdAppId, applied to the Chartboost signature, so the id and
     * signature returned for a given state always come from the same source.
     */
    public String getAdAppSignature()
    {
        if (!mJni.isAccountNumberValid())
        {
            return adAcctProd.appSignatureChartboost;
        }

        if (mJni.isKkTestSite())
        {
            return adAcctTest.appSignatureChartboost;
        }

        if (!mJni.getAdAppSignature().isEmpty())
        {
            return mJni.getAdAppSignature();
        }

        return adAcctProd.appSignatureChartboost;
    }

    /**
     * Returns true only when none of the three local flags is set. A VPN that is in the middle of
     * connecting or disconnecting counts as not off.
     */
    public boolean isVPNOff()
    {
        boolean on = getIsConnected();
        if (on) return false;

        boolean connecting = getConnecting();
        if (connecting) return false;

        boolean disconnecting = getDisconnecting();
        if (disconnecting) return false;

        return true;
    }

    /**
     * Both bounds are inclusive. For example, min 3 and max 5 gives nextInt(3) + 3, which is one
     * of 3, 4 or 5. max must be at least min, since nextInt throws IllegalArgumentException for a
     * bound of zero or less.
     */
    public int getRandomInt(int min, int max)
    {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    public static final int MAX_SPINNER_TIME = 30; // 30 seconds max
    public static final int MAX_VERIFICATION_TIME = 1800; // 30 * 60 seconds to allow user to enter the text message code.
    public static final long MIN_WAIT_TIME_MS_NEXT_GO_PREMIUM_NOTICE = TimeUnit.SECONDS.toMillis(180);
    public static final long MIN_WAIT_TIME_MS_NEXT_SHARE_NOTICE = TimeUnit.SECONDS.toMillis(120);
    public static final long MIN_WAIT_TIME_MS_NEXT_REMINDER_L2TP = TimeUnit.SECONDS.toMillis(10800);// 3 hours.
    public int colorPrimary;
    public int textColorPrimary;
    public int textColorSecondary;
    public int kkBackgroundColor;
    public int kkBackgroundColorSecondary;

    /**
     * Gives the same text as Object's default toString (class name, '@', hex identity hash) even
     * when the class overrides toString. Identity hashes can repeat, so the string suits logs
     * rather than keys.
     */
    public String identifyHashStr(Object obj)
    {
        // Return a unique identity string for debugging and tracking.
        return obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * The comparison is strict. With a start of 1000 s and a duration of 10, now = 1010 gives
     * false and now = 1011 gives true.
     */
    public Boolean appStartedForAtLeast(long durationInSeconds)
    {
        long nowInSeconds = System.currentTimeMillis()/1000;
        long secondsFromAppStartToNow = nowInSeconds - appStartTsInSecond;
        if (secondsFromAppStartToNow > durationInSeconds)
        {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh formatter on each call and keeps only hours, minutes and seconds, so lines
     * written on different days carry no date.
     */
    public void appendUISideLogMessage(String str)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        String currentDateTimeString = sdf.format(new Date());
        if (UISideLog == null)
        {
            UISideLog = "";
        }
        UISideLog += currentDateTimeString + "|" + str + '\n';
    }

    /**
     * Persisted as an int rather than a boolean; getShowAdOnStartup treats any nonzero value as
     * true.
     */
    public void setShowAdOnStartup(boolean showIt)
    {
        Log.i(TAG, "setShowAdOnStartup - setting value:" + showIt);
        getStore().putInt(SHOW_AD_ON_STARTUP, showIt ? 1 : 0);
    }

    /**
     * Only a nonzero stored int reads back as true.
     */
    public boolean getShowAdOnStartup()
    {
        int valInt = getStore().getInt(SHOW_AD_ON_STARTUP);
        Log.i(TAG, "getShowAdOnStartup - getting value:" + valInt);
        return valInt != 0;
    }

    /**
     * Premium is switched on first, so whichever connect follows uses it. Then one of three
     * branches runs. A connect already under way, judged by this model's own flag, is left alone.
     * A live connection, judged by mJni, is torn down in the background. Otherwise a connect
     * starts without the time checks. Navigation to the connect destination follows in every
     * branch. Nothing at all happens when MainActivity.getInstance() is null.
     */
    public void gotoConnectGoPremiumConnect()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }


        Log.e(TAG, "Go to Connect fragment, wait for view to be created, and switch to Premium mode and connect");
        setUsePremiumServiceIfNecessary();

        if (getConnecting())
        {
            Log.i(TAG, "gotoConnectGoPremiumConnect - VPN connecting - don't reconnect");
        }
        else if (mJni.isKkConnected())
        {
            Log.i(TAG, "gotoConnectGoPremiumConnect - VPN connected - disconnect and reconnect");
            // Raised before the background disconnect is started; this class only stores the flag
            // and hands it out through getConnectAfterDisconnectFlag.
            setConnectAfterDisconnectFlag(true);
            activity.disconnectKkInBackground();
        }
        else
        {
            Log.i(TAG, "gotoConnectGoPremiumConnect - VPN not connected - reconnect");
            activity.connectWithChecksNoTimeCheck();
        }
        final NavController navController = Navigation.findNavController(activity, R.id.nav_host_fragment);
        navController.navigate(R.id.navigation_connect);
    }

    /**
     * Writes to mJni only when premium is off, so a second call changes nothing. It does not
     * disconnect or reconnect; gotoConnectGoPremiumConnect handles that itself. With no activity
     * it returns before reading the premium setting.
     */
    public void setUsePremiumServiceIfNecessary()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }

        boolean premiumStatus = mJni.getUsePremiumService();

        if (premiumStatus)
        {
            Log.i(TAG, "setUsePremiumServiceIfNecessary - already on premium service now - just return");
            return;
        }

        Log.i(TAG, "setUsePremiumServiceIfNecessary - Not on premium service now, let's switch to premium mode & disconnect and reconnect if necessary");
        mJni.setUsePremiumService(true);
    }

    /**
     * 100 points make one dollar. For example, 12345 points become "12,345" and "$123.45" in a
     * locale that groups with commas, and both are inserted into the points_balance_worth string
     * resource. Grouping and decimal marks follow the device locale.
     */
    public String formatPointWorthMessage()
    {
        Context context = KkApp.getContext();
        if (context == null)
        {
            return "null context";
        }

        int points = mJni.getKkPoints();


        String pointsStr = String.format(Locale.getDefault(), "%,d", points);
        double bucks = points/100.0;
        String bucksStr = String.format(Locale.getDefault(), "$%,.02f", bucks);
        String template = context.getString(R.string.points_balance_worth);
        return String.format(Locale.getDefault(), template, pointsStr, bucksStr);
    }

    /**
     * Email is not required only when paid data is still valid and data was also purchased; both
     * must hold. In every other case, for example valid paid data without a purchase, the answer
     * rests on whether the account is over 24 hours old.
     */
    public boolean isEmailRequiredNow()
    {
        boolean skip = mJni.isPaidDataStillValid() && mJni.purchasedData();
        if (skip)
        {
            return false;
        }

        return itsBeenOver24hrSinceAcctCreation();
    }

    /**
     * The creation time is treated as epoch seconds, since isFresh compares it with seconds.
     * 24*3600 is 86400. The account counts as over 24 hours old once creation + 86400 is no longer
     * greater than now.
     */
    public boolean itsBeenOver24hrSinceAcctCreation()
    {
        boolean freshWithin24Hrs = isFresh(mJni.getCreatedTS(), 24*3600);
        return !freshWithin24Hrs;
    }

    /**
     * Both arguments are seconds; only the current time is converted from milliseconds. Example:
     * preTimestampSeconds 1000 and interval 86400 at now = 87400 s gives 87400 > 87400, which is
     * false, so the value is no longer fresh. At 87399 s it is still fresh.
     */
    public boolean isFresh(long preTimestampSeconds, long timeIntervalSeconds)
    {
        long now = System.currentTimeMillis();

        Log.d(TAG, "isFresh - preTimestampSeconds:" + preTimestampSeconds + " timeIntervalSeconds:" + timeIntervalSeconds+ " now:" + now);
        return (preTimestampSeconds + timeIntervalSeconds) > (now / 1000);
    }

    /**
     * Returns milliseconds still to wait, or 0 when no ad disconnect is stored. The server's
     * minimum is in seconds and is scaled by 1000. Example: a 600 s minimum and a disconnect
     * 200000 ms ago gives 600000 - 200000 = 400000 ms. Once the wait has passed the result goes
     * negative and is returned as is.
     */
    public long getRequiredWaitingRemaining()
    {
        long minSecondsNeededBetweenConnectionsSetByServer = mJni.getWaitUntilNextConnect();

        long timestamp_of_last_disconnect_due_to_ad = getDisconnectedDueToAdTimestamp();
        if (timestamp_of_last_disconnect_due_to_ad > 0)
        {
            long currentTimestamp = System.currentTimeMillis();
            long timeLapseSinceDisconnectMS = currentTimestamp - timestamp_of_last_disconnect_due_to_ad;
            long timeRequiredInMS = minSecondsNeededBetweenConnectionsSetByServer * 1000;

            long timeMSRemainingMS = timeRequiredInMS - timeLapseSinceDisconnectMS;
            Log.i(TAG, "getRequiredWaitingRemainingMS - timeMSRemainingMS:" + timeMSRemainingMS);
            return timeMSRemainingMS;
        }

        return 0;
    }


    /**
     * Premium service never has to wait. In free mode only a positive remainder blocks, so 0 or a
     * negative remainder allows a connect.
     */
    public boolean tooSoonToConnect()
    {
        long waitTimeToConnectMS = getRequiredWaitingRemaining();
        boolean premiumService = mJni.getUsePremiumService();
        if (!premiumService && waitTimeToConnectMS > 0)
        {
            Log.i(TAG, "Too soon to connect in free mode - waitTimeToConnectMS:" + waitTimeToConnectMS);
            return true;
        }
        return false;
    }

    /**
     * The account check comes first, so an invalid account number suppresses ads whether or not
     * isPremium is set. isPremium is this model's field, not the library's premium setting.
     */
    public boolean shouldShowAd()
    {
        if (!mJni.isAccountNumberValid())
        {
            Log.i(TAG, "shouldShowAd - Ad - acct number not valid.");
            return false;
        }

        if (isPremium)
        {
            return false;
        }

        return true;
    }


    /********************
     * google otp validation result.
     */

    private void initGoogleOtpIfNull()
    {
        // Every getter and setter calls this first, so the first observer and the first set share
        // one object, which starts as the empty string.
        if (googleOtp == null)
        {
            googleOtp = new MutableLiveData<String>("");
        }
    }

    /**
     * Returns the mutable type, unlike the other getters here, so holders of the reference can set
     * values directly.
     */
    public MutableLiveData<String> getGoogleOtp()
    {
        initGoogleOtpIfNull();
        return googleOtp;
    }

    public void setGoogleOtpNotifyObservers(String otpResult)
    {
        initGoogleOtpIfNull();
        Log.i(TAG, "setGoogleOtpNotifyObservers calling setValue(" + otpResult + ")");
        // MutableLiveData.setValue must run on the main thread and dispatches to active observers
        // right away.
        googleOtp.setValue(otpResult);
    }

    public kkPersistentKeyValuePairs getStore()
    {
        // Calls the store's singleton each time; this model caches nothing from it.
        return kkPersistentKeyValuePairs.getInstance();
    }

    /********************
     * User starting in premium service, and so connect with VPN when starting
     */

    private void initPremiumServiceIfNull()
    {
        if (premiumServiceFlag == null)
        {
            // Starts at false, so an observer attached before any set receives false at once.
            premiumServiceFlag = new MutableLiveData<Boolean>(false);
        }
    }

    public LiveData<Boolean> getPremiumServiceFlag()
    {
        initPremiumServiceIfNull();
        return premiumServiceFlag;
    }

    public void setPremiumServiceFlagNotifyObservers(Boolean premiumServiceFlagSet)
    {
        initPremiumServiceIfNull();
        Log.i(TAG, "setPremiumServiceFlagNotifyObservers calling setValue(" + premiumServiceFlagSet + ")");
        premiumServiceFlag.setValue(premiumServiceFlagSet);
    }

    /********************
     * email verification returned from SC
     */

    private void initEmailVerificationReturnedIfNull()
    {
        if (emailVerificationReturned == null)
        {
            // Starts at VERFICATION_NOT_STARTED, which the reset method below also writes back.
            emailVerificationReturned = new MutableLiveData<Integer>(VERFICATION_NOT_STARTED);
        }
    }

    public LiveData<Integer> getEmailVerificationReturned()
    {
        initEmailVerificationReturnedIfNull();
        return emailVerificationReturned;
    }

    /**
     * Observers receive the reset like any other value, because LiveData dispatches each setValue
     * even when the value has not changed.
     */
    public void resetEmailVerificationReturnedNotifyObservers()
    {
        setEmailVerificationReturnedNotifyObservers(VERFICATION_NOT_STARTED); // Should we reset to something like "reset_from_login" to not conflict with value set from kk message? We have the setting email places so far.
    }

    public void setEmailVerificationReturnedNotifyObservers(Integer emailVerificationFlag)
    {
        initEmailVerificationReturnedIfNull();
        Log.i(TAG, "setEmailVerificationReturnedNotifyObservers calling setValue(" + emailVerificationFlag + ")");
        emailVerificationReturned.setValue(emailVerificationFlag);
    }

    /********************
     * mobile verification returned from SC
     */

    private void initMobileVerificationReturnedIfNull()
    {
        if (mobilelVerificationReturned == null)
        {
            // Mobile counterpart of the email channel, with the same starting value and reset
            // behaviour.
            mobilelVerificationReturned = new MutableLiveData<Integer>(VERFICATION_NOT_STARTED);
        }
    }

    public LiveData<Integer> getMobileVerificationReturned()
    {
        initMobileVerificationReturnedIfNull();
        return mobilelVerificationReturned;
    }

    public void resetMobileVerificationReturnedNotifyObservers()
    {
        setMobileVerificationReturnedNotifyObservers(VERFICATION_NOT_STARTED); // Should we reset to something like "reset_from_login" to not conflict with value set from kk message? We have the setting email places so far.
    }

    public void setMobileVerificationReturnedNotifyObservers(Integer mobileVerificationFlag)
    {
        initMobileVerificationReturnedIfNull();
        Log.i(TAG, "setMobileVerificationReturnedNotifyObservers calling setValue(" + mobileVerificationFlag + ")");
        mobilelVerificationReturned.setValue(mobileVerificationFlag);
    }


    public void setPriorSelectedRegionPos(int pos)
    {
        priorSelectedRegionPos = pos;
    }

    public int getPriorSelectedRegionPos()
    {
        return priorSelectedRegionPos;
    }

    public void setShareFragmentFullScreenMode(boolean yesNo)
    {
        shareFragmentFullScreenMode = yesNo;
    }

    public boolean getShareFragmentFullScreenMode()
    {
        return shareFragmentFullScreenMode;
    }

    public void setConnectAfterDisconnectFlag(boolean flag)
    {
        connectAfterDisconnectFlag = flag;
    }

    public boolean getConnectAfterDisconnectFlag()
    {
        return connectAfterDisconnectFlag;
    }

    public void setKkJustStarted(boolean flag)
    {
        kkJustStarted = flag;
    }

    public boolean getKkJustStarted()
    {
        return kkJustStarted;
    }


    /**
     * Created with no value, so an observer that attaches before the setter runs sees nothing.
     * After the setter has run once, each newly attached observer receives the stored true
     * straight away.
     */
    public LiveData<Boolean> getKkTimedOutShowNotConnected()
    {
        if (kkTimedOutShowNotConnected == null)
        {
            kkTimedOutShowNotConnected = new MutableLiveData<>();
        }

        return kkTimedOutShowNotConnected;
    }

    /**
     * Always pushes true, and every call reaches current observers again, since setValue
     * dispatches even an unchanged value. Like every setValue here, it must run on the main
     * thread.
     */
    public void setKkTimedOutShowNotConnectedNotifyObservers()
    {
        if (kkTimedOutShowNotConnected == null)
        {
            kkTimedOutShowNotConnected = new MutableLiveData<>();
        }

        Log.i(TAG, "setKkTimedOutShowNotConnectedNotifyObservers calling setValue()");
        kkTimedOutShowNotConnected.setValue(true);// will never be null with true value
    }

    public LiveData<Boolean> getKkTimedOutShowConnected()
    {
        if (kkTimedOutShowConnected == null)
        {
            kkTimedOutShowConnected = new MutableLiveData<>();
        }

        return kkTimedOutShowConnected;
    }

    public void setKkTimedOutShowConnectedNotifyObservers()
    {
        if (kkTimedOutShowConnected == null)
        {
            kkTimedOutShowConnected = new MutableLiveData<>();
        }

        Log.i(TAG, "setKkTimedOutShowConnectedNotifyObservers calling setValue()");
        kkTimedOutShowConnected.setValue(true);// will never be null with true value
    }

    /**
     * Same lazy, value-less start as the timed-out channels; the getter and setter each create the
     * field if it is missing, so either may be called first.
     */
    public LiveData<Boolean> getKkDisconnecting()
    {
        if (kkDisconnecting == null)
        {
            kkDisconnecting = new MutableLiveData<>();
        }

        return kkDisconnecting;
    }

    public void setKkDisconnectingNotifyObservers()
    {
        if (kkDisconnecting == null)
        {
            kkDisconnecting = new MutableLiveData<>();
        }

        Log.i(TAG, "setKkDisconnectingNotifyObservers calling setValue()");
        kkDisconnecting.setValue(true);// will never be null with true value
    }


    /**
     * The connected, connecting, disconnecting, disconnected and no-network channels below all
     * follow the same pattern: no value until set, then always true.
     */
    public LiveData<Boolean> getConnectedMsgReceived()
    {
        if (connectedMsgReceived == null)
        {
            connectedMsgReceived = new MutableLiveData<>();
        }

        return connectedMsgReceived;
    }

    public void setConnectedMsgReceivedNotifyObservers()
    {
        if (connectedMsgReceived == null)
        {
            connectedMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setConnectedMsgReceivedNotifyObservers calling setValue()");
        connectedMsgReceived.setValue(true);// will never be null with true value
    }

    public LiveData<Boolean> getConnectingMsgReceived()
    {
        if (connectingMsgReceived == null)
        {
            connectingMsgReceived = new MutableLiveData<>();
        }

        return connectingMsgReceived;
    }

    public void setConnectingMsgReceivedNotifyObservers()
    {
        if (connectingMsgReceived == null)
        {
            connectingMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setConnectingMsgReceivedNotifyObservers calling setValue()");
        connectingMsgReceived.setValue(true);// will never be null with true value
    }

    public LiveData<Boolean> getDisconnectingMsgReceived()
    {
        if (disconnectingMsgReceived == null)
        {
            disconnectingMsgReceived = new MutableLiveData<>();
        }

        return disconnectingMsgReceived;
    }

    public void setDisconnectingMsgReceivedNotifyObservers()
    {
        if (disconnectingMsgReceived == null)
        {
            disconnectingMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setDisconnectingMsgReceivedNotifyObservers calling setValue()");
        disconnectingMsgReceived.setValue(true);// will never be null with true value
    }

    public LiveData<Integer> getDisconnectedBecauseMsgReceived()
    {
        if (disconnectedBecauseMsgReceived == null)
        {
            disconnectedBecauseMsgReceived = new MutableLiveData<>();
        }

        return disconnectedBecauseMsgReceived;
    }

    /**
     * Unlike the other event channels, this one carries a reason code. A later reason replaces an
     * earlier one, and an observer attaching afterwards receives only the last.
     */
    public void setDisconnectedBecauseMsgReceivedNotifyObservers(int reason)
    {
        if (disconnectedBecauseMsgReceived == null)
        {
            disconnectedBecauseMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setDisconnectedBecauseMsgReceivedNotifyObservers calling setValue():" + reason );
        disconnectedBecauseMsgReceived.setValue(reason);// will never be null with int value
    }

    public LiveData<Boolean> getDisconnectedMsgReceived()
    {
        if (disconnectedMsgReceived == null)
        {
            disconnectedMsgReceived = new MutableLiveData<>();
        }

        return disconnectedMsgReceived;
    }

    public void setDisconnectedMsgReceivedNotifyObservers()
    {
        if (disconnectedMsgReceived == null)
        {
            disconnectedMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setDisconnectedMsgReceivedNotifyObservers calling setValue() ");
        disconnectedMsgReceived.setValue(true);// will never be null with true value
    }

    public LiveData<Boolean> getNoNetworkMsgReceived()
    {
        if (noNetworkMsgReceived == null)
        {
            noNetworkMsgReceived = new MutableLiveData<>();
        }

        return noNetworkMsgReceived;
    }

    public void setNoNetworkMsgReceivedNotifyObservers()
    {
        if (noNetworkMsgReceived == null)
        {
            noNetworkMsgReceived = new MutableLiveData<>();
        }

        Log.i(TAG, "setNoNetworkMsgReceivedNotifyObservers calling setValue()");
        noNetworkMsgReceived.setValue(true);// will never be null with true value
    }

    public LiveData<Long> getUsedDataReceived()
    {
        if (usedDataReceived == null)
        {
            usedDataReceived = new MutableLiveData<>();
        }

        return usedDataReceived;
    }

    /**
     * The long is boxed by setValue; observers see the latest total in bytes, and it is logged at
     * debug level only.
     */
    public void setUsedDataReceivedNotifyObservers(long dataUsedInBytes)
    {
        if (usedDataReceived == null)
        {
            usedDataReceived = new MutableLiveData<>();
        }

        Log.d(TAG, "setUsedDataReceivedNotifyObservers calling setValue() ");
        usedDataReceived.setValue(dataUsedInBytes);// will never be null with long value
    }


    public LiveData<Boolean> getKkWebServerDataReady()
    {
        if (kkWebServerDataReady == null)
        {
            kkWebServerDataReady = new MutableLiveData<>();
        }

        return kkWebServerDataReady;
    }

    public void setkkWebServerDataReadyNotifyObservers()
    {
        if (kkWebServerDataReady == null)
        {
            kkWebServerDataReady = new MutableLiveData<>();
        }

        Log.i(TAG, "setkkWebServerDataReadyNotifyObservers calling setValue() ");
        kkWebServerDataReady.setValue(true);// will never be null with true value
    }



    /**
     * Cancels the pending verification timer so that its onFinish cannot clear flags on a model
     * that has been cleared.
     */
    @Override
    protected void onCleared()
    {
        super.onCleared();
        if (verificationTimer != null) verificationTimer.cancel();
        Log.d(TAG, "on cleared called");
    }

    /**
     * A plain assignment: observers cannot see this change, which reaches them only through the
     * LiveData channels above.
     */
    public void setIsConnected(boolean isConnected)
    {
        // Do we need to notify observers too?
        mIsConnected = isConnected;
    }

    public boolean getIsConnected()
    {
        return mIsConnected;
    }

    /**
     * Read by gotoConnectGoPremiumConnect to skip a second connect while one is already under way.
     */
    public void setConnecting(boolean connecting)
    {
        Log.d(TAG, "setConnecting:" + connecting);

        // Do we need to notify observers too?
        mConnecting = connecting;
    }

    public boolean getConnecting()
    {
        return mConnecting;
    }

    public void setDisconnecting(boolean disconnecting)
    {
        // Do we need to notify observers too?
        mDisconnecting = disconnecting;
    }

    public boolean getDisconnecting()
    {
        return mDisconnecting;
    }

    private String mSelectedRegionCode = "";

    public void setSelectedRegionCode(String selectedRegionCode)
    {
        // Do we need to notify observers too?
        mSelectedRegionCode = selectedRegionCode;
    }

    public String getSelectedRegionCode()
    {
        return mSelectedRegionCode;
    }


    private int mSelectedRegionIndex = 0;

    public void setSelectedRegionIndex(int selectedRegionIndex)
    {
        // Do we need to notify observers too?
        mSelectedRegionIndex = selectedRegionIndex;
    }

    public int getSelectedRegionIndex()
    {
        return mSelectedRegionIndex;
    }


    private String statusMsg = "";

    public void setKkStatusMessage(String message)
    {
        // Do we need to notify observers too?
        statusMsg = message;
    }

    public String getKkStatusMessage()
    {
        return statusMsg;
    }

    private long selectedServiceId = 0;

    public void setSelectedServiceId(long serviceId)
    {
        // Do we need to notify observers too?
        selectedServiceId = serviceId;
    }

    public long getSelectedServiceId()
    {
        return selectedServiceId;
    }


    private boolean orderingBackupService = false;

    public void setOrderingBackupService(boolean orderingBackupService)
    {
        // Do we need to notify observers too?
        this.orderingBackupService = orderingBackupService;
    }

    public boolean getOrderingBackupService()
    {
        return orderingBackupService;
    }


    /**
     * Turns a null store value into an empty string, so callers never see null.
     */
    public String readAutoRedirectLinkUrl()
    {
        String linkUrl = getStore().get(AUTO_REDIRECT_LINK_URL);
        linkUrl = (linkUrl == null) ? "" : linkUrl;
        return linkUrl;
    }

    /**
     * An empty stored link, including one never stored, falls back to the library's value. A
     * non-empty stored link always wins.
     */
    public String getAutoRedirectLinkUrl()
    {
        String linkUrl = readAutoRedirectLinkUrl();

        // Link not set yet. Grab it directly from JNI library
        if (linkUrl != null && linkUrl.isEmpty())
        {
            linkUrl = mJni.getAutoRedirectLinkUrl();
        }

        return linkUrl;
    }


    public static final String AUTO_REDIRECT_LINK_URL = "auto_redirect_link_url";
    public static final String AUTO_REDIRECT_LINK_NAME = "auto_redirect_link_name";


    /**
     * Counter and limit for the refer-friend message; this class only holds them.
     */
    public int referFriendMsgShowCount =0;
    public int referFriendMsgShowLimit = 3;

    /****************
     * Memory error tracking
     */
    public String memoryErrorStr = "";


    /******************************
     * Content fragment
     */
    public void bannerAdClicked()
    {
        // Reports the click to mJni before checking for the activity, so the click is recorded
        // even when no activity exists. interstitialAdClicked checks first and records nothing in
        // that case.
        mJni.bannerAdClicked();

        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }

        activity.connectKkInBackgroundIfNotConnected();
    }

    public void interstitialAdClicked()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }
        mJni.interstitialAdClicked();
        activity.connectKkInBackgroundIfNotConnected();
    }

    /**
     * Example: getDaysStoppingShowingAds returns 3, so the limit is 259200 s. A click 200000 s ago
     * is recent, one 300000 s ago is not. A stored click time of 0 makes the delta the whole epoch
     * age, which exceeds any limit of a few days. A limit of 0 days counts only clicks at or after
     * now as recent.
     */
    public Boolean adClickedRecently()
    {
        long nowTS_s = System.currentTimeMillis() / 1000;
        long lastAdClickedTS_s = mJni.getAdClickedTimestamp();
        long deltaTime_s = nowTS_s - lastAdClickedTS_s;
        int limitingAdClickTime_days = mJni.getDaysStoppingShowingAds();
        // The limit counts days of 86400 s. The 86400L keeps the product in long arithmetic. A
        // click timestamp in the future gives a negative delta, which also counts as recent.
        long limitingAdClickTime_sec = limitingAdClickTime_days * 86400L;

        if (deltaTime_s <= limitingAdClickTime_sec)
        {
            Log.i(TAG, "adClickedRecently - true - now " + nowTS_s + " - clicked " + lastAdClickedTS_s + " = " + deltaTime_s + " seconds   limit:" + limitingAdClickTime_days + " days");
            return true;
        }

        return false;
    }

    /**
     * The memory figures are measured once per call. If the new text would push the total past
     * 100000 characters, the whole entry is dropped rather than cut short, so the string never
     * exceeds that size.
     */
    public void trackMemoryError(String str)
    {
        String memoryStr = checkMemory();

        if (memoryErrorStr.length() + str.length() + memoryStr.length() > 100*1000)
        {
            Log.e(TAG, "memoryErrorStr about to overflow - don't add more error message into the string.");
            return;
        }

        memoryErrorStr += str + memoryStr;

    }

    /**
     * Java heap figures come from Runtime and the native heap figure from android.os.Debug, all in
     * bytes. The line starts with a space so it can be appended straight after a message.
     */
    public String checkMemory()
    {
        Runtime instance = Runtime.getRuntime();
        long totalMemory = instance.totalMemory();
        long freeMemory = instance.freeMemory();
        long maxMemory = instance.maxMemory();


        return " totalMemory: "+ totalMemory + " freeMemory: "+ freeMemory +" maxMemory: "+ maxMemory +" getNativeHeapAllocatedSize: " +Debug.getNativeHeapAllocatedSize();
    }


    /**
     * The comparison ignores case, so the "yes" written by saveTosAgreed reads as agreed. A
     * missing value reads as not agreed.
     */
    public boolean isTosAgreed()
    {
        String yesornoString = getStore().get("Agreed");
        if (yesornoString != null && yesornoString.equalsIgnoreCase("Yes"))
        {
            return true;
        }
        return false;
    }

    public void saveTosAgreed()
    {
        getStore().put("Agreed", "yes");
    }

    private boolean mIAgreeClickedJustNow = false;

    public void setIAgreeClickedJustNow(boolean clicked)
    {
        // Do we need to notify observers too?
        mIAgreeClickedJustNow = clicked;
    }

    public boolean getIAgreeClickedJustNow()
    {
        return mIAgreeClickedJustNow;
    }

    /**
     * The request goes out only when an activity exists. It is queued through mJni first, and then
     * a background connect is started if none is up.
     */
    public void requestFreeL2tpAccts()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }

        mJni.requestFreeL2tpAccts();

        activity.connectKkInBackgroundIfNotConnected();
    }

    /**
     * Same order as requestFreeL2tpAccts: check the activity, issue the request, then make sure a
     * connection is started.
     */
    public void requestCheckin()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }

        mJni.requestCheckin();

        activity.connectKkInBackgroundIfNotConnected();
    }

    /**
     * A missing activity counts as not entering email. Otherwise both the email screen and the
     * verification screen count.
     */
    public Boolean userEnteringEmail()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return false;
        }

        boolean userEnteringEmail;
        Boolean onEmailFragment = activity.isCurrentFragmentEmail();
        Boolean onVerificationFragment = activity.isCurrentFragmentVerification();
        userEnteringEmail = onEmailFragment || onVerificationFragment;
        Log.i(TAG, "userEnteringEmail - userEnteringEmail:" + userEnteringEmail + " onEmail:"+onEmailFragment + " onVeri:"+onVerificationFragment);
        return  userEnteringEmail;
    }


    /**
     * A missing activity counts as not ordering. Otherwise being on either the service list or the
     * service detail screen counts.
     */
    public Boolean userOrderingProduct()
    {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return false;
        }

        boolean ordering;
        Boolean onServiceListFragment = activity.isCurrentFragmentServiceList();
        Boolean onServiceDetailFragment = activity.isCurrentFragmentServiceDetail();
        ordering = onServiceListFragment || onServiceDetailFragment;
        Log.i(TAG, "userOrderingProduct - ordering:" + ordering + " onServiceList:"+onServiceListFragment + " onServiceDetail:"+onServiceDetailFragment);
        return  ordering;
    }


    /**
     * Both helpers run before the values are combined, so each one logs even when another
     * condition is already true. pendingVerification comes from this model; the other two come
     * from the current screen.
     */
    public Boolean inTheMiddleOfAnOperation()
    {
        Boolean orderingProduct = userOrderingProduct();
        Boolean userEnteringEmail = userEnteringEmail();
        Boolean operationInProgress = userEnteringEmail || pendingVerification || orderingProduct;
        Log.i(TAG, "inTheMiddleOfAnOperation - pendingVerification:" + pendingVerification + " userEnteringEmail:" + userEnteringEmail + " orderingProduct:" + orderingProduct);
        return operationInProgress;
    }

    /**
     * Reads this model's flag, the one setIsConnected writes, rather than asking mJni as
     * gotoConnectGoPremiumConnect does.
     */
    public Boolean isVpnConnected()
    {
        return getIsConnected();
    }

    /******************
     * email, mobile, verification code related
     */

    public int verifyByEmailOrMobile = VERIFY_BY_NONE;
    /**
     * Values carried by the email and mobile verification channels; NOT_STARTED is also their
     * starting value.
     */
    public static final int VERFICATION_NOT_STARTED = 0;
    public static final int VERFICATION_SUCCESS = 1;
    public static final int VERFICATION_FAILURE = 2;
    public static final int VERFICATION_ABORT = 3;

    /**
     * Possible values of verifyByEmailOrMobile. In this class only sendVerificationCodeByEmail
     * changes it, to VERIFY_BY_EMAIL.
     */
    public static final int VERIFY_BY_NONE = 0;
    public static final int VERIFY_BY_EMAIL = 1;
    public static final int VERIFY_BY_MOBILE = 2;

    public Boolean settingEmailRequestSent = false;
    public Boolean verificationCodeByEmailRequestSent = false;

    /**
     * Called from the verification timer's onFinish; once both flags are cleared,
     * sendVerificationCodeByEmail will send again.
     */
    public void clearRequestSentFlags()
    {
        settingEmailRequestSent = false;
        verificationCodeByEmailRequestSent = false;
    }

    public Boolean pendingVerification = false;
    /**
     * Clears only pendingVerification, which inTheMiddleOfAnOperation reads.
     */
    public void clearAllOperationFlags()
    {
        pendingVerification = false;
    }

    public String verificationCode = "";

    /**
     * Draws from 0 to 999999 and pads with zeros to six digits, so 42 becomes "000042". It also
     * stores the code in verificationCode as a side effect.
     */
    public String getRandomVerificationCode()
    {
        SecureRandom random = new SecureRandom();
        int randomNumber = random.nextInt(1000000); // exclusive upper bound, gives up to 6 digits
        verificationCode = String.format(Locale.getDefault(), "%06d", randomNumber);
        return verificationCode;
    }

    /**
     * Bundles five ids. The constructor overwrites every field initialiser, so only its arguments
     * matter. As a non-static inner class, each instance keeps a reference to its SharedViewModel.
     */
    class AdAcct
    {
        String appID = "YOUR_PROD_APP_ID";
        String bannerUnitID = "YOUR_PROD_BANNER_UNIT_ID";
        String interstitialUnitID = "YOUR_PROD_INTERSTITIAL_UNIT_ID";
        // ChartBoost ids
        String appIDChartboost = "YOUR_PROD_CHARTBOOST_APP_ID";
        String appSignatureChartboost = "YOUR_PROD_CHARTBOOST_APP_SIGNATURE";


        AdAcct(String appID, String bannerUnitID, String interstitialUnitID, String appIDChartboost, String appSignatureChartboost)
        {
            this.appID = appID;
            this.bannerUnitID = bannerUnitID;
            this.interstitialUnitID = interstitialUnitID;
            this.appIDChartboost = appIDChartboost;
            this.appSignatureChartboost = appSignatureChartboost;
        }
    }

    /**
     * Clears the stored mobile number and its verified state together, so neither is left behind
     * without the other.
     */
    public void setEmptyMobile()
    {
        mJni.setMyMobile("");
        mJni.resetMobileVerified();
    }

    /**
     * Email counterpart of setEmptyMobile: clears the address and its verified state together.
     */
    public void setEmptyEmail()
    {
        mJni.setMyEmail("");
        mJni.resetEmailVerified();
    }

    /**
     * The request flag is set only after the activity check passes. A background connect is then
     * started, so the request can reach the server.
     */
    public void setMyVerifiedEmail(String email)
    {
        Log.d(TAG, "setMyVerifiedEmail " + email);
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }
        settingEmailRequestSent = true; // use this flag to guard the same message can only be sent once.

        mJni.setMyVerifiedEmail(email);

        activity.connectKkInBackgroundIfNotConnected(); // SC needs to be up to talk to it. We should connect here automatically??
    }

    /**
     * Sets the guard before sending. It stays set until clearRequestSentFlags runs, which the
     * timer started in sendVerificationCode does after 30 minutes.
     */
    public void sendVerificationCodeByEmail(String email)
    {
        if (verificationCodeByEmailRequestSent)
        {
            Log.e(TAG, "Verify email address request already sent - don't send it again until verification is done, or times out - verificationCodeByEmailRequestSent:"+ verificationCodeByEmailRequestSent);
            return;
        }

        verificationCodeByEmailRequestSent = true;
        verifyByEmailOrMobile = VERIFY_BY_EMAIL;
        sendVerificationCode(email);
    }

    /**
     * A fresh six-digit code is generated on each call and passed to mJni together with the
     * address or number. A background connect is then started. The 30 minute timer is restarted
     * last, so each new code gets a full window.
     */
    public void sendVerificationCode(String emailOrMobile)
    {
        Log.d(TAG, "sendVerificationCode - " + emailOrMobile + " mJni.getMyEmail:" + mJni.getMyEmail());
        MainActivity activity = MainActivity.getInstance();
        if (activity == null)
        {
            Log.e(TAG, "null main activity");
            return;
        }

        verificationCode = getRandomVerificationCode();
        Log.d(TAG, "sendVerificationCode - generated verification code");
        if (verificationCode.isEmpty())
        {
            Log.e(TAG, "Verificatino code empty");
            return;
        }

        mJni.verifyByEmailOrMobile(verificationCode, emailOrMobile);
        activity.connectKkInBackgroundIfNotConnected();

        // Make sure guard against repeated submits are allieviated after 30 minutes. Otherwise, changing user stuck forever.
        if (verificationTimer != null) verificationTimer.cancel(); // the latest code's timer counts
        // 1800 s is 1800000 ms, ticking each second. The ticks do nothing, and only onFinish acts.
        verificationTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(MAX_VERIFICATION_TIME), 1000) {
            @Override
            public void onTick(long sec) {
            }

            @Override
            public void onFinish() {
                // Clears the request-sent flags and pendingVerification together, so the user can
                // ask for a new code and is no longer treated as mid-operation.
                Log.e(TAG, "sendVerificationCode - time out - 30 min time reached - reset the flags so user can request a new code");

                clearRequestSentFlags();
                clearAllOperationFlags();
            }
        }.start();
    }

    static Timer mDelayALittleTimer;

    /****************
     * Control Go Premium notice interval.
     */
    public long showGoPremiumNoticePreviousTimestamp = 0;

    /****************
     * Control Share NOTICE interval.
     */
    public long shareNoticePreviousTimestamp = 0;

    /****************
     * Control REMINDER interval. Just to remind user there's running service.
     */
    public long reminderPreviousTimestamp = 0;

    /****************
     * Control REMINDER interval. Just to remind user if it's L2TP, and it has been on for over 3 hrs.
     */
    public long reminderL2tpPreviousTimestamp = 0;

    /**
     * Enforces a per-calendar-day limit on changes, persisted as a count and a seconds time stamp
     * under keys prefixed with the counter's name. changeTooFrequent resets the count when the
     * stored day is not today, and reports true once the count reaches the limit. It never
     * increments the count itself, so callers must call incrementChangeCount after each change
     * they allow.
     */
    public class ChangeCounter
    {
        private final String TAG = "SharedViewModel";

        int maxChangesPerDay = 10;
        String name = "none";
        String keyChangeCount = "change_count";
        String keyChangeTimestamp = "change_ts";

        public ChangeCounter(String name, int maxChangesPerDay)
        {
            this.maxChangesPerDay = maxChangesPerDay;
            this.name = name;
        }

        /**
         * For the counter named "email" this gives "email_change_count".
         */
        public String getKeyChangeCountStr()
        {
            return name + "_" + keyChangeCount;
        }

        /**
         * For the counter named "email" this gives "email_change_ts"; the value stored there is in
         * seconds.
         */
        public String keyChangeTimestampStr()
        {
            return name + "_" + keyChangeTimestamp;
        }



        public kkPersistentKeyValuePairs getStore()
        {
            return kkPersistentKeyValuePairs.getInstance();
        }

        /**
         * A missing or non-numeric count is treated as 0, so the first increment stores "1".
         */
        public void incrementChangeCount()
        {
            String changeCountStr = getStore().get(getKeyChangeCountStr());
            int count = 0;
            try
            {
                count = Integer.parseInt(changeCountStr);
            }
            catch (NumberFormatException ex)
            {
                Log.e(TAG, "Parsing countStr " + changeCountStr + " NumberFormatException: " + ex.getMessage());
            }

            count++;
            getStore().put(getKeyChangeCountStr(), Integer.toString(count));
        }

        /**
         * Returns 0 when the count is missing or not a number, the same as incrementChangeCount's
         * starting point.
         */
        public int getChangeCount()
        {
            String countStr = getStore().get(getKeyChangeCountStr());
            int count = 0;
            try
            {
                count = Integer.parseInt(countStr);
            }
            catch (NumberFormatException ex)
            {
                Log.e(TAG, "Parsing countStr " + countStr + " NumberFormatException: " + ex.getMessage());
            }

            return count;
        }

        /**
         * Starts a new day: stores the current time in seconds and sets the count back to 0.
         */
        public void writeChangeTimestampWithInitialCount()
        {
            String ts = Long.toString(System.currentTimeMillis()/1000); // rember to divide by 1000 to keep it in seconds.
            getStore().put(keyChangeTimestampStr(), ts);
            getStore().put(getKeyChangeCountStr(), Integer.toString(0));
        }

        /**
         * A missing or unparsable time stamp becomes 0, which falls on 1970, so the first call
         * always starts a new day and returns false.
         */
        public Boolean changeTooFrequent()
        {
            long nowInSeconds = System.currentTimeMillis()/1000; // so it can be connected with timestamp stored for mobile change

            String changeLastTimestampStr = getStore().get(keyChangeTimestampStr());
            long timestamp = 0;
            if (changeLastTimestampStr != null)
            {
                try
                {
                    timestamp = Long.parseLong(changeLastTimestampStr);
                }
                catch (NumberFormatException ex)
                {
                    Log.e(TAG, "Parsing dataLmitGBStr " + changeLastTimestampStr + " NumberFormatException: " + ex.getMessage());
                }
            }



            // Calendar.getInstance uses the device's default time zone and locale, so "same day"
            // means the same local date; the month is only logged.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp * 1000); // the timestamp has been seconds since epoch. We now need to make them in milliseconds.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
            Log.i(TAG, "Date of the timestamp of change: " + timestamp + " year month dayOfYear: " + year + " " + month + " " + dayOfYear);



            calendar.setTimeInMillis(nowInSeconds * 1000);
            int yearNow = calendar.get(Calendar.YEAR);
            int monthNow = calendar.get(Calendar.MONTH);
            int dayOfYearNow = calendar.get(Calendar.DAY_OF_YEAR);
            Log.i(TAG, "Now: " + nowInSeconds + " year month dayOfYear: " + yearNow + " " + monthNow + " " + dayOfYearNow);


            // The year and the day of the year together pick out one date; the day alone would
            // treat January 1 of two different years as the same day. On a new day the count
            // resets and the change is allowed.
            if (dayOfYearNow != dayOfYear || year != yearNow)
            {
                writeChangeTimestampWithInitialCount();
                return false;
            }

            int changeCount = getChangeCount();
            Log.i(TAG, "Change count: " + changeCount);

            // Example: with a limit of 14 and 14 increments already made today, this returns true.
            // With 13 it returns false, and the caller's next increment brings the count to 14.
            if (changeCount >= maxChangesPerDay)
            {
                Log.e(TAG, "migrationAttempsTooFrequent - too frequent change attempts for the day " + changeCount + " limit:" + maxChangesPerDay);
                return true;
            }

            return false;
        }
    }

    /**
     * Persisted under "email_change_count" and "email_change_ts".
     */
    public ChangeCounter emailChange = new ChangeCounter("email", 14); // max 14 times per day.

    /**
     * Persisted under "mobile_change_count" and "mobile_change_ts", separately from the email
     * counter.
     */
    public ChangeCounter mobileChange = new ChangeCounter("mobile", 7);// max 7 times per day. The count restarts on the next calendar day.
}
