package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;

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
        validateKeyInfo(key, keyInfo);
        int level = keyInfo.getSecurityLevel();
        return level == -1 || level == 1 || level == 2;
    }

    @Override
    public boolean keyExists() throws ErrorCodeException {
        return checkKeyExists();
    }
}
