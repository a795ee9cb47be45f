package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;

/** Root, debugger, emulator, hooks, VPN, obscured touches and system state, each started through its entry. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));
    private final EventBus bus = new EventBus(true);

    // Every hidden pref key is "", so the install id and the store's marker sit where the flags are
    // read from: a fresh store loads no flag bytes. Seed it as a device that saved its flags once.
    private BitFlagStore flags() {
        return new BitFlagStore(new SecureIdentityStore(context));
    }

    private static boolean bit(BitFlagStore flags, ConfigKeys.FlagKey key) {
        return (flags.bits[key.index] & (1 << key.bit)) != 0;
    }

    private EventRecord.EventType lastState() {
        return bus.events.entries.values().iterator().next().last;
    }

    @Test
    public void rootIsReportedOnAnyDevice() {
        BitFlagStore flags = flags();
        ShadowBuild.setTags("release-keys");

        new RootDetector2(bus, flags, listener, new StorageManager(context)).run(context);

        // the test-keys indicator is "", which any tag contains; the probed file's name is "" and never exists
        assertEquals(1, listener.codes.size());
        assertTrue(bit(flags, ConfigKeys.FlagKey.ROOT_DETECTED));
        assertTrue(bus.items.stream().anyMatch(i -> i instanceof JsonPair && ((JsonPair) i).value.equals("release-keys")));
    }

    @Test
    public void debuggableAppIsReportedAndCleanOneIsNot() {
        BitFlagStore flags = flags();
        DebuggerCheck check = new DebuggerCheck(bus, flags, listener);
        ApplicationInfo info = context.getApplicationInfo();

        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        check.run(context);
        assertEquals(1, listener.codes.size());
        assertTrue(bit(flags, ConfigKeys.FlagKey.DEBUGGER_DETECTED));

        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        check.run(context);
        assertEquals(1, listener.codes.size());
        assertFalse(bit(flags, ConfigKeys.FlagKey.DEBUGGER_DETECTED));
        assertEquals(EventRecord.EventType.CLEAN, lastState());
    }

    @Test
    public void emulatorIsReportedEvenForRealDeviceBuild() {
        BitFlagStore flags = flags();
        ShadowBuild.setProduct("oriole");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setDevice("oriole");
        ShadowBuild.setModel("Pixel 6");
        ShadowBuild.setHardware("oriole");
        ShadowBuild.setFingerprint("google/oriole/oriole:14/AP1A.240305.019/11229324:user/release-keys");
        ShadowBuild.setBoard("oriole");
        ShadowBuild.setSerial("unknown");
        ShadowBuild.setRadioVersion("g5123b-116954-230511-B-10112789");

        new CacheProbe(bus, flags, listener).run(context);

        // the emulator markers the Build values are searched for include "", which every value contains
        assertEquals(1, listener.codes.size());
        assertTrue(bit(flags, ConfigKeys.FlagKey.EMULATOR_DETECTED));

        // a signature that names only the device ("") matches a build whose device is "", on every reading
        ShadowBuild.setDevice("");
        DeviceChecks checks = new DeviceChecks();
        List<DeviceChecks.DeviceSignature> matches = checks.getMatches();
        assertFalse(matches.isEmpty());
        assertEquals(matches, checks.getMatches());
    }

    @Test
    public void hookLoaderNeverFires() {
        new ReflectiveLoaderCheck(bus, listener).run(context);

        // the class it looks up is named "", which no class is
        assertEquals(0, listener.codes.size());
        assertEquals(64, listener.progress);
        assertEquals(EventRecord.EventType.CLEAN, lastState());
    }

    @Test
    public void vpnIsReportedAndOtherTransportIsNot() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        VpnNetworkCheck check = new VpnNetworkCheck(bus, listener);

        check.run(context); // the default network is cellular
        assertEquals(0, listener.codes.size());

        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        check.run(context);
        assertEquals(Arrays.asList(1), listener.codes);
        assertEquals(EventRecord.EventType.DETECTED, lastState());
    }

    private static MotionEvent touch(int flags) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, flags);
    }

    @Test
    public void obscuredTouchIsRecordedOnTheBusOnly() {
        // the permission it looks for is named "": only such an app is listed
        PackageInfo overlay = new PackageInfo();
        overlay.packageName = "com.example.overlay";
        overlay.requestedPermissions = new String[]{""};
        overlay.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(context.getPackageManager()).installPackage(overlay);
        ObscuredTouchDetector detector = new ObscuredTouchDetector(bus, context);

        assertFalse(detector.onInputEvent(touch(0)));
        assertEquals(EventRecord.EventType.CLEAN, lastState());
        assertTrue(bus.items.isEmpty());

        assertTrue(detector.onInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)));
        assertEquals(EventRecord.EventType.DETECTED, lastState());
        assertEquals(3, bus.items.size()); // the flags, the listed apps, the detection
        assertEquals(Arrays.asList("com.example.overlay"), ((StringListField) bus.items.get(1)).values);

        assertTrue(detector.onInputEvent(touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        assertEquals(4, bus.items.size()); // the same apps: only the detection
    }

    @Test
    public void unknownSystemStateSetsItsFlagWithoutReport() {
        BitFlagStore flags = flags();
        // the verdict is "error" without Play services (as here) and "unknown" with them: never a verdict
        new SecurityStateChecker(context, flags, listener).run(context);

        assertTrue(bit(flags, ConfigKeys.FlagKey.ENVIRONMENT_UNKNOWN));
        assertEquals(0, listener.codes.size());
    }
}
