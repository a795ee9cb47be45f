/*
 * Checked exception that pairs a message, and optionally a cause, with an integer code that
 * callers read through getErrorCode to tell failures apart.
 */
package com.zallador.talsec.security;

/**
 * Exception carrying an integer error code.
 */
public class ErrorCodeException extends Exception {
    public final int errorCode;

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorCodeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
