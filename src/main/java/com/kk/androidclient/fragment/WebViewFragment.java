/*
 * Hosts an in-app web page whose URL comes from the fragment arguments or, when none is given,
 * from the JNI auto-redirect link, and binds the activity's toolbar back, forward and title
 * buttons and the back key to that WebView. onCreateView picks the destination, wires swipe
 * gestures that show or hide the navigation bars, installs a video-capable chrome client whose
 * full-screen toggles change window flags and the banner, then loads a URL or restores WebView
 * state from the bundle. onResume and onPause switch orientation, toolbar buttons and the
 * WebView's own pause state; onDestroyView stores the current URL in the shared model so the next
 * content-tab view can reopen it.
 */
package com.kk.androidclient.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.ViewModelProvider;

import com.kk.androidclient.R;
import com.kk.androidclient.activity.MainActivity;
import com.kk.androidclient.util.BackHandledFragment;
import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.OnSwipeListener;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.VideoEnabledWebChromeClient;
import com.kk.androidclient.util.VideoEnabledWebView;

public class WebViewFragment extends BackHandledFragment implements View.OnTouchListener {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Argument keys read by setDestination.
     */
    public static final String BUNDLE_URL = "BUNDLE_URL";
    public static final String BUNDLE_NAME = "BUNDLE_NAME";

    JniAdaptorSingleton mJni = JniAdaptorSingleton.getInstance(null);

    SharedViewModel mModel;

    VideoEnabledWebView webView;
    VideoEnabledWebChromeClient webChromeClient;
    GestureDetector gestureDetector;

    /**
     * Empty until setDestination runs; getString yields null for a missing key, so mLinkName can
     * end up null while mLinkUrl is set.
     */
    String mLinkUrl = "";
    String mLinkName = "";
    /**
     * Tracks the last full-screen state reported by the chrome client.
     */
    boolean isFullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate() called");
        super.onCreate(savedInstanceState);
        
        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }
        
        mModel = new ViewModelProvider(activity).get(SharedViewModel.class);
    }

    /**
     * Shows the connect-first toast only when the JNI layer reports no connection and the page is
     * the web-site or auto-redirect URL, compared ignoring case, and the content tab is not
     * current. For example, on the content tab or while connected nothing is shown.
     */
    public void showInitialSnackbarMsg() {

        final String kkWebSiteUrl = mJni.getKkWebSiteUrl();
        final String auto_redirect_link_url = mJni.getAutoRedirectLinkUrl();

        if(    mJni.isKkConnected() == false
            && ( mLinkUrl.equalsIgnoreCase(kkWebSiteUrl)
                 ||  mLinkUrl.equalsIgnoreCase(auto_redirect_link_url) ) ) {

            MainActivity activity = MainActivity.getInstance();
            if(activity == null) {
                Log.e(TAG, "null main activity");
                return;
            }

            if(activity.isCurrentFragmentContent()) {
                Log.i(TAG, "On Content tab, don't show connect kk first message. ");
            }
            else {
                String connect_kk_first_msg = getString(R.string.connect_kk_first);
                activity.onetimeShowToastMessege(connect_kk_first_msg);

                Log.d(TAG, "auto_redirect_link - mModel: " + mModel.getAutoRedirectLinkUrl() + "; passed in name and link:" + mLinkName + " - " + mLinkUrl);
            }
        }
    }

    // Use name and url passed on to us first. If not available, then set by name and
    // url of the auto_redirect_link
    public void setDestination() {

        // Load link url passed in
        Bundle args = getArguments();
        // Without arguments mLinkUrl and mLinkName keep their previous values, empty strings on a
        // fresh instance.
        if(args == null) {
            Log.e(TAG, "arguments null");
            return;
        }

        mLinkUrl = args.getString(BUNDLE_URL);
        mLinkName = args.getString(BUNDLE_NAME);

        Log.i(TAG, "Got caller set destination url:" + mLinkUrl + " name:" + mLinkName);

        // If passed on url is not set, use the auto redirect link instead
        if((mLinkUrl == null) || mLinkUrl.isEmpty()) {

            // Both URL and name are replaced, so a name passed without a URL is discarded.
            mLinkUrl = mJni.getAutoRedirectLinkUrl();
            mLinkName = mJni.getAutoRedirectLinkName();
        }

        Log.i(TAG, "Set link name - url: " + mLinkName + " - " + mLinkUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView() called");
        super.onCreateView(inflater, container, savedInstanceState);

        View myView = inflater.inflate(R.layout.fragment_webview, container, false);

        // Must run before the toolbar title and the initial load, which both read mLinkUrl and
        // mLinkName.
        setDestination();

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return null;
        }
        activity.setToolbarTitle(mLinkName);

        // The listeners call into webView, assigned below; they only fire on later clicks, by
        // which time it is set.
        setListenersForToolbarButtons();

        webView = myView.findViewById(R.id.webView);

        // An up swipe hides the navigation bars and a down swipe shows them; other directions
        // change nothing.
        gestureDetector = new GestureDetector(activity, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction) {

                MainActivity activity = MainActivity.getInstance();
                if(activity == null) {
                    Log.e(TAG, "null main activity");
                    return false;
                }

                if (direction==Direction.up) {
                    Log.d(TAG, "onSwipe: up");
                    activity.showNavbars(false);
                }
                if (direction==Direction.down){
                    Log.d(TAG, "onSwipe: down");
                    activity.showNavbars(true);
                }
                return false;
            }
        });
        // onTouch returns false, so the WebView still receives every touch for scrolling and taps.
        webView.setOnTouchListener(this);

        View nonVideoLayout = myView.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = myView.findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);

        // Call back when toggle to and back from full-screen

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
        {
            // Progress updates are ignored.
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }

        };
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean toFullScreen)
            {
                // Entering full screen may start ad work, hides the banner and navigation bars,
                // sets FULLSCREEN and KEEP_SCREEN_ON and dims the system UI; leaving clears both
                // flags and restores visible system UI, but the banner and navigation bars are not
                // shown again here.
                isFullScreen = toFullScreen;

                MainActivity activity = MainActivity.getInstance();
                if(activity == null) {
                    Log.e(TAG, "setOnToggledFullscreen - null main activity");
                    return;
                }

                if (toFullScreen) {

                    if(activity.longEnoughToShowAdForFullScreen()) {
                        activity.doAdWorkNowIfNotAlreadyDoing();
                    }
                    // Fullscreen mode

                    Log.i(TAG, "Entering full screen - hide banner");

                    activity.hideBanner();
                    activity.showNavbars(false);

                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                }
                else {
                    // Normal mode
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    activity.getWindow().setAttributes(attrs);
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);

        // Sends link loads through InsideWebViewClient, so they stay inside this WebView.
        webView.setWebViewClient(new InsideWebViewClient()); // this makes it open url in App

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(false);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        // A fresh view loads a URL; a recreated one restores the history saved in
        // onSaveInstanceState instead of reloading.
        if(savedInstanceState == null) {
            // 1. WebVeiw is initialized
            String final_url = mLinkUrl;

            if(activity.isCurrentFragmentContent()){

               // On the content tab a URL saved by an earlier onDestroyView wins over mLinkUrl; it
               // is checked for null because getUrl can return null.
               if(mModel.savedContentTabLinkUrl != null && !mModel.savedContentTabLinkUrl.isEmpty()) {
                   final_url = mModel.savedContentTabLinkUrl;
                   Log.i(TAG,"Got saved Content tab url:" + final_url);
               }
            }

            Log.d(TAG, "WebView about to load url:" + final_url);
            webView.loadUrl(final_url);
        }
        else {
            Log.d(TAG, "WebView about to restoreState");
            webView.restoreState(savedInstanceState);
        }

        return myView;
    }

    /**
     * These listeners replace any earlier ones on the activity's shared toolbar views, so the web
     * fragment that created its view last owns them; onDestroyView clears them when the content
     * tab is not current.
     */
    public void setListenersForToolbarButtons() {

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        if(activity.backTextView == null || activity.forwardTextView == null || activity.titleTextView == null) {
            Log.e(TAG, "Back/Forward/Title text views null!");
            return;
        }

        activity.backTextView.setOnClickListener( v -> {
            handleBack();
        });

        activity.forwardTextView.setOnClickListener(v -> {
            handleForward();
        });

        activity.titleTextView.setOnClickListener(v -> {
            handleHome();
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch: ");
        // Every touch is fed to the swipe detector.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState() called");

        super.onSaveInstanceState(outState);
        Log.d(TAG, "save fragment state");

        if(webView != null) {
            // Writes WebView history into the bundle that onCreateView passes to restoreState.
            webView.saveState(outState);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.i(TAG, "onActivityCreated() called");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() called");
        super.onDestroy();

    }

    /**
     * Home reloads mLinkUrl from setDestination, not a restored or saved content-tab URL.
     */
    public boolean handleHome() {

        webView.loadUrl(mLinkUrl);
        return true;
    }

    /**
     * Always reports the click as handled, even when there is no forward history.
     */
    public boolean handleForward() {
        if(webView.canGoForward()) {
            webView.goForward();
        }
        return true;
    }

    /**
     * The chrome client is asked first, so back leaves full-screen video before it walks page
     * history.
     */
    public boolean handleBack() {

        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {

                // False only when not in full screen and with no back history, leaving the back
                // press to the caller.
                return false;
            }
        }
        return true; // the chrome client left full screen
    }

    @Override
    public boolean onBackPressed() {

        return handleBack();
    }

    public class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // URLs ending in ".apk", case-sensitive so "a.APK" still loads here, go to the system
            // as ACTION_VIEW; startActivity throws ActivityNotFoundException if nothing handles
            // it. Every other URL loads in this view, and returning true marks the load as handled
            // here.
            if(url.endsWith(".apk")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);
            }
            else {
                view.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume() called");
        super.onResume();

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        // Back and forward buttons are shown only while this page is resumed; onPause hides them.
        activity.showHideBackForwardButtons(true);

        // Let the webview follow the sensor orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Resumes what webView.onPause paused in onPause.
        webView.onResume();

        // Show messages for the first time we came here
        showInitialSnackbarMsg();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause() called");
        super.onPause();

        MainActivity activity = MainActivity.getInstance();
        if(activity == null) {
            Log.e(TAG, "null main activity");
            return;
        }

        activity.showHideBackForwardButtons(false);

        // Other pages stay in portrait orientation
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Pauses the WebView while the fragment is not in the foreground.
        webView.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView() called");
        super.onDestroyView();

        // save url in view model until the app is gone away.
        mModel.savedContentTabLinkUrl = webView.getUrl();
        Log.i(TAG, "Saved current webview url: " + mModel.savedContentTabLinkUrl);
        webView.destroy();

        // Off the content tab the toolbar's buttons keep no hold of this fragment; a web view
        // fragment that replaces this one on the tab has already set them for itself.
        MainActivity activity = MainActivity.getInstance();
        if (activity != null && !activity.isCurrentFragmentContent() && activity.titleTextView != null) {
            activity.backTextView.setOnClickListener(null);
            activity.forwardTextView.setOnClickListener(null);
            activity.titleTextView.setOnClickListener(null);
        }
    }
}
