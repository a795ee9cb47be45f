package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.net.InetAddress;

/** The time-tampering check against an SNTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AttackProbeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private final class Run {
        final RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));
        final EventBus bus = new EventBus(true);
        final Thread thread;

        /** Starts the check off the main thread, as the program does, and waits until it has asked the server on {@code port}. */
        Run(int port) throws InterruptedException {
            System.setProperty("truetime.host", "127.0.0.1");
            System.setProperty("truetime.port", String.valueOf(port));
            AttackProbe probe = new AttackProbe(bus, listener);
            thread = new Thread(() -> probe.initialize(context));
            thread.start();
            // waiting for the answer (up to 4 s) or done: the server's address has been read
            while (thread.getState() != Thread.State.TIMED_WAITING && thread.getState() != Thread.State.TERMINATED) {
                Thread.sleep(5);
            }
        }

        int codes() throws InterruptedException {
            thread.join(10_000);
            return listener.codes.size();
        }
    }

    @Test
    public void serverTimeFarOffIsReportedAndCloseOrNoAnswerIsNot() throws Exception {
        long now = System.currentTimeMillis();
        try (SntpResponder far = new SntpResponder(now + 3_600_000L);
             SntpResponder close = new SntpResponder(now + 10_000L);
             DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Run farRun = new Run(far.getPort());
            Run closeRun = new Run(close.getPort());
            Run noAnswer = new Run(silent.getLocalPort());

            assertEquals(1, farRun.codes());
            assertEquals(0, closeRun.codes());
            assertTrue(closeRun.bus.items.isEmpty()); // no clock drift, no install or build time in the future
            assertEquals(0, noAnswer.codes());
            assertTrue(noAnswer.bus.items.isEmpty());
        } finally {
            System.clearProperty("truetime.host");
            System.clearProperty("truetime.port");
        }
    }
}
