/*
 * Checks the premium switch on the connect screen. Turning it on sets the engine's
 * use_premium_service to 1, moves the selected region to a premium one, shows the data bar and
 * reconnects; turning it off reverses each step. refusedTap proves a tap is blocked with one new
 * toast while the switch stays on, and reconnectedTo that the connection settled on the named
 * region. The test moves model.previousSwtichTimestamp by hand to put a tap just inside or just
 * outside the five-second gap.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The premium switch, its texts, data block, engine flag, default region and reconnect; too-fast switching. */
public class PremiumTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean switchOn() {
        return ((Switch) activity.findViewById(R.id.premium_switch)).isChecked();
    }

    private void refusedTap() {
        // Counts toasts rather than using showedToast, because the same text may already have been
        // shown; exactly one new toast must appear.
        int toasts = ShadowToast.shownToastCount();
        click(R.id.premium_switch);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please wait a moment before trying again.", ShadowToast.getTextOfLatestToast());
        // The switch is still on, so the refused tap changed nothing.
        assertTrue(switchOn());
    }

    private boolean reconnectedTo(String region) {
        // Connected alone is not enough: connecting must have ended and the engine must report
        // this region, since each switch reconnects.
        return model.getIsConnected() && !model.getConnecting() && region.equals(activity.mJni.getStrParam("connected_region"));
    }

    @Test
    public void switchesToPremiumAndBackReconnectingEachTime() {
        launchConnected();
        assertTrue(waitUntil(() -> activity.findViewById(R.id.premium_switch).getVisibility() == View.VISIBLE, 10000));
        // In free mode the data bar's layout is not in the view tree at all.
        assertNull(activity.findViewById(R.id.dataUsedProgressBar_layout));
        assertEquals("Go premium: faster regions and no ads", text(R.id.free_or_premium_service_msg));

        click(R.id.premium_switch);
        assertTrue(switchOn());
        assertEquals("1", activity.mJni.getStrParam("use_premium_service"));
        assertEquals("us-west", model.getSelectedRegionCode());
        assertEquals("USA West", text(R.id.current_server_name));
        assertEquals("Premium: all regions, no ads", text(R.id.free_or_premium_service_msg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dataUsedProgressBarText).getVisibility());
        // at once (reconnecting, or under 5 s after the switch) another switch is refused
        refusedTap();
        assertTrue(waitUntil(() -> reconnectedTo("us-west"), 15000));
        assertTrue(waitUntil(() -> "60".equals(server.accountState("").get("recorded.prolonged_seconds")), 5000));
        assertTrue(model.isPremium);
        assertEquals("Connected. Tap to disconnect", text(R.id.connect_button_text));

        // connected, but less than 5 s after a switch: refused too
        model.previousSwtichTimestamp = System.currentTimeMillis();
        refusedTap();
        // 5001 ms back is just past the 5 s limit, so this tap goes through.
        model.previousSwtichTimestamp = System.currentTimeMillis() - 5001;
        click(R.id.premium_switch);
        assertFalse(switchOn());
        assertEquals("0", activity.mJni.getStrParam("use_premium_service"));
        assertEquals("us-free", model.getSelectedRegionCode());
        assertNull(activity.findViewById(R.id.dataUsedProgressBar_layout));
        // Turning premium off reconnects too, this time to the free region.
        assertTrue(waitUntil(() -> reconnectedTo("us-free"), 15000));
        assertFalse(model.isPremium);
        assertEquals("USA (free)", text(R.id.current_server_name));
    }
}
