/*
 * Drives the process lifecycle by hand to check that the engine's receiver and monitor follow it.
 * The singletons are cleared and the process lifecycle is set to CREATED before the manager is
 * built and started. An empty task on the worker and an idle main looper wait until start's work
 * has run. ON_STOP then unregisters the receiver and shuts the monitor's executor down, ON_START
 * registers it again with a running task, and after stop() further lifecycle events register
 * nothing.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The engine's session follows the app's process to the background and back, and ends with stop(). */
@RunWith(RobolectricTestRunner.class)
public class ForegroundReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionRestartsInTheForegroundAndStopUnregisters() throws Exception {
        // Each singleton is cleared so getInstance builds a fresh manager with this config instead
        // of reusing one from another test.
        SecurityManager.instance = null;
        TalsecSecurityProvider.instance = null;
        TalsecSecurityInfo.instance = null;
        SecureCounter.instance = null;
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Setting CREATED first makes the later ON_START a real move to started, which the
        // observer sees as a foreground event.
        process.setCurrentState(Lifecycle.State.CREATED);
        SecurityManager security = SecurityManager.getInstance(context,
                new TalsecConfig(context.getPackageName(), new String[0], "watcher@example.com", null, true,
                        new String[0]));
        SecurityManager2 engine = security.engine;

        security.start();
        // The wait ends once the worker has run this empty task, for at most 60 seconds; idling
        // the main looper then runs anything start posted to it.
        engine.worker.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.receiver.registered);
        assertFalse(engine.monitor.executor.isShutdown());

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(engine.receiver.registered);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(engine.receiver.registered);
        assertTrue(engine.monitor.executor.isShutdown());
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(engine.receiver.registered);
        assertFalse(engine.monitor.executor.isShutdown());
        // A restart gives the monitor an executor that is not shut down and a task that has not
        // finished.
        assertFalse(engine.monitor.task.isDone());

        security.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.receiver.registered);
        assertTrue(engine.monitor.executor.isShutdown());
        // After stop(), a full background and foreground cycle must not register the receiver
        // again.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertFalse(engine.receiver.registered);
        security.shutdown();
    }
}
