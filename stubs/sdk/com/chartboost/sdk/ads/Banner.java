/*
 * Stand-in for the Chartboost SDK: a banner ad. It is a View that caches (needs the started
 * session and a network), then shows a plain placeholder that reads "Ad" and reports to its
 * BannerCallback on the main looper; a tap on the shown placeholder reports a click. detach()
 * drops the loaded ad, so the next show needs another cache().
 */
package com.chartboost.sdk.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Banner extends TextView implements Ad {
    /** Size in dp. */
    public enum BannerSize {
        /**
         * Only STANDARD here; the SDK also has MEDIUM and LEADERBOARD.
         */
        STANDARD(320, 50);

        private final int width;
        private final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final String location;
    private final BannerCallback callback;
    private boolean cached;
    private boolean shown;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Object mediation) {
        super(context);
        this.location = location;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setOnClickListener(v -> {
            if (shown) {
                Chartboost.post(() -> callback.onAdClicked(new ClickEvent(), null));
            }
        });
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void cache() {
        Chartboost.post(() -> {
            CacheError error = Chartboost.cacheError();
            cached = error == null;
            Chartboost.log("Banner " + location + " cache - error:" + (error == null ? "none" : error.getCode()));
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
            callback.onAdRequestedToShow(event);
            shown = true;
            setText("Ad");
            Chartboost.log("Banner " + location + " shown");
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(this));
        });
    }

    public void detach() {
        cached = false;
        shown = false;
        setText("");
    }
}
