/*
 * Keeps counters, timestamps and event markers as strings in a KeyValueStore, under keys and
 * values produced by decodeString. A single shared instance is created lazily by getInstance. Each
 * increment method first stores the current time, then reads the existing count (absent counts as
 * 0), adds one and writes the new value as decimal text. decode is a state machine: an int state
 * is mixed on each pass into a case selector, and each case edits the arrays or local cursors and
 * sets the next state until the returning case is reached.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public class SecureCounter {
    public final KeyValueStore store;
    /**
     * Built once during class initialisation by decodeString; interning lets equal strings share
     * one instance.
     */
    public static final String keyOne = decodeString(new byte[]{}, new byte[]{}).intern();
    public static final String keyThree = decodeString(new byte[]{}, new byte[]{}).intern();
    public static final String keyTwo = decodeString(new byte[]{}, new byte[]{}).intern();
    public static final String keyFour = decodeString(new byte[]{}, new byte[]{}).intern();
    /**
     * Volatile so the double-checked test in getInstance sees a fully built object from other
     * threads.
     */
    public static volatile SecureCounter instance;

    public SecureCounter(KeyValueStore ks) {
        this.store = ks;
    }

    /**
     * With an empty second array decode returns at once, so the first array's bytes are converted
     * to text unchanged; otherwise they are transformed in place first.
     */
    private static String decodeString(byte[] aKodeByteArray, byte[] aDekodeByteArray) {
        decode(aKodeByteArray, aDekodeByteArray);
        return new String(aKodeByteArray, StandardCharsets.UTF_8);
    }

    /**
     * Only the call that builds the instance uses ks; later calls return the stored instance
     * whatever store they pass. The second null check inside the lock stops two racing threads
     * from each building one.
     */
    public static SecureCounter getInstance(KeyValueStore ks) {
        if (instance == null) {
            synchronized (SecureCounter.class) {
                if (instance == null) {
                    instance = new SecureCounter(ks);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when no value is stored; a stored value that is not a decimal long makes
     * Long.parseLong throw NumberFormatException.
     */
    public Long getLongValue() {
        String lngValStr = this.store.getString(decodeString(new byte[]{}, new byte[]{}).intern());
        if (lngValStr != null) {
            return Long.parseLong(lngValStr);
        }
        return null;
    }

    /**
     * Falls back to 0 instead of null, so a missing entry and a stored "0" look the same to
     * callers.
     */
    public int getIntValue() {
        String lngValStr = this.store.getString(decodeString(new byte[]{}, new byte[]{}).intern());
        if (lngValStr != null) {
            return Integer.parseInt(lngValStr);
        }
        return 0;
    }

    public int getCountValue() {
        String cntStr = this.store.getString(decodeString(new byte[]{}, new byte[]{}).intern());
        if (cntStr != null) {
            return Integer.parseInt(cntStr);
        }
        return 0;
    }

    /**
     * The timestamp is written before the count is read and rewritten; for a stored "4" this
     * writes "5" and returns 5, and with nothing stored it writes "1".
     */
    public int incrementCount() {
        this.recordCountTime();
        int newValue = this.getIntValue() + 1;
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(), String.valueOf(newValue));
        return newValue;
    }

    /**
     * Same steps as incrementCount, but the time comes from recordTallyTime and the old value from
     * getCountValue.
     */
    public int incrementTally() {
        this.recordTallyTime();
        int newValue = this.getCountValue() + 1;
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(), String.valueOf(newValue));
        return newValue;
    }

    public void markFirstEvent() {
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(),
                decodeString(new byte[]{-65}, new byte[]{}).intern());
    }

    public void markSecondEvent() {
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(),
                decodeString(new byte[]{-32}, new byte[]{}).intern());
    }

    /**
     * Milliseconds since the epoch, stored as decimal text and also returned to the caller.
     */
    public long recordCountTime() {
        long currTime = System.currentTimeMillis();
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(), String.valueOf(currTime));
        return currTime;
    }

    public long recordTallyTime() {
        long currTime = System.currentTimeMillis();
        this.store.putString(decodeString(new byte[]{}, new byte[]{}).intern(), String.valueOf(currTime));
        return currTime;
    }

    /**
     * Reads and parses exactly like getLongValue, including null for a missing entry.
     */
    public Long getLongValueCopy() {
        String lngValStr = this.store.getString(decodeString(new byte[]{}, new byte[]{}).intern());
        if (lngValStr != null) {
            return Long.parseLong(lngValStr);
        }
        return null;
    }

    // Transforms the first array in place, using the second array as key material.
    public static void decode(byte[] aKodeByteArray, byte[] aDekodeByteArray) {
        // An empty key leaves the first array untouched.
        if (aDekodeByteArray.length == 0) return;
        byte[] source = aKodeByteArray;
        byte[] key = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // Starting state; the mixing below turns each state into the selector compared against the
        // case labels.
        int state = 1180709023;
        byte[] data = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, high, 1, -1 - shifted | -1 - high);
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = data.length;
                        int index = 0 - (0 - remainder);
                        // The index works out to data.length - remainder. Any comparison with NaN
                        // is false, so the ternary yields 1, flag stays 1 and the next state is
                        // 1565752577.
                        double keyValue = (byte) key[(length & ~index) * 2 - (length ^ index)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // The trailing-byte cursor takes the value remainder now holds.
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // For offset a multiple of 4 this is offset + 3; the next index evaluates
                        // to offset + 2.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) key[byte3Index];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int byte2Index = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = key[byte2Index] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyHigh) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int byte1Index = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = key[byte1Index] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = key[offset] & 0xff;
                        // Equals keyLow | keyUpper | keyByte0, the key bytes at these positions
                        // joined into one word.
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) data[byte3Index];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = data[byte2Index] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
                        int dataByte1 = data[byte1Index] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(data[offset] & 0xff) | dataPartial);
                        double wordValue = keyWord;
                        // The NaN comparison yields 1, whose >>> 31 is 0, so shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((wordValue < Double.NaN ? -1 : wordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Equals shiftedKey + 0xe715d017 in 32-bit arithmetic.
                        int salted = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // Equals salted ^ dataWord; it is written back with the byte at offset
                        // taking the lowest 8 bits.
                        int result = salted + dataWord - (salted & dataWord) * 2;
                        data[offset] = (byte) result;
                        data[byte1Index] = (byte) (result >>> 8);
                        data[byte2Index] = (byte) (result >>> 16);
                        data[byte3Index] = (byte) (result >>> 24);
                        // Same as offset + 4 when offset is a multiple of 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = data.length;
                        int tail = LengthMixer.mix(data.length, 4, 0, 0);
                        long current = offset;
                        // Works out to length - tail; while offset is below it the word step runs
                        // again.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Bytes left over past the last full word; less is set when there are
                        // none.
                        remainder = data.length % 4;
                        long current = remainder;
                        long one = 1;
                        int less = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = data.length;
                        int negTail = 0 - tailIndex;
                        int target = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = key[target];
                        int dataLength = data.length;
                        int tail = 0 - negTail;
                        int combined = tail | dataLength;
                        byte other = key[ReverseArithmeticOps.subtractProductAdd(tail, 2, combined, dataLength ^ tail ^ combined)];
                        // Stores the byte sum other + current, wrapped to 8 bits.
                        key[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = data.length;
                        int negTail = 0 - tailIndex;
                        int sourceLength = data.length;
                        int notNegTail = ~negTail;
                        byte dataByte = data[(sourceLength | negTail) - (0xd8e528c6 & notNegTail & sourceLength) + ((0xd8e528c6 | negTail) & sourceLength)];
                        int keyLength = data.length;
                        // This index works out to data.length - tailIndex, so key must be at least
                        // as long as data.
                        byte keyByte = key[(keyLength ^ notNegTail) + (keyLength | negTail) * 2 + 1];
                        // The byte at data.length - tailIndex becomes keyByte ^ dataByte; with
                        // length 7 and tailIndex 3, data[4] is rewritten and remainder becomes 2.
                        data[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // Equals tailIndex - 1.
                        remainder = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
                        // less is set once tailIndex is below 2.
                        int less = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = aKodeByteArray.length;
                        // This is length % 4, so the check below is length - length % 4 <= 0, true
                        // for arrays shorter than 4 bytes, which then skip the word step.
                        int tail = 0 - (0 - aKodeByteArray.length % 4);
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // Later cases read and write through key and data, so the caller's first
                        // array is changed in place.
                        key = aDekodeByteArray;
                        data = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Reached by any selector no case matches and by a word step that stops looping; both
            // reset the state.
            state = 1621215041;
        }
    }
}
