/*
 * Buys the point package shown as "Pay $4.99" with the payment SDK set to answer paid. It waits
 * until one transaction is recorded and points have risen from the 300 signup award to 800. It
 * then checks the newest payment-history row and both point-history rows.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.paymentwall.pwunifiedsdk.core.PwPayment;

import org.junit.After;
import org.junit.Test;

/** A point package paid with money shows in the payment and the point history. */
public class HistoryTest extends AppTest {

    /**
     * Resets the SDK's paid answer after each test, so a later test is not charged automatically.
     */
    @After
    public void unpaid() {
        PwPayment.setAnswerPaid(false);
    }

    /**
     * Builds the row through the list adapter, so it can be read whether or not it is laid out on
     * screen.
     */
    private String row(int position) {
        ListView list = activity.findViewById(R.id.listview);
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void paidPointPackageShowsInBothHistories() {
        launchConnected();
        // The points start at the 300 of the signup award.
        assertTrue(waitUntil(() -> activity.mJni.getKkPoints() == 300, 10000));
        click(R.id.btnOrderService);
        ExpandableListView services = activity.findViewById(R.id.expandableListView);
        // Group 1, child 0 is the package whose order button then reads "Pay $4.99".
        services.expandGroup(1);
        View pointPackage = services.getExpandableListAdapter().getChildView(1, 0, false, null, services);
        // performItemClick needs the flat list position, which is worked out from the packed group
        // and child position.
        services.performItemClick(pointPackage,
                services.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        idleFor(200);
        assertEquals("Pay $4.99", ((TextView) activity.findViewById(R.id.order_button)).getText().toString());
        // Both boxes are ticked before the order button is pressed.
        click(R.id.no_refund_checkbox);
        click(R.id.agree_to_terms_checkbox);
        PwPayment.setAnswerPaid(true);
        click(R.id.order_button);
        // 300 + 500 = 800, and one transaction shows the purchase was recorded once.
        assertTrue(waitUntil(() -> activity.mJni.getPaymentTransactionCount() == 1
                && activity.mJni.getKkPoints() == 800, 15000));

        click(R.id.navigation_profile);
        click(R.id.payments_more);
        assertEquals(R.id.navigation_payment_history, destination());
        // Columns are separated by three spaces, and the first one (the date) is matched loosely.
        // The row text doubles as the failure message.
        assertTrue(row(0), row(0).matches(".+   \\$4\\.99   500 points"));

        activity.onBackPressed();
        idle();
        click(R.id.points_more);
        assertEquals(R.id.navigation_point_history, destination());
        // Two entries, newest first: the purchase above the signup award.
        assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getCount());
        assertTrue(row(0), row(0).matches(".+   \\+500   balance 800   Points purchased"));
        assertTrue(row(1), row(1).matches(".+   \\+300   balance 300   Signup award"));
    }
}
