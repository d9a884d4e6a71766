/*
 * Lists the monitored tool kinds, each pairing a numeric id with a lowercase label.
 */
package com.philips.tasy.healthcheck.commons.template;

public enum EnMonitorTool {

    JVM(2, "jvm"), ORACLE_TASY(3, "oracle_tasy"), 
    ORACLE_TASY_VERSAO(4, "oracle_tasy_versao"), 
    LINUX(5, "linux"), 
    SYSCTL(6, "sysctl"), 
    APPLICATION(7, "application"), 
    TASY(8, "tasy");

    private final int id;
    private final String name;

    private EnMonitorTool(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns the lowercase label, such as "oracle_tasy", whereas the built-in name() gives
     * "ORACLE_TASY".
     */
    public String getName() {
        return this.name;
    }
}
