/*
 * Runs a device-integrity check built on a platform key store and a saved public key. `evaluate`
 * first compares the current device name with a saved one, then `ensureKeyPair` confirms that a
 * stored key pair still exists and still works, using `findPrivateKeyEntry`, `verifyRoundTrip` and
 * `regenerateKey`. The two steps share `preferences`, which holds the saved public key and the
 * saved device name. Their outcomes become three flags in a `CheckState`, which `runCheck` passes
 * to the base class. Every algorithm, alias and message string is produced at run time by
 * `decodeBytes4` from a pair of byte arrays.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class KeyStoreChecker extends BaseSecurityCheck {

    /**
     * Decoded once, when the class loads, by the static block below, and interned.
     */
    public static final String FIRST_VALUE;

    public static final String SECOND_VALUE;

    public static final String THIRD_VALUE;

    static {
        // Each constant follows the same steps: a byte array is decoded in place against a key
        // array, then read as UTF-8 and interned, so equal strings share one instance.
        byte[] firstBytes = new byte[]{};
        decodeBytes4(firstBytes, new byte[]{});
        FIRST_VALUE = new String(firstBytes, StandardCharsets.UTF_8).intern();
        byte[] secondBytes = new byte[]{};
        decodeBytes4(secondBytes, new byte[]{});
        SECOND_VALUE = new String(secondBytes, StandardCharsets.UTF_8).intern();
        byte[] thirdBytes = new byte[]{};
        decodeBytes4(thirdBytes, new byte[]{});
        THIRD_VALUE = new String(thirdBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Built from the context in the constructor. It holds the saved public key and a saved string,
     * and that string is where `syncDeviceName` keeps the device name.
     */
    public final PublicKeyStore preferences;

    /**
     * Supplies the current device name. A null name makes `syncDeviceName` skip its comparison.
     */
    public final InfoProvider valueProvider;

    /**
     * Outcome of `ensureKeyPair`. `compromised` is set only when the encrypt/decrypt round trip
     * fails. `generated` is set only when a public key was saved but its alias was missing from
     * the key store, so the pair had to be rebuilt.
     */
    public static class KeyCheckResult {

        public KeyCheckResult(boolean compromised, boolean generated) {
            this.compromised = compromised;
            this.generated = generated;
        }

        public final boolean compromised;

        public final boolean generated;

        public boolean getCompromised() {
            return compromised;
        }

        public boolean getGenerated() {
            return generated;
        }
    }

    public KeyStoreChecker(EventBus eventBus, ThreatListener listener, Context context, InfoProvider valueProvider) {
        super(eventBus, listener);
        preferences = new PublicKeyStore(context);
        this.valueProvider = valueProvider;
    }

    /**
     * Encrypts `value` with the saved public key and decrypts the result with the key store's
     * private key. It returns true when the decrypted text equals `value`. A pair that no longer
     * matches gives different text or a padding error.
     */
    public final boolean verifyRoundTrip(PublicKey publicKey, KeyStore.PrivateKeyEntry entry, String value) {
        boolean roundTripRestored;
        try {
            byte[] encryptTransformationBytes = new byte[]{};
            decodeBytes4(encryptTransformationBytes, new byte[]{});
            Cipher encryptCipher = Cipher.getInstance(new String(encryptTransformationBytes, StandardCharsets.UTF_8).intern());
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherText = encryptCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] decryptTransformationBytes = new byte[]{};
            decodeBytes4(decryptTransformationBytes, new byte[]{});
            Cipher decryptCipher = Cipher.getInstance(new String(decryptTransformationBytes, StandardCharsets.UTF_8).intern());
            decryptCipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            byte[] plainBytes = decryptCipher.doFinal(cipherText);
            roundTripRestored = value.equals(new String(plainBytes, StandardCharsets.UTF_8));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            roundTripRestored = false;
        } catch (Exception e) {
            // Any other error, such as an unavailable transformation or a key that will not
            // initialise, returns true. Only the two cryptographic failures above can mark the key
            // as compromised.
            roundTripRestored = true;
        }
        return roundTripRestored;
    }

    /**
     * Looks up the decoded alias with no protection parameter. It returns null when the entry is
     * missing, is not a private-key entry, or when the lookup throws.
     */
    public final KeyStore.PrivateKeyEntry findPrivateKeyEntry(KeyStore keyStore) {
        try {
            byte[] aliasBytes = new byte[]{};
            decodeBytes4(aliasBytes, new byte[]{});
            KeyStore.Entry entry = keyStore.getEntry(new String(aliasBytes, StandardCharsets.UTF_8).intern(), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns true only when a device name was saved earlier and differs from the current one. In
     * that case it records an entry made of a decoded prefix, the old name, a decoded separator
     * and the new name.
     */
    public final boolean syncDeviceName() {
        String deviceName = valueProvider.getDeviceName();
        if (deviceName == null) {
            return false;
        }

        boolean deviceNameChanged;
        // Whether a public key has been saved decides whether a baseline exists, because the name
        // is first stored on the run that finds no saved key.
        if (preferences.hasPublicKey()) {
            String storedDeviceName = preferences.getKeyString();
            if (!deviceName.equals(storedDeviceName)) {
                byte[] entryKeyBytes = new byte[]{};
                decodeBytes4(entryKeyBytes, new byte[]{});
                String entryKey = new String(entryKeyBytes, StandardCharsets.UTF_8).intern();
                byte[] prefixBytes = new byte[]{};
                decodeBytes4(prefixBytes, new byte[]{});
                String prefix = new String(prefixBytes, StandardCharsets.UTF_8).intern();
                byte[] separatorBytes = new byte[]{};
                decodeBytes4(separatorBytes, new byte[]{});
                saveEntry(entryKey, prefix + storedDeviceName + new String(separatorBytes, StandardCharsets.UTF_8).intern() + deviceName);
                deviceNameChanged = true;
            } else {
                deviceNameChanged = false;
            }
        } else {
            // First run: the current name becomes the baseline, and no change is reported.
            preferences.setKeyString(deviceName);
            deviceNameChanged = false;
        }
        return deviceNameChanged;
    }

    /**
     * Decides between reuse, rebuild and alarm. No saved public key: rebuild and return (false,
     * false). Saved key but alias missing: record it, rebuild and return (false, true). Entry not
     * a private-key entry: rebuild and return (false, false). Round trip fails: record it and
     * return (true, false) without rebuilding. Otherwise, or on any exception: (false, false).
     */
    public final KeyCheckResult ensureKeyPair() {
        try {
            byte[] storeTypeBytes = new byte[]{};
            decodeBytes4(storeTypeBytes, new byte[]{});
            KeyStore keyStore = KeyStore.getInstance(new String(storeTypeBytes, StandardCharsets.UTF_8).intern());
            // A `KeyStore` must be loaded before it can be queried. A null parameter loads it
            // without a password or input stream.
            keyStore.load(null);
            PublicKey storedPublicKey = preferences.getPublicKey();
            if (storedPublicKey == null) {
                regenerateKey(keyStore);
                return new KeyCheckResult(false, false);
            }
            byte[] aliasBytes = new byte[]{};
            decodeBytes4(aliasBytes, new byte[]{});
            if (!keyStore.containsAlias(new String(aliasBytes, StandardCharsets.UTF_8).intern())) {
                byte[] entryKeyBytes = new byte[]{};
                decodeBytes4(entryKeyBytes, new byte[]{});
                String entryKey = new String(entryKeyBytes, StandardCharsets.UTF_8).intern();
                byte[] entryMessageBytes = new byte[]{};
                decodeBytes4(entryMessageBytes, new byte[]{});
                saveEntry(entryKey, new String(entryMessageBytes, StandardCharsets.UTF_8).intern());
                regenerateKey(keyStore);
                return new KeyCheckResult(false, true);
            }
            // Reached only when both the saved public key and the alias exist.
            KeyStore.PrivateKeyEntry privateKeyEntry = findPrivateKeyEntry(keyStore);
            if (privateKeyEntry == null) {
                regenerateKey(keyStore);
                return new KeyCheckResult(false, false);
            }
            // A fresh random UUID string gives each run a different test plaintext.
            String randomValue = UUID.randomUUID().toString();
            if (!verifyRoundTrip(storedPublicKey, privateKeyEntry, randomValue)) {
                byte[] failureKeyBytes = new byte[]{};
                decodeBytes4(failureKeyBytes, new byte[]{});
                String failureKey = new String(failureKeyBytes, StandardCharsets.UTF_8).intern();
                byte[] failureMessageBytes = new byte[]{};
                decodeBytes4(failureMessageBytes, new byte[]{});
                saveEntry(failureKey, new String(failureMessageBytes, StandardCharsets.UTF_8).intern());
                // The key pair is kept as it is here, so later runs keep reporting the mismatch
                // until the stored state changes.
                return new KeyCheckResult(true, false);
            }
            return new KeyCheckResult(false, false);
        } catch (Exception e) {
            return new KeyCheckResult(false, false);
        }
    }

    /**
     * Hands `evaluate` to `resolve` as a method reference, and passes the result to the base
     * class's `process`.
     */
    public void runCheck() {
        super.process(resolve(this::evaluate));
    }

    /**
     * `syncDeviceName` must run before `ensureKeyPair`. On a first run the device name is stored
     * while no public key exists yet, and the key is saved only afterwards.
     */
    public final CheckState evaluate() {
        boolean deviceNameUnchanged = !syncDeviceName();
        KeyCheckResult keyResult = ensureKeyPair();
        boolean notCompromised = !keyResult.getCompromised();
        boolean notGenerated = !keyResult.getGenerated();
        // Each argument is true when its problem was not found: the name is unchanged, the round
        // trip succeeded, and no rebuild was forced by a missing alias.
        return new CheckState(deviceNameUnchanged, notCompromised, notGenerated);
    }

    @Override
    public void start(Context context) {
        runCheck();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    /**
     * Deletes any existing entry under the alias, then generates a 2048-bit pair limited to
     * encrypt and decrypt. The pair uses a decoded padding and does not require user
     * authentication. The new public key is saved to `preferences` only when the alias is present
     * afterwards. Any exception, or a `NoSuchMethodError`, is swallowed, which leaves the saved
     * public key unchanged.
     */
    public final void regenerateKey(KeyStore keyStore) {
        String keyAlias;
        PublicKey publicKey;
        try {
            byte[] aliasBytes = new byte[]{};
            decodeBytes4(aliasBytes, new byte[]{});
            // Removing the old entry first means the generator does not run while an entry already
            // exists under that alias.
            if (keyStore.containsAlias(new String(aliasBytes, StandardCharsets.UTF_8).intern())) {
                byte[] deleteAliasBytes = new byte[]{};
                decodeBytes4(deleteAliasBytes, new byte[]{});
                keyStore.deleteEntry(new String(deleteAliasBytes, StandardCharsets.UTF_8).intern());
            }

            byte[] algorithmBytes = new byte[]{};
            decodeBytes4(algorithmBytes, new byte[]{});
            String algorithm = new String(algorithmBytes, StandardCharsets.UTF_8).intern();
            byte[] providerBytes = new byte[]{};
            decodeBytes4(providerBytes, new byte[]{});
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, new String(providerBytes, StandardCharsets.UTF_8).intern());
            byte[] specAliasBytes = new byte[]{};
            decodeBytes4(specAliasBytes, new byte[]{});
            String specAlias = new String(specAliasBytes, StandardCharsets.UTF_8).intern();
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(specAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(2048);

            byte[] paddingBytes = new byte[]{};
            decodeBytes4(paddingBytes, new byte[]{});
            generator.initialize(builder.setEncryptionPaddings(new String(paddingBytes, StandardCharsets.UTF_8).intern()).setUserAuthenticationRequired(false).build());

            KeyPair keyPair = generator.generateKeyPair();
            publicKey = keyPair.getPublic();
            byte[] checkAliasBytes = new byte[]{};
            decodeBytes4(checkAliasBytes, new byte[]{});
            keyAlias = new String(checkAliasBytes, StandardCharsets.UTF_8).intern();
            // Saving only after the alias is confirmed keeps `preferences` from holding a public
            // key that the key store has no entry for.
            if (keyStore.containsAlias(keyAlias)) {
                preferences.setPublicKey(publicKey);
            }
        } catch (Exception ignored) {
        } catch (NoSuchMethodError ignored) {
        }

    }

    // Decodes the first array in place using the second; the control flow is flattened into a state machine.
    public static void decodeBytes4(byte[] result, byte[] currentResult) {
        // Working state for the loop below. `data` is the array being decoded in place, `keyBytes`
        // is the key array, `offset` walks through full 4-byte groups, and `tailIndex` counts down
        // the trailing bytes. The `switch` on the mixed `state` chooses the next step.
        byte[] source = result;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] data = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int stateMix = IntSumMinus.combine(0x26cc2060 & ~mixed & shifted, shifted, mixed, (mixed | 0x26cc2060) & shifted);
            int stateSum = (stateMix ^ 0x264c5215) + (stateMix & 0x264c5215) * 2;
            int flag = 1;
            switch (~stateSum + (stateSum | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Tail step: the index equals `length - tailIndex`. Another key byte is
                        // added into the key byte at that index, which changes the caller's key
                        // array in place.
                        int length = data.length;
                        int negTail = 0 - tailIndex;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte keyByte = keyBytes[index];
                        int length1 = data.length;
                        int posTail = 0 - negTail;
                        int mask = posTail | length1;
                        byte otherByte = keyBytes[ReverseArithmeticOps.subtractProductAdd(posTail, 2, mask, length1 ^ posTail ^ mask)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (otherByte | keyByte)) - (byte) (otherByte ^ keyByte));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // A length that divides evenly by 4 leaves no tail bytes, so the tail
                        // steps are skipped.
                        remainder = data.length % 4;
                        long current = remainder;
                        long limit = 1;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Group step. The index expressions work out to `offset+3`, `offset+2` and
                        // `offset+1`, because `offset` is a multiple of 4. The key bytes and data
                        // bytes at those positions are each combined into a 32-bit word, with
                        // `offset+3` as the most significant byte.
                        int highIndex = IntSumMinus.combine(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyHigh = (byte) keyBytes[highIndex];
                        int keyHighShifted = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int prevOffset = offset - 1;
                        int midHighIndex = prevOffset - (offset | 0xfffffffd);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighShifted = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyPartial = IntSum.sum(keyMidHighShifted, keyHighShifted, 1, -1 - keyMidHighShifted | -1 - keyHighShifted);
                        int midLowIndex = prevOffset - (offset | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowShifted = keyMidLow * (~keyMidLow & 0x100);
                        int keyPartial2 = keyMidLowShifted - 1 - (~keyPartial | keyMidLowShifted);
                        int keyLow = keyBytes[offset] & 0xff;
                        int keyWord = IntSum.sum(keyPartial2, keyLow, 1, -1 - keyPartial2 | -1 - keyLow);
                        byte dataHigh = (byte) data[highIndex];
                        int dataHighShifted = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataMidHigh = data[midHighIndex] & 0xff;
                        int dataPartial = (dataMidHigh * (~dataMidHigh & 0x10000) & ~dataHighShifted) + dataHighShifted;
                        int dataMidLow = data[midLowIndex] & 0xff;
                        int dataMidLowShifted = dataMidLow * (~dataMidLow & 0x100);
                        int dataPartial2 = ~((~dataMidLowShifted | 0x3652d953 | dataPartial) - (dataMidLowShifted & 0x3652d953 | dataPartial));
                        int dataLow = data[offset] & 0xff;
                        int dataWord = ~((~dataPartial2 | 0x557285b4 | dataLow) - (dataPartial2 & 0x557285b4 | dataLow));
                        double keyWordValue = keyWord;
                        // Comparisons with `Double.NaN` are always false, so the comparison
                        // evaluates to 1 and `1 >>> 31` is 0. The key word is therefore shifted by
                        // zero.
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyMixed = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        int word = keyMixed + dataWord - (keyMixed & dataWord) * 2;
                        // The combined word is written back across the same four positions, lowest
                        // byte at `offset`.
                        data[offset] = (byte) word;
                        data[midLowIndex] = (byte) (word >>> 8);
                        data[midHighIndex] = (byte) (word >>> 16);
                        data[highIndex] = (byte) (word >>> 24);
                        // This expression equals `offset + 4` and moves on to the next group. The
                        // loop continues while `offset` stays below a limit built from the length
                        // and its remainder modulo 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        long current = offset;
                        long limit = ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // Entry step. It points `data` at the first argument and `keyBytes` at the
                        // second, and resets `offset`. The test expression equals `length - length
                        // % 4`, so the group loop is chosen only when there is at least one full
                        // 4-byte group. A 3-byte array skips straight to the tail handling.
                        int length = result.length;
                        int negRemainder = 0 - result.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = currentResult;
                        data = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // Each tail index works out to `length - tailIndex`. The arithmetic `(k -
                        // d) + 2*(~k & d)` equals `k ^ d`, so every trailing data byte is XORed
                        // with the key byte at the same index.
                        int length = data.length;
                        int negTail = 0 - tailIndex;
                        int posTail = 0 - negTail;
                        int length1 = data.length;
                        byte dataByte = data[(length1 | negTail) * 2 - (length1 ^ negTail)];
                        int length2 = data.length;
                        byte keyByte = keyBytes[(negTail ^ length2) + (length2 & negTail) * 2];
                        data[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // This expression equals `tailIndex - 1`. The loop stops once the tail
                        // index drops below 2. Example for length 7: the group step handles
                        // indexes 0 to 3, and the tail steps handle indexes 4, 5 and 6 as
                        // `tailIndex` counts 3, 2, 1.
                        remainder = tailIndex * 3 + ~tailIndex * 2 + 1;
                        long current = tailIndex;
                        long limit = 2;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = data.length;
                        int negRemainder = 0 - remainder;
                        // This comparison is also made against `Double.NaN` and always gives 1, so
                        // `flag` stays 1 and the next state is fixed. `tailIndex` starts from the
                        // remainder.
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                default:
                    // Any state value with no case of its own is sent back to the same common
                    // state used after a `break`.
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }
}
