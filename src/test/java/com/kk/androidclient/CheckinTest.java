package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** A check-in's point gain is shown, and the open screen refreshes with the new state. */
public class CheckinTest extends AppTest {

    /**
     * Matches only a toast for exactly this amount, so a toast for any other gain does not count.
     */
    private boolean gained(int points) {
        return ShadowToast.showedToast(activity.getString(R.string.points_gained, points));
    }

    @Test
    public void showsPointsGainedAndRefreshesTheOpenScreen() throws IOException {
        launchConnected();
        // The 300 here is the whole balance at this point, so it is the first gain after launch.
        assertTrue(waitUntil(() -> gained(300), 10000));
        click(R.id.navigation_profile);
        TextView points = activity.findViewById(R.id.points_more);
        // At these numbers 100 points are shown as one dollar: 300 gives $3.00 and 500 gives
        // $5.00.
        assertEquals("300 worth $3.00 >", points.getText().toString());

        // a friend enters this account's code: the referral award comes with the next check-in
        backendCheckin("friend", "referred_by_code=" + server.accountState("").get("account_code"));
        // The view was found before the award, so this checks that the open screen updates in
        // place: 300 + 200 = 500.
        assertTrue(waitUntil(() -> gained(200), 10000));
        assertEquals("500 worth $5.00 >", points.getText().toString());
    }
}
