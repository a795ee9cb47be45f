/*
 * Extends SecretKeyChecker so that a key counts as valid only when the key store reports it as
 * held in a trusted environment, in StrongBox, or at an unknown secure level.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

public class SecurityLevelKeyCheck extends SecretKeyChecker {
    public SecurityLevelKeyCheck(SoftwareKeyProvider.KeyParameters keyParams, KeyStore keyStore) {
        super(keyParams, keyStore);
    }

    @Override
    public boolean isValid() throws ErrorCodeException {
        Key key = getKey();
        KeyInfo keyInfo = readKeyInfo((SecretKey) key);
        // The inherited validateKeyInfo runs before the level is read.
        validateKeyInfo(key, keyInfo);
        int level = keyInfo.getSecurityLevel();
        // The software level and any other level return false.
        return level == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE || level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || level == KeyProperties.SECURITY_LEVEL_STRONGBOX;
    }

    @Override
    public boolean keyExists() throws ErrorCodeException {
        // Delegates straight to the inherited checkKeyExists helper.
        return checkKeyExists();
    }
}
