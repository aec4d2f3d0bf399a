package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.chartboost.sdk.ads.Banner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Ads in free mode (Chartboost stand-in), and the AdIntegration rules they rest on. */
public class AdsTest extends AppTest {

    private static final String INTERSTITIAL_NOT_LOADED = "still interstitial is not loaded";

    /** A view under root showing exactly this text, or null. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialogs shown so far that show this text. */
    private static long dialogsShown(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> withText(d.getWindow().getDecorView(), text) != null).count();
    }

    /** The dialog on screen that shows this text, or null. */
    private static Dialog showing(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && withText(d.getWindow().getDecorView(), text) != null)
                .findFirst().orElse(null);
    }

    private static Dialog interstitial() {
        return showing("Close");
    }

    private static long logCount(String part) {
        return ShadowLog.getLogsForTag("AdIntegration").stream().filter(l -> l.msg.contains(part)).count();
    }

    /** How many of this ad event the backend recorded between the two account states. */
    private static long events(Map<String, String> after, Map<String, String> before, String event) {
        String key = "recorded.ad_event." + event;
        return Long.parseLong(after.getOrDefault(key, "0")) - Long.parseLong(before.getOrDefault(key, "0"));
    }

    private Banner shownBanner() {
        return activity.mAdContainer.getChildCount() == 0 ? null : (Banner) activity.mAdContainer.getChildAt(0);
    }

    /** The user closes the interstitial; its banner goes with it. */
    private void closeInterstitial(Dialog ad) {
        withText(ad.getWindow().getDecorView(), "Close").performClick();
        idle();
        assertFalse(ad.isShowing());
        assertEquals(0, activity.mAdContainer.getChildCount());
    }

    @Test
    public void adBreakAtBackendIntervalDisconnectsAndShowsBannerAndInterstitial() {
        long start = System.currentTimeMillis();
        launchConnected();
        openTab(R.id.navigation_content);

        // The ad break comes at the backend's interval (60 s), not before.
        assertTrue(waitUntil(() -> model.adWorkDoingDisconnecting, 100000));
        long waited = System.currentTimeMillis() - start;
        assertTrue("ad break after " + waited + " ms", waited >= 60000);
        assertEquals(activity.getString(R.string.ad_break), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.mAdContainer.getChildCount());

        // The VPN goes off for it; the banner shows on the content tab, then the interstitial.
        assertTrue(waitUntil(() -> !activity.mJni.isKkConnected() && shownBanner() != null, 15000));
        Banner banner = shownBanner();
        assertEquals("Ad", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(waitUntil(() -> interstitial() != null, 15000));
        assertEquals(activity.getString(R.string.tap_x_close_ad), ShadowToast.getTextOfLatestToast());
        closeInterstitial(interstitial());

        // Asked to reconnect; right away is too soon after an ad break.
        AlertDialog reconnect = (AlertDialog) showing(activity.getString(R.string.reconnect_message));
        reconnect.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String toast = ShadowToast.getTextOfLatestToast();
        long seconds = Long.parseLong(toast.replaceAll("\\D", ""));
        assertEquals(activity.getString(R.string.wait_seconds_to_connect, seconds), toast);
        assertTrue(toast, seconds > 0 && seconds <= 30);
        assertFalse(model.getConnecting());
    }

    private long adStartsFailed() {
        return model.UISideLog.split("\\|inita-f\n", -1).length - 1;
    }

    @Test
    public void anAdStartThatFailsOfflineWaitsForTheNextAdRound() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        idleFor(6000); // the ads start 3 s after the launch; offline, that fails after a while
        long failed = adStartsFailed();
        assertTrue(failed > 0);
        idleFor(3000);
        assertEquals(model.UISideLog, failed, adStartsFailed());
    }

    @Test
    public void failingAdsAreToldOnceThenShownAndTheirEventsReachTheBackend() {
        // Ads start 3 s after launch while the VPN is still off (terms not agreed yet).
        launch();
        assertTrue(waitUntil(() -> model.adInitiated, 10000));
        click(R.id.agree_button);
        allowVpn();
        assertTrue(waitUntil(() -> model.getIsConnected(), 15000));
        openTab(R.id.navigation_content);
        Map<String, String> before = server.accountState("");
        // The user turns the VPN off from the connect tab, and comes back to the content tab.
        click(R.id.navigation_connect);
        click(R.id.connect_fab);
        assertTrue(waitUntil(() -> model.isVPNOff(), 10000));
        click(R.id.navigation_content);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        NetworkInfo online = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);

        // A page's video goes full screen: an ad break. Without a network each break fails twice.
        WebChromeClient video = shadowOf((WebView) activity.findViewById(R.id.webView)).getWebChromeClient();
        WebChromeClient.CustomViewCallback onHidden = () -> { };
        String failedTooLong = activity.mJni.getAdFailedForTooLongMsg();
        for (int adBreak = 1; adBreak <= 2; adBreak++) {
            video.onHideCustomView();
            video.onShowCustomView(new View(activity), onHidden);
            assertTrue(model.adWorkDoingDisconnecting);
            int breaks = adBreak;
            // (the break is over once its interstitial is found not loaded)
            assertTrue(waitUntil(() -> logCount(INTERSTITIAL_NOT_LOADED) == breaks, 20000));
        }
        // Told once, at the third failure.
        assertEquals(1, dialogsShown(failedTooLong));

        // Online again: the next break shows the banner and the interstitial.
        network.setActiveNetworkInfo(online);
        video.onHideCustomView();
        video.onShowCustomView(new View(activity), onHidden);
        assertTrue(waitUntil(() -> shownBanner() != null && "Ad".contentEquals(shownBanner().getText()), 15000));
        assertTrue(waitUntil(() -> interstitial() != null, 15000));
        // A tap on the ad is reported and brings the VPN back; the user then closes the ad.
        Dialog ad = interstitial();
        withText(ad.getWindow().getDecorView(), "Ad").performClick();
        idle();
        closeInterstitial(ad);
        // Rule: no other full-screen ad break within the backend's interval after one was shown.
        video.onHideCustomView();
        video.onShowCustomView(new View(activity), onHidden);
        assertFalse(model.adWorkDoingDisconnecting);
        assertEquals(1, dialogsShown(failedTooLong));
        // Back leaves the video's full screen and stays on the tab.
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(R.id.navigation_content, destination());

        // The engine sends the ad events with the next check-in, once connected again.
        assertTrue(waitUntil(() -> model.getIsConnected(), 15000));
        assertTrue(waitUntil(() -> events(server.accountState(""), before, "banner_failed") == 2, 10000));
        Map<String, String> after = server.accountState("");
        assertEquals(2, events(after, before, "interstitial_failed"));
        assertEquals(1, events(after, before, "banner_loaded"));
        assertEquals(1, events(after, before, "interstitial_shown"));
        assertEquals(1, events(after, before, "interstitial_clicked"));
        assertTrue(events(after, before, "interstitial_loaded") > 0);

        // The notice about failing ads offers to order data instead.
        ((AlertDialog) showing(failedTooLong)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(R.id.navigation_service_list, destination());
    }
}
