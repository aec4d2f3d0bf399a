/*
 * Stand-in for the device's VPN tun interface: a Robolectric shadow of android.net.VpnService.Builder.
 * Robolectric's own Builder can neither configure (addAddress needs Android's
 * InetAddress.parseNumericAddress) nor establish (no tun device on the JVM). This one keeps what
 * MyKkConnection.configure gives it, and establish() hands back a ParcelFileDescriptor on a real OS
 * descriptor: one end of a connected UDP socket pair on loopback (one read or write is one packet,
 * as on a tun). The other end is the test's: lastEstablished().testEnd.
 * Reading the descriptor's number needs the JVM flag --add-exports java.base/sun.nio.ch=ALL-UNNAMED.
 */
package stubs.tun;

import android.app.Application;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** What the app configured, and the test's end of the established interface. */
    public static class Tun {
        public int mtu;
        public final List<String> addresses = new ArrayList<>(); // "10.8.0.2/32"
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public final List<String> allowedApplications = new ArrayList<>();
        public final List<String> disallowedApplications = new ArrayList<>();
        public String session;
        public PendingIntent configureIntent;
        /** Connected to the app's end: send a packet to write it into the tun, receive to read one the app wrote. */
        public DatagramSocket testEnd;
    }

    // Kept with the test's application: Robolectric makes a new one for each test and calls no
    // @Resetter of a shadow that robolectric.properties adds.
    private static volatile Tun sLastEstablished;
    private static volatile Application sEstablishedIn;

    @RealObject
    private VpnService.Builder mRealBuilder;

    private final Tun mTun = new Tun();

    /** The tun interface established last, or null. */
    public static Tun lastEstablished() {
        return sEstablishedIn == RuntimeEnvironment.getApplication() ? sLastEstablished : null;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept here, while Android's Builder throws IllegalArgumentException for an
        // mtu of zero or less.
        mTun.mtu = mtu;
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Kept unchecked, unlike Android, which throws IllegalArgumentException for a bad address
        // or prefix length.
        mTun.addresses.add(address + "/" + prefixLength);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        mTun.routes.add(address + "/" + prefixLength);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        mTun.dnsServers.add(address);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        mTun.searchDomains.add(domain);
        return mRealBuilder;
    }

    // As on a device, a package that is not installed is refused with NameNotFoundException.
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        // Android throws UnsupportedOperationException once disallowed applications were added;
        // this stub lets both lists fill.
        mTun.allowedApplications.add(packageName);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        // No check against allowed applications here; Android throws UnsupportedOperationException
        // then.
        mTun.disallowedApplications.add(packageName);
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        mTun.session = session;
        return mRealBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        mTun.configureIntent = intent;
        return mRealBuilder;
    }

    // As on a device, null while the user's consent is still needed (VpnService.prepare gives an Intent).
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            DatagramChannel appEnd = DatagramChannel.open(StandardProtocolFamily.INET);
            appEnd.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            DatagramSocket testEnd = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            appEnd.connect(testEnd.getLocalSocketAddress());
            testEnd.connect(appEnd.getLocalAddress());
            int fd = (Integer) Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal").invoke(appEnd);
            mTun.testEnd = testEnd;
            sLastEstablished = mTun;
            sEstablishedIn = RuntimeEnvironment.getApplication();
            return new TunParcelFileDescriptor(appEnd, fd);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the tun stand-in", e);
        }
    }

    /**
     * The app's end. Robolectric's ParcelFileDescriptor only knows files, so this one wraps nothing
     * and answers the calls the app makes (getFd, close) itself.
     */
    private static class TunParcelFileDescriptor extends ParcelFileDescriptor {
        private final DatagramChannel mChannel;
        private final int mFd;

        TunParcelFileDescriptor(DatagramChannel channel, int fd) {
            super((ParcelFileDescriptor) null);
            mChannel = channel;
            mFd = fd;
        }

        @Override
        public int getFd() {
            return mFd;
        }

        @Override
        public void close() throws IOException {
            mChannel.close();
        }

        @Override
        public String toString() {
            return "{ParcelFileDescriptor: tun stand-in, fd " + mFd + "}";
        }
    }
}
