package com.zallador.talsec.security;

/**
 * The monitoring session that {@link ForegroundReceiver} starts and stops with the app.
 */
public interface SessionChecker extends ScanResult.ResultListener {
    void start();

    void stop();
}
