package com.zallador.talsec.security;

public final class ByteMath5 {

    public static int combine(int base, int first, int second, int addend) {
        return addend + base - first - second;
    }

}
