package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** The content tab's web view, its links, and the toolbar's back and forward. */
public class ContentTest extends AppTest {

    /**
     * NEWS is the page the tab opens on and the one the title returns to. PLANS is the page a link
     * leads to.
     */
    private static final String NEWS = "https://kk.example/news";
    private static final String PLANS = "https://kk.example/plans";

    @Test
    public void contentTabLoadsAutoRedirectLinkWithBackAndForward() {
        launchConnected();
        openTab(R.id.navigation_content);

        WebView web = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(web);
        assertEquals(NEWS, page.getLastLoadedUrl());
        assertEquals("kk news", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_forward).getVisibility());

        // A link in the page opens in the app; the page history is kept as the web view keeps it.
        page.pushEntryToHistory(NEWS);
        WebViewClient client = page.getWebViewClient();
        // Returning true means the app loads the link itself rather than letting the web view
        // follow it.
        assertTrue(client.shouldOverrideUrlLoading(web, PLANS));
        assertEquals(PLANS, page.getLastLoadedUrl());
        page.pushEntryToHistory(PLANS);

        click(R.id.toolbar_back);
        assertEquals(NEWS, web.getUrl());
        click(R.id.toolbar_forward);
        assertEquals(PLANS, web.getUrl());
        // The system Back key goes back in the page first, staying on the tab.
        activity.onBackPressed();
        idle();
        assertEquals(NEWS, web.getUrl());
        assertEquals(R.id.navigation_content, destination());
        // The title goes home.
        click(R.id.toolbar_forward);
        click(R.id.toolbar_title);
        assertEquals(NEWS, page.getLastLoadedUrl());

        // An .apk link is handed to the system.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://kk.example/kk.apk"));
        // getNextStartedActivity takes the intent off the queue of started activities.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://kk.example/kk.apk", view.getDataString());

        // Leaving hides back and forward; coming back reopens the page last shown.
        assertTrue(client.shouldOverrideUrlLoading(web, PLANS));
        click(R.id.navigation_share);
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_back).getVisibility());
        click(R.id.navigation_content);
        // The web view is looked up again rather than using the earlier reference.
        assertEquals(PLANS, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
