/*
 * Asks an NTP server for the time over UDP and keeps that estimate together with the device's
 * monotonic clock reading at the moment of the reply. requestTime sends a 48-byte client packet
 * stamped with the local time and reuses the same buffer for the reply. It then works out the
 * delay and clock offset from the timestamps it reads back. The three result fields change
 * together, and only when a request succeeds.
 */
package app.network.task;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client
 */
public class SntpClient {
    public static final String TAG = "SntpClient";
    public static final int REFERENCE_TIME_OFFSET = 16;
    public static final int ORIGINATE_TIME_OFFSET = 24;
    public static final int RECEIVE_TIME_OFFSET = 32;
    public static final int TRANSMIT_TIME_OFFSET = 40;
    public static final int NTP_PACKET_SIZE = 48;

    public static final int NTP_PORT = 123;
    public static final int NTP_MODE_CLIENT = 3;
    public static final int NTP_VERSION = 3;

    // Seconds between 1900-01-01 and 1970-01-01
    public static final long OFFSET_1900_TO_1970 = 2208988800L;

    public long roundTripDelay;
    public long elapsedRealtimeAtResponse;
    public long cachedNtpTime;

    /**
     * Each byte is masked with 0xFF before shifting, so a negative Java byte counts as 0 to 255;
     * the bytes 01 02 03 04 give 16909060.
     */
    private long readUint32(byte[] mBuffer, int offset) {
        int b0 = mBuffer[offset + 0] & 0xFF;
        int b1 = mBuffer[offset + 1] & 0xFF;
        int b2 = mBuffer[offset + 2] & 0xFF;
        int b3 = mBuffer[offset + 3] & 0xFF;

        long i0 = (long) b0 << 24;
        long i1 = (long) b1 << 16;
        long i2 = (long) b2 << 8;
        long i3 = (long) b3 << 0;
        return i0 + i1 + i2 + i3;
    }

    /**
     * Encodes milliseconds as NTP seconds plus a 32-bit fraction. For example, 1500 ms gives
     * seconds 1 + OFFSET_1900_TO_1970 and a fraction of 500 × 2^32 / 1000 = 0x80000000.
     */
    private void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long ntpSeconds = seconds + OFFSET_1900_TO_1970;
        int index = offset;
        buffer[index++] = (byte) (ntpSeconds >> 24);
        buffer[index++] = (byte) (ntpSeconds >> 16);
        buffer[index++] = (byte) (ntpSeconds >> 8);
        buffer[index++] = (byte) ntpSeconds;

        long fraction = ((time - (seconds * 1000L)) * 0x100000000L) / 1000L;

        buffer[index++] = (byte) (fraction >> 24);
        buffer[index++] = (byte) (fraction >> 16);
        buffer[index++] = (byte) (fraction >> 8);

        // The lowest fraction byte is random rather than taken from the time.
        buffer[index++] = (byte) (Math.random() * 255.0);
    }

    private long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUint32(buffer, offset);
        long fraction = readUint32(buffer, offset + 4);
        // Reverses writeTimestamp: the 1500 ms example reads back as 1000 + 2^31 × 1000 / 2^32 =
        // 1500, and the random low byte is lost to integer division.
        return ((seconds - OFFSET_1900_TO_1970) * 1000L) + ((fraction * 1000L) / 0x100000000L);
    }

    public long getCachedNtpTime() {
        return cachedNtpTime;
    }

    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, NTP_PORT);

            // 3 | (3 << 3) = 27, which puts client mode in the low three bits and version 3 in the
            // next three.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
            long requestTicks = System.currentTimeMillis();
            long requestRealtime = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, requestTicks);

            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseRealtime = SystemClock.elapsedRealtime();
            // The reply time comes from the monotonic elapsed clock, so a change to the wall clock
            // during the exchange does not skew it.
            long responseTicks = requestTicks + (responseRealtime - requestRealtime);
            long originateTime = readTimestamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimestamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimestamp(buffer, TRANSMIT_TIME_OFFSET);
            long delayTicks = (responseTicks - requestTicks) - (transmitTime - receiveTime);
            // Take a send at 1000, a reply at 1100, a server receive at 1540 and a server transmit
            // at 1560, with originate echoed as 1000. The delay is 100 − 20 = 80, the offset is
            // (540 + 460) / 2 = 500, and cachedNtpTime becomes 1600.
            long offsetTicks = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;
            cachedNtpTime = responseTicks + offsetTicks;
            elapsedRealtimeAtResponse = responseRealtime;
            roundTripDelay = delayTicks;
            return true;
        } catch (Exception e) {
            // Any failure, such as a timeout, an unknown host or a send error, returns false and
            // leaves the stored values as they were.
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getElapsedRealtimeAtResponse() {
        return elapsedRealtimeAtResponse;
    }

    public long getRoundTripDelay() {
        return roundTripDelay;
    }
}
