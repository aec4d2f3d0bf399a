/*
 * Connects the app's Java code to a native library. Most values are read or written as strings
 * through the native getStrParam and setStrParam key calls, then parsed here into ints, longs,
 * doubles and booleans. When parsing fails, most getters fall back to 0, -1 or an empty string.
 * One lazily created instance is shared across the process, and a static connection set through
 * getInstance(conn) is what the callback methods near the end forward to. On top of the raw
 * accessors the class builds display data: announcements with links, free-only region lists,
 * service price and description text with local-currency extras for the CN country code, account
 * and transaction records, and data-usage text. Most methods that need KkApp.getContext() or
 * MainActivity.getInstance() return early with an empty or null result when those are absent.
 */
package com.kk.androidclient.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.service.MyKkConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Serializable singleton; readResolve stops deserialization from producing a second instance. The
 * class declares no instance fields: its only fields are static, and the values it serves come
 * back through native calls.
 */
public class JniAdaptorSingleton implements Serializable {

    private static final String TAG = JniAdaptorSingleton.class.getSimpleName();

    /**
     * Lazily created sole instance. It is volatile so that the double-checked locking in
     * getInstance publishes a fully constructed object to other threads.
     */
    private static volatile JniAdaptorSingleton sSoleInstance;

    /**
     * Connection shared by every caller and used by the callback methods at the end of the class.
     * It is private and static, so it outlives any one getInstance call and is replaced only when
     * a later call passes a non-null argument.
     */
    private static volatile MyKkConnection mKkConnection = null;

    /**
     * Throws if an instance already exists, so a reflective construction after the first
     * getInstance fails. The first construction runs while sSoleInstance is still null and
     * therefore passes.
     */
    private JniAdaptorSingleton() {
        if (sSoleInstance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Double-checked locking: the outer null test skips the lock on every call after creation, and
     * the inner test stops two racing threads from both constructing. Callers that only want the
     * instance pass null, which leaves the previously registered connection in place.
     */
    public static JniAdaptorSingleton getInstance(MyKkConnection conn) {
        if (sSoleInstance == null) {
            synchronized (JniAdaptorSingleton.class) {
                if (sSoleInstance == null) sSoleInstance = new JniAdaptorSingleton();
            }
        }
        // Only a non-null argument updates the shared connection, so a null never clears it.
        if (conn != null) {
            JniAdaptorSingleton.mKkConnection = conn;

            if (JniAdaptorSingleton.mKkConnection == null)
                Log.d(getTag(), "mKkConnection set to null");
            else
                Log.d(getTag(), "mKkConnection set - not null");
        }
        return sSoleInstance;
    }

    /**
     * Serialization hook that swaps any deserialized copy for the existing instance. It passes
     * null so the stored connection is left as it was.
     */
    protected JniAdaptorSingleton readResolve() {
        return getInstance(null);
    }

    /**
     * Builds one AnnouncementMessage per entry of getAnnouncementMessages, reading the parallel
     * native arrays (click-aways, free-or-premium flags, importances, intervals, lasts) at the
     * same index. Each of those arrays must be at least as long as the message array, or the
     * indexing throws ArrayIndexOutOfBoundsException. Links are fetched per message index and
     * attached only when both link arrays are present and of equal length. With zero messages an
     * empty array is returned.
     */
    public AnnouncementMessage[] getAllAnnouncementMessages() {
        String[] messages = getAnnouncementMessages();
        AnnouncementMessage[] all_msgs = new AnnouncementMessage[messages.length];
        String[] messageClickAways = getAnnouncementMessageClickAways();

        Log.i(TAG, "getAllAnnouncementMessages - number of announcement messages: " + messages.length);
        int[] freeOrPremiums = getAnnouncementFreeOrPremiums();
        int[] importances = getAnnouncementImportances();
        int[] intervals = getAnnouncementIntervals();
        int[] lasts = getAnnouncementLasts();
        for(int i=0; i< messages.length; ++i) {
            AnnouncementMessage am = new AnnouncementMessage();
            // The message is stored in the result before its links are checked, so the continue
            // statements below drop only the links, never the message itself.
            all_msgs[i] = am;
            am.set(
                    messages[i],
                    messageClickAways[i],
                    freeOrPremiums[i],
                    importances[i],
                    intervals[i],
                    lasts[i],
                    null
            );
            Log.i(TAG, "getAllAnnouncementMessages - i: " + i +
                    " importance:" + importances[i] +
                    " free_or_premium:" + freeOrPremiums[i] +
                    " interval:" + intervals[i] +
                    " last:" + lasts[i] +
                    " message: " + messages[i] +
                    " message click aways: " + messageClickAways[i]
            );

            // need to translate the url and display text into KkLink object
            String[] displayTexts = getAnnouncementLinkDisplayTexts(i);
            String[] urls = getAnnouncementLinkUrls(i);
            // A null from either link call skips only this message's links; the message already
            // sits in all_msgs and keeps whatever set() gave it.
            if(null == urls || null ==  displayTexts) {
                Log.e(TAG, "getAllAnnouncementMessages - null url/display text returned ");
                continue;
            }
            // Texts and urls pair up by position, so a length mismatch would misalign them. Such a
            // message gets no links; for example, 3 urls and 2 texts logs both counts and moves on
            // to the next message.
            if (urls.length != displayTexts.length) {
                Log.e(TAG, "getAllAnnouncementMessages - error: count of link text and url don't match" +
                        "; url: " + urls.length + " displa text:" + displayTexts.length);
                continue;
            }
            KkLink[] links = new KkLink[urls.length];
            am.setLinks(links);
            // Pairs displayTexts[j] with urls[j]. Equal lengths were checked above, so j stays in
            // range for both arrays.
            for(int j=0; j<urls.length; ++j) {
                links[j] = new KkLink();
                links[j].setDisplayText(displayTexts[j]);
                links[j].setUrl(urls[j]);
                Log.i(TAG, "getAllAnnouncementMessages - link #: " + j +
                        " link display_text:" + links[j].getDisplayText());
            } // for

            Log.i(TAG, "getAllAnnouncementMessages - " + am );
        } // for
        return all_msgs;
    } // getAllAnnouncementMessages

    /**
     * Any non-zero integer in recent_ad_load_error means true. An empty or non-numeric value fails
     * to parse, leaves adLoadError at 0 and so returns false.
     */
    public boolean recentAdLoadError() {
        int adLoadError = 0;
        String adLoadErrorStr = getStrParam("recent_ad_load_error");
        try {
            adLoadError = Integer.parseInt(adLoadErrorStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing recent_ad_load_error " + adLoadErrorStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return adLoadError != 0;
    }

    public void requestFreeL2tpAccts() {
        // The value written is empty, so the key name alone identifies the request. The ad event
        // reporters below follow the same pattern.
        setStrParam("request_free_l2tp_acct", "");
    }

    public String getEnterEmailMsg() {
        return getStrParam("enter_email_msg");
    }

    public String getAppBackgroundBehaviorMsg() {
        return getStrParam("app_background_behavior_msg");
    }

    public String getDataExhaustedOrderMoreMsg() {
        return getStrParam("data_exhausted_order_more_msg");
    }

    public String getDataExpiredOrderMoreMsg() {
        return getStrParam("data_expired_order_more_msg");
    }

    public String getFreePremiumMOdesDetailsMsg() {
        return getStrParam("free_premium_modes_details_msg");
    }

    /**
     * Parses ad_failed_for_too_long as an int and returns 0 when it is missing or not a number.
     * processAdFailedForTooLong acts only on the value 1.
     */
    public int getAdFailedForTooLongFlag() {
        int flag = 0;
        String adFailedForTooLongFlagStr = getStrParam("ad_failed_for_too_long");
        try {
            flag = Integer.parseInt(adFailedForTooLongFlagStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing ad_failed_for_too_long " + adFailedForTooLongFlagStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return flag;
    }

    public void resetAdFailedForTooLongFlag() {
        // Writing "0" makes the next getAdFailedForTooLongFlag return 0, so
        // processAdFailedForTooLong stays quiet until the stored flag becomes 1 again.
        setStrParam("ad_failed_for_too_long", "0");
    }

    /**
     * When the flag reads 1, posts the user notification to the UI thread and clears the flag, so
     * each raise of the flag gives one notification. Without a MainActivity instance it returns
     * before looking at the flag value, which leaves a raised flag in place for a later call.
     */
    public void processAdFailedForTooLong() {
        final int adFailedForTooLongFlag = getAdFailedForTooLongFlag();
        Log.d(TAG, "processAdFailedForTooLong - adFailedForTooLongFlag: " + adFailedForTooLongFlag);

        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(getTag(), "null activity");
            return;
        }

        // Only exactly 1 triggers the notification. Any other non-zero value is logged above but
        // neither shown nor reset.
        if(adFailedForTooLongFlag == 1) {
            Log.d(TAG, "processAdFailedForTooLong - notify user - adFailedForTooLongFlag: " + adFailedForTooLongFlag);

            // The notification works on the activity, so it is posted with runOnUiThread. The
            // callback handed to it is empty.
            activity.runOnUiThread(() -> {
                activity.callNotifyUserAdFailedForTooLongOrderData(() -> {
                });
            });
            // Runs right after the post is queued, not after the notification appears, so the flag
            // is already cleared when the UI thread handles it.
            resetAdFailedForTooLongFlag();
        } // if

    } // processAdFailedForTooLong

    /**
     * Ad lifecycle events are reported by writing a distinct key with an empty value. Only the two
     * failure reports follow up with processAdFailedForTooLong, which then checks the too-long
     * flag.
     */
    public void bannerAdLoaded() {
        setStrParam("banner_loaded", "");
    }

    public void bannerAdFailedToLoad() {
        setStrParam("banner_failed", "");

        processAdFailedForTooLong();
    }

    public void bannerAdClicked() {
        setStrParam("banner_clicked", "");
    }

    public void interstitialAdShown() {
        setStrParam("interstitial_shown", "");
    }

    public void interstitialAdClicked() {
        setStrParam("interstitial_clicked", "");
    }

    public void interstitialAdFailedToLoad() {
        setStrParam("interstitial_failed", "");

        processAdFailedForTooLong();
    }

    public void interstitialAdLoaded() {
        setStrParam("interstitial_loaded", "");
    }


    /**
     * Maps a position in the free-only list, as built by getRegionDisplayNames(true), back to its
     * index in the full region arrays; a type of 0 marks a free region. For premium content
     * positions and indexes are the same. Example: types {1,0,1,0} with displayIndex 1 skips index
     * 0, counts index 1 as free position 0, skips index 2 and returns 3. Returns -1 when there are
     * too few free regions.
     */
    public int getRegionIndex(int displayIndex, boolean premiumContent, int[] regiontypes) {
        if(premiumContent) return displayIndex;

        int count = 0;
        for (int i = 0; i < regiontypes.length; ++i) {
            // premium
            if (regiontypes[i] != 0) continue;

            // free
            if (displayIndex == count) return i;
            ++count;
        }

        Log.e(TAG, "Couldn't find the free display index " + displayIndex +
                " serverRegionTypes only has " + count + " free regions");
        return -1;
    }

    /**
     * Inverse of getRegionIndex: turns a full-array index into its position among free regions.
     * Example: types {1,0,1,0} with index 3 counts index 1 as position 0 and returns 1 at index 3.
     * A premium index is skipped by the continue before the comparison, so it never matches and
     * yields -1, as does an index past the end.
     */
    public int getDisplayIndex(int index, boolean premiumContent, int[] regiontypes) {
        if(premiumContent) return index;

        int count = 0;
        for (int i = 0; i < regiontypes.length; ++i) {
            // premium
            if (regiontypes[i] != 0) continue;

            // free
            if (index == i) return count;
            ++count;
        }

        Log.e(TAG, "Couldn't find the display free index for region index " + index +
                ". Just scanned " + count + " free regions");
        return -1;
    }

    /**
     * With freeOnly false, returns the native names unchanged. Otherwise it keeps, in order, the
     * names whose type at the same index is 0, so position k in the result is the free display
     * index that getRegionIndex converts back. The loop runs over the types array and indexes the
     * names with it, so the names array must be at least as long.
     */
    public String[] getRegionDisplayNames(boolean freeOnly) {
        String[] serverRegionDisplayNames = getRegionDisplayNames();
        int[] serverRegionTypes = getRegionTypes();

        if(!freeOnly) return serverRegionDisplayNames;

        // only need to process if caller only wants free servers
        ArrayList<String> freeOnlyNames = new ArrayList<String>();
        for(int i=0; i< serverRegionTypes.length; ++i) {
            // premium
            if(serverRegionTypes[i] != 0) continue;

            freeOnlyNames.add(serverRegionDisplayNames[i]);
        }

        return freeOnlyNames.toArray(new String[0]);
    }

    static {
        // Loads the native library when the class is first initialized, before any native method
        // here can run. If the library cannot be loaded, class initialization fails with an error.
        System.loadLibrary("a2zjni");
    }

    // -------------------------------------------------------

    public void prolongConnectionBy(int seconds) {
        // The seconds are sent as decimal text with no range check, so zero or negative values go
        // through as written.
        setStrParam("prolong_connection", String.valueOf(seconds));
    }

    public boolean setUsePremiumService(boolean use) {
        // Stored as "1" or "0". getUsePremiumService parses this back and treats any non-zero
        // integer as true.
        return setStrParam("use_premium_service", use ? "1" : "0");
    }

    /**
     * Premium: returns the first index whose default-paid flag is 1. Free: returns the first index
     * whose default-free flag is 1, otherwise the first region of type 0. Returns -1 when nothing
     * qualifies, for example an empty region list, or a free lookup where no region is flagged and
     * none is free.
     */
    public int getDefaultRegionIndex(boolean usePremium) {

        int i;
        // Only the free branch uses wantedType; it selects the free type 0 there.
        int wantedType = usePremium ? 1 : 0;

        int[] serverRegionTypes = getRegionTypes();
        int[] serverRegionDefaultFrees = getRegionDefaultFrees();
        int[] serverRegionDefaultPaids = getRegionDefaultPaids();

        if(usePremium) {
            for (i = 0; i < serverRegionDefaultPaids.length; ++i) {
                if (serverRegionDefaultPaids[i] == 1) {
                    return i;
                }
            }

            // The premium fallback is index 0 whatever its type. The length test only makes an
            // empty region list return -1.
            if(serverRegionTypes.length>0)
                return 0;
        }
        else {
            for (i = 0; i < serverRegionDefaultFrees.length; ++i) {
                if (serverRegionDefaultFrees[i] == 1) {
                    return i;
                }
            }

            for (i = 0; i < serverRegionTypes.length; ++i) {
                if (serverRegionTypes[i] == wantedType) return i;
            }
        } // else
        return -1;
    }

    public boolean setCurrentRegionIndex(int index) {

        // Stores the index as decimal text without checking its range. Readers such as
        // getCurrentRegionProtocol and getRegionName do their own bounds checks.
        return setStrParam("current_region", "" + index);
    }

    public int getCurrentRegionIndex() {
        // Falls back to 0 when the stored value is missing or cannot be parsed. Callers therefore
        // always get an index, though it is not checked against the region arrays here.
        int regionIndex = 0;
        String regionIndexStr = getStrParam("current_region");
        try {
            regionIndex = Integer.parseInt(regionIndexStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing current_region " + regionIndexStr +
                    " NumberFormatException: " + nfe.getMessage());
        }

        return regionIndex;
    }

    /**
     * True only when the current region's protocol equals PROTOCOL_SUPER_SPEED (2). An
     * out-of-range current index makes getCurrentRegionProtocol return -1, so this returns false.
     */
    public boolean isCurrentRegionProtocolSuperSpeed() { return getCurrentRegionProtocol() == PROTOCOL_SUPER_SPEED; }
    public int getCurrentRegionProtocol() {
        int current = getCurrentRegionIndex();

        int[] allProtocols = getRegionProtocols();
        if(current < allProtocols.length && current >= 0)
            return allProtocols[current];
        else
            return -1;
    }

    public String getCurrentRegionName() {

        return getRegionName(getCurrentRegionIndex());
    }

    /**
     * Returns "" instead of throwing for a null name array or an index outside [0, length). As a
     * result, getCurrentRegionName yields "" for a stored index that no longer fits the current
     * list.
     */
    public String getRegionName(int index) {
        String[] displayNames = getRegionDisplayNames();
        if(displayNames ==null) return "";

        if(index < 0 || index >= displayNames.length) {
            Log.e(TAG, "getRegionName - input index " + index + " out of bounds: [0," +
                    displayNames.length + ")");
            return "";
        } // if

        return displayNames[index];
    }

    /**
     * Same guards as getRegionName, applied to the native region code array: null or out-of-range
     * input gives "".
     */
    public String getRegionCode(int index) {
        String[] regionCodes = getRegionCodes();
        if(regionCodes ==null) return "";

        if(index < 0 || index >= regionCodes.length) {
            Log.e(TAG, "getRegionCode - input index " + index + " out of bounds: [0," +
                    regionCodes.length + ")");
            return "";
        } // if

        return regionCodes[index];
    }

    /**
     * Non-zero means premium. A missing or unparsable value leaves use at 0 and so reads as free.
     */
    public boolean getUsePremiumService() {

        int use = 0;
        String usePremium = getStrParam("use_premium_service");
        try {
            use = Integer.parseInt(usePremium);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing use_premium_service " + usePremium +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return use != 0;
    }


    /**
     * Same parse pattern as getUsePremiumService, applied to the isConnectionSuperFast key.
     */
    public boolean isConnectionSuperFast() {
        int use = 0;
        String isConnectionSuperFast = getStrParam("isConnectionSuperFast");
        try {
            use = Integer.parseInt(isConnectionSuperFast);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing isConnectionSuperFast " + isConnectionSuperFast +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return use != 0;
    }

    public int getBackgroundKkMaxTimeAllowed() {
        int msec = 0;
        String str = getStrParam("free_background_kk_max_time_allowed");
        try {
            msec = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing free_background_kk_max_time_allowed " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return msec;
    }

    public String getAdInterstitialId() {
        return getStrParam("ad_interstitial_id");
    }

    public String getAdBannerId() {
        return getStrParam("ad_banner_id");
    }

    public String getAdAppId() {
        return getStrParam("ad_app_id");
    }

    public String getAdAppSignature() {
        return getStrParam("ad_app_signature");
    }

    /**
     * Like the other Integer.parseInt getters in this class, returns 0 when the stored text is
     * missing or not a number, so callers cannot tell "unset" from a real 0.
     */
    public int getWaitUntilNextConnect() {
        int wait = 0;
        String str = getStrParam("wait_until_next_connect");
        try {
            wait = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing wait_until_next_connect " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return wait;
    }

    public int getAdInterval() {
        int interval = 0;
        String str = getStrParam("ad_interval");
        try {
            interval = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing ad_interval " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return interval;
    }

    public int getAdIntervalMaxScreen() {
        int interval = 0;
        String str = getStrParam("ad_interval_max_screen");
        try {
            interval = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing ad_interval_max_screen " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return interval;
    }

    /**
     * True only when server_operation_status parses to RESPONSE_CODE_SUCCESS (0). An empty or
     * unparsable status leaves status at its initial 0 and therefore also returns true.
     */
    public Boolean migrationSuccessful() {
        int status = 0;
        String str = getStrParam("server_operation_status");
        try {
            status = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing server_operation_status " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return status == ServerResponseCode.RESPONSE_CODE_SUCCESS;
    }

    /**
     * Maps server_operation_status to a localized message from resources. An unparsable status
     * returns "" here, unlike migrationSuccessful, which counts it as 0. A missing context returns
     * the literal "null context". Codes without a case return "". The three email codes share one
     * message.
     */
    public String migrationErrorMsg() {
        String msg = "";
        String str = getStrParam("server_operation_status");
        int status;
        try {
            status = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing SERVICES_COUNT " + str +
                    " NumberFormatException: " + nfe.getMessage());
            return "";
        }
        Log.i(TAG, "server_operation_status " + str + " value: " + status);

        Context context = KkApp.getContext();
        if(context == null) return "null context";

        switch (status) {
            case ServerResponseCode.RESPONSE_CODE_SUCCESS:
                msg = context.getString(R.string.success);
                break;
            case ServerResponseCode.RESPONSE_CODE_PRIOR_ACCOUNT_NOT_FOUND:
                msg = context.getString(R.string.no_prior_record_found);
                break;
            case ServerResponseCode.RESPONSE_CODE_PRIOR_ACCOUNT_MORE_THAN_1:
                msg = context.getString(R.string.more_than_1_record_found);
                break;
            case ServerResponseCode.RESPONSE_CODE_MIGRATION_TOO_FREQUENT:
                msg = context.getString(R.string.too_frequent_migration_request);
                break;
            case ServerResponseCode.RESPONSE_CODE_MIGRATION_LIMIT_EXCEEDED:
                msg = context.getString(R.string.too_many_migrations_done);
                break;
            case ServerResponseCode.RESPONSE_CODE_COUNTRY_NOT_SUPPORTED:
                msg = context.getString(R.string.country_not_yet_supported_for_text);
                break;
            case ServerResponseCode.RESPONSE_CODE_TOO_FREQUENT_TEXT_REQEUSTS_FROM_IP:
                msg = context.getString(R.string.too_frequent_text_requests);
                break;
            case ServerResponseCode.RESPONSE_CODE_NOT_MOBILE_NUMBER:
                msg = context.getString(R.string.not_valid_mobile_number);
                break;
            case ServerResponseCode.RESPONSE_CODE_EMPTY_MOBILE:
                msg = context.getString(R.string.invalid_mobile_number_rejected);
                break;
            case ServerResponseCode.RESPONSE_CODE_EMPTY_EMAIL:
            case ServerResponseCode.RESPONSE_CODE_EMAIL_DOMAIN_INVALID:
            case ServerResponseCode.RESPONSE_CODE_EMAIL_UNACCEPTABLE:
                msg = context.getString(R.string.invalid_email_rejected);
                break;
            default:
                break;
        } // switch
        return msg;
    } // migrationErrorMsg

    /**
     * The free-trial name and detail read here are what getServiceNames and getServiceDetails
     * return when premium is not in use.
     */
    public String getFreeTrialServiceName() {
        return getStrParam("free_service_name");
    }

    public String getFreeTrialServiceDetail() {
        return getStrParam("free_service_detail");
    }

    public String getGoPremiumMessage() {
        return getStrParam("go_premium_message");
    }

    public String getPremiumMessage() {
        return getStrParam("premium_service_description");
    }

    public String getAdFailedForTooLongMsg() {
        return getStrParam("ad_failed_for_too_long_msg");
    }

    public String getReferFriendShortAd() {
        return getStrParam("refer_friend_short_ad");
    }

    public String getMyPointsFooterMsg() {
        return getStrParam("my_points_footer_msg");
    }

    public String getMyReferrerFooterMsg() {
        return getStrParam("my_referrer_footer_msg");
    }

    public String getMyContactInfoFooterMsg() {
        return getStrParam("my_contact_info_footer_msg");
    }

    public String getMyReferrerInstruction() {
        return getStrParam("my_referrer_instruction");
    }

    public String getMyMobileInstruction() {
        return getStrParam("my_mobile_instruction");
    }

    public String getMyEmailInstruction() {
        return getStrParam("my_email_instruction");
    }

    public String getEmailVeriCodeInstruction() {
        return getStrParam("email_veri_code_instruction");
    }

    public String getMobileVeriCodeInstruction() {
        return getStrParam("mobile_veri_code_instruction");
    }

    public String getShareReminderMsg() {
        return getStrParam("share_reminder_msg");
    }

    /**
     * Parses the announcement interval and returns 0 when it is missing or unparsable.
     */
    public int getAnnouncementIntervalSeconds() {
        int seconds = 0;
        String str = getStrParam(ANNCOUNCEMENT_INTERVAL_SECONDS);
        try {
            seconds = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing SERVICES_COUNT " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return seconds;
    }

    /**
     * Guards run in this order: a MainActivity must exist (the toasts need it), an app context
     * must exist, the connected flag must read "1", and at least 60 seconds must have passed since
     * the stored refresh time. Only when all pass does it request a checkin and record the time,
     * so a refused attempt never restarts the 60-second window.
     */
    public void doRefreshFromServer() {
        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(getTag(), "null activity");
            return;
        }
        if (KkApp.getContext() == null) return;

        if (!isKkConnected()) {
            Toast.makeText(activity, R.string.connect_kk_first, Toast.LENGTH_LONG).show();
            return;
        }
        if (refreshedNotLongAgo()) {
            Toast.makeText(activity, R.string.wait_a_little_to_retry, Toast.LENGTH_LONG).show();
            return;
        }
        // The timestamp is written right after the request is issued. requestCheckin returns void,
        // so its outcome is not known at this point.
        requestCheckin();
        writeRefreshTimestamp();
    }

    public String getAutoRedirectLinkName() {
        return getStrParam(AUTO_REDIRECT_LINK_NAME);
    }

    public String getAutoRedirectLinkUrl() {
        return getStrParam(AUTO_REDIRECT_LINK_URL);
    }

    /**
     * Counts services whose orderable flag is exactly 1 by subtracting all others from the total.
     * Example: 5 services with flags {1,0,1,1,2} give 5 - 2 = 3. An unparsable count gives 0 and
     * skips the loop entirely.
     */
    public int getOrderableServicesCount() {
        int servicesCount = 0;
        String str = getStrParam(SERVICES_COUNT);
        try {
            servicesCount = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing SERVICES_COUNT " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        int notOrderable = 0;
        for (int i = 0; i < servicesCount; ++i) {
            if (getServiceOrderable(i) != 1) ++notOrderable;
        }
        return servicesCount - notOrderable;
    }

    /**
     * Source of the service count used by the index loops in this class. Returns 0 when the value
     * is missing or unparsable, which turns those loops into no-ops.
     */
    public int getServicesCount() {
        int servicesCount = 0;
        String str = getStrParam(SERVICES_COUNT);
        try {
            servicesCount = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing SERVICES_COUNT " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return servicesCount;
    }

    // position among the orderable data services at or before the given index
    public int getDataServicePosition(int index) {
        // Walks backwards from index while the type is SERVICE_TYPE_DATA_PACKAGE and counts
        // orderable entries, starting at -1 so the result is zero-based. Example: types {1,1,1,2},
        // orderable {1,0,1,1}, index 2: index 2 counts to 0, index 1 is skipped, index 0 counts to
        // 1, so 1 is returned. An orderable service that is not a data package never enters the
        // loop and returns -1.
        int servicesCount = getServicesCount();
        int position = -1;
        if (servicesCount <= index) {
            Log.e(TAG, "getDataServicePosition index out of bounds: " + index + " count: " + servicesCount);
            return -1;
        }
        String serviceName = getServiceName(index);
        if (getServiceOrderable(index) != 1) {
            Log.i(TAG, "getDataServicePosition service at index  " + index + " not orderable - name:" + serviceName);
            return -1;
        }
        // The walk stops at the first non-data service, so only the contiguous run of data
        // services ending at index is counted.
        for (int i = index; i >= 0 && getServiceType(i) == SERVICE_TYPE_DATA_PACKAGE; --i) {
            if (getServiceOrderable(i) == 1) ++position;
        }
        Log.i(TAG, "getDataServicePosition service at index  " + index + " is in data zone postion: " + position +
                " name:" + serviceName);
        return position;
    }

    /**
     * Debug dump that logs the type, orderable flag, name and payment-processor rejects for each
     * service index, then the total.
     */
    public void printAllServices() {
        int servicesCount = getServicesCount();
        for (int i = 0; i < servicesCount; ++i) {
            int serviceType = getServiceType(i);
            String serviceName = getServiceName(i);
            int orderable = getServiceOrderable(i);
            int rejects = getServicePaymentProcessorRejects(i);
            Log.i(TAG, "printAllServices - " + i + " type:" + serviceType + " orderable:" + orderable +
                    " name:" + serviceName + " payment_processor_rejects:" + rejects);
        }
        Log.i(TAG, "printAllServices total:  " + servicesCount);
    }

    /**
     * Index into the native service arrays; defaults to 0 when the stored value cannot be parsed.
     * getCurrentServiceId maps this index to an id.
     */
    public int getCurrentServiceIndex() {
        int index = 0;
        String str = getStrParam(CURRENT_SERVICE_INDEX);
        try {
            index = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing CURRENT_SERVICE_INDEX " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return index;
    }

    /**
     * Converts the backup service id to its array index. The long id is cast to int because
     * getServiceIndex takes an int.
     */
    public int getBackupServiceIndex() {
        return getServiceIndex((int) getBackupServiceId());
    }

    public long getCurrentServiceId() {
        return getServiceId(getCurrentServiceIndex());
    }

    public long getCreatedTS() {
        long rv = 0;
        String str_value = getStrParam("created_ts");
        // An empty string returns 0 at once without logging. Other unparsable values also end as 0
        // but log the failure.
        if(str_value.isEmpty()) return 0;

        try {
            rv = Long.parseLong(str_value);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing created_ts " + str_value +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return rv;
    }

    /**
     * Maps the id to an array index first, then compares that entry's type with SERVICE_TYPE_POINT
     * (2).
     */
    public Boolean isServiceIdPoints(int serviceId) {
        return getServiceType(getServiceIndex(serviceId)) == SERVICE_TYPE_POINT;
    }

    /**
     * A point purchase is described by the number of points bought, through buildPointString. Any
     * other service type is described by the service name at the transaction's service index.
     */
    public String buildPaymentTransactionNote(PaymentTransaction paymentTransaction) {
        int serviceIndex = getServiceIndex(paymentTransaction.service_id);
        int serviceType = getServiceType(serviceIndex);
        String serviceName = getServiceName(serviceIndex);
        return serviceType == SERVICE_TYPE_POINT ? buildPointString(paymentTransaction.points_bought) : serviceName;
    }

    /**
     * Result is points_name, then the count with the default locale's grouping separators (12345
     * becomes "12,345" under an English locale), then the points suffix string. Returns "" without
     * a context.
     */
    public String buildPointString(int points) {
        Context context = KkApp.getContext();
        if(context == null) return "";

        String pointsName = context.getString(R.string.points_name);
        return (Objects.equals(getLanguageCode2Letter(), "zh") ? context.getString(R.string.points_name) : pointsName)
                + String.format(Locale.getDefault(), "%,d", points) + context.getString(R.string.points);
    }

    /**
     * The input is in seconds since the epoch and is multiplied by 1000 for Date's milliseconds;
     * for example, 86400 becomes 86,400,000 ms, one day after the epoch. The date is printed in
     * the default locale's short style.
     */
    public String timestamp2Date(long timestamp) {
        if(KkApp.getContext() == null) return "";

        Date date = new Date(timestamp * 1000);
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * network_speed value that getL2tpAcctDualAcctDesc labels primary and getL2tpAcctSpeedDesc
     * labels high speed. Any other value gets the backup and ordinary labels.
     */
    public static final int NETWORK_SPEED_HIGH = 2;

    /**
     * Values of the l2tp_acct_hs_status and l2tp_acct_os_status params as read through
     * getIntParam, where -1 means missing or unparsable.
     */
    public static final int L2TP_ACCT_STATUS_PENDING = 1;
    public static final int L2TP_ACCT_STATUS_PROVISIONED = 2;

    /**
     * Key names passed to getStrParam and setStrParam. Lookups are by exact name, so each string
     * must match the name the native side stores the value under.
     */
    public static final String ACTIVE_USER_MIN_DAYS = "active_user_min_days";
    public static final String ACCOUNT_CODE = "account_code";
    public static final String ACCOUNT_NUMBER = "account_number";
    public static final String REFERRED_BY_CODE = "referred_by_code";
    public static final String MARKETING_MSG = "marketing_msg";
    public static final String REFERAL_AWARD_POINTS_1ST = "referral_award_points_1st";
    public static final String REFERAL_AWARD_POINTS_2ND = "referral_award_points_2nd";
    public static final String REFERRAL_PURCHASE_AWARD_PERCENT = "referral_purchase_award_percent";
    public static final String AWARD_POINTS_REFERRER_ENTERED = "award_points_referrer_entered";
    public static final String PURCHASE_AWARD_PERCENT = "purchase_award_percent";
    public static final String MORE_DATA_AWARD_PERCENT = "more_data_award_percent";
    public static final String DAILY_USAGE_POINT_AWARD = "daily_usage_point_award";
    public static final String IS_PRODUCTION_BUILD = "is_production_build";
    public static final String SERVICES_COUNT = "services_count";
    public static final String ORDERABLE = "orderable";
    public static final String EXCHANGE_RATIO_TO_USD = "exchange_ratio_to_usd";
    public static final String CONNECTED = "connected";
    public static final String POINTS = "points";
    public static final String TERM_START_TS = "term_start_ts";
    public static final String TERM_END_TS = "term_end_ts";
    public static final String DATA_USED = "data_used";
    public static final String DATA_LIMIT = "data_limit";
    public static final String SERVICE_NAME = "service_name";
    public static final String SERVICE_DESC = "service_desc";
    public static final String PROMOTION_PRICE = "promotion_price";
    public static final String LIST_PRICE = "list_price";
    public static final String LENGTH_UNIT = "length_unit";
    public static final String LENGTH = "length";
    public static final String BANNED = "banned";
    public static final String BACKEND_STATUS_URL = "backend_status_url";
    public static final String DOWNLOAD_PAGE_URL = "download_page_url";
    public static final String KK_EMAIL = "kk_email";
    public static final String MY_EMAIL = "my_email";
    public static final String CONNECTION_STATUS_CODE = "connection_status_code";
    /**
     * Compared as a string in isConnectedStatusCode, so the stored code must be exactly "14", with
     * no padding or sign.
     */
    static public final String CONNECTION_STATUS_CODE_SUCCESS = "14";
    public static final String LATEST_VERSION = "latest_version";
    public static final String CONNECTION_ERROR_MSG = "connection_error_msg";
    public static final String AUTO_REDIRECT_LINK_NAME = "auto_redirect_link_name";
    public static final String AUTO_REDIRECT_LINK_URL = "auto_redirect_link_url";
    public static final String ANNCOUNCEMENT_INTERVAL_SECONDS = "announcement_interval_seconds";
    public static final String CURRENT_SERVICE_INDEX = "current_service_index";
    public static final String DISCONNECT_REASON = "disconnect_reason";

    public static final String PW_API_DEFAULT_RECEIPT_EMAIL = "pw_api_default_receipt_email";
    public static final String PW_API_PROJECT_KEY = "pw_api_project_key";
    public static final String PW_API_SECRET_KEY = "pw_api_secret_key";
    public static final String PW_API_WIDGET = "pw_api_widget";

    public boolean setReferredByCode(String code) {
        // Stores the code text as given. getReferredByCode later parses it as a long and treats an
        // empty or unparsable value as 0.
        return setStrParam(JniAdaptorSingleton.REFERRED_BY_CODE, code);
    }

    public static final int PAYMENT_PENDING = 12;

    /**
     * Numeric form of the connection status code; 0 when it is missing or not a number.
     * isConnectedStatusCode compares the raw string instead.
     */
    public int getConnectionStatusCodeInt() {
        int codeInt = 0;
        String code = getConnectionStatusCode();
        try {
            codeInt = Integer.parseInt(code);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing BANNED " + code +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return codeInt;
    }

    public String getConnectionStatusCode() {
        return getStrParam(JniAdaptorSingleton.CONNECTION_STATUS_CODE);
    }

    public String getLatestAppVersion() { return getStrParam(JniAdaptorSingleton.LATEST_VERSION); }
    public String getMinimalRequiredVersion() { return getStrParam("minimal_required_version"); }

    public String getKkConnectionErrorMsg() { return getStrParam(JniAdaptorSingleton.CONNECTION_ERROR_MSG); }

    /**
     * Both flags are true only for the exact string "1". Any other value, including "true" or an
     * empty string, reads as false.
     */
    public boolean isKkProductionBuild() { return getStrParam(JniAdaptorSingleton.IS_PRODUCTION_BUILD).equals("1"); }
    public boolean isKkTestSite() { return getStrParam("is_kk_test_site").equals("1"); }

    /**
     * Gathers the Android ID, build device, model and product, OS release, files directory, app
     * version name, and the locale's language and country. Passes them to initKkSessionInfo in one
     * call and returns its result. The session cookie is always an empty string. The emulator
     * check is only logged, not passed on. Context-based values come back as "" when there is no
     * context.
     */
    public boolean initNativeSide() {
        boolean emu = isEmulator();
        Log.i(TAG, "Am I an emulator: " + emu);
        String sessionCookie = "";
        String myAndroidId = getAndroidId();
        Log.d(getTag(), "AndroidId:" + myAndroidId);
        final String myDevice = android.os.Build.DEVICE;
        final String myModel = android.os.Build.MODEL;
        final String myProduct = android.os.Build.PRODUCT;
        final String myOsRelease = android.os.Build.VERSION.RELEASE;
        Log.d(getTag(), "android info - device: " + myDevice);
        Log.d(getTag(), "android info - model: " + myModel);
        Log.d(getTag(), "android info - product: " + myProduct);
        Log.d(getTag(), "android info - release: " + myOsRelease);
        String myPackageDir = getMyPackageDir();
        Log.d(getTag(), "my package dir:" + myPackageDir);
        String appCurrentVersion = getAppCurrentVersion();
        Log.d(getTag(), "my app version:" + appCurrentVersion);
        final String myLanguageCode = getLanguageCode();
        final String myCountryCode = getCountryCode();
        Log.i(getTag(), "Calling C initKkSessionInfo()");
        // Argument order must match the native signature: cookie, package dir, app version,
        // Android ID, OS release, device, model, product, language, country. All are Strings, so a
        // swapped pair would compile without complaint.
        return initKkSessionInfo(
                sessionCookie,
                myPackageDir,
                appCurrentVersion,
                myAndroidId,
                myOsRelease,
                myDevice,
                myModel,
                myProduct,
                myLanguageCode,
                myCountryCode);
    }

    /**
     * Returns true when any Build field carries one of the listed marker strings: "generic" in
     * both brand and device, a fingerprint starting with "generic" or "unknown", goldfish or
     * ranchu hardware, or sdk, emulator or simulator text in model, manufacturer or product.
     * Because && binds tighter than ||, the brand and device tests form one pair. A product that
     * merely contains "sdk" already matches.
     */
    public boolean isEmulator() {
        Log.i(TAG, "\n" +
                "MODEL:" + android.os.Build.MODEL + "\n" +
                "MANUFACTURER:" + android.os.Build.MANUFACTURER + "\n" +
                "BRAND:" + android.os.Build.BRAND + "\n" +
                "DEVICE:" + android.os.Build.DEVICE + "\n" +
                "BOARD:" + android.os.Build.BOARD + "\n" +
                "HOST:" + android.os.Build.HOST + "\n" +
                "PRODUCT:" + android.os.Build.PRODUCT
        );
        return android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.HARDWARE.contains("goldfish")
                || android.os.Build.HARDWARE.contains("ranchu")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || android.os.Build.PRODUCT.contains("sdk_google")
                || android.os.Build.PRODUCT.contains("google_sdk")
                || android.os.Build.PRODUCT.contains("sdk")
                || android.os.Build.PRODUCT.contains("sdk_x86")
                || android.os.Build.PRODUCT.contains("vbox86p")
                || android.os.Build.PRODUCT.contains("emulator")
                || android.os.Build.PRODUCT.contains("simulator");
    }


    /**
     * Format selectors for getDataUsedStr: DATA_PERCENT gives text such as "45%", and
     * DATA_FRACTION gives a used/limit text such as "0.45/1GB".
     */
    public static final int DATA_PERCENT = 1;
    public static final int DATA_FRACTION = 2;

    /**
     * Picks the number of decimals from the value itself. Two decimals when the fraction of
     * data*10 is at least 0.1, otherwise one when the value's own fraction is at least 0.1,
     * otherwise none. Examples: 2.25 gives "2.25", 2.5 gives "2.5", 2.0 gives "2". The default
     * locale sets the decimal separator, so some locales print "2,25".
     */
    @SuppressLint("DefaultLocale")
    @SuppressWarnings("SameParameterValue")
    public String formatDataStrRough(double data) {
        if (Math.abs(data * 10.0 - Math.floor(data * 10)) >= 0.1) {
            return String.format(Locale.getDefault(), "%.02f", data);
        } else if (Math.abs(data - Math.floor(data)) >= 0.1) {
            return String.format(Locale.getDefault(), "%.01f", data);
        } else {
            return String.format(Locale.getDefault(), "%.0f", data);
        }
    }

    /**
     * Uses the largest decimal unit (1e9, 1e6 or 1e3 bytes) that keeps the number at least 1.
     * Example: 1,500,000 bytes is 0.0015 GB, then 1.5 MB, printed as "1.5MB". Values under 1000
     * bytes fall through to B, and 0 prints as "0B".
     */
    @SuppressWarnings("unused")
    public String formatDataGBStrPrecise(long bytes) {
        double dataGb = bytes / 1e9;
        if(dataGb >= 1) return formatDataStrRough(dataGb)+"GB";
        dataGb *= 1000;
        if(dataGb >= 1) return formatDataStrRough(dataGb)+"MB";
        dataGb *= 1000;
        if(dataGb >= 1) return formatDataStrRough(dataGb)+"KB";
        dataGb *= 1000;
        return formatDataStrRough(dataGb)+"B";
    }
    @SuppressWarnings("unused")
    public String formatDataGBStr(long bytes) {
        // Always uses GB, whatever the size; for example, 250,000,000 bytes prints as "0.25GB".
        double dataGb = bytes / 1e9;
        return formatDataStrRough(dataGb)+"GB";
    }

    /**
     * Drops the cents for whole amounts: 5.0 gives "$5" and 4.99 gives "$4.99". The dollar sign is
     * literal, and the default locale sets the decimal separator.
     */
    @SuppressWarnings("unused")
    public String formatPrice(double price) {
        String rv = String.format(Locale.getDefault(), "$%.02f", price);

        if (Math.floor(price) == price) {
            rv = String.format(Locale.getDefault(), "$%.0f", price);
        }

        return rv;
    }

    /**
     * Always two decimals, so 5.0 gives "$5.00", unlike formatPrice.
     */
    public String formatPriceToCents(double price) {
        return String.format(Locale.getDefault(), "$%.02f", price);
    }

    /**
     * With a non-empty code, formats in the device locale in that currency with at least two
     * decimals. With a null or empty code it switches to a zh-CN locale and USD, whatever the
     * device settings. Currency.getInstance throws IllegalArgumentException for an unrecognized
     * code.
     */
    @SuppressLint("DefaultLocale")
    @SuppressWarnings("unused")
    public String formatLocalPriceCurrencyCode(double localPrice, String currency_code) {
        Locale formatLocale = Locale.getDefault();
        String currencyCodeAdjusted = "";

        if(currency_code == null || currency_code.isEmpty()) {
            Log.e(TAG, "Invalid currency_code null or empty - use device currency code instead. ");
            formatLocale = new Locale("zh", "CN", "");
            Log.d(TAG, "Locale Name:" + formatLocale);
            currencyCodeAdjusted = "USD";
        }
        else {
            currencyCodeAdjusted = currency_code;
        }

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(formatLocale);
        currencyFormatter.setMinimumFractionDigits(2);

        currencyFormatter.setCurrency(Currency.getInstance(currencyCodeAdjusted));
        return currencyFormatter.format(localPrice);
    }

    /**
     * Converts a USD amount into the currency of the context's configuration locale using the
     * native exchange ratio, rounding down before formatting. Example: 9.99 USD at ratio 7.1 is
     * 70.929, floored to 70, then formatted with that currency. Returns "" when that currency is
     * USD or the ratio is 0, negative or unparsable. getCurrencyCode must return a valid code,
     * since Currency.getInstance throws on an unknown one.
     */
    @SuppressLint("DefaultLocale")
    public String formatUsdPriceLocalCurrency(double priceInUsd, int minimumFractionDigits) {
        // get currency code based on device locale
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setMinimumFractionDigits(minimumFractionDigits);

        String currencyCode = getCurrencyCode();
        currencyFormatter.setCurrency(Currency.getInstance(currencyCode));

        if(currencyCode.equalsIgnoreCase("USD")) {
            String msg = "Current currency " + currencyCode + " is USD - return empty string.";
            Log.d("JniAdaptorSingleton", msg);
            return "";
        }

        double exchangeRatio = getExchangeRatioToUsd();
        // The ratio test comes after the USD test, so a USD-locale user gets "" even when a ratio
        // is stored.
        if(exchangeRatio <= 0.0)
            return "";
        else
          return currencyFormatter.format(Math.floor(priceInUsd * exchangeRatio));
    }

    // formatUsdPriceLocalCurrency plus "about" in the front
    public String formatUsdPriceLocalCurrencyAddon(double priceInUsd) {
        Context context = KkApp.getContext();
        if(context == null) return "";

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setMinimumFractionDigits(0);

        currencyFormatter.setCurrency(Currency.getInstance(getCurrencyCode()));

        // An empty conversion result (USD locale, or no usable ratio) returns "" without the
        // prefix, so callers never show a bare "about".
        String rv = formatUsdPriceLocalCurrency(priceInUsd, 0);
        if(!rv.isEmpty()) {
            return context.getString(R.string.about) + rv;
        }

        return "";
    } // formatUsdPriceLocalCurrencyAddon

    /**
     * Maps a list group position to a service type: 0 to data packages (1) and 1 to points (2).
     * Any other position returns 0, which matches neither type constant.
     */
    public int getServiceTypeBy(int index) {
        int servType = 0;
        switch (index) {
            case 0:
                servType = SERVICE_TYPE_DATA_PACKAGE;
                break;
            case 1:
                servType = SERVICE_TYPE_POINT;
                break;
        } // switch

        Log.i(TAG, "List group postion: " + index+ " -> service type: " + servType);
        return servType;
    }

    public kkServiceValues getKkServiceValues(int serviceType, int localIndex) {
        // n_service - running index independent of service type
        // serv_index - index within service type
        int n_service = 0;
        // Skips services that are not orderable or not of serviceType, and stops at the
        // localIndex-th match, counting from zero. Example: types {1,2,1}, all orderable,
        // serviceType 1, localIndex 1: index 0 is match 0, index 1 is skipped, index 2 is match 1.
        // With too few matches the loop ends with n_service equal to the count, and the overload
        // rejects that index and returns null.
        int serv_index = 0;
        int n_services = getServicesCount();
        while (n_service < n_services && serv_index < n_services) {
            if (getServiceOrderable(n_service) != 1 ||
                    getServiceType(n_service) != serviceType) {
                ++n_service;
                continue;
            }

            if (serv_index == localIndex) {
                break;
            }
            ++serv_index;
            ++n_service;
        } // while

        return getKkServiceValues(n_service);
    }

    /**
     * Fills a kkServiceValues with raw native fields for one global index, then with derived text.
     * That text is: the price to the cent; for the CN country code, an approximate local price and
     * an averaged monthly local price; a savings line when the list price exceeds the promotion
     * price; and the description, with the averaged monthly USD price appended outside CN. Returns
     * null when there is no MainActivity, no application context, or the index is outside [0,
     * count).
     */
    public kkServiceValues getKkServiceValues(int n_service)
    {
        kkServiceValues kkSv = new kkServiceValues();

        MainActivity activity = MainActivity.getInstance();
        if (null == activity) {
            Log.e(getTag(), "callbackOnPremiumDataUsed - null activity");
            return null;
        }

        Context appContext = activity.getApplicationContext();
        if(appContext == null) {
            Log.e(getTag(),"callbackOnPremiumDataUsed - error - null context"); return null;
        }

        if (n_service > getServicesCount() - 1 || n_service < 0) {
            Log.e(getTag(), "Invalid i:" + n_service);
            return null;
        }

        kkSv.promotion_starts = getServicePromotionStarts(n_service);
        kkSv.promotion_ends = getServicePromotionEnds(n_service);
        kkSv.promotion_msg = getServicePromotionMsg(n_service);
        kkSv.index = n_service;
        kkSv.serviceId = getServiceId(n_service);
        kkSv.servicceLength = getServiceLength(n_service);
        kkSv.servicceLengthUnit = getServiceLengthUnit(n_service);
        kkSv.serviceType = getServiceType(n_service);
        kkSv.paymentProcessorRejects = getServicePaymentProcessorRejects(n_service);
        kkSv.serviceName = getServiceName(n_service);
        kkSv.promPrice = getServicePromotionPrice(n_service);
        kkSv.listPrice = getServiceListPrice(n_service);

        // servicePriceStr is always set. The two local-currency fields are assigned only in the CN
        // branch, and only when the conversion produced text; elsewhere this method leaves them
        // unassigned.
        kkSv.servicePriceStr = formatPriceToCents(kkSv.promPrice);
        if (Objects.equals(getCountryCode(), "CN")) { // special treatment for CN
            String servicePriceLocalCurrencyStr =  formatUsdPriceLocalCurrency(kkSv.promPrice, 0);
            if(!servicePriceLocalCurrencyStr.isEmpty()) {
                kkSv.servicePriceLocalCurrencyStr = appContext.getString(R.string.about) +
                        servicePriceLocalCurrencyStr;
            }

            // Turns the service length into months for the monthly average. Days divide by 30,
            // weeks multiply by 7/30, months are used as is, and years multiply by 12. Example: a
            // 1-year service at 59.88 USD is 12 months, or 4.99 USD a month before conversion.
            // Other units leave monthCount at 0, and the test below then skips the monthly text.
            double monthCount = 0;
            switch (kkSv.servicceLengthUnit) {
                case "day":
                    monthCount = kkSv.servicceLength / 30.0;
                    break;
                case "week":
                    monthCount = kkSv.servicceLength / 30.0 * 7;
                    break;
                case "month":
                    monthCount = kkSv.servicceLength;
                    break;
                case "year":
                    monthCount = kkSv.servicceLength * 12;
                    break;
            } // switch

            if (monthCount > 0) {
                String servicePriceMonthlyLocalCurrencyStr =  formatUsdPriceLocalCurrency(kkSv.promPrice / monthCount, 0);
                if(!servicePriceMonthlyLocalCurrencyStr.isEmpty()) {
                    kkSv.servicePriceAveragedMonthlyLocalCurrencyStr = appContext.getString(R.string.averaged_monthly) +
                        appContext.getString(R.string.about) +
                            servicePriceMonthlyLocalCurrencyStr;
                }
            }
        } // if CN

        // Savings is the list price minus the promotion price, formatted by formatPrice. For
        // example, list 10.00 and promotion 7.50 give the saving label followed by "$2.50". A zero
        // or negative difference leaves the empty string.
        kkSv.servicePriceSavingsStr = "";
        double price_diff = kkSv.listPrice - kkSv.promPrice;
        if (price_diff > 0) {
            kkSv.servicePriceSavingsStr = appContext.getString(R.string.saving) + " " + formatPrice(price_diff);
        }

        String service_desc_suffix = getServiceDesc(n_service);
        Log.w("JniAdaptorSington", "service_desc:" + service_desc_suffix);

        // extra detail information
        if (!service_desc_suffix.isEmpty()) {
            // averaged monthly cost
            // getServiceMonths handles only "month" and "year" and returns -1 for other units,
            // which get no averaged monthly cost.
            if (kkSv.promPrice >= 0 &&
                    kkSv.serviceType == JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE &&
                    getServiceMonths(n_service) > 0) {
                // getServiceMonths was already checked to be positive, so this division is never
                // by zero. Example: 59.88 over 12 months gives formatPrice(4.99), which is
                // "$4.99".
                int months = getServiceMonths(n_service);

                double dollars = kkSv.promPrice;
                String averaged_monthly = formatPrice(dollars / months);

                if (Objects.equals(getCountryCode(), "CN")) { // special treatment for CN
                    // the local price is computed but not appended to the description
                    formatUsdPriceLocalCurrency(dollars / months, 0);
                } else { // US, default
                    service_desc_suffix += " " + averaged_monthly;
                }
            } // if price >= 0 and data package
        } // if extra details
        kkSv.serviceDetailsStr = service_desc_suffix;

        return kkSv;
    } // getKkServiceValues

    /**
     * Builds one line per orderable service of serviceType: the bold name, a tab entity and the
     * price, plus an approximate local price for the CN country code. A non-empty description
     * follows in a small line; for data packages with a known month length it ends with the
     * averaged monthly price (USD outside CN, approximate local price in CN). Returns null without
     * a context, and an empty list when nothing matches.
     */
    public ArrayList<String> getServiceList(int serviceType)
    {
        Context context = KkApp.getContext();
        if(context == null) return null;

        int servicesCount = getServicesCount();
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < servicesCount; ++i) {
            if (getServiceOrderable(i) != 1 || getServiceType(i) != serviceType)
            {
                continue;

            }
            double promotionPrice = getServicePromotionPrice(i);
            String servicePriceStr = formatPrice(promotionPrice);
            String itemDisplayString;

            // A negative promotion price drops the price from the line, so the service shows only
            // its name. The averaged monthly text below is skipped for it as well.
            if (promotionPrice < 0) {
                itemDisplayString = getServiceName(i);
            } else {
                itemDisplayString = "<b>" + getServiceName(i) + "</b>&#09;" + servicePriceStr;
                String countryCode = getCountryCode();
                if (Objects.equals(countryCode, "CN")) { // special treatment for CN
                    String servicePriceLocalCurrencyStr = formatUsdPriceLocalCurrency(promotionPrice, 0);
                    if(!servicePriceLocalCurrencyStr.isEmpty()) {
                        itemDisplayString += " " + context.getString(R.string.about) + servicePriceLocalCurrencyStr;
                    }
                }
            } // price >= 0
            String service_desc_suffix = getServiceDesc(i);
            if (!service_desc_suffix.isEmpty()) {
                if (promotionPrice >= 0 &&
                        getServiceType(i) == SERVICE_TYPE_DATA_PACKAGE && getServiceMonths(i) > 0) {
                    int months = getServiceMonths(i);
                    double averaged_monthly = promotionPrice / months;
                    String averaged_monthly_str = formatPrice(averaged_monthly);

                    String countryCode = getCountryCode();
                    if (Objects.equals(countryCode, "CN")) { // special treatment for CN
                        String rv = formatUsdPriceLocalCurrency(averaged_monthly, 0);
                        if(!rv.isEmpty())
                            service_desc_suffix += " " + context.getString(R.string.about) + rv;
                    } else {
                        service_desc_suffix += " " + averaged_monthly_str;
                    }
                }

                // The strings contain b, br and small tags, so they display as intended only where
                // the caller renders them as HTML.
                itemDisplayString += "<br><small>" + service_desc_suffix + "</small>";
            } // description not empty
            items.add(itemDisplayString);
        } // for

        return items;
    } // getServiceList

    /**
     * Example: length 2 with unit "year" gives 24, and length 3 with unit "month" gives 3. The
     * unit string is switched on directly, so a null unit would throw NullPointerException.
     */
    public int getServiceMonths(int arrayIndex) {
        String lengthUnit = getServiceLengthUnit(arrayIndex);
        int length = getServiceLength(arrayIndex);
        int months = -1;
        switch (lengthUnit) {
            case "month":
                months = length;
                break;
            case "year":
                months = length * 12;
                break;
            default:
                Log.e("JniAdaptorSingleton", "Invalid unit:" + lengthUnit);
        }
        return months;
    }

    /**
     * The project and secret key getters read key names with a _kk_default suffix, which differ
     * from the PW_API_* constants above. The widget and receipt-email getters use the same names
     * as those constants.
     */
    @SuppressWarnings("unused")
    public String getPwProjectKey() {
        return getStrParam("pw_api_project_key_kk_default");
    }
    @SuppressWarnings("unused")
    public String getPwSecretKey() { return getStrParam("pw_api_secret_key_kk_default"); }
    @SuppressWarnings("unused")
    public String getPwPingbackUrl() { return getStrParam("pw_pingback_url");}
    @SuppressWarnings("unused")
    public String getPwWidget() {
        return getStrParam("pw_api_widget");
    }
    @SuppressWarnings("unused")
    public String getPwDefaultReceiptEmail() {
        return getStrParam("pw_api_default_receipt_email");
    }

    // kk values formatted/converted

    public long getReferredByCode() {
        // An empty stored value returns 0 at once; an unparsable one logs and returns 0.
        // isReferredByEntered treats 0 as no referrer entered.
        long rv = 0;
        String str_value = getStrParam(REFERRED_BY_CODE);
        if(str_value.isEmpty()) return 0;

        try {
            rv = Long.parseLong(str_value);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing REFERRED_BY_CODE " + str_value +
                    " NumberFormatException: " + nfe.getMessage());
        }
        Log.d(getTag(), "kk referredByCode: " + rv);
        return rv;
    }

    /**
     * A positive account number is taken as the sign that the first checkin has completed; the
     * method keeps no state of its own.
     */
    public Boolean initialKkCheckinDone() {
        return isAccountNumberValid();
    }

    public String getKkAccountCode() {
        String value = getStrParam(ACCOUNT_CODE);
        if(!value.isEmpty()) return value;
        return "";
    }

    public String getKkAccountNumber() {
        String value = getStrParam(ACCOUNT_NUMBER);
        if(!value.isEmpty()) return value;
        return "";
    }

    /**
     * Valid means the account number parses as an int and is greater than 0. Empty, non-numeric,
     * zero, negative or out-of-int-range values are all invalid.
     */
    public Boolean isAccountNumberValid() {
        int account_number = 0;
        String account_number_str = getKkAccountNumber();
        try {
            account_number = Integer.parseInt(account_number_str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing account number " + account_number_str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return account_number > 0;
    }

    // -----------------------------

    public void LogE(String msg) {
        // Hands the message to the native side under the LogE key rather than logging it through
        // android.util.Log.
        setStrParam("LogE", msg);
    }

    /**
     * The verified flags read as true only for "1" (see isMobileVerified and isEmailVerified), so
     * writing "0" clears them.
     */
    public void resetMobileVerified() {
        setStrParam("mobile_verified", "0");
    }
    public boolean resetEmailVerified() {
        return setStrParam("email_verified", "0");
    }

    public boolean setEmailVerified(String email) {
        return setStrParam("email_verified", email);
    }

    public boolean setMyEmail(String email) {
        return setStrParam(MY_EMAIL, email);
    }

    public boolean setMyVerifiedEmail(String email) {return setStrParam("my_verified_email", email);}

    public boolean setMyMobile(String mobile) {
        return setStrParam("my_mobile", mobile);
    }

    /* Functions based on native functions.
     * Decide validity, appropriateness based on values present.
     * Also create formatted string to be used to show values.
     */
    public long getAdClickedTimestamp() {
        // Parsed as a long, so seconds-scale timestamps beyond the int range fit. Returns 0 when
        // the value is missing or unparsable.
        long ts = 0;
        String str = getStrParam("ad_clicked_ts");
        try {
            ts = Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing ad_clicked_ts " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return ts;
    }

    public int getDaysStoppingShowingAds() {
        int days = 0;
        String str = getStrParam("days_stopping_showing_ads");
        try {
            days = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing days_stopping_showing_ads " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return days;
    }

    public int getKkPoints()
    {
        int points = 0;
        String pointsStr = getStrParam(JniAdaptorSingleton.POINTS);
        try {
            points = Integer.parseInt(pointsStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing POINTS " + pointsStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return points;
    }
    /**
     * Connected only when the native connected flag is exactly "1". doRefreshFromServer refuses to
     * refresh otherwise.
     */
    public boolean isKkConnected() { return getStrParam(JniAdaptorSingleton.CONNECTED).equals("1"); }

    public boolean isConnectedStatusCode() {
        String code = getConnectionStatusCode();
        Log.d(getTag(), "kk connected? - " + code);
        return code.equals(CONNECTION_STATUS_CODE_SUCCESS);
    }

    public String getMarketingMsg() { return getStrParam(JniAdaptorSingleton.MARKETING_MSG); }

    public String getKkWebSiteUrl() { return getStrParam("kk_website_url"); }
    public String getKkWebSiteDisplayName() { return getStrParam("kk_website_display_name"); }

    public int getReferralAwardPoints1st() {
        int referral_award_points_1st = 0;
        String awardPoints1stStr = getStrParam(JniAdaptorSingleton.REFERAL_AWARD_POINTS_1ST);
        try {
            referral_award_points_1st = Integer.parseInt(awardPoints1stStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing REFERAL_AWARD_POINTS_1ST " + awardPoints1stStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return referral_award_points_1st;
    }

    public int getReferralAwardPoints2nd() {
        int referral_award_points_2nd = 0;
        String awardPoints2ndStr = getStrParam(JniAdaptorSingleton.REFERAL_AWARD_POINTS_2ND);
        try {
            referral_award_points_2nd = Integer.parseInt(awardPoints2ndStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing REFERAL_AWARD_POINTS_2ND " + awardPoints2ndStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return referral_award_points_2nd;
    }

    public int getAwardPointsReferrerEntered() {
        int awardPointsReferrerEntered = 0;
        String str = getStrParam(AWARD_POINTS_REFERRER_ENTERED);
        try {
            awardPointsReferrerEntered = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing AWARD_POINTS_REFERRER_ENTERED " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return awardPointsReferrerEntered;
    }

    /**
     * Parsed as a double, so fractional percents such as 12.5 are kept. An unparsable value gives
     * 0.0.
     */
    public double getMoreDataAwardPercent() {
        double moreDataAwardPercent = 0.0;
        String dataAwardPercentStr = getStrParam(JniAdaptorSingleton.MORE_DATA_AWARD_PERCENT);
        try {
            moreDataAwardPercent = Double.parseDouble(dataAwardPercentStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing MORE_DATA_AWARD_PERCENT " + dataAwardPercentStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return moreDataAwardPercent;
    }

    public double getPurchaseAwardPercent() {
        double purchaseAwardPercent = 0.0;
        String str = getStrParam(PURCHASE_AWARD_PERCENT);
        try {
            purchaseAwardPercent = Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing PURCHASE_AWARD_PERCENT " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return purchaseAwardPercent;
    }

    public int getActiveUserMinDays() {
        int activeUserMinDays = 0;
        String str = getStrParam(ACTIVE_USER_MIN_DAYS);
        try {
            activeUserMinDays = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing ACTIVE_USER_MIN_DAYS " + str +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return activeUserMinDays;
    }

    /**
     * formatUsdPriceLocalCurrency multiplies USD prices by this ratio. The 0.0 fallback for
     * unparsable text is treated there as "no conversion".
     */
    public double getExchangeRatioToUsd() {
        double exchangeRatio = 0.0;
        String exchangeRatioStr = getStrParam(JniAdaptorSingleton.EXCHANGE_RATIO_TO_USD);
        try {
            exchangeRatio = Double.parseDouble(exchangeRatioStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing EXCHANGE_RATIO_TO_USD " + exchangeRatioStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return exchangeRatio;
    }

    /**
     * Returns the raw data_limit text. getRemainingData and getDataUsedStr parse it as gigabytes
     * of 1e9 bytes each.
     */
    public String getPremiumEffectiveDataLimitGB() {

        return getStrParam("data_limit");
    }

    public String getServiceName() {
        return getStrParam("service_name");
    }
    public String getServiceDesc() { return getStrParam("service_desc"); }

    /**
     * Returns the stored text only if it parses as a long, otherwise "0", so callers can parse the
     * result without their own fallback. The parsed number itself is discarded.
     */
    public String getServiceTermEndTs() {
        String serviceTermEndTs = getStrParam("term_end_ts");
        try {
            Long.parseLong(serviceTermEndTs);
        } catch (NumberFormatException ex) {
            Log.e(getTag(), "Parsing TERM_END_TS - Invalid serviceTermEndTs:" + serviceTermEndTs);
            serviceTermEndTs = "0";
        }
        return serviceTermEndTs;
    }
    public String getServiceTermStartTs() {
        String serviceTermStartTs =  getStrParam("term_start_ts");
        try {
            Long.parseLong(serviceTermStartTs);
        } catch (NumberFormatException ex) {
            Log.e(getTag(), "Parsing TERM_START_TS - Invalid serviceTermEndTs:" + serviceTermStartTs);
            serviceTermStartTs = "0";
        }
        return serviceTermStartTs;
    }
    /**
     * Builds "start - end" with the user's date format. Either side is empty when there is no
     * context.
     */
    public String getServiceTermString() {
        String serviceTermEndTsStr = getServiceTermEndTs();
        String rv_end = timestamp2DatetimeStr(serviceTermEndTsStr);
        String serviceTermStartTsStr = getServiceTermStartTs();
        String rv_begin = timestamp2DatetimeStr(serviceTermStartTsStr);
        return rv_begin + " - " + rv_end;
    }

    /**
     * Unlike timestamp2Date, uses android.text.format.DateFormat with the context, so the date
     * follows the user's date settings. Seconds are scaled to milliseconds before formatting.
     */
    public String timestamp2DatetimeStr(String timestampStr) {

        Context context = KkApp.getContext();
        if(context == null) return "";

        long timestamp;
        try {
            timestamp = Long.parseLong(timestampStr);
        } catch (NumberFormatException ex) {
            Log.e(getTag(), "Parsing TERM_START_TS - Invalid getServiceTermString:" + timestampStr);
            return "";
        }

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        Date date = new Date(timestamp * 1000);
        return dateFormat.format(date);
    }

    /**
     * Paid data counts as valid when the current service is not the free trial, the byte allowance
     * is not used up, and the native expiry check does not report expiry.
     */
    public boolean isPaidDataStillValid() {
        return !isFreeTrialService() && !isDataExhaustedOrExpired();
    }

    public boolean isDataExhaustedOrExpired() {
        boolean dataExhausted = isDataExhausted();
        boolean expired = isDataExpired();
        Log.d(getTag(), "limit reached: " + dataExhausted + " data expired:" + expired);
        return dataExhausted || expired;
    }

    /**
     * Exhausted when remaining bytes are zero or negative. An unparsable limit counts as 0 GB, so
     * a missing limit also reads as exhausted.
     */
    public boolean isDataExhausted() {
        long remainingBytes = getRemainingData();
        Log.d(getTag(), "remaining data used: " + remainingBytes);
        return remainingBytes <= 0;
    }

    public long getPremiumDataUsedLong() {
        long dataUsedInBytes = 0;
        String dataUsedStr = getDataUsed();
        try {
            dataUsedInBytes = Long.parseLong(dataUsedStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing dataUsedStr " + dataUsedStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return dataUsedInBytes;
    }

    public long getAppDataUsedLong() {
        long dataUsedInBytes = 0;
        String dataUsedStr = getAppDataUsed();
        try {
            dataUsedInBytes = Long.parseLong(dataUsedStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing dataUsedStr " + dataUsedStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return dataUsedInBytes;
    }

    /**
     * Returns the limit in gigabytes times 1e9, minus the bytes used. Example: limit "2.5" and
     * used "1000000000" give 2,500,000,000 - 1,000,000,000 = 1,500,000,000. The result goes
     * negative once usage passes the limit, and isDataExhausted treats that the same as zero.
     */
    public long getRemainingData() {
        long dataUsedInBytes = 0;
        String dataUsedStr = getDataUsed();
        String dataLimitGBStr = getPremiumEffectiveDataLimitGB();

        try {
            dataUsedInBytes = Long.parseLong(dataUsedStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing dataUsedStr " + dataUsedStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        double dataLmitGiga = 0;
        try {
            dataLmitGiga = Double.parseDouble(dataLimitGBStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing dataLmitGBStr " + dataLimitGBStr +
                    " NumberFormatException: " + nfe.getMessage());
        }

        // Scaling happens before the cast, so a fractional limit such as 2.5 GB keeps its
        // fraction; the cast then truncates toward zero to whole bytes.
        long dataLimitInBytes = (long) (dataLmitGiga*1000*1000*1000);

        Log.d(getTag(), "data used: " + dataUsedInBytes + "/" + dataLimitInBytes);
        return dataLimitInBytes - dataUsedInBytes;
    }

    public String getDataUsed()
    {
        return getStrParam(JniAdaptorSingleton.DATA_USED);
    }

    public String getAppDataUsed()
    {
        return getStrParam("app_data_used");
    }

    public String getServiceLengthUnit() { return getStrParam(JniAdaptorSingleton.LENGTH_UNIT); }
    public String getServiceLength() { return getStrParam(JniAdaptorSingleton.LENGTH); }

    public String getServicePromotionPrice() { return getStrParam(JniAdaptorSingleton.PROMOTION_PRICE); }
    public String getServiceListPrice() { return getStrParam(JniAdaptorSingleton.LIST_PRICE); }

    /**
     * The free trial is recognized only from the current service fields: a list price of 0 or less
     * combined with the length unit exactly "day". A list price that fails to parse stays -1 and
     * so counts as free. A paid daily service or a free monthly one is not a free trial.
     */
    public boolean isFreeTrialService() {

        double listPrice = -1;
        try {
            listPrice = Double.parseDouble(getServiceListPrice());
        } catch (NumberFormatException ex) {
            String msg = " parsing getServiceListPrice: [" + getServiceListPrice() +
                    "]; use -1 instead and continue. - " + ex.getMessage();
            Log.d(getTag(), msg);
        }
        String lengthUnit = getServiceLengthUnit();

        if(listPrice <=0 &&
                lengthUnit.contentEquals("day")) {
            Log.d(getTag(), " Current service is a free, and daily service");
            return true;
        }
        else {
            Log.d(getTag(), " Current service is NOT a free, and daily service");
            return false;
        }
    }
    public int getBanned()
    {
        int banned = 0;
        String bannedStr = getStrParam(JniAdaptorSingleton.BANNED);
        try {
            banned = Integer.parseInt(bannedStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing BANNED " + bannedStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return banned;
    }

    public String getAppDownloadPageUrl() {
        return getStrParam(JniAdaptorSingleton.DOWNLOAD_PAGE_URL);
    }

    public String getKkEmail() {
        return getStrParam(JniAdaptorSingleton.KK_EMAIL);
    }

    public String getMyEmail() {
        return getStrParam(JniAdaptorSingleton.MY_EMAIL);
    }

    public String getMyMobile() {
        return getStrParam("my_mobile");
    }

    public boolean isMobileVerified() {
        return getStrParam("mobile_verified").equals("1");
    }

    public boolean isEmailVerified() {
        return getStrParam("email_verified").equals("1");
    }

    public boolean purchasedData() {
        return getStrParam("purchased_data").equals("1");
    }

    /**
     * Sends both values in one string joined by "|". For example, an empty email with mobile "123"
     * gives "|123", so either side may be blank.
     */
    public void verifyByEmailOrMobile(String email, String mobile) {
        String verificationCodeByEmailOrMobile = email + "|" + mobile;
        setStrParam("verificationCodeByEmailOrMobile", verificationCodeByEmailOrMobile);
    }

    public void sendMigrationAccountRequest(int method) {
        setStrParam("sendMigrationAccountRequest", Integer.toString(method));
    }

    /* native methods to be called. The implementation is in C (via JNI)
     */
    public native String getStrParam(String name);
    /**
     * Native setter paired with getStrParam, which supplies most of the state this class reads.
     * Several setters here return its boolean, while the event reporters ignore it.
     */
    public native boolean setStrParam(String name, String value);

    /**
     * initNativeSide calls this with device and locale strings in exactly this parameter order.
     */
    public native boolean initKkSessionInfo(String sessionCookie,
                                            String packageDir,
                                            String appVersion,
                                            String androidId,
                                            String osRelease,
                                            String deviceInfo,
                                            String deviceModel,
                                            String deviceProduct,
                                            String languageCode,
                                            String countryCode);



    /**
     * Parallel arrays: entry i of each describes announcement i, and getAllAnnouncementMessages
     * reads all of them at the same index.
     */
    public native String[] getAnnouncementMessages();
    public native String[] getAnnouncementMessageClickAways();
    public native int[] getAnnouncementImportances();
    public native int[] getAnnouncementFreeOrPremiums();
    public native int[] getAnnouncementIntervals();
    public native int[] getAnnouncementLasts();
    /**
     * Link arrays for one announcement, selected by announcement index i. Display text j pairs
     * with url j.
     */
    public native String[] getAnnouncementLinkDisplayTexts(int i);
    public native String[] getAnnouncementLinkUrls(int i);


    public native String[] getHelpLinkDisplayNames();
    public native String[] getHelpLinkUrls();
    public native String[] getHelpLinkUrl2s();

    public native void nativeMethod();

    public native void startKkApiLoop();
    public native void startKkSessioinLoop();
    public native boolean startKkConnection(
            String sessionCookie,
            String packageDir,
            String appVersion,
            String androidId,
            String osRelease,
            String deviceInfo,
            String deviceModel,
            String deviceProduct,
            String languageCode,
            String countryCode);
    public native boolean stopKk();
    /**
     * doRefreshFromServer issues this only after its connection and 60-second guards pass.
     */
    public native void requestCheckin();
    public native boolean isDataExpired();
    public native void switchToService(long id);
    public native void switchToServiceWithPoints(long id, int points);
    public native void setBackupServiceId(long backupServiceId);
    public native void setBackupServiceIdWithPoints(long serviceId, int points);
    /**
     * A value above 0 means a backup service is set; hasBackupService, getServiceNames and
     * getServiceDetails all test it this way.
     */
    public native long getBackupServiceId();

    public native int getL2tpAcctCount();
    public native boolean isTranditionalChinese(String language, String countryCode);
    public native String[] getUpgradeLinkDisplayNames ();
    public native String[] getUpgradeLinkUrls();
    public native String[] getUpgradeLinkUrl2s();
    public native boolean isCodeWithCheckDigitsValid(String code);

    // Service related
    public native int getServiceIndex(int service_id);

    /**
     * These per-service getters take an array index in [0, getServicesCount()), which is how the
     * loops in this class call them.
     */
    public native long getServiceId(int arrayIndex);
    public native String getServiceCode(int arrayIndex);
    public native int getServiceOrderable(int arrayIndex);
    public native int getServiceType(int arrayIndex);
    public native String getServiceName(int arrayIndex);
    public native String getServiceDesc(int arrayIndex);
    public native int getServiceLength(int arrayIndex);
    public native String getServiceLengthUnit(int arrayIndex);
    public native double getServiceListPrice(int arrayIndex);
    public native double getServicePromotionPrice(int arrayIndex);
    public native long getServicePromotionStarts(int arrayIndex);
    public native long getServicePromotionEnds(int arrayIndex);
    public native String getServicePromotionMsg(int arrayIndex);
    public native int getServicePaymentProcessorRejects(int arrayIndex);
    public native long getServiceTermEndTs(int arrayIndex);

    // Payment transaction related =================
    public native int getPaymentTransactionCount();
    public native long getPaymentTransactionTimestamp(int arrayIndex);
    public native double getPaymentTransactionPayment(int arrayIndex);
    public native String getPaymentTransactionPaymentCurrencyCode(int arrayIndex);
    public native int getPaymentTransactionPointsBought(int arrayIndex);
    public native int getPaymentTransactionServiceId(int arrayIndex);

    // arrayIndex - 0 most recent; 1 less recent ...
    public native int getPointTransactionCount();
    public native long getPointTransactionTimestamp(int arrayIndex);
    public native int getPointTransactionPoints(int arrayIndex);
    public native int getPointTransactionPointBalance(int arrayIndex);
    public native String getPointTransactionNote(int arrayIndex);

    // L2TP accounts =======================================
    // array goes from new to old 0-most recent
    public native String getL2tpAcctUsername(int arrayIndex); // string
    public native String getL2tpAcctPassword(int arrayIndex); // string
    public native String getL2tpAcctServername(int arrayIndex); // string: to which to connect
    public native String getL2tpAcctPsk(int arrayIndex);        // string: preshared key

    public native long getL2tpAcctExpirationDatetime(int arrayIndex);  // timestamp
    public native long getL2tpAcctDeleteDatetime(int arrayIndex);      // timestamp
    public native long getL2tpAcctDataTs(int arrayIndex);              // timestamp
    public native double getL2tpAcctUsedData(int arrayIndex);     // double
    public native int getL2tpAcctNetworkspeed(int arrayIndex);        // int
    
    // encryption
    public native String kkEncryptString(String str);
    public native String kkDecryptString(String str);

    // Region information
    public native String[] getRegionDisplayNames();
    /**
     * Parallel region arrays by index. Type 0 means free and any other value premium; the
     * default-free and default-paid flags mark a default with the value 1.
     */
    public native int[] getRegionTypes();
    public native int[] getRegionDefaultFrees();
    public native int[] getRegionDefaultPaids();
    public native String[] getRegionCodes();
    public native int[] getRegionProtocols();

    /**
     * Values returned by getServiceType. getServiceTypeBy maps list groups 0 and 1 onto these.
     */
    public static final int SERVICE_TYPE_DATA_PACKAGE = 1; // data
    public static final int SERVICE_TYPE_POINT = 2; // points

    /**
     * Protocol value compared in isCurrentRegionProtocolSuperSpeed against the current region's
     * entry in getRegionProtocols.
     */
    public static final int PROTOCOL_SUPER_SPEED = 2;

    public Boolean isL2tpAcctsDeleted() {
        int l2tpAccountCount = getL2tpAcctCount();
        // A status of -1 from getIntParam (missing or unparsable) counts as neither provisioned
        // nor pending.
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        // Deleted means no accounts remain while one was provisioned.
        boolean accountsProvisioned = ((hsStatus == L2TP_ACCT_STATUS_PROVISIONED) || (osStatus == L2TP_ACCT_STATUS_PROVISIONED));
        return l2tpAccountCount <= 0 && (accountsProvisioned);
    } // isL2tpAcctsDeleted

    /**
     * Unlike the other integer getters, which fall back to 0, this returns -1 for a null, empty or
     * unparsable value, so -1 can be told apart from a stored 0.
     */
    public int getIntParam(String name) {
        int value = -1;
        String str = getStrParam(name);
        if(null != str && !str.isEmpty()) {
            try {
                value = Integer.parseInt(str);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "getIntParam - Parsing " + name + " value: " + str +
                        " NumberFormatException: " + nfe.getMessage());
            }
        }
        return value;
    } // getIntParam

    public Boolean hasBackupService() {
        long backupServiceId = getBackupServiceId();
        if(backupServiceId > 0) return true;
        return false;
    }

    /**
     * True in the window after the newest account (index 0) has expired but before its deletion
     * time, for a provisioned service that is not the free trial. Times are seconds since the
     * epoch. Example: now 1000, expiration 900 and deletion 2000 is inside the window; at now 2000
     * it closes, because deletion must still lie in the future.
     */
    public Boolean isL2tpPaidDataExpiredAboutToDelete() {
        int l2tpAccountCount = getL2tpAcctCount();
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        boolean accountsProvisioned = ((hsStatus== L2TP_ACCT_STATUS_PROVISIONED) || (osStatus == L2TP_ACCT_STATUS_PROVISIONED));
        // This early return keeps getL2tpAcct(0) from being asked for an account that does not
        // exist; it would return null.
        if(l2tpAccountCount <= 0)
            return false;

        L2tpAcct newestAcct = getL2tpAcct(0);
        long nowInSecsSinceEpoch = System.currentTimeMillis() / 1000;
        return l2tpAccountCount > 0 && accountsProvisioned &&
                !isFreeTrialService() &&
                (newestAcct.expiration_datetime <= nowInSecsSinceEpoch) &&
                newestAcct.delete_datetime > nowInSecsSinceEpoch;
    } // isL2tpPaidDataExpiredAboutToDelete

    /**
     * Same window as isL2tpPaidDataExpiredAboutToDelete, but it requires isFreeTrialService to be
     * true instead of false.
     */
    public Boolean isL2tpFreeTrialEndedAboutToDelete() {
        int l2tpAccountCount = getL2tpAcctCount();
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        boolean accountsProvisioned = ((hsStatus== L2TP_ACCT_STATUS_PROVISIONED) || (osStatus == L2TP_ACCT_STATUS_PROVISIONED));
        if(l2tpAccountCount <= 0)
            return false;

        L2tpAcct newestAcct = getL2tpAcct(0);
        long nowInSecsSinceEpoch = System.currentTimeMillis() / 1000;
        return l2tpAccountCount > 0 && accountsProvisioned &&
                isFreeTrialService() &&
                (newestAcct.expiration_datetime <= nowInSecsSinceEpoch) &&
                newestAcct.delete_datetime > nowInSecsSinceEpoch;
    } // isL2tpFreeTrialEndedAboutToDelete

    /**
     * True while the newest free-trial account has not expired yet, that is, while expiration is
     * strictly after now. Once expiration passes, isL2tpFreeTrialEndedAboutToDelete becomes true
     * until the deletion time.
     */
    public Boolean isL2tpFreeTrialEnding() {
        int l2tpAccountCount = getL2tpAcctCount();
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        boolean accountsProvisioned = ((hsStatus== L2TP_ACCT_STATUS_PROVISIONED) || (osStatus == L2TP_ACCT_STATUS_PROVISIONED));
        if(l2tpAccountCount <= 0)
            return false;

        L2tpAcct newestAcct = getL2tpAcct(0);
        long nowInSecsSinceEpoch = System.currentTimeMillis() / 1000;
        return l2tpAccountCount > 0 && accountsProvisioned &&
                isFreeTrialService() &&
                newestAcct.expiration_datetime > nowInSecsSinceEpoch;
    } // isL2tpFreeTrialEnding

    /**
     * True only when there are no accounts and neither status is provisioned (2) or pending (1).
     * Statuses of -1 or any other value do not block it.
     */
    public Boolean userShouldTryL2tpAccts() {
        int l2tpAccountCount = getL2tpAcctCount();
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        boolean accountsProvisioned = ((hsStatus== L2TP_ACCT_STATUS_PROVISIONED) || (osStatus == L2TP_ACCT_STATUS_PROVISIONED));
        boolean accountsPending = ((hsStatus == L2TP_ACCT_STATUS_PENDING) || (osStatus == L2TP_ACCT_STATUS_PENDING));
        return l2tpAccountCount <= 0 && (!accountsProvisioned) && (!accountsPending);
    }

    public Boolean l2tpAcctsPending() {
        int hsStatus = getIntParam("l2tp_acct_hs_status");
        int osStatus = getIntParam("l2tp_acct_os_status");
        return ((hsStatus == L2TP_ACCT_STATUS_PENDING) || (osStatus == L2TP_ACCT_STATUS_PENDING));
    }

    /**
     * Uses the newest account (index 0) and returns "" when none exist. The date is in the default
     * locale's short style.
     */
    public String getL2tpAcctDeleteDate() {
        int l2tpAcctCount = getL2tpAcctCount();
        if(l2tpAcctCount <= 0){
            Log.e(TAG, "no l2tp accts");
            return "";
        }

        L2tpAcct l2tpAcct = getL2tpAcct(0);
        return timestamp2Date(l2tpAcct.delete_datetime);
    }

    public String getL2tpAcctExpirationDate() {
        int l2tpAcctCount = getL2tpAcctCount();
        if(l2tpAcctCount <= 0){
            Log.e(TAG, "no l2tp accts");
            return "";
        }

        L2tpAcct l2tpAcct = getL2tpAcct(0);
        return timestamp2Date(l2tpAcct.expiration_datetime);
    }

    public Boolean userHasL2tpAccts() {
        return getL2tpAcctCount() > 0;
    }


    // We might have to create a wrapper for l2tp account or payment transaction if
    // we want want to display details or allow them to be clickable.
    // It would provide a way to map positions into indices
    public String[] getL2tpAcctList() {

        // Lists usernames in native order, newest first, so array position i is the same index
        // getL2tpAcct(i) expects.
        int l2tpAcctCount = getL2tpAcctCount();
        String[] items = new String[l2tpAcctCount];

        // 0-most recent; ascending value - older
        for(int i=0; i< l2tpAcctCount; ++i) {

            items[i] = getL2tpAcctUsername(i);
        } // for

        return items;
    }

    /**
     * Items are the raw timestamps as decimal text, newest first. Position i matches
     * getPaymentTransaction(i).
     */
    public String[] getPaymentHistoryList() {

        int itemCount = getPaymentTransactionCount();
        String[] items = new String[itemCount];

        // 0-most recent; ascending value - older
        for(int i=0; i< itemCount; ++i) {
            items[i] = Long.toString(getPaymentTransactionTimestamp(i));
        } // for

        return items;
    }

    public String[] getPointHistoryList() {

        int itemCount = getPointTransactionCount();
        String[] items = new String[itemCount];

        // 0-most recent; ascending value - older
        for(int i=0; i< itemCount; ++i) {
            items[i] = Long.toString(getPointTransactionTimestamp(i));
        } // for

        return items;
    }

    /**
     * Returns fixed marker text instead of throwing for a null account or a missing context.
     * NETWORK_SPEED_HIGH labels the primary account; any other speed labels the backup.
     */
    public String getL2tpAcctDualAcctDesc(L2tpAcct l2tpAcct) {
        if(null == l2tpAcct) return "InvalidNullParameter";
        Context context = KkApp.getContext();
        if(context == null) return "InvalidNoContext";
        return context.getString(l2tpAcct.network_speed == NETWORK_SPEED_HIGH ?
                R.string.primary_account :
                R.string.backup_account);
    }

    public String getL2tpAcctSpeedDesc(L2tpAcct l2tpAcct) {
        if(null == l2tpAcct) return "InvalidNullParameter";
        Context context = KkApp.getContext();
        if(context == null) return "InvalidNoContext";
        return context.getString(l2tpAcct.network_speed == NETWORK_SPEED_HIGH ?
                R.string.high_speed :
                R.string.ordinary_speed);
    }

    /**
     * Copies each native field of account arrayIndex into a new L2tpAcct. Returns null when the
     * index is at or past the count.
     */
    public L2tpAcct getL2tpAcct(int arrayIndex) {

        L2tpAcct l2tpAcct = new L2tpAcct();
        if(arrayIndex >= this.getL2tpAcctCount()) {
            Log.e(TAG, "PaymentTransaction index exceeds bounds");
            return null;
        }

        l2tpAcct.username = this.getL2tpAcctUsername(arrayIndex);
        l2tpAcct.password = this.getL2tpAcctPassword(arrayIndex); // string
        l2tpAcct.server_name = this.getL2tpAcctServername(arrayIndex); // string: to which to connect
        l2tpAcct.psk = this.getL2tpAcctPsk(arrayIndex);        // string: preshared key
        l2tpAcct.transfer_bytes_current_timestamp = this.getL2tpAcctDataTs(arrayIndex);  // timestamp
        l2tpAcct.expiration_datetime = this.getL2tpAcctExpirationDatetime(arrayIndex); // timestamp
        l2tpAcct.delete_datetime = this.getL2tpAcctDeleteDatetime(arrayIndex); // timestamp
        l2tpAcct.usage_mb_current_period = this.getL2tpAcctUsedData(arrayIndex);
        l2tpAcct.network_speed = this.getL2tpAcctNetworkspeed(arrayIndex);

        return l2tpAcct;
    } // getL2tpAcct

    /**
     * Same pattern as getL2tpAcct for payments: null when arrayIndex is at or past the count,
     * otherwise a record filled from the native per-index getters.
     */
    public PaymentTransaction getPaymentTransaction(int arrayIndex) {

        PaymentTransaction paymentTransaction = new PaymentTransaction();
        if(arrayIndex >= this.getPaymentTransactionCount()) {
            Log.e(TAG, "PaymentTransaction index exceeds bounds");
            return null;
        }

        paymentTransaction.created_ts = this.getPaymentTransactionTimestamp(arrayIndex);
        paymentTransaction.payment = this.getPaymentTransactionPayment(arrayIndex);
        paymentTransaction.currency_code = this.getPaymentTransactionPaymentCurrencyCode(arrayIndex);
        paymentTransaction.points_bought = this.getPaymentTransactionPointsBought(arrayIndex);
        paymentTransaction.service_id = this.getPaymentTransactionServiceId(arrayIndex);

        return paymentTransaction;
    } // getPaymentTransaction

    // ---------------------------------------------------------------------------------------------

    public int getDisplayWidthPixels() {
        // Reads the width from the system resources' display metrics, so no context is needed.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Maps point-transaction note codes, compared case-insensitively, to localized strings; for
     * example, "pa" and "PA" both give the purchase-award text. An unknown note is logged and
     * returned unchanged. An empty note returns "". Without a context the result is "".
     */
    public String translateNote(String note) {

        Context context = KkApp.getContext();
        if(context == null) return "";

        String msg = "";
        if(note.isEmpty()) return msg;

        if(note.equalsIgnoreCase("PA")) {
            msg = context.getString(R.string.point_note_purchase_award);
        } else if(note.equalsIgnoreCase("RA")) {
            msg = context.getString(R.string.point_note_referral_award);
        } else if(note.equalsIgnoreCase("REA")) {
            msg = context.getString(R.string.point_note_referrer_entered_award);
        } else if(note.equalsIgnoreCase("RPA")) {
            msg = context.getString(R.string.point_note_referral_purchase_award);
        } else if(note.equalsIgnoreCase("UA")) {
            msg = context.getString(R.string.point_note_usage_award);
        } else if(note.equalsIgnoreCase("PU")) {
            msg = context.getString(R.string.point_note_purchased);
        } else if(note.equalsIgnoreCase("RD")) {
            msg = context.getString(R.string.point_note_redeemed);
        } else if(note.equalsIgnoreCase("FE")) {
            msg = context.getString(R.string.point_note_refund);
        } else if (note.equalsIgnoreCase("Signup")) {
            msg = context.getString(R.string.signup_award);
        } else if(note.equalsIgnoreCase("VIP Award")) {
            msg = context.getString(R.string.vip_award);
        } else {
            msg = note;
            Log.e(TAG, "translateNote - Invalid note:" + note);
        }

        return msg;
    }

    /**
     * Shared key-value store for values kept on the Java side; here it holds the last refresh
     * time.
     */
    public kkPersistentKeyValuePairs getStore() {
        return kkPersistentKeyValuePairs.getInstance();
    }

    /**
     * True when a positive stored refresh time lies less than 60 seconds in the past. Example:
     * stored 1000 with now 1059 gives true, and now 1060 gives false. A missing or unparsable time
     * counts as 0, so it never blocks a refresh.
     */
    public boolean refreshedNotLongAgo() {
        kkPersistentKeyValuePairs store = getStore();
        long now = System.currentTimeMillis() / 1000;
        String storedTsStr = store.get("refresh_timestamp");
        long ts = 0;
        if(storedTsStr != null) {
            try {
                ts = Long.parseLong(storedTsStr);
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Parsing dataLmitGBStr " + storedTsStr +
                        " NumberFormatException: " + nfe.getMessage());
            }
        }
        if(ts > 0 && now < ts + 60 ) {
            Log.e(TAG, "Refreshed not long ago - now " + now + " previous refresh timestamp: " + ts);
            return true;
        }
        else {
            Log.e(TAG, "Refreshed a while long ago - can refresh again." +
                    "now " + now + " previous refresh timestamp: " + ts);
            return false;
        }
    }

    /**
     * Stores seconds since the epoch as decimal text, which is the format refreshedNotLongAgo
     * parses.
     */
    public void writeRefreshTimestamp() {
        kkPersistentKeyValuePairs store = getStore();
        long now = System.currentTimeMillis() / 1000;
        store.put("refresh_timestamp", Long.toString(now));
    }

    /**
     * Percent text is used/limit times 100 with no decimals; for example, 450,000,000 bytes
     * against a "1" GB limit gives "45%". Fraction text is used/limit followed by GB, here
     * "0.45/1GB". Under a 10 GB limit both numbers use formatDataStrRough's variable decimals; at
     * 10 GB or more they are whole numbers, so 12.6 used of 50 gives "13/50GB". Both texts are
     * empty when the limit is 0, negative or unparsable.
     */
    public String getDataUsedStr(long usedBytes, int format) {
        double usedGb = usedBytes / 1e9;
        String dataLimitGBStr = getPremiumEffectiveDataLimitGB();
        double dataLimitGB = 0.0;
        try {
            dataLimitGB = Double.parseDouble(dataLimitGBStr);
        } catch (NumberFormatException nfe) {
            Log.d(TAG, " parsing dataLimitGB: [" + dataLimitGBStr +
                    "]; use 0 instead and continue. - " + nfe.getMessage());
        }

        String percentStr = dataLimitGB > 0.0
                ? String.format(Locale.getDefault(), "%.0f%%", usedGb / dataLimitGB * 100.0) : "";
        Log.d(TAG, "dataLimitGB:" + dataLimitGB + "GB");

        String usedStr = String.format(Locale.getDefault(), "%.0f", usedGb);
        String limitStr = String.format(Locale.getDefault(), "%.0f", dataLimitGB);
        if (dataLimitGB < 10.0) {
            usedStr = formatDataStrRough(usedGb);
            limitStr = formatDataStrRough(dataLimitGB);
        }
        String fractionStr = "";
        if (!(dataLimitGB <= 0.0)) {
            fractionStr = usedStr + "/" + limitStr + "GB";
        }

        // An unknown format returns a fixed error string rather than throwing.
        switch (format) {
            case DATA_PERCENT:
                return percentStr;
            case DATA_FRACTION:
                return fractionStr;
            default:
                return "Error! - invalid parameter";
        }
    }

    /**
     * Any recorded payment transaction counts as paying, whatever its amount or type.
     */
    public Boolean isPayingUser() {
        return getPaymentTransactionCount() > 0;
    }

    public Boolean isReferredByEntered() {
        return getReferredByCode() != 0;
    }

    /**
     * Without premium, returns the free-trial name. With premium, returns the current service
     * name; if a backup id above 0 exists, it instead returns a small centered HTML block naming
     * the primary and backup services, which callers must render as HTML.
     */
    public String getServiceNames(boolean usePremium) {
        if (!usePremium) return getFreeTrialServiceName();

        Context context = KkApp.getContext();
        if(context == null) return "";

        String serviceNames = getServiceName();
        long backupServiceId = getBackupServiceId();
        if (backupServiceId > 0) {
            String primary = context.getString(R.string.primary) + ": " + serviceNames;
            String backupName = getServiceName(getServiceIndex((int) backupServiceId));
            String backup = context.getString(R.string.backup) + ": " + backupName;
            serviceNames = "<center><small>" + primary + "<br />" + backup + "</small></center>";
        }
        return serviceNames;
    }

    /**
     * Without premium, returns the free-trial detail. With premium and a free trial, fills the
     * time into the free_data_resumes format. Otherwise it builds an expiry line, with date and
     * time before the label for a zh language and after it for others. A backup service replaces
     * all of this with a small HTML note on primary expiry and backup start.
     */
    public String getServiceDetails(boolean usePremium) {
        if (!usePremium) return getFreeTrialServiceDetail();

        Context context = KkApp.getContext();
        if(context == null) return "";

        String serviceTermEndTs = getServiceTermEndTs();
        long termEndTs = 0;
        try {
            termEndTs = Long.parseLong(serviceTermEndTs);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing getServiceTermEndTs " + serviceTermEndTs +
                    " NumberFormatException: " + nfe.getMessage());
        }
        // getServiceTermEndTs already turns unparsable text into "0", so a bad value prints as the
        // epoch instant in the device's time zone.
        Date date = new Date(termEndTs * 1000);
        String dateStr = DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        String timeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        Log.w(TAG, "Current service start and end timestamps:" + getServiceTermStartTs() + " " + serviceTermEndTs);

        String details;
        if (isFreeTrialService()) {
            // Formatted with Locale.US; the outer "%s" wrapper returns the inner text unchanged.
            details = String.format("%s", String.format(Locale.US, context.getString(R.string.free_data_resumes), timeStr));
        } else {
            String expiresOn = context.getString(R.string.data_expires_on);
            details = getLanguageCode2Letter().equalsIgnoreCase("zh")
                    ? String.format("%s %s %s", dateStr, timeStr, expiresOn)
                    : String.format("%s %s %s", expiresOn, dateStr, timeStr);
        }

        if (getBackupServiceId() > 0) {
            String primaryExpires = context.getString(R.string.primary_expires_at) + ": " + dateStr + " " + timeStr;
            details = "<small>" + primaryExpires + "<br />" +
                    context.getString(R.string.backup_starts_after_primary_exhausts) + "</small>";
        }
        return details;
    }

    /**
     * True for seven fixed two-letter country codes. The test is case-sensitive, and a null code
     * returns false because each literal is the receiver of equals.
     */
    public boolean countryNoPwPaymentMethodAvailable(String countryCode) {
        return "IR".equals(countryCode) || "CU".equals(countryCode) || "SY".equals(countryCode)
                || "KP".equals(countryCode) || "AF".equals(countryCode) || "PK".equals(countryCode)
                || "VE".equals(countryCode);
    }

    /**
     * Returns -1 for a null or empty value, and 0 for unparsable non-empty text.
     * withValidDisconnectReason counts only positive reasons, so both cases read as no reason.
     */
    public int getDisconnectReason() {
        String reasonStr = getStrParam(JniAdaptorSingleton.DISCONNECT_REASON);
        if(null == reasonStr || reasonStr.isEmpty()) {
            return -1;
        }
        int reason = 0;
        try {
            reason = Integer.parseInt(reasonStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing CONNECTION_STATUS_CODE " + reasonStr +
                    " NumberFormatException: " + nfe.getMessage());
        }
        return reason;
    }

    /**
     * Compares the reason with the literal 40. The -1 and 0 fallbacks from getDisconnectReason
     * never match.
     */
    public Boolean disconnectedFreeBackgroundKkMaxTimeExceeded() {
        return (getDisconnectReason() == 40);
    }

    public Boolean withValidDisconnectReason() {
        int reason = getDisconnectReason();
        Log.d(TAG, "withValidDisconnectReason - reason: " + reason);
        return reason > 0;
    }

    /**
     * Forwards the reason to the registered connection's service. It does nothing except log an
     * error when getInstance has not yet received a connection or that connection has no service.
     */
    public void callbackAfterDisconnectBecause(int reason) {

        if(mKkConnection == null) {
            Log.e(getTag(), "callbackAfterDisconnectBecause - null mKkConnection" );
            return;
        }

        if(null == mKkConnection.mService) {
            Log.e(getTag(), "callbackAfterDisconnectBecause - null mKkConnection.mService" );
            return;
        }

        mKkConnection.mService.callbackAfterDisconnect(reason);
        Log.d(getTag(), "callbackAfterDisconnectBecause done - reason: " + reason);
    }

    /**
     * Same null guards as callbackAfterDisconnectBecause, then asks the service to reconnect
     * through reconnectIfNotAlreadyTried.
     */
    public void disconnectedCallback() {

        if(mKkConnection == null) {
            Log.e(getTag(), "disconnectedCallback - null mKkConnection" );
            return;
        }

        if(null == mKkConnection.mService) {
            Log.e(getTag(), "disconnectedCallback - null mKkConnection.mService" );
            return;
        }

        mKkConnection.mService.reconnectIfNotAlreadyTried();
        Log.d(getTag(), "disconnectedCallback: reconnectIfNotAlreadyTried() called");
    }

    /**
     * Passes the socket number to the connection's protectSocketFD and returns its result. Returns
     * false when no connection is registered.
     */
    public boolean protectSocketFDCallback(int socket) {
        if(mKkConnection == null) {
            Log.e(getTag(), "protectSocketFDCallback - null mKkConnection" );
            return false;
        }

        boolean ok = mKkConnection.protectSocketFD(socket);
        Log.d(getTag(), "mKkConnection.protectSocketFD( " + socket + " ) returns: " + ok  );
        return ok;
    }

    /**
     * Passes the options string to the connection's establish and returns the int it gives back.
     * Returns -1 when no connection is registered.
     */
    public int establishCallback(String vpnOptions) {

        if(mKkConnection == null) {
            Log.e(getTag(), "establishCallback - null mKkConnection" );
            return -1;
        }

        int fd = mKkConnection.establish(vpnOptions);
        Log.d(getTag(), "mKkConnection.establish( " + vpnOptions + " ) returns: " + fd  );
        return fd;
    }

    /**
     * Sends a local broadcast with action KK_CHECKIN_DONE_INTENT, carrying point_increase as an
     * int extra under the same name. Nothing is sent without a context, and kkSendBroadcastMsg
     * also drops it when there is no MainActivity.
     */
    public void callbackOnCheckinDone(int point_increase) {

        Context context = KkApp.getContext();

        if(context == null) {
            return;
        }

        Log.d(getTag(), "callbackOnCheckinDone - sendBroadcast - to notify fragment - point_increase: " + point_increase);
        Intent intent = new Intent("KK_CHECKIN_DONE_INTENT");
        intent.putExtra("KK_CHECKIN_DONE_INTENT", point_increase);
        kkSendBroadcastMsg(intent);
        Log.d(getTag(), "callbackOnCheckinDone - done calling sendBroadcast");
    }

    /**
     * Parses the byte count and broadcasts it as a long extra MSG_DATA_USAGE_UPDATE_NAME under
     * action MSG_DATA_USAGE_UPDATE_INTENT.
     */
    public void callbackOnPremiumDataUsed(String dataUsedBytesStr) {
        Context context = KkApp.getContext();
        if(context == null) return;

        // Null or empty input is dropped here. Non-numeric input is not dropped: it fails to parse
        // and is broadcast as 0.
        if(dataUsedBytesStr == null || dataUsedBytesStr.isEmpty()) {
            Log.e(getTag(),"empty data str sent in. Return.");
            return;
        }

        Log.d(getTag(),"callbackOnPremiumDataUsed - datastr " + dataUsedBytesStr);
        long dataUsedBytes = 0;
        try {
            dataUsedBytes = Long.parseLong(dataUsedBytesStr);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "Parsing dataLmitGBStr " + dataUsedBytesStr +
                    " NumberFormatException: " + nfe.getMessage());
        }

        Log.d(getTag(),"callbackOnPremiumDataUsed - sendBroadcast - to notify fragment on data used:" + dataUsedBytes);
        Intent intent = new Intent("MSG_DATA_USAGE_UPDATE_INTENT");
        intent.putExtra("MSG_DATA_USAGE_UPDATE_NAME", dataUsedBytes);
        kkSendBroadcastMsg(intent);
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered with it in this process get the
     * intent. The activity serves only to obtain the manager.
     */
    public void kkSendBroadcastMsg(Intent intent) {
        MainActivity activity = MainActivity.getInstance();
        if(null == activity) {
            Log.e(getTag(), "callbackOnPremiumDataUsed - null activity" );
            return;
        }

        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the app context; returns "" without a context.
     */
    public String getAndroidId() {
        Context context = KkApp.getContext();
        if(context == null) return "";
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d(getTag(), "AndroidId:" + android_id);
        return android_id;
    }

    /**
     * One labeled line per field, each ending in a newline. The fields are those initNativeSide
     * gathers, minus the package dir and app version.
     */
    public String getDeviceInfoString() {
        String android_id = getAndroidId();
        final String device = android.os.Build.DEVICE;
        final String model = android.os.Build.MODEL;
        final String product = android.os.Build.PRODUCT;
        final String release = android.os.Build.VERSION.RELEASE;
        final String language = getLanguageCode();
        final String country = getCountryCode();

        return "AndroidId:" + android_id + "\n" +
                "device:" + device + "\n" +
                "model:" + model + "\n" +
                "product:" + product + "\n" +
                "release:" + release + "\n" +
                "language:" + language + "\n" +
                "country:" + country + "\n";
    }

    /**
     * Base64 of the UTF-8 bytes with Base64.DEFAULT, which wraps lines and ends with a newline.
     * kkDecode reverses this, and Base64.decode throws IllegalArgumentException on malformed
     * input.
     */
    public String kkEncode(String msg) {
        return Base64.encodeToString(msg.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
    public String kkDecode(String encoded) {
        Log.d(TAG, "encodedText:"+ encoded);
        byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    /**
     * Currency of the context's configuration locale; a US locale gives "USD".
     * Currency.getInstance throws IllegalArgumentException for a locale with no supported country,
     * such as a language-only locale.
     */
    public String getCurrencyCode() {
        Context context = KkApp.getContext();
        if(context == null) return "";

        Currency currency = Currency.getInstance(context.getResources().getConfiguration().locale);
        String currencyCode = currency.getCurrencyCode();
        Log.d(getTag(), "Currency code: " + currencyCode);
        return currencyCode;
    }
    /**
     * Country part of the default locale, for example "CN" for zh_CN, which is what the CN checks
     * in the price methods compare against. Empty for a language-only locale. The rest of the
     * method only logs locale details.
     */
    public String getCountryCode() {
        String countryCode = Locale.getDefault().getCountry();
        Log.d(getTag(), "Country code: " + countryCode);

        String msg = "\ngetLanguage:" + Locale.getDefault().getLanguage() +
                "\ngetISO3Language:" + Locale.getDefault().getISO3Language() +
                "\ngetCountry:" + Locale.getDefault().getCountry() +
                "\ngetISO3Country:" + Locale.getDefault().getISO3Country() +
                "\ngetDisplayCountry:" + Locale.getDefault().getDisplayCountry() +
                "\ngetDisplayName:" + Locale.getDefault().getDisplayName() +
                "\ntoString:" + Locale.getDefault() +
                "\ngetDisplayLanguage:" + Locale.getDefault().getDisplayLanguage();
        Log.d(getTag(), msg);
        return countryCode;
    }

    // traditional chinese or simplified chinese
    public Boolean isTranditionalChinese() {
        // Passes the default locale's full code (such as zh_TW) and its country to the native
        // check.
        String languageCode = getLanguageCode();
        String countryCode = getCountryCode();
        return isTranditionalChinese(languageCode, countryCode);
    }

    /**
     * First two characters of the default locale's toString, for example "zh" from "zh_CN".
     * substring throws for text shorter than two characters, such as an empty locale.
     */
    public String getLanguageCode2Letter() {
        return getLanguageCode().substring(0, 2);
    }

    /**
     * Reads the first locale in the system configuration's list rather than the default locale, so
     * it follows the device setting even if the app's default differs. Everything else in the
     * method is logging.
     */
    public String getDeviceCountryCode() {
        LocaleListCompat appLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        String languageTags = appLocale.toLanguageTags();
        String languageStr = appLocale.toString();
        String locale0 = appLocale.get(0).toString();
        String locale0Lang = appLocale.get(0).getLanguage();
        String locale0Country = appLocale.get(0).getCountry();
        String locale0DisplayCountry = appLocale.get(0).getDisplayCountry();
        String locale0ISO3Country = appLocale.get(0).getISO3Country();
        String msg = "\n" +
                "toLanguageTags:" + languageTags + "\n" +
                "toString:" + languageStr + "\n" +
                "get(0):"+ locale0+ "\n" +
                "get(0).getLanguage():"+ locale0Lang+ "\n" +
                "get(0).getCountry():"+ locale0Country+ "\n" +
                "get(0).getDisplayCountry():" + locale0DisplayCountry + "\n" +
                "get(0).getISO3Country():" + locale0ISO3Country;
        Log.i(getTag(), msg);
        return locale0Country;
    } // getDeviceCountryCode

    /**
     * Same source as getDeviceCountryCode, the first system locale, but returns its language part.
     */
    public String getDeviceLanguageCode() {
        // code / language of the device
        LocaleListCompat appLocale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        String languageTags = appLocale.toLanguageTags();
        String languageStr = appLocale.toString();
        String locale0 = appLocale.get(0).toString();
        String locale0Lang = appLocale.get(0).getLanguage();
        String locale0Country = appLocale.get(0).getCountry();
        String locale0DisplayLanguage = appLocale.get(0).getDisplayLanguage();
        String locale0DisplayScript = appLocale.get(0).getDisplayScript();
        String msg = "\n" +
                "toLanguageTags:" + languageTags + "\n" +
                "toString:" + languageStr + "\n" +
                "get(0):"+ locale0+ "\n" +
                "get(0).getLanguage():"+ locale0Lang+ "\n" +
                "get(0).getCountry():"+ locale0Country+ "\n" +
                "get(0).getDisplayLanguage():" + locale0DisplayLanguage + "\n" +
                "get(0).getDisplayScript():" + locale0DisplayScript ;
        Log.i(getTag(), msg);
        return locale0Lang;
    } // getDeviceLanguageCode


    /**
     * Returns the full toString of the default locale, which includes the country when set (for
     * example "en_US"), not just the language. initNativeSide sends this full form.
     */
    public String getLanguageCode() {
        String languageCode = Locale.getDefault().toString();
        Log.d(getTag(), "Language code: " + languageCode);

        // results: getLanguage():en; getCountry():US
        String msg = "\ngetLanguage:" + Locale.getDefault().getLanguage() +
                "\ngetISO3Language:" + Locale.getDefault().getISO3Language() +
                "\ngetCountry:" + Locale.getDefault().getCountry() +
                "\ngetISO3Country:" + Locale.getDefault().getISO3Country() +
                "\ngetDisplayCountry:" + Locale.getDefault().getDisplayCountry() +
                "\ngetDisplayName:" + Locale.getDefault().getDisplayName() +
                "\ntoString:" + Locale.getDefault() +
                "\ngetDisplayLanguage:" + Locale.getDefault().getDisplayLanguage();
        Log.i(getTag(), msg);
        return languageCode;
    }

    /**
     * Joins language and country into locale string form; ("zh", "TW") gives "zh_TW". The Locale
     * constructor normalizes case, so ("ZH", "tw") gives the same result.
     */
    public String getPwLanguageCode(String languageCode, String countryCode) {
        return new Locale(languageCode, countryCode, "").toString();
    }

    /**
     * Absolute path of the app's private files directory, which initNativeSide passes to the
     * native side.
     */
    public String getMyPackageDir() {
        Context context = KkApp.getContext();
        if(context == null) return "";
        return context.getFilesDir().getAbsolutePath();
    }
    /**
     * versionName of this package from the package manager. Returns "" when there is no context or
     * the lookup throws.
     */
    public String getAppCurrentVersion() {
        Context context = KkApp.getContext();
        if(context == null) return "";

        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null ? packageInfo.versionName : "";
    }
    public static String getTag() {
        return JniAdaptorSingleton.class.getSimpleName();
    }

    // TODO Move to Util
    public String readTermsFile() {
        // Picks the terms text by two-letter language: "zh" gives tos_zh, or tos_zh_tw when
        // isTranditionalChinese is true; every other language gives tos_en. A read error returns
        // "" and discards any partial text.
        Context context = KkApp.getContext();
        if(context == null) return "";

        StringBuilder buf=new StringBuilder();
        int termsFileId = R.raw.tos_en;
        String languageCode = getLanguageCode2Letter();
        switch(languageCode) {
            case "zh":
                termsFileId = R.raw.tos_zh;
                if(isTranditionalChinese())
                    termsFileId = R.raw.tos_zh_tw;
                break;
            case "en":
                termsFileId = R.raw.tos_en;
                break;
            default:
                // use default
                termsFileId = R.raw.tos_en;
        }

        InputStream termsStream = context.getResources().openRawResource(termsFileId);
        BufferedReader in= null;
        try {
            in = new BufferedReader(new InputStreamReader(termsStream, "UTF-8"));
            String str;

            // readLine strips line terminators and nothing is appended in their place, so the file
            // comes back joined as one line.
            while ((str=in.readLine()) != null) {
                buf.append(str);
            }

            in.close();
        } catch (IOException e) {
            Log.w(TAG, "could not read file.");
            return "";
        }
        return buf.toString();
    } // readTermsFile

    /**
     * Status values read from server_operation_status. migrationSuccessful treats only 0 as
     * success, and migrationErrorMsg maps each listed code to a localized message.
     */
    static class ServerResponseCode {
        public static final int RESPONSE_CODE_SUCCESS = 0;

        public static final int RESPONSE_CODE_PRIOR_ACCOUNT_NOT_FOUND = 1;
        public static final int RESPONSE_CODE_PRIOR_ACCOUNT_MORE_THAN_1 = 2;

        public static final int RESPONSE_CODE_COUNTRY_NOT_SUPPORTED  = 11;
        public static final int RESPONSE_CODE_TOO_FREQUENT_TEXT_REQEUSTS_FROM_IP = 12;
        public static final int RESPONSE_CODE_NOT_MOBILE_NUMBER = 13;

        public static final int RESPONSE_CODE_MIGRATION_TOO_FREQUENT = 15;
        public static final int RESPONSE_CODE_MIGRATION_LIMIT_EXCEEDED = 16;

        public static final int RESPONSE_CODE_EMPTY_MOBILE = 50;

        public static final int RESPONSE_CODE_EMPTY_EMAIL = 51;
        public static final int RESPONSE_CODE_EMAIL_DOMAIN_INVALID = 52;
        public static final int RESPONSE_CODE_EMAIL_UNACCEPTABLE = 53;
    }

}
