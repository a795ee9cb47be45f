/*
 * Manages one key held in a KeyStore whose provider name must match an expected name. Subclasses
 * supply how an entry and its protection are built, how an entry becomes a Key, and how a cipher
 * is set up with it. createKey builds the entry and its protection from one start date and stores
 * them under the identity's alias. getKey checks that a secret key entry exists, loads it,
 * converts it and test-initializes a cipher with it. Key store and cipher failures become
 * ErrorCodeException with numeric codes, and message texts and the provider name come from
 * decodeBytes.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Abstract class for handling keys stored in KeyStore.
 *
 * Takes care of basic setup and functionality to load according entry.
 *
 * Validates even per-use keys when being loaded by trying to initiate cipher and checking for users authentication state
 */
public abstract class KeyStoreKeyHandler implements KeyProvider {
    /**
     * Set once in the static block from the bytes decodeBytes leaves behind, converted as UTF-8
     * and interned.
     */
    public static final String DECODED_TEXT;

    static {
        // decodeBytes works in place, so the same array serves as input and as the decoded output
        // that is turned into the string.
        byte[] data = {};
        decodeBytes(data, new byte[]{});
        DECODED_TEXT = new String(data, StandardCharsets.UTF_8).intern();
    }

    /**
     * Immutable pairing of the alias used for every key store lookup with an algorithm name; the
     * fields are public and also exposed through getters.
     */
    public static class KeyIdentity {
        public final String alias;
        public final String algorithm;

        public KeyIdentity(String alias, String algorithm) {
            this.alias = alias;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public String getAlias() {
            return alias;
        }
    }

    public final KeyIdentity identity;
    public final KeyStore keyStore;

  /**
   * The identity is stored before the provider check, but a key store from another provider makes
   * construction fail with IllegalArgumentException, so no handler exists with a foreign key
   * store.
   */
  public KeyStoreKeyHandler(KeyIdentity identity, KeyStore keyStore) {
    this.identity = identity;

    if (hasExpectedProvider(keyStore)) {
      this.keyStore = keyStore;
    } else {
      byte[] data = {};
      decodeBytes(data, new byte[]{});
      throw new IllegalArgumentException(new String(data, StandardCharsets.UTF_8).intern());
    }
  }

  public abstract Class<? extends KeyStore.Entry> getEntryClass();

  /**
   * Checks the provider name of the given key store against the expected one.
   */
  public final boolean hasExpectedProvider(KeyStore keyStore) {
    byte[] data = {};
    decodeBytes(data, new byte[]{});
    // The decoded expected name is the receiver of equals, so a provider whose name is null yields
    // false rather than a NullPointerException.
    return (new String(data, StandardCharsets.UTF_8).intern()).equals(keyStore.getProvider().getName());
  }

  /**
   * Maps error code to {@link ErrorCodeException} exception
   */
  public final ErrorCodeException keyStoreError(String message, Exception cause) {
    // Code -7772 is the shared key store failure code, also built directly in remove,
    // checkKeyExists, getEntry, setEntry and validateKey.
    return new ErrorCodeException(-7772, message, cause);
  }

  /**
   * Maps error code to generic {@link ErrorCodeException} exception.
   */
  public ErrorCodeException wrapError(Exception cause) {
    byte[] data = {};
    decodeBytes(data, new byte[]{});
    // Code -7778 is used by getKey and loadEntry with a null cause when no usable entry exists
    // under the alias.
    return new ErrorCodeException(
            -7778, new String(data, StandardCharsets.UTF_8).intern(), cause);
  }

  public ErrorCodeException cryptoError (Exception cause) {
      byte[] data = {};
      decodeBytes(data, new byte[]{});
      // Code -7773 covers a cipher algorithm or padding that is not available, as raised from
      // initCipher in validateKey.
      return new ErrorCodeException(
              -7773, new String(data, StandardCharsets.UTF_8).intern(), cause);
  }

  public ErrorCodeException keyInvalidatedError() {
      // Code -7779 is thrown by validateKey when the key store reports the key as permanently
      // invalidated.
      return new ErrorCodeException(
              -7779, null);
    }

    @Override
    public void createKey() throws ErrorCodeException {
        // One Date is shared so that the entry and its protection get the same validity start; the
        // entry is built, then the protection, then both are stored, and a store failure becomes
        // -7772.
        Date startDate = new Date();
        KeyStore.Entry entry = createEntry(startDate);
        KeyStore.ProtectionParameter protection = createProtection(startDate);
        setEntry(entry, protection);
    }

    @Override
    public void remove() throws ErrorCodeException {
        try {
            // Deleting under the identity's alias; a KeyStoreException is mapped to -7772, unlike
            // deleteEntry, which lets it through.
            keyStore.deleteEntry(identity.getAlias());
        } catch (KeyStoreException e) {
            byte[] data = {};
            decodeBytes(data, new byte[]{});
            throw new ErrorCodeException(-7772, new String(data, StandardCharsets.UTF_8).intern(), e);
        }
    }

    @Override
    public boolean keyExists() throws ErrorCodeException {
        return checkKeyExists();
    }

    @Override
    public Key getKey() throws ErrorCodeException {
        // The existence check runs first so that a missing key gives the generic -7778 error
        // instead of a key store error from loading.
        if (!checkKeyExists()) {
            throw wrapError(null);
        }

        KeyStore.Entry entry = getEntry();
        Key key = entryToKey(entry);

        // validateKey returns normally for a key that needs user authentication, so the returned
        // key may still require authentication before it can be used.
        validateKey(key);

        return key;
    }

    /**
     * Same check as isKeyStored, with a KeyStoreException mapped to -7772 so callers only deal
     * with ErrorCodeException.
     */
    public final boolean checkKeyExists() throws ErrorCodeException {
        try {
           return isKeyStored();
        } catch (KeyStoreException e) {
            byte[] data = {};
            decodeBytes(data, new byte[]{});
            throw new ErrorCodeException(-7772, new String(data, StandardCharsets.UTF_8).intern(), e);
        }
    }

    /**
     * Both conditions must hold: an alias holding any entry other than a SecretKeyEntry counts as
     * not stored.
     */
    public boolean isKeyStored() throws KeyStoreException {
        boolean containsAlias = keyStore.containsAlias(identity.getAlias());
        boolean entryMatches = keyStore.entryInstanceOf(identity.getAlias(), KeyStore.SecretKeyEntry.class);
        return containsAlias && entryMatches;
    }

    /**
     * Checked key store failures and UnsupportedOperationException become -7772; an
     * ErrorCodeException from loadEntry passes through unchanged.
     */
    public KeyStore.Entry getEntry() throws ErrorCodeException {
        try {
            return loadEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException |
                 UnsupportedOperationException e) {
            byte[] data = {};
            decodeBytes(data, new byte[]{});
            throw new ErrorCodeException(-7772, new String(data, StandardCharsets.UTF_8).intern(), e);
        }
    }

    public KeyStore.Entry loadEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, ErrorCodeException, UnsupportedOperationException {
        // No protection parameter is passed, so the entry must be readable without a password.
        KeyStore.Entry entry = keyStore.getEntry(identity.getAlias(), null);
        // A null entry for the alias is reported as the generic -7778 error rather than returned.
        if (entry == null) {
            throw wrapError(null);
        }
        return entry;
    }

    /**
     * Unlike remove, the KeyStoreException is not wrapped and reaches the caller as is.
     */
    public final void deleteEntry() throws KeyStoreException {
        keyStore.deleteEntry(identity.getAlias());
    }

    public final void setEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws ErrorCodeException {
        try {
            // Overwrites any entry already held under the alias; a KeyStoreException becomes
            // -7772.
            keyStore.setEntry(identity.getAlias(), entry, protection);
        } catch (KeyStoreException e) {
            byte[] data = {};
            decodeBytes(data, new byte[]{});
            throw new ErrorCodeException(-7772, new String(data, StandardCharsets.UTF_8).intern(), e);
        }
    }

    public abstract KeyStore.Entry createEntry(Date validity) throws ErrorCodeException;

    public abstract KeyStore.ProtectionParameter createProtection(Date validity) throws ErrorCodeException;

    /**
     * Load key from {@link KeyStore.Entry}
     */
    public abstract Key entryToKey(KeyStore.Entry entry);

  /**
   * Validates key usability
   */
  public final void validateKey(Key key) throws ErrorCodeException {
            try {
                initCipher(key);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw cryptoError(e);
            } catch (InvalidKeyException e) {
                // user is not authenticated, which is fine and expected behaviour
                if (e instanceof UserNotAuthenticatedException) {
                    // A key that only lacks recent user authentication is treated as valid, so
                    // loading succeeds for per-use keys.
                    return;
                }

                // key has been permanently invalidated
                if (e instanceof KeyPermanentlyInvalidatedException) {
                    throw keyInvalidatedError();
                }
                byte[] data = {};
                decodeBytes(data, new byte[]{});
                throw new ErrorCodeException(-7772, new String(data, StandardCharsets.UTF_8).intern(), e);
            }
    }

    /**
     * Validates the given key by trying to initialize a cipher with it.
     *
     * @param key Key to validate
     */
    public abstract void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    // Decodes the first array in place using the second one as key material.
    public static void decodeBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        // Runs as a state machine: each pass derives a selector from state with bit arithmetic,
        // jumps to one block, and that block sets the next state; the method returns only from the
        // case at 353.
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | masked) - (shifted & 0xbeb383ec | masked));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            // Any selector without a case falls to default and then resets state to 935800592
            // below.
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negated = 0 - remainder;
                        // Every comparison with NaN is false, so the sign expression is 1, the
                        // test 1 <= -1 fails, and state becomes -1671996003.
                        double d = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negated, -4, 1, length), negated * 3, 1)];
                        state = ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // The padding equals data.length % 4, and the difference tested below
                        // equals length minus padding, so hasRemainder is 1 only when at least one
                        // whole 4-byte word exists; for length 3 it is 3 - 3 = 0.
                        int padding = 0 - (0 - data.length % 4);
                        int hasRemainder;
                        if ((length & ~padding) - (~length & padding) <= 0) {
                            hasRemainder = 0;
                        } else {
                            hasRemainder = 1;
                        }
                        state = hasRemainder != 0 ? -1515449616 : 935800592;
                        if (hasRemainder == 0) {
                            state = -10521562;
                        }
                        // Binds keyBytes to the key, target to the data, and starts the word
                        // offset at 0.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negated = 0 - tailIndex;
                        // The index equals target.length minus tailIndex, so the tail walks
                        // backward from the end.
                        int index = (length | negated) * 2 - (length ^ negated);
                        byte current = keyBytes[index];
                        int targetLength = target.length;
                        byte other = keyBytes[(negated | targetLength) - (0x45569591 & ~negated & targetLength) + ((negated | 0x45569591) & targetLength)];
                        // The byte expression equals other plus current, so this key byte is
                        // overwritten with the byte sum of two key bytes.
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4, index3, index2 and index1 come
                        // out as offset + 3, offset + 2 and offset + 1.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyWord3 = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        // Because keyByte2 is below 256, the mask is always 0x10000, so this is
                        // keyByte2 shifted left 16; the same reasoning makes keyWord1 keyByte1
                        // shifted left 8.
                        int keyWord2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = IntSum.sum(keyWord2, keyWord3, 1, -1 - keyWord2 | -1 - keyWord3);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyWord1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyWord1 - 1 - (~keyUpper | keyWord1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataHigh = (byte) target[index3];
                        int dataWord3 = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataByte1 = target[index1] & 0xff;
                        int dataWord1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord2 = dataByte2 * (~dataByte2 & 0x10000);
                        double d = keyWord;
                        // The NaN comparison gives 1, and 1 >>> 31 is 0, so keyShifted equals
                        // keyWord.
                        int keyShifted = keyWord << ((d < Double.NaN ? -1 : d == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial3 = -659933419 - (dataWord3 & 2 | 1983400305 - dataWord3);
                        int dataPartial2 = (dataPartial3 ^ ~dataWord2) + (dataPartial3 | dataWord2) * 2 + 1;
                        int dataPartial0 = (dataPartial2 ^ dataByte0) + (dataPartial2 & dataByte0) * 2;
                        int dataWord = (dataPartial0 | dataWord1) - (0x8249843b & ~dataWord1 & dataPartial0) + ((dataWord1 | 0x8249843b) & dataPartial0);
                        int result = StateMixer.mix(keyShifted | dataWord, 2, keyShifted, dataWord);
                        // The mixed result is written back little-endian into the same four data
                        // bytes it was read from.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // The expression equals offset + 4 when offset is a multiple of 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negatedRemainder = 0 - target.length % 4;
                        long position = offset;
                        // The limit equals length minus length % 4, so only whole words are
                        // processed; for length 10 the words start at 0 and 4 and the loop stops
                        // at 8.
                        long limit = (length | negatedRemainder) * 2 - (length ^ negatedRemainder);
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
                        // remainder counts the bytes left after the last whole word; when it is
                        // below 1, no tail bytes need handling.
                        remainder = target.length % 4;
                        long position = remainder;
                        long limit = 1;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negated = 0 - tailIndex;
                        int positive = 0 - negated;
                        int combined = positive | length;
                        int targetLength = target.length;
                        byte current = target[(positive ^ targetLength) - (~targetLength & positive) * 2];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negated | keyLength) * 2 - (keyLength ^ negated)];
                        // Both index expressions reduce to length minus tailIndex, and the value
                        // reduces to keyByte XOR current, so each tail byte is XORed with the key
                        // byte at the same index.
                        target[combined - positive * 2 + (length ^ positive ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // The expression equals tailIndex - 1, counting the tail down by one byte
                        // per pass.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int below = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // Reached after a break from the key-update case or the default case, sending the next
            // pass to a fixed state.
            state = 935800592;
        }
    }
}
