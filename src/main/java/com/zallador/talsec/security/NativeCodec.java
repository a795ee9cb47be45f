package com.zallador.talsec.security;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames exchanged with {@code Natives}, in both directions, as RootDetector.kt reads {@code p}:
 * frame = (payload, checksum) with every byte XOR {@code k2} (the seed), where
 * checksum = {@code k1} (the xorLevel) XOR every payload byte. Payloads: a verdict is {0} or {1};
 * a list is each entry in UTF-8 closed by a 0 byte, then one more 0 byte (empty list = {0});
 * indices are 4-byte big-endian ints, then a 0 byte (none = {0}); a string is its UTF-8 bytes.
 * The decoders return null for no result: null or badly framed input, a wrong checksum, one of
 * the three response codes, or a malformed payload. Their String argument is the key errors are
 * reported under; these static helpers have no reporter, so they only return null.
 */
public abstract class NativeCodec {

    /** The native side failed to run the check. 0xFD-0xFF never occur in UTF-8 or in the payloads above. */
    public static final byte[] errorResponse = {(byte) 0xFE};
    /** The native side ran the check but could not complete it. */
    public static final byte[] failureResponse = {(byte) 0xFF};
    /** Nothing to report, and no error. */
    public static final byte[] ignoredResponse = {(byte) 0xFD};

    public static String[] decodeList(byte[] frame, byte k1, byte k2, String key) {
        byte[] payload = unframe(frame, k1, k2);
        if (payload == null || payload[payload.length - 1] != 0) return null;
        List<String> entries = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < payload.length - 1; i++) {
            if (payload[i] == 0) {
                entries.add(new String(payload, start, i - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        return start == payload.length - 1 ? entries.toArray(new String[0]) : null;
    }

    public static byte[] encodeList(String[] entries, byte k1, byte k2) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String entry : entries == null ? new String[0] : entries) {
            out.writeBytes((entry == null ? "" : entry).getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        out.write(0);
        return frame(out.toByteArray(), k1, k2);
    }

    public static byte[] encodeForNative(String[] extras, byte k1, byte k2) {
        return encodeList(extras, k1, k2);
    }

    public static Boolean evaluate(byte[] frame, byte k1, byte k2, String key) {
        byte[] payload = unframe(frame, k1, k2);
        if (payload == null || payload.length != 1 || (payload[0] != 0 && payload[0] != 1)) return null;
        return payload[0] == 1;
    }

    public static int[] decodeIndices(byte[] frame, byte k1, byte k2, String key) {
        byte[] payload = unframe(frame, k1, k2);
        if (payload == null || payload.length % 4 != 1 || payload[payload.length - 1] != 0) return null;
        int[] indices = new int[payload.length / 4];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (payload[4 * i] & 0xff) << 24 | (payload[4 * i + 1] & 0xff) << 16
                | (payload[4 * i + 2] & 0xff) << 8 | (payload[4 * i + 3] & 0xff);
        }
        return indices;
    }

    public static String decodeNativeResult(byte[] frame, byte k1, byte k2, String key) {
        byte[] payload = unframe(frame, k1, k2);
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    private static byte[] frame(byte[] payload, byte k1, byte k2) {
        byte[] frame = new byte[payload.length + 1];
        byte sum = k1;
        for (int i = 0; i < payload.length; i++) {
            sum ^= payload[i];
            frame[i] = (byte) (payload[i] ^ k2);
        }
        frame[payload.length] = (byte) (sum ^ k2);
        return frame;
    }

    /** The payload of a well-formed frame that is none of the three response codes, else null. */
    private static byte[] unframe(byte[] frame, byte k1, byte k2) {
        if (frame == null || frame.length < 2) return null;
        byte[] payload = new byte[frame.length - 1];
        byte sum = k1;
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (frame[i] ^ k2);
            sum ^= payload[i];
        }
        if ((byte) (frame[payload.length] ^ k2) != sum) return null;
        if (Arrays.equals(payload, errorResponse) || Arrays.equals(payload, failureResponse)
            || Arrays.equals(payload, ignoredResponse)) return null;
        return payload;
    }
}
