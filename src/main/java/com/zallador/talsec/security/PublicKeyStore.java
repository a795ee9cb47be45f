/*
 * Stores one public key as a Base64 string in a SecurePreferences2 built from the given Context,
 * and reads it back either as text or as a PublicKey. Each preference name, and the key-factory
 * algorithm, is decoded from bytes by the static decode at every call instead of being kept in a
 * field; the two static strings are decoded once at class load. setPublicKey writes
 * key.getEncoded() as Base64 without line breaks, the form getPublicKey decodes into an
 * X509EncodedKeySpec. setKeyString writes its argument unchanged, so callers must supply that same
 * encoding for getPublicKey to parse it.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyStore {
    /**
     * Shared by every accessor and created once per instance from the constructor's Context.
     */
    public final SecurePreferences2 store;

    public PublicKeyStore(Context context) {
        store = new SecurePreferences2(context);
    }

    public static final String KEY_TAG;
    public static final String KEY_NAME;

    static {
        // Runs once at class initialization; decode fills each array in place before it becomes an
        // interned String.
        byte[] tagBytes = {};
        decode(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        KEY_TAG = new String(tagBytes, charset).intern();
        byte[] nameBytes = {};
        decode(nameBytes, new byte[]{});
        KEY_NAME = new String(nameBytes, charset).intern();
    }

    /**
     * Get the stored public key, or null if none is stored or it cannot be parsed.
     */
    public PublicKey getPublicKey() {
        byte[] lookupBytes = {};
        decode(lookupBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // When the name is absent, null is returned before any read happens.
        if (!store.containsKey(new String(lookupBytes, charset).intern()))
            return null;

        byte[] readBytes = {};
        decode(readBytes, new byte[]{});
        final String base64encoded = store.getString(new String(readBytes, charset).intern());
        // NO_WRAP matches the flag setPublicKey encodes with.
        final byte[] decoded = Base64.decode(base64encoded, Base64.NO_WRAP);

        try {
            byte[] algorithmBytes = {};
            decode(algorithmBytes, new byte[]{});
            // getInstance fails for an unsupported algorithm name and generatePublic fails for
            // bytes that are not a valid X.509 key of that algorithm; the catch below turns either
            // failure into null.
            return KeyFactory.getInstance(new String(algorithmBytes, charset).intern()).generatePublic(new X509EncodedKeySpec(decoded));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get encoded key.
     */
    public String getKeyString() {
        // Returns the stored text without parsing it, so a value written by setKeyString comes
        // back unchanged.
        byte[] lookupBytes = {};
        decode(lookupBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (!store.containsKey(new String(lookupBytes, charset).intern()))
            return null;

        byte[] readBytes = {};
        decode(readBytes, new byte[]{});
        return store.getString(new String(readBytes, charset).intern());
    }

    public boolean hasPublicKey() {
        byte[] lookupBytes = {};
        decode(lookupBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return store.containsKey(new String(lookupBytes, charset).intern());
    }

    /**
     * Set encoded key.
     */
    public void setPublicKey(final PublicKey key) {
        // For standard RSA and EC keys, getEncoded gives X.509 SubjectPublicKeyInfo bytes, which
        // is what getPublicKey's X509EncodedKeySpec expects.
        final String encoded = Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
        byte[] writeBytes = {};
        decode(writeBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        store.putString(new String(writeBytes, charset).intern(), encoded);
    }

    /**
     * Set encoded key.
     */
    public void setKeyString(String value) {
        byte[] writeBytes = {};
        decode(writeBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // No format check is made here; getPublicKey only yields a key when the value is Base64 of
        // X.509-encoded key bytes.
        store.putString(new String(writeBytes, charset).intern(), value);
    }

    // Decodes the bytes of data in place using key.
    public static void decode(byte[] data, byte[] key) {
        // input keeps data for the setup case, which copies it and key into the working fields.
        byte[] input = data;
        byte[] keyBytes = null;
        // Each pass derives a switch key from state and runs one case; unless that case continues
        // with a new state or returns, the fallback state 935800592 is set after the switch.
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] dataBytes = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int low = state >>> 8;
            int rotated = ~((~low | 0xbeb383ec | high) - (low & 0xbeb383ec | high));
            int mixed = -1171264002 - (rotated & 2 | -130029571 - rotated);
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        // Reads a key byte at an index from helper arithmetic, which throws if the
                        // key is too short; NaN comparisons are false, so the next state is always
                        // 935800592, and tail is saved into tailIndex.
                        double value = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        // Setup must run first, because every other case reads keyBytes or
                        // dataBytes.
                        int length = data.length;
                        int tailLength = 0 - (0 - data.length % 4);
                        int hasWords;
                        // The test is length - length % 4 > 0: 9 bytes give 8 and start the word
                        // state -1515449616, while 3 bytes give 0 and go to state -10521562.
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
                        dataBytes = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        // Both key indices reduce to length - tailIndex, so other equals current,
                        // and (c ^ ~c) + 2 * c + 1 is -1 + 2c + 1; the key byte is doubled,
                        // wrapping at 8 bits.
                        int targetIndex = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[targetIndex];
                        int sameLength = dataBytes.length;
                        byte other = keyBytes[(negIndex | sameLength) - (0x45569591 & ~negIndex & sameLength) + ((negIndex | 0x45569591) & sameLength)];
                        keyBytes[targetIndex] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For offset a multiple of 4, the three index expressions give offset + 3,
                        // offset + 2 and offset + 1; offset 4 yields 7, 6 and 5.
                        int byte3Index = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[byte3Index];
                        // Whether bit 24 is set or not, one product equals the byte times
                        // 0x1000000, so keyPart3 is keyByte3 << 24; masking with 0xff leaves bits
                        // 16 and 8 of the complement set, giving keyByte2 << 16 and keyByte1 << 8.
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int byte2Index = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[byte2Index] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = IntSum.sum(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int byte1Index = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[byte1Index] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyPart1 - 1 - (~keyHigh | keyPart1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // keyUpper is keyPart1 | keyHigh, because x - 1 - (~y | x) equals x | y,
                        // and keyWord is keyUpper | keyByte0 by the complement-of-difference
                        // pattern.
                        int keyWord = ~((keyByte0 | (~keyUpper | 0xd2faa664)) - (keyUpper & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) dataBytes[byte3Index];
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[byte2Index] & 0xff;
                        int dataByte1 = dataBytes[byte1Index] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // Comparisons with Double.NaN are always false, so the shift count is 1
                        // >>> 31, which is 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataStep1 = -659933419 - (dataPart3 & 2 | 1983400305 - dataPart3);
                        int dataStep2 = (dataStep1 ^ ~dataPart2) + (dataStep1 | dataPart2) * 2 + 1;
                        int dataStep3 = (dataStep2 ^ dataByte0) + (dataStep2 & dataByte0) * 2;
                        int dataWord = (dataStep3 | dataPart1) - (0x8249843b & ~dataPart1 & dataStep3) + ((dataPart1 | 0x8249843b) & dataStep3);
                        // word comes from StateMixer.mix over the key and data words and goes back
                        // low byte first to the positions it was read from.
                        int word = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        dataBytes[offset] = (byte) word;
                        dataBytes[byte1Index] = (byte) (word >>> 8);
                        dataBytes[byte2Index] = (byte) (word >>> 16);
                        dataBytes[byte3Index] = (byte) (word >>> 24);
                        // offset grows by 4, since (a ^ b) + (a & b) * 2 is a + b.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negTail = 0 - dataBytes.length % 4;
                        long position = offset;
                        // limit is length - length % 4, because (a | b) * 2 - (a ^ b) is a + b;
                        // with 10 bytes, words run at offsets 0 and 4, then state -10521562 hands
                        // over to the leftover bytes.
                        long limit = (length | negTail) * 2 - (length ^ negTail);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        // tail, from 0 to 3, is the number of leftover bytes; none selects state
                        // -1216566512, otherwise state -1058029970 starts the leftover steps.
                        tail = dataBytes.length % 4;
                        long position = tail;
                        long limit = 1;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1216566512 : 935800592;
                        if (more != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = dataBytes.length;
                        int negIndex = 0 - tailIndex;
                        int position = 0 - negIndex;
                        int combined = position | length;
                        int sameLength = dataBytes.length;
                        // All three indices reduce to length - tailIndex; 6 bytes with tailIndex 2
                        // use index 4 in both arrays.
                        byte dataByte = dataBytes[(position ^ sameLength) - (~sameLength & position) * 2];
                        int lengthCopy = dataBytes.length;
                        byte keyByte = keyBytes[(negIndex | lengthCopy) * 2 - (lengthCopy ^ negIndex)];
                        // In the low 8 bits ~k + 2 * (k | 1) equals k ^ 1, and the trailing ^ 1
                        // cancels it, so the data byte becomes keyByte ^ dataByte.
                        dataBytes[combined - position * 2 + (length ^ position ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // tail becomes tailIndex - 1; once tailIndex is below 2, the last byte at
                        // length - 1 has been done and state -1216566512 follows.
                        tail = ~tailIndex + tailIndex * 2;
                        long current = tailIndex;
                        long limit = 2;
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1216566512 : 935800592;
                        if (more != 0) {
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
