/*
 * Holds string constants, which each static block builds by decoding a byte array in place with a
 * key array and interning the result, along with boolean, int and `Integer` constants. Static
 * blocks and field initializers run in textual order when the class is initialized, so each
 * decoded string is set before any later field that refers to it. The public `decode` is the same
 * kind of state-driven loop: it combines whole little-endian 4-byte words with the key word at the
 * same offsets, then handles the last `length % 4` bytes one at a time. The `Integer` aliases at
 * the end copy `null` references from the fields above.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public final class SecurityStrings {

    public static final String decodedStringOne;

    static {
        // `decode` mutates `en` using `de`; if it threw, class initialization would fail with
        // `ExceptionInInitializerError`, and later uses of the class would fail with
        // `NoClassDefFoundError`.
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        // `intern` returns the canonical pooled instance, so comparing the field with `==` against
        // an equal literal gives `true`.
        decodedStringOne = new String(en, StandardCharsets.UTF_8).intern();
    }

    public static final String decodedStringTwo;

    static {
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        decodedStringTwo = new String(en, StandardCharsets.UTF_8).intern();
    }

    public static final String decodedStringThree;

    static {
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        decodedStringThree = new String(en, StandardCharsets.UTF_8).intern();
    }

    /**
     * A `static final boolean` with a constant initializer is a compile-time constant, so callers
     * inline it and must be recompiled if it changes.
     */
    public static final boolean disabledFlagOne = false;

    public static final boolean disabledFlagTwo = false;

    public static final String decodedStringFour;

    static {
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        decodedStringFour = new String(en, StandardCharsets.UTF_8).intern();
    }

    public static final boolean disabledFlagThree = false;

    public static final String decodedStringFive;

    static {
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        decodedStringFive = new String(en, StandardCharsets.UTF_8).intern();
    }

    public static final String decodedStringSix;

    static {
        byte[] en = {};
        byte[] de = {};
        decode(en, de);
        decodedStringSix = new String(en, StandardCharsets.UTF_8).intern();
    }

    public static final boolean enabledFlagOne = true;

    public static final boolean enabledFlagTwo = true;

    public static final boolean enabledFlagThree = true;

    /**
     * Unboxing this `null` into an `int` throws `NullPointerException`; callers must null-check it
     * first.
     */
    public static final Integer unsetValueOne = null;

    public static final Integer unsetValueTwo = null;

    public static final Integer unsetValueThree = null;

    public static final Integer unsetValueFour = null;

    /**
     * Compile-time `int` constants, inlined into callers just like the boolean flags.
     */
    public static final int levelZero = 0;
    public static final int levelOne = 1;
    public static final int levelTwo = 2;
    public static final int levelThree = 3;

    public static final Integer unsetValueFive = null;

    public static final Integer unsetValueSix = null;

    public static final Integer unsetValueSeven = null;

    public static final Integer unsetValueEight = null;

    public static final Integer unsetValueNine = null;

    public static final Integer unsetValueTen = null;

    public static final Integer unsetValueEleven = null;

    public static final Integer unsetValueTwelve = null;

    public static final Integer unsetValueThirteen = null;

    public static final Integer unsetValueFourteen = null;

    public static final Integer unsetValueFifteen = null;

    /**
     * Each alias copies a `null` reference; textual order guarantees that the source field was
     * assigned first, so swapping declarations above these lines would not change the values but
     * would trigger illegal-forward-reference errors.
     */
    public static final Integer timeoutValue = unsetValueOne;
    public static final Integer prodThreshold = unsetValueTwo;
    public static final Integer defaultWeight = unsetValueThree;
    public static final Integer prodCeiling = unsetValueFour;
    public static final Integer targetLevel = unsetValueFive;
    public static final Integer baseLimit = unsetValueSix;
    public static final Integer upperBound = unsetValueSeven;
    public static final Integer prodAllowance = unsetValueEight;
    public static final Integer prodMargin = unsetValueNine;
    public static final Integer prodQuota = unsetValueTen;
    public static final Integer prodFactor = unsetValueEleven;
    public static final Integer prodPriority = unsetValueTwelve;

    /**
     * Decodes {@code data} in place with {@code key}; the control flow is flattened into a state machine.
     */
    public static void decode(byte[] data, byte[] key) {
        // Rewrites `data`, and some bytes of `key`, in place; `key` must be at least as long as
        // `data`. With empty arrays, as in every static block here, no element is ever indexed.
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        byte[] keyBytes = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = ~((~stateShifted | 0xf1cb17fb | stateHigh) - (stateShifted & 0xf1cb17fb | stateHigh));
            int stateFolded = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
            int dispatch = StateMixer.mix(stateFolded | 0xe67a7917, 2, stateFolded, -428181225);
            // Assigned before the `switch`, so it becomes the next state for any case that
            // continues without setting its own.
            state = -1057239115;
            int condition = 1;
            switch (dispatch) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int readLength = target.length;
                        int tail = 0 - negatedTail;
                        // `(L & ~t) - (~L & t)` equals `L - t`, and the write index `(L | n) * 2 -
                        // (L ^ n)` equals `L + n` with `n = -t`, so both address byte `length -
                        // tailIndex`.
                        byte dataByte = target[(readLength & ~tail) - (~readLength & tail)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength | negatedTail) - (0x9bfb9859 & ~negatedTail & keyLength)
                                + ((negatedTail | 0x9bfb9859) & keyLength)];
                        // `2 * (k | d) - k - d` equals `k ^ d`, so the tail byte is XORed with the
                        // key byte.
                        target[(length | negatedTail) * 2 - (length ^ negatedTail)] = (byte) ((byte) ((byte) ((byte) 2
                                * (byte) (keyByte | dataByte)) - (byte) keyByte) - (byte) dataByte);
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            // `continue` keeps the state chosen above, while `break` reaches the
                            // assignment after the `switch` and overrides it.
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negatedRemainder = 0 - data.length % 4;
                        // This equals `length - length % 4`, because `(n | C) & L` minus `C & ~n &
                        // L` leaves `n & L`, and `(L | n) + (L & n)` equals `L + n`.
                        if ((length | negatedRemainder) - (0x3831aa16 & ~negatedRemainder & length)
                                + ((negatedRemainder | 0x3831aa16) & length) <= 0) {
                            condition = 0;
                        }
                        // Both inner branches test the same `condition`, so it resolves to
                        // `-1469476344` when there is a whole word and to `1251644638` otherwise.
                        state = condition != 0 ? -1469476344 : condition != 0 ? -897645243 : 1251644638;
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        // Both key reads reduce to `length - tailIndex`, so that key byte is
                        // overwritten with a value derived from itself; a later read at that index
                        // sees the new value.
                        int keyIndex = (length | negatedTail) - (0xe14783f0 & ~negatedTail & length)
                                + ((negatedTail | 0xe14783f0) & length);
                        byte keyByte = keyBytes[keyIndex];
                        int otherLength = target.length;
                        byte otherKeyByte = keyBytes[(negatedTail | otherLength) * 2 - (otherLength ^ negatedTail)];
                        int negatedKeyByte = (byte) 0 - (byte) keyByte;
                        int combined = negatedKeyByte | otherKeyByte;
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negatedKeyByte))
                                + (byte) (otherKeyByte ^ negatedKeyByte ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // For `wordIndex = 0` this gives 3, `thirdIndex` gives 2 and `secondIndex`
                        // gives 1, since the masked bits are clear for multiples of 4.
                        int highIndex = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int wordIndexBit = wordIndex & 2;
                        int thirdIndex = wordIndex + 2 - wordIndexBit;
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyHighShifted)
                                - (keyThirdShifted & 0x1bdaa809 | keyHighShifted));
                        int secondIndex = wordIndex + 1 - (wordIndex & 1);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef))
                                - (keySecondShifted & 0x4f34c9ef | keyUpper));
                        int keyLow = keyBytes[wordIndex] & 0xff;
                        int keyWord = IntSum.sum(keyUpperThree, keyLow, 1, -1 - keyUpperThree | -1 - keyLow);
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = IntSumMinus.combine(~dataHighShifted & 0x622bed86 & dataThirdShifted,
                                dataThirdShifted, dataHighShifted, (0x622bed86 | dataHighShifted) & dataThirdShifted);
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataSecondShifted | 0x853f6546))
                                - (0x853f6546 & dataSecondShifted | dataUpper));
                        int dataLow = target[wordIndex] & 0xff;
                        int dataWord = IntSum.sum(dataUpperThree, dataLow, 1, -1 - dataUpperThree | -1 - dataLow);
                        double keyWordValue = keyWord;
                        // Comparisons with `NaN` are always false, so the shift amount is `1 >>>
                        // 31`, which is 0.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1
                                : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // This is `keyWord ^ dataWord`, stored back little-endian.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[wordIndex] = (byte) mixed;
                        target[secondIndex] = (byte) (mixed >>> 8);
                        target[thirdIndex] = (byte) (mixed >>> 16);
                        target[highIndex] = (byte) (mixed >>> 24);
                        // With `wordIndexBit` equal to 0, this is `-11 - (-15 - w)`, which is `w +
                        // 4`.
                        wordIndex = -11 - (-15 - wordIndex | wordIndexBit);
                        int length = target.length;
                        int remainder = LengthMixer.mix(target.length, 4, 0, 0);
                        long current = wordIndex;
                        // The limit is `length - length % 4`; for a 7-byte array the only word
                        // starts at 0, and three tail bytes remain.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negatedCount = 0 - tailCount;
                        // The index reduces to `length - tailCount`; comparing with `NaN` is never
                        // below -1, so `condition` stays 1 and the next state is always
                        // `-1057239115`.
                        double keyValue = (byte) keyBytes[(length | negatedCount) - (~negatedCount & 0x310b7971 & length)
                                + ((0x310b7971 | negatedCount) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            condition = 0;
                        }
                        if (condition != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // A zero remainder means there are no tail bytes, and the `continue` keeps
                        // the state set on the next line.
                        tailCount = target.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any unrecognised dispatch value goes to a fixed recovery state instead of
                    // leaving the loop.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
