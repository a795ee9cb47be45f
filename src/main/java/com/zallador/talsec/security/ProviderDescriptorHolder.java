/*
 * Holds one app's identity for integrity checks: its package name, signature and installer, plus
 * the expected certificate hashes, package names and alternative stores read from
 * DebugFlags.ScanOptions once in the constructor. The getters return the stored references.
 */
package com.zallador.talsec.security;

public class ProviderDescriptorHolder {
    public final String[] certificateHashes;
    public final String[] packageNames;
    public final String[] alternativeStores;
    public final String installerPackageName;
    public final String appPackageName;
    public final String firstPackageName;
    public final String packageSignature;

    public ProviderDescriptorHolder(String appPackageName, DebugFlags.ScanOptions options, String packageSignature, String installerPackageName) {
        this.appPackageName = appPackageName;
        this.certificateHashes = options.getCertificateHashes();
        this.packageSignature = packageSignature;
        this.packageNames = options.getPackageNames();
        // A null store list becomes an empty array, so getAlternativeStores never returns null.
        this.alternativeStores = options.getAlternativeStores() != null ? options.getAlternativeStores() : new String[0];
        this.installerPackageName = installerPackageName;
        // packageNames must not be null here; firstPackageName is null when the array is empty.
        this.firstPackageName = packageNames.length > 0 ? packageNames[0] : null;
    }

    /**
     * Returns the stored array itself, so a caller's changes are seen by every other user of this
     * holder.
     */
    public String[] getCertificateHashes() {
        return certificateHashes;
    }

    public String[] getPackageNames() {
        return packageNames;
    }

    public String[] getAlternativeStores() {
        return alternativeStores;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public String getFirstPackageName() {
        return firstPackageName;
    }

    public String getPackageSignature() {
        return packageSignature;
    }
}
