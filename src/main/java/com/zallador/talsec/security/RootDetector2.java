/*
 * Runs a set of root and tamper checks on an Android device and passes their findings to the
 * FlagHandler base. Each check builds its literal strings at run time by passing byte arrays
 * through decryptInPlace and interning the UTF-8 result. It then probes files, shell command
 * output, properties, package metadata, running processes, usage statistics or native calls,
 * reports each hit through report or reportPair, and returns whether it fired. runChecks splits
 * the checks into three groups, wraps each group's "nothing found" flag in a CheckState, stores it
 * and hands it to process. checkPackageManager runs a separate package-fingerprint scan, backed by
 * a one-name cache in packageStore, unless the stored state says to skip it.
 */
package com.zallador.talsec.security;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.zallador.talsec_security.security.api.Natives;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.random.Random;

/**
 * Each detection method reports its own finding before returning true, so callers only need to
 * combine the booleans.
 */
public class RootDetector2 extends FlagHandler {

    /**
     * Holds the CheckState built by the last runChecks call; checkPackageManager reads it to
     * decide whether to scan packages, and a null value lets that scan run.
     */
    public CheckState rootState;
    /**
     * Holds the reaction code taken from the listener at construction; runChecks adds an extra
     * scanPath probe only when it is 2 or 3, and a null value skips that probe.
     */
    public final Integer mode;
    /**
     * In the package, process and usage checks, true reports the actual name found and false
     * substitutes a fixed decoded string; checkProcessFiles instead appends the matched name to
     * its report only when true.
     */
    public final boolean plainNames;
    /**
     * Holds at most one package name that passed checkPackage, so checkInstalledPackages can test
     * it again before a full scan.
     */
    public final StorageManager packageStore;

    /**
     * mode and plainNames are read once here, so later changes to the listener or bus settings do
     * not affect this instance.
     */
    public RootDetector2(EventBus eventBus, BitFlagStore bitFlags, ThreatListener listener, StorageManager pkgHistory) {
        super(eventBus, bitFlags, listener);
        mode = listener.getReactionCodes().getCode();
        plainNames = eventBus.isEnabled();
        packageStore = pkgHistory;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Tests whether one installed, non-system package matches a fixed fingerprint of component
     * counts, requested permissions and APK size, and reports it on a match. System apps, any
     * missing component array, a failed lookup and any other exception all give false.
     */
    public final boolean checkPackage(PackageManager pm, String pkgName) {
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 4111);
            if (pkgInfo == null) return false;
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            if (appInfo == null) return false;
            // System apps are rejected before any component array is inspected.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) return false;
            ActivityInfo[] activities = pkgInfo.activities;
            ServiceInfo[] services = pkgInfo.services;
            ActivityInfo[] receivers = pkgInfo.receivers;
            ProviderInfo[] providers = pkgInfo.providers;
            // A package that declares no components of some kind has a null array here and is
            // rejected, not treated as having zero of them.
            if (activities == null || services == null || receivers == null || providers == null) return false;
            // First fingerprint is exactly 2 activities, 2 services, 1 receiver and 1 provider;
            // the else branch checks the same shape with 1 service instead of 2.
            if (activities.length == 2 && services.length == 2 && receivers.length == 1 && providers.length == 1) {
                String[] perms = pkgInfo.requestedPermissions;
                // At least 8 requested permissions are needed before the decoded name sets are
                // even built; fewer means the package cannot match.
                if (perms != null && perms.length >= 8) {
                    byte[] seed = new byte[0];
                    decryptInPlace(seed, new byte[0]);
                    String perm1 = (new String(seed, StandardCharsets.UTF_8)).intern();

                    byte[] seed2 = new byte[0];
                    decryptInPlace(seed2, new byte[0]);
                    String perm2 = (new String(seed2, StandardCharsets.UTF_8)).intern();

                    byte[] seed3 = new byte[0];
                    decryptInPlace(seed3, new byte[0]);
                    String perm3 = (new String(seed3, StandardCharsets.UTF_8)).intern();

                    byte[] seed4 = new byte[0];
                    decryptInPlace(seed4, new byte[0]);
                    String perm4 = (new String(seed4, StandardCharsets.UTF_8)).intern();

                    byte[] seed5 = new byte[0];
                    decryptInPlace(seed5, new byte[0]);
                    String perm5 = (new String(seed5, StandardCharsets.UTF_8)).intern();

                    byte[] seed6 = new byte[0];
                    decryptInPlace(seed6, new byte[0]);
                    String perm6 = (new String(seed6, StandardCharsets.UTF_8)).intern();

                    byte[] seed7 = new byte[0];
                    decryptInPlace(seed7, new byte[0]);
                    String perm7 = (new String(seed7, StandardCharsets.UTF_8)).intern();

                    byte[] seed8 = new byte[0];
                    decryptInPlace(seed8, new byte[0]);
                    String perm8 = (new String(seed8, StandardCharsets.UTF_8)).intern();

                    byte[] seed9 = new byte[0];
                    decryptInPlace(seed9, new byte[0]);
                    String perm9 = (new String(seed9, StandardCharsets.UTF_8)).intern();

                    // The decoded names go into sets, so any duplicates among them collapse and a
                    // set can hold fewer than nine entries.
                    Set<String> permsSet1 = new HashSet<>(Arrays.asList(perm1, perm2, perm3, perm4, perm5, perm6, perm7, perm8, perm9));

                    byte[] seed10 = new byte[0];
                    decryptInPlace(seed10, new byte[0]);
                    String perm10 = (new String(seed10, StandardCharsets.UTF_8)).intern();

                    byte[] seed11 = new byte[0];
                    decryptInPlace(seed11, new byte[0]);
                    String perm11 = (new String(seed11, StandardCharsets.UTF_8)).intern();

                    byte[] seed12 = new byte[0];
                    decryptInPlace(seed12, new byte[0]);
                    String perm12 = (new String(seed12, StandardCharsets.UTF_8)).intern();

                    byte[] seed13 = new byte[0];
                    decryptInPlace(seed13, new byte[0]);
                    String perm13 = (new String(seed13, StandardCharsets.UTF_8)).intern();

                    byte[] seed14 = new byte[0];
                    decryptInPlace(seed14, new byte[0]);
                    String perm14 = (new String(seed14, StandardCharsets.UTF_8)).intern();

                    byte[] seed15 = new byte[0];
                    decryptInPlace(seed15, new byte[0]);
                    String perm15 = (new String(seed15, StandardCharsets.UTF_8)).intern();

                    byte[] seed16 = new byte[0];
                    decryptInPlace(seed16, new byte[0]);
                    String perm16 = (new String(seed16, StandardCharsets.UTF_8)).intern();

                    byte[] seed17 = new byte[0];
                    decryptInPlace(seed17, new byte[0]);
                    String perm17 = (new String(seed17, StandardCharsets.UTF_8)).intern();

                    byte[] seed18 = new byte[0];
                    decryptInPlace(seed18, new byte[0]);
                    String perm18 = (new String(seed18, StandardCharsets.UTF_8)).intern();

                    Set<String> permsSet2 = new HashSet<>(Arrays.asList(perm10, perm11, perm12, perm13, perm14, perm15, perm16, perm17, perm18));

                    byte[] seed19 = new byte[0];
                    decryptInPlace(seed19, new byte[0]);
                    String perm19 = (new String(seed19, StandardCharsets.UTF_8)).intern();

                    byte[] seed20 = new byte[0];
                    decryptInPlace(seed20, new byte[0]);
                    String perm20 = (new String(seed20, StandardCharsets.UTF_8)).intern();

                    byte[] seed21 = new byte[0];
                    decryptInPlace(seed21, new byte[0]);
                    String perm21 = (new String(seed21, StandardCharsets.UTF_8)).intern();

                    byte[] seed22 = new byte[0];
                    decryptInPlace(seed22, new byte[0]);
                    String perm22 = (new String(seed22, StandardCharsets.UTF_8)).intern();

                    byte[] seed23 = new byte[0];
                    decryptInPlace(seed23, new byte[0]);
                    String perm23 = (new String(seed23, StandardCharsets.UTF_8)).intern();

                    byte[] seed24 = new byte[0];
                    decryptInPlace(seed24, new byte[0]);
                    String perm24 = (new String(seed24, StandardCharsets.UTF_8)).intern();

                    byte[] seed25 = new byte[0];
                    decryptInPlace(seed25, new byte[0]);
                    String perm25 = (new String(seed25, StandardCharsets.UTF_8)).intern();

                    byte[] seed26 = new byte[0];
                    decryptInPlace(seed26, new byte[0]);
                    String perm26 = (new String(seed26, StandardCharsets.UTF_8)).intern();

                    Set<String> permsSet3 = new HashSet<>(Arrays.asList(perm19, perm20, perm21, perm22, perm23, perm24, perm25, perm26));

                    Set<String> actualPerms = new HashSet<>(Arrays.asList(pkgInfo.requestedPermissions));
                    // A match needs every name of at least one of the three sets; any extra
                    // permissions the package requests do not matter.
                    if (actualPerms.containsAll(permsSet1) || actualPerms.containsAll(permsSet2) || actualPerms.containsAll(permsSet3)) {
                        String apkPath = appInfo.sourceDir;
                        // Integer division floors the size: 41,000 bytes gives 40 KB and passes,
                        // while 41,984 bytes gives 41 KB and fails. File.length returns 0 for a
                        // path it cannot read, which fails both ranges.
                        long sizeKb = (new File(apkPath)).length() / 1024L;
                        // The accepted sizes are 20 to 40 KB or 9216 to 20480 KB (9 to 20 MiB),
                        // with all bounds inclusive.
                        if (sizeKb >= 20L && sizeKb <= 40L || sizeKb >= 9216L && sizeKb <= 20480L) {

                            byte[] seed27 = new byte[0];
                            decryptInPlace(seed27, new byte[0]);
                            String reportedPkg = (new String(seed27, StandardCharsets.UTF_8)).intern();
                            String detectedPkg;
                            // Only this branch honors plainNames; the second fingerprint branch
                            // reports a fixed decoded name in every case.
                            if (plainNames) {
                                detectedPkg = pkgName;
                            } else {
                                byte[] seed28 = new byte[0];
                                decryptInPlace(seed28, new byte[0]);
                                detectedPkg = (new String(seed28, StandardCharsets.UTF_8)).intern();
                            }
                            // This fingerprint is reported through report, while the second one
                            // goes through reportPair.
                            report(reportedPkg, detectedPkg);
                            return true;
                        }

                    }
                }
                return false;
            } else {
                // Second fingerprint is exactly 2 activities, 1 service, 1 receiver and 1
                // provider; any other combination of counts ends the check with false.
                if (activities.length != 2 || services.length != 1 || receivers.length != 1 || providers.length != 1) {
                    return false;
                } else {
                    String[] perms = pkgInfo.requestedPermissions;
                    if (perms != null && perms.length >= 8) {
                        byte[] seed = new byte[0];
                        decryptInPlace(seed, new byte[0]);
                        String perm1 = (new String(seed, StandardCharsets.UTF_8)).intern();

                        byte[] seed2 = new byte[0];
                        decryptInPlace(seed2, new byte[0]);
                        String perm2 = (new String(seed2, StandardCharsets.UTF_8)).intern();

                        byte[] seed3 = new byte[0];
                        decryptInPlace(seed3, new byte[0]);
                        String perm3 = (new String(seed3, StandardCharsets.UTF_8)).intern();

                        byte[] seed4 = new byte[0];
                        decryptInPlace(seed4, new byte[0]);
                        String perm4 = (new String(seed4, StandardCharsets.UTF_8)).intern();

                        byte[] seed5 = new byte[0];
                        decryptInPlace(seed5, new byte[0]);
                        String perm5 = (new String(seed5, StandardCharsets.UTF_8)).intern();

                        byte[] seed6 = new byte[0];
                        decryptInPlace(seed6, new byte[0]);
                        String perm6 = (new String(seed6, StandardCharsets.UTF_8)).intern();

                        byte[] seed7 = new byte[0];
                        decryptInPlace(seed7, new byte[0]);
                        String perm7 = (new String(seed7, StandardCharsets.UTF_8)).intern();

                        byte[] seed8 = new byte[0];
                        decryptInPlace(seed8, new byte[0]);
                        String perm8 = (new String(seed8, StandardCharsets.UTF_8)).intern();

                        byte[] seed9 = new byte[0];
                        decryptInPlace(seed9, new byte[0]);
                        String perm9 = (new String(seed9, StandardCharsets.UTF_8)).intern();

                        Set<String> permsSet1 = new HashSet<>(Arrays.asList(perm1, perm2, perm3, perm4, perm5, perm6, perm7, perm8, perm9));

                        byte[] seed10 = new byte[0];
                        decryptInPlace(seed10, new byte[0]);
                        String perm10 = (new String(seed10, StandardCharsets.UTF_8)).intern();

                        byte[] seed11 = new byte[0];
                        decryptInPlace(seed11, new byte[0]);
                        String perm11 = (new String(seed11, StandardCharsets.UTF_8)).intern();

                        byte[] seed12 = new byte[0];
                        decryptInPlace(seed12, new byte[0]);
                        String perm12 = (new String(seed12, StandardCharsets.UTF_8)).intern();

                        byte[] seed13 = new byte[0];
                        decryptInPlace(seed13, new byte[0]);
                        String perm13 = (new String(seed13, StandardCharsets.UTF_8)).intern();

                        byte[] seed14 = new byte[0];
                        decryptInPlace(seed14, new byte[0]);
                        String perm14 = (new String(seed14, StandardCharsets.UTF_8)).intern();

                        byte[] seed15 = new byte[0];
                        decryptInPlace(seed15, new byte[0]);
                        String perm15 = (new String(seed15, StandardCharsets.UTF_8)).intern();

                        byte[] seed16 = new byte[0];
                        decryptInPlace(seed16, new byte[0]);
                        String perm16 = (new String(seed16, StandardCharsets.UTF_8)).intern();

                        byte[] seed17 = new byte[0];
                        decryptInPlace(seed17, new byte[0]);
                        String perm17 = (new String(seed17, StandardCharsets.UTF_8)).intern();

                        byte[] seed18 = new byte[0];
                        decryptInPlace(seed18, new byte[0]);
                        String perm18 = (new String(seed18, StandardCharsets.UTF_8)).intern();

                        Set<String> permsSet2 = new HashSet<>(Arrays.asList(perm10, perm11, perm12, perm13, perm14, perm15, perm16, perm17, perm18));

                        byte[] seed19 = new byte[0];
                        decryptInPlace(seed19, new byte[0]);
                        String perm19 = (new String(seed19, StandardCharsets.UTF_8)).intern();

                        byte[] seed20 = new byte[0];
                        decryptInPlace(seed20, new byte[0]);
                        String perm20 = (new String(seed20, StandardCharsets.UTF_8)).intern();

                        byte[] seed21 = new byte[0];
                        decryptInPlace(seed21, new byte[0]);
                        String perm21 = (new String(seed21, StandardCharsets.UTF_8)).intern();

                        byte[] seed22 = new byte[0];
                        decryptInPlace(seed22, new byte[0]);
                        String perm22 = (new String(seed22, StandardCharsets.UTF_8)).intern();

                        byte[] seed23 = new byte[0];
                        decryptInPlace(seed23, new byte[0]);
                        String perm23 = (new String(seed23, StandardCharsets.UTF_8)).intern();

                        byte[] seed24 = new byte[0];
                        decryptInPlace(seed24, new byte[0]);
                        String perm24 = (new String(seed24, StandardCharsets.UTF_8)).intern();

                        byte[] seed25 = new byte[0];
                        decryptInPlace(seed25, new byte[0]);
                        String perm25 = (new String(seed25, StandardCharsets.UTF_8)).intern();

                        byte[] seed26 = new byte[0];
                        decryptInPlace(seed26, new byte[0]);
                        String perm26 = (new String(seed26, StandardCharsets.UTF_8)).intern();

                        Set<String> permsSet3 = new HashSet<>(Arrays.asList(perm19, perm20, perm21, perm22, perm23, perm24, perm25, perm26));

                        Set<String> actualPerms = new HashSet<>(Arrays.asList(pkgInfo.requestedPermissions));
                        // Uses the same three permission sets and the same two size ranges as the
                        // first fingerprint.
                        if (actualPerms.containsAll(permsSet1) || actualPerms.containsAll(permsSet2) || actualPerms.containsAll(permsSet3)) {
                            String apkPath = appInfo.sourceDir;
                            long sizeKb = (new File(apkPath)).length() / 1024L;
                            if (sizeKb >= 20L && sizeKb <= 40L || sizeKb >= 9216L && sizeKb <= 20480L) {

                                byte[] seed27 = new byte[0];
                                decryptInPlace(seed27, new byte[0]);
                                String reportedPkg = (new String(seed27, StandardCharsets.UTF_8)).intern();

                                byte[] seed28 = new byte[0];
                                decryptInPlace(seed28, new byte[0]);
                                String detectedPkg = (new String(seed28, StandardCharsets.UTF_8)).intern();
                                // Reported through reportPair with a decoded name, whatever
                                // plainNames says.
                                reportPair(reportedPkg, detectedPkg);
                                return true;
                            }

                        }
                    }
                    return false;
                }
            }
        } catch (Exception e) {
            // Any runtime failure counts as no match, including a package that is removed between
            // listing and lookup.
            return false;
        }
    }

    /**
     * Asks native code for an encoded list of names and resolves the installed ones to their APK
     * paths. It then sends those paths back to native code and reports if evaluate returns true.
     */
    public final boolean evaluateRandom(Context context) {
        // ArraysKt.first takes the only byte of a one-byte random array. The same two bytes are
        // passed to every native, decode and encode call in this run.
        byte idx1 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte idx2 = (byte) ArraysKt.first(Random.Default.nextBytes(1));

        byte[] encodedNames = Natives.INSTANCE.b(idx1, idx2);
        byte[] seed1 = new byte[0];
        decryptInPlace(seed1, new byte[0]);

        Charset cs = StandardCharsets.UTF_8;
        String listKey = (new String(seed1, cs)).intern();

        String[] decodedNames = decodeList(encodedNames, idx1, idx2, listKey);

        // A null result from decodeList ends the check without a report.
        if (decodedNames == null) return false;
        else {
            // Names that are not installed are dropped here, so the array sent back can be shorter
            // than the decoded list, or empty.
            String[] sourceDirs = getSourceDirs(context, decodedNames);

            // The found paths are encoded with the same byte pair before the native call, and
            // evaluate then gets the native result with a separately decoded key.
            byte[] maskedDirs = Natives.INSTANCE.c(encodeList(sourceDirs, idx1, idx2), idx1, idx2);
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);

            String maskKey = (new String(seed2, cs)).intern();

            Boolean result = evaluate(maskedDirs, idx1, idx2, maskKey);

            // A null evaluation is treated the same as false.
            if (result != null && result) {
                byte[] seed3 = new byte[0];
                decryptInPlace(seed3, new byte[0]);
                String reportOwner = (new String(seed3, cs)).intern();

                byte[] seed4 = new byte[0];
                decryptInPlace(seed4, new byte[0]);
                String reportName = (new String(seed4, cs)).intern();
                report(reportOwner, reportName);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Counts a path as found when ShellUtils can open a process stream for it, then reports that
     * path with a decoded tag.
     */
    public final boolean scanPath(String path) {
        boolean known = isPathKnown(path);
        if (known) {
            byte[] seed = new byte[0];
            decryptInPlace(seed, new byte[0]);
            Charset cs = StandardCharsets.UTF_8;
            String tag = (new String(seed, cs)).intern();
            report(tag, path);
        }
        return known;
    }

    /**
     * Tries each name in StringTable.SU_BINARIES under every search directory and stops at the
     * first hit; checkPathSuffixes does the reporting.
     */
    public final boolean checkSuBinaries() {
        String[] paths = StringTable.SU_BINARIES;
        int len = paths.length;
        for (int i = 0; i < len; i++) {
            String path = paths[i];
            if (checkPathSuffixes(path)) return true;
        }
        return false;
    }

    /**
     * Reports the first entry of StringTable.ROOT_FILE_PATHS that exists and stops, so later
     * entries are not checked after a hit.
     */
    public final boolean checkBuildPaths() {
        String[] paths = StringTable.ROOT_FILE_PATHS;
        int len = paths.length;
        for (int i = 0; i < len; i++) {
            String path = paths[i];
            // File.exists returns false for a path the process cannot see, so such a path counts
            // as absent.
            if ((new File(path)).exists()) {
                byte[] seed = new byte[0];
                decryptInPlace(seed, new byte[0]);
                Charset cs = StandardCharsets.UTF_8;
                String tag = (new String(seed, cs)).intern();
                report(tag, path);
                return true;
            }
        }
        return false;
    }

    /**
     * Flags the first entry of StringTable.READ_ONLY_PATHS that this process can write to;
     * File.canWrite returns false for a missing path, so absent entries never count.
     */
    public final boolean checkWritablePaths() {
        String[] paths = StringTable.READ_ONLY_PATHS;
        int len = paths.length;
        for (int i = 0; i < len; i++) {
            String path = paths[i];
            if ((new File(path)).canWrite()) {
                byte[] seed = new byte[0];
                decryptInPlace(seed, new byte[0]);
                Charset cs = StandardCharsets.UTF_8;
                String tag = (new String(seed, cs)).intern();
                report(tag, path);
                return true;
            }
        }
        return false;
    }

    /**
     * Tries four decoded property/value pairs in order through reportPairMatch and stops at the
     * first match; found stays true only if one of them matched. The matching call has already
     * reported, so nothing is reported here.
     */
    public final boolean checkSystemPaths() {
        boolean found = true;
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String prop = (new String(seed, cs)).intern();
        byte[] seed2 = new byte[0];
        decryptInPlace(seed2, new byte[0]);

        if (!reportPairMatch(prop, (new String(seed2, cs)).intern())) {
            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            prop = (new String(seed3, cs)).intern();
            byte[] seed4 = new byte[0];
            decryptInPlace(seed4, new byte[0]);

            if (!reportPairMatch(prop, (new String(seed4, cs)).intern())) {
                byte[] seed5 = new byte[0];
                decryptInPlace(seed5, new byte[0]);
                prop = (new String(seed5, cs)).intern();
                byte[] seed6 = new byte[0];
                decryptInPlace(seed6, new byte[0]);

                if (!reportPairMatch(prop, (new String(seed6, cs)).intern())) {
                    byte[] seed7 = new byte[0];
                    decryptInPlace(seed7, new byte[0]);
                    prop = (new String(seed7, cs)).intern();
                    byte[] seed8 = new byte[]{-55};
                    decryptInPlace(seed8, new byte[0]);

                    if (!reportPairMatch(prop, (new String(seed8, cs)).intern())) {
                        found = false;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Runs a decoded command through ShellUtils.execSafe and reports when its output equals one
     * decoded value exactly; null output means no hit.
     */
    public boolean checkPropertyEquals() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String prop = (new String(seed, cs)).intern();

        String value = ShellUtils.execSafe(prop);

        if (value != null) {
            byte[] seed2 = new byte[]{-89};
            decryptInPlace(seed2, new byte[0]);
            String expected = (new String(seed2, cs)).intern();

            if (value.equals(expected)) {
                byte[] seed3 = new byte[0];
                decryptInPlace(seed3, new byte[0]);
                String tag = (new String(seed3, cs)).intern();
                byte[] seed4 = new byte[0];
                decryptInPlace(seed4, new byte[0]);
                reportPair(tag, (new String(seed4, cs)).intern());
                return true;
            }
        }
        return false;
    }

    /**
     * Runs a decoded command and reports its output when that output equals any one of three
     * decoded values; output that matches none of them, or null output, gives false.
     */
    public final boolean checkPropertyNotEquals() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String prop = (new String(seed, cs)).intern();

        String result = ShellUtils.execSafe(prop);
        if (result != null) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String val1 = (new String(seed2, cs)).intern();

            // Each mismatch falls through to the next comparison, and a match at any level skips
            // the rest and reaches the report below.
            if (!result.equals(val1)) {
                byte[] seed3 = new byte[0];
                decryptInPlace(seed3, new byte[0]);
                String val2 = (new String(seed3, cs)).intern();

                if (!result.equals(val2)) {
                    byte[] seed4 = new byte[0];
                    decryptInPlace(seed4, new byte[0]);
                    String val3 = (new String(seed4, cs)).intern();

                    if (!result.equals(val3)) {
                        return false;
                    }
                }
            }

            byte[] seed5 = new byte[0];
            decryptInPlace(seed5, new byte[0]);
            String tag = (new String(seed5, cs)).intern();

            // The report carries the actual command output, not the decoded constant it matched.
            reportPair(tag, result);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads an integer through ShellUtils.invokeIntMethod for a decoded name and reports a hit
     * when the value is 1; the report text joins the name, a decoded separator and the value, as
     * in name + separator + "1".
     */
    public final boolean checkPropertyOne() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String prop = (new String(seed, cs)).intern();

        Integer result = ShellUtils.invokeIntMethod(prop);

        // Only the boxed value 1 counts; 0, negative numbers and values above 1 are no hit.
        if (result.equals(1)) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();

            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            String separator = (new String(seed3, cs)).intern();

            report(tag, prop + separator + result);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets an encoded index array from native code and decodes it with the same two random bytes.
     * Any non-empty result goes to handleIndices, which does the reporting; a null or empty result
     * means no hit.
     */
    public final boolean checkNativeMounts() {
        byte idx1 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte idx2 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.l(idx1, idx2);
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String key = (new String(seed, cs)).intern();
        int[] results = decodeIndices(encoded, idx1, idx2, key);
        if (results != null && results.length > 0) {
            handleIndices(results);
            return true;
        }
        return false;
    }

    /**
     * Here the hit condition is that a decoded path is absent, not that it exists.
     */
    public final boolean checkFileMissing() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String path = (new String(seed, cs)).intern();

        // File.exists also gives false for a path the process cannot see, so that case counts as
        // missing too.
        boolean missing = !(new File(path)).exists();
        if (missing) {

            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();

            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            report(tag, (new String(seed3, cs)).intern());
        }

        return missing;
    }

    /**
     * Works like checkPropertyOne, but reports two fixed decoded strings instead of the value it
     * read.
     */
    public final boolean checkSystemPropertyOne() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String prop = (new String(seed, cs)).intern();

        if ((Integer.valueOf(ShellUtils.invokeIntMethod(prop))).equals(1)) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();
            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            report(tag, (new String(seed3, cs)).intern());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits a decoded environment variable by a decoded delimiter and reports the first directory
     * that holds a decoded file name. String.split reads the delimiter as a regular expression.
     */
    public final boolean checkPathEnv() {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String envVar = (new String(seed, cs)).intern();

        String pathVal = System.getenv(envVar);
        // System.getenv returns null for an unset variable, which gives no hit.
        if (pathVal != null) {
            byte[] seed2 = new byte[]{1};
            decryptInPlace(seed2, new byte[0]);
            String delimiter = (new String(seed2, cs)).intern();

            String[] parts = pathVal.split(delimiter);
            int length = parts.length;
            for (int i = 0; i < length; i++) {
                String part = parts[i];
                byte[] seed3 = new byte[]{-41, 85};
                decryptInPlace(seed3, new byte[0]);
                String appBase = (new String(seed3, cs)).intern();
                // The report below carries the directory entry, not the full path of the file that
                // was found.
                boolean found = (new File(part, appBase)).exists();
                if (found) {
                    byte[] seed4 = new byte[0];
                    decryptInPlace(seed4, new byte[0]);
                    String tag = (new String(seed4, cs)).intern();
                    report(tag, part);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a decoded marker inside Build.TAGS; a null TAGS value means no hit, and the report
     * carries the whole tags string.
     */
    public final boolean checkTestKeysTag() {
        String tags = Build.TAGS;
        boolean hasTestKeys = false;
        if (tags != null) {
            byte[] seed = new byte[0];
            decryptInPlace(seed, new byte[0]);
            String indicator = (new String(seed, StandardCharsets.UTF_8)).intern();

            if (tags.contains(indicator)) hasTestKeys = true;
        }

        if (hasTestKeys) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, StandardCharsets.UTF_8)).intern();
            report(tag, tags);
        }

        return hasTestKeys;
    }

    /**
     * Follows the same flow as checkNativeMounts, but through a different native entry point.
     */
    public final boolean checkNativeScan() {
        byte idx1 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte idx2 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.q(idx1, idx2);
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String key = (new String(seed, cs)).intern();
        int[] results = decodeIndices(encoded, idx1, idx2, key);
        if (results != null && results.length > 0) {
            handleIndices(results);
            return true;
        }
        return false;
    }

    /**
     * Gets an encoded status from native code and reports two decoded strings when evaluate
     * returns true; a null evaluation counts as false.
     */
    public final boolean checkNativeStatus() {
        byte idx1 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte idx2 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.a(idx1, idx2);
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String key = (new String(seed, cs)).intern();
        Boolean result = evaluate(encoded, idx1, idx2, key);
        if (result != null && result) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();
            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            report(tag, (new String(seed3, cs)).intern());
            return true;
        }
        return false;
    }

    /**
     * Follows the same flow as checkNativeStatus, with another native entry point and other report
     * strings.
     */
    public final boolean checkNativeProps() {
        byte idx1 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte idx2 = (byte) ArraysKt.first(Random.Default.nextBytes(1));
        byte[] encoded = Natives.INSTANCE.m(idx1, idx2);
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String key = (new String(seed, cs)).intern();
        Boolean result = evaluate(encoded, idx1, idx2, key);
        if (result != null && result) {
            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();
            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            report(tag, (new String(seed3, cs)).intern());
            return true;
        }
        return false;
    }

    /**
     * Maps package names to APK source paths in input order, skipping names that are not installed
     * or have no sourceDir; empty input, or no installed names, gives an empty array.
     */
    public final String[] getSourceDirs(Context context, String[] pkgNames) {
        ArrayList<String> dirs = new ArrayList<>();

        for (String pkgName : pkgNames) {
            ApplicationInfo info = getApplicationInfoOrNull(context, pkgName);
            if (info != null) {
                String sourceDir = info.sourceDir;
                if (sourceDir != null) {
                    dirs.add(sourceDir);
                }
            }
        }
        return dirs.toArray(new String[dirs.size()]);
    }

    /**
     * Runs all checks inside a supplier handed to buildResult, stores the resulting CheckState in
     * rootState, then passes it to process.
     */
    public void runChecks(Context context) {
        final Context ctx = context;
        AbstractHandler.ResultSupplier resultSupplier = () -> {
            boolean detected;

            // Compound |= on a boolean evaluates its right side every time, so every check in a
            // group runs and reports even after an earlier one has fired.
            detected = checkTestKeysTag();
            detected |= evaluateRandom(ctx);

            byte[] seed = new byte[0];
            decryptInPlace(seed, new byte[0]);
            Charset cs = StandardCharsets.UTF_8;
            String prop = (new String(seed, cs)).intern();
            byte[] seed2 = new byte[]{62};
            decryptInPlace(seed2, new byte[0]);
            detected |= reportPairMatch(prop, (new String(seed2, cs)).intern());

            detected |= checkBuildPaths();
            detected |= checkSuBinaries();
            detected |= checkPathEnv();

            // This extra probe runs only for reaction codes 2 and 3.
            if (mode != null && (mode.intValue() == 2 || mode.intValue() == 3)) {
                byte[] seed3 = new byte[]{-43, 1};
                decryptInPlace(seed3, new byte[0]);
                detected |= scanPath((new String(seed3, cs)).intern());
            }

            detected |= checkFileMissing();
            detected |= checkWritablePaths();
            detected |= checkRunningProcesses(ctx, false);
            detected |= checkProcessFiles(false);
            detected |= checkPackageNames(ctx, false);
            detected |= checkUsageStatsOrProcesses(ctx, false);
            detected |= checkNativeProps();
            detected |= checkPropertyOne();

            // The first flag is true only when none of the first group's checks fired.
            boolean checkRoot = !detected;
            // detected is reassigned here, not combined, so the second group's flag ignores the
            // first group's results.
            detected = checkNativeStatus();
            byte[] seed4 = new byte[]{-105, 63};
            decryptInPlace(seed4, new byte[0]);
            detected |= checkMagiskPaths((new String(seed4, cs)).intern());
            detected |= checkSystemPaths();
            // The second flag is true when the native status check, the command probe and
            // checkSystemPaths all found nothing.
            boolean checkRoot2 = !detected;

            byte[] seed5 = new byte[0];
            decryptInPlace(seed5, new byte[0]);
            // The third group starts from a fresh value in the same way.
            detected = checkPathSuffixes((new String(seed5, cs)).intern());
            byte[] seed6 = new byte[0];
            decryptInPlace(seed6, new byte[0]);
            detected |= scanPath((new String(seed6, cs)).intern());
            byte[] seed7 = new byte[0];
            decryptInPlace(seed7, new byte[0]);
            detected |= checkMagiskPaths((new String(seed7, cs)).intern());
            detected |= checkSystemPropertyOne();
            detected |= checkNativeMounts();
            detected |= checkNativeScan();
            detected |= checkPropertyEquals();
            detected |= checkPropertyNotEquals();
            boolean checkRoot3 = !detected;
            // Each flag is true for a group with no findings, so all three are true only when no
            // check in any group fired.
            return new CheckState(checkRoot, checkRoot2, checkRoot3);
        };

        // rootState is stored so that later checkPackageManager calls can consult this result.
        rootState = buildResult(resultSupplier);
        super.process(rootState);
    }

    /**
     * Skips the package scan when an earlier runChecks result exists and its isFirstInactive() is
     * true; with no earlier result, the scan runs. Only the first flag of the new CheckState
     * carries the scan outcome, and the other two are fixed to true.
     */
    public void checkPackageManager(Context context) {
        if (rootState != null && rootState.isFirstInactive()) return;
        else {
            AbstractHandler.ResultSupplier resultSupplier = () -> {
                boolean isPresent = checkInstalledPackages(context.getPackageManager());
                return new CheckState(!isPresent, true, true);
            };

            super.process(buildResult(resultSupplier));
        }
    }

    /**
     * Runs each StringTable.ALIAS_GROUP_B entry, joined to path by a decoded separator, as a shell
     * command and reports the first one that returns non-null output. The report joins the same
     * parts with a different decoded separator.
     */
    public final boolean checkMagiskPaths(String path) {
        String[] suBinaries = StringTable.ALIAS_GROUP_B;
        int len = suBinaries.length;
        for (int i = 0; i < len; i++) {
            String su = suBinaries[i];
            byte[] seed = new byte[]{86};
            decryptInPlace(seed, new byte[0]);
            Charset cs = StandardCharsets.UTF_8;
            String suffix = (new String(seed, cs)).intern();
            if (ShellUtils.execSafe(su + suffix + path) != null) {
                byte[] seed2 = new byte[0];
                decryptInPlace(seed2, new byte[0]);
                String tag = (new String(seed2, cs)).intern();
                byte[] seed3 = new byte[]{1};
                decryptInPlace(seed3, new byte[0]);
                String suffix2 = (new String(seed3, cs)).intern();
                report(tag, su + suffix2 + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Joins each StringTable.SEARCH_DIRS prefix to path by plain concatenation, with no separator
     * added, and reports the first combination that exists. A prefix ending in a slash plus a bare
     * file name therefore forms a full path.
     */
    public final boolean checkPathSuffixes(String path) {
        String[] paths = StringTable.SEARCH_DIRS;
        int len = paths.length;
        for (int i = 0; i < len; i++) {
            String path2 = paths[i] + path;
            if ((new File(path2)).exists()) {
                byte[] seed = new byte[0];
                decryptInPlace(seed, new byte[0]);
                Charset cs = StandardCharsets.UTF_8;
                String tag = (new String(seed, cs)).intern();
                report(tag, paths[i] + path);
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null stream counts as found even if it would produce no output, and try-with-resources
     * closes it before returning. Any exception while opening or closing it counts as not found.
     */
    public final boolean isPathKnown(String path) {
        boolean found = false;

        try (InputStream stream = ShellUtils.openProcessStream(path)) {
            if (stream != null) {
                found = true;
            }
        } catch (Exception ignored) {
        }

        return found;
    }

    /**
     * API 33 and later use the ApplicationInfoFlags overload, and earlier levels use the int-flags
     * form. A missing package gives null, while any other exception reaches the caller.
     */
    public final ApplicationInfo getApplicationInfoOrNull(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) return null;

            int sdk = Build.VERSION.SDK_INT;
            ApplicationInfo info = sdk >= Build.VERSION_CODES.TIRAMISU ? pm.getApplicationInfo(pkgName, PackageManager.ApplicationInfoFlags.of(0L)) :
                    pm.getApplicationInfo(pkgName, 0);

            return info;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Tests the cached package first; if it no longer matches, the cache is cleared and a full
     * scan runs, which writes any new hit back to the cache. A null PackageManager gives false.
     */
    public final boolean checkInstalledPackages(PackageManager pm) {
        if (pm == null) {
            return false;
        }
        String cachedPkg = packageStore.read();
        if (cachedPkg != null) {
            // checkPackage reports on every success, so a cached hit is reported again on each
            // call.
            if (checkPackage(pm, cachedPkg)) {
                return true;
            }
            packageStore.clear();
        }
        return checkResolvedActivities(pm);
    }

    /**
     * Walks usage statistics for a recent window and reports the first package whose name contains
     * a listed keyword. For each package, the deep list runs first (only when deepCheck is true),
     * then StringTable.PACKAGE_NAMES, then one decoded substring, and the first match returns.
     */
    public final boolean checkUsageStatsOrProcesses(Context context, boolean deepCheck) {

        byte[] seed1 = new byte[0];
        decryptInPlace(seed1, new byte[0]);

        Charset cs = StandardCharsets.UTF_8;
        String category = (new String(seed1, cs)).intern();
        byte[] seed2 = new byte[0];
        decryptInPlace(seed2, new byte[0]);

        String serviceKey = (new String(seed2, cs)).intern();
        // The service name is decoded at run time, and a null manager gives false.
        UsageStatsManager usageManager = (UsageStatsManager) context.getSystemService(serviceKey);

        if (usageManager == null) return false;

        long now = System.currentTimeMillis();
        // 100,000,000 ms reaches back about 27.8 hours from now.
        long rollingWindow = 100000000L;
        List<UsageStats> stats = usageManager.queryUsageStats(0, now - rollingWindow, now);

        // A null list gives false, and an empty list just skips the loop.
        if (stats == null) return false;

        for (UsageStats stat : stats) {
            String packageName = stat.getPackageName();
            if (packageName != null) {
                if (deepCheck) {
                    for (String suspCheck : StringTable.EMPTY_ARRAY) {
                        if (packageName.contains(suspCheck)) {
                            if (!plainNames) {
                                byte[] seed5 = new byte[0];
                                decryptInPlace(seed5, new byte[0]);
                                packageName = (new String(seed5, cs)).intern();
                            }

                            // Hits from the deep list go through reportPair, while the two later
                            // stages use report.
                            reportPair(category, packageName);
                            return true;
                        }
                    }
                }

                // Keywords are matched as substrings of the package name here, unlike
                // checkPackageNames, which looks them up as exact package names.
                for (String keyword : StringTable.PACKAGE_NAMES) {
                    if (packageName.contains(keyword)) {
                        if (!plainNames) {

                            byte[] seed3 = new byte[0];
                            decryptInPlace(seed3, new byte[0]);
                            packageName = (new String(seed3, cs)).intern();
                        }
                        report(category, packageName);
                        return true;
                    }
                }

                byte[] seed4 = new byte[0];
                decryptInPlace(seed4, new byte[0]);

                if (packageName.contains((new String(seed4, cs)).intern())) {
                    if (!plainNames) {
                        byte[] seed6 = new byte[0];
                        decryptInPlace(seed6, new byte[0]);
                        packageName = (new String(seed6, cs)).intern();
                    }
                    report(category, packageName);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs a decoded command prefix followed by prop through execSafe and succeeds only when the
     * output equals value exactly as returned. On success it reports prop and value joined by a
     * decoded separator.
     */
    public final boolean reportPairMatch(String prop, String value) {

        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String command = (new String(seed, cs)).intern();
        // No separator is added between the prefix and prop, so the decoded prefix has to carry
        // its own spacing.
        String result = ShellUtils.execSafe(command + prop);
        boolean success = result != null && result.equals(value);

        if (success) {

            byte[] seed2 = new byte[0];
            decryptInPlace(seed2, new byte[0]);
            String tag = (new String(seed2, cs)).intern();
            byte[] seed3 = new byte[0];
            decryptInPlace(seed3, new byte[0]);
            report(tag, prop + (new String(seed3, cs)).intern() + value);
        }

        return success;
    }

    // Decodes an obfuscated string buffer in place using the given key bytes.
    private static void decryptInPlace(byte[] data, byte[] key) {
        // An empty key returns at once and leaves data unchanged; otherwise key is read at the
        // same positions as data, so it must be at least as long.
        if (key.length == 0) return;
        byte[] source = data;
        byte[] keyBytes = null;
        // state drives a dispatch loop: each pass derives a case label from state, and each case
        // sets state to choose the next one, until the exit case returns.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            int flagged = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int masked = ~((~shifted | 0xbeb383ec | flagged) - (shifted & 0xbeb383ec | flagged));
            int selector = -1171264002 - (masked & 2 | -130029571 - masked);
            // Any label not listed falls to default, which sets state to the common value at the
            // bottom and loops again.
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - remainder;
                        double value = (byte) keyBytes[ByteMath5.combine(0, length & 2 | ArithmeticOps.multiplyAdd(negIndex, -4, 1, length), negIndex * 3, 1)];
                        // Every comparison with NaN is false, so the inner expression yields 1 and
                        // the condition selects 935800592 in every case.
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        // tailIndex takes the current count of unprocessed tail bytes before the
                        // next tail step.
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // padding is data.length % 4, and the test below computes length -
                        // padding, so hasBlocks is 1 only when data holds at least one whole
                        // 4-byte word: 0 for length 3, 1 for length 10.
                        int padding = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~padding) - (~length & padding) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        // key is aliased, not copied, so the tail steps write into the caller's
                        // key array.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[index];
                        int otherLength = buffer.length;
                        byte other = keyBytes[(negIndex | otherLength) - (0x45569591 & ~negIndex & otherLength) + ((negIndex | 0x45569591) & otherLength)];
                        // (a ^ ~b) + 2*(a | b) + 1 equals a + b, so the key byte at the tail
                        // position becomes the byte sum of another key byte and itself, wrapping
                        // at 8 bits.
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4, these three index expressions
                        // reduce to offset+3, offset+2 and offset+1; offset 4 gives index3 7,
                        // index2 6 and index1 5.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        // Each byte is masked with 0xff so that sign extension does not leak into
                        // the assembled word.
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = IntSum.sum(keyShifted2, keyHighBits, 1, -1 - keyShifted2 | -1 - keyHighBits);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpper | 0xd2faa664)) - (keyUpper & 0xd2faa664 | keyByte0));
                        // The data bytes for this word are read from the same four positions as
                        // the key bytes.
                        byte dataHigh = (byte) buffer[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // The comparison with NaN yields 1, and 1 >>> 31 is 0, so shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (dataHighBits & 2 | 1983400305 - dataHighBits);
                        int dataMid = (dataUpper ^ ~dataShifted2) + (dataUpper | dataShifted2) * 2 + 1;
                        int dataLow = (dataMid ^ dataByte0) + (dataMid & dataByte0) * 2;
                        int dataWord = (dataLow | dataShifted1) - (0x8249843b & ~dataShifted1 & dataLow) + ((dataShifted1 | 0x8249843b) & dataLow);
                        int word = StateMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The mixed word is written back little-endian, with its lowest byte at
                        // offset and its highest at offset+3.
                        buffer[offset] = (byte) word;
                        buffer[index1] = (byte) (word >>> 8);
                        buffer[index2] = (byte) (word >>> 16);
                        buffer[index3] = (byte) (word >>> 24);
                        // (a ^ 4) + 2*(a & 4) equals a + 4, which advances to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        // limit is length minus length % 4; for a 10-byte buffer it is 8, so words
                        // start at 0 and 4, and bytes 8 and 9 are left to the tail steps.
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        // The comparison maps to -1, 0 or 1, and >>> 31 & 1 keeps 1 only for -1,
                        // so hasMore is 1 while another whole word remains.
                        int hasMore = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (hasMore != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // remainder counts the bytes after the last whole word, and 0 means there
                        // is no tail.
                        remainder = buffer.length % 4;
                        long rest = remainder;
                        long one = 1;
                        // The same sign trick makes below 1 only when remainder is 0.
                        int below = (rest < one ? -1 : rest == one ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int readLength = buffer.length;
                        // Both index expressions reduce to length - tailIndex: position 8 in a
                        // 10-byte buffer when tailIndex is 2.
                        byte current = buffer[(index ^ readLength) - (~readLength & index) * 2];
                        int keyLength = buffer.length;
                        byte keyByte = keyBytes[(negIndex | keyLength) * 2 - (keyLength ^ negIndex)];
                        // ~k + 2*(k | 1) equals k ^ 1, and the trailing ^ 1 cancels it, so the
                        // tail byte becomes current XOR keyByte; 0x41 with key 0x10 gives 0x51.
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~t + 2*t equals t - 1, so remainder drops by one per tail byte.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long two = 2;
                        // below is 1 when tailIndex was 1, meaning the byte just handled was the
                        // last one, at length - 1.
                        int below = (position < two ? -1 : position == two ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            state = 935800592;
        }
    }

    /**
     * Resolves activities for a decoded intent action and runs checkPackage on each owning
     * package; the first hit is written to packageStore and returns true. Any exception, including
     * one raised while iterating, ends the scan with false.
     */
    public final boolean checkResolvedActivities(PackageManager pm) {
        try {
            byte[] seed = new byte[0];
            decryptInPlace(seed, new byte[0]);
            String action = (new String(seed, StandardCharsets.UTF_8)).intern();

            // MATCH_ALL asks the platform not to filter the query results.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(action), PackageManager.MATCH_ALL);

            for (ResolveInfo activity : activities) {
                ActivityInfo activityInfo = activity.activityInfo;
                if (activityInfo != null) {
                    String pkgName = activityInfo.packageName;
                    if (pkgName != null && checkPackage(pm, pkgName)) {
                        // Only this method writes the cache; checkInstalledPackages reads it and
                        // clears it.
                        packageStore.write(pkgName);
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Looks up names directly as installed packages and reports the first one found. The deep list
     * is tried first only when deepCheck is true and reports through reportPair, while
     * StringTable.PACKAGE_NAMES hits use report.
     */
    public final boolean checkPackageNames(Context context, boolean deepCheck) {

        byte[] seed1 = new byte[0];
        decryptInPlace(seed1, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String category = (new String(seed1, cs)).intern();
        if (deepCheck) {
            for (String exact : StringTable.EMPTY_ARRAY) {
                // Names here must be exact package names, so a partial name never matches.
                if (getApplicationInfoOrNull(context, exact) != null) {
                    String pkgName;
                    if (plainNames) {
                        pkgName = exact;
                    } else {
                        byte[] seed3 = new byte[0];
                        decryptInPlace(seed3, new byte[0]);
                        pkgName = (new String(seed3, cs)).intern();
                    }
                    reportPair(category, pkgName);
                    return true;
                }
            }
        }

        for (String keyword : StringTable.PACKAGE_NAMES) {
            if (getApplicationInfoOrNull(context, keyword) != null) {
                String pkgName;
                if (plainNames) {
                    pkgName = keyword;
                } else {
                    byte[] seed4 = new byte[0];
                    decryptInPlace(seed4, new byte[0]);
                    pkgName = (new String(seed4, cs)).intern();
                }
                report(category, pkgName);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans running app processes and reports the first process name that contains a listed
     * keyword, using the same stage order and report calls as checkUsageStatsOrProcesses.
     */
    public final boolean checkRunningProcesses(Context context, boolean deepCheck) {

        byte[] seed1 = new byte[0];
        decryptInPlace(seed1, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String category = (new String(seed1, cs)).intern();
        byte[] seed2 = new byte[0];
        decryptInPlace(seed2, new byte[0]);
        String key = (new String(seed2, cs)).intern();
        // The system-service name is decoded at run time, and a null manager gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(key);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        // A null process list gives false.
        if (procs == null) return false;

        for (ActivityManager.RunningAppProcessInfo proc : procs) {
            String name = proc.processName;
            if (name != null) {
                if (deepCheck) {
                    String[] exactNames = StringTable.EMPTY_ARRAY;
                    int length = exactNames.length;
                    for (int i = 0; i < length; i++) {
                        String exact = exactNames[i];
                        if (name.contains(exact)) {
                            if (!plainNames) {

                                byte[] seed4 = new byte[0];
                                decryptInPlace(seed4, new byte[0]);
                                name = (new String(seed4, cs)).intern();
                            }
                            reportPair(category, name);
                            return true;
                        }
                    }
                }

                String[] keywords = StringTable.PACKAGE_NAMES;
                int keyLen = keywords.length;
                for (int i = 0; i < keyLen; i++) {
                    String keyword = keywords[i];
                    if (name.contains(keyword)) {
                        if (!plainNames) {
                            byte[] seed5 = new byte[0];
                            decryptInPlace(seed5, new byte[0]);

                            name = (new String(seed5, cs)).intern();
                        }
                        report(category, name);
                        return true;
                    }
                }

                byte[] seed6 = new byte[0];
                decryptInPlace(seed6, new byte[0]);
                if (name.contains((new String(seed6, cs)).intern())) {
                    if (!plainNames) {
                        byte[] seed7 = new byte[0];
                        decryptInPlace(seed7, new byte[0]);
                        name = (new String(seed7, cs)).intern();
                    }
                    report(category, name);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void start(Context context) {
        runChecks(context);
    }

    /**
     * Runs three decoded shell commands and searches each output for listed names, reporting the
     * first match. Unlike the other name checks, a true plainNames adds the matched name to the
     * reported command text, while false reports the command alone.
     */
    public final boolean checkProcessFiles(boolean deepCheck) {
        byte[] seed = new byte[0];
        decryptInPlace(seed, new byte[0]);
        Charset cs = StandardCharsets.UTF_8;
        String tag = (new String(seed, cs)).intern();
        byte[] seed1 = new byte[]{-18, -126};
        decryptInPlace(seed1, new byte[0]);
        String first = (new String(seed1, cs)).intern();
        byte[] seed2 = new byte[0];
        decryptInPlace(seed2, new byte[0]);
        String second = (new String(seed2, cs)).intern();
        byte[] seed3 = new byte[0];
        decryptInPlace(seed3, new byte[0]);
        // The array has exactly three entries, which matches the loop bound of 3 below.
        String[] paths = {first, second, (new String(seed3, cs)).intern()};

        for (int i = 0; i < 3; i++) {
            String path = paths[i];
            // A null output moves on to the next command.
            String output = ShellUtils.execSafe(path);
            if (output != null) {
                if (deepCheck) {
                    for (String name : StringTable.EMPTY_ARRAY) {
                        if (output.contains(name)) {
                            if (plainNames) {
                                byte[] seed4 = new byte[]{21};
                                decryptInPlace(seed4, new byte[0]);
                                // path is changed only for the report that follows, since the
                                // method returns right after it.
                                path += (new String(seed4, cs)).intern() + name;
                            }

                            reportPair(tag, path);
                            return true;
                        }
                    }
                }

                for (String name : StringTable.PACKAGE_NAMES) {
                    if (output.contains(name)) {
                        if (plainNames) {
                            byte[] seed5 = new byte[]{-93};
                            decryptInPlace(seed5, new byte[0]);
                            path += (new String(seed5, cs)).intern() + name;
                        }
                        report(tag, path);
                        return true;
                    }
                }

                byte[] seed6 = new byte[0];
                decryptInPlace(seed6, new byte[0]);
                // This last stage checks one decoded substring, only after both name lists have
                // missed for this command's output.
                if (output.contains((new String(seed6, cs)).intern())) {
                    if (plainNames) {
                        byte[] seed7 = new byte[]{16};
                        decryptInPlace(seed7, new byte[0]);
                        String marker = (new String(seed7, cs)).intern();
                        byte[] seed8 = new byte[0];
                        decryptInPlace(seed8, new byte[0]);
                        path += marker + (new String(seed8, cs)).intern();
                    }
                    report(tag, path);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSecure() {
        return true;
    }
}
