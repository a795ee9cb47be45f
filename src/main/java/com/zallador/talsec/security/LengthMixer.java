/*
 * Returns a % b + c - d; e.g. mix(7,3,2,1) = 2.
 */
package com.zallador.talsec.security;

public final class LengthMixer {

    public static int mix(int a, int b, int c, int d) {
        return a % b + c - d;
    }
}
