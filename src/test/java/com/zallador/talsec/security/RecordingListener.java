/*
 * Records what security checks hand to a ThreatListener so tests can assert on it. Reported codes
 * and their reasons go into two parallel lists, and each suspicious-app list is kept whole.
 * Progress bits set through any trace are OR-ed into one int, and the settings passed in are
 * returned as the reaction codes.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;
import java.util.List;

/** A ThreatListener that keeps what the checks report to it, and the progress bits they set. */
public class RecordingListener implements ThreatListener {
    public final List<Integer> codes = new ArrayList<>();
    public final List<String> reasons = new ArrayList<>();
    public final List<ArrayList<SuspiciousAppInfo>> appLists = new ArrayList<>();
    public int progress = 0;
    public final DebugFlags.AppSettings settings;

    public RecordingListener(DebugFlags.AppSettings settings) {
        this.settings = settings;
    }

    @Override
    public void setCode(Integer code) {}

    /**
     * Synchronized so that a code and its reason are appended together, keeping the two lists
     * index-aligned when checks report from several threads.
     */
    @Override
    public synchronized void reportCode(Integer code, String reason) {
        codes.add(code);
        reasons.add(reason);
    }

    @Override
    public DebugFlags.AppSettings getReactionCodes() {
        return settings;
    }

    @Override
    public ScanResult.ProgressListener getTrace() {
        return new ScanResult.ProgressListener() {
            @Override
            public String getTitle() {
                return "";
            }

            @Override
            public void setProgress(int bit) {
                // Every trace from getTrace writes this one field, so bits from all checks
                // accumulate; for example, setting 1 and then 4 leaves progress at 5.
                progress |= bit;
            }

            @Override
            public String getSummary() {
                return "";
            }
        };
    }

    @Override
    public synchronized void reportSuspiciousApps(String tag, ArrayList<SuspiciousAppInfo> apps) {
        appLists.add(apps);
    }
}
