/*
 * Object privileges, each a pair of privilege and object name. SELECT is needed on dictionary and
 * dynamic performance views, and EXECUTE on the DBMS_ALERT and UTL_RECOMP packages. getPrivilege
 * and getTableName expose the two parts, and object names keep the V_$ and GV_$ spelling with a
 * dollar sign.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public enum EnUserTablePrivilege {

    // @formatter:off
    DBA_IND_COLUMNS("SELECT", "DBA_IND_COLUMNS"), 
    DBA_INDEXES("SELECT", "DBA_INDEXES"),
    DBA_OBJECTS("SELECT", "DBA_OBJECTS"),
    DBA_TAB_COLUMNS("SELECT", "DBA_TAB_COLUMNS"),
    /**
     * EXECUTE rather than SELECT, because DBMS_ALERT and UTL_RECOMP are PL/SQL packages.
     */
    DBMS_ALERT("EXECUTE", "DBMS_ALERT"),
    GV_$ACCESS("SELECT", "GV_$ACCESS"),
    GV_$LOCK("SELECT", "GV_$LOCK"),
    GV_$LOCKED_OBJECT("SELECT", "GV_$LOCKED_OBJECT"),
    GV_$SESSION("SELECT", "GV_$SESSION"),
    UTL_RECOMP("EXECUTE", "UTL_RECOMP"),
    V_$ACCESS("SELECT", "V_$ACCESS"), 
    V_$LOCK("SELECT", "V_$LOCK"), 
    V_$MYSTAT("SELECT", "V_$MYSTAT"), 
    V_$PROCESS("SELECT", "V_$PROCESS"), 
    V_$SESSION("SELECT", "V_$SESSION"), 
    V_$SESSTAT("SELECT", "V_$SESSTAT"), 
    V_$STATNAME("SELECT", "V_$STATNAME");
    // @formatter:on

    private final String privilege;
    private final String tableName;

    private EnUserTablePrivilege(final String privilege, final String tableName) {
        this.privilege = privilege;
        this.tableName = tableName;
    }

    public String getPrivilege() {
        return privilege;
    }

    public String getTableName() {
        return tableName;
    }
}
