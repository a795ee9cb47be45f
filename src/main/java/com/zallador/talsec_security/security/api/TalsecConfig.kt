package com.zallador.talsec_security.security.api

/**
 * What the host app tells the library about itself: the package name and signing certificate
 * hashes it is expected to have, the stores it may be installed from besides the platform's own,
 * the mail of its security watcher, whether it runs as a production build, and the lists the
 * malware scan uses (blacklisted package names and certificate hashes, groups of suspicious
 * permissions, trusted installation sources).
 */
class TalsecConfig @JvmOverloads constructor(
    val expectedPackageName: String,
    val expectedSigningCertificateHashes: Array<String>,
    val watcherMail: String,
    val supportedAlternativeStores: Array<String>? = null,
    val isProd: Boolean = true,
    val blacklistedPackageNames: Array<String>? = null,
    val blacklistedHashes: Array<String>? = null,
    val suspiciousPermissions: Array<Array<String>>? = null,
    val whitelistedInstallationSources: Array<String>? = null
)
