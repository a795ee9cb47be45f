/*
 * Records a root-detection result and reports it. process marks progress bit 1 on the listener's
 * trace and stores isFirstInactive under ROOT_DETECTED in the BitFlagStore. It then reports labels
 * built by the private mixBytes, adding reports when hasAnyInactive or isFirstInactive hold.
 * mixBytes combines the array in 4-byte little-endian words with matching key words, then treats
 * the leftover bytes one at a time. Two labels are fixed at class initialization; isEnabled
 * answers false and isSecure true.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class FlagHandler extends AbstractHandler {
    public static final int PROGRESS_BIT = 1;

    public static final String FIRST_DECODED;
    public static final String SECOND_DECODED;
    static {
        byte[] o3 = {};
        mixBytes(o3, new byte[]{});
        FIRST_DECODED = new String(o3, StandardCharsets.UTF_8).intern();

        byte[] o4 = {};
        mixBytes(o4, new byte[]{});
        SECOND_DECODED = new String(o4, StandardCharsets.UTF_8).intern();
    }

    /**
     * Holds ROOT_DETECTED, written by both process and setFlag.
     */
    public final BitFlagStore flags;
    public final ThreatListener listener;

    public FlagHandler(EventBus eventBus, BitFlagStore flags, ThreatListener listener) {
        super(eventBus);
        this.flags = flags;
        this.listener = listener;
    }

    public void process(CheckState result) {
        ScanResult.ProgressListener trace = listener.getTrace();
        if (trace != null) {
            trace.setProgress(PROGRESS_BIT);
        }

        // The count is read and discarded.
        listener.getReactionCodes().getCount();

        boolean active = result.isFirstInactive();
        // The stored flag is exactly the isFirstInactive answer.
        flags.setFlag(ConfigKeys.FlagKey.ROOT_DETECTED, active);

        byte[] first = {};
        mixBytes(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        report(new String(first, charset).intern(), result);

        if (result.hasAnyInactive()) {
            byte[] second = {};
            mixBytes(second, new byte[]{});
            // Pairs the label with the current count rather than a newly drawn code.
            report(new String(second, charset).intern(), listener.getReactionCodes().getCount());
        }

        if (result.isFirstInactive()) {
            Integer count = listener.getReactionCodes().getCount();
            byte[] third = {};
            mixBytes(third, new byte[]{});
            // The count is taken before decoding and goes straight to the listener.
            listener.reportCode(count, new String(third, charset).intern());
        }
    }

    @Override
    public boolean isEnabled() {
        listener.getReactionCodes().getCount();
        return false;
    }

    /**
     * Decodes the first array in place using the second one as key.
     */
    private static void mixBytes(byte[] first, byte[] second) {
        byte[] source = first;
        byte[] key = null;
        int remainder = 0;
        int index = 0;
        int tail = 0;
        int state = 1180709023;
        byte[] output = null;
        // Each pass maps state to a selector and the switch runs one step, which sets the next
        // state. Falling through resets state to 1621215041, and the method returns only from the
        // returning case.
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int high = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(high, masked, 1, -1 - high | -1 - masked);
            int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // negated equals remainder, and the index reduces to length - remainder.
                        // The step reads that key byte, and tail takes remainder.
                        int length = output.length;
                        int negated = 0 - (0 - remainder);
                        double d = (byte) key[(length & ~negated) * 2 - (length ^ negated)];
                        if ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tail = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // With index a multiple of 4, index | 0xfffffffc is -4, so this is index +
                        // 3; likewise byte2Index is index + 2 (0 gives 3 and 2).
                        int byte3Index = index - 1 - (index | 0xfffffffc);
                        byte keyByte3 = (byte) key[byte3Index];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int byte2Index = index + 3 + (-1 - index | 0xfffffffd);
                        int keyByte2 = key[byte2Index] & 0xff;
                        // keyByte2 is 0..255, so its bit 16 is clear and this is keyByte2 << 16;
                        // e.g. 0x12 gives 0x120000. keyLow below is keyByte1 << 8 in the same way.
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyHigh) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int byte1Index = IntSumMinus.combine(0xf821c5cc & index, index, 1, 0xf821c5cd & index);
                        int keyByte1 = key[byte1Index] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = key[index] & 0xff;
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) output[byte3Index];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = output[byte2Index] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
                        int dataByte1 = output[byte1Index] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(output[index] & 0xff) | dataPartial);
                        double d = keyWord;
                        int shifted = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
                        // (x ^ c) + 2*(x & c) is x + c, so this adds 0xe715d017 with wrapping.
                        int salted = (shifted ^ 0xe715d017) + (shifted & 0xe715d017) * 2;
                        // Equals salted ^ dataWord. The four bytes are then written back low byte
                        // first at index.
                        int word = salted + dataWord - (salted & dataWord) * 2;
                        output[index] = (byte) word;
                        output[byte1Index] = (byte) (word >>> 8);
                        output[byte2Index] = (byte) (word >>> 16);
                        output[byte3Index] = (byte) (word >>> 24);
                        // Equals index + 4: 0 gives 4, and 4 gives 8.
                        index = (index ^ 4) + (index & 4) * 2;
                        int length = output.length;
                        int bound = LengthMixer.mix(output.length, 4, 0, 0);
                        long l = index;
                        // (x & ~y)*2 - (x ^ y) is x - y, so words repeat while index < length -
                        // bound.
                        long l1 = (length & ~bound) * 2 - (length ^ bound);
                        if (((l < l1 ? -1 : l == l1 ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Bytes past the last full word; a remainder below 1 chooses a different
                        // next state than one of 1 or more.
                        remainder = output.length % 4;
                        long l = remainder;
                        long l1 = 1;
                        int below = (l < l1 ? -1 : l == l1 ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = output.length;
                        int negated = 0 - tail;
                        int target = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negated, -4, 1, length), negated * 3, 1);
                        byte b = key[target];
                        int length1 = output.length;
                        int restored = 0 - negated;
                        int combined = restored | length1;
                        byte b2 = key[ReverseArithmeticOps.subtractProductAdd(restored, 2, combined, length1 ^ restored ^ combined)];
                        // (b2 ^ b) + 2*(b2 & b) is b2 + b, so key[target] grows by the other key
                        // byte, modulo 256.
                        key[target] = (byte) ((byte) (b2 ^ b) + (byte) ((byte) 2 * (byte) (b2 & b)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = output.length;
                        int negated = 0 - tail;
                        int length1 = output.length;
                        int inverted = ~negated;
                        byte b = output[(length1 | negated) - (0xd8e528c6 & inverted & length1) + ((0xd8e528c6 | negated) & length1)];
                        int length2 = output.length;
                        byte b2 = key[(length2 ^ inverted) + (length2 | negated) * 2 + 1];
                        // The key index and write index both reduce to length - tail, and the
                        // value is b2 ^ b. With length 10 and tail 2, position 8 is treated.
                        output[(length | negated) * 2 - (length ^ negated)] = (byte) ((byte) ((byte) b2 - (byte) b)
                                + (byte) ((byte) 2 * (byte) (~b2 & b)));
                        // ~tail + 2*tail is tail - 1; the branch below tests the old tail against
                        // 2.
                        remainder = ~tail + tail * 2;
                        long l = tail;
                        long l1 = 2;
                        int below = (l < l1 ? -1 : l == l1 ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = first.length;
                        int tailLength = 0 - (0 - first.length % 4);
                        // (length & ~t) - (~length & t) is length - t, so arrays under 4 bytes
                        // skip word processing; length 10 gives 8 and goes on.
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        key = second;
                        output = source;
                        index = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    public final void setFlag(boolean value) {
        // Writes the same key that process sets.
        flags.setFlag(ConfigKeys.FlagKey.ROOT_DETECTED, value);
    }

    @Override
    public boolean isSecure() {
        // Answers true, unlike BaseCheck2.
        return true;
    }

}
