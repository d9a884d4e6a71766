/*
 * Reads four lock reports from Oracle as text tables: library cache pin holders, application
 * locks, object locks and long-running processes. loadDefaultValues runs from the base
 * constructor; it blanks the four results and registers the four lock items that filters can
 * match. loadValues then runs the queries in a fixed order and stores each table string. Each
 * query method writes a header plus one row per record and returns an empty string when there are
 * no rows. Two known Oracle errors become explanatory text instead of failures, while any other
 * error propagates and stops the remaining queries.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.DatabaseUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;

final class OracleInfoLockDAO extends OracleInfoGeneral
{
    /**
     * Hold the last formatted tables, empty when nothing was found or nothing has been loaded.
     * They are set during the base constructor, so giving them field initializers would overwrite
     * those values afterwards.
     */
    private String lockLibraryCache, lockApp, lockObj, lockLongRunningObj;
    /**
     * Lists sessions holding a non-zero pin on library cache handles that other sessions are
     * currently waiting on with a 'library cache pin' event; it reads x$ tables, which the
     * ORA-00942 branch of getErrorMessage accounts for.
     */
    private final static String SELECT_LOCK_LIBRARY_CACHE = new StringBuilder()
            .append("select t1.sid, t2.user_name, t2.kglnaobj from v$session_wait t1, x$kgllk t2 ")
            .append("where t1.sid = t2.kgllksnm and t1.sid in (select sid from x$kglpn, v$session ")
            .append("where kglpnhdl in (select p1raw from v$session_wait where wait_time = 0 and event like 'library cache pin%') ")
            .append("and kglpnmod <> 0 and v$session.saddr = x$kglpn.kglpnuse)").toString();
    /**
     * Application locks from processo_lock_v joined to v$session, skipping object names containing
     * W. Only sessions logged on at least 5 minutes are included, since 5/(24*60) of a day is 5
     * minutes. The logon time is formatted and aliased LOGON so it can be read by that label.
     */
    private final static String SELECT_LOCK_APP = new StringBuilder()
            .append("select t2.status, to_char(t2.logon_time, 'DD/MM/YYYY HH24:MI:SS')\"LOGON\", t1.bd, t1.sid, ")
            .append("t1.serial#, t1.programa, t1.machine, t1.modulo, t1.nm_objeto ")
            .append("from processo_lock_v t1, v$session t2 ")
            .append("where nm_objeto not like '%W%' and t1.sid = t2.sid and t2.logon_time <= sysdate - 5/(24*60)").toString();
    /**
     * Same filters as the application query, but over objeto_lock_v, and it reports the OS user
     * name instead of machine and module.
     */
    private final static String SELECT_LOCK_OBJ = new StringBuilder()
            .append("select t1.status, to_char(t2.logon_time, 'DD/MM/YYYY HH24:MI:SS')\"LOGON\", t1.bd, ")
            .append("t1.sid, t1.serial#, t1.programa, t1.os_user_name, t1.nm_objeto ")
            .append("from objeto_lock_v t1, v$session t2 ")
            .append("where nm_objeto not like '%W%' and t1.sid = t2.sid and t2.logon_time <= sysdate - 5/(24*60)").toString();
    /**
     * Long-running processes with no object-name filter; the aliases OBJECT and RUNNING must match
     * the constants used to read them.
     */
    private final static String SELECT_LOCK_LONG_RUNNING = new StringBuilder()
            .append("select t2.status, to_char(t2.logon_time,'DD/MM/YYYY HH24:MI:SS')\"LOGON\", t1.inst_id, ")
            .append("t1.sid, t1.serial#, t1.nm_procedure\"OBJECT\", t1.ds_operacao\"RUNNING\" ")
            .append("from processo_longo_v t1, v$session t2 ")
            .append("where t1.sid = t2.sid and t2.logon_time <= sysdate - 5/(24*60)").toString();
    /**
     * These labels are passed to getString, so each must match a select-list column or alias
     * exactly, such as "SERIAL#".
     */
    private final static String USER_NAME = "USER_NAME", KGLNAOBJ = "KGLNAOBJ";
    private final static String SID = "SID", STATUS = "STATUS", LOGON = "LOGON", 
            BD = "BD", SERIAL = "SERIAL#", PROGRAMA = "PROGRAMA";
    private final static String MACHINE = "MACHINE", MODULO = "MODULO", NM_OBJETO = "NM_OBJETO";
    private final static String OS_USER_NAME = "OS_USER_NAME";
    private final static String INST_ID = "INST_ID", OBJECT = "OBJECT", RUNNING = "RUNNING";
    /**
     * Left-justified padding: "%-10s" turns "ACTIVE" into "ACTIVE" plus four spaces. Longer values
     * are not cut, so they push later columns right, and null values print as "null".
     */
    private final static String SPACING_10 = "%-10s";
    private final static String SPACING_25 = "%-25s";
    
    /**
     * Runs inside the base constructor before any subclass field initializer, and registers the
     * items that isExecute compares with the filters.
     */
    @Override
    /**
     * Starts with empty values and registers the lock items.
     */
    void loadDefaultValues() {
        lockLibraryCache = "";
        lockApp = "";
        lockObj = "";
        lockLongRunningObj = "";
        addItems(EnOracleItem.LOCK_APPLICATIONS);
        addItems(EnOracleItem.LOCK_LIBRARY_CACHE);
        addItems(EnOracleItem.LOCK_LONG_RUNNING_OBJECT);
        addItems(EnOracleItem.LOCK_OBJECT);
    }

    /**
     * The queries run in this order; an unrecognized error from one stops the later ones and keeps
     * the fields already assigned in this call.
     */
    @Override
    void loadValues(String dataSourceName) throws Exception {
        lockLibraryCache = getLockLibraryCache(dataSourceName);
        lockApp = getLockApp(dataSourceName);
        lockObj = getLockObj(dataSourceName);
        lockLongRunningObj = getLockLongRunningObj(dataSourceName);
    }

    String getLockLibraryCache() {
        return lockLibraryCache;
    }

    String getLockApp() {
        return lockApp;
    }

    String getLockObj() {
        return lockObj;
    }

    String getLockLongRunningObj() {
        return lockLongRunningObj;
    }
    
    /**
     * Uses tab-separated columns, unlike the other three methods, which pad to fixed widths.
     */
    private String getLockLibraryCache(String dataSourceName) throws Exception {
        DatabaseUtil dbUtil = DatabaseUtil.getInstance();
        // The statement is prepared outside the try, so a failure here propagates directly and the
        // finally block does not run.
        PreparedStatement ps = dbUtil.getPrepareStatement(dataSourceName, SELECT_LOCK_LIBRARY_CACHE);
        // Executar a query
        try {
            ResultSet rs = ps.executeQuery();
            StringBuilder str = new StringBuilder();
            str.append(SID).append("\t\t").append(USER_NAME).append("\t\t").append(KGLNAOBJ).append("\t\t").append("\n");
            boolean containsData = false;
            while( rs.next() ) {
                containsData = true;
                str.append( rs.getString( SID ) );
                str.append("\t\t");
                str.append( rs.getString( USER_NAME ) );
                str.append("\t\t");
                str.append( rs.getString( KGLNAOBJ ) );
                str.append("\t\t");
                str.append("\n");

            }
            // With no rows the header is dropped as well, so an empty string means no library
            // cache pin holders were found.
            if (!containsData) {
                str = new StringBuilder();
            }
            return str.toString();
        } catch (Exception excp) {
            // Recognized errors are returned as text and then stored as this report's result, in
            // place of a table.
            return getErrorMessage(SELECT_LOCK_LIBRARY_CACHE, excp);
        } finally {
            // Runs after the statement was created, including when getErrorMessage rethrows.
            dbUtil.close(ps);
        }
    }
    
    /**
     * The header uses the same widths as the rows: 10 for status, BD, SID and serial, 25 for
     * logon, program, machine and module, and the last column is unpadded.
     */
    private String getLockApp(String dataSourceName) throws Exception {
        DatabaseUtil dbUtil = DatabaseUtil.getInstance();
        PreparedStatement ps = dbUtil.getPrepareStatement(dataSourceName, SELECT_LOCK_APP);
        // Executar a query
        try {
            ResultSet rs = ps.executeQuery();
            StringBuilder str = new StringBuilder();
            str.append(String.format(SPACING_10, STATUS)).append(String.format(SPACING_25, LOGON)).append(String.format(SPACING_10, BD));
            str.append(String.format(SPACING_10, SID)).append(String.format(SPACING_10, SERIAL)).append(String.format(SPACING_25, PROGRAMA));
            str.append(String.format(SPACING_25, MACHINE)).append(String.format(SPACING_25, MODULO)).append(NM_OBJETO).append("\n");
            boolean containsData = false;
            while( rs.next() ) {
                containsData = true;
                str.append( String.format(SPACING_10, rs.getString( STATUS )) );
                str.append( String.format(SPACING_25, rs.getString( LOGON )) );
                str.append( String.format(SPACING_10, rs.getString( BD )) );
                str.append( String.format(SPACING_10, rs.getString( SID )) );
                str.append( String.format(SPACING_10, rs.getString( SERIAL )) );
                str.append( String.format(SPACING_25, rs.getString( PROGRAMA )) );
                str.append( String.format(SPACING_25, rs.getString( MACHINE )) );
                str.append( String.format(SPACING_25, rs.getString( MODULO )) );
                str.append( rs.getString( NM_OBJETO ) );
                str.append("\n");
            }
            if (!containsData) {
                str = new StringBuilder();
            }
            return str.toString();
        } catch (Exception excp) {
            return getErrorMessage(SELECT_LOCK_APP, excp);
        } finally {
            dbUtil.close(ps);
        }
    }

    /**
     * Same layout as getLockApp, except that a single OS user column replaces machine and module.
     */
    private String getLockObj(String dataSourceName) throws Exception {
        DatabaseUtil dbUtil = DatabaseUtil.getInstance();
        PreparedStatement ps = dbUtil.getPrepareStatement(dataSourceName, SELECT_LOCK_OBJ);
        // Executar a query
        try {
            ResultSet rs = ps.executeQuery();
            StringBuilder str = new StringBuilder();
            str.append(String.format(SPACING_10, STATUS)).append(String.format(SPACING_25, LOGON)).append(String.format(SPACING_10, BD));
            str.append(String.format(SPACING_10, SID)).append(String.format(SPACING_10, SERIAL)).append(String.format(SPACING_25, PROGRAMA));
            str.append(String.format(SPACING_25, OS_USER_NAME)).append(NM_OBJETO).append("\n");
            boolean containsData = false;
            while( rs.next() ) {
                containsData = true;
                str.append( String.format(SPACING_10, rs.getString( STATUS )) );
                str.append( String.format(SPACING_25, rs.getString( LOGON )) );
                str.append( String.format(SPACING_10, rs.getString( BD )) );
                str.append( String.format(SPACING_10, rs.getString( SID )) );
                str.append( String.format(SPACING_10, rs.getString( SERIAL )) );
                str.append( String.format(SPACING_25, rs.getString( PROGRAMA )) );
                str.append( String.format(SPACING_25, rs.getString( OS_USER_NAME )) );
                str.append( rs.getString( NM_OBJETO ) );
                str.append("\n");
            }
            if (!containsData) {
                str = new StringBuilder();
            }
            return str.toString();
        } catch (Exception excp) {
            return getErrorMessage(SELECT_LOCK_OBJ, excp);
        } finally {
            dbUtil.close(ps);
        }
    }
    
    /**
     * Reports the instance id and aliased OBJECT and RUNNING columns, with RUNNING last and
     * unpadded.
     */
    private String getLockLongRunningObj(String dataSourceName) throws Exception {
        DatabaseUtil dbUtil = DatabaseUtil.getInstance();
        PreparedStatement ps = dbUtil.getPrepareStatement(dataSourceName, SELECT_LOCK_LONG_RUNNING);
        // Executar a query
        try {
            ResultSet rs = ps.executeQuery();
            StringBuilder str = new StringBuilder();
            str.append(String.format(SPACING_10, STATUS)).append(String.format(SPACING_25, LOGON)).append(String.format(SPACING_10, INST_ID));
            str.append(String.format(SPACING_10, SID)).append(String.format(SPACING_10, SERIAL)).append(String.format(SPACING_25, OBJECT));
            str.append(RUNNING).append("\n");
            boolean containsData = false;
            while( rs.next() ) {
                containsData = true;
                str.append( String.format(SPACING_10, rs.getString( STATUS )) );
                str.append( String.format(SPACING_25, rs.getString( LOGON )) );
                str.append( String.format(SPACING_10, rs.getString( INST_ID )) );
                str.append( String.format(SPACING_10, rs.getString( SID )) );
                str.append( String.format(SPACING_10, rs.getString( SERIAL )) );
                str.append( String.format(SPACING_25, rs.getString( OBJECT )) );
                str.append( rs.getString( RUNNING ) );
                str.append("\n");
            }
            if (!containsData) {
                str = new StringBuilder();
            }
            return str.toString();
        } catch (Exception excp) {
            return getErrorMessage(SELECT_LOCK_LONG_RUNNING, excp);
            
        } finally {
            dbUtil.close(ps);
        }
    }
    
    /**
     * A SQLSyntaxErrorException containing ORA-00942 yields the access message, and any
     * SQLException containing ORA-01013 yields the timeout message. Since SQLSyntaxErrorException
     * is a SQLException, it also reaches the second check.
     */
    private String getErrorMessage(String sqlCommand, Exception ex) throws Exception {
        if (ex instanceof SQLSyntaxErrorException) {
            if (ex.getMessage() != null && ex.getMessage().contains("ORA-00942")) {
                return new StringBuilder().append("To run the fallowing command to see lock library cache, ")
                        .append("the user needs sysdba access: ").append(sqlCommand).toString();
            }
        }
        if (ex instanceof SQLException) {
            if (ex.getMessage() != null && ex.getMessage().contains("ORA-01013")) {
                return new StringBuilder().append("The fallow command cancel by timeout: ").append(sqlCommand).toString();
            }
        }
        // Any other exception is rethrown unchanged and ends loadValues, so OracleInfoDAO fails
        // the lock step.
        throw ex;
    }
}
