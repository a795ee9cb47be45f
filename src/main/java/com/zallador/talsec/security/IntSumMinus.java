package com.zallador.talsec.security;

public final class IntSumMinus {

    public static int combine(int a, int b, int c, int d) {
        return a + b + c - d;
    }
}
