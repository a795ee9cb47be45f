package com.zallador.talsec.security;

import android.content.Context;

import java.util.function.Supplier;

/**
 * Holds the stores created from a context.
 */
public class SecurityComponents {
    /** The store that keeps the flag bits, and the bus that the checks record into. */
    public static final class Core {
        public final SecureIdentityStore store;
        public final Supplier<EventBus> provider;

        public Core(SecureIdentityStore store, EventBus bus) {
            this.store = store;
            this.provider = () -> bus;
        }
    }

    public final SecureIdentityStore storage;
    public final PrefsStore contextStore;
    public final Core core;

    public SecurityComponents(Context context) {
        this.storage = new SecureIdentityStore(context);
        this.contextStore = new PrefsStore(context);
        this.core = new Core(storage, new EventBus(true));
    }

    public PrefsStore getContextStore() {
        return contextStore;
    }

    public SecureIdentityStore getStorage() {
        return storage;
    }
}
