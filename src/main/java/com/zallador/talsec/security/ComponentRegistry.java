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
    public final EventBus config;
    public final ThreatListener store;
    public final AppIntegrityChecker networkCheck;
    public final DebuggerCheck memoryCheck;
    public final TimeProbe timeCheck;
    public final KeyProbe keyCheck;
    public final CacheProbe cacheCheck;
    public final RootDetector2 accessCheck;
    public final KeyStoreChecker systemCheck;
    public final ObscuredTouchDetector resourceCheck;
    public final SecureSettingCheck processCheck;
    public final DeveloperSettingsCheck extraCheck;
    public final VpnNetworkCheck emulatorCheck;
    public final RateLimitedCheck malwareCheck;
    public final CheckScheduler tamperCheck;
    public final RootDetector installerCheck;
    public final AttackProbe attackCheck;
    public final ReflectiveLoaderCheck signatureCheck;

    public SecurityStateChecker environmentCheck = null;
    public StorageCheck storageCheck = null;
    public SuspiciousAppScanner sessionCheck = null;

    public ComponentRegistry(Context context,
                             BitFlagStore exceptionProtector,
                             EventBus config,
                             CheckScope thrower,
                             DebugFlags debugConfig,
                             ThreatListener store) {
        this.config = config;
        this.store = store;

        KeyguardChecker keyguardChecker = KeyguardChecker.from(context);

        accessCheck = new RootDetector2(config, exceptionProtector, store, new StorageManager(context));
        memoryCheck = new DebuggerCheck(config, exceptionProtector, store);
        cacheCheck = new CacheProbe(config, exceptionProtector, store);
        timeCheck = new TimeProbe(config, exceptionProtector, store);
        networkCheck = new AppIntegrityChecker(config, exceptionProtector, store, thrower.getSharedConfig(), debugConfig);
        keyCheck = new KeyProbe(config, exceptionProtector, store, thrower.getSharedConfig());
        resourceCheck = new ObscuredTouchDetector(config, context);
        systemCheck = new KeyStoreChecker(config, store, context, thrower.getKeyStoreConfig());
        environmentCheck = new SecurityStateChecker(context, exceptionProtector, store);
        signatureCheck = new ReflectiveLoaderCheck(config, store);

        if (keyguardChecker != null) {
            storageCheck = new StorageCheck(keyguardChecker, exceptionProtector, store);
        }

        processCheck = new SecureSettingCheck(config, store);
        extraCheck = new DeveloperSettingsCheck(config, store);
        emulatorCheck = new VpnNetworkCheck(config, store);
        malwareCheck = new RateLimitedCheck(config, store, SecureCounter.getInstance(new SecurePreferences2(context)));
        tamperCheck = new CheckScheduler(config, store, SecureCounter.getInstance(new SecurePreferences2(context)));
        installerCheck = new RootDetector(config, store);
        attackCheck = new AttackProbe(config, store);
    }

    public void initSession(ListProvider list, DetectionCallback callback) {
        if (sessionCheck == null && list != null) {
            sessionCheck = new SuspiciousAppScanner(config, store, list, callback);
        }
    }

    public DebuggerCheck getMemoryCheck() {
        return memoryCheck;
    }

    public List<SecurityCheck> getComponents() {
        List<SecurityCheck> componentList = new ArrayList<>(Arrays.asList(
                networkCheck, memoryCheck, keyCheck, cacheCheck, accessCheck, timeCheck,
                signatureCheck, environmentCheck, storageCheck, systemCheck, resourceCheck,
                processCheck, extraCheck, emulatorCheck, malwareCheck, tamperCheck, installerCheck,
                attackCheck, sessionCheck
        ));
        componentList.removeIf(Objects::isNull);

        return componentList;
    }

    public TimeProbe getTimeCheck() {
        return timeCheck;
    }

    public SecurityStateChecker getEnvironmentCheck() {
        return environmentCheck;
    }

    public StorageCheck getStorageCheck() {
        return storageCheck;
    }

    public SuspiciousAppScanner getSessionCheck() {
        return sessionCheck;
    }

    public RootDetector getInstallerCheck() {
        return installerCheck;
    }

    public SecureSettingCheck getProcessCheck() {
        return processCheck;
    }

    public ObscuredTouchDetector getResourceCheck() {
        return resourceCheck;
    }

    public RootDetector2 getAccessCheck() {
        return accessCheck;
    }

    public CheckScheduler getTamperCheck() {
        return tamperCheck;
    }

    public RateLimitedCheck getMalwareCheck() {
        return malwareCheck;
    }

    public AttackProbe getAttackCheck() {
        return attackCheck;
    }

    public VpnNetworkCheck getEmulatorCheck() {
        return emulatorCheck;
    }

    public DeveloperSettingsCheck getExtraCheck() {
        return extraCheck;
    }
}
