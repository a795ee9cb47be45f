/*
 * Keeps device-state flags in a shared BitFlagStore and tells a ThreatListener when certain states
 * change. updateDisabled and updateEnabled write UNLOCK_FLAG or LOCK_FLAG through the store, which
 * saves the whole flag array at once, and then may report a numeric code together with a string
 * built by the private decodeBytes routine. The plain setters write the same flag keys without
 * reporting. The static block uses decodeBytes to build two interned constants at class load.
 * decodeBytes is a phase-driven state machine that changes the arrays passed to it in place.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Base class that records check state in the bit flag store and reports changes.
 */
public abstract class AbstractSecurityFlags implements SecurityCheck {
    /**
     * Set once by the static block from bytes decoded in place; interned so that equal strings
     * share one instance.
     */
    public static final String decodedFirst;
    public static final String decodedSecond;
    /**
     * Shared flag store; each setFlag call through it persists both flag bytes at once.
     */
    public final BitFlagStore flags;
    /**
     * Receives the reaction-code queries and the reported codes.
     */
    public final ThreatListener listener;

    static {
        // Each array is decoded in place before it is turned into a string, so the String
        // constructor has to come after decodeBytes.
        byte[] first = {};
        decodeBytes(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        decodedFirst = new String(first, charset).intern();
        byte[] second = {};
        decodeBytes(second, new byte[]{});
        decodedSecond = new String(second, charset).intern();
    }

    public AbstractSecurityFlags(BitFlagStore flags, ThreatListener listener) {
        this.flags = flags;
        this.listener = listener;
    }

    /**
     * Returns its argument unchanged. The flag is stored and saved before any report, so the
     * persisted state already matches when reportCode runs. Code 1 is sent only when secure is
     * false.
     */
    public boolean updateDisabled(boolean secure) {
        // The result of getReactionCodes is discarded; only the call itself happens here.
        listener.getReactionCodes();
        flags.setFlag(ConfigKeys.FlagKey.UNLOCK_FLAG, secure);
        if (!secure) {
            listener.getReactionCodes();
            // The decoded message is interned before it is passed along with the code.
            Integer code = 1;
            byte[] encoded = {};
            decodeBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            listener.reportCode(code, new String(encoded, charset).intern());
        }
        return secure;
    }

    /**
     * Works like updateDisabled but on LOCK_FLAG, and reports code 0 when the argument is true
     * rather than false. The argument is returned unchanged.
     */
    public boolean updateEnabled(boolean enabled) {
        flags.setFlag(ConfigKeys.FlagKey.LOCK_FLAG, enabled);
        if (enabled) {
            listener.getReactionCodes();
            Integer code = 0;
            byte[] encoded = {};
            decodeBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            listener.reportCode(code, new String(encoded, charset).intern());
        }
        return enabled;
    }

    /**
     * Always false here; no flag is read.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    /**
     * Sets whether the environment verdict could not be had.
     */
    public void setActive(boolean active) {
        flags.setFlag(ConfigKeys.FlagKey.ENVIRONMENT_UNKNOWN, active);
    }

    /**
     * Writes UNLOCK_FLAG as updateDisabled does, but never notifies the listener.
     */
    public final void setDeviceUnlocked(boolean unlocked) {
        flags.setFlag(ConfigKeys.FlagKey.UNLOCK_FLAG, unlocked);
    }

    /**
     * Writes LOCK_FLAG without notifying the listener.
     */
    public final void setDeviceLocked(boolean locked) {
        flags.setFlag(ConfigKeys.FlagKey.LOCK_FLAG, locked);
    }

    // Decodes the encoded bytes in place with the key bytes.
    private static void decodeBytes(byte[] encoded, byte[] keyBytes) {
        // Control runs in a loop. Each pass turns phase into a state value through fixed bit
        // arithmetic and StateMixer.mix. The switch then runs the block for that state, and each
        // block sets the next phase.
        byte[] source = encoded;
        byte[] data = null;
        int phase = -585497720;
        int offset = 0;
        int chunkIndex = 0;
        int alignment = 0;
        byte[] keyStream = null;
        while (true) {
            // These masks and constants feed only the state computation; changing any of them
            // changes which block runs next.
            int highBit = (phase & 0x1000000) * (phase | 0x1000000) + (phase & 0xfeffffff) * (~phase & 0x1000000);
            int shifted = phase >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
            int seed = -1081514022 - (folded & 2 | -10362931 - folded);
            int state = StateMixer.mix(seed | 0xe67a7917, 2, seed, -428181225);
            // These are defaults for the pass; most blocks overwrite phase before they continue.
            phase = -1057239115;
            int flag = 1;
            switch (state) {
                // Each index expression here reduces to data.length - offset. The block reads the
                // data byte d and key byte k at that position and stores 2*(k|d) - k - d, which
                // equals k XOR d. The loop continues only while offset is below 2.
                case -1819084085:
                    {
                        int length = data.length;
                        int negOffset = 0 - offset;
                        int readLength = data.length;
                        int posOffset = 0 - negOffset;
                        byte dataByte = data[(readLength & ~posOffset) - (~readLength & posOffset)];
                        int keyLength = data.length;
                        byte keyByte = keyStream[(keyLength | negOffset) - (0x9bfb9859 & ~negOffset & keyLength) + ((negOffset | 0x9bfb9859) & keyLength)];
                        data[(length | negOffset) * 2 - (length ^ negOffset)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        alignment = 4 - (5 - offset | offset & 2);
                        long current = offset;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        phase = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        // When the comparison fails, break leads to the assignment after the
                        // switch, which replaces the phase just set.
                        break;
                    }
                // Setup step. It points data and keyStream at the caller's arrays, so decoding
                // writes into them directly, and resets chunkIndex. The next phase depends on
                // whether the length rounded down to a multiple of 4 is positive. For example,
                // length 10 gives 10 - 2 = 8, so flag stays 1 and phase becomes -1469476344.
                // Length 3 gives 0, which selects 1251644638.
                case -1350640889:
                    {
                        int length = encoded.length;
                        int negRemainder = 0 - encoded.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        phase = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyStream = keyBytes;
                        data = source;
                        chunkIndex = 0;
                        continue;
                    }
                // Both key indices reduce to data.length - offset, so the key byte at that
                // position is rewritten from its own value, and keyBytes changes in place.
                case -477594107:
                    {
                        int length = data.length;
                        int negOffset = 0 - offset;
                        int target = (length | negOffset) - (0xe14783f0 & ~negOffset & length) + ((negOffset | 0xe14783f0) & length);
                        byte targetByte = keyStream[target];
                        int otherLength = data.length;
                        byte otherByte = keyStream[(negOffset | otherLength) * 2 - (otherLength ^ negOffset)];
                        int negated = (byte) 0 - (byte) targetByte;
                        int combined = negated | otherByte;
                        keyStream[target] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        continue;
                    }
                // The only normal exit from the loop.
                case 769572960:
                    return;
                // Processes one 4-byte group starting at chunkIndex. Key and data bytes are
                // shifted to bit positions 24, 16, 8 and 0 and combined into one word each,
                // through the bit arithmetic and the IntSum helpers. The two words are merged with
                // a + b - 2*(a & b), which is XOR, and written back low byte first. When
                // chunkIndex is a multiple of 4, the indices are chunkIndex+1, +2 and +3.
                case 783648904:
                    {
                        int index3 = chunkIndex + 4 + (-1 - chunkIndex | 0xfffffffc);
                        byte keyTop = keyStream[index3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int lowBits = chunkIndex & 2;
                        int index2 = chunkIndex + 2 - lowBits;
                        int keyThird = keyStream[index2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyTopShifted) - (keyThirdShifted & 0x1bdaa809 | keyTopShifted));
                        int index1 = chunkIndex + 1 - (chunkIndex & 1);
                        int keySecond = keyStream[index1] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef)) - (keySecondShifted & 0x4f34c9ef | keyUpper));
                        int keyFirst = keyStream[chunkIndex] & 0xff;
                        int keyWord = IntSum.sum(keyUpperThree, keyFirst, 1, -1 - keyUpperThree | -1 - keyFirst);
                        byte dataTop = data[index3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataThird = data[index2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = IntSumMinus.combine(~dataTopShifted & 0x622bed86 & dataThirdShifted, dataThirdShifted, dataTopShifted, (0x622bed86 | dataTopShifted) & dataThirdShifted);
                        int dataSecond = data[index1] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataSecondShifted | 0x853f6546)) - (0x853f6546 & dataSecondShifted | dataUpper));
                        int dataFirst = data[chunkIndex] & 0xff;
                        int dataWord = IntSum.sum(dataUpperThree, dataFirst, 1, -1 - dataUpperThree | -1 - dataFirst);
                        double keyWordValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, the unsigned
                        // shift by 31 gives 0, and keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        data[chunkIndex] = (byte) mixed;
                        data[index1] = (byte) (mixed >>> 8);
                        data[index2] = (byte) (mixed >>> 16);
                        data[index3] = (byte) (mixed >>> 24);
                        // With chunkIndex a multiple of 4, lowBits is 0 and this reduces to
                        // chunkIndex + 4; for example, 8 becomes 12.
                        chunkIndex = -11 - (-15 - chunkIndex | lowBits);
                        int length = data.length;
                        int tail = LengthMixer.mix(data.length, 4, 0, 0);
                        long current = chunkIndex;
                        // Reduces to length - tail; another group is processed while chunkIndex is
                        // below it.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            phase = -897645243;
                        } else {
                            phase = 1251644638;
                        }
                        // This second test overrides the first, so a true comparison selects
                        // -1469476344 and a false one keeps 1251644638.
                        if (below != 0) {
                            phase = -1469476344;
                        }
                        continue;
                    }
                // Reads the key byte at data.length - alignment. Because nothing compares below
                // NaN, flag stays 1 and phase becomes -1057239115. offset takes alignment's value
                // for the byte-wise XOR block.
                case 1758587480:
                    {
                        int length = data.length;
                        int negAlignment = 0 - alignment;
                        double keyValue = keyStream[(length | negAlignment) - (~negAlignment & 0x310b7971 & length) + ((0x310b7971 | negAlignment) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            phase = -1057239115;
                        } else {
                            phase = -897645243;
                        }
                        offset = alignment;
                        continue;
                    }
                // alignment counts the bytes past the last full 4-byte group; for example, length
                // 10 gives 2. A remainder of 0 selects 2100390411. Otherwise break leads to the
                // phase set after the switch.
                case 2013813686:
                    {
                        alignment = data.length % 4;
                        long current = alignment;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        phase = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                // An unmatched state falls back to a fixed phase and loops again.
                default:
                    phase = -897645243;
                    continue;
            }
            // Reached only through the break in the two blocks that compare against a limit.
            phase = -2079636786;
        }
    }
}
