/*
 * Supplies the reference lists a scan compares against: blacklisted hashes and package names,
 * suspicious permission groups and allowed installers.
 */
package com.zallador.talsec.security;

import java.util.List;

public interface ListProvider {
    List<String> getBlacklistedHashes();

    List<List<String>> getSuspiciousPermissions();

    List<String> getWhitelistedInstallationSources();

    List<String> getBlacklistedPackageNames();
}
