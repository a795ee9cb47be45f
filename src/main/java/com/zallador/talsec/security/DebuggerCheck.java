/*
 * Looks for signs of debugging in three ways and records the outcome through the base handler. The
 * three signals are the debuggable bit in the application flags, a debugger reported by
 * android.os.Debug, and a positive number in a text file. run hands off to performCheck, which
 * calls all three probes inside the lambda given to resolve and passes resolve's result to
 * persist. A probe that finds something decodes a message with the private decode routine, logs
 * it, then returns true. Prefixes, paths and messages are kept as encoded byte arrays and turned
 * into strings only at the point of use.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class DebuggerCheck extends ObfuscatedBaseHandler {
    /**
     * Passes every collaborator straight to the base class; this class keeps no fields of its own.
     */
    public DebuggerCheck(EventBus eventBus, BitFlagStore flags, ThreatListener listener) {
        super(eventBus, flags, listener);
    }

    @Override
    public void run(Context ctx) {
        performCheck(ctx);
    }

    /**
     * Tests ApplicationInfo.FLAG_DEBUGGABLE, which Android sets from the manifest's debuggable
     * attribute; a set bit is logged and reported as true, with no other side effect.
     */
    public final boolean isDebuggable(Context ctx) {
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            byte[] encoded = {};
            byte[] key = {};
            // decode rewrites the array in place, so the String has to be built after this call,
            // not before it.
            decode(encoded, key);
            logMessage(new String(encoded, StandardCharsets.UTF_8).intern());
            return true;
        }
        return false;
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    /**
     * Reports true only for the first line that starts with the decoded prefix, ignoring case,
     * when the number after it is positive. Any exception, such as a missing or unreadable file or
     * a malformed number, is swallowed and gives false.
     */
    public final boolean hasPositiveFileEntry() {
        byte[] encodedPrefix = {};
        byte[] prefixKey = {};
        decode(encodedPrefix, prefixKey);
        String key = new String(encodedPrefix, StandardCharsets.UTF_8).intern();

        try {
            byte[] encodedPath = {};
            byte[] pathKey = {};
            decode(encodedPath, pathKey);
            String path = new String(encodedPath, StandardCharsets.UTF_8).intern();
            // The reader uses a 1000-character buffer; try-with-resources closes the stream on
            // every exit, including the early return below.
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    new FileInputStream(path)
                ), 1000
            )) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The length test requires at least one character past the prefix. The value
                    // is taken from prefix length + 1, so the character right after the prefix is
                    // skipped as a separator, and surrounding spaces are trimmed: a line made of
                    // the prefix followed by ":  42" yields 42.
                    if (line.length() > key.length() && line.substring(0, key.length()).equalsIgnoreCase(key)) {
                        // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so
                        // "010" reads as 8; an empty or non-numeric rest throws
                        // NumberFormatException, which the catch below turns into false.
                        int value = Integer.decode(line.substring(key.length() + 1).trim());
                        if (value > 0) {
                            byte[] encoded = {};
                            byte[] messageKey = {};
                            decode(encoded, messageKey);
                            logMessage(new String(encoded, StandardCharsets.UTF_8).intern());
                            return true;
                        }
                        // Only the first matching line is evaluated.
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public final boolean isHooked() {
        return false;
    }

    /**
     * Debug.isDebuggerConnected reports whether a Java debugger is attached to this process right
     * now; a hit is logged and returns true.
     */
    public final boolean isDebuggerAttached() {
        if (Debug.isDebuggerConnected()) {
            byte[] encoded = {};
            byte[] key = {};
            decode(encoded, key);
            logMessage(new String(encoded, StandardCharsets.UTF_8).intern());
            return true;
        }
        return false;
    }

    public void performCheck(Context context) {
        // The first two CheckState arguments are negated probe results, so each is true when its
        // probe found nothing. For example, a debuggable build with no attached debugger and no
        // positive file entry gives CheckState(false, true, true).
        super.persist(resolve(() -> {
            // Non-short-circuit so that both checks always run.
            boolean debuggerCheck = isDebuggerAttached() | isDebuggable(context);
            boolean fileCheck = hasPositiveFileEntry();

            return new CheckState(!debuggerCheck, !fileCheck, true);
        }));
    }

    @Override
    public boolean isActive() {
        return true;
    }

    // Decodes data in place with the given key.
    private static void decode(byte[] data, byte[] key) {
        // Runs as a loop over a switch: each pass derives a case label from state through fixed
        // arithmetic, runs one case, and that case sets state for the next pass. The method
        // returns only from case 373627814.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remaining = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(low, high, 1, -1 - low | -1 - high);
            int step = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (step - 814310662 - (step & 0xcf769afa) * 2) {
                // The expression 0 - (0 - tail) is just tail, and (a & ~b) * 2 - (a ^ b) equals a
                // - b, so the key byte read here sits at index length - tail; remaining is then
                // set to tail.
                case -2000520841:
                    {
                        int length = target.length;
                        int index = 0 - (0 - tail);
                        double value = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        remaining = tail;
                        continue;
                    }
                // Handles one 4-byte word at offset. For the multiple-of-4 offsets used here, idx3
                // reduces to offset + 3 and idx2 to offset + 2. Key and data are read
                // little-endian from the same positions, so the key array must reach at least as
                // far as the data or an ArrayIndexOutOfBoundsException follows.
                case -870579640:
                    {
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPart = ~((0xb46b5cf6 | ~keyShifted2 | keyHigh) - (keyShifted2 & 0xb46b5cf6 | keyHigh));
                        int idx1 = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyShifted1 + keyPart - (keyShifted1 & keyPart) & ~keyByte0) + keyByte0;
                        byte dataTop = (byte) target[idx3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[idx2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPart = ~((dataHigh | (~dataShifted2 | 0xaf2f3113)) - (dataShifted2 & 0xaf2f3113 | dataHigh));
                        int dataByte1 = target[idx1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = IntSum.sum(dataShifted1, dataPart, 1, -1 - dataShifted1 | -1 - dataPart);
                        int dataWord = dataUpper - 1 - (~(target[offset] & 0xff) | dataUpper);
                        double value = keyWord;
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        // saltedKey is shiftedKey + 0xe715d017, because (a ^ b) + 2(a & b) = a +
                        // b, and result is saltedKey ^ dataWord, because a + b - 2(a & b) = a ^ b;
                        // both wrap at 32 bits.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        int result = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // Writes the word back little-endian over the same four bytes, which is
                        // what makes the decoding happen in place.
                        target[offset] = (byte) result;
                        target[idx1] = (byte) (result >>> 8);
                        target[idx2] = (byte) (result >>> 16);
                        target[idx3] = (byte) (result >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int rest = LengthMixer.mix(target.length, 4, 0, 0);
                        long position = offset;
                        // limit is length - rest by the identity (a & ~b) * 2 - (a ^ b) = a - b.
                        // Another word is taken while offset is below it; otherwise the case
                        // breaks to the shared state set after the switch.
                        long limit = (length & ~rest) * 2 - (length ^ rest);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // tail counts the bytes past the last whole word, for example 2 for a
                        // 10-byte array. A zero tail selects one next state and a positive tail
                        // another.
                        tail = target.length % 4;
                        long position = tail;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // Adds a second key byte into the key byte at index, using (a ^ b) + 2(a & b) = a
                // + b wrapped to a byte, so this case writes into the caller's key array as well
                // as reading it.
                case 298177592:
                    {
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        int index = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemaining, -4, 1, length), negRemaining * 3, 1);
                        byte current = keyBytes[index];
                        int length1 = target.length;
                        int back = 0 - negRemaining;
                        int bits = back | length1;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(back, 2, bits, length1 ^ back ^ bits)];
                        keyBytes[index] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                // All three index expressions reduce to length - remaining, and (a - b) + 2(~a &
                // b) = a ^ b, so the data byte there is XORed with the key byte at the same index.
                // For a 10-byte array with remaining 2, index 8 is handled and tail becomes 1.
                case 975213712:
                    {
                        int length = target.length;
                        int negRemaining = 0 - remaining;
                        int length1 = target.length;
                        int inverted = ~negRemaining;
                        byte current = target[(length1 | negRemaining) - (0xd8e528c6 & inverted & length1) + ((0xd8e528c6 | negRemaining) & length1)];
                        int length2 = target.length;
                        byte other = keyBytes[(length2 ^ inverted) + (length2 | negRemaining) * 2 + 1];
                        target[(length | negRemaining) * 2 - (length ^ negRemaining)] = (byte) ((byte) ((byte) other - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~other & current)));
                        // tail becomes remaining - 1. When remaining is below 2, this was the last
                        // leftover byte, and it leads to the same next state as a zero tail.
                        tail = ~remaining + remaining * 2;
                        long position = remaining;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // Binds key and data to the working variables and sets offset to 0. The expression
                // (a & ~b) - (~a & b) is length - length % 4, the whole-word part; when it is
                // zero, as for a 3-byte array, the word case is skipped.
                case 1548321255:
                    {
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        target = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Cases that break, and any label with no case, all continue from this shared next
            // state.
            state = 1621215041;
        }
    }
}
