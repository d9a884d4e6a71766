/*
 * Carries the settings collected for one datasource: its user, its list of jndis, pool capacities,
 * statement cache settings, and timeout values. Code in this package builds an instance through
 * the package-private constructor, and readers use the getters. WeblogicDatasourceValidate
 * compares these values against fixed expected values, and WeblogicInfo gathers instances in its
 * datasources list. All fields are final and set once.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import java.util.Collections;
import java.util.List;

public final class WeblogicDatasourceInfo {

    private final String        oracleUser;

    /**
     * The list reference passed to the constructor is kept as is. The read-only view from getJndis
     * therefore reflects any later change the caller makes to that same list.
     */
    private final List<String>  jndis;

    private final int           initialCapacity;

    private final int           minCapacity;

    private final int           maxCapacity;

    /**
     * WeblogicDatasourceValidate compares this value with exact, case-sensitive String.equals
     * against its expected cache type.
     */
    private final String        statementCacheType;

    private final int           statementCacheSize;

    private final int           inactiveConnectionTimeoutSeconds;

    private final int           highestNumWaiters;

    private final int           connectionReserveTimeoutSeconds;

    private final int           statementTimeout;

    private final int           readTimeOut;

    /**
     * Package-private, so only code in this package creates instances. Values are stored without
     * range or consistency checks: a negative capacity, or a minimum above the maximum, is kept
     * exactly as given.
     */
    WeblogicDatasourceInfo(
            final String oracleUser,
            final List<String> jndis,
            final int initialCapacity,
            final int minCapacity,
            final int maxCapacity,
            final String statementCacheType,
            final int statementCacheSize,
            final int inactiveConnectionTimeoutSeconds,
            final int highestNumWaiters,
            final int connectionReserveTimeoutSeconds,
            final int statementTimeout,
            final int readTimeOut) {
        super();
        this.oracleUser = oracleUser;
        this.jndis = jndis;
        this.initialCapacity = initialCapacity;
        this.minCapacity = minCapacity;
        this.maxCapacity = maxCapacity;
        this.statementCacheType = statementCacheType;
        this.statementCacheSize = statementCacheSize;
        this.inactiveConnectionTimeoutSeconds = inactiveConnectionTimeoutSeconds;
        this.highestNumWaiters = highestNumWaiters;
        this.connectionReserveTimeoutSeconds = connectionReserveTimeoutSeconds;
        this.statementTimeout = statementTimeout;
        this.readTimeOut = readTimeOut;
    }

    public String getOracleUser() {
        return oracleUser;
    }

    /**
     * Wraps the stored list in an unmodifiable view, so any add or remove on the result throws
     * UnsupportedOperationException. A null list makes this call throw instead of returning.
     */
    public List<String> getJndis() {
        return Collections.unmodifiableList(jndis);
    }

    public int getInitialCapacity() {
        return initialCapacity;
    }

    public int getMinCapacity() {
        return minCapacity;
    }

    public int getMaxCapacity() {
        return maxCapacity;
    }

    public String getStatementCacheType() {
        return statementCacheType;
    }

    public int getStatementCacheSize() {
        return statementCacheSize;
    }

    public int getInactiveConnectionTimeoutSeconds() {
        return inactiveConnectionTimeoutSeconds;
    }

    public int getHighestNumWaiters() {
        return highestNumWaiters;
    }

    public int getConnectionReserveTimeoutSeconds() {
        return connectionReserveTimeoutSeconds;
    }

    public int getStatementTimeout() {
        return statementTimeout;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    @Override
    public String toString() {
        // Prints every field, with the jndis list rendered through the list's own toString.
        return "WeblogicDatasourceInfo [oracleUser=" + oracleUser + ", jndis=" + jndis + ", initialCapacity="
                + initialCapacity + ", minCapacity=" + minCapacity + ", maxCapacity=" + maxCapacity
                + ", statementCacheType=" + statementCacheType + ", statementCacheSize=" + statementCacheSize
                + ", inactiveConnectionTimeoutSeconds=" + inactiveConnectionTimeoutSeconds + ", highestNumWaiters="
                + highestNumWaiters + ", connectionReserveTimeoutSeconds=" + connectionReserveTimeoutSeconds
                + ", statementTimeout=" + statementTimeout + ", readTimeOut=" + readTimeOut + "]";
    }

}
