/*
 * The three SELECT privileges listed for Tasy_Versao, all on session and statistics views. Each
 * also appears with the same text in EnUserTablePrivilege.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public enum EnUserTablePrivilegeTasyVersao {

    GV_$SESSION("SELECT", "GV_$SESSION"),
    V_$SESSTAT("SELECT", "V_$SESSTAT"),
    V_$STATNAME("SELECT", "V_$STATNAME");

    private final String privilege;
    private final String tableName;

    private EnUserTablePrivilegeTasyVersao(final String privilege, final String tableName) {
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
