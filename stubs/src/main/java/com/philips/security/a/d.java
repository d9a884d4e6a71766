/*
 * Stand-in for the maker's password protection that its UCP data source factory hands each pool
 * through (the real library can't be had). It is not rebuilt and nothing is decoded: the object
 * comes back unchanged, so the pool connects with the URL, user and password it was given.
 */
package com.philips.security.a;

public final class d {

    private d() {
    }

    public static Object a(final Object object) {
        return object;
    }
}
