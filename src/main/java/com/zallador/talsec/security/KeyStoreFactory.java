/*
 * Builds key providers for the Android key store and holds the in-place byte transform that turns
 * the class's stored byte arrays into strings. Every provider here is made from one set of
 * parameters (alias, a fixed key size, the encrypt purpose, and decoded algorithm, block-mode and
 * padding strings), and the factory methods differ only in which checker class wraps them.
 * createProviderForSdk chains the steps: it loads the key store, picks an alias and checker class
 * by API level, then builds the parameters. Each string comes from a decode call on a fresh array
 * followed by a UTF-8 read, so decode must finish before the array is read.
 */
package com.zallador.talsec.security;

import android.os.Build;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreFactory {
    /**
     * Fixed size handed to every KeyParameters built by createKeyParameters; changing it changes
     * it for all providers from this factory.
     */
    public static final int KEY_SIZE = 16;
    /**
     * Computed once in the static block below and interned, so equal strings elsewhere share the
     * same instance.
     */
    public static final String PRIMARY_VALUE;
    public static final String SECONDARY_VALUE;

    static {
        // Each value comes from decoding a fresh array with its own key array and then reading the
        // bytes as UTF-8; decode works in place, so it must run before the String constructor.
        byte[] primaryBytes = {};
        decode(primaryBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        PRIMARY_VALUE = new String(primaryBytes, charset).intern();
        byte[] secondaryBytes = {};
        decode(secondaryBytes, new byte[]{});
        SECONDARY_VALUE = new String(secondaryBytes, charset).intern();
    }

    /**
     * The three factory methods share createKeyParameters and differ only in the checker class;
     * the caller supplies the alias and a KeyStore that is already loaded, such as the one
     * loadKeyStore returns.
     */
    public static KeyProvider createDefaultProvider(String alias, KeyStore keyStore) {
        SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(alias);
        return new SoftwareKeyProvider(keyParams, keyStore);
    }

    /**
     * Wraps the same parameters in a SecretKeyChecker, the class createProviderForSdk picks for
     * API 28 through 30.
     */
    public static KeyProvider createKeyStoreProvider(String alias, KeyStore keyStore) {
        SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(alias);
        return new SecretKeyChecker(keyParams, keyStore);
    }

    /**
     * Wraps them in SecurityLevelKeyCheck, which also demands a hardware security level;
     * createProviderForSdk uses it from API 31.
     */
    public static KeyProvider createStrongBoxProvider(String alias, KeyStore keyStore) {
        SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(alias);
        return new SecurityLevelKeyCheck(keyParams, keyStore);
    }

    /**
     * The key store is loaded first, so a key store failure surfaces as ErrorCodeException before
     * any provider is built. API 31 (S) and above gets SecurityLevelKeyCheck, which relies on
     * KeyInfo.getSecurityLevel from that level; 28 (P) to 30 gets SecretKeyChecker; older devices
     * get SoftwareKeyProvider. Each branch decodes its own alias.
     */
    public static KeyProvider createProviderForSdk() throws ErrorCodeException {
        KeyStore keyStore = loadKeyStore();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(new String(encoded, StandardCharsets.UTF_8).intern());
            return new SecurityLevelKeyCheck(keyParams, keyStore);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(new String(encoded, StandardCharsets.UTF_8).intern());
            return new SecretKeyChecker(keyParams, keyStore);
        } else {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            SoftwareKeyProvider.KeyParameters keyParams = createKeyParameters(new String(encoded, StandardCharsets.UTF_8).intern());
            return new SoftwareKeyProvider(keyParams, keyStore);
        }
    }

    public static KeyStore loadKeyStore() throws ErrorCodeException {
        try {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            // The store type name is decoded from its own array, like every other string in this
            // class.
            KeyStore keyStore = KeyStore.getInstance(new String(encoded, StandardCharsets.UTF_8).intern());
            // load(null) must run before any entry is read; KeyStore throws KeyStoreException on
            // entry access while it is not loaded.
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            byte[] encoded = {};
            decode(encoded, new byte[]{});
            String message = new String(encoded, StandardCharsets.UTF_8).intern();
            // Any of the four lookup or load failures becomes one ErrorCodeException with code
            // -7772, keeping the original exception as its cause.
            throw new ErrorCodeException(-7772, message, e);
        }
    }

    /**
     * Decodes three strings in order and passes them as the algorithm, block-mode and padding
     * arguments, alongside the caller's alias, KEY_SIZE and an encrypt-only purpose.
     */
    public static SoftwareKeyProvider.KeyParameters createKeyParameters(String alias) {
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String algorithm = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        String blockModes = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        String encryptionPaddings = new String(thirdBytes, charset).intern();
        return new SoftwareKeyProvider.KeyParameters(alias, KEY_SIZE, algorithm, KeyProperties.PURPOSE_ENCRYPT, blockModes, encryptionPaddings);
    }

    // Transforms data in place with key (key is modified as well); callers read the result as UTF-8 text.
    public static void decode(byte[] data, byte[] key) {
        // source is kept so the setup step can point target at data; every write below goes
        // through target and mask, which is how data and key change in place.
        byte[] source = data;
        byte[] target = null;
        // state drives a dispatcher loop: each pass mixes state into a case label through bit
        // arithmetic and StateMixer.mix, and each case sets state for the next pass. The loop ends
        // only at the return case or by an exception.
        int state = -585497720;
        // tailIndex is the trailing byte being handled after the whole four-byte words, offset is
        // the start of the current word, and pending carries the next tail count between cases.
        int tailIndex = 0;
        int offset = 0;
        int pending = 0;
        byte[] mask = null;
        while (true) {
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int stateMixed = ~((~stateShifted | 0xf1cb17fb | stateHigh) - (stateShifted & 0xf1cb17fb | stateHigh));
            int stateFolded = -1081514022 - (stateMixed & 2 | -10362931 - stateMixed);
            int branch = StateMixer.mix(stateFolded | 0xe67a7917, 2, stateFolded, -428181225);
            // Next state for cases that continue without setting their own, such as the key-update
            // case.
            state = -1057239115;
            // flag starts at 1 on every pass and is cleared by a case that takes its other branch.
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        // Tail step: with length L and tailIndex t, every index here reduces to L
                        // - t, and 2*(m|d) - m - d equals m XOR d, so byte L - t becomes mask[L -
                        // t] XOR target[L - t]. For L = 10 and t = 2 that is byte 8.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int sourceLength = target.length;
                        int posTail = 0 - negTail;
                        byte dataByte = target[(sourceLength & ~posTail) - (~sourceLength & posTail)];
                        int maskLength = target.length;
                        byte maskByte = mask[(maskLength | negTail) - (0x9bfb9859 & ~negTail & maskLength) + ((negTail | 0x9bfb9859) & maskLength)];
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (maskByte | dataByte))
                                - (byte) maskByte) - (byte) dataByte);
                        // pending becomes tailIndex - 1: t = 3 gives 4 - (2|2) = 2, t = 2 gives 4
                        // - (3|2) = 1, t = 1 gives 4 - (4|0) = 0.
                        pending = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        // The three-way compare is -1 only when current < limit, and >>> 31 & 1
                        // turns that into 1, so below is 1 exactly when tailIndex is under 2.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // Setup step: the index expression reduces to length - length % 4, so flag
                        // stays 1 only when data holds at least one whole four-byte word; the step
                        // then binds mask to key, target to data and sets offset to 0.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        mask = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // Key-update step: both index expressions reduce to length - tailIndex, so
                        // one key byte is rewritten from its own value; this is the in-place
                        // change to key.
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int maskIndex = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
                        byte maskByte = mask[maskIndex];
                        int otherLength = target.length;
                        byte otherByte = mask[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
                        int negMask = (byte) 0 - (byte) maskByte;
                        int combined = negMask | otherByte;
                        mask[maskIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negMask))
                                + (byte) (otherByte ^ negMask ^ combined));
                        continue;
                    }
                // The only normal exit from the loop.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // Word step: when offset is a multiple of 4, these indices are offset + 3,
                        // offset + 2 and offset + 1; offset 8 gives 11, 10 and 9. The four key
                        // bytes and the four data bytes are each assembled into one int.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte maskHigh = (byte) mask[index3];
                        int maskHighBits = (maskHigh & 0x1000000) * (maskHigh | 0x1000000) + (maskHigh & 0xfeffffff) * (~maskHigh & 0x1000000);
                        int offsetBit = offset & 2;
                        int index2 = offset + 2 - offsetBit;
                        int maskByte2 = mask[index2] & 0xff;
                        int maskBits2 = maskByte2 * (~maskByte2 & 0x10000);
                        int maskUpper = ~((0x1bdaa809 | ~maskBits2 | maskHighBits) - (maskBits2 & 0x1bdaa809 | maskHighBits));
                        int index1 = offset + 1 - (offset & 1);
                        int maskByte1 = mask[index1] & 0xff;
                        int maskBits1 = maskByte1 * (~maskByte1 & 0x100);
                        int maskUpperThree = ~((maskUpper | (~maskBits1 | 0x4f34c9ef)) - (maskBits1 & 0x4f34c9ef | maskUpper));
                        int maskByte0 = mask[offset] & 0xff;
                        int maskWord = IntSum.sum(maskUpperThree, maskByte0, 1, -1 - maskUpperThree | -1 - maskByte0);
                        byte dataHigh = (byte) target[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataBits2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = IntSumMinus.combine(~dataHighBits & 0x622bed86 & dataBits2, dataBits2, dataHighBits, (0x622bed86 | dataHighBits) & dataBits2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataBits1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpperThree = ~((dataUpper | (~dataBits1 | 0x853f6546)) - (0x853f6546 & dataBits1 | dataUpper));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = IntSum.sum(dataUpperThree, dataByte0, 1, -1 - dataUpperThree | -1 - dataByte0);
                        // The shift is 0: every comparison with NaN is false, so the three-way
                        // result is 1, and 1 >>> 31 is 0.
                        double maskAsDouble = maskWord;
                        int shiftedMask = maskWord << ((maskAsDouble < Double.NaN ? -1 : maskAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a XOR b, so the data word is XORed with the key
                        // word.
                        int mixedWord = shiftedMask + dataWord - (shiftedMask & dataWord) * 2;
                        // Written back low byte first, the same byte positions the reads used.
                        target[offset] = (byte) mixedWord;
                        target[index1] = (byte) (mixedWord >>> 8);
                        target[index2] = (byte) (mixedWord >>> 16);
                        target[index3] = (byte) (mixedWord >>> 24);
                        // With offsetBit 0 this is -11 - (-15 - offset), which is offset + 4, the
                        // start of the next word.
                        offset = -11 - (-15 - offset | offsetBit);
                        int length = target.length;
                        int lengthRemainder = LengthMixer.mix(target.length, 4, 0, 0);
                        long current = offset;
                        // limit reduces to length minus the LengthMixer value, and below is 1
                        // while offset is under it; below chooses between the two next states.
                        long limit = (length & ~lengthRemainder) * 2 - (length ^ lengthRemainder);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negPending = 0 - pending;
                        double maskValue = (byte) mask[(length | negPending) - (~negPending & 0x310b7971 & length) + ((0x310b7971 | negPending) & length)];
                        if ((maskValue < Double.NaN ? -1 : maskValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        // The tail step reads tailIndex, so pending is handed over here.
                        tailIndex = pending;
                        continue;
                    }
                case 2013813686:
                    {
                        // Tail setup: pending is the count of bytes after the whole words, 0 to 3,
                        // and below is 1 only when it is 0, meaning there are no tail bytes.
                        pending = target.length % 4;
                        long current = pending;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                // Unmatched labels fall back to a fixed state.
                default:
                    state = -897645243;
                    continue;
            }
            // Cases that break out of the switch instead of continuing resume from this state.
            state = -2079636786;
        }
    }
}
