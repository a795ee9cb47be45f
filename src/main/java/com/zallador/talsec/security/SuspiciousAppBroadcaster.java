/*
 * Forwards threat reports as in-process broadcasts through LocalBroadcastManager. The
 * ThreatListener callbacks reportSuspiciousApps and reportCode hand off to broadcastSuspiciousApps
 * and sendMessage. Those methods build an Intent whose action and extra keys are interned strings
 * decoded at call time by decode, then send it. Besides the broadcast manager, an instance holds
 * only the settings and progress listener passed to the constructor, returned unchanged by
 * getReactionCodes and getTrace. decode is a state-driven loop that XORs data with key material,
 * first a 32-bit word at a time and then byte by byte.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SuspiciousAppBroadcaster implements ThreatListener {

    /**
     * Both constants are interned strings decoded from fixed byte arrays once, when the class
     * initializes.
     */
    public static final String EMPTY_PREFIX;
    public static final String EMPTY_SUFFIX;
    /**
     * Set once in the constructor; every broadcast this class sends goes through it, so receivers
     * must be registered with the same manager in this process.
     */
    public final LocalBroadcastManager broadcastManager;
    public final DebugFlags.AppSettings settings;
    public final ScanResult.ProgressListener listener;

    static {
        byte[] prefixBytes = {};
        decode(prefixBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY_PREFIX = new String(prefixBytes, charset).intern();
        byte[] suffixBytes = {};
        decode(suffixBytes, new byte[]{});
        EMPTY_SUFFIX = new String(suffixBytes, charset).intern();
    }

    public SuspiciousAppBroadcaster(Context context, DebugFlags.AppSettings settings, ScanResult.ProgressListener listener)
    {
        // getInstance returns one process-wide manager, so every instance shares one receiver
        // registry.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.settings = settings;
        this.listener = listener;
    }

    @Override
    public ScanResult.ProgressListener getTrace() {
        return this.listener;
    }

    @Override
    public void setCode(Integer code) {

    }

    @Override
    public DebugFlags.AppSettings getReactionCodes() {
        return this.settings;
    }

    /**
     * Builds one Intent per call, with the tag in a string extra and the whole list in a
     * parcelable list extra; the action and both keys are decoded afresh on every call.
     */
    public final void broadcastSuspiciousApps(String tag, ArrayList<SuspiciousAppInfo> suspiciousApps) {
        byte[] actionBytes = {};
        // decode changes the array in place, so the String is built from the bytes only after this
        // call returns.
        decode(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intent intent = new Intent(new String(actionBytes, charset).intern());
        byte[] messageKeyBytes = {};
        decode(messageKeyBytes, new byte[]{});
        intent.putExtra(new String(messageKeyBytes, charset).intern(), tag);
        byte[] appsKeyBytes = {};
        decode(appsKeyBytes, new byte[]{});
        intent.putParcelableArrayListExtra(new String(appsKeyBytes, charset).intern(), suspiciousApps);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void reportSuspiciousApps(String tag, ArrayList<SuspiciousAppInfo> suspiciousApps) {
        broadcastSuspiciousApps(tag, suspiciousApps);
    }

    @Override
    public void reportCode(Integer code, String reason) {
        // A null code is handled like code 1, and the reason is broadcast.
        if (code == null) {
            sendMessage(reason);
            return;
        }
        switch (code.intValue()) {
            // Code 0 sends no broadcast at all.
            case 0:
                return;
            case 1:
                sendMessage(reason);
                return;
            // Any other code only decodes and interns two strings and sends nothing.
            default: {
                byte[] firstBytes = {};
                decode(firstBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(firstBytes, charset).intern();
                byte[] secondBytes = {};
                decode(secondBytes, new byte[]{});
                new String(secondBytes, charset).intern();
                return;
            }
        }
    }

    /**
     * Unlike broadcastSuspiciousApps, no list extra is attached; only the reason goes under the
     * message key.
     */
    public final void sendMessage(String reason) {
        byte[] actionBytes = {};
        decode(actionBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        Intent intent = new Intent(new String(actionBytes, charset).intern());
        byte[] messageKeyBytes = {};
        decode(messageKeyBytes, new byte[]{});
        intent.putExtra(new String(messageKeyBytes, charset).intern(), reason);
        this.broadcastManager.sendBroadcast(intent);
    }

    // Decodes the given bytes in place with the key.
    public static void decode(byte[] data, byte[] key) {
        // buffer is later pointed at this same array, so every write in the loop lands in the
        // caller's data array.
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // state selects the next case. Unmatched values and cases that break reset state to
        // 1621215041, and the loop ends only at the case that returns.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // The dispatch value is derived from state through these mask and sum steps on every
            // pass; the case labels are compared with that result, not with state itself.
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, masked, 1, -1 - shifted | -1 - masked);
            int step = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (step - 814310662 - (step & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // Reads the key byte at buffer.length - remainder, so key must be at least
                        // as long as data or this throws ArrayIndexOutOfBoundsException.
                        int length = buffer.length;
                        int index = 0 - (0 - remainder);
                        double sample = (byte) keyBytes[(length & ~index) * 2 - (length ^ index)];
                        // Any comparison with Double.NaN is false, so the ternary yields 1 and
                        // flag keeps its value of 1.
                        if ((sample < Double.NaN ? -1 : sample == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex records how many trailing bytes are left for the byte-wise
                        // cases.
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // Since offset is always a multiple of 4, index3 and index2 are offset + 3
                        // and offset + 2; for offset 8, 8 | 0xfffffffc is -4, so index3 = 8 - 1 +
                        // 4 = 11.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // The masks reduce to multiplying each byte by 0x1000000, 0x10000 or
                        // 0x100, and the lowest-index byte is added last, giving a little-endian
                        // 32-bit word.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyHigh) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int index1 = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = IntSum.sum(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(buffer[offset] & 0xff) | dataPartial);
                        double keyValue = keyWord;
                        // A comparison with NaN yields 1 and 1 >>> 31 is 0, so the key word is not
                        // shifted.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // x ^ c plus twice x & c equals x + c, so this adds 0xe715d017 to the key
                        // word.
                        int saltedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2(a & b) equals a ^ b, so the result is the data word XOR the
                        // salted key.
                        int result = saltedKey + dataWord - (saltedKey & dataWord) * 2;
                        // The bytes go back in the same little-endian order they were read.
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Equals offset + 4, because bit 2 of offset is handled by the carry term.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int aligned = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long current = offset;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so words are processed while offset
                        // < buffer.length - LengthMixer.mix(buffer.length, 4, 0, 0).
                        long limit = (length & ~aligned) * 2 - (length ^ aligned);
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // A remainder of 0 leads away from the tail cases; otherwise that many
                        // trailing bytes remain, for example 2 for a 10-byte array.
                        remainder = buffer.length % 4;
                        long current = remainder;
                        long one = 1;
                        int below = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int target = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[target];
                        int length1 = buffer.length;
                        int tail = 0 - negTail;
                        int combined = tail | length1;
                        byte other = keyBytes[ReverseArithmeticOps.subtractProductAdd(tail, 2, combined, length1 ^ tail ^ combined)];
                        // (o ^ c) + 2(o & c) equals o + c, so keyBytes[target] becomes the byte
                        // sum of two key bytes, and the caller's key array is changed as well.
                        keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                // The only exit from the loop.
                case 373627814:
                    return;
                case 975213712:
                    {
                        // The write index reduces to buffer.length - tailIndex; with 10 bytes and
                        // tailIndex 2, index 8 is handled first, then index 9.
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int length1 = buffer.length;
                        int invTail = ~negTail;
                        byte dataByte = buffer[(length1 | negTail) - (0xd8e528c6 & invTail & length1) + ((0xd8e528c6 | negTail) & length1)];
                        int length2 = buffer.length;
                        byte keyByte = keyBytes[(length2 ^ invTail) + (length2 | negTail) * 2 + 1];
                        // k - d + 2(~k & d) equals k ^ d, so the stored byte is key XOR data.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t equals t - 1, counting the tail down; a tailIndex below 2 picks
                        // a different next state from larger values.
                        remainder = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long two = 2;
                        int below = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        // (a & ~b) - (~a & b) equals a - b, so an array shorter than 4 bytes has
                        // no whole word and takes the other branch.
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The setup case binds key and buffer and zeroes offset before any other
                        // case reads them.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }
}
