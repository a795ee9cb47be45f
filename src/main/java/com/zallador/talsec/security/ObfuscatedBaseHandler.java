/*
 * Records the outcome of a check into a shared BitFlagStore and reports it through a
 * ThreatListener. Every text key or message it uses is built at runtime from a byte array run
 * through the private decode routine and then interned. persist drives the flow: it marks progress
 * on the listener's trace when one exists, sets the debugger flag from the check state and records
 * the state. It then records or reports the reaction code, depending on which inactive condition
 * holds. setEnabled writes the same flag that persist writes, so whichever of the two runs last
 * decides its value.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Subclasses get the event bus through AbstractHandler and share flags and listener as public
 * final fields, set once in the constructor.
 */
public abstract class ObfuscatedBaseHandler extends AbstractHandler {
    public final ThreatListener listener;

    /**
     * Passed to the trace's setProgress at the start of each persist call.
     */
    public static final int PROGRESS_BIT = 2;

    public static final String label;

    static {
        // Runs once when the class is initialized; decode rewrites the array in place, so the
        // string is built from the bytes only after the call returns.
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        label = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public final BitFlagStore flags;

    public ObfuscatedBaseHandler(EventBus eventBus, BitFlagStore flags, ThreatListener listener) {
        super(eventBus);
        this.flags = flags;
        this.listener = listener;
    }

    /**
     * The flag is written before recordState and before any code is recorded or reported, so a
     * read of flags during those calls sees the value for this state.
     */
    public void persist(CheckState state) {
        ScanResult.ProgressListener trace = listener.getTrace();
        // getTrace may return null; then progress is not marked and the rest of persist still
        // runs.
        if (trace != null) {
            trace.setProgress(PROGRESS_BIT);
        }
        listener.getReactionCodes().getCode();
        boolean inactive = state.hasAnyInactive();
        // The flag is true exactly when state.hasAnyInactive() returns true and is cleared
        // otherwise, so a later persist with no inactive check resets it.
        flags.setFlag(ConfigKeys.FlagKey.DEBUGGER_DETECTED, inactive);
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        final String entry = new String(bytes, StandardCharsets.UTF_8).intern();
        recordState(entry, state);
        // The reaction code is recorded, with false as the third argument, whenever any check is
        // inactive; reporting to the listener below uses the narrower condition isFirstInactive.
        if (state.hasAnyInactive()) {
            bytes = new byte[]{};
            decode(bytes, new byte[]{});
            recordCode(new String(bytes, StandardCharsets.UTF_8).intern(), listener.getReactionCodes().getCode(), false);
        }
        // Only this branch hands the code to the listener itself, paired with a decoded string.
        if (state.isFirstInactive()) {
            Integer code = listener.getReactionCodes().getCode();
            bytes = new byte[]{};
            decode(bytes, new byte[]{});
            listener.reportCode(code, new String(bytes, StandardCharsets.UTF_8).intern());
        }
    }

    @Override
    public boolean isSupported() {
        // Always true, so callers see this handler as available.
        return true;
    }

    @Override
    public boolean isEnabled() {
        listener.getReactionCodes().getCode();
        // Returns false on every call, whatever the listener's state.
        return false;
    }

    /**
     * The caller's text goes to recordMessage first, with a decoded string second.
     */
    public void logMessage(String message) {
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        recordMessage(message, new String(bytes, StandardCharsets.UTF_8).intern());
    }

    // Transforms data in place, word by word and then the trailing bytes, using the key bytes.
    private static void decode(byte[] data, byte[] key) {
        // Runs as a loop over a state value: each pass mixes state into a selector, the switch
        // runs one step, and that step picks the next state, until the step that returns. target
        // aliases data and keyBytes aliases key, so both caller arrays are rewritten in place.
        byte[] source = data;
        byte[] keyBytes = null;
        int remaining = 0;
        int offset = 0;
        int tailPos = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // The selector depends only on state, so a given state constant always leads to the
            // same case; values matching no case get the state set after the switch.
            int stateTerm = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, stateTerm, 1, -1 - shifted | -1 - stateTerm);
            int selectorBase = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selectorBase - 814310662 - (selectorBase & 0xcf769afa) * 2) {
                // Starts tail handling by reading the key byte at length minus remaining. Any
                // comparison with NaN is false, so the check yields 1, flag stays 1 and the next
                // state is 1565752577. tailPos takes the trailing-byte count, e.g. 2 for a 10-byte
                // array.
                case -2000520841:
                    {
                        int length = target.length;
                        int pos = 0 - (0 - remaining);
                        double keyValue = (byte) keyBytes[(length & ~pos) * 2 - (length ^ pos)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailPos = remaining;
                        continue;
                    }
                // Processes one 4-byte word at offset: for an offset that is a multiple of 4,
                // highIndex works out to offset+3 and thirdIndex to offset+2, and the result is
                // stored low byte first across the four positions.
                case -870579640:
                    {
                        int highIndex = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighTerm = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int thirdIndex = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdTerm = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyThirdTerm | keyHighTerm) - (keyThirdTerm & 0xb46b5cf6 | keyHighTerm));
                        int secondIndex = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondTerm = keySecond * (~keySecond & 0x100);
                        int keyFirst = keyBytes[offset] & 0xff;
                        int keyWord = (keySecondTerm + keyUpper - (keySecondTerm & keyUpper) & ~keyFirst) + keyFirst;
                        byte dataHigh = (byte) target[highIndex];
                        int dataHighTerm = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdTerm = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataHighTerm | (~dataThirdTerm | 0xaf2f3113)) - (dataThirdTerm & 0xaf2f3113 | dataHighTerm));
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataSecondTerm = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = IntSum.sum(dataSecondTerm, dataUpper, 1, -1 - dataSecondTerm | -1 - dataUpper);
                        int dataWord = dataUpperThree - 1 - (~(target[offset] & 0xff) | dataUpperThree);
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are false, so the ternary yields 1, 1 >>> 31 is 0,
                        // and keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // adjustedKey equals shiftedKey plus 0xe715d017, because xor plus twice
                        // the and is a sum; result is then adjustedKey xor dataWord, since a plus
                        // b minus twice a and b is a xor b.
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        target[offset] = (byte) result;
                        target[secondIndex] = (byte) (result >>> 8);
                        target[thirdIndex] = (byte) (result >>> 16);
                        target[highIndex] = (byte) (result >>> 24);
                        // Adds 4 to offset by the same xor-plus-twice-and identity.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int tail = LengthMixer.mix(target.length, 4, 0, 0);
                        long position = offset;
                        // limit works out to length minus tail. While offset is below it, the step
                        // returns to state 1910359311, the state setup picks when a whole word
                        // exists, so words repeat; otherwise it leaves through the state set after
                        // the switch.
                        long limit = (length & ~tail) * 2 - (length ^ tail);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // remaining is the number of bytes after the last whole word, 0 to 3; with
                        // none, e.g. length 8, the state skips tail work.
                        remaining = target.length % 4;
                        long count = remaining;
                        long limit = 1;
                        int below = (count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1;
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
                        int negPos = 0 - tailPos;
                        int keyIndex = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negPos, -4, 1, length), negPos * 3, 1);
                        byte current = keyBytes[keyIndex];
                        int otherLength = target.length;
                        int pos = 0 - negPos;
                        int combined = pos | otherLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(pos, 2, combined, otherLength ^ pos ^ combined)];
                        // Replaces a key byte with its sum with another key byte, wrapped to a
                        // byte, so later tail bytes use key values changed during this call.
                        keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negPos = 0 - tailPos;
                        int readLength = target.length;
                        int notNegPos = ~negPos;
                        byte current = target[(readLength | negPos) - (0xd8e528c6 & notNegPos & readLength) + ((0xd8e528c6 | negPos) & readLength)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength ^ notNegPos) + (keyLength | negPos) * 2 + 1];
                        // The index written works out to length minus tailPos, and the stored
                        // value equals keyByte xor current; e.g. length 10 with two trailing bytes
                        // writes index 8 and then index 9.
                        target[(length | negPos) * 2 - (length ^ negPos)] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        // remaining becomes tailPos minus 1. When tailPos was below 2, that byte
                        // was the last one and the next state is the one used when there are no
                        // trailing bytes.
                        remaining = ~tailPos + tailPos * 2;
                        long position = tailPos;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // Setup step. length minus the trailing-byte count is zero or less when
                        // fewer than 4 bytes exist, e.g. length 3 gives 3 - 3 = 0, so flag drops
                        // to 0 and words are skipped. It also binds target and keyBytes, which the
                        // other steps read and which start null.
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
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    public final void setEnabled(boolean enabled) {
        // Writes the same flag persist sets, so the most recent of the two calls decides its
        // value.
        flags.setFlag(ConfigKeys.FlagKey.DEBUGGER_DETECTED, enabled);
    }
}
