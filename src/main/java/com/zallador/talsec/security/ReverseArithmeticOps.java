/*
 * Returns c + d - a*b in int arithmetic that wraps on overflow; for example, (2, 3, 4, 1) gives
 * -1.
 */
package com.zallador.talsec.security;

public final class ReverseArithmeticOps {
    public static int subtractProductAdd(int a, int b, int c, int d) {
        return -(a * b - c) + d;
    }
}
