/*
 * Returns value minus the length of clazz.getName(); for String.class and 20 that is 20 - 16 = 4.
 */
package com.zallador.talsec.security;

public final class ClassNameUtil {
    public static int subtractNameLength(Class<?> clazz, int value) {
        return value - clazz.getName().length();
    }
}
