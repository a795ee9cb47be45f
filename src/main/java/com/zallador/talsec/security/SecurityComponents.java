package com.zallador.talsec.security;

import android.content.Context;

/**
 * Holds the stores created from a context.
 */
public class SecurityComponents {
    public final SecureIdentityStore storage;
    public final PrefsStore contextStore;

    public SecurityComponents(Context context) {
        this.storage = new SecureIdentityStore(context);
        this.contextStore = new PrefsStore(context);
    }

    public PrefsStore getContextStore() {
        return contextStore;
    }

    public SecureIdentityStore getStorage() {
        return storage;
    }
}
