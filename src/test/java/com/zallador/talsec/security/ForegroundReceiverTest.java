package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session follows the app's process to the background and back, and ends with stop(). */
@RunWith(RobolectricTestRunner.class)
public class ForegroundReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private int running = 0;
    private int completions = 0;

    private final SessionChecker session = new SessionChecker() {
        @Override
        public void start() {
            running++;
        }

        @Override
        public void stop() {
            running--;
        }

        @Override
        public void onStart() {}

        @Override
        public void onError(String msg) {}
    };

    @Test
    public void sessionRestartsInTheForegroundAndStopUnregisters() {
        ForegroundReceiver receiver = new ForegroundReceiver(context, session, () -> completions++);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        receiver.start(context);
        assertTrue(receiver.registered);
        assertEquals(1, running);

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertEquals(1, running);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(receiver.registered);
        assertEquals(0, running);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(receiver.registered);
        assertEquals(1, running);
        assertEquals(2, completions);

        receiver.stop();
        assertFalse(receiver.registered);
        assertEquals(0, running);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertEquals(0, running);
    }
}
