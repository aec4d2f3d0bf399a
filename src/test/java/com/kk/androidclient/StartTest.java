/*
 * On a first launch the app must open on the terms, and agreeing leads to the connect screen and
 * then a live connection.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** The first start shows the terms; "I agree" returns to connect and connects. */
public class StartTest extends AppTest {

    @Test
    public void firstStartAgreesToTermsThenConnects() {
        launch();
        assertEquals(R.id.navigation_agreement, destination());
        TextView terms = activity.findViewById(R.id.agreement_text);
        // More than 100 characters shows that the terms text was actually loaded, not just an
        // empty view.
        assertTrue(terms.getText().length() > 100);

        click(R.id.agree_button);
        assertEquals(R.id.navigation_connect, destination());
        allowVpn();
        // The connection is set up asynchronously, so the test polls for up to 15000 after the VPN
        // consent is given.
        assertTrue(waitUntil(() -> model.getIsConnected(), 15000));
    }
}
