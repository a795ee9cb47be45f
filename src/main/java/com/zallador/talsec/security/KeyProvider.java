/*
 * Declares how a cryptographic key is created, fetched, checked for existence and validity, and
 * removed, each step able to throw ErrorCodeException.
 */
package com.zallador.talsec.security;

import java.security.Key;

public interface KeyProvider {
    void createKey() throws ErrorCodeException;

    Key getKey() throws ErrorCodeException;

    boolean keyExists() throws ErrorCodeException;

    boolean isValid() throws ErrorCodeException;

    void remove() throws ErrorCodeException;
}
