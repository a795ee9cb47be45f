package com.zallador.talsec.security;

import android.content.Context;

/**
 * The configuration sources of the checks, built from the host's TalsecConfig.
 */
public interface DebugFlags {
    CheckConfig getStringSource();

    ScanOptions getAppInfoSource();

    AppSettings getConstantsSource();

    void init(String buildId, String versionName, Context context);

    SignatureConfig getLicenseGroup();

    ErrorConfig getSignatureGroup();

    ResultConfig getStoreGroup();

    RuntimeConfig getUpdateGroup();

    String getVersionName();

    String getBuildId();

    interface CheckConfig {
        boolean isEnabled();

        String getString();

        String getEmptyString();

        boolean isDebug();

        boolean isHooked();
    }

    /** What the running app is expected to be: signing certificates, package name, stores. */
    interface ScanOptions {
        String[] getCertificateHashes();

        String[] getAlternativeStores();

        String[] getPackageNames();
    }

    /**
     * Reaction codes handed to {@link ThreatListener#reportCode}: null or 1 reports a threat to the
     * host, 0 keeps it back. Each check base asks under its own name; those names map onto the
     * configured values below.
     */
    interface AppSettings {
        Integer getZeroValue();

        Integer getProdOrZero();

        Integer getTimeoutValue();

        Integer getProdIndicator();

        Integer getProdThreshold();

        Integer getDefaultWeight();

        Integer getProdCeiling();

        Integer getZeroDefault();

        Integer getOne();

        Integer getTargetLevel();

        Integer getOneDefault();

        Integer getBaseLimit();

        Integer getUpperBound();

        Integer getProdAllowance();

        Integer getProdMargin();

        Integer getOneFallback();

        Integer getProdQuota();

        Integer getProdFactor();

        Integer getProdPriority();

        /** Debugger, key store, time and the root detector's mode. */
        default Integer getCode() {
            return getTimeoutValue();
        }

        /** Root. */
        default Integer getCount() {
            return getDefaultWeight();
        }

        /** Emulator. */
        default Integer getResult() {
            return getTargetLevel();
        }

        /** Installer. */
        default Integer getStatusCode() {
            return getBaseLimit();
        }

        /** App integrity. */
        default Integer getSecondaryCode() {
            return getUpperBound();
        }

        /** Developer options. */
        default Integer getValue() {
            return getProdAllowance();
        }

        /** Rate limits. */
        default Integer getPrimaryCode() {
            return getProdMargin();
        }

        /** Hooks. */
        default Integer nextCode() {
            return getOne();
        }

        /** Developer settings and the check scheduler. */
        default Integer resolve() {
            return getOneDefault();
        }
    }

    interface SignatureConfig {}

    interface ErrorConfig {}

    interface ResultConfig {}

    interface RuntimeConfig {}
}
