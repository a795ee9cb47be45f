// A small stand-in for the TrueTime library (com.instacart.truetime), written for this project.
// sync() asks one SNTP server (UDP, 48-byte NTP client request) in a daemon thread. The server
// comes from the system properties "truetime.host" and "truetime.port" (default 123); if
// "truetime.host" is unset, sync() does nothing and no network is touched.
package com.instacart.truetime.time;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

public class TrueTimeImpl implements TrueTime {
    public static final String HOST_PROPERTY = "truetime.host";
    public static final String PORT_PROPERTY = "truetime.port";
    private static final int TIMEOUT_MS = 3000;
    /** Seconds from 1900-01-01 (NTP epoch) to 1970-01-01. */
    private static final long NTP_EPOCH_OFFSET_S = 2208988800L;

    /** {server time in ms at the answer, System.nanoTime() at the answer}; null before any answer. */
    private volatile long[] answer;

    @Override
    public void sync() {
        final String host = System.getProperty(HOST_PROPERTY);
        if (host == null || host.trim().isEmpty()) {
            return;
        }
        final int port = Integer.parseInt(System.getProperty(PORT_PROPERTY, "123").trim());
        Thread thread = new Thread(() -> {
            try {
                ask(host.trim(), port);
            } catch (Exception e) {
                // no answer: hasTheTime() stays as it was
            }
        }, "truetime-sync");
        thread.setDaemon(true);
        thread.start();
    }

    private void ask(String host, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] request = new byte[48];
            request[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            long sentTimestamp = toNtp(System.currentTimeMillis());
            ByteBuffer.wrap(request).putLong(40, sentTimestamp); // transmit timestamp
            long sentNanos = System.nanoTime();
            socket.send(new DatagramPacket(request, 48, InetAddress.getByName(host), port));
            byte[] reply = new byte[48];
            DatagramPacket packet = new DatagramPacket(reply, 48);
            socket.receive(packet);
            long receivedNanos = System.nanoTime();
            ByteBuffer in = ByteBuffer.wrap(reply);
            int mode = reply[0] & 0x7;
            int stratum = reply[1] & 0xff;
            long transmit = in.getLong(40);
            if (packet.getLength() < 48 || (mode != 4 && mode != 5) || stratum < 1 || stratum > 15
                    || transmit == 0 || in.getLong(24) != sentTimestamp) {
                return; // not a usable answer to our request
            }
            long serverReceive = in.getLong(32);
            long serverTransmitMs = fromNtp(transmit);
            long serverHoldMs = serverReceive == 0 ? 0 : Math.max(0, serverTransmitMs - fromNtp(serverReceive));
            long roundTripMs = Math.max(0, (receivedNanos - sentNanos) / 1_000_000L - serverHoldMs);
            answer = new long[] {serverTransmitMs + roundTripMs / 2, receivedNanos};
        }
    }

    @Override
    public boolean hasTheTime() {
        return answer != null;
    }

    @Override
    public Date nowTrueOnly() {
        long[] a = answer;
        if (a == null) {
            throw new IllegalStateException("TrueTime has no answer from an SNTP server yet");
        }
        return new Date(a[0] + (System.nanoTime() - a[1]) / 1_000_000L);
    }

    private static long toNtp(long millis) {
        long seconds = Math.floorDiv(millis, 1000L) + NTP_EPOCH_OFFSET_S;
        long fraction = Math.floorMod(millis, 1000L) * 0x100000000L / 1000L;
        return (seconds << 32) | fraction;
    }

    private static long fromNtp(long ntp) {
        long seconds = ntp >>> 32;
        long fraction = ntp & 0xFFFFFFFFL;
        return (seconds - NTP_EPOCH_OFFSET_S) * 1000L + fraction * 1000L / 0x100000000L;
    }
}
