/*
 * Builds each preference name at run time by running a byte array through decode, which rewrites
 * the array in place using a key, and then reading the result as UTF-8. The static block fills
 * prefix, suffix and the 37-entry baseNames array once, at class load. The constructor passes
 * baseNames and a store name built the same way to SecurePreferences. getValue, clear and setValue
 * rebuild their key on every call and pass it to the inherited containsKey, getString, removeKey
 * and putString.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class PrefsStore extends SecurePreferences {
    public static final String prefix;
    public static final String suffix;
    public static final String[] baseNames;
    static {
        // Each name gets its own new buffer and key array because decode overwrites both in place;
        // running decode again on an array it has already rewritten would transform its bytes a
        // second time.
        byte[] buf0 = {};
        decode(buf0, new byte[]{});
        // intern returns the pooled String instance, so equal names built here and elsewhere share
        // one object.
        prefix = new String(buf0, StandardCharsets.UTF_8).intern();

        byte[] buf1 = {};
        decode(buf1, new byte[]{});
        suffix = new String(buf1, StandardCharsets.UTF_8).intern();

        byte[] buf2 = {};
        decode(buf2, new byte[]{});
        String key2 = new String(buf2, StandardCharsets.UTF_8).intern();

        byte[] buf3 = {};
        decode(buf3, new byte[]{});
        String key3 = new String(buf3, StandardCharsets.UTF_8).intern();

        byte[] buf4 = {};
        decode(buf4, new byte[]{});
        String key4 = new String(buf4, StandardCharsets.UTF_8).intern();

        byte[] buf5 = {};
        decode(buf5, new byte[]{});
        String key5 = new String(buf5, StandardCharsets.UTF_8).intern();

        byte[] buf6 = {};
        decode(buf6, new byte[]{});
        String key6 = new String(buf6, StandardCharsets.UTF_8).intern();

        byte[] buf7 = {};
        decode(buf7, new byte[]{});
        String key7 = new String(buf7, StandardCharsets.UTF_8).intern();

        byte[] buf8 = {};
        decode(buf8, new byte[]{});
        String key8 = new String(buf8, StandardCharsets.UTF_8).intern();

        byte[] buf9 = {};
        decode(buf9, new byte[]{});
        String key9 = new String(buf9, StandardCharsets.UTF_8).intern();

        byte[] buf10 = {};
        decode(buf10, new byte[]{});
        String key10 = new String(buf10, StandardCharsets.UTF_8).intern();

        byte[] buf11 = {};
        decode(buf11, new byte[]{});
        String key11 = new String(buf11, StandardCharsets.UTF_8).intern();

        byte[] buf12 = {};
        decode(buf12, new byte[]{});
        String key12 = new String(buf12, StandardCharsets.UTF_8).intern();

        byte[] buf13 = {};
        decode(buf13, new byte[]{});
        String key13 = new String(buf13, StandardCharsets.UTF_8).intern();

        byte[] buf14 = {};
        decode(buf14, new byte[]{});
        String key14 = new String(buf14, StandardCharsets.UTF_8).intern();

        byte[] buf15 = {};
        decode(buf15, new byte[]{});
        String key15 = new String(buf15, StandardCharsets.UTF_8).intern();

        byte[] buf16 = {};
        decode(buf16, new byte[]{});
        String key16 = new String(buf16, StandardCharsets.UTF_8).intern();

        byte[] buf17 = {};
        decode(buf17, new byte[]{});
        String key17 = new String(buf17, StandardCharsets.UTF_8).intern();

        byte[] buf18 = {};
        decode(buf18, new byte[]{});
        String key18 = new String(buf18, StandardCharsets.UTF_8).intern();

        byte[] buf19 = {};
        decode(buf19, new byte[]{});
        String key19 = new String(buf19, StandardCharsets.UTF_8).intern();

        byte[] buf20 = {};
        decode(buf20, new byte[]{});
        String key20 = new String(buf20, StandardCharsets.UTF_8).intern();

        byte[] buf21 = {};
        decode(buf21, new byte[]{});
        String key21 = new String(buf21, StandardCharsets.UTF_8).intern();

        byte[] buf22 = {};
        decode(buf22, new byte[]{});
        String key22 = new String(buf22, StandardCharsets.UTF_8).intern();

        byte[] buf23 = {};
        decode(buf23, new byte[]{});
        String key23 = new String(buf23, StandardCharsets.UTF_8).intern();

        byte[] buf24 = {};
        decode(buf24, new byte[]{});
        String key24 = new String(buf24, StandardCharsets.UTF_8).intern();

        byte[] buf25 = {};
        decode(buf25, new byte[]{});
        String key25 = new String(buf25, StandardCharsets.UTF_8).intern();

        byte[] buf26 = {};
        decode(buf26, new byte[]{});
        String key26 = new String(buf26, StandardCharsets.UTF_8).intern();

        byte[] buf27 = {};
        decode(buf27, new byte[]{});
        String key27 = new String(buf27, StandardCharsets.UTF_8).intern();

        byte[] buf28 = {};
        decode(buf28, new byte[]{});
        String key28 = new String(buf28, StandardCharsets.UTF_8).intern();

        byte[] buf29 = {};
        decode(buf29, new byte[]{});
        String key29 = new String(buf29, StandardCharsets.UTF_8).intern();

        byte[] buf30 = {};
        decode(buf30, new byte[]{});
        String key30 = new String(buf30, StandardCharsets.UTF_8).intern();

        byte[] buf31 = {};
        decode(buf31, new byte[]{});
        String key31 = new String(buf31, StandardCharsets.UTF_8).intern();

        byte[] buf32 = {};
        decode(buf32, new byte[]{});
        String key32 = new String(buf32, StandardCharsets.UTF_8).intern();

        byte[] buf33 = {};
        decode(buf33, new byte[]{});
        String key33 = new String(buf33, StandardCharsets.UTF_8).intern();

        byte[] buf34 = {};
        decode(buf34, new byte[]{});
        String key34 = new String(buf34, StandardCharsets.UTF_8).intern();

        byte[] buf35 = {};
        decode(buf35, new byte[]{});
        String key35 = new String(buf35, StandardCharsets.UTF_8).intern();

        byte[] buf36 = {};
        decode(buf36, new byte[]{});
        String key36 = new String(buf36, StandardCharsets.UTF_8).intern();

        byte[] buf37 = {};
        decode(buf37, new byte[]{});
        String key37 = new String(buf37, StandardCharsets.UTF_8).intern();

        byte[] buf38 = {};
        decode(buf38, new byte[]{});
        String key38 = new String(buf38, StandardCharsets.UTF_8).intern();

        // key2 through key38 make 37 entries, kept in this order; prefix and suffix are not part
        // of the array.
        baseNames = new String[] { key2, key3, key4, key5, key6, key7, key8, key9, key10, key11, key12,
                key13, key14, key15, key16, key17, key18, key19, key20, key21, key22, key23, key24, key25, key26,
                key27, key28, key29, key30, key31, key32, key33, key34, key35, key36, key37, key38 };
    }

    public PrefsStore(Context context) {
        // storeName can run before the superclass constructor because it is static and uses only
        // decode.
        super(context, storeName(), baseNames);
    }

    /**
     * Builds the store name the same way as the static fields, with new arrays on each call.
     */
    private static String storeName() {
        byte[] buf = {};
        decode(buf, new byte[]{});
        return new String(buf, StandardCharsets.UTF_8).intern();
    }

    /**
     * Returns the stored value, or null if no value is stored.
     *
     * @return stored value or null
     */
    public String getValue() {

        // The presence check and the read use two separately decoded keys, key0 and key1; when
        // key0 is absent the method returns null without calling getString.
        String key0;
        byte[] buf0 = {};
        decode(buf0, new byte[]{});
        key0 = new String(buf0, StandardCharsets.UTF_8).intern();


        if (containsKey(key0)) {
            String key1;
            byte[] buf1 = {};
            decode(buf1, new byte[]{});
            key1 = new String(buf1, StandardCharsets.UTF_8).intern();

            return getString(key1);
        }

        return null;
    }

    /**
     * Removes the stored value.
     */
    public void clear() {
        // The key is rebuilt here rather than shared with getValue or setValue, so each method
        // decodes its own array.
        byte[] buf2 = {};
        decode(buf2, new byte[]{});
        String key0 = new String(buf2, StandardCharsets.UTF_8).intern();

        removeKey(key0);
    }

    /**
     * Stores the given value.
     *
     * @param value value to store
     */
    public void setValue(String value) {
        // The value goes straight to putString under the decoded key; no check is made on value
        // here.
        byte[] buf3 = {};
        decode(buf3, new byte[]{});
        String key0 = new String(buf3, StandardCharsets.UTF_8).intern();

        putString(key0, value);
    }

    /**
     * Decodes the data array in place with the given key.
     */
    private static void decode(byte[] data, byte[] key) {
        // Transforms data in place with key, driven by a state machine: each loop pass derives a
        // case selector from state, and each case does one step and sets state for the next pass.
        // Whole 4-byte groups are combined as little-endian words, and the length % 4 trailing
        // bytes are combined one at a time, so key must be at least as long as data because it is
        // read at the same positions.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        // Starting state; it and every state constant below are tied to the case labels through
        // the selector arithmetic, so changing a constant without recomputing its selector picks a
        // different case.
        int state = 1180709023;
        byte[] bytes = null;
        while (true) {
            // For either value of bit 24 this works out to state << 24: with the bit set the first
            // term is 0x1000000 * state and the second is 0, and with it clear only the second
            // term remains, again 0x1000000 * state.
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, masked, 1, -1 - shifted | -1 - masked);
            // (x ^ C) + (x & C) * 2 equals x + C, so scrambled is mixed plus a fixed constant.
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            // A selector that matches no label falls to default, which leads to state 1621215041
            // below.
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // Reads the key byte at length - tail (the (a & ~b) * 2 - (a ^ b) form
                        // equals a - b) and records tail as tailIndex for the byte step.
                        int length = bytes.length;
                        int index = 0 - (0 - tail);
                        double value = keyBytes[(length & ~index) * 2 - (length ^ index)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // offset only takes multiples of 4, and for those offset - 1 - (offset |
                        // ~3) is offset + 3, while thirdIndex below is offset + 2; highIndex
                        // supplies the top byte of each word.
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = keyBytes[highIndex];
                        // Same identity as in the selector: this is keyHigh << 24.
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int thirdIndex = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        // keyThird is at most 0xff, so bit 16 is clear and ~keyThird & 0x10000 is
                        // 0x10000, making this keyThird << 16; the same reasoning gives << 8 for
                        // the second byte.
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyThirdShifted | keyHighShifted)
                                - (keyThirdShifted & 0xb46b5cf6 | keyHighShifted));
                        int secondIndex = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = (keySecondShifted + keyUpper - (keySecondShifted & keyUpper) & ~keyLow) + keyLow;
                        byte dataHigh = bytes[highIndex];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = bytes[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataHighShifted | (~dataThirdShifted | 0xaf2f3113))
                                - (dataThirdShifted & 0xaf2f3113 | dataHighShifted));
                        int dataSecond = bytes[secondIndex] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataUpperMid = IntSum.sum(dataSecondShifted, dataUpper, 1,
                                -1 - dataSecondShifted | -1 - dataUpper);
                        int dataWord = dataUpperMid - 1 - (~(bytes[offset] & 0xff) | dataUpperMid);
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, and 1 >>>
                        // 31 is 0, so shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // By the x + C identity, offsetKey is keyWord plus a fixed constant.
                        int offsetKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2(a & b) is a ^ b, so word = (keyWord + constant) ^ dataWord;
                        // for example, if keyWord + constant were 1 and dataWord 3, word would be
                        // 2.
                        int word = offsetKey + dataWord - (offsetKey & dataWord) * 2;
                        // The result is written back little-endian over the same four bytes, so
                        // the caller's data array holds the result.
                        bytes[offset] = (byte) word;
                        bytes[secondIndex] = (byte) (word >>> 8);
                        bytes[thirdIndex] = (byte) (word >>> 16);
                        bytes[highIndex] = (byte) (word >>> 24);
                        // (x ^ 4) + (x & 4) * 2 is x + 4, which moves to the next group.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = bytes.length;
                        int lengthTerm = LengthMixer.mix(bytes.length, 4, 0, 0);
                        long current = offset;
                        long limit = (length & ~lengthTerm) * 2 - (length ^ lengthTerm);
                        // Repeats the word step while offset is below limit; otherwise break
                        // leaves the switch, and state becomes 1621215041.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Counts the trailing bytes not covered by whole words, 0 to 3; for
                        // example, 7 bytes give tail 3, and a tail of 0 takes the 986083301 path.
                        tail = bytes.length % 4;
                        long remaining = tail;
                        long one = 1;
                        int below = (remaining < one ? -1 : remaining == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = bytes.length;
                        int negIndex = 0 - tailIndex;
                        int target = ByteMath5.combine(0,
                                length & 2 | ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte current = keyBytes[target];
                        int otherLength = bytes.length;
                        int index = 0 - negIndex;
                        int combined = index | otherLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(index, 2, combined, otherLength ^ index ^ combined)];
                        // (a ^ b) + 2(a & b) is a + b in byte arithmetic, so this step rewrites a
                        // key byte as the sum of two key bytes and changes the caller's key array;
                        // the helper calls choose the two indices.
                        keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    // The only exit from the while loop.
                    return;
                case 975213712:
                    {
                        int length = bytes.length;
                        int negIndex = 0 - tailIndex;
                        int dataLength = bytes.length;
                        int inverted = ~negIndex;
                        // This index and the key index below both reduce to length - tailIndex, so
                        // the data byte and the key byte at the same position are combined.
                        byte dataByte = bytes[(dataLength | negIndex) - (0xd8e528c6 & inverted & dataLength)
                                + ((0xd8e528c6 | negIndex) & dataLength)];
                        int keyLength = bytes.length;
                        byte keyByte = keyBytes[(keyLength ^ inverted) + (keyLength | negIndex) * 2 + 1];
                        // (k - d) + 2(~k & d) equals k ^ d, so the byte becomes key ^ data; for
                        // example, 0x5A and 0x0F give 0x55.
                        bytes[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t is t - 1, counting the tail down; once tailIndex is below 2, the
                        // byte just written was at length - 1, and state becomes 986083301.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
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
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // (a & ~b) - (~a & b) is a - b, so this tests whether length minus length
                        // % 4 is at most 0, meaning data has fewer than 4 bytes; such input skips
                        // the word step and goes to the state the word loop ends in.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // bytes aliases data rather than copying it, so every write lands in the
                        // caller's array.
                        keyBytes = key;
                        bytes = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
