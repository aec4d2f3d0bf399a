/*
 * Exercises the profile screen against account data seeded on the test backend, then the free L2TP
 * request and pull to refresh. The account is prepared through check-ins before launch, so the
 * profile must show the values the server map holds. recordL2tpStatuses hooks the status view as
 * it is added so short-lived texts are caught. pullDown sends touch events and ends the spinner's
 * animation by reflection. cancelL2tpPendingCheck clears the static timer after each test.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.androidclient.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The profile shows the account as the backend holds it, free L2TP accounts, pull to refresh. */
public class ProfileTest extends AppTest {

    /** The pending check the profile scheduled would fire into a later test's app. */
    @After
    public void cancelL2tpPendingCheck() {
        // The timer is static on MainActivity and outlives the activity; tests that never
        // requested L2TP leave it null.
        if (MainActivity.mL2tpAcctsPendingCheckTimer != null) {
            MainActivity.mL2tpAcctsPendingCheckTimer.cancel();
            MainActivity.mL2tpAcctsPendingCheckTimer = null;
        }
    }

    private String text(int id) {
        View v = activity.findViewById(id);
        // Gives null instead of failing when the view is absent.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** The user's pull-down on the profile; as Robolectric draws no frames, the spinner's
     * animation is ended here as a frame would end it. */
    private void pullDown() throws ReflectiveOperationException {
        ViewGroup v = activity.findViewById(R.id.pullToRefresh);
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves, y 30 to 410 in steps of 20, then lifting at 410, make a 400-pixel drag
        // from the touch at 10.
        for (int y = 30; y <= 410; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 410, 0));
        // onAnimationEnd is protected on View, so it is reached by reflection after setAccessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < v.getChildCount(); i++) {
            // The ScrollView holding the content is skipped; any other child is taken as the
            // spinner.
            if (!(v.getChildAt(i) instanceof ScrollView)) {
                animationEnd.invoke(v.getChildAt(i)); // the spinner
            }
        }
        // Lets the refresh the ended animation triggers run before the caller checks toasts.
        idle();
    }

    /** Every text the L2TP status line shows from now on (a check-in later, it is gone again). */
    private List<String> recordL2tpStatuses() {
        // Filled later by the watcher, so the returned list keeps growing as the status text
        // changes.
        List<String> statuses = new ArrayList<>();
        ViewGroup buttons = activity.findViewById(R.id.l2tp_button_layout);
        // The status view is created only when the button layout gains it, so the watcher is
        // attached on add; a status view already present before this call is not watched.
        buttons.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child.getId() == R.id.request_free_l2tp_status) {
                    ((TextView) child).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // s holds the whole new text after the change.
                            statuses.add(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return statuses;
    }

    @Test
    public void showsTheAccountAndProvisionsFreeL2tpAccounts() throws Exception {
        // the backend already knows this device: referred by a friend, email and mobile given
        backendCheckin("friend");
        // The friend's code exists only after its check-in, and is then sent as this device's
        // referrer.
        String friendCode = server.accountState("friend").get("account_code");
        backendCheckin("", "referred_by_code=" + friendCode, "my_email=me@kk.example", "my_mobile=+1 555 0100");
        Map<String, String> account = server.accountState("");

        launchConnected();
        // The profile is opened only after the first check-in, so it shows the backend's values.
        assertTrue(waitUntil(() -> activity.mJni.initialKkCheckinDone(), 10000));
        click(R.id.navigation_profile);
        assertEquals(R.id.navigation_profile, destination());
        assertEquals("Account code: " + account.get("account_code"), text(R.id.app_id_msg));
        assertEquals("KK VPN version 1.0", text(R.id.app_name_version_msg));
        assertEquals("Free daily data", text(R.id.current_service));
        assertEquals("0% 0/0.5GB", text(R.id.dataUsedProgressBarText));
        // term_end_ts is in seconds; times 1000 gives the milliseconds Date takes, then the
        // device's date format renders it.
        Date termEnd = new Date(Long.parseLong(account.get("term_end_ts")) * 1000);
        assertTrue(text(R.id.dataUsedProgressBarTermText).endsWith(
                " - " + android.text.format.DateFormat.getDateFormat(activity).format(termEnd)));
        assertEquals("400 worth $4.00 >", text(R.id.points_more));
        assertEquals(friendCode, text(R.id.referred_by_more));
        assertEquals("", text(R.id.referred_by_footer));
        assertEquals("me@kk.example >", text(R.id.email_more));
        assertEquals(activity.getString(R.string.unverified), text(R.id.email_verified));
        assertEquals("+1 555 0100 >", text(R.id.mobile_more));

        // free L2TP accounts: pending on the next check-in, provisioned on the one after
        List<String> statuses = recordL2tpStatuses();
        click(R.id.request_free_l2tp_btn);
        // The pending text is replaced on a later check-in, so the recorded texts are searched
        // rather than the current one.
        assertTrue(waitUntil(() -> statuses.contains(activity.getString(R.string.l2tp_accts_pending)), 10000));
        // Provisioning replaces the request button with a list of two accounts.
        assertTrue(waitUntil(() -> activity.findViewById(R.id.listview) != null
                && ((ListView) activity.findViewById(R.id.listview)).getCount() == 2, 10000));
        assertNull(activity.findViewById(R.id.request_free_l2tp_btn));
        Map<String, String> l2tp = server.accountState("");
        ListView list = activity.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the primary account: the backend's username, three spaces, then a fixed label.
        assertEquals(l2tp.get("l2tp_acct.0.username") + "   Primary account - High speed",
                ((TextView) row).getText().toString());
        list.performItemClick(row, 0, 0);
        idle();
        // Tapping an account opens its setup instructions with the server, credentials and
        // preshared key.
        assertEquals(R.id.navigation_l2tp_setup_instructions_list, destination());
        assertEquals("l2tp.kk.example", text(R.id.l2tp_server));
        assertEquals(l2tp.get("l2tp_acct.0.username"), text(R.id.l2tp_username));
        assertEquals(l2tp.get("l2tp_acct.0.password"), text(R.id.l2tp_password));
        assertEquals("kkpresharedkey", text(R.id.l2tp_psk));

        // pull to refresh checks in; a second pull within a minute is refused
        activity.onBackPressed();
        idle();
        String wait = activity.getString(R.string.wait_a_little_to_retry);
        // The first pull must show no wait toast; showedToast counts every toast of the test, so
        // only the second pull may make it true.
        pullDown();
        assertFalse(ShadowToast.showedToast(wait));
        pullDown();
        assertTrue(ShadowToast.showedToast(wait));
    }
}
