package com.kk.androidclient.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a web page's full-screen video: the video view the web view hands over goes into the
 * video layout, which is shown while the normal layout is hidden, and back again when the video
 * leaves full screen or Back is pressed. Each switch is reported to the ToggledFullscreenCallback.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
    private static final String TAG = VideoEnabledWebChromeClient.class.getSimpleName();

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;

    private boolean isVideoFullscreen = false;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * The web view is the one this client is set on; the video views come to it from there.
     */
    public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
                                       View loadingView, VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        // The web view argument is not stored; only the three layouts are kept.
        this.loadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.i(TAG, "onShowCustomView");

        if (isVideoFullscreen) {
            // already showing one; the new one is refused
            callback.onCustomViewHidden();
            return;
        }

        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;

        // INVISIBLE, not GONE, so the normal layout keeps its size and place while the video
        // shows.
        activityNonVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        Log.i(TAG, "onHideCustomView");

        // A second hide, or a hide without a show, does nothing, so Back and the web view can both
        // end the video.
        if (!isVideoFullscreen) {
            return;
        }

        // The video is hidden and taken out before the normal layout shows again.
        activityVideoView.setVisibility(View.INVISIBLE);
        activityVideoView.removeView(videoView);
        activityNonVideoView.setVisibility(View.VISIBLE);

        if (videoViewCallback != null) {
            // Lets the web view know its video view has been released.
            videoViewCallback.onCustomViewHidden();
        }

        // Reset, so the next onShowCustomView is accepted again.
        isVideoFullscreen = false;
        videoView = null;
        videoViewCallback = null;

        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (loadingView != null) {
            // Made visible each time it is handed over, since the same view is reused.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        // With no loading view of our own the platform's default is used.
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves full-screen video if it is showing. Returns true when it did, so the caller does not
     * handle the Back key further.
     */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            // Goes through the same path the web view uses, so the callback also reports false.
            onHideCustomView();
            return true;
        }
        return false;
    }
}
