/*
 * Checks the rules JniAdaptorSingleton applies to values in the native store, outside the UI. Each
 * test starts from a freshly initialised store and writes key/value pairs with `setStrParam`. It
 * then checks region index mapping, default regions, plan and data states, price and data
 * formatting, the service list, and the states of L2TP accounts. Values set in a test stay until
 * the next `set` replaces them, so later checks build on earlier ones.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kk.androidclient.util.JniAdaptorSingleton;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

/**
 * The rules of JniAdaptorSingleton on the values the native side holds, as the backend's state
 * puts them there.
 */
public class JniRulesTest extends AppTest {

    private final JniAdaptorSingleton jni = JniAdaptorSingleton.getInstance(null);
    /**
     * In seconds, the unit the `*_ts` values are written in here.
     */
    private final long now = System.currentTimeMillis() / 1000;

    /** A fresh native store, as at the app's start. */
    @Before
    public void freshStore() {
        // Runs before each test, so values set by an earlier test do not carry over.
        jni.initNativeSide();
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void set(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            jni.setStrParam(keyValues[i], keyValues[i + 1]);
        }
    }

    /** Regions: premium, free "Tokyo", premium, free "Paris". */
    private void regions() {
        set("regions_count", "4",
                "region.0.type", "1", "region.0.name", "Seoul",
                "region.1.type", "0", "region.1.name", "Tokyo",
                "region.2.type", "1", "region.2.name", "Oslo",
                "region.3.type", "0", "region.3.name", "Paris");
    }

    @Test
    public void freeDisplayIndexMapsToRegionIndexAndBack() {
        // The free list holds only Tokyo (region 1) and Paris (region 3). Free display index 1
        // maps to region 3 and back, and in premium mode the indexes are the same.
        regions();
        int[] types = jni.getRegionTypes();
        assertArrayEquals(new String[]{"Tokyo", "Paris"}, jni.getRegionDisplayNames(true));
        assertEquals(4, jni.getRegionDisplayNames(false).length);
        assertEquals(3, jni.getRegionIndex(1, false, types));
        assertEquals(1, jni.getDisplayIndex(3, false, types));
        assertEquals(2, jni.getRegionIndex(2, true, types));
        assertEquals(2, jni.getDisplayIndex(2, true, types));
        // a premium region has no place in the free list, nor a third free one in the regions
        assertEquals(-1, jni.getDisplayIndex(2, false, types));
        assertEquals(-1, jni.getRegionIndex(2, false, types));
    }

    @Test
    public void defaultRegionIsTheFlaggedOneElseOneOfTheMode() {
        regions();
        // With nothing flagged, the first region of the mode is the default: Seoul (0) for paid
        // and Tokyo (1) for free.
        assertEquals(0, jni.getDefaultRegionIndex(true));
        assertEquals(1, jni.getDefaultRegionIndex(false));
        set("region.2.default_paid", "1", "region.3.default_free", "1");
        // The flags override that: Oslo (2) for paid and Paris (3) for free.
        assertEquals(2, jni.getDefaultRegionIndex(true));
        assertEquals(3, jni.getDefaultRegionIndex(false));
    }

    @Test
    public void freeTrialExhaustionAndExpiry() {
        set("list_price", "0", "length_unit", "day", "data_limit", "0.5", "data_used", "0",
                "term_end_ts", Long.toString(now + 3600));
        // A price of 0 with a daily length counts as a free trial, which is not paid data.
        assertTrue(jni.isFreeTrialService());
        assertFalse(jni.isPaidDataStillValid());

        set("list_price", "3.99", "length_unit", "month", "data_limit", "1", "data_used", "999999999");
        // With a 1 GB limit, 999,999,999 bytes is just under 1,000,000,000, so the data is not yet
        // exhausted.
        assertFalse(jni.isFreeTrialService());
        assertFalse(jni.isDataExhaustedOrExpired());
        assertTrue(jni.isPaidDataStillValid());

        set("data_used", "1000000000");
        // Exactly 1,000,000,000 bytes already counts as exhausted.
        assertTrue(jni.isDataExhausted());
        assertFalse(jni.isPaidDataStillValid());

        set("data_used", "0", "term_end_ts", Long.toString(now - 1));
        assertFalse(jni.isDataExhausted());
        // An end time in the past expires the plan even with no data used.
        assertTrue(jni.isDataExhaustedOrExpired());

        // free but monthly is no free trial
        set("list_price", "0");
        // A price of 0 with a monthly length is not a free trial; the unit has to be "day".
        assertFalse(jni.isFreeTrialService());
    }

    @Test
    public void dataUsedAndPricesAreFormatted() {
        assertEquals("$5", jni.formatPrice(5.0));
        assertEquals("$5.50", jni.formatPrice(5.5));
        // 19.99 / 12 = 1.6658…, rounded to $1.67. Whole amounts drop their cents.
        assertEquals("$1.67", jni.formatPrice(19.99 / 12));
        // Decimal units: 2,500,000 bytes is 2.5MB, and zero bytes is "0B".
        assertEquals("2.5MB", jni.formatDataGBStrPrecise(2_500_000));
        assertEquals("1.25GB", jni.formatDataGBStrPrecise(1_250_000_000));
        assertEquals("0B", jni.formatDataGBStrPrecise(0));

        set("data_limit", "5");
        // 2.5 GB of 5 GB is 50%, or "2.5/5GB" as a fraction.
        assertEquals("50%", jni.getDataUsedStr(2_500_000_000L, JniAdaptorSingleton.DATA_PERCENT));
        assertEquals("2.5/5GB", jni.getDataUsedStr(2_500_000_000L, JniAdaptorSingleton.DATA_FRACTION));
        set("data_limit", "20");
        // 2.4 GB of 20 GB is 12% and reads "2/20GB" as a fraction.
        assertEquals("12%", jni.getDataUsedStr(2_400_000_000L, JniAdaptorSingleton.DATA_PERCENT));
        assertEquals("2/20GB", jni.getDataUsedStr(2_400_000_000L, JniAdaptorSingleton.DATA_FRACTION));
        // no limit known: nothing to show
        set("data_limit", "");
        // With no limit known, both forms return an empty string.
        assertEquals("", jni.getDataUsedStr(2_400_000_000L, JniAdaptorSingleton.DATA_PERCENT));
        assertEquals("", jni.getDataUsedStr(2_400_000_000L, JniAdaptorSingleton.DATA_FRACTION));
    }

    @Test
    public void serviceListTextAndDataPositions() {
        String[][] services = {
                // id, type, orderable, name, desc, length, unit, price
                {"1", "1", "1", "Free", "", "1", "day", "0"},
                {"2", "1", "1", "1 GB", "1 GB, 1 month", "1", "month", "2.99"},
                {"5", "1", "0", "Old", "retired", "1", "month", "1"},
                {"3", "1", "1", "10 GB", "10 GB, 12 months", "1", "year", "19.99"},
                {"6", "1", "1", "Week", "1 GB, 1 week", "1", "week", "0.99"},
                {"10", "2", "1", "500 points", "", "500", "", "4.99"}};
        // Keys are paired by position with the columns of each row above.
        String[] keys = {"id", "type", "orderable", "name", "desc", "length", "length_unit", "promotion_price"};
        set("services_count", Integer.toString(services.length));
        for (int i = 0; i < services.length; i++) {
            for (int k = 0; k < keys.length; k++) {
                set("service." + i + "." + keys[k], services[i][k]);
            }
        }
        // The data list leaves out the retired service 5 and the point service. A yearly 19.99
        // gets a monthly $1.67, a monthly 2.99 shows $2.99, a weekly plan gets no price, and a row
        // with no description gets no small line.
        assertEquals(Arrays.asList("<b>Free</b>&#09;$0",
                        "<b>1 GB</b>&#09;$2.99<br><small>1 GB, 1 month $2.99</small>",
                        "<b>10 GB</b>&#09;$19.99<br><small>10 GB, 12 months $1.67</small>",
                        "<b>Week</b>&#09;$0.99<br><small>1 GB, 1 week</small>"),
                jni.getServiceList(JniAdaptorSingleton.SERVICE_TYPE_DATA_PACKAGE));
        assertEquals(Arrays.asList("<b>500 points</b>&#09;$4.99"),
                jni.getServiceList(JniAdaptorSingleton.SERVICE_TYPE_POINT));

        // the rows the list marks as current or backup plan
        assertEquals(2, jni.getDataServicePosition(3));
        assertEquals(-1, jni.getDataServicePosition(2));
        // The retired, non-orderable service has no row in the list.
        assertEquals(-1, jni.getDataServicePosition(5));
        // Decided by the service's type: id 10 has type 2, while id 3 has type 1.
        assertTrue(jni.isServiceIdPoints(10));
        assertFalse(jni.isServiceIdPoints(3));

        set("service_name", "1 GB", "backup_service_id", "3");
        // The backup name is looked up from `backup_service_id`: id 3 is "10 GB".
        assertEquals("<center><small>Primary: 1 GB<br />Backup: 10 GB</small></center>", jni.getServiceNames(true));

        // a length in weeks (or days) has no monthly price, in the details either
        launch();
        // Index 4 is the weekly row, whose details carry no monthly price.
        assertEquals("1 GB, 1 week", jni.getKkServiceValues(4).serviceDetailsStr);
    }

    @Test
    public void l2tpAccountStates() {
        set("list_price", "0", "length_unit", "day", "l2tp_accts_count", "0",
                "l2tp_acct_hs_status", "0", "l2tp_acct_os_status", "0");
        // On a free trial, with no accounts and both statuses 0, the user should try L2TP, and
        // nothing is pending.
        assertTrue(jni.userShouldTryL2tpAccts());
        assertFalse(jni.l2tpAcctsPending());

        set("l2tp_acct_hs_status", "1", "l2tp_acct_os_status", "1");
        // Status 1 on both marks the accounts as pending, and then there is nothing to try.
        assertTrue(jni.l2tpAcctsPending());
        assertFalse(jni.userShouldTryL2tpAccts());

        set("l2tp_acct_hs_status", "2", "l2tp_acct_os_status", "2", "l2tp_accts_count", "1",
                "l2tp_acct.0.expiration_ts", Long.toString(now + 86400),
                "l2tp_acct.0.delete_ts", Long.toString(now + 8 * 86400));
        // One account that expires in a day and is deleted in eight counts as a trial ending, not
        // yet about to be deleted.
        assertTrue(jni.userHasL2tpAccts());
        assertTrue(jni.isL2tpFreeTrialEnding());
        assertFalse(jni.isL2tpFreeTrialEndedAboutToDelete());
        assertFalse(jni.isL2tpAcctsDeleted());

        // expired, not yet deleted: for the free trial, then for a paid plan
        set("l2tp_acct.0.expiration_ts", Long.toString(now - 60));
        assertFalse(jni.isL2tpFreeTrialEnding());
        // Expired 60 s ago but not deleted: the free-trial variant applies, not the paid one.
        assertTrue(jni.isL2tpFreeTrialEndedAboutToDelete());
        assertFalse(jni.isL2tpPaidDataExpiredAboutToDelete());
        set("list_price", "3.99", "length_unit", "month");
        // Switching the plan to a monthly 3.99 turns on the paid variant instead.
        assertTrue(jni.isL2tpPaidDataExpiredAboutToDelete());

        // provisioned once, gone now
        set("l2tp_accts_count", "0");
        // With statuses at 2 and no accounts left, the accounts count as deleted, and there is
        // nothing to try.
        assertTrue(jni.isL2tpAcctsDeleted());
        assertFalse(jni.userShouldTryL2tpAccts());
    }
}
