/*
 * Drives one connection through its whole life against the KkServer backend from AppTest. The test
 * launches connected and checks the label, button tint, spinner, server name and the single
 * notification. It relays one packet through the established tun, stops the backend and waits for
 * the app to report the loss. It then starts a new KkServer on the same PORT and waits for the app
 * to reconnect on its own. Finally it disconnects and reconnects by tapping the button. The
 * `server` field is reassigned partway through, so every later `accountState` call reads the new
 * backend.
 */
package com.kk.androidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kk.androidclient.service.MyKkService;

import org.junit.Test;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.kkserver.KkServer;
import stubs.tun.ShadowVpnServiceBuilder;

/** Connected (status, colour, notification, service), relaying, a loss reconnected by itself, taps. */
public class ConnectTest extends AppTest {

    /**
     * Casts the view to TextView, so an id that names any other kind of view throws
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the default colour of the button's background tint; the test expects holo_blue_dark
     * while connected and medium_grey after a loss.
     */
    private int buttonColour() {
        return ((FloatingActionButton) activity.findViewById(R.id.connect_fab)).getBackgroundTintList().getDefaultColor();
    }

    /**
     * Reads the shadow NotificationManager; the checks expect one notification while connected and
     * an empty list after the tap that disconnects.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Takes the first notification, so it throws when none is posted; it is only called while
     * connected.
     */
    private String notificationText() {
        return notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Writes a packet into the tun stand-in and reads what comes back out of it. */
    private byte[] relay(byte[] packet) throws IOException {
        // Fetched on every call because the reconnect can establish a new tun, and the old socket
        // would no longer reach the app.
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastEstablished();
        // Without a timeout, a packet that never comes back would block the test forever; here it
        // fails with SocketTimeoutException after 5 s.
        tun.testEnd.setSoTimeout(5000);
        tun.testEnd.send(new DatagramPacket(packet, packet.length));
        DatagramPacket back = new DatagramPacket(new byte[2000], 2000);
        tun.testEnd.receive(back);
        // The receive buffer is 2000 bytes, so the copy trims it to the bytes actually received
        // before the arrays are compared.
        return Arrays.copyOf(back.getData(), back.getLength());
    }

    @Test
    public void connectsRelaysReconnectsAfterALossAndDisconnectsOnTap() throws IOException {
        launchConnected();
        assertTrue(waitUntil(() -> text(R.id.connect_button_text).equals("Connected. Tap to disconnect")
                && text(R.id.current_service).equals("Free service with ads"), 5000));
        assertEquals(activity.getColor(android.R.color.holo_blue_dark), buttonColour());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_spinner).getVisibility());
        assertEquals("USA (free)", text(R.id.current_server_name));
        assertEquals(1, notifications().size());
        assertEquals("KK VPN", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Connected", notificationText());

        byte[] packet = "a packet for the tunnel".getBytes("UTF-8");
        assertArrayEquals(packet, relay(packet));
        // The backend counts tunnel packets per account, and the count is "1" after exactly one
        // relay.
        assertEquals("1", server.accountState("").get("recorded.tunnel_packets"));

        // the backend goes away: the app shows it, and reconnects by itself once it is back
        server.stop();
        // Both the model and the label must show the loss; waiting for only one of them could pass
        // before the UI has caught up.
        assertTrue(waitUntil(() -> !model.getIsConnected()
                && text(R.id.connect_button_text).equals("Disconnected. Tap to connect"), 10000));
        assertEquals(activity.getColor(R.color.medium_grey), buttonColour());
        // The new server uses the same PORT because the app reconnects to the address it already
        // has.
        server = new KkServer(PORT);
        server.start();
        // A non-null account state shows that the app has reached the new backend again, and not
        // merely that the model flag flipped.
        assertTrue(waitUntil(() -> model.getIsConnected() && server.accountState("") != null, 15000));
        // Relaying the same packet proves that the tunnel carries data over the new connection
        // too.
        assertArrayEquals(packet, relay(packet));
        assertEquals("Connected", notificationText());

        // a tap disconnects, and nothing reconnects after that
        click(R.id.connect_fab);
        assertTrue(waitUntil(() -> !model.getIsConnected()
                && text(R.id.connect_button_text).equals("Disconnected. Tap to connect"), 10000));
        assertTrue(notifications().isEmpty());
        // Two idle seconds give any automatic reconnect time to run, so the next check shows the
        // native side really stays disconnected.
        idleFor(2000);
        assertFalse(activity.mJni.isKkConnected());
        assertEquals(MyKkService.ACTION_DISCONNECT, lastStarted().getAction());

        // another tap connects: "Connecting…" first, then connected
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.connect_button_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Every text the label takes is recorded, so the brief "Connecting…" is still caught
            // after it has been replaced by the connected text.
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        click(R.id.connect_fab);
        assertTrue(waitUntil(() -> model.getIsConnected(), 10000));
        assertEquals("Connecting…", shown.get(0));
        assertEquals("Connected. Tap to disconnect", text(R.id.connect_button_text));
    }

    /**
     * Returns the last service started through the application; it throws IndexOutOfBounds if none
     * was started.
     */
    private Intent lastStarted() {
        List<Intent> started = shadowOf(activity.getApplication()).getAllStartedServices();
        return started.get(started.size() - 1);
    }
}
