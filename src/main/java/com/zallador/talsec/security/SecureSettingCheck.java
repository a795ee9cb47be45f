/*
 * Reads one secure system setting through the content resolver and, when its value is 1, reports a
 * detection carrying two strings built by decode. check delegates to executeCheck, which runs the
 * read inside evaluate and hands the resulting CheckState to report. decode is a self-contained
 * state machine that rewrites its data array in place, first as full 4-byte little-endian words
 * and then byte by byte over any trailing remainder. Apart from the arrays passed in, all of its
 * working state lives in locals.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads a secure system setting and reports a detection when it is set to 1.
 */
public class SecureSettingCheck extends ReportingCheck {

    public SecureSettingCheck(EventBus eventBus, ThreatListener scanSession) {
        super(eventBus, scanSession);
    }

    @Override
    public void check(Context context) {
        executeCheck(context);
    }

    /**
     * The lambda turns the setting into a CheckState whose first argument is the negation of the
     * result, so a setting equal to 1 yields false there. The other two arguments are fixed at
     * true.
     */
    public void executeCheck(Context context) {
        super.report(evaluate(() -> {
            boolean enabled = isSecureSettingEnabled(context);
            return new CheckState(!enabled, true, true);
        }));
    }

    /**
     * Returns true only when the setting reads exactly 1. A missing setting falls back to the
     * default 0 and returns false.
     */
    public final boolean isSecureSettingEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] keyBytes = {};
        // decode rewrites the array in place, so the bytes are converted to a String only after
        // this call.
        decode(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // The decoded name is interned, so equal names share one String instance.
        if (Settings.Secure.getInt(contentResolver, new String(keyBytes, charset).intern(), 0) == 1) {
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            String first = new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            decode(secondBytes, new byte[]{});
            // The detection is reported from here, before the method returns true, so executeCheck
            // receives the result only after reporting has happened.
            reportDetection(first, new String(secondBytes, charset).intern());
            return true;
        }
        return false;
    }

    /**
     * Decodes the given bytes in place with the given key.
     */
    public static void decode(byte[] data, byte[] key) {
        // output is later set to source, so every write below lands in the caller's data array.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int tail = 0;
        int tailPos = 0;
        int offset = 0;
        byte[] output = null;
        while (true) {
            // Each pass derives a case selector from state through bitwise arithmetic. The cases
            // pick the next step by assigning state, and a selector that matches no case falls
            // through to the assignment at the bottom of the loop.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = output.length;
                        int negTail = 0 - tail;
                        // A comparison with NaN is always false, so the expression yields 1, and
                        // state below is always 935800592.
                        double keyValue = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        // tailPos starts at the remainder length and counts the trailing bytes
                        // still to process.
                        tailPos = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        int hasWords;
                        // The expression equals length minus remainder. It is positive only when
                        // at least one full 4-byte word exists, so a 6-byte array takes the word
                        // path and a 3-byte array skips it.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        output = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = output.length;
                        int negPos = 0 - tailPos;
                        // This works out to length minus tailPos. With length 7 and tailPos 3, it
                        // is index 4.
                        int keyIndex = (length | negPos) * 2 - (length ^ negPos);
                        byte current = keyBytes[keyIndex];
                        int otherLength = output.length;
                        // This index is the same as keyIndex, so other and current are the same
                        // byte.
                        byte other = keyBytes[(negPos | otherLength) - (0x45569591 & ~negPos & otherLength) + ((negPos | 0x45569591) & otherLength)];
                        // With both operands equal, this reduces to twice the key byte, truncated
                        // to a byte.
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For a 4-aligned offset, the three indices below work out to offset+3,
                        // offset+2 and offset+1. Together with offset, they assemble the key and
                        // data words little-endian.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntSum.sum(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) output[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataByte1 = output[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = output[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        // Because the NaN comparison always gives 1, the shift amount is 1>>>31 =
                        // 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataPartial2 = (dataPartial ^ ~dataMid) + (dataPartial | dataMid) * 2 + 1;
                        int dataPartial3 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial3 | dataLow) - (0x8249843b & ~dataLow & dataPartial3) + ((dataLow | 0x8249843b) & dataPartial3);
                        int decodedWord = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The result is stored back little-endian, one byte at each of the four
                        // indices.
                        output[offset] = (byte) decodedWord;
                        output[index1] = (byte) (decodedWord >>> 8);
                        output[index2] = (byte) (decodedWord >>> 16);
                        output[index3] = (byte) (decodedWord >>> 24);
                        // For a 4-aligned offset, this equals offset + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = output.length;
                        int negRemainder = 0 - output.length % 4;
                        long offsetLong = offset;
                        // The limit equals length minus length % 4. For length 10, it is 8, so
                        // words start at offsets 0 and 4 only.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (offsetLong < limit ? -1 : offsetLong == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // The remainder after the full words is 0 to 3 bytes. When it is zero, a
                        // different state is chosen than when bytes remain.
                        tail = output.length % 4;
                        long tailLong = tail;
                        long one = 1;
                        int noTail = (tailLong < one ? -1 : tailLong == one ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = output.length;
                        int negPos = 0 - tailPos;
                        int pos = 0 - negPos;
                        int posOrLength = pos | length;
                        int dataLength = output.length;
                        // All three indices in this step reduce to length minus tailPos. With
                        // length 7 and tailPos 3, the step reads and writes index 4.
                        byte dataByte = output[(pos ^ dataLength) - (~dataLength & pos) * 2];
                        int keyLength = output.length;
                        byte keyByte = keyBytes[(negPos | keyLength) * 2 - (keyLength ^ negPos)];
                        // ~k + 2*(k|1) equals k ^ 1. The trailing ^ 1 cancels that, so the byte is
                        // XORed with the key byte at the same index.
                        output[posOrLength - pos * 2 + (length ^ pos ^ posOrLength)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // This equals tailPos - 1, moving one byte toward the end of the array.
                        // The loop finishes the remainder once tailPos drops below 2.
                        tail = ~tailPos + tailPos * 2;
                        long tailPosLong = tailPos;
                        long two = 2;
                        int done = (tailPosLong < two ? -1 : tailPosLong == two ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? -1216566512 : 935800592;
                        if (done != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            state = 935800592;
        }
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isExempt() {
        // cannot be exempt
        return false;
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean shouldSkip() {
        return false;
    }
}
