/*
 * Stand-in for the Chartboost SDK: a full-screen ad. It caches (needs the started session and a
 * network), shows a plain "Ad" placeholder in a full-screen dialog over the activity in front,
 * and reports to its InterstitialCallback on the main looper; a tap on "Ad" reports a click, and
 * the user closes it ("Close" or back), which reports onAdDismiss. Showing uses up the cached ad.
 */
package com.chartboost.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial implements Ad {
    private final String location;
    private final InterstitialCallback callback;
    private boolean cached;

    /**
     * The mediation argument is ignored in this stub, unlike the Chartboost SDK, where a Mediation
     * object passed here describes the mediating platform that loads the ad.
     */
    public Interstitial(String location, InterstitialCallback callback, Object mediation) {
        this.location = location;
        this.callback = callback;
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void cache() {
        Chartboost.post(() -> {
            CacheError error = Chartboost.cacheError();
            cached = error == null;
            Chartboost.log("Interstitial " + location + " cache - error:" + (error == null ? "none" : error.getCode()));
            callback.onAdLoaded(new CacheEvent(), error);
        });
    }

    public boolean isCached() {
        return cached;
    }

    public void show() {
        Chartboost.post(() -> {
            ShowEvent event = new ShowEvent();
            if (!cached) {
                callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD));
                return;
            }
            Activity activity = Chartboost.getCurrentActivity();
            if (activity == null || activity.isFinishing()) {
                callback.onAdShown(event, new ShowError(ShowError.Code.PRESENTATION_FAILURE));
                return;
            }
            callback.onAdRequestedToShow(event);
            cached = false;

            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            TextView ad = new TextView(activity);
            ad.setText("Ad");
            ad.setTextColor(Color.WHITE);
            ad.setTextSize(48);
            ad.setOnClickListener(v -> callback.onAdClicked(new ClickEvent(), null));
            Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(v -> dialog.dismiss());
            content.addView(ad);
            content.addView(close);
            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> callback.onAdDismiss(new DismissEvent()));
            dialog.show();

            Chartboost.log("Interstitial " + location + " shown");
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(this));
        });
    }
}
