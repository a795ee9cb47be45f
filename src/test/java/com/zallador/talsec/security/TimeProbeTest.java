/*
 * Checks that TimeProbe reports a code and records DETECTED when automatic time is off. With
 * automatic time on, it must record CLEAN and report nothing, and automatic time zone stays on in
 * both cases.
 */
package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Time and time zone set by hand (Settings.Global AUTO_TIME / AUTO_TIME_ZONE == 0). */
@RunWith(RobolectricTestRunner.class)
public class TimeProbeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the check with the given settings; returns the bus it recorded into. */
    private EventBus run(int autoTime, RecordingListener listener) {
        ContentResolver resolver = context.getContentResolver();
        // Only AUTO_TIME varies between runs; AUTO_TIME_ZONE is pinned to 1, so the outcome
        // depends on the time setting alone.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, autoTime);
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME_ZONE, 1);
        // A new bus per run, together with a new listener from the caller, keeps the two cases'
        // events and codes apart.
        EventBus bus = new EventBus(true);
        new TimeProbe(bus, new BitFlagStore(new SecureIdentityStore(context)), listener).run(context);
        // The probe must set its progress bit whether or not it detects anything.
        assertEquals(TimeProbe.PROGRESS_BIT, listener.progress);
        return bus;
    }

    @Test
    public void timeSetByHandIsReportedNetworkTimeIsNot() {
        RecordingListener byHand = new RecordingListener(CheckBaseTest.settings(true));
        assertEquals(EventRecord.EventType.DETECTED, run(0, byHand).events.entries.get(TimeProbe.TAG).last);
        assertEquals(1, byHand.codes.size());

        RecordingListener network = new RecordingListener(CheckBaseTest.settings(true));
        assertEquals(EventRecord.EventType.CLEAN, run(1, network).events.entries.get(TimeProbe.TAG).last);
        assertEquals(0, network.codes.size());
    }
}
