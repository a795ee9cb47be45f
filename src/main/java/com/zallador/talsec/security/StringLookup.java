/*
 * Declares one operation that maps a given string to another string.
 */
package com.zallador.talsec.security;

public interface StringLookup {
    String lookup(String str);
}
