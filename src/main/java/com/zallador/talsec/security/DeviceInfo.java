/*
 * Captures a device's name, OS version and build identifier from an InfoProvider once, at
 * construction, and serializes the non-null ones into a JSONObject. JSON keys, both the static
 * constants built at class load and the ones rebuilt inside toJson, come from byte arrays passed
 * through this class's own decode and then interned. decode rewrites its first argument in place.
 * A loop dispatches on a state integer, with separate cases for setup, whole 4-byte words,
 * leftover tail bytes, key-byte updates and exit.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device values read from an {@link InfoProvider}.
 */
public final class DeviceInfo {
    /**
     * Filled by the static block; toJson rebuilds its keys inline rather than reading these
     * fields.
     */
    public static final String keyDeviceName;
    public static final String keyOsVersion;
    public static final String keyBuildId;

    static {
        // Same decode, UTF-8 and intern pattern for each key, with an empty key array passed to
        // decode.
        byte[] deviceNameKey = {};
        decode(deviceNameKey, new byte[]{});
        keyDeviceName = new String(deviceNameKey, StandardCharsets.UTF_8).intern();
        byte[] osVersionKey = {};
        decode(osVersionKey, new byte[]{});
        keyOsVersion = new String(osVersionKey, StandardCharsets.UTF_8).intern();
        byte[] buildIdKey = {};
        decode(buildIdKey, new byte[]{});
        keyBuildId = new String(buildIdKey, StandardCharsets.UTF_8).intern();
    }

    /**
     * Device name.
     */
    public final String deviceName;
    /**
     * Operating system version.
     */
    public final String osVersion;
    /**
     * Build identifier.
     */
    public final String buildId;

    /**
     * Each provider value is read exactly once, so later changes in the provider are not seen; a
     * null infoProvider throws NullPointerException on the first call.
     */
    public DeviceInfo(final InfoProvider infoProvider) {
        this.deviceName = infoProvider.getDeviceName();
        this.osVersion = infoProvider.getOsVersion();
        this.buildId = infoProvider.getBuildId();
    }

    /**
     * @return JSONObject representation of this object
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // Null fields are skipped, so a key appears only when its value exists; a provider
        // returning only nulls yields an empty object.
        if (deviceName != null) {
            byte[] key = {};
            decode(key, new byte[]{});
            jsonObject.put(new String(key, StandardCharsets.UTF_8).intern(), deviceName);
        }
        if (osVersion != null) {
            byte[] key = {};
            decode(key, new byte[]{});
            jsonObject.put(new String(key, StandardCharsets.UTF_8).intern(), osVersion);
        }
        if (buildId != null) {
            byte[] key = {};
            decode(key, new byte[]{});
            jsonObject.put(new String(key, StandardCharsets.UTF_8).intern(), buildId);
        }

        return jsonObject;
    }

    /**
     * Decodes {@code bytes} in place using {@code keyBytes}; written as a flattened state machine.
     */
    public static void decode(byte[] bytes, byte[] keyBytes) {
        // source aliases bytes and data is later set to source, so every write lands in the
        // caller's array.
        byte[] source = bytes;
        byte[] data = null;
        int state = -585497720;
        int index = 0;
        int wordIndex = 0;
        int tailIndex = 0;
        byte[] key = null;
        // Each pass maps state to a case label through the folding arithmetic and StateMixer.mix.
        // state is preset to -1057239115 before the switch, so a case that continues without
        // assigning keeps that value, and a pass that breaks gets -2079636786 at the bottom.
        while (true) {
            int shiftedState = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int highState = state >>> 8;
            int folded = ~((~highState | 0xf1cb17fb | shiftedState) - (highState & 0xf1cb17fb | shiftedState));
            int mixed = -1081514022 - (folded & 2 | -10362931 - folded);
            int branch = StateMixer.mix(mixed | 0xe67a7917, 2, mixed, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        int writeLength = data.length;
                        int negIndex = 0 - index;
                        int readLength = data.length;
                        int offset = 0 - negIndex;
                        // offset equals index, and (readLength & ~offset) - (~readLength & offset)
                        // is readLength - index. The key index and the write index also reduce to
                        // data.length - index, so one byte counted from the end is handled: length
                        // 10 and index 2 touch position 8.
                        byte dataByte = data[(readLength & ~offset) - (~readLength & offset)];
                        int keyLength = data.length;
                        byte keyByte = key[(keyLength | negIndex) - (0x9bfb9859 & ~negIndex & keyLength) + ((negIndex | 0x9bfb9859) & keyLength)];
                        // 2(k | d) - k - d equals k XOR d, so the byte at data.length - index is
                        // XORed with the key byte at the same position.
                        data[(writeLength | negIndex) * 2 - (writeLength ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // 4 - ((5 - index) | (index & 2)) gives index - 1 for index 1, 2 and 3
                        // (results 0, 1 and 2). The next state depends on whether index is below
                        // 2.
                        tailIndex = 4 - (5 - index | index & 2);
                        long current = index;
                        long limit = 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // The test expression reduces to length + negRemainder, that is length -
                        // length % 4. So flag is cleared when no whole 4-byte word exists: length
                        // 3 gives 3 - 3 = 0. With flag set, state becomes -1469476344; otherwise
                        // it becomes 1251644638.
                        int length = bytes.length;
                        int negRemainder = 0 - bytes.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        key = keyBytes;
                        data = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = data.length;
                        int negIndex = 0 - index;
                        // position and the second key read both reduce to data.length - index, so
                        // otherByte is keyByte itself. The written value then equals keyByte -
                        // negated, which doubles that key byte modulo 256 (5 becomes 10). The case
                        // continues without setting state, so the preset -1057239115 stands.
                        int position = (length | negIndex) - (0xe14783f0 & ~negIndex & length) + ((negIndex | 0xe14783f0) & length);
                        byte keyByte = key[position];
                        int otherLength = data.length;
                        byte otherByte = key[(negIndex | otherLength) * 2 - (otherLength ^ negIndex)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | otherByte;
                        key[position] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (otherByte ^ negated ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // (-1 - wordIndex | 0xfffffffc) is ~(wordIndex & 3), so for wordIndex a
                        // multiple of 4 the offsets fourth, third and second are wordIndex+3, +2
                        // and +1: wordIndex 8 gives fourth = 8 + 4 - 1 = 11.
                        int fourth = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyFourth = (byte) key[fourth];
                        // The sign-dependent product equals keyFourth << 24 for either sign of the
                        // byte. The third and second bytes are masked to 0..255, so ~x & 0x10000
                        // and ~x & 0x100 are constant, and those products are x << 16 and x << 8.
                        int keyHigh = (keyFourth & 0x1000000) * (keyFourth | 0x1000000) + (keyFourth & 0xfeffffff) * (~keyFourth & 0x1000000);
                        int secondBit = wordIndex & 2;
                        int third = wordIndex + 2 - secondBit;
                        int keyThird = key[third] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyThirdShifted | keyHigh) - (keyThirdShifted & 0x1bdaa809 | keyHigh));
                        int second = wordIndex + 1 - (wordIndex & 1);
                        int keySecond = key[second] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyUpperThree = ~((keyUpper | (~keySecondShifted | 0x4f34c9ef)) - (keySecondShifted & 0x4f34c9ef | keyUpper));
                        int keyFirst = key[wordIndex] & 0xff;
                        // The shifted key bytes are merged with IntSum.sum into keyWord; the data
                        // word below is assembled the same way from the same four offsets.
                        int keyWord = IntSum.sum(keyUpperThree, keyFirst, 1, -1 - keyUpperThree | -1 - keyFirst);
                        byte dataFourth = (byte) data[fourth];
                        int dataHigh = (dataFourth & 0x1000000) * (dataFourth | 0x1000000) + (0xfeffffff & dataFourth) * (~dataFourth & 0x1000000);
                        int dataThird = data[third] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = IntSumMinus.combine(~dataHigh & 0x622bed86 & dataThirdShifted, dataThirdShifted, dataHigh, (0x622bed86 | dataHigh) & dataThirdShifted);
                        int dataSecond = data[second] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataSecondShifted | 0x853f6546)) - (0x853f6546 & dataSecondShifted | dataUpper));
                        int dataFirst = data[wordIndex] & 0xff;
                        int dataWord = IntSum.sum(dataUpperThree, dataFirst, 1, -1 - dataUpperThree | -1 - dataFirst);
                        // NaN comparisons are false, so the ternary gives 1 and 1 >>> 31 is 0; the
                        // shift is by zero and shiftedKey equals keyWord.
                        double probe = keyWord;
                        int shiftedKey = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2(a & b) equals a XOR b, so result is the data word XORed with
                        // the key word; it is written back low byte first to the four offsets.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        data[wordIndex] = (byte) result;
                        data[second] = (byte) (result >>> 8);
                        data[third] = (byte) (result >>> 16);
                        data[fourth] = (byte) (result >>> 24);
                        // With secondBit 0, -15 - wordIndex is ~(wordIndex + 14), so the new
                        // wordIndex is wordIndex + 4: 8 becomes 12.
                        wordIndex = -11 - (-15 - wordIndex | secondBit);
                        int length = data.length;
                        int remainder = LengthMixer.mix(data.length, 4, 0, 0);
                        long current = wordIndex;
                        // (length & ~remainder)*2 - (length ^ remainder) equals length -
                        // remainder. State goes to -1469476344 while wordIndex is below that limit
                        // and to 1251644638 otherwise; the -897645243 assignment is overwritten
                        // whenever less is set.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (less != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = data.length;
                        int negTail = 0 - tailIndex;
                        // The key index reduces to data.length - tailIndex. The NaN comparison
                        // yields 1, so flag stays 1, state becomes -1057239115 and index takes
                        // tailIndex.
                        double probe = (byte) key[(length | negTail) - (~negTail & 0x310b7971 & length) + ((0x310b7971 | negTail) & length)];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        index = tailIndex;
                        continue;
                    }
                case 2013813686:
                    {
                        // tailIndex is the number of bytes after the last whole word, 0 to 3 (2
                        // for length 10). The next state depends on whether it is below 1, that
                        // is, whether any tail exists.
                        tailIndex = data.length % 4;
                        long current = tailIndex;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any label without its own case sends the next pass to -897645243.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }
}
