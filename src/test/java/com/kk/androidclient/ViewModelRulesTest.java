/*
 * Checks SharedViewModel's time rules directly, without the UI. The tests write the inputs into
 * the JNI adaptor and the persistent key-value store and read the model's answers: the wait after
 * an ad-break disconnect, a per-day change counter, timestamp freshness, account and app age, and
 * whether an ad was clicked recently.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kk.androidclient.util.JniAdaptorSingleton;
import com.kk.androidclient.util.SharedViewModel;
import com.kk.androidclient.util.kkPersistentKeyValuePairs;

import org.junit.Test;

import java.util.Calendar;

/** SharedViewModel's timing rules: the wait after an ad break, daily change limits, freshness, recent ad clicks. */
public class ViewModelRulesTest extends AppTest {

    private final JniAdaptorSingleton jni = JniAdaptorSingleton.getInstance(null);
    private final SharedViewModel vm = new SharedViewModel();

    /**
     * Seconds since the epoch, the unit the model's timestamps use, while the ad-break wait is
     * checked in milliseconds.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void connectingWaitsTheServersTimeAfterAnAdBreakInFreeModeOnly() {
        kkPersistentKeyValuePairs store = kkPersistentKeyValuePairs.getInstance();
        jni.setStrParam("wait_until_next_connect", "30");
        // With no ad-break timestamp stored, nothing remains to wait for.
        assertEquals(0, vm.getRequiredWaitingRemaining());
        assertFalse(vm.tooSoonToConnect());

        vm.setDisconnectedDueToAdTimestamp();
        long remaining = vm.getRequiredWaitingRemaining();
        // The server's wait of 30 seconds comes back in milliseconds: 30000 right after the
        // disconnect, a little less as the test runs, hence the lower bound of 25000.
        assertTrue(remaining + " ms", remaining > 25000 && remaining <= 30000);
        assertTrue(vm.tooSoonToConnect());
        // Premium users may connect at once; the flag is reset so the checks below run in free
        // mode again.
        jni.setUsePremiumService(true);
        assertFalse(vm.tooSoonToConnect());
        jni.setUsePremiumService(false);

        store.put(vm.disconnectedDueToAdTimestampKey, Long.toString(System.currentTimeMillis() - 45000));
        remaining = vm.getRequiredWaitingRemaining();
        // A disconnect 45 s ago with a 30 s wait gives 30000 - 45000 = -15000, slightly lower with
        // elapsed time; the negative value is not clamped to zero.
        assertTrue(remaining + " ms", remaining <= -15000 && remaining > -20000);
        assertFalse(vm.tooSoonToConnect());
        store.put(vm.disconnectedDueToAdTimestampKey, "not a time");
        // A stored value that is not a number counts as no wait at all.
        assertEquals(0, vm.getRequiredWaitingRemaining());
    }

    @Test
    public void changesAreLimitedPerCalendarDay() {
        kkPersistentKeyValuePairs store = kkPersistentKeyValuePairs.getInstance();
        // A counter for the "phone" changes with a limit of 2 per day: after 0 or 1 changes
        // another is allowed, after 2 it is refused.
        SharedViewModel.ChangeCounter counter = vm.new ChangeCounter("phone", 2);
        assertFalse(counter.changeTooFrequent());
        counter.incrementChangeCount();
        assertFalse(counter.changeTooFrequent());
        counter.incrementChangeCount();
        assertTrue(counter.changeTooFrequent());

        // the last change on another day, or on the same day of another year: counting starts over
        store.put(counter.keyChangeTimestampStr(), Long.toString(now() - 2 * 86400));
        assertFalse(counter.changeTooFrequent());
        assertEquals(0, counter.getChangeCount());
        counter.incrementChangeCount();
        counter.incrementChangeCount();
        // The same day of the year four years earlier must also reset the count, so the counter
        // compares the year as well as the day.
        Calendar sameDayEarlier = Calendar.getInstance();
        int dayOfYear = sameDayEarlier.get(Calendar.DAY_OF_YEAR);
        sameDayEarlier.add(Calendar.YEAR, -4);
        sameDayEarlier.set(Calendar.DAY_OF_YEAR, dayOfYear);
        store.put(counter.keyChangeTimestampStr(), Long.toString(sameDayEarlier.getTimeInMillis() / 1000));
        assertFalse(counter.changeTooFrequent());
        assertEquals(0, counter.getChangeCount());
    }

    @Test
    public void freshnessAppAgeAndRecentAdClicks() {
        // isFresh takes a timestamp and a maximum age in seconds: 100 s old is fresh within 200,
        // 200 s old is not within 100.
        assertTrue(vm.isFresh(now() - 100, 200));
        assertFalse(vm.isFresh(now() - 200, 100));
        jni.setStrParam("created_ts", Long.toString(now() - 3600));
        assertFalse(vm.itsBeenOver24hrSinceAcctCreation());
        jni.setStrParam("created_ts", Long.toString(now() - 25 * 3600));
        assertTrue(vm.itsBeenOver24hrSinceAcctCreation());

        // The start time is a public field set directly; 10 seconds ago satisfies at least 5 but
        // not at least 60.
        vm.appStartTsInSecond = now() - 10;
        assertTrue(vm.appStartedForAtLeast(5));
        assertFalse(vm.appStartedForAtLeast(60));

        // the server's limit counts in days: a click 2 days ago is recent with 3, not with 1
        jni.setStrParam("ad_clicked_ts", Long.toString(now() - 2 * 86400));
        jni.setStrParam("days_stopping_showing_ads", "3");
        assertTrue(vm.adClickedRecently());
        jni.setStrParam("days_stopping_showing_ads", "1");
        assertFalse(vm.adClickedRecently());
    }
}
