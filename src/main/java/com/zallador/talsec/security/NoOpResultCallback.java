/*
 * ResultCallback whose onResult ignores every code it receives.
 */
package com.zallador.talsec.security;

public class NoOpResultCallback implements ResultCallback {
    @Override
    public void onResult(int code) {}
}
