/*
 * Holds, as a lazily built process-wide singleton, the identity data that security checks read
 * through CheckScope: ids, a package-key store, device and package descriptors, watcher mail,
 * storage and an event registry. getInstance builds it on the first call with double-checked
 * locking on the volatile field, and returns the same object afterwards. Every getter returns a
 * stored value except getPackageKey, which asks prefsStore on each call.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

public class TalsecSecurityInfo implements CheckScope {
    /**
     * volatile makes a fully constructed instance visible to threads that pass the unlocked null
     * check.
     */
    public static volatile TalsecSecurityInfo instance;

    public final String appId;
    public final PrefsStore prefsStore;
    public final String uuid;
    public final ProviderDescriptorHolder deviceInfo;
    public final String watcherMail;
    public final InfoProvider storage;
    public final EventRegistry collector;

    public TalsecSecurityInfo(String appId, PrefsStore prefsStore, String uuid,
            ProviderDescriptorHolder deviceInfo, String watcherMail, InfoProvider storage) {
        this.appId = appId;
        this.prefsStore = prefsStore;
        this.uuid = uuid;
        this.deviceInfo = deviceInfo;
        this.watcherMail = watcherMail;
        this.storage = storage;
        // Each instance creates its own EventRegistry, which getCollector hands out.
        this.collector = new EventRegistry();
    }

    public static TalsecSecurityInfo getInstance(SecurityComponents components, TalsecConfig talsecConfig, Context context,
                                                 DebugFlags.ScanOptions options) {
        // Arguments matter only on the call that builds the instance. Later calls get it back
        // whatever they pass.
        if (instance == null) {
            synchronized (TalsecSecurityInfo.class) {
                if (instance == null) {
                    String uuid = InstallIdProvider.getUuid();
                    StorageFactory storage = StorageFactory.Companion.getInstance(context);
                    String packageSignature = CheckScope.readPackageSignature(context);
                    String installerPackageName = CheckScope.readInstallerPackageName(context);
                    ProviderDescriptorHolder deviceInfo = new ProviderDescriptorHolder(context.getPackageName(), options, packageSignature, installerPackageName);
                    // appId is filled from the install id in the components' storage, and
                    // prefsStore from their context store.
                    instance = new TalsecSecurityInfo(
                            components.getStorage().getInstallId()
                            , components.getContextStore()
                            , uuid
                            , deviceInfo
                            , talsecConfig.getWatcherMail()
                            , storage
                    );
                }
            }
        }

        return instance;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getPackageKey() {
        // Read on every call, not captured at construction.
        return prefsStore.getValue();
    }

    /**
     * @return the random id that {@link InstallIdProvider} keeps for this process
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public ProviderDescriptorHolder getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Get watcher mail provided on configuration. See {@link TalsecConfig}.
     *
     * @return watcher mail
     */
    @Override
    public String getWatcherMail() {
        return watcherMail;
    }

    @Override
    public InfoProvider getStorage() {
        return storage;
    }

    @Override
    public EventRegistry getCollector() {
        return collector;
    }


}
