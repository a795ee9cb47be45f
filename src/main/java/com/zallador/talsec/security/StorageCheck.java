package com.zallador.talsec.security;

import android.content.Context;

public final class StorageCheck extends AbstractSecurityFlags {

    public final KeyguardChecker detector;

    public StorageCheck(KeyguardChecker detector,
                                  BitFlagStore flags,
                                  ThreatListener listener){
        super(flags, listener);
        this.detector = detector;
    }

    public void checkFile(KeyProvider provider) {
        if (!detector.isSecure()) {
            updateEnabled(false);
            return;
        }
        boolean invalidated = false;
        try {
            invalidated = isKeyInvalidated(provider);
            if (invalidated) {
                removeAndRepair(provider);
            }
        } catch (ErrorCodeException e) {
            // Ignored; the result determined so far is reported.
        }
        updateEnabled(invalidated);
    }

    /**
     * Checks whether the key is invalidated.
     *
     * @param provider Entity storing and providing a key.
     * @return true if key is invalidated.
     * @throws ErrorCodeException Thrown on unexpected exception (not just invalidated key).
     */
    public final boolean isKeyInvalidated(KeyProvider provider) throws ErrorCodeException {
        try {
            provider.getKey();
            return false;
        } catch (ErrorCodeException e) {
            if (e.getErrorCode() == -7779) {
                return true;
            } else {
                throw e;
            }
        }
    }

    /**
     * Removes an old invalidated key and creates a new one.
     *
     * @param provider Entity storing and providing a key.
     * @throws ErrorCodeException Thrown on unexpected exception.
     */
    public final void removeAndRepair(KeyProvider provider) throws ErrorCodeException {
        if (provider.keyExists()) {
            provider.remove();
        }
        createIfMissing(provider);
    }

    /**
     * Creates a new key if not exists.
     *
     * @param provider Entity storing and providing a key.
     */
    public void createIfMissing(KeyProvider provider) {
        try {
            if (!provider.keyExists()) {
                provider.createKey();
            }
        } catch (ErrorCodeException e) {
            // Exception ignored - not able to create a key.
        }
    }

    @Override
    public void run(Context context) {
        updateDisabled(detector.isSecure());
    }
    /**
     * Checks whether the key container exists.
     *
     * @param provider Entity storing and providing a key.
     * @return true if exists.
     * @throws ErrorCodeException On unexpected exception.
     */
    public final boolean exists(KeyProvider provider) throws ErrorCodeException {
        return provider.keyExists();
    }

    public void checkNow() {
        updateDisabled(detector.isSecure());
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
