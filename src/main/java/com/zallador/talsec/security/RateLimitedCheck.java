/*
 * Logs a rate-limited event and ends each run by dispatching CheckState(false, true, true),
 * whatever the count. run calls checkAndRefresh, which reads a stored timestamp and a count from
 * the SecureCounter it was given. If more than a day has passed, it signals the counter first.
 * While the count is below MAX_COUNT, it increments it and logs an event built from two decoded
 * strings. decryptBytes turns encoded byte arrays into those strings and into TAG in place; the
 * static initializer uses it before any instance exists.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class RateLimitedCheck extends SecretDecoderBase {
    static {
        byte[] encoded = {};
        byte[] key = {};
        decryptBytes(encoded, key);
        TAG = new String(encoded, StandardCharsets.UTF_8).intern();
    }

    /**
     * Supplied by the caller; source of the timestamp and count read in checkAndRefresh, updated
     * through markSecondEvent and incrementTally.
     */
    public final SecureCounter counter;

    /**
     * Logging stops once the count reaches this value: a count of 9 still logs and increments, a
     * count of 10 does not.
     */
    public static final int MAX_COUNT = 10;
    /**
     * Equals 86,400,000 ms. The test below is strict, so exactly one day elapsed does not call
     * markSecondEvent.
     */
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    public static final String TAG;

    public RateLimitedCheck(EventBus eventBus, ThreatListener listener, SecureCounter counter) {
        super(eventBus, listener);
        this.counter = counter;
    }

    @Override
    public void run(Context ctx) {
        checkAndRefresh();
    }

    public void checkAndRefresh() {
        final long now = System.currentTimeMillis();

        final Long storedTime = this.counter.getLongValue();

        // A null timestamp skips this test. A stored time 86,400,001 ms before now calls
        // markSecondEvent, and the count check below reads the counter after that call.
        if (storedTime != null && now - storedTime > DAY_MILLIS) {
            this.counter.markSecondEvent();
        }

        // incrementTally runs before the strings are decoded and logged, so the count has already
        // moved if decoding or logging throws.
        if (this.counter.getCountValue() < MAX_COUNT) {
            this.counter.incrementTally();
            byte[] firstEncoded = {};
            byte[] firstKey = {};
            decryptBytes(firstEncoded, firstKey);
            String first = new String(firstEncoded, StandardCharsets.UTF_8).intern();
            byte[] secondEncoded = {};
            byte[] secondKey = {};
            decryptBytes(secondEncoded, secondKey);
            logEvent(first, new String(secondEncoded, StandardCharsets.UTF_8).intern());
        }
        // Reached whether or not an event was logged.
        super.dispatch(new CheckState(false, true, true));
    }

    // Decodes data in place with the given key.
    private static void decryptBytes(byte[] data, byte[] key) {
        // Runs as a loop over a switch: each pass maps state to a case label, the chosen case sets
        // state for the next pass, and the method returns only from case 1870596681.
        byte[] input = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int tail = 0;
        int remaining = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int mixed = ~((~low | 0xbeb383ec | high) - (low & 0xbeb383ec | high));
            int step = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~step + (step | 1) * 2) {
                case -1922532006:
                    {
                        // Reads a key byte at an index computed by ByteMath5.combine, then copies
                        // tail into remaining for the leftover-byte steps.
                        int length = target.length;
                        int negTail = 0 - tail;
                        double value = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        remaining = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        // The expression 0 - (0 - x) is x, and (a & ~b) - (~a & b) = a - b, so the
                        // test is on length - length % 4. Zero, as for a 2-byte array, skips the
                        // word case; key and data are bound to the working variables and offset
                        // starts at 0.
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        int hasWords;
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Both indices reduce to length - remaining, so the byte is combined with
                        // itself: (o ^ ~o) + 2o + 1 = 2o, which turns 0x21 into 0x42. This writes
                        // into the caller's key array.
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        int index = (length | negRemaining) * 2 - (length ^ negRemaining);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        byte other = keyBytes[(negRemaining | length1) - (0x45569591 & ~negRemaining & length1) + ((negRemaining | 0x45569591) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // idx1 and idx2 reduce to offset + 1 and offset + 2 for even offsets, and
                        // idx3 to offset + 3 for multiples of 4. Key and data words are read
                        // little-endian from the same positions and combined by StateMixer.mix.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int idx2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntSum.sum(keyShifted2, keyHigh, 1, -1 - keyShifted2 | -1 - keyHigh);
                        int idx1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPart = keyShifted1 - 1 - (~keyUpper | keyShifted1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPart | 0xd2faa664)) - (keyPart & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) target[idx3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[idx2] & 0xff;
                        int dataByte1 = target[idx1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double value = keyWord;
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataUpper = (dataPart ^ ~dataShifted2) + (dataPart | dataShifted2) * 2 + 1;
                        int dataLower = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                        int dataWord = (dataLower | dataShifted1) - (0x8249843b & ~dataShifted1 & dataLower) + ((dataShifted1 | 0x8249843b) & dataLower);
                        int result = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // Written back little-endian over the same four bytes; offset then
                        // advances by 4.
                        target[offset] = (byte) result;
                        target[idx1] = (byte) (result >>> 8);
                        target[idx2] = (byte) (result >>> 16);
                        target[idx3] = (byte) (result >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRest = 0 - target.length % 4;
                        long position = offset;
                        // limit is length - length % 4, because (a | b) * 2 - (a ^ b) = a + b with
                        // b negative; for 10 bytes it is 8, so the words at 0 and 4 are handled.
                        // After the last word, state takes the same value as the no-words path.
                        long limit = (length | negRest) * 2 - (length ^ negRest);
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // tail counts the bytes past the last whole word; zero leads to one next
                        // state and a positive count to another.
                        tail = target.length % 4;
                        long position = tail;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        // Read and write indices both reduce to length - remaining. ~o + 2(o | 1)
                        // gives o - 1 for odd o and o + 1 for even o, which the trailing ^ 1
                        // undoes, so the byte is XORed with the key byte at the same index.
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        int back = 0 - negRemaining;
                        int bits = back | length;
                        int length1 = target.length;
                        byte current = target[(back ^ length1) - (~length1 & back) * 2];
                        int length2 = target.length;
                        byte other = keyBytes[(negRemaining | length2) * 2 - (length2 ^ negRemaining)];
                        target[bits - back * 2 + (length ^ back ^ bits)] = (byte) ((byte) ~other
                                + (byte) ((byte) 2 * (byte) (other | 1)) ^ current ^ 1);
                        // tail becomes remaining - 1. When remaining was below 2, the next state
                        // matches the zero-tail one.
                        tail = ~remaining + remaining * 2;
                        long position = remaining;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // Shared next state for cases that break and for labels with no case.
            state = 935800592;
        }
    }
}
