/*
 * Builds each security check once in the constructor, passing the same event bus and threat
 * listener to every check and the flag store to the ones that use it. The checks are then handed
 * out one at a time through getters, or all together through getComponents. Two fields can still
 * be null after construction. storageCheck is null when no keyguard checker can be obtained from
 * the context. suspiciousAppScanner is null until initSuspiciousAppScanner is given a list.
 * getComponents leaves out whichever of these is null, so the scanner only joins that list after a
 * successful init call.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Class providing registration of security submodules.
 * This class provides methods for initializing, storing and retrieving individual submodules.
 */
public final class ComponentRegistry {
    public final EventBus eventBus;
    public final ThreatListener listener;
    public final AppIntegrityChecker appIntegrityChecker;
    public final DebuggerCheck debuggerCheck;
    public final TimeProbe timeCheck;
    public final KeyProbe keyCheck;
    public final CacheProbe cacheCheck;
    public final RootDetector2 rootDetector2;
    public final KeyStoreChecker keyStoreChecker;
    public final ObscuredTouchDetector obscuredTouchDetector;
    public final SecureSettingCheck secureSettingCheck;
    public final DeveloperSettingsCheck developerSettingsCheck;
    public final VpnNetworkCheck vpnNetworkCheck;
    public final RateLimitedCheck rateLimitedCheck;
    public final CheckScheduler checkScheduler;
    public final RootDetector rootDetector;
    public final AttackProbe attackCheck;
    public final ReflectiveLoaderCheck reflectiveLoaderCheck;

    public SecurityStateChecker securityStateChecker = null;
    /**
     * Null when KeyguardChecker.from returned null during construction; in that case
     * getStorageCheck returns null and getComponents omits it.
     */
    public StorageCheck storageCheck = null;
    /**
     * Stays null until initSuspiciousAppScanner is called with a non-null list.
     */
    public SuspiciousAppScanner suspiciousAppScanner = null;

    public ComponentRegistry(Context context,
                             BitFlagStore flags,
                             EventBus eventBus,
                             CheckScope scope,
                             DebugFlags debugFlags,
                             ThreatListener listener) {
        this.eventBus = eventBus;
        this.listener = listener;

        // May be null; its only use is to decide below whether storageCheck gets built at all.
        KeyguardChecker keyguardChecker = KeyguardChecker.from(context);

        rootDetector2 = new RootDetector2(eventBus, flags, listener, new StorageManager(context));
        debuggerCheck = new DebuggerCheck(eventBus, flags, listener);
        cacheCheck = new CacheProbe(eventBus, flags, listener);
        timeCheck = new TimeProbe(eventBus, flags, listener);
        // appIntegrityChecker and keyCheck take the shared config from scope, while
        // keyStoreChecker takes the key-store config.
        appIntegrityChecker = new AppIntegrityChecker(eventBus, flags, listener, scope.getSharedConfig(), debugFlags);
        keyCheck = new KeyProbe(eventBus, flags, listener, scope.getSharedConfig());
        obscuredTouchDetector = new ObscuredTouchDetector(eventBus, context);
        keyStoreChecker = new KeyStoreChecker(eventBus, listener, context, scope.getKeyStoreConfig());
        securityStateChecker = new SecurityStateChecker(context, flags, listener);
        reflectiveLoaderCheck = new ReflectiveLoaderCheck(eventBus, listener);

        // The null guard is needed because StorageCheck calls its keyguard checker directly.
        if (keyguardChecker != null) {
            storageCheck = new StorageCheck(keyguardChecker, flags, listener);
        }

        secureSettingCheck = new SecureSettingCheck(eventBus, listener);
        developerSettingsCheck = new DeveloperSettingsCheck(eventBus, listener);
        vpnNetworkCheck = new VpnNetworkCheck(eventBus, listener);
        // rateLimitedCheck and checkScheduler each get a counter from SecureCounter.getInstance,
        // and each call wraps a newly built SecurePreferences2 on the same context.
        rateLimitedCheck = new RateLimitedCheck(eventBus, listener, SecureCounter.getInstance(new SecurePreferences2(context)));
        checkScheduler = new CheckScheduler(eventBus, listener, SecureCounter.getInstance(new SecurePreferences2(context)));
        rootDetector = new RootDetector(eventBus, listener);
        attackCheck = new AttackProbe(eventBus, listener);
    }

    /**
     * Builds the scanner at most once. A call made while a scanner exists, or a call with a null
     * list, changes nothing. The callback is passed through without a check.
     */
    public void initSuspiciousAppScanner(ListProvider list, DetectionCallback callback) {
        if (suspiciousAppScanner == null && list != null) {
            suspiciousAppScanner = new SuspiciousAppScanner(eventBus, listener, list, callback);
        }
    }

    public DebuggerCheck getDebuggerCheck() {
        return debuggerCheck;
    }

    /**
     * Returns a new mutable list on each call, in a fixed order from appIntegrityChecker to
     * suspiciousAppScanner. Changing that list does not touch the registry's fields.
     */
    public List<SecurityCheck> getComponents() {
        List<SecurityCheck> componentList = new ArrayList<>(Arrays.asList(
                appIntegrityChecker, debuggerCheck, keyCheck, cacheCheck, rootDetector2, timeCheck,
                reflectiveLoaderCheck, securityStateChecker, storageCheck, keyStoreChecker, obscuredTouchDetector,
                secureSettingCheck, developerSettingsCheck, vpnNetworkCheck, rateLimitedCheck, checkScheduler, rootDetector,
                attackCheck, suspiciousAppScanner
        ));
        // Arrays.asList accepts null elements, so the absent components are removed here. With
        // both storageCheck and the scanner absent, 17 of the 19 entries remain.
        componentList.removeIf(Objects::isNull);

        return componentList;
    }

    public TimeProbe getTimeCheck() {
        return timeCheck;
    }

    public SecurityStateChecker getSecurityStateChecker() {
        return securityStateChecker;
    }

    /**
     * Returns null when no keyguard checker was available at construction.
     */
    public StorageCheck getStorageCheck() {
        return storageCheck;
    }

    /**
     * Returns null until initSuspiciousAppScanner has created the scanner.
     */
    public SuspiciousAppScanner getSuspiciousAppScanner() {
        return suspiciousAppScanner;
    }

    public RootDetector getRootDetector() {
        return rootDetector;
    }

    public SecureSettingCheck getSecureSettingCheck() {
        return secureSettingCheck;
    }

    public ObscuredTouchDetector getObscuredTouchDetector() {
        return obscuredTouchDetector;
    }

    public RootDetector2 getRootDetector2() {
        return rootDetector2;
    }

    public CheckScheduler getCheckScheduler() {
        return checkScheduler;
    }

    public RateLimitedCheck getRateLimitedCheck() {
        return rateLimitedCheck;
    }

    public AttackProbe getAttackCheck() {
        return attackCheck;
    }

    public VpnNetworkCheck getVpnNetworkCheck() {
        return vpnNetworkCheck;
    }

    public DeveloperSettingsCheck getDeveloperSettingsCheck() {
        return developerSettingsCheck;
    }
}
