/*
 * Exception that passes an integer code, a message and a cause to ErrorCodeException; ERROR_CODE
 * holds a fixed code value.
 */
package com.zallador.talsec.security;

public class SecurityCheckException extends ErrorCodeException {
    public static final int ERROR_CODE = -8884;

    public SecurityCheckException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
