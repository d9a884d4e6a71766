/*
 * Immutable scheduling settings for a monitor: a general wait, start and end values, one wait per
 * tool kind, three flags and a list of hosts. The snake_case field names become the JSON keys when
 * a MonitorTemplate holding this config is written with Gson.
 */
package com.philips.tasy.healthcheck.commons.template;

import java.util.Arrays;

public final class MonitorConfig {

    private final int wait_time;
    private final int start_time;
    private final int end_time;
    private final int oracle_wait_time;
    private final int jvm_wait_time;
    private final int linux_wait_time;
    private final int app_wait_time;
    private final int tasy_wait_time;
    private final boolean thread_by_tool;
    private final boolean production_only;
    private final boolean resend_uuid;
    private final String[] hosts;

    /**
     * The eight int parameters come first and the three booleans follow; all are positional and
     * share a type within each group, so swapping two of them still compiles but silently changes
     * their meaning.
     */
    public MonitorConfig(final int waitTime, final int startTime, final int endTime, final int oracleWaitTime,
            final int jvmWaitTime, final int linuxWaitTime, final int appWaitTime, final int tasyWaitTime,
            final boolean threadByTool, final boolean productionOnly, final boolean resendUuid,
            final String... hosts) {
        this.wait_time = waitTime;
        this.start_time = startTime;
        this.end_time = endTime;
        // Assignment order differs from parameter order, with threadByTool being the ninth
        // parameter; values are matched by name, so the order has no effect.
        this.thread_by_tool = threadByTool;
        this.oracle_wait_time = oracleWaitTime;
        this.jvm_wait_time = jvmWaitTime;
        this.linux_wait_time = linuxWaitTime;
        this.app_wait_time = appWaitTime;
        this.tasy_wait_time = tasyWaitTime;
        this.production_only = productionOnly;
        this.resend_uuid = resendUuid;
        // When the constructor is called with no hosts, the varargs array is empty rather than
        // null, so getHosts returns an empty array.
        this.hosts = hosts;
    }

    public int getWaitTime() {
        return this.wait_time;
    }

    public int getStartTime() {
        return this.start_time;
    }

    public int getEndTime() {
        return this.end_time;
    }

    public int getOracleWaitTime() {
        return this.oracle_wait_time;
    }

    public int getJvmWaitTime() {
        return this.jvm_wait_time;
    }

    public int getLinuxWaitTime() {
        return this.linux_wait_time;
    }

    public int getAppWaitTime() {
        return this.app_wait_time;
    }

    public int getTasyWaitTime() {
        return this.tasy_wait_time;
    }

    public boolean isThreadByTool() {
        return this.thread_by_tool;
    }

    public boolean isProductionOnly() {
        return this.production_only;
    }

    public boolean isResendUuid() {
        return this.resend_uuid;
    }

    /**
     * Returns a copy, so callers that sort or overwrite the result leave this config's hosts
     * untouched.
     */
    public String[] getHosts() {
        return this.hosts.clone();
    }

    @Override
    public String toString() {
        // Arrays.toString prints the host names themselves instead of the array's identity hash.
        return "MonitorConfig [wait_time=" + this.wait_time + ", start_time=" + this.start_time + ", end_time="
                + this.end_time + ", oracle_wait_time=" + this.oracle_wait_time + ", jvm_wait_time=" + this.jvm_wait_time
                + ", linux_wait_time=" + this.linux_wait_time + ", app_wait_time=" + this.app_wait_time
                + ", tasy_wait_time=" + this.tasy_wait_time + ", thread_by_tool=" + this.thread_by_tool
                + ", production_only=" + this.production_only + ", resend_uuid=" + this.resend_uuid + ", hosts="
                + Arrays.toString(this.hosts) + "]";
    }
}
