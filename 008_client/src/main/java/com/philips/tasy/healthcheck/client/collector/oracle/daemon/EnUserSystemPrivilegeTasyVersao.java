/*
 * The four system privileges listed for Tasy_Versao, a subset of EnUserSystemPrivilege with
 * identical privilege text, read through getPrivilege.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public enum EnUserSystemPrivilegeTasyVersao {

    CREATE_PROCEDURE("CREATE PROCEDURE"),
    CREATE_TABLE("CREATE TABLE"),
    CREATE_VIEW("CREATE VIEW"),
    UNLIMITED_TABLESPACE("UNLIMITED TABLESPACE");
    
    private final String privilege;
    
    private EnUserSystemPrivilegeTasyVersao(String privilege) {
        this.privilege = privilege;
    }

    public String getPrivilege() {
        return privilege;
    }
}
