/*
 * Checks that the data bar and its text follow the usage the app reports while on the premium
 * switch. After switching and connecting to "us-west", 100 datagrams of 60,000 bytes are echoed
 * through the tun. Both the backend's `app_data_used` and the native count must then reach
 * 12,000,000 bytes, the bar and text must show the share of the 0.5 GB limit, and taps toggle
 * percent and fraction.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;

import stubs.tun.ShadowVpnServiceBuilder;

/** The data bar and text follow the usage the engine reports; a tap toggles percent and fraction. */
public class DataUsedTest extends AppTest {

    private String dataText() {
        return ((TextView) activity.findViewById(R.id.dataUsedProgressBarText)).getText().toString();
    }

    @Test
    public void barAndTextFollowTheUsageReports() throws IOException {
        launchConnected();
        // The switch only appears once the app has a connection, so clicking it earlier would
        // miss.
        assertTrue(waitUntil(() -> activity.findViewById(R.id.premium_switch).getVisibility() == View.VISIBLE, 10000));
        click(R.id.premium_switch);
        // Waits for all three: connected, no longer connecting, and in the "us-west" region.
        assertTrue(waitUntil(() -> model.getIsConnected() && !model.getConnecting()
                && "us-west".equals(activity.mJni.getStrParam("connected_region")), 15000));
        ProgressBar bar = activity.findViewById(R.id.dataUsedProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(50, bar.getMax()); // the free daily 0.5 GB, in hundredths of a GB
        assertEquals(0, bar.getProgress());
        assertEquals("0%", dataText());

        // 100 packets of 60,000 bytes there and back: 12 MB of the 0.5 GB
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastEstablished();
        tun.testEnd.setSoTimeout(5000);
        byte[] packet = new byte[60000];
        DatagramPacket back = new DatagramPacket(new byte[65536], 65536);
        // Each send waits for its echo, so both directions are counted: 100 × 60,000 × 2 =
        // 12,000,000 bytes.
        for (int i = 0; i < 100; i++) {
            tun.testEnd.send(new DatagramPacket(packet, packet.length));
            tun.testEnd.receive(back);
            // The 65,536-byte buffer fits a whole 60,000-byte datagram, so any shorter length
            // means data was lost.
            assertEquals(packet.length, back.getLength());
        }
        assertTrue(waitUntil(() -> "12000000".equals(server.accountState("").get("app_data_used"))
                && activity.mJni.getAppDataUsedLong() == 12000000, 10000));
        // 12,000,000 of 500,000,000 bytes is 2.4%, shown as "2%". In hundredths of a GB that is
        // 1.2, so the progress is 1.
        assertTrue(waitUntil(() -> "2%".equals(dataText()) && bar.getProgress() == 1, 5000));

        click(R.id.dataUsedProgressBarText);
        // A tap on the text switches to the fraction, where 0.012 GB is shown as 0.01. A tap on
        // the bar switches back to percent.
        assertEquals("0.01/0.5GB", dataText());
        click(R.id.dataUsedProgressBar);
        assertEquals("2%", dataText());
    }
}
