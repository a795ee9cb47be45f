/*
 * Reads the global automatic-time and automatic-time-zone settings and turns each into a flag that
 * is false when that setting is switched off. It then publishes the pair as a CheckState built
 * through the inherited buildResult. Publishing marks progress bit 8 on the listener's trace and
 * records the state under the "time" tag. Depending on the state, it then records the listener's
 * reaction code or reports it to the listener.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Checks whether the device's time and time zone are set by hand instead of from the network,
 * which is how a device clock is moved. Sets progress bit 8.
 */
public class TimeProbe extends AbstractHandler {
    public static final int PROGRESS_BIT = 8;
    public static final String TAG = "time";

    public final BitFlagStore flags;
    public final ThreatListener listener;

    public TimeProbe(EventBus bus, BitFlagStore flags, ThreatListener listener) {
        super(bus);
        this.flags = flags;
        this.listener = listener;
    }

    @Override
    public void run(Context context) {
        checkTimeSettings(context);
    }

    public void checkTimeSettings(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Both settings are read before the state is built, so each one that is off is reported on
        // its own through report(); the negation makes true mean the setting is automatic.
        publish(buildResult(() -> new CheckState(
                !isSetByHand(resolver, Settings.Global.AUTO_TIME),
                !isSetByHand(resolver, Settings.Global.AUTO_TIME_ZONE),
                true)));
    }

    public final boolean isSetByHand(ContentResolver resolver, String setting) {
        // A missing setting falls back to 1 and so counts as automatic; only an explicit 0 counts
        // as set by hand, e.g. AUTO_TIME = 0 gives true.
        boolean byHand = Settings.Global.getInt(resolver, setting, 1) == 0;
        if (byHand) {
            report(TAG, setting);
        }
        return byHand;
    }

    public void publish(CheckState state) {
        ScanResult.ProgressListener trace = listener.getTrace();
        // The trace may be absent; progress is then not marked, but the state is still recorded
        // and the code still handled.
        if (trace != null) {
            trace.setProgress(PROGRESS_BIT);
        }
        recordState(TAG, state);
        if (state.hasAnyInactive()) {
            recordCode(TAG, listener.getReactionCodes().getCode());
        }
        if (state.isFirstInactive()) {
            listener.reportCode(listener.getReactionCodes().getCode(), TAG);
        }
    }
}
