/*
 * Drives the service list and detail screens against the test backend in `server`, checking how an
 * order is paid and whether a plan becomes current or backup. Each test launches connected and
 * waits until mJni reports 300 points, then taps rows through pick, which expands the group,
 * builds the child row from the adapter and clicks it at its flat position. agreeAndOrder ticks
 * both checkboxes before ordering, because the order button is enabled only once both are ticked.
 * Results are read from the backend's account map and from mJni's getters. unpaid resets the
 * static payment answer after each test.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.paymentwall.pwunifiedsdk.core.PwPayment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

/** The service list and detail, ordering with points and with money, and the refusals. */
public class OrderingTest extends AppTest {

    @After
    public void unpaid() {
        // The payment stub's answer is a static setting that one test turns to paid, so it is set
        // back here or the next test would pay at once.
        PwPayment.setAnswerPaid(false);
    }

    private Map<String, String> account() {
        // Called again on every use, so the waitUntil conditions below see the backend's newest
        // values.
        return server.accountState("");
    }

    private boolean toasted(int stringId) {
        // showedToast looks through every toast shown in the test, not only the latest one.
        return ShadowToast.showedToast(activity.getString(stringId));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a row of the service list (group 0 data plans, 1 point packages); gives its name. */
    private String pick(int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // Expanding first is needed: a collapsed group's children have no flat position, so the
        // click would miss the row.
        list.expandGroup(group);
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        // The flat position counts group rows too: with group 0 expanded, group 0 child 1 sits at
        // 2, after the group's own row and child 0.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(row, list.getFlatListPosition(packed), child);
        // The pause lets the navigation the click starts finish before the caller checks the
        // destination.
        idleFor(200);
        return ((TextView) row.findViewById(R.id.service_name)).getText().toString();
    }

    /** The mark of a data plan row: current, backup or neither. */
    private int icon(int child) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        View row = list.getExpandableListAdapter().getChildView(0, child, false, null, list);
        // Compares the resource id the adapter set on a freshly built row, not the drawn image.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void agreeAndOrder() {
        click(R.id.no_refund_checkbox);
        click(R.id.agree_to_terms_checkbox);
        // Asserting the button is enabled makes a missing tick fail here, not later as a missing
        // result.
        assertTrue(activity.findViewById(R.id.order_button).isEnabled());
        click(R.id.order_button);
    }

    private void switchedTo(String serviceIndex, long serviceId) {
        // The backend's plan index and the app's service id change at different times, so both are
        // awaited; index and id differ, e.g. index 1 is id 2 for the 1 GB plan.
        assertTrue(waitUntil(() -> serviceIndex.equals(account().get("current_service_index"))
                && activity.mJni.getCurrentServiceId() == serviceId, 15000));
    }

    @Test
    public void ordersWithPointsThenPaysMoneyForTheBackup() {
        launchConnected();
        // The payment choice below depends on the balance, so nothing is ordered before the 300
        // points arrive.
        assertTrue(waitUntil(() -> activity.mJni.getKkPoints() == 300, 10000));
        click(R.id.btnOrderService);
        assertEquals(R.id.navigation_service_list, destination());
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.expandableListView))
                .getExpandableListAdapter();
        assertEquals(4, adapter.getChildrenCount(0));
        assertEquals(2, adapter.getChildrenCount(1));

        // 1 GB for $2.99 = 299 points, and 300 are there: paid with points, switched to at once
        assertEquals("1 GB for a month", pick(0, 1));
        assertEquals(R.id.navigation_service_detail, destination());
        // The button shows the price in points, so points are the chosen means of payment.
        assertTrue(text(R.id.order_button).matches("Pay 299 +points"));
        agreeAndOrder();
        assertEquals(R.id.navigation_connect, destination());
        switchedTo("1", 2);
        // 300 - 299 leaves 1 point on the account.
        assertEquals("1", account().get("points"));

        // 10 GB: the points fall short, so money; the paid plan has data left, so it is the backup
        click(R.id.btnOrderService);
        assertEquals("10 GB for a year", pick(0, 2));
        // With 1 point left the points box starts unticked and the price is in dollars.
        assertFalse(((CheckBox) activity.findViewById(R.id.use_point_checkbox)).isChecked());
        assertEquals("Pay $19.99", text(R.id.order_button));
        agreeAndOrder();
        // The stub first answers not paid: a toast names the reason and the backup id stays 0.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.payment_not_completed, "not paid")));
        assertEquals("0", account().get("backup_service_id"));

        // The detail screen stays open after the failed payment, so the order button is tapped
        // again without redoing the checkboxes.
        PwPayment.setAnswerPaid(true);
        click(R.id.order_button);
        // The 10 GB plan (id 3) becomes the backup, not current: the current index stays 1 and one
        // payment is recorded.
        assertTrue(waitUntil(() -> "3".equals(account().get("backup_service_id"))
                && activity.mJni.getBackupServiceId() == 3, 15000));
        assertEquals("1", account().get("payment_tx_count"));
        assertEquals("1", account().get("current_service_index"));

        // a current and a backup plan, marked as such in the list: no more data for now
        click(R.id.btnOrderService);
        // Row 1 (current) and row 2 (backup) carry the two check marks, row 3 the empty radio.
        assertEquals(R.drawable.ic_check_circle_blue_24dp, icon(1));
        assertEquals(R.drawable.ic_check_circle_light_blue_24dp, icon(2));
        assertEquals(R.drawable.ic_radio_button_unchecked_black_24dp, icon(3));

        // A row the list recycles shows the service it is given now: its promotion, its prices
        // (in China also in yuan, averaged monthly for data plans only).
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // Passing row 0's view as the view to reuse makes the adapter fill it for row 1, so each
        // field must be reset from the new service.
        View row = rows.getChildView(0, 1, false, rows.getChildView(0, 0, false, null, list), list);
        TextView promotion = row.findViewById(R.id.service_promotion_msg);
        assertEquals(View.VISIBLE, promotion.getVisibility());
        assertEquals("25% off this month", promotion.getText().toString());
        // Both the Java locale and the resource qualifiers are switched to China, and both are set
        // back to US before the next tap.
        Locale.setDefault(Locale.CHINA);
        RuntimeEnvironment.setQualifiers("zh-rCN");
        row = rows.getChildView(0, 2, false, null, list);
        TextView monthly = row.findViewById(R.id.service_price_average_monthly);
        assertTrue(monthly.getText().toString().endsWith("11"));
        // Reusing the 10 GB row for a point package must clear the monthly average that only data
        // plans show.
        rows.getChildView(1, 0, false, row, list);
        assertEquals("", monthly.getText().toString());
        Locale.setDefault(Locale.US);
        RuntimeEnvironment.setQualifiers("en-rUS");
        // With a current and a backup plan, another data plan pick is refused and the app returns
        // to connect.
        pick(0, 1);
        assertTrue(toasted(R.string.no_ordering_data_already_has_2));
        assertEquals(R.id.navigation_connect, destination());
    }

    @Test
    public void refusesShortBalanceAndTheFreePlanWhileDataRemains() throws IOException {
        launchConnected();
        assertTrue(waitUntil(() -> activity.mJni.getKkPoints() == 300, 10000));
        click(R.id.btnOrderService);
        // Row 0 is the free plan (index 0, id 1 at the end); this first pick only shows a toast.
        pick(0, 0);
        assertTrue(toasted(R.string.pick_a_different_plan));

        // 5 GB for points only: 599 points, 300 there
        pick(0, 3);
        // A package paid only with points offers no payment method choice, and the points box
        // comes ticked.
        assertNull(activity.findViewById(R.id.payment_method_radio_group));
        assertTrue(((CheckBox) activity.findViewById(R.id.use_point_checkbox)).isChecked());
        agreeAndOrder();
        // 300 points do not cover 599, so the order is refused, the detail stays open and no
        // points are taken.
        assertTrue(toasted(R.string.not_enough_points_to_pay_for_data));
        assertEquals(R.id.navigation_service_detail, destination());
        assertEquals("300", account().get("points"));

        // Back returns to the list so the 1 GB plan can be picked and paid with points.
        activity.onBackPressed();
        idle();
        pick(0, 1);
        agreeAndOrder();
        switchedTo("1", 2);
        click(R.id.btnOrderService);
        pick(0, 0);
        // Now on a paid plan whose data is unused, the free plan is refused.
        assertTrue(toasted(R.string.paid_service_data_not_used_cannot_switch_to_free_service));

        // the device reports the plan's 1 GB used; then the free plan may be picked
        backendCheckin("", "use_premium_service=1", "bytes_used=1000000000");
        // Waits until the app itself sees the data exhausted, not only the backend.
        assertTrue(waitUntil(() -> activity.mJni.isDataExhausted(), 15000));
        pick(0, 0);
        assertTrue(toasted(R.string.switched_to_free_trial));
        // The switch back lands on index 0, service id 1.
        switchedTo("0", 1);
    }
}
