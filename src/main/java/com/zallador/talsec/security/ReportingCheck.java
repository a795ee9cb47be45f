/*
 * Base for checks that report a CheckState to a ThreatListener. report records the state under a
 * decoded key. When state.hasAnyInactive() is true, it also stores the listener's current reaction
 * code. When state.isFirstInactive() is true, it sends that code, with a decoded message, to the
 * listener. Strings are decoded at use time by a private word-wise decoder, and the class constant
 * is decoded once at load.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ReportingCheck extends AbstractHandler {
    public final ThreatListener listener;

    public static final String constantText;

    static {
        byte[] data = {};
        decode(data, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        constantText = new String(data, charset).intern();
    }

    public ReportingCheck(EventBus eventBus, ThreatListener listener) {
        super(eventBus);
        this.listener = listener;
    }

    public void report(CheckState state) {
        listener.getReactionCodes().getValue();
        byte[] data = {};
        decode(data, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The state is stored through the inherited putState under a key decoded on each call.
        putState(new String(data, charset).intern(), state);
        if (state.hasAnyInactive()) {
            byte[] data1 = {};
            decode(data1, new byte[]{});
            putValue(new String(data1, charset).intern(), listener.getReactionCodes().getValue());
        }
        // This branch does not depend on the one above, so both can run for the same state. The
        // reaction code is read from the listener again here.
        if (state.isFirstInactive()) {
            Integer value = listener.getReactionCodes().getValue();
            byte[] data1 = {};
            decode(data1, new byte[]{});
            listener.reportCode(value, new String(data1, charset).intern());
        }
    }

    /**
     * Decodes the data in place using the key bytes at the same positions.
     * Whole little-endian 4-byte words become ((key ^ data) + 0x9d8e125c),
     * the trailing bytes are XORed with the key.
     */
    private static void decode(byte[] data, byte[] key) {
        // Same word layout as DeviceInfo2.decode, but the constant is added after the XOR instead
        // of before it, so the two decoders are not interchangeable. key must be at least as long
        // as data. For example, length 5 gives one word at offsets 0 to 3, and then byte 4 is
        // XORed alone.
        int length = data.length;
        int remainder = length % 4;
        for (int offset = 0; offset < length - remainder; offset += 4) {
            int keyWord = (key[offset] & 0xff)
                    | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16
                    | key[offset + 3] << 24;
            int dataWord = (data[offset] & 0xff)
                    | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16
                    | data[offset + 3] << 24;
            int result = (keyWord ^ dataWord) + 0x9d8e125c;
            data[offset] = (byte) result;
            data[offset + 1] = (byte) (result >>> 8);
            data[offset + 2] = (byte) (result >>> 16);
            data[offset + 3] = (byte) (result >>> 24);
        }
        for (int count = remainder; count >= 1; count--) {
            int index = length - count;
            data[index] = (byte) (key[index] ^ data[index]);
        }
    }

    /**
     * Always false here; a subclass can override it.
     */
    @Override
    public boolean isRooted() {
        return false;
    }

    /**
     * Always false here; a subclass can override it.
     */
    @Override
    public boolean isActive() {
        return false;
    }
}
