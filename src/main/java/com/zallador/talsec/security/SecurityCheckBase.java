package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base class providing necessary elements for security checks.
 */
public abstract class SecurityCheckBase extends AbstractHandler {

    public static final String DECODED_VALUE;

    public final ThreatListener reporter;

    static {
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        DECODED_VALUE = new String(encoded, charset).intern();
    }

    public SecurityCheckBase(EventBus bus, ThreatListener listener) {
        super(bus);
        this.reporter = listener;
    }

    public void report(CheckState state) {
        byte[] encoded = {};
        decodeBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        record(new String(encoded, charset).intern(), state);
        Integer one = 1;
        if (state.hasAnyInactive()) {
            byte[] encodedKey = {};
            decodeBytes(encodedKey, new byte[]{});
            String key = new String(encodedKey, charset).intern();
            record(key, one);
        }
        if (state.isFirstInactive()) {
            byte[] encodedCode = {};
            decodeBytes(encodedCode, new byte[]{});
            reporter.reportCode(one, new String(encodedCode, charset).intern());
        }
    }

    /**
     * Decodes {@code data} in place by XOR-ing every byte with the key byte at the same index.
     */
    private static void decodeBytes(byte[] data, byte[] key) {
        for (int index = 0; index < data.length; index++) {
            double keyByte = key[index];
            // A comparison with NaN is never true, so the key byte is never doubled
            if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                key[index] = (byte) (2 * key[index]);
            }
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
