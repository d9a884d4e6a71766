/*
 * Maps instance parameter keys from EnOracleItem to a value type: INTEGER, LONG or STRING.
 * geEnParameterType returns the group holding a key and throws InvalidParameterException for
 * unknown keys. geAll joins every key into a quoted, comma-separated list.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

enum EnParameterType {

    // @formatter:off
    // INTEGER
    INTEGER(
            EnOracleItem.DB_BLOCK_SIZE.getItem(), 
            EnOracleItem.JOB_QUEUE_PROCESSES.getItem(),
            EnOracleItem.OPEN_CURSORS.getItem(), 
            EnOracleItem.OPTIMIZER_INDEX_CACHING.getItem(),
            EnOracleItem.OPTIMIZER_INDEX_COST_ADJ.getItem(),
            EnOracleItem.PROCESSES.getItem(), 
            EnOracleItem.SESSIONS.getItem()
            ),
    // LONG
    LONG(
            EnOracleItem.JAVA_POOL_SIZE.getItem(), 
            EnOracleItem.SHARED_POOL_SIZE.getItem()
            ),
    // STRING
    STRING(
           EnOracleItem.SEC_CASE_SENSITIVE_LOGON.getItem(), 
           EnOracleItem.CURSOR_SHARING.getItem(), 
           EnOracleItem.OPTIMIZER_MODE.getItem(), 
           EnOracleItem.RECYCLEBIN.getItem(),  
           EnOracleItem.FILE_SYSTEM_IO.getItem(), 
           EnOracleItem.USE_LARGE_PAGES.getItem()
           );
    // @formatter:on

    private List<String> params;

    EnParameterType(String... params) {
        this.params = Arrays.asList(params);
    }

    static EnParameterType geEnParameterType(final String param) {
        for (EnParameterType enParameterType : EnParameterType.values()) {
            // Keys here are lower case, unlike in EnDatabaseParameterType, and contains is
            // case-sensitive. Callers must therefore pass 'open_cursors', not 'OPEN_CURSORS'.
            if (enParameterType.params.contains(param)) {
                return enParameterType;
            }
        }
        throw new InvalidParameterException(new StringBuilder("Parameter type not found: ").append(param).toString());
    }

    static String geAll() {
        StringBuilder builder = new StringBuilder();
        // Iteration follows declaration order: INTEGER, then LONG, then STRING. After the last
        // comma is removed, the result runs from 'db_block_size' to 'use_large_pages'.
        for (EnParameterType enParameterType : EnParameterType.values()) {
            for (String param : enParameterType.params) {
                builder.append("'");
                builder.append(param);
                builder.append("',");
            }
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

}
