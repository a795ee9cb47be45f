/*
 * Fingerprints a TalsecConfig's four lists and serves them as lists through ListProvider.
 * Construction joins the lists into one string; if SecureStore has no tertiary entry for it, that
 * string replaces the tertiary value and the primary and secondary values are cleared. create
 * returns null when all four lists are null or empty.
 */
package com.zallador.talsec.security

import com.zallador.talsec_security.security.api.TalsecConfig

class ConfigFingerprint private constructor(private val config: TalsecConfig) : ListProvider {

    init {
        val sb = StringBuilder()
        // A null list appends nothing, so null and empty lists give the same fingerprint.
        sb.append(config.blacklistedPackageNames?.joinToString() ?: "")
        sb.append(config.blacklistedHashes?.joinToString() ?: "")
        val permissions = config.suspiciousPermissions
        if (permissions != null) {
            for (group in permissions) {
                // Groups are appended with no separator between them, so [a, b] then [c] yields
                // "a, bc".
                sb.append(group.joinToString())
            }
        } else {
            sb.append("")
        }
        sb.append(config.whitelistedInstallationSources?.joinToString() ?: "")
        val fingerprint = sb.toString()
        // Register each distinct configuration only once
        if (SecureStore.getTertiary(fingerprint) == null) {
            SecureStore.replaceTertiary(fingerprint)
            // A new fingerprint drops whatever primary and secondary data the store held.
            SecureStore.clearPrimary()
            SecureStore.clearSecondary()
        }
    }

    companion object {
        @JvmStatic
        fun create(config: TalsecConfig): ConfigFingerprint? {
            return if (
                config.blacklistedPackageNames.isNullOrEmpty() &&
                config.blacklistedHashes.isNullOrEmpty() &&
                config.suspiciousPermissions.isNullOrEmpty() &&
                config.whitelistedInstallationSources.isNullOrEmpty()
            ) null else ConfigFingerprint(config)
        }
    }

    /**
     * Each inner array is wrapped with asList, keeping its order.
     */
    override fun getSuspiciousPermissions(): List<List<String>>? = config.suspiciousPermissions?.map { it.asList() }

    override fun getWhitelistedInstallationSources(): List<String>? = config.whitelistedInstallationSources?.asList()

    override fun getBlacklistedPackageNames(): List<String>? = config.blacklistedPackageNames?.asList()

    override fun getBlacklistedHashes(): List<String>? = config.blacklistedHashes?.asList()
}
