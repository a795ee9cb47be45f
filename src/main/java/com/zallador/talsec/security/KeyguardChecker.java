/*
 * Wraps the system KeyguardManager to report whether the device has a secure lock such as a PIN,
 * pattern or password; from returns null when the service is unavailable, so callers must check
 * for null.
 */
package com.zallador.talsec.security;

import android.app.KeyguardManager;
import android.content.Context;

public class KeyguardChecker {
    public static KeyguardChecker from(Context context) {
        KeyguardManager manager = context.getSystemService(KeyguardManager.class);
        return manager != null ? new KeyguardChecker(manager) : null;
    }

    public final KeyguardManager keyguardManager;

    public KeyguardChecker(KeyguardManager keyguardManager) {
        this.keyguardManager = keyguardManager;
    }

    public boolean isSecure() {
        return keyguardManager.isDeviceSecure();
    }
}
