/*
 * Drives the library end to end under Robolectric. Each test resets the singletons, registers a
 * local broadcast receiver and builds a SecurityManager from a TalsecConfig. It then starts the
 * manager and waits for the engine's worker and the main looper to drain. Finally it asserts on
 * broadcasts, progress flags, the registered checks, the flag buffer and input filtering, and
 * checks what stop and shutdown each leave behind.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The library as an app starts it: getInstance, start, a threat as a local broadcast, stop, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void reset() {
        // Clearing each static singleton makes getInstance build fresh objects for this test's
        // application, instead of reusing state left by an earlier test.
        SecurityManager.instance = null;
        TalsecSecurityProvider.instance = null;
        TalsecSecurityInfo.instance = null;
        SecureCounter.instance = null;
    }

    @Test
    public void startRunsEveryCheckAndReportsAThreatAsALocalBroadcast() throws Exception {
        // developer options on; the setting's name, like the broadcast's action, is hidden and decodes to ""
        Settings.Secure.putInt(context.getContentResolver(), "", 1);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(""));
        SecurityManager security = SecurityManager.getInstance(context,
                new TalsecConfig(context.getPackageName(), new String[0], "watcher@example.com", null, true,
                        new String[]{"com.example.blacklisted"}));

        security.start();
        // Waits up to 60 seconds for an empty task on the engine's worker, so a stuck check fails
        // the test instead of hanging it. Idling the main looper afterwards runs whatever was
        // posted to the main thread, such as the broadcast delivery.
        security.engine.worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(received.isEmpty());
        // 0xFF means all eight low progress bits are set once the run has finished.
        assertEquals(0xFF, security.engine.monitor.flags);
        List<SecurityCheck> checks = security.engine.registry.getComponents();
        assertTrue(checks.contains(security.engine.registry.suspiciousAppScanner));
        assertFalse(checks.contains(null));
        assertTrue(security.engine.receiver.registered);
        assertEquals(2, security.getBuffer().remaining());
        assertEquals(1, security.getBuffer().get(1) & 1); // the system-state check ran (no key store here)

        // A touch carrying FLAG_WINDOW_IS_OBSCURED is expected to make onInputEvent return true.
        assertTrue(security.onInputEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[]{new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[]{new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED)));

        // Stop and shutdown are each followed by idling the main looper, so any work they post
        // there runs before the next assertion.
        security.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(security.engine.receiver.registered);

        security.shutdown();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(security.engine.worker.isShutdown());
    }
}
