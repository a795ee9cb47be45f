package com.zallador.talsec.security;

import java.security.Key;

public interface KeyProvider {
    void clear() throws KeyStoreCheckException;

    Key getKey() throws KeyStoreCheckException;

    boolean isExpired() throws KeyStoreCheckException;

    boolean isValid() throws KeyStoreCheckException;

    void remove() throws KeyStoreCheckException;
}
