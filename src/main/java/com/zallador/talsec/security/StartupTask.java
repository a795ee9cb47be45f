package com.zallador.talsec.security;

import android.content.Context;

public final class StartupTask implements Runnable {

    public final ComponentRegistry components;
    public final Context context;
    public final KeyProvider settings;

    public StartupTask(ComponentRegistry components, Context ctx) {
        this.components = components;
        context = ctx;
        settings = loadSettings();
    }

    public final KeyProvider loadSettings() {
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
        if (components.storageCheck != null) {
            components.storageCheck.checkNow();
        }

        if (settings != null) {
            components.securityStateChecker.checkState();
            if (components.storageCheck != null) {
                components.storageCheck.createIfMissing(settings);
                components.storageCheck.checkFile(settings);
            }
        }
        components.secureSettingCheck.check(context);
        components.developerSettingsCheck.check(context);
        components.vpnNetworkCheck.report(context);
        components.attackCheck.initialize(context);
    }
}
