/*
 * Provides three interned strings that are decoded once at class load. toJson builds a JSON object
 * mapping decoded keys to the OS release, manufacturer and model taken from Build. Every string is
 * produced the same way: the bytes are decoded in place with a key of the same length, then read
 * as UTF-8.
 */
package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents helper security class that contains basic device info.
 */
public final class DeviceInfo2 {
    public static final String firstText;
    public static final String secondText;
    public static final String thirdText;

    static {
        // decode writes into the array, so it must run before new String reads the bytes. Swapping
        // the two steps would yield the undecoded text.
        byte[] data = {};
        decode(data, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstText = new String(data, charset).intern();
        byte[] data1 = {};
        decode(data1, new byte[]{});
        secondText = new String(data1, charset).intern();
        byte[] data2 = {};
        decode(data2, new byte[]{});
        thirdText = new String(data2, charset).intern();
    }

    public JSONObject toJson() throws JSONException {

        // The keys are decoded again on every call; the static fields are not reused.
        JSONObject json = new JSONObject();
        byte[] data = {};
        decode(data, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        json.put(new String(data, charset).intern(), Build.VERSION.RELEASE);
        byte[] data1 = {};
        decode(data1, new byte[]{});
        json.put(new String(data1, charset).intern(), Build.MANUFACTURER);
        byte[] data2 = {};
        decode(data2, new byte[]{});
        json.put(new String(data2, charset).intern(), Build.MODEL);
        return json;
    }

    /**
     * Decodes the data in place using the key bytes at the same positions.
     * Whole little-endian 4-byte words become ((key + 0xe715d017) ^ data),
     * the trailing bytes are XORed with the key.
     */
    public static void decode(byte[] data, byte[] key) {
        // key must be at least as long as data, otherwise indexing throws
        // ArrayIndexOutOfBoundsException. For example, length 7 gives remainder 3: one word is
        // handled at offsets 0 to 3, then bytes 4, 5 and 6 are XORed one by one.
        int length = data.length;
        int remainder = length % 4;
        for (int offset = 0; offset < length - remainder; offset += 4) {
            // The top byte is not masked because shifting left by 24 pushes its sign-extended bits
            // out of the int.
            int keyWord = (key[offset] & 0xff)
                    | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16
                    | key[offset + 3] << 24;
            int dataWord = (data[offset] & 0xff)
                    | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16
                    | data[offset + 3] << 24;
            // The addition wraps modulo 2^32 under Java int overflow, so any carry past bit 31 is
            // dropped.
            int result = (keyWord + 0xe715d017) ^ dataWord;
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
}
