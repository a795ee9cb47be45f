/*
 * Provides a string key-value store on top of SecurePreferences that writes each value under a
 * Base64 digest of the caller's key. Reads prefer the digest-keyed entry and fall back to the raw
 * key, and removal deletes both. The static block and decodeStoreName build the store name and the
 * 36 base names by running decrypt over a byte array, decoding it as UTF-8 and interning the
 * result. hashKey uses the same steps to get its digest algorithm name. decrypt rewrites its data
 * array in place: first whole four-byte words, then each trailing byte, reading the key at the
 * same indexes.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kotlin.text.Charsets;

public class SecurePreferences2 extends SecurePreferences implements KeyValueStore {
    /**
     * Set once by the same decrypt, decode and intern steps as decodeStoreName, but computed
     * separately from it.
     */
    public static final String defaultName;
    /**
     * Holds 36 entries (key0 to key34 plus the final buffer). The one-argument constructor passes
     * it to the superclass.
     */
    public static final String[] baseNames;

    static {
        // Each entry reuses `encoded` for a fresh array, decrypts it in place, and only then
        // decodes it, so the decode step sees the rewritten bytes.
        byte[] encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        defaultName = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key0 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key1 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key2 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key3 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key4 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key5 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key6 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key7 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key8 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key9 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key10 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key11 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key12 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key13 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key14 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key15 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key16 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key17 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key18 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key19 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key20 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key21 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key22 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key23 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key24 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key25 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key26 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key27 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key28 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key29 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key30 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key31 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key32 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key33 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        String key34 = new String(encoded, StandardCharsets.UTF_8).intern();
        encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        // The last element is decoded directly from the buffer left by the final decrypt call,
        // without a named local.
        baseNames = new String[]{key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, key10, key11, key12, key13, key14, key15, key16, key17, key18, key19, key20, key21, key22, key23, key24, key25, key26, key27, key28, key29, key30, key31, key32, key33, key34, new String(encoded, StandardCharsets.UTF_8).intern()};
    }

    public SecurePreferences2(Context context) {
        // The store name is decrypted again on every construction rather than read from
        // defaultName.
        super(context, decodeStoreName(), baseNames);
    }

    public SecurePreferences2(Context context, String name, String[] baseNames) {
        super(context, name, baseNames);
    }

    private static String decodeStoreName() {
        // Builds a fresh array on each call, because decrypt overwrites its argument.
        byte[] encoded = "".getBytes(StandardCharsets.UTF_8);
        decrypt(encoded, new byte[0]);
        return new String(encoded, StandardCharsets.UTF_8).intern();
    }

    // Returns the Base64 digest of the key, or the key itself if hashing fails.
    public static String hashKey(String key) {
        // Any exception leads to the fallback below, including a null key failing in getBytes,
        // which then returns null.
        try {
            byte[] algorithm = "".getBytes(StandardCharsets.UTF_8);
            decrypt(algorithm, new byte[0]);
            // The algorithm name comes from decrypt. An unrecognised name throws and falls back to
            // the raw key.
            MessageDigest digest = MessageDigest.getInstance(new String(algorithm, StandardCharsets.UTF_8).intern());
            byte[] keyBytes = key.getBytes(Charsets.UTF_8);
            // NO_WRAP keeps the encoded digest on one line, so the whole result is usable as a
            // single preference key.
            return Base64.encodeToString(digest.digest(keyBytes), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }

        // When this fallback is taken, putString and getString use the raw key, and removeKey's
        // two calls hit the same entry.
        return key;
    }

    // Decodes data in place with the given key; the control flow is flattened into a state machine.
    public static void decrypt(byte[] data, byte[] key) {
        byte[] input = data;
        byte[] keyBuffer = null;
        int remaining = 0;
        int position = 0;
        int lastRemaining = 0;
        // Each pass derives a case selector from state. The default case and any case that breaks
        // out of the switch reach the reset at the end of the loop body.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int combined = IntSum.sum(shifted, mixed, 1, -1 - shifted | -1 - mixed);
            int selector = (combined ^ 0xf3f8baed) + (combined & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // (a & ~b)*2 - (a ^ b) equals a - b, so this reads the key byte at length
                        // - remaining.
                        int length = buffer.length;
                        int negated = 0 - (0 - remaining);
                        double value = keyBuffer[(length & ~negated) * 2 - (length ^ negated)];
                        // Every comparison with NaN is false, so the ternary yields 1, the test 1
                        // <= -1 fails, and flag stays 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // Saves the tail count, which the tail-byte cases use to pick the index
                        // length - lastRemaining.
                        lastRemaining = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // (position | ~3) inverts to ~position & 3, so index3 = position +
                        // (~position & 3); for position 8 this is 11.
                        int index3 = position - 1 - (position | 0xfffffffc);
                        byte keyHigh = keyBuffer[index3];
                        int keyHighMixed = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        // (~position | ~2) is ~(position & 2), so index2 is position + 2 when bit
                        // 1 of position is clear, e.g. 8 gives 10.
                        int index2 = position + 3 + (-1 - position | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        // keyByte2 is at most 255, so the mask yields 0x10000 and the product
                        // moves the byte into bits 16 to 23.
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyShifted2 | keyHighMixed) - (keyShifted2 & 0xb46b5cf6 | keyHighMixed));
                        int index1 = IntSumMinus.combine(0xf821c5cc & position, position, 1, 0xf821c5cd & position);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        // For the same reason this mask yields 256, placing keyByte1 in bits 8 to
                        // 15.
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuffer[position] & 0xff;
                        // s + u - (s & u) equals s | u, and (x & ~k) + k equals x | k, so keyWord
                        // is the OR of the weighted key bytes.
                        int keyWord = (keyShifted1 + keyUpper - (keyShifted1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataHigh = buffer[index3];
                        int dataHighMixed = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHighMixed | (~dataShifted2 | 0xaf2f3113)) - (dataShifted2 & 0xaf2f3113 | dataHighMixed));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataShifted1, dataUpper, 1, -1 - dataShifted1 | -1 - dataUpper);
                        // p - 1 - (~b | p) reduces to p | b, adding the byte at position as bits 0
                        // to 7 of dataWord.
                        int dataWord = dataPartial - 1 - (~(buffer[position] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // The NaN comparison again yields 1, and 1 >>> 31 is 0, so keyWord is
                        // shifted by zero bits.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (x ^ C) + (x & C)*2 equals x + C, so this adds a fixed constant to
                        // keyWord.
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + d - (a & d)*2 equals a ^ d, so the new word is the adjusted key word
                        // XOR dataWord.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        // Writes back in little-endian order, lowest byte at position and highest
                        // at index3, matching how dataWord was read.
                        buffer[position] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // (p ^ 4) + (p & 4)*2 equals p + 4, moving to the next word.
                        position = (position ^ 4) + (position & 4) * 2;
                        int length = buffer.length;
                        int remainder = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long current = position;
                        // This expression equals length minus the value from LengthMixer.mix.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        // The comparison's sign bit is 1 only when position < limit, so another
                        // word is handled only while one is below the limit.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Counts the bytes past the last whole word, 0 to 3; a 10-byte array gives
                        // 2.
                        remaining = buffer.length % 4;
                        long current = remaining;
                        long one = 1;
                        // below is 1 only when remaining is 0, meaning there are no tail bytes.
                        int below = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negated = 0 - lastRemaining;
                        // targetIndex comes from ByteMath5.combine and ArithmeticOps.multiplyAdd
                        // over the length and the negated tail count.
                        int targetIndex = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negated, -4, 1, length), negated * 3, 1);
                        byte current = keyBuffer[targetIndex];
                        int length1 = buffer.length;
                        int restored = 0 - negated;
                        int merged = restored | length1;
                        // The helper reduces to length - lastRemaining: merged + (length &
                        // lastRemaining) - 2*lastRemaining.
                        byte other = keyBuffer[ReverseArithmeticOps.subtractProductAdd(restored, 2, merged, length1 ^ restored ^ merged)];
                        // (o ^ c) + 2*(o & c) equals o + c, so the target key byte gains the other
                        // byte, wrapping as a byte. Because keyBuffer is the caller's key array,
                        // that array changes.
                        keyBuffer[targetIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                // The loop's only exit.
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        int negated = 0 - lastRemaining;
                        int length1 = buffer.length;
                        int inverted = ~negated;
                        byte dataByte = buffer[(length1 | negated) - (0xd8e528c6 & inverted & length1) + ((0xd8e528c6 | negated) & length1)];
                        int length2 = buffer.length;
                        // (a ^ ~b) + 2*(a | b) + 1 reduces to a + b, so this is key index length -
                        // lastRemaining.
                        byte keyByte = keyBuffer[(length2 ^ inverted) + (length2 | negated) * 2 + 1];
                        // (k - d) + 2*(~k & d) equals k ^ d. The tail byte at length -
                        // lastRemaining becomes key XOR data; with length 10 and lastRemaining 2,
                        // that is index 8.
                        buffer[(length | negated) * 2 - (length ^ negated)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~x + 2x equals x - 1, counting down the tail bytes still to handle.
                        remaining = ~lastRemaining + lastRemaining * 2;
                        long current = lastRemaining;
                        long two = 2;
                        // below is 1 when lastRemaining was under 2, that is, when the byte just
                        // written was the last tail byte.
                        int below = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // data.length % 4 is never negative, so the double negation leaves it
                        // unchanged.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // This difference is length - remainder, so flag drops to 0 when data
                        // holds no whole word; a length of 3 gives 3 - 3 = 0.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // Both arrays are aliased, not copied, so writes land in the caller's data
                        // and key. The key must be at least as long as the data, since every data
                        // index also indexes the key.
                        keyBuffer = key;
                        buffer = input;
                        position = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Selectors with no case, and the word case once no further word fits, continue from
            // this fixed state.
            state = 1621215041;
        }
    }

    @Override
    public void clearAll() {
        super.clearAll();
    }

    @Override
    public boolean containsKey(String key) {
        // True when either the digest-keyed or the raw-key entry holds a non-null string, since
        // this goes through getString's fallback.
        return this.getString(key) != null;
    }

    // Prefers the entry stored under the hashed key, falling back to the plain key.
    @Override
    public String getString(String key) {
        // The digest, including its decrypt call, is recomputed on every lookup.
        String hashed = hashKey(key);
        // Checking contains first lets a digest-keyed entry win even when a raw-key entry with the
        // same name also exists.
        if (prefs.contains(hashed)) {
            return prefs.getString(hashed, null);
        }
        return prefs.getString(key, null);
    }

    @Override
    public void putString(String key, String value) {
        // Writes only under the digest key. An older raw-key entry stays in place but is shadowed
        // by getString.
        super.putString(hashKey(key), value);
    }

    @Override
    public void removeKey(String key) {
        // Removes both forms so that an older raw-key value cannot reappear through getString's
        // fallback.
        super.removeKey(hashKey(key));
        super.removeKey(key);
    }
}
