/*
 * Nine system privileges, each holding the privilege text as Oracle spells it, with spaces, and
 * returned by getPrivilege. EnOracleItem carries a matching user_sys_privs key for each.
 * EnUserSystemPrivilegeTasyVersao lists a four-entry subset.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public enum EnUserSystemPrivilege {
    // @formatter:off
    ALTER_SESSION("ALTER SESSION"), 
    CREATE_PROCEDURE("CREATE PROCEDURE"),
    CREATE_SEQUENCE("CREATE SEQUENCE"), 
    CREATE_SESSION("CREATE SESSION"),
    CREATE_TABLE("CREATE TABLE"),
    CREATE_TRIGGER("CREATE TRIGGER"),
    CREATE_TYPE("CREATE TYPE"),
    CREATE_VIEW("CREATE VIEW"), 
    UNLIMITED_TABLESPACE("UNLIMITED TABLESPACE");
    
    // @formatter:on
    private final String privilege;

    private EnUserSystemPrivilege(final String privilege) {
        this.privilege = privilege;
    }

    public String getPrivilege() {
        return privilege;
    }
}
