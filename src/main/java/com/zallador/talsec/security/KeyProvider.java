package com.zallador.talsec.security;

import java.security.Key;

public interface KeyProvider {
    void clear() throws ErrorCodeException;

    Key getKey() throws ErrorCodeException;

    boolean isExpired() throws ErrorCodeException;

    boolean isValid() throws ErrorCodeException;

    void remove() throws ErrorCodeException;
}
