/*
 * Tests the referrer entry screen opened from the profile. enter types a code and taps next. A
 * good code saves, returns to the profile and reaches the backend. A bad one leaves the screen
 * open with a toast and mJni's referred-by code at 0. The second test also checks the field's
 * inline error once focus leaves a short code.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Another account's code is sent and awards points; invalid codes are refused. */
public class ReferrerTest extends AppTest {

    @Test
    public void friendsCodeIsSentAndAwardsPointsBrokenCheckDigitIsRefused() throws IOException {
        backendCheckin("friend"); // another account
        String friend = server.accountState("friend").get("account_code");
        openFromProfile(R.id.referred_by, R.id.navigation_referrer);

        int last = friend.length() - 1;
        // Only the last digit changes, e.g. 7 to 8 or, by the modulo, 9 to 0, so the code fails
        // just its check digit.
        enter(friend.substring(0, last) + (char) ('0' + (friend.charAt(last) - '0' + 1) % 10));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_referrer_code)));
        assertEquals(R.id.navigation_referrer, destination());
        assertEquals(0, activity.mJni.getReferredByCode());

        enter(friend);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.referred_by_saved)));
        assertEquals(R.id.navigation_profile, destination());
        // The screen has already moved on, so the backend's record of the code is awaited.
        assertTrue(waitUntil(() -> friend.equals(server.accountState("").get("referred_by_code")), 10000));
        assertEquals("500", server.accountState("friend").get("points")); // 300 + 200 for the referral
        assertTrue(waitUntil(() -> text(R.id.points_more).startsWith("400 "), 10000)); // 300 + 100
        assertEquals(friend, text(R.id.referred_by_more));

        click(R.id.referred_by); // entered once: the screen no longer opens
        assertEquals(R.id.navigation_profile, destination());
    }

    @Test
    public void emptyOwnAndBadCodesAreRefused() {
        openFromProfile(R.id.referred_by, R.id.navigation_referrer);
        enter("");
        // An empty entry is not called invalid, yet it does not move on either.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.invalid_referrer_code)));
        assertEquals(R.id.navigation_referrer, destination());

        // The device's own code is refused like a broken one.
        enter(activity.mJni.getKkAccountCode());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.invalid_referrer_code)));
        assertEquals(R.id.navigation_referrer, destination());
        assertEquals(0, activity.mJni.getReferredByCode());

        EditText code = activity.findViewById(R.id.referrer_code);
        code.setText("12345");
        code.requestFocus();
        // Moving focus away is what makes the field validate; String.valueOf turns a missing error
        // into "null", so the assert fails plainly.
        activity.findViewById(R.id.button_next_step).requestFocus();
        assertEquals(activity.getString(R.string.invalid_referredby_retry), String.valueOf(code.getError()));
    }

    private void enter(String code) {
        ((EditText) activity.findViewById(R.id.referrer_code)).setText(code);
        click(R.id.button_next_step);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
