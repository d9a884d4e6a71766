package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * Health event of one Oracle database check; unlike the other events it is a class because it carries the
 * database name, and two events are equal when they name the same database.
 */
final class OracleDaemonHealth implements IHealthEvent {

    private final String databaseName;

    OracleDaemonHealth(final String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public String getEventDescr() {
        // For example the ORACLE_MONITOR description, then ": " and the name; a null name gives ":
        // null".
        return EnOracleDaemonEvent.ORACLE_MONITOR.getEventDescr() + ": " + databaseName;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, where two null names are equal; this is what keeps one event per
        // database in hashed collections.
        return databaseName == null ? 0 : databaseName.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OracleDaemonHealth)) {
            return false;
        }
        final OracleDaemonHealth other = (OracleDaemonHealth) obj;
        return databaseName == null ? other.databaseName == null : databaseName.equals(other.databaseName);
    }

    @Override
    public String toString() {
        // Same text as getEventDescr.
        return getEventDescr();
    }
}
