/*
 * Reports whether a KeyStore holds a secret-key entry under the alias from the key parameters, and
 * carries an in-place byte decoder used to build exception messages. isKeyStored first asks
 * containsAlias, then fetches the entry with no protection parameter and compares its exact
 * runtime class with KeyStore.SecretKeyEntry; failures while reading become KeyStoreException.
 * decodeBytes2 is a loop driven by a state integer: each pass turns state into a case label, and
 * the cases check the length, XOR whole four-byte words with a key word plus a constant, and XOR
 * the trailing bytes, until the returning case is reached.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

/**
 * Checks that the KeyStore holds a secret key entry under the configured alias.
 */
public class SecretKeyChecker extends SoftwareKeyProvider {

    /**
     * Same object as the constructor's keyParams, seen through KeyIdentity; isKeyStored reads the
     * alias from it on every call.
     */
    public final KeyStoreKeyHandler.KeyIdentity keyIdentity;
    /**
     * The same KeyStore handed to the superclass; isKeyStored queries this reference directly.
     */
    public final KeyStore keyStore2;

    /**
     * Creates a SecretKeyChecker with specified alias.
     *
     * @param keyParams  KeyStore alias and parameters of the secret key.
     * @param androidKeyStore KeyStore that holds the key.
     */
    public SecretKeyChecker(SoftwareKeyProvider.KeyParameters keyParams, KeyStore androidKeyStore) {
        super(keyParams, androidKeyStore);
        this.keyIdentity = keyParams;
        keyStore2 = androidKeyStore;
    }

    /**
     * Checks whether the alias exists and holds a secret key entry.
     *
     * @return True if the alias holds a SecretKeyEntry, false otherwise
     * @throws KeyStoreException If the entry cannot be read
     */
    @Override
    public boolean isKeyStored() throws KeyStoreException {
        // An absent alias returns false without calling getEntry; a KeyStoreException from
        // containsAlias itself reaches the caller unchanged.
        if (keyStore2.containsAlias(keyIdentity.getAlias())) {
            try {
                // The class is compared with ==, so only an entry whose runtime class is exactly
                // SecretKeyEntry counts; a subclass, a PrivateKeyEntry or a
                // TrustedCertificateEntry gives false. If getEntry returns null, getClass() throws
                // the NullPointerException handled below.
                return keyStore2.getEntry(keyIdentity.getAlias(), null).getClass() == KeyStore.SecretKeyEntry.class;
            } catch (NoSuchAlgorithmException e) {
                // Each handler builds its message from whatever decodeBytes2 leaves in decoded;
                // these three handlers do not attach e as the cause.
                byte []decoded = new byte[]{};
                decodeBytes2(decoded, new byte[]{});
                throw new KeyStoreException(new String(decoded, StandardCharsets.UTF_8).intern());
            } catch (UnrecoverableEntryException e) {
                byte []decoded = new byte[]{};
                decodeBytes2(decoded, new byte[]{});
                throw new KeyStoreException(new String(decoded, StandardCharsets.UTF_8).intern());
            } catch (UnsupportedOperationException e) {
                byte []decoded = new byte[]{};
                decodeBytes2(decoded, new byte[]{});
                throw new KeyStoreException(new String(decoded, StandardCharsets.UTF_8).intern());
            } catch (NullPointerException e) {
                byte []decoded = new byte[]{};
                decodeBytes2(decoded, new byte[]{});
                // Only this handler keeps e as the cause, so a null entry from getEntry keeps its
                // stack trace.
                throw new KeyStoreException(new String(decoded, StandardCharsets.UTF_8).intern(), e);
            }
        }
        return false;
    }

    // Flattened state machine that decodes data in place using key.
    public static void decodeBytes2(byte[] data, byte[] key) {
        // Works in place: data is XORed with bytes of key at the same indices, and one case also
        // rewrites a byte of key, so both arrays passed in are changed. A key shorter than the
        // indices read from data raises ArrayIndexOutOfBoundsException.
        byte[] input = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tailIndex = 0;
        // Starting state; the loop's only exit is the return case, so each other case must leave
        // state set, either itself or through the assignment after the switch.
        int state = 1180709023;
        byte[] buffer = null;
        while (true) {
            // product is state << 24: when bit 24 is set, only the first term is nonzero and
            // equals 0x1000000 * state; when it is clear, only the second is, with the same value.
            int product = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = IntSum.sum(shifted, product, 1, -1 - shifted | -1 - product);
            // a ^ b plus twice a & b equals a + b, so scrambled is mixed + 0xf3f8baed with int
            // wraparound.
            int scrambled = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (scrambled - 814310662 - (scrambled & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = buffer.length;
                        // (length & ~count) * 2 - (length ^ count) equals length - count, so this
                        // reads keyBytes[length - remainder]; with length 10 and remainder 2 that
                        // is index 8, the first trailing byte.
                        int count = 0 - (0 - remainder);
                        double value = (byte) keyBytes[(length & ~count) * 2 - (length ^ count)];
                        // Every comparison with NaN is false, so the ternary yields 1, flag stays
                        // 1 and state becomes 1565752577.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        // tailIndex holds how many trailing bytes are left; the tail cases index
                        // from length - tailIndex.
                        tailIndex = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // offset is always a multiple of 4, so offset | 0xfffffffc is -4 and
                        // index3 is offset + 3; index2 below reduces to offset + 2 the same way.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // keyPart3 is keyByte3 << 24 by the same two-term rule used for product,
                        // whatever the sign of the byte.
                        int keyPart3 = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // For a value in 0..255, ~keyByte2 & 0x10000 is always 0x10000, so this is
                        // keyByte2 << 16; keyPart1 below is keyByte1 << 8 by the same reasoning.
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        // Every bit of the subtracted term is also set in the first, so the
                        // difference is ~(keyPart2 | keyPart3) and keyUpper is keyPart2 |
                        // keyPart3; the constant cancels.
                        int keyUpper = ~((0xb46b5cf6 | ~keyPart2 | keyPart3) - (keyPart2 & 0xb46b5cf6 | keyPart3));
                        int index1 = IntSumMinus.combine(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        // a + b - (a & b) is a | b, and (x & ~k) + k is x | k, so keyWord ORs the
                        // four key bytes into one int with keyBytes[offset] in the low byte.
                        int keyWord = (keyPart1 + keyUpper - (keyPart1 & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) buffer[index3];
                        // The data word is assembled the same way from the buffer bytes at the
                        // same four indices.
                        int dataPart3 = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataPart3 | (~dataPart2 | 0xaf2f3113)) - (dataPart2 & 0xaf2f3113 | dataPart3));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataHigh = IntSum.sum(dataPart1, dataUpper, 1, -1 - dataPart1 | -1 - dataUpper);
                        int dataWord = dataHigh - 1 - (~(buffer[offset] & 0xff) | dataHigh);
                        double keyValue = keyWord;
                        // keyValue compared with NaN yields 1, and 1 >>> 31 is 0, so shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // adjustedKey is shiftedKey + 0xe715d017, and a + b - 2(a & b) is a ^ b,
                        // so result is dataWord XOR adjustedKey; its bytes go back to the four
                        // positions they came from, low byte at offset.
                        int result = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        buffer[offset] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // XOR plus twice AND is addition, so offset advances by 4, for example
                        // from 8 to 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int limit = LengthMixer.mix(buffer.length, 4, 0, 0);
                        long position = offset;
                        // (length & ~limit) * 2 - (length ^ limit) equals length - limit; while
                        // offset is below it another word is processed, otherwise break lets state
                        // be reset after the switch.
                        long end = (length & ~limit) * 2 - (length ^ limit);
                        if (((position < end ? -1 : position == end ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Comparing remainder with 1 sends 0 to state 986083301 and 1 to 3 to
                        // -1138188205; length 10 gives remainder 2 and the second path.
                        remainder = buffer.length % 4;
                        long rem = remainder;
                        long one = 1;
                        int below = (rem < one ? -1 : rem == one ? 0 : 1) >>> 31 & 1;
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
                        // XOR plus twice AND is addition, so the key byte at target becomes (other
                        // + current) truncated to 8 bits; this writes into the caller's key array.
                        keyBytes[target] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    // The only way out of the loop.
                    return;
                case 975213712:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tailIndex;
                        int length1 = buffer.length;
                        int inverted = ~negTail;
                        byte dataByte = buffer[(length1 | negTail) - (0xd8e528c6 & inverted & length1) + ((0xd8e528c6 | negTail) & length1)];
                        int length2 = buffer.length;
                        // length2 ^ ~negTail is -1 - (length2 ^ negTail), and 2(a | b) - (a ^ b)
                        // is a + b, so the key index is length - tailIndex; the data and write
                        // indices reduce to the same position.
                        byte keyByte = keyBytes[(length2 ^ inverted) + (length2 | negTail) * 2 + 1];
                        // keyByte - dataByte + 2(~keyByte & dataByte) equals keyByte ^ dataByte,
                        // so one trailing byte is XORed in place with the key byte at its index.
                        buffer[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // ~t + 2t is t - 1, one fewer trailing byte. Example: length 10, tailIndex
                        // 2 rewrites index 8 and leaves remainder 1; as 2 is not below 2, state
                        // becomes -1138188205, whereas tailIndex 1 leads to 986083301.
                        remainder = ~tailIndex + tailIndex * 2;
                        long tail = tailIndex;
                        long two = 2;
                        int below = (tail < two ? -1 : tail == two ? 0 : 1) >>> 31 & 1;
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
                        int rem = 0 - (0 - data.length % 4);
                        // (length & ~rem) - (~length & rem) equals length - rem, the bytes in
                        // whole words. Length 10 gives 8 and state 1910359311; length 3 gives 0,
                        // clearing flag and choosing 1621215041.
                        if ((length & ~rem) - (~length & rem) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // The only place keyBytes and buffer are bound and offset is zeroed; the
                        // other cases read these variables.
                        keyBytes = key;
                        buffer = input;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            // Reached after the word case's break and from default; resets state before the next
            // pass.
            state = 1621215041;
        }
    }
}
