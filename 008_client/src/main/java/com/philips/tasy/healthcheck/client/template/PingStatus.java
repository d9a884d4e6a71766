/*
 * Immutable result of one host check: the host, whether it was online, and two long values named
 * ping and pong. Only code in this package can construct it, and others read the values through
 * getters or toString.
 */
package com.philips.tasy.healthcheck.client.template;

public final class PingStatus {

    private final String host;
    private final boolean isOnline;
    private final long ping;
    private final long pong;

    PingStatus(final String host, final boolean isOnline, final long ping, final long pong) {
        this.host = host;
        this.isOnline = isOnline;
        this.ping = ping;
        this.pong = pong;
    }

    public String getHost() {
        return this.host;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public long getPing() {
        return this.ping;
    }

    public long getPong() {
        return this.pong;
    }

    @Override
    public String toString() {
        return "PingStatus [host=" + this.host + ", isOnline=" + this.isOnline + ", ping=" + this.ping + ", pong="
                + this.pong + "]";
    }

}
