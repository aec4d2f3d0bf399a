package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

/** The backend's announcements shown as snackbars in free mode, with their links. */
public class AnnouncementTest extends AppTest {

    private TextView snackbarText() {
        return activity.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void freeModeShowsMostImportantAnnouncementWithLinks() {
        launchConnected();
        openTab(R.id.navigation_content);
        click(R.id.navigation_connect);  // back on connect: the announcement

        TextView text = snackbarText();
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith("Welcome to kk! Go premium for all regions.\nPlans"));
        TextView action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OK", action.getText().toString());

        // Its link opens the content tab on the linked page (not on the page the tab showed last).
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        idleFor(500);
        assertEquals(R.id.navigation_content, destination());
        assertEquals("https://kk.example/plans",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Plans", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertNull(snackbarText());

        // The next one waits for the backend's announcement interval.
        click(R.id.navigation_connect);
        assertNull(snackbarText());
    }
}
