/*
 * Runs a fixed series of device and environment checks from the shared ComponentRegistry, handing
 * the Context to each check that takes one. The key provider is obtained once, when the task is
 * built. When it is null, the security-state check and the storage key steps are skipped, while
 * every other check still runs in the same order.
 */
package com.zallador.talsec.security;

import android.content.Context;

public final class StartupTask implements Runnable {

    public final ComponentRegistry components;
    public final Context context;
    public final KeyProvider keyProvider;

    public StartupTask(ComponentRegistry components, Context ctx) {
        this.components = components;
        context = ctx;
        keyProvider = loadKeyProvider();
    }

    /**
     * An ErrorCodeException turns into null instead of failing construction. run() treats that
     * null as having no key available.
     */
    public final KeyProvider loadKeyProvider() {
        try {
            return KeyStoreFactory.createProviderForSdk();
        } catch (ErrorCodeException error) {
            return null;
        }
    }

    @Override
    public void run() {
        components.rootDetector2.start(context);
        components.debuggerCheck.run(context);
        components.timeCheck.checkTimeSettings(context);
        // storageCheck may be null, so each use of it is guarded.
        if (components.storageCheck != null) {
            components.storageCheck.checkNow();
        }

        if (keyProvider != null) {
            components.securityStateChecker.checkState();
            if (components.storageCheck != null) {
                components.storageCheck.createIfMissing(keyProvider);
                components.storageCheck.checkFile(keyProvider);
            }
        }
        components.secureSettingCheck.check(context);
        components.developerSettingsCheck.check(context);
        components.vpnNetworkCheck.report(context);
        components.attackCheck.initialize(context);
    }
}
