/*
 * Runs a collector thread for one Oracle database that answers requests for named keys with the
 * matching setting or status as a string. The constructor names the thread after the class and
 * database, takes its wait time from ConfigController, and hands each filter to a private
 * OracleInfoDAO. getValue is the overridden hook; it delegates to getOracleValue and turns any
 * exception into an empty string. getOracleValue first asks checkCache whether to fetch a new
 * OracleInfo snapshot, then reads one field of that snapshot. The fields cacheControl and
 * oracleInfo carry state between calls, so a round of keys is answered from one snapshot.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.collector.HistoricCollectorThread;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class OracleDaemonThread extends HistoricCollectorThread {

    private static final Logger LOG = Logger.getLogger(OracleDaemonThread.class.getName());

    /**
     * Each thread owns its own DAO, so filters added here apply only to this database's fetches.
     */
    private final OracleInfoDAO oracleInfoDAO = new OracleInfoDAO();

    /**
     * Keys asked for since the last fetch. A key showing up a second time means the previous round
     * of keys is over.
     */
    private final List<String> cacheControl;
    private final String database;
    /**
     * Last fetched snapshot; null until the first fetch, which checkCache treats as a reason to
     * fetch.
     */
    private OracleInfo oracleInfo;

    OracleDaemonThread(String database, List<String> filters) {
        // The thread name is the simple class name, an underscore and the database, e.g. database
        // "PROD" gives "OracleDaemonThread_PROD".
        super(new StringBuilder(OracleDaemonThread.class.getSimpleName())
                .append('_').append(database).toString(), ConfigController.getInstance().getOracleWaitTime());

        this.database = database;
        cacheControl = new ArrayList<String>();

        // Filters go to the DAO before any fetch can happen; an empty list adds none.
        for (String filter : filters) {
            oracleInfoDAO.addFilterItem(filter);
        }
    }

    /**
     * Never throws: a key that fails to read and a key that matches nothing both end up as an
     * empty string, so callers cannot tell them apart.
     */
    @Override
    protected String getValue(String key) {
        String value;

        try {
            LOG.finest(new StringBuilder("get value from key: ").append(key).toString());
            value = getOracleValue(key);

        } catch (Exception e) {
            LOG.warning(new StringBuilder("Can not read the key: ").append(key).toString());
            LOG.log(Level.FINEST, e.getMessage(), e);
            value = "";
        }

        LOG.finest(new StringBuilder("add key ").append(key).append(" value ").append(value).toString());
        return value;
    }

    /**
     * Decides whether the next lookup needs a fresh snapshot. Trace: keys A, B, C leave the list
     * as [A, B, C] with no fetch after the first; asking for A again finds it, clears the list,
     * returns true and leaves [A]. So one snapshot serves each full round, and a repeated key
     * starts the next. contains compares case-sensitively, so "a" and "A" count as different keys
     * here even though the lookup below ignores case.
     */
    private boolean checkCache(String key) {
        boolean starNew = false;

        if (cacheControl.contains(key)) {
            cacheControl.clear();
            starNew = true;
        }

        // Added after any clearing, so the key that started a new round is the first member of
        // that round.
        cacheControl.add(key);

        // With no snapshot yet, a fetch is needed whatever the list holds.
        if (oracleInfo == null) {
            starNew = true;
        }

        return starNew;
    }

    /**
     * The fetch happens before the key is matched, so even a key that matches nothing can trigger
     * a database read.
     */
    private String getOracleValue(String key) {
        if (checkCache(key)) {
            // The snapshot is replaced wholesale. Should the DAO yield null, reading a field below
            // throws, getValue returns an empty string, and the null forces another fetch on the
            // next call.
            oracleInfo = oracleInfoDAO.getOracleInfo(database);
        }

        // Each EnOracleItem's item string is compared ignoring case, in this order, and the first
        // match returns. A new item needs its own branch here, or its key falls through to the
        // empty string.
        if (EnOracleItem.CURSOR_SHARING.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getCursorSharing();
        } else if (EnOracleItem.DB_BLOCK_SIZE.getItem().equalsIgnoreCase(key)) {
            // Numeric and boolean fields are turned into text with String.valueOf. String fields
            // are returned as the snapshot holds them.
            return String.valueOf(oracleInfo.getDbBlockSize());
        } else if (EnOracleItem.ERROR.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getError();
        } else if (EnOracleItem.JAVA_POOL_SIZE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getJavaPoolSize());
        } else if (EnOracleItem.JOB_QUEUE_PROCESSES.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getJobQueueProcesses());
        } else if (EnOracleItem.LOCK_APPLICATIONS.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getLockApp();
        } else if (EnOracleItem.LOCK_LIBRARY_CACHE.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getLockLibraryCache();
        } else if (EnOracleItem.LOCK_LONG_RUNNING_OBJECT.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getLockLongRunningObj();
        } else if (EnOracleItem.LOCK_OBJECT.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getLockObj();
        } else if (EnOracleItem.NLS_CHARACTERSET.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getNlsCharacterset();
        } else if (EnOracleItem.NLS_NCHAR_CHARACTERSET.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getNlsNcharCharacterset();
        } else if (EnOracleItem.NLS_SESSION_DATE_LANGUAGE.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getNlsSessionDateLanguage();
        } else if (EnOracleItem.NLS_SESSION_LANGUAGE.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getNlsSessionLanguage();
        } else if (EnOracleItem.OPEN_CURSORS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getOpenCursors());
        } else if (EnOracleItem.OPTIMIZER_INDEX_CACHING.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getOptimizerIndexCaching());
        } else if (EnOracleItem.OPTIMIZER_INDEX_COST_ADJ.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getOptimizerIndexCostAdj());
        } else if (EnOracleItem.OPTIMIZER_MODE.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getOptimizerMode();
        } else if (EnOracleItem.OS.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getOs();
        } else if (EnOracleItem.PROCESSES.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getProcesses());
        } else if (EnOracleItem.SESSIONS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getSessions());
        } else if (EnOracleItem.RECYCLEBIN.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getRecyclebin();
        } else if (EnOracleItem.FILE_SYSTEM_IO.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getFileSystemIO();
        } else if (EnOracleItem.USE_LARGE_PAGES.getItem().equalsIgnoreCase(key)) {
            return oracleInfo.getUseLargePages();
        } else if (EnOracleItem.SEC_CASE_SENSITIVE_LOGON.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.isSecCaseSensitiveLogon());
        } else if (EnOracleItem.SHARED_POOL_SIZE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getSharedPoolSize());
        } else if (EnOracleItem.STATUS.getItem().equalsIgnoreCase(key)) {
            // The overall status comes from isOkay on the snapshot, not from any separate check.
            return String.valueOf(oracleInfo.isOkay());
        } else if (EnOracleItem.TASY_VERSAO.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.isVersao());
        } else if (EnOracleItem.USER_SYS_PRIVS_ALTER_SESSION.getItem().equalsIgnoreCase(key)) {
            // Each system privilege is read from the snapshot by its EnUserSystemPrivilege
            // constant and returned as text.
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.ALTER_SESSION));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_PROCEDURE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_PROCEDURE));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_SEQUENCE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_SEQUENCE));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_SESSION.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_SESSION));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_TABLE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_TABLE));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_TRIGGER.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_TRIGGER));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_TYPE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_TYPE));
        } else if (EnOracleItem.USER_SYS_PRIVS_CREATE_VIEW.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.CREATE_VIEW));
        } else if (EnOracleItem.USER_SYS_PRIVS_UNLIMITED_TABLESPACE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserSystemPriv(EnUserSystemPrivilege.UNLIMITED_TABLESPACE));
        } else if (EnOracleItem.USER_TAB_PRIVS_DBA_IND_COLUMNS.getItem().equalsIgnoreCase(key)) {
            // Table privileges work the same way, keyed by EnUserTablePrivilege constants.
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.DBA_IND_COLUMNS));
        } else if (EnOracleItem.USER_TAB_PRIVS_DBA_INDEXES.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.DBA_INDEXES));
        } else if (EnOracleItem.USER_TAB_PRIVS_DBA_OBJECTS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.DBA_OBJECTS));
        } else if (EnOracleItem.USER_TAB_PRIVS_DBA_TAB_COLUMNS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.DBA_TAB_COLUMNS));
        } else if (EnOracleItem.USER_TAB_PRIVS_DBMS_ALERT.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.DBMS_ALERT));
        } else if (EnOracleItem.USER_TAB_PRIVS_GV_SACCESS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.GV_$ACCESS));
        } else if (EnOracleItem.USER_TAB_PRIVS_GV_SLOCK.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.GV_$LOCK));
        } else if (EnOracleItem.USER_TAB_PRIVS_GV_SLOCKED_OBJECT.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.GV_$LOCKED_OBJECT));
        } else if (EnOracleItem.USER_TAB_PRIVS_GV_SSESSION.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.GV_$SESSION));
        } else if (EnOracleItem.USER_TAB_PRIVS_UTL_RECOMP.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.UTL_RECOMP));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SACCESS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$ACCESS));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SLOCK.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$LOCK));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SMYSTAT.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$MYSTAT));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SPROCESS.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$PROCESS));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SSESSION.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$SESSION));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SSESSTAT.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$SESSTAT));
        } else if (EnOracleItem.USER_TAB_PRIVS_V_SSTATNAME.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getUserTablePriv(EnUserTablePrivilege.V_$STATNAME));
        } else if (EnOracleItem.VERSION.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getVersion());
        } else if (EnOracleItem.TASY_VERSION.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getTasyVersion());
        } else if (EnOracleItem.SESSIONS_ACTIVE.getItem().equalsIgnoreCase(key)) {
            // The session counts (active, inactive, sniped) come from the same snapshot, so within
            // one round they describe the same moment.
            return String.valueOf(oracleInfo.getSessionsActive());
        } else if (EnOracleItem.SESSIONS_INACTIVE.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getSessionsInactive());
        } else if (EnOracleItem.SESSIONS_SNIPED.getItem().equalsIgnoreCase(key)) {
            return String.valueOf(oracleInfo.getSessionsSniped());
        }

        // An unknown key gets the same empty string as a failed read, yet it was still added to
        // cacheControl, so repeating it also starts a new round.
        return "";
    }

}
