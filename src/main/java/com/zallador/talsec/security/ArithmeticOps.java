/*
 * Returns a*b + c - d in int arithmetic that wraps on overflow; for example, (2, 3, 4, 1) gives 9.
 */
package com.zallador.talsec.security;

public final class ArithmeticOps {
    public static int multiplyAdd(int a, int b, int c, int d) {
        return a * b + c - d;
    }
}
