package com.zallador.talsec.security;

import java.util.UUID;

/**
 * Lazily creates a random identifier that stays the same for the lifetime of the process.
 */
public class InstallIdProvider {
    public static volatile String uuid;

    public static String getUuid() {
        if (uuid == null) {
            synchronized (InstallIdProvider.class) {
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                }
            }
        }
        return uuid;
    }
}
