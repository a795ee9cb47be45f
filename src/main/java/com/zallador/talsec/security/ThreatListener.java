/*
 * Receives codes and reasons from checks, and supplies their reaction codes, an optional progress
 * trace and suspicious-app reports.
 */
package com.zallador.talsec.security;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.util.ArrayList;

public interface ThreatListener {
    void setCode(Integer code);

    void reportCode(Integer code, String reason);

    DebugFlags.AppSettings getReactionCodes();

    ScanResult.ProgressListener getTrace();

    void reportSuspiciousApps(String tag, ArrayList<SuspiciousAppInfo> suspiciousApps);
}
