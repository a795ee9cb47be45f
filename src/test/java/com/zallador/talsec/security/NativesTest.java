package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zallador.talsec_security.security.api.Natives;
import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.function.BiFunction;

/** The native-backed checks through Natives, the native stand-in and NativeCodec's framing. */
@RunWith(RobolectricTestRunner.class)
public class NativesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A frame as the native side sends it: payload then checksum (k1 XOR payload), all XOR k2. */
    static byte[] frame(byte[] payload, int k1, int k2) {
        byte[] frame = Arrays.copyOf(payload, payload.length + 1);
        byte sum = (byte) k1;
        for (int i = 0; i < payload.length; i++) {
            sum ^= payload[i];
            frame[i] ^= (byte) k2;
        }
        frame[payload.length] = (byte) (sum ^ k2);
        return frame;
    }

    @Test
    public void nativeChecksAreCleanThroughTheStandIn() {
        RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));
        EventBus bus = new EventBus(true);
        BitFlagStore flags = new BitFlagStore(new SecureIdentityStore(context));

        RootDetector2 root = new RootDetector2(bus, flags, listener, new StorageManager(context));
        assertFalse(root.evaluateRandom(context)); // b, then c
        assertFalse(root.checkNativeMounts());    // l
        assertFalse(root.checkNativeScan());      // q
        assertFalse(root.checkNativeStatus());    // a
        assertFalse(root.checkNativeProps());     // m
        ProviderDescriptorHolder holder = new ProviderDescriptorHolder(context.getPackageName(),
                new TalsecSecurityProvider(new TalsecConfig("p", new String[0], "m", null, true)).getAppInfoSource(),
                "", context.getPackageName());
        assertTrue(new KeyProbe(bus, flags, listener, holder).checkNativeIntegrity(context)); // i
        assertFalse(new RootDetector(bus, listener).verifyPackageName(context.getPackageName())); // p

        assertTrue(bus.items.isEmpty()); // no detection and no error reported
        assertTrue(listener.codes.isEmpty());
    }

    @Test
    public void codecGivesNoResultForBadFrames() {
        int k1 = 0x5A, k2 = 0xC3;
        assertEquals(Boolean.TRUE, NativeCodec.evaluate(frame(new byte[]{1}, k1, k2), (byte) k1, (byte) k2, ""));
        byte[] wrongSum = frame(new byte[]{1}, k1 ^ 1, k2);
        byte[] oneByte = frame(new byte[0], k1, k2);
        for (byte[] bad : new byte[][]{wrongSum, oneByte, frame(NativeCodec.errorResponse, k1, k2),
                frame(NativeCodec.failureResponse, k1, k2), frame(NativeCodec.ignoredResponse, k1, k2)}) {
            assertNull(NativeCodec.evaluate(bad, (byte) k1, (byte) k2, ""));
            assertNull(NativeCodec.decodeList(bad, (byte) k1, (byte) k2, ""));
            assertNull(NativeCodec.decodeIndices(bad, (byte) k1, (byte) k2, ""));
            assertNull(NativeCodec.decodeNativeResult(bad, (byte) k1, (byte) k2, ""));
        }
    }

    /**
     * Stands in for Natives.p in one test (the native stand-in only answers clean): answers with the
     * frame that {@link #reply} makes from (xorLevel, seed). That test's sandbox instruments Natives,
     * where System.loadLibrary is a no-op, so lib.so is loaded only by the other tests' sandbox.
     */
    @Implements(Natives.class)
    public static class ShadowNatives {
        static BiFunction<Byte, Byte, byte[]> reply;

        @Implementation
        protected byte[] p(String packageName, byte xorLevel, byte seed) {
            return reply.apply(xorLevel, seed);
        }
    }

    /** "detected", "error" (an item but no verdict) or "none" for the reply that {@code reply} makes. */
    private String packageCheck(BiFunction<Byte, Byte, byte[]> reply) {
        ShadowNatives.reply = reply;
        EventBus bus = new EventBus(true);
        boolean detected = new RootDetector(bus, new RecordingListener(CheckBaseTest.settings(true)))
                .verifyPackageName(context.getPackageName());
        return detected ? "detected" : bus.items.isEmpty() ? "none" : "error";
    }

    @Test
    @Config(shadows = ShadowNatives.class)
    public void packageCheckGivesNoVerdictForBadReplies() {
        assertEquals("detected", packageCheck((x, s) -> frame(new byte[]{1}, x, s)));
        assertEquals("error", packageCheck((x, s) -> frame(new byte[]{1}, x ^ 1, s))); // wrong checksum
        assertEquals("error", packageCheck((x, s) -> frame(new byte[0], x, s)));       // one byte
        assertEquals("error", packageCheck((x, s) -> frame(NativeCodec.errorResponse, x, s)));
        assertEquals("error", packageCheck((x, s) -> frame(NativeCodec.failureResponse, x, s)));
        assertEquals("none", packageCheck((x, s) -> frame(NativeCodec.ignoredResponse, x, s)));
        assertEquals("error", packageCheck((x, s) -> null));
    }
}
