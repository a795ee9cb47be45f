/*
 * Checks whether an Android secure setting, whose name is decoded from bytes at run time, reads 1,
 * and saves the outcome. check delegates to runCheck, which hands a lambda to evaluate and passes
 * what evaluate returns to saveSettings. The lambda calls isSettingEnabled and puts the negation
 * of its answer first in the CheckState. isSettingEnabled decodes each string it needs just before
 * use with the private decode. When the setting is on, it also calls report with two more decoded
 * strings before returning true.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DeveloperSettingsCheck extends EncodedStringBase {
    public DeveloperSettingsCheck(EventBus bus, ThreatListener listener) {
        super(bus, listener);
    }

    @Override
    public void check(final Context ctx) {
        runCheck(ctx);
    }

    public void runCheck(final Context ctx) {
        // The lambda is only built here; the setting is read when evaluate runs it, and
        // saveSettings stores whatever evaluate returns.
        super.saveSettings(evaluate(() -> {
            boolean enabled = isSettingEnabled(ctx);
            // A setting value of 1 yields CheckState(false, true, true) and any other value yields
            // CheckState(true, true, true); the last two arguments never change.
            return new CheckState(!enabled, true, true);
        }));
    }

    public final boolean isSettingEnabled(Context ctx) {
        ContentResolver contentResolver = ctx.getContentResolver();
        byte[] settingBytes = {};
        // decode fills the freshly built array in place, so it has to run before new String reads
        // the array; intern() then returns the pooled copy of the name.
        decode(settingBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // getInt with default 0 returns 0 when the setting is absent, so a missing setting counts
        // as off, and only the exact value 1 counts as on; a value of 2 does not.
        if (Settings.Secure.getInt(contentResolver, new String(settingBytes, charset).intern(), 0) == 1) {
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            String first = new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            decode(secondBytes, new byte[]{});
            // report runs before the true return, inside the same evaluate call that builds the
            // CheckState.
            report(first, new String(secondBytes, charset).intern());
            return true;
        }
        return false;
    }

    // Decodes the bytes of data in place using key.
    private static void decode(byte[] data, byte[] key) {
        // input keeps data for the setup case, which copies it and key into the working fields.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int tailIndex = 0;
        // state drives the loop: each pass derives a switch key from state, runs one case, and
        // that case either continues with a new state, returns, or breaks to the fallback state
        // set after the switch.
        int state = 1180709023;
        byte[] dataBytes = null;
        while (true) {
            // high equals state << 24: if bit 24 of state is set the first product is state *
            // 0x1000000 and the second is 0, otherwise the reverse, so either way only the low
            // byte survives, moved to the top.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int flag = 1;
            int rotated = IntSum.sum(low, high, 1, -1 - low | -1 - high);
            int mixed = (rotated ^ 0xf3f8baed) + (rotated & 0xf3f8baed) * 2;
            switch (mixed - 814310662 - (mixed & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = dataBytes.length;
                        int tailCopy = 0 - (0 - tail);
                        // The index (length & ~tail) * 2 - (length ^ tail) equals length - tail;
                        // with 7 data bytes and tail 3 it reads key byte 4, and a key shorter than
                        // that throws.
                        double value = (byte) keyBytes[(length & ~tailCopy) * 2 - (length ^ tailCopy)];
                        // Every comparison with Double.NaN is false, so the comparison yields 1,
                        // flag stays 1 and state becomes 1565752577; tail is then copied into
                        // tailIndex for the leftover-byte cases.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tailIndex = tail;
                        continue;
                    }
                case -870579640:
                    {
                        // For offset a multiple of 4, offset - 1 - (offset | ~3) is offset + 3 and
                        // offset + 3 + (~offset | ~2) is offset + 2; offset 8 gives 11 and 10.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[byte3Index];
                        // keyPart3 is keyByte3 << 24 by the same product trick as high; masking
                        // with 0xff leaves bits 16 and 8 of the complement set, so keyPart2 is
                        // keyByte2 << 16 and keyPart1 is keyByte1 << 8.
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int byte2Index = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[byte2Index] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        // The subtrahend's bits all lie inside the minuend, so the difference acts
                        // bitwise and the complement leaves exactly keyPart2 | keyPart3.
                        int keyUpper = ~((0xb46b5cf6 | ~keyPart2 | keyPart3) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int byte1Index = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[byte1Index] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // p + u - (p & u) is p | u, and (x & ~b) + b is x | b, so keyWord is
                        // keyPart1 | keyUpper | keyByte0.
                        int keyWord = (keyPart1 + keyUpper - (keyPart1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) dataBytes[byte3Index];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[byte2Index] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        // dataUpper reduces to dataPart2 | dataPart3 in the same way, and dataWord
                        // adds the byte at offset into the low 8 bits.
                        int dataUpper = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataPart3));
                        int dataByte1 = dataBytes[byte1Index] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataHigh = IntSum.sum(dataPart1, dataUpper, 1, -1 - dataPart1 | -1 - dataUpper);
                        int dataWord = dataHigh - 1 - (~(dataBytes[offset] & 0xff) | dataHigh);
                        double keyValue = keyWord;
                        // Because the NaN comparison yields 1, the shift count is 1 >>> 31, which
                        // is 0, so shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ b) + (a & b) * 2 is a + b, so maskedKey is shiftedKey + 0xe715d017,
                        // and the next line makes word maskedKey ^ dataWord.
                        int maskedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        // word goes back low byte first into the same four positions its data
                        // bytes came from.
                        dataBytes[offset] = (byte) word;
                        dataBytes[byte1Index] = (byte) (word >>> 8);
                        dataBytes[byte2Index] = (byte) (word >>> 16);
                        dataBytes[byte3Index] = (byte) (word >>> 24);
                        // offset advances by 4 through the same sum identity.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int tailLength = LengthMixer.mix(dataBytes.length, 4, 0, 0);
                        long position = offset;
                        // limit is length - tailLength, because (a & ~b) * 2 - (a ^ b) is a - b;
                        // while offset is below it the word step repeats, otherwise it breaks to
                        // the fallback state.
                        long limit = (length & ~tailLength) * 2 - (length ^ tailLength);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // tail is the count of leftover bytes, 0 to 3, and cannot be negative, so
                        // tail < 1 means none and selects state 986083301; otherwise state
                        // -1138188205 starts the leftover steps.
                        tail = dataBytes.length % 4;
                        long position = tail;
                        long limit = 1;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? 986083301 : 1621215041;
                        if (more != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int targetIndex = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1);
                        byte current = keyBytes[targetIndex];
                        int sameLength = dataBytes.length;
                        int position = 0 - negIndex;
                        int combined = position | sameLength;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(position, 2, combined, sameLength ^ position ^ combined)];
                        // The key byte at targetIndex becomes the 8-bit sum of the two key bytes,
                        // since (a ^ b) + 2 * (a & b) is a + b.
                        keyBytes[targetIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int sameLength = dataBytes.length;
                        int inverted = ~negIndex;
                        // All three index expressions reduce to length - tailIndex; with length 7
                        // and tailIndex 2, both arrays are read and written at index 5.
                        byte dataByte = dataBytes[(sameLength | negIndex) - (0xd8e528c6 & inverted & sameLength) + ((0xd8e528c6 | negIndex) & sameLength)];
                        int lengthCopy = dataBytes.length;
                        byte keyByte = keyBytes[(lengthCopy ^ inverted) + (lengthCopy | negIndex) * 2 + 1];
                        // k - d + 2 * (~k & d) equals k ^ d, so the data byte becomes its XOR with
                        // the key byte at the same index.
                        dataBytes[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~tailIndex + tailIndex * 2 is tailIndex - 1, so tail counts down; once
                        // tailIndex is below 2, the last byte at length - 1 is done and state
                        // 986083301 follows.
                        tail = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? 986083301 : 1621215041;
                        if (more != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // Setup stores key and input in the working fields that every other case
                        // reads, and resets offset.
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        // (length & ~t) - (~length & t) is length - t; 3 bytes give 0, so there is
                        // no whole word and state 1621215041 is chosen instead of 1910359311, the
                        // state the word step uses to repeat.
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        dataBytes = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Every case that breaks, and any key no case matches, lands on state 1621215041.
            state = 1621215041;
        }
    }

    @Override
    public boolean isCached() { return false; }
    @Override
    public boolean isEnabled() { return false; }
}
