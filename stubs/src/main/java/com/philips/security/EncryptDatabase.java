/*
 * Stand-in for the maker's database password protection (the real library can't be had). Nothing
 * is decoded here: no password is treated as encrypted, so callers use it as it is.
 */
package com.philips.security;

public final class EncryptDatabase {

    private EncryptDatabase() {
    }

    public static boolean isEncryptedPassword(final char[] password) {
        return false;
    }
}
