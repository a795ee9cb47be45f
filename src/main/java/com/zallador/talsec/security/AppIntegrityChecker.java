package com.zallador.talsec.security;

import android.content.Context;

import java.util.Arrays;

/**
 * Checks the running app against what the host's configuration expects of it: its package name
 * and the hash of its signing certificate. A repackaged or re-signed app is reported.
 * Sets progress bit 16.
 */
public class AppIntegrityChecker extends SecretDecoderWithKeys {
    public static final String TAG = "integrity";

    public final ProviderDescriptorHolder expected;
    public final DebugFlags debugConfig;

    public AppIntegrityChecker(EventBus bus, BitFlagStore flags, ThreatListener reporter,
                               ProviderDescriptorHolder expected, DebugFlags debugConfig) {
        super(bus, flags, reporter);
        this.expected = expected;
        this.debugConfig = debugConfig;
    }

    @Override
    public void start(Context context) {
        report(buildResult(() -> {
            boolean packageMatches = context.getPackageName().equals(expected.getFirstPackageName());
            if (!packageMatches) {
                report(TAG, context.getPackageName());
            }
            String signature = CheckScope.readPackageSignature(context);
            boolean signatureMatches = signature != null && expected.getCertificateHashes() != null
                    && Arrays.asList(expected.getCertificateHashes()).contains(signature);
            if (!signatureMatches) {
                report(TAG, signature);
            }
            setHookStatus(!(packageMatches && signatureMatches));
            return new CheckState(packageMatches && signatureMatches, packageMatches, signatureMatches);
        }));
    }
}
