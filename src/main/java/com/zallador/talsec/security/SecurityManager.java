/*
 * Holds one process-wide security engine: getInstance lazily builds a single SecurityManager,
 * whose constructor wires shared components, configuration buffers and app info into a
 * SecurityManager2 engine. start, stop, shutdown and onInputEvent forward to that engine, and
 * getBuffer forwards to the ConfigKeys built from the same components.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.view.InputEvent;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.nio.ByteBuffer;

public final class SecurityManager {
    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully constructed
     * object.
     */
    public static volatile SecurityManager instance;
    public final SecurityManager2 engine;
    public final ConfigKeys buffers;

    public void start() {
        if (engine != null) engine.start();
    }

    public void stop() {
        if (engine != null) engine.stop();
    }

    public ByteBuffer getBuffer() {
        return buffers.getBuffer();
    }

    public void shutdown() {
        if (engine != null) engine.shutdown();
    }

    public static SecurityManager getInstance(Context context, TalsecConfig config) {
        if (instance == null) {
            synchronized (SecurityManager.class) {
                // The second check under the lock keeps two threads that both saw null from
                // building two instances; later calls ignore their context and config.
                if (instance == null) {
                    instance = new SecurityManager(context, config);
                }
            }
        }
        return instance;
    }

    public SecurityManager(Context context, TalsecConfig config) {
        // Order matters here: ConfigKeys and info both use components, and info needs flags from
        // the provider, so all of them exist before the engine is built.
        SecurityComponents components = new SecurityComponents(context);

        buffers = new ConfigKeys(components.core);

        DebugFlags flags = TalsecSecurityProvider.getInstance(config);

        TalsecSecurityInfo info = TalsecSecurityInfo.getInstance(components, config, context, flags.getAppInfoSource());
        engine = new SecurityManager2(
                context,
                buffers.flags,
                components.core.provider.get(),
                info,
                flags,
                config);
    }


    public boolean onInputEvent(InputEvent event) {
        return engine != null && engine.onInputEvent(event);
    }
}
