package com.zallador.talsec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ADB / developer-options check the registry keeps as secureSettingCheck, through its ReportingCheck base. */
@RunWith(RobolectricTestRunner.class)
public class SecureSettingCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingAtOneIsReportedWithTheDeveloperOptionsCode() {
        // the setting's name is hidden and decodes to "": the same one DeveloperSettingsCheck reads
        RecordingListener listener = new RecordingListener(CheckBaseTest.settings(false));
        Settings.Secure.putInt(context.getContentResolver(), "", 0);
        new SecureSettingCheck(new EventBus(true), listener).run(context);
        assertTrue(listener.codes.isEmpty());

        Settings.Secure.putInt(context.getContentResolver(), "", 1);
        EventBus bus = new EventBus(true);
        new SecureSettingCheck(bus, listener).run(context);

        assertEquals(1, listener.codes.size());
        assertEquals(listener.settings.getValue(), listener.codes.get(0));
        assertEquals(EventRecord.EventType.DETECTED, bus.events.entries.values().iterator().next().last);
        assertEquals(2, bus.items.size()); // the detection and the code
    }
}
