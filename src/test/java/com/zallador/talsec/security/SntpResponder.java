// Test helper: a tiny SNTP server on 127.0.0.1 that answers every request with a chosen time.
package com.zallador.talsec.security;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Answers each 48-byte NTP client request with a mode 4, stratum 1 reply carrying {@code timeMillis}. */
public final class SntpResponder implements AutoCloseable {
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L;
    private final DatagramSocket socket;
    private final long timeMillis;
    private final long startNanos = System.nanoTime();

    /** @param timeMillis the time to report, in milliseconds since 1970-01-01 (server clock at start) */
    public SntpResponder(long timeMillis) throws SocketException {
        this.timeMillis = timeMillis;
        this.socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 48) {
                    continue;
                }
                long now = toNtp(timeMillis + (System.nanoTime() - startNanos) / 1_000_000L);
                ByteBuffer reply = ByteBuffer.allocate(48);
                reply.put(0, (byte) 0x24);                // LI 0, version 4, mode 4 (server)
                reply.put(1, (byte) 1);                   // stratum 1
                reply.put(3, (byte) -20);                 // precision ~1 us
                reply.position(12);
                reply.put("LOCL".getBytes(StandardCharsets.US_ASCII)); // reference id
                reply.putLong(16, now);                   // reference timestamp
                reply.putLong(24, ByteBuffer.wrap(buffer).getLong(40)); // originate = client's transmit
                reply.putLong(32, now);                   // receive timestamp
                reply.putLong(40, now);                   // transmit timestamp
                socket.send(new DatagramPacket(reply.array(), 48, request.getSocketAddress()));
            } catch (Exception e) {
                // socket closed, or a bad packet: keep going until closed
            }
        }
    }

    private static long toNtp(long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + NTP_EPOCH_OFFSET_S;
        return (seconds << 32) | (Math.floorMod(millis, 1000L) * 0x100000000L / 1000L);
    }
}
