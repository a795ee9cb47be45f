package com.zallador.talsec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The preference stores. Their file names and keys are hidden and decode to "", so every store
 * opens the same file and the stores' own keys are all "".
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valuesAreReadBackByNewInstancesAndTheInstallIdIsKept() {
        new SecurePreferences2(context).putString("name", "value");
        assertEquals("value", new SecurePreferences2(context).getString("name"));

        PrefsStore prefs = new PrefsStore(context);
        prefs.setValue("package");
        assertEquals("package", new PrefsStore(context).getValue());
        prefs.clear();
        assertNull(prefs.getValue());

        String installId = new SecureIdentityStore(context).getInstallId(); // "": see below
        assertEquals(installId, new SecureIdentityStore(context).getInstallId());

        new SecureIdentityStore(context).saveBytes(new byte[]{5, 6});
        assertArrayEquals(new byte[]{5, 6}, new SecureIdentityStore(context).loadBytes());
    }

    @Test
    public void storesOpenedBeforeTheFolderExistsKeepTheNameChosenFirst() {
        context.getApplicationInfo().dataDir = new File(context.getCacheDir(), "absent").getPath();
        String[] names = new String[64];
        for (int i = 0; i < names.length; i++) {
            names[i] = "store" + i;
        }
        SharedPreferences first = new SecurePreferences(context, "fallback", names).prefs;
        for (int i = 0; i < 4; i++) {
            assertSame(first, new SecurePreferences(context, "fallback", names).prefs);
        }
    }

    @Test
    public void theEmptyHiddenKeysCollide() {
        SecureIdentityStore identity = new SecureIdentityStore(context);
        // The open marker is written under "" with the value "" before the install id is read
        // from "": the marker becomes the install id, and no id is ever generated.
        assertEquals("", identity.getInstallId());
        // The flag bytes are read from "" too: the marker gives none, and the flag store keeps its two bytes.
        assertEquals(0, identity.loadBytes().length);
        BitFlagStore flags = new BitFlagStore(identity);
        flags.setFlag(ConfigKeys.FlagKey.ENVIRONMENT_UNKNOWN, true);
        assertArrayEquals(new byte[]{0, 1}, new SecureIdentityStore(context).loadBytes());

        // One file, one key: each store's value overwrites the others', and the install id is not kept.
        PrefsStore prefs = new PrefsStore(context);
        assertSame(prefs.prefs, identity.prefs);
        prefs.setValue("package");
        assertEquals("package", new SecureIdentityStore(context).getInstallId());
        assertEquals("package", new PublicKeyStore(context).getKeyString());
        identity.saveBytes(new byte[2]);
        assertEquals("AAA=", prefs.getValue());
        // A cleared value comes back as "" once a store is opened again: the marker is written anew.
        prefs.clear();
        assertEquals("", new PrefsStore(context).getValue());

        // The digest that hashes SecurePreferences2's keys is named by a hidden "", so keys are stored as given.
        new SecurePreferences2(context).putString("name", "value");
        assertEquals("value", prefs.prefs.getString("name", null));
    }
}
