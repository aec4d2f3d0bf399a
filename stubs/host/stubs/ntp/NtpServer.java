/*
 * Stand-in for an NTP server (the host has none to ask; loopback only): a small UDP responder
 * for app.network.task.SntpClient. It answers each 48-byte client request (mode 3) with a server
 * reply (mode 4, stratum 1): the request's transmit time as the originate time, and its own clock,
 * shifted by clockOffsetMillis, as the receive and transmit times. SntpClient asks port 123, so
 * binding that port needs root (or CAP_NET_BIND_SERVICE).
 */
package stubs.ntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class NtpServer {
    private static final int PACKET_SIZE = 48;
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final InetAddress address;
    private final int port;
    private final long clockOffsetMillis;
    private DatagramSocket socket;

    /** address must be a loopback address; clockOffsetMillis shifts the served time. */
    public NtpServer(InetAddress address, int port, long clockOffsetMillis) {
        if (!address.isLoopbackAddress()) {
            throw new IllegalArgumentException("loopback only: " + address);
        }
        this.address = address;
        this.port = port;
        this.clockOffsetMillis = clockOffsetMillis;
    }

    /** Binds the port and answers in a background thread until stop(). */
    public void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(address, port));
        Thread thread = new Thread(this::serve, "NtpServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
    }

    private void serve() {
        byte[] buffer = new byte[PACKET_SIZE];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                long received = System.currentTimeMillis() + clockOffsetMillis;
                if (request.getLength() < PACKET_SIZE || (buffer[0] & 0x07) != 3) {
                    continue; // not a client request
                }
                byte[] reply = new byte[PACKET_SIZE];
                int version = (buffer[0] >> 3) & 0x07;
                reply[0] = (byte) ((version << 3) | 4); // no leap warning, client's version, mode 4
                reply[1] = 1; // stratum 1: a reference clock of its own
                reply[2] = buffer[2]; // poll interval as asked
                reply[3] = (byte) -20; // precision about a microsecond
                reply[12] = 'L';
                reply[13] = 'O';
                reply[14] = 'C';
                reply[15] = 'L';
                writeTimestamp(reply, 16, received); // reference time
                System.arraycopy(buffer, 40, reply, 24, 8); // originate = the client's transmit time
                writeTimestamp(reply, 32, received);
                writeTimestamp(reply, 40, System.currentTimeMillis() + clockOffsetMillis);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (SocketException e) {
                return; // closed by stop()
            } catch (IOException e) {
                // a lost datagram: wait for the next request
            }
        }
    }

    /** NTP timestamp: seconds since 1900, then the fraction of a second in 1/2^32 units. */
    private static void writeTimestamp(byte[] buffer, int offset, long timeMillis) {
        long seconds = Math.floorDiv(timeMillis, 1000L) + OFFSET_1900_TO_1970;
        long fraction = Math.floorMod(timeMillis, 1000L) * 0x100000000L / 1000L;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
