package com.zallador.talsec.security;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rate limits (RateLimitedCheck) and the check scheduler (CheckScheduler) on the SecureCounter the
 * registry gives them. The counter's hidden pref keys all decode to "": its two times, its two counts
 * and the store's own marker entry ("" -> "") share one slot, so neither check gets past its counter.
 */
@RunWith(RobolectricTestRunner.class)
public class CounterChecksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingListener listener = new RecordingListener(CheckBaseTest.settings(true));

    @Before
    public void resetCounter() {
        SecureCounter.instance = null;
    }

    private SecureCounter counter() {
        return SecureCounter.getInstance(new SecurePreferences2(context));
    }

    @Test
    public void rateLimitedCheckThrowsOnTheStoresMarker() {
        // the time it reads is the marker's "": Long.parseLong("")
        RateLimitedCheck check = new RateLimitedCheck(new EventBus(true), listener, counter());
        assertThrows(NumberFormatException.class, () -> check.run(context));
        assertTrue(listener.codes.isEmpty());
    }

    @Test
    public void checkSchedulerThrowsOnItsOwnStartTime() {
        // even with a valid time stored, the count it then reads is that time: Integer.parseInt of a long
        SecureCounter counter = counter();
        counter.recordCountTime();
        CheckScheduler check = new CheckScheduler(new EventBus(true), listener, counter);
        assertThrows(NumberFormatException.class, () -> check.run(context));
        assertTrue(listener.codes.isEmpty());
    }
}
