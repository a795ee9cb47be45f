package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key store / device binding check (the registry's keyStoreChecker). */
@RunWith(RobolectricTestRunner.class)
public class KeyStoreCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final InfoProvider device = StorageFactory.Companion.getInstance(context);

    private RecordingListener listener;
    private EventBus bus;

    private void runCheck() {
        listener = new RecordingListener(CheckBaseTest.settings(true));
        bus = new EventBus(true);
        new KeyStoreChecker(bus, listener, context, device).run(context);
    }

    private EventRecord.EventType lastEvent() {
        return bus.events.entries.values().iterator().next().last;
    }

    @Test
    public void changedDeviceNameIsReportedAndTheSameNameIsClean() {
        PublicKeyStore stored = new PublicKeyStore(context);
        stored.setKeyString(device.getDeviceName());
        runCheck();
        // Clean in all three slots: with no AndroidKeyStore the key-pair part ends in its catch
        // path, neither compromised nor regenerated.
        assertEquals(EventRecord.EventType.CLEAN, lastEvent());
        assertTrue(listener.codes.isEmpty());
        assertTrue(bus.items.isEmpty());
        assertEquals(BaseSecurityCheck.PROGRESS_BIT, listener.progress);

        stored.setKeyString("old phone");
        runCheck();
        assertEquals(EventRecord.EventType.DETECTED, lastEvent());
        assertEquals(1, listener.codes.size());
        // the detail: hidden prefix and separator (both "") around the old and the new name
        assertTrue(bus.items.contains(new JsonPair("", "old phone" + device.getDeviceName())));
    }

    @Test
    public void onAFreshStoreEveryRunReportsADeviceNameChange() {
        // The stored name's hidden key is "", where the preference file keeps its marker "": the
        // marker reads as a stored name, and it is never replaced, so every run reports a change.
        runCheck();
        assertEquals(1, listener.codes.size());
        runCheck();
        assertEquals(1, listener.codes.size());
        assertEquals("", new PublicKeyStore(context).getKeyString());
    }
}
