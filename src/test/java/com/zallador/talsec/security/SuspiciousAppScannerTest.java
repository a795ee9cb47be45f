package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;
import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

/** The malware scan (SuspiciousAppScanner) over the packages of the device, as the engine starts it. */
@RunWith(RobolectricTestRunner.class)
public class SuspiciousAppScannerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));
    private final EventBus bus = new EventBus(true);

    @Before
    public void initializeStore() {
        SecureStore.initialized = false; // a new application each test: bind the store to it
        SecureStore.INSTANCE.initialize(context);
    }

    private static PackageInfo app(String name, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.sourceDir = sourceDir;
        return info;
    }

    private SuspiciousAppScanner scanner(TalsecConfig config) {
        return new SuspiciousAppScanner(bus, listener, ConfigFingerprint.create(config), null);
    }

    @Test
    public void blacklistedPackageIsReportedAndACleanDeviceIsNot() {
        // the first scan goes through packages not yet cached (used to throw on the first one)
        SuspiciousAppScanner scanner = scanner(new TalsecConfig("p", new String[0], "m", null, true,
                new String[] {"com.evil.app"}, null, null, null));
        scanner.scan(context);
        assertTrue(listener.appLists.isEmpty());
        assertEquals(EventRecord.EventType.CLEAN, bus.events.entries.get(SuspiciousAppReporter.TAG).last);

        shadowOf(context.getPackageManager()).installPackage(app("com.evil.app", null));
        scanner.scan(context);

        assertEquals(1, listener.appLists.size());
        ArrayList<SuspiciousAppInfo> apps = listener.appLists.get(0);
        assertEquals(1, apps.size());
        assertEquals("com.evil.app", apps.get(0).getPackageInfo().packageName);
        assertEquals("", apps.get(0).getReason()); // the hidden reason decodes to ""
        assertEquals(EventRecord.EventType.DETECTED, bus.events.entries.get(SuspiciousAppReporter.TAG).last);
    }

    @Test
    public void hiddenStringsLeaveOnlyTheNameBlacklistWorking() throws Exception {
        // the digest algorithm is hidden ("" throws, so no hash ever matches) and so are the system-path
        // prefixes (every source dir starts with "", so an app with one counts as a system app and its
        // installer is never looked at); only an app without a source dir reaches the installer check
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(new byte[] {1, 2, 3})) {
            hex.append(String.format("%02x", b));
        }
        for (PackageInfo app : new PackageInfo[] {app("com.with.dir", apk.getPath()), app("com.without.dir", null)}) {
            shadowOf(context.getPackageManager()).installPackage(app);
            shadowOf(context.getPackageManager()).setInstallSourceInfo(app.packageName, "com.shady.store", "com.shady.store");
        }

        scanner(new TalsecConfig("p", new String[0], "m", null, true,
                null, new String[] {hex.toString()}, null, new String[] {"com.trusted.store"})).scan(context);

        assertEquals(1, listener.appLists.get(0).size());
        assertEquals("com.without.dir", listener.appLists.get(0).get(0).getPackageInfo().packageName);
    }
}
