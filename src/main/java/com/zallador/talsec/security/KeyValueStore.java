/*
 * String storage: putString writes a value, and getString reads one by key.
 */
package com.zallador.talsec.security;

public interface KeyValueStore {
    void putString(String key, String value);
    String getString(String key);
}
