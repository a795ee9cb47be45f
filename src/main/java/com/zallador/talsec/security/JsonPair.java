/*
 * Holds one immutable key and value and writes them into a JSONObject when accept is called, so
 * several pairs can be applied to the same object. The constructor replaces a null value with a
 * string decoded from bytes, so value is never null afterwards. equals and hashCode both use key
 * and value, and equals also demands the exact same class.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPair implements JsonConsumer {
    public final String value;
    public final String key;

    public JsonPair(final String key, final String value) {
        this.key = key;
        // Only null is replaced; any non-null value, blank or not, is stored as given.
        if (value == null) {
            byte[] defaultBytes = {};
            decode(defaultBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            this.value = new String(defaultBytes, charset).intern();
        } else {
            this.value = value;
        }
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        // put replaces any earlier value under the same key, so when two pairs with one key are
        // applied, the later one wins.
        json.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this ==o)
            return true;

        // Comparing getClass means a subclass instance never equals a JsonPair, even with the same
        // fields.
        if (o == null || getClass() != o.getClass())
            return false;

        JsonPair jsonPair = (JsonPair) o;
        return Objects.equals(key, jsonPair.key) && Objects.equals(value, jsonPair.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    // Decodes the bytes of data in place using key.
    private static void decode(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] dataBytes = null;
        while (true) {
            int low = state >>> 8;
            int flag = 1;
            // The inner product sum is state << 24, and low - 1 - (~x | low) equals low | x, so
            // rotated is state rotated right by 8 bits.
            int rotated = low - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | low);
            int mixed = -1700147435 - (rotated & 2 | 2028104049 - rotated);
            state = -1396193641;
            switch (0xaebb822b ^ ~mixed + (mixed | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
                        // (c & ~n) - (~c & n) is c - n, and n is -c, so the key byte is doubled,
                        // wrapping at 8 bits.
                        keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBytes[next];
                        // Comparisons with Double.NaN are always false, so flag stays 1, state
                        // becomes 614229416 and next is copied into index.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = next;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // With no data bytes, the loop takes the fallback state -1396193641 instead of
                    // the byte state 1985663266.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    dataBytes = data;
                    keyBytes = key;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = dataBytes[index];
                        byte keyByte = keyBytes[index];
                        // (k + d) - 2 * (k & d) is k ^ d, so each data byte is XORed with the key
                        // byte at the same index; the key must be at least as long as the data.
                        dataBytes[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // next is index + 1; the step repeats while next is below the data length,
                        // otherwise it breaks to the fallback state.
                        next = (index ^ 1) + (index & 1) * 2;
                        long position = next;
                        long limit = dataBytes.length;
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }
}
