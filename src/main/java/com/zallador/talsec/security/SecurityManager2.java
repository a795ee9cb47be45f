package com.zallador.talsec.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.Natives;
import com.zallador.talsec_security.security.api.TalsecConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The engine: creates the checks and sets them going. {@link #start()} runs every check once off
 * the main thread and follows the app to the foreground, {@link #stop()} pauses the monitoring and
 * {@link #shutdown()} ends it.
 */
public final class SecurityManager2 {
    public static final String TAG = "SecurityManager";

    public final Context context;
    public final TalsecConfig config;
    public final SecurityMonitor monitor;
    public final SuspiciousAppBroadcaster listener;
    public final ComponentRegistry registry;
    public final ForegroundReceiver receiver;
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler main = new Handler(Looper.getMainLooper());
    public final Session session = new Session();
    public final RescanTrigger rescan = new RescanTrigger();
    public boolean nativesStarted = false;

    public SecurityManager2(Context context, BitFlagStore flags, EventBus bus, CheckScope scope,
                            DebugFlags debugFlags, TalsecConfig config) {
        this.context = context;
        this.config = config;
        monitor = new SecurityMonitor(context);
        listener = new SuspiciousAppBroadcaster(context, debugFlags.getConstantsSource(), monitor);
        registry = new ComponentRegistry(context, flags, bus, scope, debugFlags, listener);
        receiver = new ForegroundReceiver(context, session, monitor);
    }

    /** Starts the monitoring: every check runs once off the main thread. */
    public void start() {
        main.post(() -> receiver.start(context));
        worker.execute(this::runChecks);
    }

    /** Pauses the monitoring until the next {@link #start()}. */
    public void stop() {
        main.post(receiver::stop);
    }

    /** Ends the monitoring. */
    public void shutdown() {
        stop();
        worker.shutdown();
        if (nativesStarted) {
            Natives.INSTANCE.stop();
        }
    }

    public boolean onInputEvent(InputEvent event) {
        return registry.obscuredTouchDetector.onInputEvent(event);
    }

    /** Runs the start-up task, then every check of the registry that it does not start. */
    public void runChecks() {
        if (!nativesStarted) {
            Natives.INSTANCE.start(context);
            nativesStarted = true;
        }
        StartupTask task = new StartupTask(registry, context);
        task.run();
        registry.rootDetector2.checkPackageManager(context);
        SecureStore.INSTANCE.initialize(context);
        registry.initSuspiciousAppScanner(ConfigFingerprint.create(config), rescan);
        List<SecurityCheck> startedByTask = new ArrayList<>(Arrays.asList(registry.rootDetector2,
                registry.debuggerCheck, registry.timeCheck, registry.storageCheck, registry.secureSettingCheck,
                registry.developerSettingsCheck, registry.vpnNetworkCheck, registry.attackCheck));
        if (task.keyProvider != null) {
            startedByTask.add(registry.securityStateChecker);
        }
        for (SecurityCheck check : registry.getComponents()) {
            if (!startedByTask.contains(check)) {
                try {
                    check.run(context);
                } catch (RuntimeException e) {
                    Log.w(TAG, check.getClass().getSimpleName() + " failed", e);
                }
            }
        }
        rescan.reset();
    }

    /** The monitoring session: the monitor's scheduler runs while the app is in the foreground. */
    public final class Session implements SessionChecker {
        @Override
        public void start() {
            monitor.startScheduler();
        }

        @Override
        public void stop() {
            monitor.stopScheduler();
        }

        @Override
        public void onStart() {
            rescan.onDetected();
            worker.execute(SecurityManager2.this::runChecks);
        }

        @Override
        public void onError(String msg) {
            Log.w(TAG, msg);
        }
    }

    /** Asks the malware scan to scan every package again, not only new and updated ones. */
    public static final class RescanTrigger implements DetectionCallback {
        public volatile boolean triggered = false;

        @Override
        public boolean isTriggered() {
            return triggered;
        }

        @Override
        public void onDetected() {
            triggered = true;
        }

        @Override
        public void reset() {
            triggered = false;
        }
    }
}
