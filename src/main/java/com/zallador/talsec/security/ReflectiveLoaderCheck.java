/*
 * Runs one check that reflectively looks up a class and a static method by names decoded at run
 * time, calls that method with the Android `Context`, and reports whether the whole sequence
 * completed. `init` triggers `runChecks`, which feeds the inverted outcome of `tryLoadHook` into
 * the superclass through `process` and `supplyResult`. Each name is held as a byte array and
 * decoded in place by the private `decode` routine before it is turned into a string. `decode` is
 * a loop driven by an integer `state`, whose arithmetic picks which `switch` case runs next until
 * the returning case is reached.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.charset.StandardCharsets;

public class ReflectiveLoaderCheck extends BaseCheck2 {

    /**
     * Both collaborators go to the superclass unchanged; this class keeps no fields of its own.
     */
    public ReflectiveLoaderCheck(EventBus eventBus, ThreatListener scanSession) {
        super(eventBus, scanSession);
    }

    /**
     * Always returns the constant `false`, whatever the context or the result of a previous run.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * The check runs at once on the calling thread, so `init` blocks until `tryLoadHook` has
     * returned or thrown inside its own catch.
     */
    @Override
    public void init(Context context) {
        runChecks(context);
    }

    /**
     * The first `CheckState` flag is the negation of `tryLoadHook`, so it is `true` exactly when
     * any lookup, invocation or decode step failed; the other two flags are fixed at `true`.
     */
    public void runChecks(Context context) {
        super.process(supplyResult(() -> new CheckState(
                !tryLoadHook(context),
                true,
                true)));
    }

    /**
     * Constant `false`, not derived from any `CheckState` produced by `runChecks`.
     */
    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Returns `true` only if the class was found, the method was resolved and invoked without
     * throwing, and `recordHook` returned normally; any throwable at any step yields `false`.
     */
    public final boolean tryLoadHook(Context context) {
        try {
            // `decode` rewrites the array in place and returns nothing, so it must run before the
            // bytes are read by `new String`; reversing the order would build the name from
            // undecoded bytes.
            byte[] secretClassName = {};
            decode(secretClassName, new byte[]{});
            Class<?> secretClazz = Class.forName(new String(secretClassName, StandardCharsets.UTF_8).intern());
            byte[] secretMethodName = {};
            decode(secretMethodName, new byte[]{});
            // `getMethod` finds only public methods, and `invoke` with a `null` receiver succeeds
            // only for a static method. An instance method would throw `NullPointerException`,
            // which the catch turns into `false`. The `TalsecConfig` argument is always passed as
            // `null`.
            secretClazz.getMethod(
                            new String(secretMethodName, StandardCharsets.UTF_8).intern(),
                            Context.class,
                            TalsecConfig.class)
                    .invoke(null, context, null);
            byte[] secretHookedClassName = {};
            decode(secretHookedClassName, new byte[]{});
            byte[] secretHookedMethodName = {};
            decode(secretHookedMethodName, new byte[]{});
            // Reached only after the reflective call returned without throwing, so the names are
            // recorded only on success.
            recordHook(
                    new String(secretHookedClassName, StandardCharsets.UTF_8).intern(),
                    new String(secretHookedMethodName, StandardCharsets.UTF_8).intern()
            );
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Decodes {@code data} in place with {@code key}; the control flow is flattened into a state machine.
     */
    private static void decode(byte[] data, byte[] key) {
        // `data` and `key` are both mutated: whole 4-byte words of `data` are combined with the
        // key word at the same offsets, and tail bytes and key bytes are rewritten one at a time.
        // `key` must be at least as long as `data`, or an `ArrayIndexOutOfBoundsException`
        // escapes.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // The `switch` key is recomputed from `state` on every pass; a case picks its
            // successor by assigning `state` and then either continues or breaks to the assignment
            // after the `switch`.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = stateShifted + stateHigh - (stateShifted & stateHigh);
            int stateFolded = (stateMixed ^ 0x56e7650f) + (stateMixed & 0x56e7650f) * 2;
            // Reset to 1 on every pass; only the entry case and the key-sign case may clear it.
            int condition = 1;
            switch (stateFolded - 1434379843 + (~stateFolded & 0x557ee643) * 2) {
                // Both key reads resolve to index `length - tailIndex`, because `(L | n) - (C & ~n
                // & L) + ((n | C) & L)` equals `L + n` with `n = -tailIndex`. The key byte there
                // is replaced by a value computed from itself.
                case -1970406716:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int tailMask = ~negatedTail;
                        int keyIndex = (length | negatedTail) - (0x23ed3929 & tailMask & length)
                                + ((negatedTail | 0x23ed3929) & length);
                        byte keyByte = keyBytes[keyIndex];
                        int otherLength = target.length;
                        byte otherKeyByte = keyBytes[(otherLength ^ tailMask) + (negatedTail | otherLength) * 2 + 1];
                        int negatedKeyByte = (byte) 0 - (byte) keyByte;
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherKeyByte & ~negatedKeyByte))
                                - (byte) (otherKeyByte ^ negatedKeyByte));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // With `wordIndex` a multiple of 4, this gives `wordIndex + 3`, the next
                        // line gives `wordIndex + 2`, and `secondIndex` is `wordIndex + 1`; for
                        // `wordIndex = 0` the indices are 3, 2, 1, 0.
                        int highIndex = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000)
                                + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int thirdIndex = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyHighShifted | (0x45bca602 | ~keyThirdShifted))
                                - (keyThirdShifted & 0x45bca602 | keyHighShifted));
                        int secondIndex = IntSumMinus.combine(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keyUpperThree = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                        // Each byte group is assembled little-endian, with `keyBytes[wordIndex]`
                        // as the lowest byte, matching the order in which the result is written
                        // back.
                        int keyWord = keyUpperThree - 1 - (~(keyBytes[wordIndex] & 0xff) | keyUpperThree);
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000)
                                + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataHighShifted | (~dataThirdShifted | 0xe56f6087))
                                - (dataThirdShifted & 0xe56f6087 | dataHighShifted));
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataLow = target[wordIndex] & 0xff;
                        int dataWord = (dataSecondShifted + dataUpper - (dataSecondShifted & dataUpper) & ~dataLow)
                                + dataLow;
                        double keyWordValue = keyWord;
                        // Every comparison with `Double.NaN` is false, so the ternary yields 1, `1
                        // >>> 31` is 0 and the key word is shifted by 0.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1
                                : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // `a + b - 2 * (a & b)` equals `a ^ b`, so this is the key word XOR the
                        // data word.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (mixed & 2 | -1983400303 - mixed);
                        target[wordIndex] = (byte) result;
                        target[secondIndex] = (byte) (result >>> 8);
                        target[thirdIndex] = (byte) (result >>> 16);
                        target[highIndex] = (byte) (result >>> 24);
                        // Equals `wordIndex + 4` for multiples of 4, since bit 2 toggles and a set
                        // bit carries as `2 * 4`.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negatedRemainder = 0 - target.length % 4;
                        long current = wordIndex;
                        // Equals `length - length % 4`, the end of the whole words; for length 10
                        // the limit is 8, so words start at 0 and 4 and two bytes remain.
                        long limit = (length ^ negatedRemainder) + (length & negatedRemainder) * 2;
                        // The ternary is negative only when `current < limit`, so `>>> 31 & 1`
                        // gives 1 exactly in that case.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        // Overrides the branch above, so a remaining word always selects the word
                        // case's state and the `else` value applies only when no word remains.
                        if (below != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negatedCount = 0 - tailCount;
                        // The index is `length - tailCount`, because `(L ^ n) + (L & n) * 2`
                        // equals `L + n`.
                        double keyValue = (byte) keyBytes[(length ^ negatedCount) + (length & negatedCount) * 2];
                        // Always false against `NaN`, so `condition` stays 1 and the state is
                        // always `-34715366`.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            condition = 0;
                        }
                        if (condition != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negatedTail = 0 - tailIndex;
                        int partialIndex = ArithmeticOps.multiplyAdd(negatedTail, -4, 1, length);
                        int dataLength = target.length;
                        // Both the data index and the key index reduce to `length - tailIndex`;
                        // the byte expression `k + d - 2 * (k & d)` is `k ^ d`.
                        byte dataByte = target[(dataLength ^ negatedTail) + (dataLength & negatedTail) * 2];
                        int keyLength = target.length;
                        int tail = 0 - negatedTail;
                        byte keyByte = keyBytes[(~tail & keyLength) * 2 - (keyLength ^ tail)];
                        target[ByteMath5.combine(0, length & 2 | partialIndex, negatedTail * 3, 1)] =
                                (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                        - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, and `(a | t) + (~a | t)`
                        // equals `t - 1`, so this steps the tail counter down by one.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            // `break` falls through to the assignment after the `switch`, which
                            // replaces the state chosen on the line above.
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // `(L ^ r) - (~L & r) * 2` equals `L - r`, so `condition` is cleared when
                        // `data` has no whole 4-byte word; for length 3 it is 0.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            condition = 0;
                        }
                        state = condition != 0 ? 196573321 : 145880015;
                        if (condition != 0) {
                            state = -826922365;
                        }
                        // The working references and the word cursor are set here, so this case
                        // has to run before any case that reads `target` or `keyBytes`.
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Zero when the length is a multiple of 4, in which case `below` is 1 and
                        // control leaves through the `break`.
                        tailCount = target.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // An unrecognised dispatch value is sent to a fixed recovery state rather than
                // ending the loop.
                default:
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }
}
