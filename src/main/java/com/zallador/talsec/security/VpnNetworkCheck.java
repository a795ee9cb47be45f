/*
 * Security check that reports whether the device's active network carries a VPN transport. report
 * forwards to reportVpnState, which passes a supplier through evaluate and hands the outcome to
 * the base report. The supplier builds a CheckState whose first flag is the negation of the
 * hasVpnTransport result and whose other two flags are always true. hasVpnTransport returns false
 * when the connectivity service, the active network or its capabilities are unavailable, or when
 * anything in its try block throws. It logs two decoded strings only when a VPN is found. Like
 * SecureIdentityStore, it rebuilds its text from bytes rewritten in place by a private
 * decodeInPlace.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class VpnNetworkCheck extends SecurityCheckBase {
    /**
     * Returns a constant false; nothing in this class changes it.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Returns a constant false, independent of any state held by the check.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    public VpnNetworkCheck(EventBus eventBus, ThreatListener threatListener) {
        super(eventBus, threatListener);
    }

    /**
     * For example, a VPN on the active network yields CheckState(false, true, true), and no VPN
     * yields CheckState(true, true, true).
     */
    public void reportVpnState(Context context) {
        super.report(evaluate(() -> {
            boolean vpnActive = hasVpnTransport(context);
            return new CheckState(!vpnActive, true, true);
        }));
    }

    public final boolean hasVpnTransport(Context context) {
        // getSystemService(Class) can return null, and a missing service is treated as no VPN.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return false;
        }
        // Only the network currently in use is inspected. With no active network, the result is
        // false.
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        try {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // Capabilities can be null if the network goes away between the two calls. Both that
            // case and the absence of TRANSPORT_VPN return false before any decoding.
            if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;

            // On the VPN path, two strings are decoded and passed to log, and then the method
            // returns true.
            byte[] firstPart = {};
            decodeInPlace(firstPart, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String first = new String(firstPart, charset).intern();
            byte[] secondPart = {};
            decodeInPlace(secondPart, new byte[]{});
            log(first, new String(secondPart, charset).intern());
            return true;
        } catch (Exception e) {
            byte[] firstPart = {};
            decodeInPlace(firstPart, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            new String(firstPart, charset).intern();
            byte[] secondPart = {};
            decodeInPlace(secondPart, new byte[]{});
            new String(secondPart, charset).intern();
            e.toString();
            return false;
        }
    }

    // Transforms the given bytes in place using the key bytes.
    private static void decodeInPlace(byte[] data, byte[] key) {
        // Same state-machine layout as the loop in SecureIdentityStore, with its own state values
        // and word-mixing steps. The key must be at least as long as the data, because both arrays
        // are indexed at the same positions.
        byte[] source = data;
        byte[] keyBytes = null;
        int remaining = 0;
        int offset = 0;
        int current = 0;
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // Folds state into the switch selector through mixed bitwise arithmetic. Only the
            // exact resulting value matters to the cases.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, highBits, 1, -1 - shifted | -1 - highBits);
            int folded = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (folded - 814310662 - (folded & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        // Reads the key byte at buffer.length - remaining, since 2(a & ~b) - (a ^
                        // b) equals a - b. It then copies remaining into current for the tail
                        // steps.
                        int length = buffer.length;
                        int remainingCopy = 0 - (0 - remaining);
                        double keyByte = (byte) keyBytes[(length & ~remainingCopy) * 2 - (length ^ remainingCopy)];
                        if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        current = remaining;
                        continue;
                    }
                case -870579640:
                    {
                        // For offset a multiple of 4, index3 reduces to offset+3 and index2 to
                        // offset+2. Data bytes and key bytes at these positions are placed at
                        // shifts of 24, 16, 8 and 0.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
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
                        // a - 1 - (~b | a) equals a | b, so this ORs the lowest data byte into the
                        // word.
                        int dataWord = dataPartial - 1 - (~(buffer[offset] & 0xff) | dataPartial);
                        double keyWordValue = keyWord;
                        // Comparisons with NaN are false, so the compare yields 1 and 1 >>> 31 is
                        // 0. The shift amount is therefore zero.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ c) + 2(a & c) equals a + c, adding a fixed constant to the key
                        // word.
                        int offsetKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2(a & b) equals a ^ b, so the stored word is the offset key XOR
                        // the data word.
                        int result = offsetKey + dataWord - (offsetKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Moves offset to the next four-byte word, since (a ^ 4) + 2(a & 4) equals
                        // a + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long position = offset;
                        long limit = (length & ~negTail) * 2 - (length ^ negTail);
                        // Loops back for another word while offset is below limit. Otherwise the
                        // break leads to the fixed state after the switch.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // remaining is the count of tail bytes, 0 to 3. A value below 1 means no
                        // tail step is needed.
                        remaining = buffer.length % 4;
                        long position = remaining;
                        long limit = 1;
                        int isDone = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = isDone != 0 ? 986083301 : 1621215041;
                        if (isDone != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = buffer.length;
                        int negCurrent = 0 - current;
                        int keyIndex = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negCurrent, -4, 1, length), negCurrent * 3, 1);
                        byte keyByte = keyBytes[keyIndex];
                        int currentLength = buffer.length;
                        int position = 0 - negCurrent;
                        int combined = position | currentLength;
                        byte otherByte = keyBytes[ReverseArithmeticOps.subtractProductAdd(position, 2, combined, currentLength ^ position ^ combined)];
                        // (a ^ b) + 2(a & b) equals a + b, so the key byte becomes the sum of two
                        // key bytes. This rewrites the caller's key array in place.
                        keyBytes[keyIndex] = (byte) ((byte) (otherByte ^ keyByte) + (byte) ((byte) 2 * (byte) (otherByte & keyByte)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                // Both indices reduce to buffer.length - current. Since k - d + 2(~k & d) equals k
                // ^ d, the data byte there becomes key XOR data. remaining becomes current - 1,
                // and the steps stop once current is below 2.
                case 975213712:
                    {
                        int length = buffer.length;
                        int negCurrent = 0 - current;
                        int currentLength = buffer.length;
                        int inverted = ~negCurrent;
                        byte dataByte = buffer[(currentLength | negCurrent) - (0xd8e528c6 & inverted & currentLength) + ((0xd8e528c6 | negCurrent) & currentLength)];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(keyLength ^ inverted) + (keyLength | negCurrent) * 2 + 1];
                        buffer[(length | negCurrent) * 2 - (length ^ negCurrent)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        remaining = ~current + current * 2;
                        long counter = current;
                        long limit = 2;
                        int isDone = (counter < limit ? -1 : counter == limit ? 0 : 1) >>> 31 & 1;
                        state = isDone != 0 ? 986083301 : 1621215041;
                        if (isDone != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                // Setup step. It binds keyBytes and buffer to the arguments and resets offset. The
                // test reduces to length - length % 4 > 0, so for example a 2-byte array has no
                // full word and goes straight to the tail handling.
                case 1548321255:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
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

    /**
     * Base hook for running the check; it delegates to reportVpnState with the same context.
     */
    @Override
    public void report(Context context) {
        reportVpnState(context);
    }
}
