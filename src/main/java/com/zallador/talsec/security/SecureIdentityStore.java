/*
 * Keeps a per-install identifier and a byte payload in the preference store that
 * SecurePreferences2 provides, and exposes the path reported by an AssetVerifier built for the
 * same context. The constructor reads the identifier, or on first use creates a random UUID and
 * stores it, so later instances on the same store return the same value. Payload bytes go into the
 * store as single-line Base64 text and come back decoded. Every preference name is held as bytes
 * that decodeInPlace rewrites in place; the bytes are then read as UTF-8 and interned at the point
 * of use.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class SecureIdentityStore extends SecurePreferences2 {
    /**
     * Identifier preference name, built once in the static block. The constructor decodes its own
     * copy rather than reading this field.
     */
    public static final String IDENTIFIER_KEY;
    /**
     * Payload preference name, built in the static block the same way. saveBytes and loadBytes
     * decode their own copies instead.
     */
    public static final String PAYLOAD_KEY;

    /**
     * Fixed at construction: either the value already stored or a newly generated UUID string.
     */
    public final String installId;
    /**
     * Created last in the constructor, after the identifier is settled. getExtractedAssetPath
     * forwards to it.
     */
    public final AssetVerifier assetVerifier;

    public String getInstallId() {
        return installId;
    }

    public SecureIdentityStore(Context context) {
        super(context);
        byte[] identifierKey = {};
        // decodeInPlace returns nothing and rewrites the array itself, so it must run before the
        // String is built from those bytes.
        decodeInPlace(identifierKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // intern() makes equal decoded names share one String instance.
        String stored = getString(new String(identifierKey, charset).intern());
        // A null read means no identifier has been stored yet, which is the first construction on
        // this store.
        if (stored == null) {
            // UUID.randomUUID gives a random version-4 UUID in 8-4-4-4-12 hex form. It is written
            // back below so that later constructions take the else branch.
            installId = UUID.randomUUID().toString();
            byte[] storeKey = {};
            decodeInPlace(storeKey, new byte[]{});
            // Stored under a name decoded separately from the one used for the read above.
            putString(new String(storeKey, charset).intern(), installId);
        } else {
            installId = stored;
        }
        assetVerifier = new AssetVerifier(context);
    }

    /**
     * Encodes with Base64.NO_WRAP so the stored text is one line. For example, the bytes {1, 2, 3}
     * are stored as "AQID".
     */
    public void saveBytes(byte[] bytes) {
        byte[] payloadKey = {};
        decodeInPlace(payloadKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        putString(new String(payloadKey, charset).intern(), Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Checks one decoded name for presence and then reads the payload under a second decoded name.
     * The NO_WRAP flag matches the one used in saveBytes.
     */
    public byte[] loadBytes() {
        byte[] presenceKey = {};
        decodeInPlace(presenceKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (containsKey(new String(presenceKey, charset).intern())) {
            byte[] payloadKey = {};
            decodeInPlace(payloadKey, new byte[]{});
            return Base64.decode(getString(new String(payloadKey, charset).intern()), Base64.NO_WRAP);
        }
        // When the presence check fails, the result is a new two-byte array of zeros, never null.
        // Callers cannot tell this apart from a stored two-zero-byte payload by the result alone.
        return new byte[2];
    }

    public String getExtractedAssetPath() {
        return assetVerifier.getExtractedPath();
    }

    static {
        // Class initialisation decodes both preference names once and keeps them as constants for
        // the life of the class.
        byte[] identifierKey = {};
        decodeInPlace(identifierKey, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        IDENTIFIER_KEY = new String(identifierKey, charset).intern();
        byte[] payloadKey = {};
        decodeInPlace(payloadKey, new byte[]{});
        PAYLOAD_KEY = new String(payloadKey, charset).intern();
    }

    // Transforms the given bytes in place using the key bytes.
    public static void decodeInPlace(byte[] data, byte[] key) {
        // The loop below is a state machine. Each pass folds state into a selector, the matching
        // case does one step and sets the next state, and a case that breaks out of the switch,
        // like the default, gets the fixed state assigned after the switch.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remaining = 0;
        int current = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            // Mixed bitwise arithmetic that turns state into the switch selector. Each case
            // matches the resulting value exactly.
            int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | highBits) - (shifted & 0xbeb383ec | highBits));
            int folded = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                // Reads the key byte at index buffer.length - remaining, which fails with an index
                // error if the key is too short. It then sets current to remaining before the tail
                // steps.
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negRemaining = 0 - remaining;
                        double keyByte = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemaining, -4, 1, length), negRemaining * 3, 1)];
                        state = ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        current = remaining;
                        continue;
                    }
                // Setup step. It binds keyBytes to the key and buffer to the data, and resets
                // offset. Since (a & ~b) - (~a & b) equals a - b, the test is length - length % 4
                // > 0, meaning at least one full four-byte word exists. For example, length 3 has
                // no full word, and length 5 has one.
                case -1486048729:
                    {
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        int hasWords;
                        if ((length & ~tailLength) - (~length & tailLength) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                // Rewrites the caller's key array at index buffer.length - current; both index
                // expressions reduce to that same position. The key is therefore changed as well
                // as the data.
                case -497756741:
                    {
                        int length = buffer.length;
                        int negCurrent = 0 - current;
                        int index = (length | negCurrent) * 2 - (length ^ negCurrent);
                        byte keyByte = keyBytes[index];
                        int currentLength = buffer.length;
                        byte otherByte = keyBytes[(negCurrent | currentLength) - (0x45569591 & ~negCurrent & currentLength) + ((negCurrent | 0x45569591) & currentLength)];
                        keyBytes[index] = (byte) ((byte) ((byte) (otherByte ^ ~keyByte) + (byte) ((byte) 2 * (byte) (otherByte | keyByte))) + (byte) 1);
                        break;
                    }
                // Handles one four-byte word at offset. index1..index3 reduce to
                // offset+1..offset+3 because offset is a multiple of 4. Key bytes and data bytes
                // at those positions are each shifted by 0, 8, 16 and 24 bits and combined into an
                // int. StateMixer.mix merges the two ints, and the result is written back low byte
                // first. The key must be at least as long as the data.
                case 256719606:
                    {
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
                        byte dataByte3 = (byte) buffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        double keyWordValue = keyWord;
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataStep1 = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataStep2 = (dataStep1 ^ ~dataMid) + (dataStep1 | dataMid) * 2 + 1;
                        int dataStep3 = (dataStep2 ^ dataByte0) + (dataStep2 & dataByte0) * 2;
                        int dataWord = (dataStep3 | dataLow) - (0x8249843b & ~dataLow & dataStep3) + ((dataLow | 0x8249843b) & dataStep3);
                        int result = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // (a ^ 4) + 2(a & 4) equals a + 4, so this moves offset to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negTail = 0 - buffer.length % 4;
                        long position = offset;
                        // (a | b)*2 - (a ^ b) equals a + b, giving length - length % 4. For
                        // example, length 10 gives limit 8: words start at 0 and 4, then two tail
                        // bytes remain.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int hasMore = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // remaining is the number of tail bytes (0 to 3). A value below 1 means
                        // there is no tail to process.
                        remaining = buffer.length % 4;
                        long position = remaining;
                        long limit = 1;
                        int isDone = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = isDone != 0 ? -1216566512 : 935800592;
                        if (isDone != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                // Processes one tail byte. Both the read index and the write index reduce to
                // buffer.length - current, and the byte is mixed with the key byte at that same
                // index. remaining becomes current - 1, and the step repeats until current falls
                // below 2. So, with 3 tail bytes, current takes the values 3, 2 and 1, and
                // positions len-3, len-2 and len-1 are handled in order.
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negCurrent = 0 - current;
                        int position = 0 - negCurrent;
                        int combined = position | length;
                        int currentLength = buffer.length;
                        byte dataByte = buffer[(position ^ currentLength) - (~currentLength & position) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negCurrent | keyLength) * 2 - (keyLength ^ negCurrent)];
                        buffer[combined - position * 2 + (length ^ position ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        remaining = ~current + current * 2;
                        long counter = current;
                        long limit = 2;
                        int isDone = (counter < limit ? -1 : counter == limit ? 0 : 1) >>> 31 & 1;
                        state = isDone != 0 ? -1216566512 : 935800592;
                        if (isDone != 0) {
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
}
