package app.network.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import stubs.ntp.NtpServer;

/** SntpClient asks the NTP stand-in on loopback; then how it reads a reply. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SntpClientTest {

    private static final long HOUR = 3_600_000L;

    @Test
    public void requestTimeGivesTheServersTimeAndRoundTrip() throws Exception {
        NtpServer ntp = new NtpServer(InetAddress.getLoopbackAddress(), SntpClient.NTP_PORT, HOUR);
        ntp.start();
        SntpClient client = new SntpClient();
        long before = System.currentTimeMillis();
        try {
            assertTrue(client.requestTime("127.0.0.1", 3000));
        } finally {
            ntp.stop();
        }
        long after = System.currentTimeMillis();
        // the server runs an hour ahead: the client's time carries that offset
        assertTrue(client.getCachedNtpTime() >= before + HOUR - 1 && client.getCachedNtpTime() <= after + HOUR + 1);
        // Robolectric's elapsedRealtime stands still during the exchange: the round trip is minus the server's own time
        assertTrue(client.getRoundTripDelay() <= 0 && client.getRoundTripDelay() > -100);
        assertEquals(SystemClock.elapsedRealtime(), client.getElapsedRealtimeAtResponse());
    }

    @Test
    public void readsTheReplysTimestampsAndKeepsTheLastResultOnFailure() throws Exception {
        // receive time: NTP seconds FF 00 00 01 (top bit set) and fraction 80 00 00 00 (500 ms);
        // transmit time 250 ms later (fraction C0 00 00 00)
        long receive = (0xFF000001L - SntpClient.OFFSET_1900_TO_1970) * 1000L + 500L;
        DatagramSocket server = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), SntpClient.NTP_PORT));
        Thread answer = new Thread(() -> {
            try {
                byte[] request = new byte[SntpClient.NTP_PACKET_SIZE];
                DatagramPacket packet = new DatagramPacket(request, request.length);
                server.receive(packet);
                byte[] reply = new byte[SntpClient.NTP_PACKET_SIZE];
                reply[0] = 0x1C; // version 3, mode 4 (server)
                System.arraycopy(request, SntpClient.TRANSMIT_TIME_OFFSET, reply, SntpClient.ORIGINATE_TIME_OFFSET, 8);
                byte[] times = {(byte) 0xFF, 0, 0, 1, (byte) 0x80, 0, 0, 0, (byte) 0xFF, 0, 0, 1, (byte) 0xC0, 0, 0, 0};
                System.arraycopy(times, 0, reply, SntpClient.RECEIVE_TIME_OFFSET, 16);
                // the exchange takes one second of the device's clock
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                server.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        SntpClient client = new SntpClient();
        try {
            assertTrue(client.requestTime("127.0.0.1", 3000));
        } finally {
            answer.join();
            server.close();
        }
        // delay = 1000 - (transmit - receive); offset = ((receive - originate) + (transmit - response)) / 2
        assertEquals(750, client.getRoundTripDelay());
        assertEquals(receive + 625, client.getCachedNtpTime(), 1);
        long atResponse = client.getElapsedRealtimeAtResponse();
        assertEquals(SystemClock.elapsedRealtime(), atResponse);

        // no answer now: false, and the last result stays
        assertFalse(client.requestTime("127.0.0.1", 200));
        assertEquals(750, client.getRoundTripDelay());
        assertEquals(receive + 625, client.getCachedNtpTime(), 1);
        assertEquals(atResponse, client.getElapsedRealtimeAtResponse());
    }
}
