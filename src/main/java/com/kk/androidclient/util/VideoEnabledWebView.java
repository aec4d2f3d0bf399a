package com.kk.androidclient.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the content tab, whose HTML5 videos go full screen through
 * VideoEnabledWebChromeClient.
 */
public class VideoEnabledWebView extends WebView {

    /**
     * All three pass straight through; the two- and three-argument forms let the view be inflated
     * from a layout.
     */
    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
