package com.zallador.talsec.security

import com.zallador.talsec_security.security.api.SuspiciousAppInfo

/**
 * Base of the malware scan: records the scan's state and findings, and hands the suspicious
 * apps to the [ThreatListener].
 */
abstract class SuspiciousAppReporter(eventBus: EventBus, val listener: ThreatListener) : AbstractHandler(eventBus) {

    abstract override fun scan(context: android.content.Context)

    fun report(state: CheckState, suspiciousApps: ArrayList<SuspiciousAppInfo>) {
        recordState(TAG, state)
        if (state.isFirstInactive) {
            listener.reportSuspiciousApps(TAG, suspiciousApps)
        }
    }

    fun reportFindings(findings: Set<PackageFindings>) {
        bus.items.addAll(findings)
    }

    companion object {
        const val TAG = "suspicious_apps"
    }
}

/** What the scan found about one package, written into the report as one JSON object. */
class PackageFindings : JsonConsumer {
    @JvmField
    val findings = mutableListOf<JsonConsumer>()

    fun add(finding: JsonConsumer) {
        findings.add(finding)
    }

    override fun accept(json: org.json.JSONObject) {
        findings.forEach { it.accept(json) }
    }
}
