/*
 * Classifies NLS database parameter names by value type. Its single STRING group holds the
 * upper-cased keys of four NLS items from EnOracleItem. geEnParameterType finds the group that
 * owns a name, and geAll renders every name as one quoted, comma-separated list.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;

enum EnDatabaseParameterType {

    // @formatter:off
    // STRING
    STRING(
           EnOracleItem.NLS_CHARACTERSET.getItem().toUpperCase(), 
           EnOracleItem.NLS_DATE_LANGUAGE.getItem().toUpperCase(), 
           EnOracleItem.NLS_LANGUAGE.getItem().toUpperCase(),
           EnOracleItem.NLS_NCHAR_CHARACTERSET.getItem().toUpperCase()
           );
    // @formatter:on

    private List<String> params;

    EnDatabaseParameterType(String... params) {
        this.params = Arrays.asList(params);
    }

    static EnDatabaseParameterType geEnParameterType(final String param) {
        for (EnDatabaseParameterType enParameterType : EnDatabaseParameterType.values()) {
            // Matching is exact and case-sensitive, so a lower-case 'nls_language' is not found
            // and leads to the exception below.
            if (enParameterType.params.contains(param)) {
                return enParameterType;
            }
        }
        throw new InvalidParameterException(new StringBuilder("Parameter type not found: ").append(param).toString());
    }

    static String geAll() {
        StringBuilder builder = new StringBuilder();
        for (EnDatabaseParameterType enParameterType : EnDatabaseParameterType.values()) {
            for (String param : enParameterType.params) {
                builder.append("'");
                builder.append(param);
                builder.append("',");
            }
        }
        // Drops the trailing comma, so the result is
        // 'NLS_CHARACTERSET','NLS_DATE_LANGUAGE','NLS_LANGUAGE','NLS_NCHAR_CHARACTERSET'. This
        // relies on at least one name being declared.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

}
