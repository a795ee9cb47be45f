/*
 * Tests StorageCheck with a Robolectric KeyguardManager whose device-secure answer is set per
 * check, a BitFlagStore backed by SecureIdentityStore, and an in-memory KeyStore. The providers
 * either work normally over that store or throw KeyPermanentlyInvalidatedException from
 * initCipher. The tests cover reporting an unlocked device, creating a missing key, and replacing
 * an invalidated key only on a secured device.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/** The screen-lock/key check: StorageCheck with the KeyguardManager and a real key provider. */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckTest {
    private static final String ALIAS = "key";
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));
    /**
     * One key store per test instance, shared by every provider the test builds, so a key written
     * through one provider is seen by the next.
     */
    private final KeyStore keyStore = MemoryKeyStore.create();
    private BitFlagStore flags;

    /**
     * Sets the shadow's device-secure answer before building the check, and replaces flags on each
     * call, so flag() reads the store of the most recently built check.
     */
    private StorageCheck check(boolean deviceSecure) {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(deviceSecure);
        flags = new BitFlagStore(new SecureIdentityStore(context));
        return new StorageCheck(KeyguardChecker.from(context), flags, listener);
    }

    private boolean flag(ConfigKeys.FlagKey key) {
        // Each FlagKey names a byte index and a bit within that byte; for example, index 1 and bit
        // 0 read bits[1] & 1.
        return (flags.bits[key.index] >> key.bit & 1) == 1;
    }

    /** The provider that the factory builds on SDK 35, over the given key store. */
    private KeyProvider provider() {
        return KeyStoreFactory.createStrongBoxProvider(ALIAS, keyStore);
    }

    /**
     * The same provider class, its cipher init failing as AndroidKeyStore's does for a permanently
     * invalidated key (the real initCipher cannot get that far: see the last test).
     */
    private KeyProvider invalidatedKeyProvider() {
        // Subclasses the provider class so that only initCipher changes, while the key parameters
        // and key store stay as the real provider uses them.
        return new SecurityLevelKeyCheck(KeyStoreFactory.createKeyParameters(ALIAS), keyStore) {
            @Override
            public void initCipher(Key key) throws java.security.InvalidKeyException {
                throw new KeyPermanentlyInvalidatedException();
            }
        };
    }

    private void storeOldKey() throws Exception {
        // Stores a three-byte key under ALIAS; tests that expect no repair check that these same
        // bytes are still present afterwards.
        keyStore.setEntry(ALIAS, new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[]{1, 2, 3}, "")), null);
    }

    private byte[] storedKey() throws Exception {
        // Reads the raw bytes of the secret key under ALIAS. A missing entry makes getSecretKey
        // throw NullPointerException, and an entry of another type fails the cast.
        return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey().getEncoded();
    }

    @Test
    public void lockedDeviceIsCleanAndUnlockedDeviceIsReported() {
        StorageCheck check = check(true);
        check.run(context);
        assertTrue(listener.codes.isEmpty());
        assertTrue(flag(ConfigKeys.FlagKey.UNLOCK_FLAG));

        // Flipping the shadow after construction and then calling checkNow shows that the keyguard
        // state is read on each call, not only once.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        check.checkNow();
        assertEquals(Collections.singletonList(1), listener.codes);
        assertFalse(flag(ConfigKeys.FlagKey.UNLOCK_FLAG));
        assertArrayEquals(flags.bits, new SecureIdentityStore(context).loadBytes()); // saved
    }

    @Test
    public void missingKeyIsCreatedAndAnExistingOneKept() throws Exception {
        StorageCheck check = check(true);
        check.createIfMissing(provider());
        // The created key is expected to read back from the memory store as KEY_SIZE zero bytes.
        assertArrayEquals(new byte[KeyStoreFactory.KEY_SIZE], storedKey());

        KeyStore.Entry created = keyStore.getEntry(ALIAS, null);
        check.createIfMissing(provider());
        // assertSame shows the second call left the existing entry object in place rather than
        // writing an equal one.
        assertSame(created, keyStore.getEntry(ALIAS, null));
        assertTrue(listener.codes.isEmpty());
    }

    @Test
    public void invalidatedKeyIsReportedRemovedAndCreatedAgain() throws Exception {
        StorageCheck check = check(true);
        storeOldKey();

        // On a secured device the invalidation is handled: a code is reported, LOCK_FLAG is set,
        // and the old three-byte key is replaced by a new KEY_SIZE one.
        check.checkFile(invalidatedKeyProvider());

        // updateEnabled reports code 0, which SuspiciousAppBroadcaster later drops (given behaviour)
        assertEquals(Collections.singletonList(0), listener.codes);
        assertTrue(flag(ConfigKeys.FlagKey.LOCK_FLAG));
        assertArrayEquals(new byte[KeyStoreFactory.KEY_SIZE], storedKey());
    }

    @Test
    public void keyIsNeitherReportedNorRepairedOnAnUnlockedDeviceOrOnOtherKeyErrors() throws Exception {
        storeOldKey();
        // With the same invalidated provider on an unsecured device, nothing is reported and the
        // old key stays, as the final assertions show.
        check(false).checkFile(invalidatedKeyProvider());

        // The real provider's cipher transformation is hidden and decodes to "": every stored key
        // fails with -7773 (not -7779), so on any device an invalidated key is never reported.
        try {
            provider().getKey();
            fail();
        } catch (ErrorCodeException e) {
            assertEquals(-7773, e.getErrorCode());
        }
        // With the real provider on a secured device, the -7773 failure is not treated as
        // invalidation, so again no code is reported and the key is not replaced.
        check(true).checkFile(provider());

        assertTrue(listener.codes.isEmpty());
        assertArrayEquals(new byte[]{1, 2, 3}, storedKey());
    }

    /**
     * An in-memory key store standing in for AndroidKeyStore, which Robolectric lacks. Its provider
     * name is "", since KeyStoreKeyHandler accepts only the provider its hidden name decodes to.
     */
    static final class MemoryKeyStore extends KeyStoreSpi {
        /**
         * Entries live only in this map, and engineStore and engineLoad do nothing, so the
         * contents last exactly as long as this object.
         */
        final Map<String, KeyStore.Entry> entries = new HashMap<>();

        static KeyStore create() {
            try {
                // The KeyStore constructor is protected, so an anonymous subclass wraps the spi.
                // load(null) must run first, because KeyStore rejects entry calls on a store that
                // has not been loaded.
                KeyStore store = new KeyStore(new MemoryKeyStore(), new Provider("", "1", "") {}, "memory") {};
                store.load(null);
                return store;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return entries.get(alias); }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p) { entries.put(alias, entry); }
        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) { return type.isInstance(entries.get(alias)); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public int engineSize() { return entries.size(); }
        /**
         * engineGetKey returns null and the key and certificate setters throw, so only the
         * entry-based calls (getEntry and setEntry) are usable with this store.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    }
}
