/*
 * Immutable description of one monitored client: its ids, host, port, server name and database
 * type, carried inside a MonitorTemplate and written to JSON under its field names.
 */
package com.philips.tasy.healthcheck.commons.template;

import java.util.UUID;

public final class MonitorClient {

    /**
     * Ids are kept as text, so a template read from JSON holds whatever string was sent; the UUID
     * getters parse it on demand.
     */
    private final String id;
    private final String database_id;
    private final String host;
    private final int port;
    private final String server_name;
    private final String database_type;

    public MonitorClient(final String id, final String databaseId, final String host, final int port,
            final String serverName, final String databaseType) {
        this.id = id;
        this.database_id = databaseId;
        this.host = host;
        this.port = port;
        this.server_name = serverName;
        this.database_type = databaseType;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Parses on every call with UUID.fromString, which throws IllegalArgumentException for text
     * that is not a UUID and NullPointerException when the id is null.
     */
    public UUID getUuidId() {
        return UUID.fromString(this.id);
    }

    public String getDatabaseId() {
        return this.database_id;
    }

    public UUID getUuidDatabaseId() {
        return UUID.fromString(this.database_id);
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getServerName() {
        return this.server_name;
    }

    public String getDatabaseType() {
        return this.database_type;
    }

    @Override
    public String toString() {
        return "MonitorClient [id=" + this.id + ", database_id=" + this.database_id + ", host=" + this.host + ", port="
                + this.port + ", server_name=" + this.server_name + ", database_type=" + this.database_type + "]";
    }
}
