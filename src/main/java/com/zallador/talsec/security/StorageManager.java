/*
 * Reads, writes and removes one string in a SecurePreferences2 store opened on the given Context.
 * Each call works under a key built at run time: decodeBytes runs on its own byte array with a
 * fresh key array, and the UTF-8 result is interned. PREF_KEY is built the same way once, at class
 * load. decodeBytes is a state-driven loop that rewrites data in place. Each whole 4-byte block
 * becomes the data word XORed with a word made from the key bytes plus a constant, and the last 1
 * to 3 bytes are XORed with the key bytes at the same indices.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class StorageManager {
    public static final String PREF_KEY;
    /**
     * Every read, write and clear goes through this store, each with a key built at the time of
     * the call.
     */
    public final SecurePreferences2 store;

    static {
        // PREF_KEY is built once here; read, write and clear do not refer to it and build their
        // own key on each call.
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        PREF_KEY = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public StorageManager(Context context) {
        this.store = new SecurePreferences2(context);
    }

    // Transforms the first array in place using the second one as key; the key array is modified as well.
    public static void decodeBytes(byte[] data, byte[] key) {
        // source and later buffer refer to the same array as data, so all writes land in the
        // caller's array.
        byte[] source = data;
        byte[] keyBuffer = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // On each pass, state is mixed with fixed constants into a switch label. Each case sets
        // state to choose the next step, cases that break fall to a fixed state, and the case with
        // a bare return ends the method.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shiftedState, highBits, 1, -1 - shiftedState | -1 - highBits);
            int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = buffer.length;
                        int tail = 0 - (0 - remainder);
                        // Comparisons with NaN are always false, so flag stays 1 and state is
                        // always set to 1565752577; the step amounts to copying remainder into
                        // tailIndex.
                        double probe = (byte) keyBuffer[(length & ~tail) * 2 - (length ^ tail)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // Block step. For an offset that is a multiple of 4, byte3Index is
                        // offset+3 and byte2Index is offset+2; for example, offset 4 gives 7 and
                        // 6. byte1Index comes from IntSumMinus.combine.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBuffer[byte3Index];
                        // These multiply forms equal x << 24 for any int, and b << 16 or b << 8
                        // for a byte 0..255, which places each key byte at its word position
                        // before merging. The data bytes are read the same way at the same
                        // indices, so key must be at least as long as data.
                        int keyHighPart = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int byte2Index = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuffer[byte2Index] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((0xb46b5cf6 | ~keyShifted2 | keyHighPart) - (keyShifted2 & 0xb46b5cf6 | keyHighPart));
                        int byte1Index = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBuffer[byte1Index] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        int keyWord = (keyShifted1 + keyPartial - (keyShifted1 & keyPartial) & ~keyByte0) + keyByte0;
                        byte dataHigh = (byte) buffer[byte3Index];
                        int dataHighPart = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[byte2Index] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = ~((dataHighPart | (~dataShifted2 | 0xaf2f3113)) - (dataShifted2 & 0xaf2f3113 | dataHighPart));
                        int dataByte1 = buffer[byte1Index] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial2 = IntSum.sum(dataShifted1, dataPartial, 1, -1 - dataShifted1 | -1 - dataPartial);
                        int dataWord = dataPartial2 - 1 - (~(buffer[offset] & 0xff) | dataPartial2);
                        double keyWordValue = keyWord;
                        // No value compares less than or equal to NaN, so the shift count is 0 and
                        // keyWord is unchanged.
                        int keyWordShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // (k ^ C) + 2*(k & C) equals k + C, and a + b - 2*(a & b) equals a ^ b. So
                        // result is the data word XORed with keyWord plus 0xe715d017, wrapping on
                        // overflow.
                        int keyWordMixed = (keyWordShifted ^ 0xe715d017) + (keyWordShifted & 0xe715d017) * 2;
                        int result = keyWordMixed + dataWord - (keyWordMixed & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[byte1Index] = (byte) (result >>> 8);
                        buffer[byte2Index] = (byte) (result >>> 16);
                        buffer[byte3Index] = (byte) (result >>> 24);
                        // (a ^ 4) + 2*(a & 4) equals a + 4 for any offset, so this moves to the
                        // next block.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long position = offset;
                        // (a & ~b)*2 - (a ^ b) equals a - b, so limit is length minus the value
                        // from LengthMixer.mix. Blocks repeat while offset is below limit;
                        // otherwise the break leads to the fixed state at the end of the loop.
                        long limit = (length & ~negTail) * 2 - (length ^ negTail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Tail setup: remainder is the count of 0 to 3 bytes after the whole
                        // blocks. Zero selects the same state that the tail step picks after its
                        // last byte.
                        remainder = buffer.length % 4;
                        long remainderValue = remainder;
                        long threshold = 1;
                        int isBelow = (remainderValue < threshold ? -1 : remainderValue == threshold ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? 986083301 : 1621215041;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        // Both indices come from helper calls. Because (a ^ b) + 2*(a & b) equals
                        // a + b, the key byte at index becomes the byte-truncated sum of the two
                        // key bytes; for example, 0x70 and 0x20 give 0x90, stored as -112.
                        int index = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBuffer[index];
                        int bufferLength = buffer.length;
                        int tailCount = 0 - negTail;
                        int combinedLength = tailCount | bufferLength;
                        byte other = keyBuffer[ReverseArithmeticOps.subtractProductAdd(tailCount, 2, combinedLength, bufferLength ^ tailCount ^ combinedLength)];
                        keyBuffer[index] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        // Tail step. Every index here works out to length - tailIndex, and (k - d)
                        // + 2*(~k & d) equals k ^ d, so the data byte becomes key XOR data; for
                        // example, key 0x0F and data 0x33 give 0x3C.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int bufferLength = buffer.length;
                        int inverted = ~negTail;
                        byte dataByte = buffer[(bufferLength | negTail) - (0xd8e528c6 & inverted & bufferLength) + ((0xd8e528c6 | negTail) & bufferLength)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBuffer[(keyLength ^ inverted) + (keyLength | negTail) * 2 + 1];
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // remainder becomes tailIndex - 1, so the next pass rewrites the next
                        // index up. tailIndex below 2 means this was the last tail byte, and it
                        // selects the same state that a zero remainder selects.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int isBelow = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = isBelow != 0 ? 986083301 : 1621215041;
                        if (isBelow != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // Setup step. (length & ~tail) - (~length & tail) equals length - length %
                        // 4, and a value of 0 or less means there is no whole block to process;
                        // for example, length 3 skips the block step. The buffers are first
                        // assigned here.
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBuffer = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that break, including the default, land on this fixed state.
            state = 1621215041;
        }
    }

    /**
     * Returns whatever the store's getString gives for the key built at run time.
     */
    public String read() {
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        return store.getString(new String(bytes, StandardCharsets.UTF_8).intern());
    }

    /**
     * The entry is removed through the store under a key built the same way as in read.
     */
    public void clear() {
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        store.removeKey(new String(bytes, StandardCharsets.UTF_8).intern());
    }

    /**
     * value is passed on unchanged to putString under a key built at run time.
     */
    public void write(String value) {
        byte[] bytes = {};
        decodeBytes(bytes, new byte[]{});
        store.putString(new String(bytes, StandardCharsets.UTF_8).intern(), value);
    }
}
