/*
 * Receives an integer result code; NoOpResultCallback ignores it.
 */
package com.zallador.talsec.security;

public interface ResultCallback {
    void onResult(int code);
}
