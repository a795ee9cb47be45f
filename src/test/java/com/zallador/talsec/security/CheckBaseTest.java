/*
 * Runs DeveloperSettingsCheck directly with a recording listener and an event bus, to show how a
 * check's result travels through the shared base classes. A setting value of 1 produces one code
 * on the listener, one DETECTED event entry with a time and two bus items. A value of 0 leaves the
 * listener empty and records only a CLEAN state.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;


import com.zallador.talsec_security.security.api.TalsecConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A real check, started through its entry, reaching the ThreatListener through the bases. */
@RunWith(RobolectricTestRunner.class)
public class CheckBaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the app-settings source the recording listeners need from a minimal config; prod
     * picks the production flag, and the other test classes reuse this helper.
     */
    static DebugFlags.AppSettings settings(boolean prod) {
        return new TalsecSecurityProvider(new TalsecConfig("p", new String[0], "m", null, prod)).getConstantsSource();
    }

    @Test
    public void detectedSettingIsReportedThroughTheBases() {
        // the setting's name is hidden and decodes to ""
        Settings.Secure.putInt(context.getContentResolver(), "", 1);
        RecordingListener listener = new RecordingListener(settings(true));
        EventBus bus = new EventBus(true);

        new DeveloperSettingsCheck(bus, listener).run(context);

        assertEquals(1, listener.codes.size());
        assertEquals(1, bus.events.entries.size());
        EventRecord record = bus.events.entries.values().iterator().next();
        assertEquals(EventRecord.EventType.DETECTED, record.last);
        assertTrue(record.lastTime != null);
        assertEquals(2, bus.items.size()); // the detail and the code
    }

    @Test
    public void cleanSettingIsRecordedButNotReported() {
        Settings.Secure.putInt(context.getContentResolver(), "", 0);
        RecordingListener listener = new RecordingListener(settings(true));
        EventBus bus = new EventBus(true);

        new DeveloperSettingsCheck(bus, listener).run(context);

        assertEquals(0, listener.codes.size());
        // A clean run still creates the event entry, so its last state can be read, but it adds no
        // bus items.
        assertEquals(EventRecord.EventType.CLEAN, bus.events.entries.values().iterator().next().last);
        assertTrue(bus.items.isEmpty());
    }
}
