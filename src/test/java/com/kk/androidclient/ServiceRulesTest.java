package com.kk.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;

import com.kk.androidclient.service.MyKkConnection;
import com.kk.androidclient.service.MyKkService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import stubs.kkserver.KkServer;
import stubs.tun.ShadowVpnServiceBuilder;

/** MyKkService's reconnect rules (three timed tries, waiting for the network) and MyKkConnection.configure's options. */
public class ServiceRulesTest extends AppTest {

    private long reconnects() {
        // Counts every reconnect start the app has made since launch.
        return shadowOf(activity.getApplication()).getAllStartedServices().stream()
                .filter(i -> MyKkService.ACTION_RECONNECT.equals(i.getAction())).count();
    }

    @Test
    public void aLossIsRetriedThreeTimesAfterOneTwoAndTwoSecondsThenLeft() throws Exception {
        launchConnected();
        server.stop();
        assertTrue(waitUntil(() -> !model.getIsConnected(), 10000));
        long lost = System.currentTimeMillis();
        // the tries come 1 s, then 2 s and 2 s after each failed one (a failed try takes no time here)
        assertTrue(waitUntil(() -> reconnects() == 1, 5000));
        // The bounds sit below the nominal 1 s and 1 + 2 + 2 = 5 s to allow for timing slack.
        assertTrue(System.currentTimeMillis() - lost >= 600);
        assertTrue(waitUntil(() -> reconnects() == 3, 15000));
        assertTrue(System.currentTimeMillis() - lost >= 4300);
        // 3.5 s is longer than any gap between tries, and no fourth try comes.
        idleFor(3500);
        assertEquals(3, reconnects());
        assertFalse(model.getIsConnected());

        // The user connects again; the app's own disconnect drops the try a loss left pending.
        server = new KkServer(PORT);
        server.start();
        reconnectByTap();
        server.stop();
        assertTrue(waitUntil(() -> !model.getIsConnected(), 10000));
        activity.disconnectKkInBackground();
        // 2500 ms covers both the 1 s and the 2 s delays.
        idleFor(2500);
        assertEquals(3, reconnects());

        // The third try reconnects; a loss long (over 3 minutes) after it is tried again.
        server = new KkServer(PORT);
        server.start();
        reconnectByTap();
        server.stop();
        // Tries 4 and 5 are the first and second after this loss.
        assertTrue(waitUntil(() -> reconnects() == 5, 10000));
        idleFor(700); // (the second try fails)
        server = new KkServer(PORT);
        server.start();
        // The third try, number 6, finds the server back.
        assertTrue(waitUntil(() -> reconnects() == 6 && model.getIsConnected(), 10000));
        Field lastTry = MyKkService.class.getDeclaredField("mAutoReconnectTsInSeconds");
        lastTry.setAccessible(true);
        // Moving the last try 200 s back puts it over the 3 minutes (180 s), so the next loss is
        // retried.
        lastTry.setLong(activity.mService, lastTry.getLong(activity.mService) - 200);
        server.stop();
        assertTrue(waitUntil(() -> !model.getIsConnected(), 10000));
        server = new KkServer(PORT);
        server.start();
        assertTrue(waitUntil(() -> reconnects() == 7 && model.getIsConnected(), 10000));
    }

    private void reconnectByTap() {
        // A tap during the cooldown or a disconnect would not connect.
        assertTrue(waitUntil(() -> !model.tooSoonToConnect() && !model.getDisconnecting(), 30000));
        click(R.id.connect_fab);
        assertTrue(waitUntil(() -> model.getIsConnected(), 15000));
    }

    /** Tells the service's network callback what the device's network did. */
    private void network(ConnectivityManager cm, NetworkInfo info, Network network) {
        shadowOf(cm).setActiveNetworkInfo(info);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Only the callbacks MyKkService registered are told, matched by its class name
            // prefix, which covers its nested classes.
            if (callback.getClass().getName().startsWith(MyKkService.class.getName())) {
                // Null info means the network was lost.
                if (info == null) {
                    callback.onLost(network);
                } else {
                    callback.onAvailable(network);
                }
            }
        }
        idleFor(200);
    }

    @Test
    public void offlineNothingIsRetriedUntilTheNetworkIsBack() throws IOException {
        launchConnected();
        // the ads' start (3 s after the launch) first: offline, with the VPN off, it would retry without a pause
        assertTrue(waitUntil(() -> model.UISideLog.contains("|strtad\n"), 10000));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Network network = cm.getActiveNetwork();

        network(cm, null, network);
        assertTrue(waitUntil(() -> !model.getIsConnected(), 5000));
        idleFor(1500);
        // Offline, a loss is not retried.
        assertEquals(0, reconnects());
        network(cm, online, network);
        assertTrue(waitUntil(() -> model.getIsConnected(), 10000));

        // the backend lost while the device is offline (no callback yet): no timed retries either
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        assertTrue(waitUntil(() -> !model.getIsConnected(), 10000));
        idleFor(1500);
        assertEquals(0, reconnects());
        server = new KkServer(PORT);
        server.start();
        network(cm, online, network);
        // Also waits for the server to hold the account again, which shows a check-in reached it.
        assertTrue(waitUntil(() -> model.getIsConnected() && server.accountState("") != null, 10000));
    }

    @Test
    public void configureTakesTheOptionsAndRefusesBadNumbers() throws IOException {
        // A null prepare result means VpnService needs no consent.
        ShadowVpnService.setPrepareResult(null); // the user's consent is given
        MyKkService service = Robolectric.buildService(MyKkService.class).create().get();
        // The package is reported as installed.
        shadowOf(service.getPackageManager()).addPackage("com.tencent.mm");
        List<ParcelFileDescriptor> established = new ArrayList<>();
        String own = service.getPackageName();

        MyKkConnection disallowing = new MyKkConnection(service, 1, "KK VPN", "", "", 0, false,
                Set.of(own, "com.example.not.installed"));
        disallowing.setOnEstablishListener(established::add);
        int fd = disallowing.establish("m,1400 a,10.8.0.2,32 d,10.8.0.1 s,kk.example x,1 r,0.0.0.0,0 r,10.0.0.0,8");
        // A positive descriptor means success, and the listener gets that same descriptor.
        assertTrue(fd > 0);
        assertEquals(fd, established.get(0).getFd());
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(1400, tun.mtu);
        assertEquals(List.of("10.8.0.2/32"), tun.addresses);
        assertEquals(List.of("10.8.0.1"), tun.dnsServers);
        assertEquals(List.of("kk.example"), tun.searchDomains);
        assertEquals(List.of("0.0.0.0/0", "10.0.0.0/8"), tun.routes);
        assertEquals("KK VPN", tun.session);
        // the installed app of the fixed list is kept out with every route, then the given packages
        assertEquals(List.of("com.tencent.mm", "com.tencent.mm", own), tun.disallowedApplications);
        assertTrue(tun.allowedApplications.isEmpty());

        // allowing listed packages, the builder takes no disallowed ones, even with a route
        MyKkConnection allowing = new MyKkConnection(service, 2, "KK VPN", "", "", 0, true, Set.of(own));
        allowing.setOnEstablishListener(established::add);
        // "mtu" sets the MTU as "m" does.
        assertTrue(allowing.establish("mtu,1500 a,10.8.0.3,24 r,0.0.0.0,0") > 0);
        tun = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(1500, tun.mtu);
        assertEquals(List.of(own), tun.allowedApplications);
        assertTrue(tun.disallowedApplications.isEmpty());

        // Non-numeric or out-of-range values give 0, and nothing is established.
        for (String bad : Arrays.asList("m,big", "m,70000", "a,10.8.0.2,x", "r,0.0.0.0,all")) {
            assertEquals(bad, 0, allowing.establish(bad));
        }
        ShadowVpnService.setPrepareResult(new Intent()); // the consent is withdrawn: nothing is established
        assertEquals(0, allowing.establish("m,1400"));
        // Only the two successful calls reached the listener.
        assertEquals(2, established.size());
        // The descriptors belong to the test, which closes them.
        for (ParcelFileDescriptor pfd : established) {
            pfd.close();
        }
    }
}
