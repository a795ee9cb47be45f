package com.zallador.talsec.security;

import android.content.Context;

public final class StartupTask implements Runnable {

    public final ComponentRegistry components;
    public final Context context;
    public final KeyHolder settings;

    public StartupTask(ComponentRegistry components, Context ctx) {
        this.components = components;
        context = ctx;
        settings = loadSettings();
    }

    public final KeyHolder loadSettings() {
        try {
            return KeyStoreFactory.createProviderForSdk();
        } catch (KeyStoreCheckException error) {
            return null;
        }
    }

    @Override
    public void run() {
        components.accessCheck.register(context);
        components.memoryCheck.register(context);
        components.timeCheck.schedule(context);
        if (components.storageCheck != null) {
            components.storageCheck.isMissing(components.storageCheck.detector.detect());
        }

        if (settings != null) {
            components.environmentCheck.prepare();
            if (components.storageCheck != null) {
                components.storageCheck.createIfMissing(settings);
                components.storageCheck.checkFile(settings);
            }
        }
        components.processCheck.start(context);
        components.extraCheck.start(context);
        components.emulatorCheck.start(context);
        components.attackCheck.launch(context);
    }
}
