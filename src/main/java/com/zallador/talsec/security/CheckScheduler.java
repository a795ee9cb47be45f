package com.zallador.talsec.security;

import android.content.Context;

/**
 * Counts how often the checks are started within a day, on the counter half that
 * {@link RateLimitedCheck} leaves unused: being started more than {@link #MAX_COUNT} times a day
 * is reported as tampering with the checks.
 */
public class CheckScheduler extends EncodedStringBase {
    public static final int MAX_COUNT = 10;
    public static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    public static final String TAG = "scheduler";

    public final SecureCounter counter;

    public CheckScheduler(EventBus bus, ThreatListener listener, SecureCounter counter) {
        super(bus, listener);
        this.counter = counter;
    }

    @Override
    public void run(Context context) {
        saveSettings(buildResult(this::countRun));
    }

    public final CheckState countRun() {
        Long since = counter.getLongValueCopy();
        if (since != null && System.currentTimeMillis() - since > DAY_MILLIS) {
            counter.markFirstEvent();
        }
        int runs = counter.incrementCount();
        if (runs > MAX_COUNT) {
            report(TAG, String.valueOf(runs));
        }
        return new CheckState(runs <= MAX_COUNT, true, true);
    }
}
