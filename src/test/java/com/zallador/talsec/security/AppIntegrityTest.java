/*
 * Signs the test app with a fixed four-byte certificate and runs the integrity and installer
 * probes built as the engine builds them. Before each test, the package's signing info is replaced
 * and the expected hash is computed as the Base64 SHA-256 of those bytes, the form a config holds.
 * The integrity helper runs AppIntegrityChecker against a config with a chosen package name and
 * hash and returns the recording listener, whose code list counts reports. The installer test
 * gives the app an installer outside the configured stores and asserts KeyProbe passes with no
 * report.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.security.MessageDigest;

/** App integrity (AppIntegrityChecker) and installer (KeyProbe), built as the engine builds them. */
@RunWith(RobolectricTestRunner.class)
public class AppIntegrityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String pkg = context.getPackageName();
    private final byte[] certificate = {1, 2, 3, 4};
    private String hash;

    @Before
    public void signTheApp() throws Exception {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(certificate)});
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = signingInfo;
        // NO_WRAP keeps the Base64 on one line with no trailing newline, so the string can equal a
        // hash given in the config.
        hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate), Base64.NO_WRAP);
        TalsecSecurityInfo.instance = null;
    }

    /** The holder as TalsecSecurityInfo builds it for the registry (getSharedConfig()). */
    private ProviderDescriptorHolder holder(TalsecSecurityProvider provider) {
        // The singleton is cleared so getInstance builds a new info object from this provider's
        // config rather than returning one left from an earlier call.
        TalsecSecurityInfo.instance = null;
        return TalsecSecurityInfo.getInstance(new SecurityComponents(context), provider.getConfig(), context,
                provider.getAppInfoSource()).getSharedConfig();
    }

    private RecordingListener integrity(String expectedPackage, String expectedHash) {
        TalsecSecurityProvider provider = new TalsecSecurityProvider(
                new TalsecConfig(expectedPackage, new String[] {expectedHash}, "m", null, true));
        RecordingListener listener = new RecordingListener(provider.getConstantsSource());
        BitFlagStore flags = new BitFlagStore(new SecureIdentityStore(context));
        new AppIntegrityChecker(new EventBus(true), flags, listener, holder(provider), provider).start(context);
        // 16 is 1 << 4, this check's progress bit; flag bit 4 of the first flag byte is set only
        // when no code was reported, and stays 0 after a report.
        assertEquals(16, listener.progress);
        assertEquals(listener.codes.isEmpty() ? 0 : 1 << 4, flags.bits[0]); // HOOK_STATUS
        return listener;
    }

    @Test
    public void integrityReportsAnotherPackageNameOrCertificate() {
        assertEquals(0, integrity(pkg, hash).codes.size());
        // A mismatch in either the package name or the certificate hash yields exactly one code,
        // while matching both yields none.
        assertEquals(1, integrity("com.other.app", hash).codes.size());
        assertEquals(1, integrity(pkg, "b3RoZXI=").codes.size());
    }

    @Test
    public void installerOutsideTheAllowedStoresIsNeverReported() {
        // the store prefixes are hidden and decode to "": every value starts with "", so KeyProbe passes any installer
        shadowOf(context.getPackageManager()).setInstallSourceInfo(pkg, "com.unknown.store", "com.unknown.store");
        TalsecSecurityProvider provider = new TalsecSecurityProvider(
                new TalsecConfig(pkg, new String[] {hash}, "m", new String[] {"com.trusted.store"}, true));
        RecordingListener listener = new RecordingListener(provider.getConstantsSource());
        EventBus bus = new EventBus(true);
        BitFlagStore flags = new BitFlagStore(new SecureIdentityStore(context));

        new KeyProbe(bus, flags, listener, holder(provider)).start(context);

        assertTrue(listener.codes.isEmpty());
        // 32 is 1 << 5, KeyProbe's progress bit; the single event entry on the bus must end CLEAN.
        assertEquals(32, listener.progress);
        assertEquals(1 << 5, flags.bits[0]); // PLUGIN_ENABLED: the path check passed
        assertEquals(EventRecord.EventType.CLEAN, bus.events.entries.values().iterator().next().last);
    }
}
