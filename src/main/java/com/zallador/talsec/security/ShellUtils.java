package com.zallador.talsec.security;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ShellUtils {

    /**
     * Returns the first token before the delimiter, trimmed, or null when the stream yields none.
     * Closing the Scanner also closes the stream.
     */
    public static String readStream(InputStream is) {
        try (Scanner scanner = new Scanner(is)) {
            byte[] bytes = new byte[]{36, 57};
            deobfuscate(bytes, new byte[]{});
            return scanner.useDelimiter(new String(bytes, StandardCharsets.UTF_8).intern()).next().trim();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Every Exception, including IOException from exec, becomes null. Errors still propagate.
     */
    public static String execSafe(String command) {
        try {
            return execProcess(command);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when no stream is opened, otherwise the first trimmed token of the output.
     */
    public static String execProcess(String command) throws IOException {
        InputStream is = openProcessStream(command);
        if (is != null) {
            return readStream(is);
        }
        return null;
    }

    /**
     * Returns 0 when the method returns null, when the text isn't a valid int, or on any exception
     * during lookup, call or cast, so a returned 0 may also mean failure.
     */
    public static int invokeIntMethod(String command) {
        try {
            byte[] bytes = new byte[]{};
            deobfuscate(bytes, new byte[]{});
            Class<?> clazz = Class.forName(new String(bytes, StandardCharsets.UTF_8).intern());
            byte[] bytes1 = new byte[]{};
            deobfuscate(bytes1, new byte[]{});
            Method method = clazz.getMethod(new String(bytes1, StandardCharsets.UTF_8).intern(), String.class);
            // A null receiver works only for a static method. An instance method throws here and
            // the result is 0.
            String result = (String) method.invoke(null, command);
            if (result != null) {
                return Integer.parseInt(result);
            }
        } catch (Exception e) {}
        return 0;
    }

    /**
     * Runtime.exec(String) splits the command on whitespace without a shell, so quotes and pipes
     * are not interpreted. Only standard output is returned; the process is not waited for and its
     * error stream is not read.
     */
    public static InputStream openProcessStream(String command) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(command);
        if (process != null) {
            return process.getInputStream();
        }
        return null;
    }

    // Decodes the data array in place with the given key; the control flow is flattened into a state machine.
    public static void deobfuscate(byte[] data, byte[] key) {
        if (key.length == 0) return;
        // input keeps the caller's array, which setup binds as dataBytes, so decoding writes back
        // into it.
        byte[] input = data;
        byte[] keyBytes = null;
        int nextPos = 0;
        int wordIndex = 0;
        int pos = 0;
        int state = 1180709023;
        byte[] dataBytes = null;
        while (true) {
            // Same product identity as elsewhere: high is state << 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int merged = IntSum.sum(shifted, high, 1, -1 - shifted | -1 - high);
            // (x ^ c) + 2*(x & c) is x + c, so mixed is merged + 0xf3f8baed.
            int mixed = (merged ^ 0xf3f8baed) + (merged & 0xf3f8baed) * 2;
            switch (mixed - 814310662 - (mixed & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = dataBytes.length;
                        // 0 - (0 - nextPos) is nextPos, and the key index (length & ~next)*2 -
                        // (length ^ next) reduces to length - nextPos.
                        int next = 0 - (0 - nextPos);
                        double value = (byte) keyBytes[(length & ~next) * 2 - (length ^ next)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        pos = nextPos;
                        continue;
                    }
                case -870579640:
                    {
                        // wordIndex is a multiple of four, so idx3 is wordIndex + 3 and idx2 is
                        // wordIndex + 2. idx1 comes from IntSumMinus.combine.
                        int idx3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[idx3];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int idx2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyB2 = keyBytes[idx2] & 0xff;
                        // keyB2 is below 256, so bit 16 of ~keyB2 is set and keyB2Shifted is keyB2
                        // << 16.
                        int keyB2Shifted = keyB2 * (~keyB2 & 0x10000);
                        int keyHigh = ~((0xb46b5cf6 | ~keyB2Shifted | keyTopShifted) - (keyB2Shifted & 0xb46b5cf6 | keyTopShifted));
                        int idx1 = IntSumMinus.combine(0xf821c5cc & wordIndex, wordIndex, 1, 0xf821c5cd & wordIndex);
                        int keyB1 = keyBytes[idx1] & 0xff;
                        int keyB1Shifted = keyB1 * (~keyB1 & 0x100);
                        int keyB0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = (keyB1Shifted + keyHigh - (keyB1Shifted & keyHigh) & ~keyB0) + keyB0;
                        byte dataTop = (byte) dataBytes[idx3];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataB2 = dataBytes[idx2] & 0xff;
                        int dataB2Shifted = dataB2 * (~dataB2 & 0x10000);
                        int dataHigh = ~((dataTopShifted | (~dataB2Shifted | 0xaf2f3113)) - (dataB2Shifted & 0xaf2f3113 | dataTopShifted));
                        int dataB1 = dataBytes[idx1] & 0xff;
                        int dataB1Shifted = dataB1 * (~dataB1 & 0x100);
                        int dataMid = IntSum.sum(dataB1Shifted, dataHigh, 1, -1 - dataB1Shifted | -1 - dataHigh);
                        int dataWord = dataMid - 1 - (~(dataBytes[wordIndex] & 0xff) | dataMid);
                        double keyValue = keyWord;
                        // Comparisons with NaN are false, so the ternary gives 1, the shift amount
                        // is 0, and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // keyMixed is keyWord + 0xe715d017, and result is that sum XOR dataWord,
                        // since a + b - 2*(a & b) is a ^ b.
                        int keyMixed = (keyShifted ^ 0xe715d017) + (keyShifted & 0xe715d017) * 2;
                        int result = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        // Written back little-endian: wordIndex gets the low byte and idx3 the
                        // high byte.
                        dataBytes[wordIndex] = (byte) result;
                        dataBytes[idx1] = (byte) (result >>> 8);
                        dataBytes[idx2] = (byte) (result >>> 16);
                        dataBytes[idx3] = (byte) (result >>> 24);
                        // (w ^ 4) + 2*(w & 4) is w + 4, one word forward.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = dataBytes.length;
                        int rem = LengthMixer.mix(dataBytes.length, 4, 0, 0);
                        long current = wordIndex;
                        // 2*(a & ~b) - (a ^ b) is a - b, so limit is length - rem, and the word
                        // loop continues while wordIndex is below it.
                        long limit = (length & ~rem) * 2 - (length ^ rem);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        nextPos = dataBytes.length % 4;
                        long current = nextPos;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        // index comes from ByteMath5.combine and other's index from
                        // ReverseArithmeticOps.subtractProductAdd. The new key byte is other +
                        // current, since (a ^ b) + 2*(a & b) is a + b.
                        int index = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negPos, -4, 1, length), negPos * 3, 1);
                        byte current = keyBytes[index];
                        int otherLength = dataBytes.length;
                        int posBack = 0 - negPos;
                        int combined = posBack | otherLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(posBack, 2, combined, otherLength ^ posBack ^ combined)];
                        keyBytes[index] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = dataBytes.length;
                        int negPos = 0 - pos;
                        int sameLength = dataBytes.length;
                        int notNegPos = ~negPos;
                        // Both read indexes and the write index reduce to length - pos, and the
                        // stored value (k - d) + 2*(~k & d) equals k ^ d.
                        byte dataByte = dataBytes[(sameLength | negPos) - (0xd8e528c6 & notNegPos & sameLength) + ((0xd8e528c6 | negPos) & sameLength)];
                        int lengthAgain = dataBytes.length;
                        byte keyByte = keyBytes[(lengthAgain ^ notNegPos) + (lengthAgain | negPos) * 2 + 1];
                        dataBytes[(length | negPos) * 2 - (length ^ negPos)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~pos + 2*pos is pos - 1. With length 7, tail steps at pos 3, 2 and 1
                        // touch indexes 4, 5 and 6.
                        nextPos = ~pos + pos * 2;
                        long current = pos;
                        long limit = 2;
                        // less is 1 after the step at pos 1, the last leftover byte.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int rem = 0 - (0 - data.length % 4);
                        // (a & ~b) - (~a & b) is a - b, so flag says whether length - length % 4
                        // is positive, that is, whether data has at least one whole 4-byte word.
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        dataBytes = input;
                        wordIndex = 0;
                        continue;
                    }
                // Unlisted labels fall through to the fallback state set after the switch.
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
