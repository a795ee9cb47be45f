/*
 * Holds state shared by its subclasses: an event bus passed to the parent, a bit-flag store and a
 * threat listener. process is the main path. It sets the listener's trace progress and records a
 * message with the check state. Depending on that state, it then records or reports the listener's
 * status code. Every message text comes from decodeBytes, which rewrites a byte array in place
 * from a key array before the array is read as UTF-8. The static initializer builds valueA and
 * valueB the same way.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Subclasses inherit fixed answers from isBlocked (false) and isEnabled (true); enabling goes
 * through the shared flag store instead.
 */
public abstract class AbstractHandler2 extends AbstractHandler {

    /**
     * Passed to the trace progress listener at the start of each process call.
     */
    public static final int PROGRESS_BIT = 32;
    public static final String valueA;
    public static final String valueB;
    /**
     * setActive writes the PLUGIN_ENABLED key into this store.
     */
    public final BitFlagStore flags;
    /**
     * Supplies the trace, the reaction status code and the reportCode sink used by process.
     */
    public final ThreatListener listener;

    static {
        // Decoding happens in place, so decodeBytes must run before new String reads the array;
        // interning makes equal texts share one instance.
        byte[] first = {};
        decodeBytes(first, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        valueA = new String(first, charset).intern();
        byte[] second = {};
        decodeBytes(second, new byte[] {});
        valueB = new String(second, charset).intern();
    }

    public AbstractHandler2(final EventBus mediator,
                            final BitFlagStore flags,
                            final ThreatListener listener
                            ) {
        super(mediator);
        this.flags = flags;
        this.listener = listener;
    }

    /**
     * Always returns false, whatever the listener holds.
     */
    @Override
    public boolean isBlocked() {
        listener.getReactionCodes().getStatusCode();
        return false;
    }

    /**
     * Writes through to the flag store only; isEnabled still returns true.
     */
    public void setActive(final boolean active) {
        flags.setFlag(ConfigKeys.FlagKey.PLUGIN_ENABLED, active);
    }

    /**
     * The two state checks are independent, so a state matching both gets its code recorded and
     * also reported.
     */
    public void process(final CheckState state) {
        ScanResult.ProgressListener trace = listener.getTrace();
        // A null trace is skipped; progress is reported only when the listener supplies one.
        if (trace != null) trace.setProgress(PROGRESS_BIT);
        listener.getReactionCodes().getStatusCode();
        byte[] message = {};
        decodeBytes(message, new byte[] {});
        Charset charset = StandardCharsets.UTF_8;
        // Recorded on every call, before either inactive check.
        record(new String(message, charset).intern(), state);
        if (state.hasAnyInactive()) {
            byte[] codeMessage = {};
            decodeBytes(codeMessage, new byte[] {});
            recordCode(new String(codeMessage, charset).intern(), listener.getReactionCodes().getStatusCode());
        }
        if (state.isFirstInactive()) {
            Integer code = listener.getReactionCodes().getStatusCode();
            byte[] reportMessage = {};
            decodeBytes(reportMessage, new byte[] {});
            // The status code is passed as an Integer together with the decoded text.
            listener.reportCode(code, new String(reportMessage, charset).intern());
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    // Decodes the given bytes in place using the key bytes.
    private static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // Starting value; each pass turns state into a case selector, and each case sets the next
        // state.
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // high equals state << 24: if bit 24 is set the first product is 0x1000000 times state
            // and the second is zero, otherwise the reverse, and both reduce to the same value
            // modulo 2^32.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, high, 1, -1 - shifted | -1 - high);
            // (a ^ c) + (a & c) * 2 equals a + c, so scrambled is mixed plus a constant; the
            // switch subtracts further to get the label.
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                // A comparison with NaN is always false, so the ternary yields 1, flag stays 1 and
                // the next state is always 1565752577; tailIndex starts at remainder.
                case -2000520841:
                    {
                        int length = target.length;
                        int back = 0 - (0 - remainder);
                        double value = (byte) keyBytes[(length & ~back) * 2 - (length ^ back)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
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
                        // For offset a multiple of 4, offset | 0xfffffffc is -4, so index3 is
                        // offset + 3; likewise index2 is offset + 2. Example: offset 8 gives 11
                        // and 10.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyHigh) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int index1 = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // (x & ~b) + b equals x | b, so the key byte at offset becomes the low
                        // eight bits of keyWord beneath the shifted higher bytes.
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) target[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
                        int dataByte1 = target[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // Any NaN comparison is false, so the ternary gives 1, 1 >>> 31 is 0 and
                        // keyWord is not shifted.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // By the same sum identity, keyed is shiftedKey + 0xe715d017.
                        int keyed = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2(a & b) equals a ^ b, so the data word is XORed with the offset
                        // key word and its four bytes are written back lowest first.
                        int word = keyed + dataWord - (keyed & dataWord) * 2;
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // For offset a multiple of 4 this adds 4, so offset 4 becomes 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int tailLength = LengthMixer.mix(target.length, 4, 0, 0);
                        long position = offset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so limit is length minus the value
                        // from LengthMixer.mix. Example: length 10 and mix returning 2 give limit
                        // 8, so words at 0 and 4 are processed.
                        long limit = (length & ~tailLength) * 2 - (length ^ tailLength);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        // Leaving the switch sets state 1621215041 below.
                        break;
                    }
                case -97532338:
                    {
                        // remainder counts the bytes after the last whole word; below is 1 only
                        // when it is 0.
                        remainder = target.length % 4;
                        long current = remainder;
                        long one = 1;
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
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte keyByte = keyBytes[keyIndex];
                        int otherLength = target.length;
                        int posIndex = 0 - negIndex;
                        int combined = posIndex | otherLength;
                        byte otherByte = keyBytes[ReverseArithmeticOps.subtractProductAdd(posIndex, 2, combined, otherLength ^ posIndex ^ combined)];
                        // (a ^ b) + 2(a & b) is a + b in byte arithmetic, so a key byte becomes
                        // the sum of two key bytes, altering the caller's key array.
                        keyBytes[keyIndex] = (byte) ((byte) (otherByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                // The only exit from the loop.
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int dataLength = target.length;
                        int inverted = ~negIndex;
                        byte dataByte = target[(dataLength | negIndex) - (0xd8e528c6 & inverted & dataLength) + ((0xd8e528c6 | negIndex) & dataLength)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength ^ inverted) + (keyLength | negIndex) * 2 + 1];
                        // (k - d) + 2(~k & d) equals k ^ d; both the written index and the key
                        // index reduce to length - tailIndex.
                        target[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t equals t - 1, so remainder counts down; the next state depends
                        // on whether tailIndex was below 2.
                        remainder = ~tailIndex + tailIndex * 2;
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
                // Entry case: target aliases data, so every write lands in the caller's array;
                // offset restarts at 0.
                case 1548321255:
                    {
                        int length = data.length;
                        int tail = 0 - (0 - data.length % 4);
                        // (a & ~b) - (~a & b) equals a - b, so this is true when data holds no
                        // whole 4-byte word. Example: length 3 gives 3 - 3 = 0, so flag becomes 0.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                // Unmatched selectors fall through to state 1621215041.
                default:
                    break;
            }
            state = 1621215041;
        }
    }

}
