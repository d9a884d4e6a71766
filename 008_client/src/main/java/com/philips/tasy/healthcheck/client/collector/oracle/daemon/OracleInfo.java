package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.Map;

/**
 * Informacoes do Oracle. Obtidas no banco de dados.
 */
public final class OracleInfo {

    private final boolean versao;
    private final boolean okay;
    private final String error;
    private final long timestamp;
    private final String uuid;
    private final EnDatabaseType type;

    private final OracleInfoVersionsDAO versionsDAO;
    private final OracleInfoUserRolePrivsDAO userRolePrivsDAO;
    private final OracleInfoVSessionDAO vSessionDAO;
    private final OracleInfoVParametersDAO vParametersDAO;
    private final OracleInfoNlsDBParamDAO nlsDBParamDAO;
    private final OracleInfoNlsSessionParamDAO nlsSessionParamDAO;
    private final OracleInfoUserTabPrivDAO userTabPrivDAO;
    private final OracleInfoUserTabPrivTasyVersaoDAO userTabPrivTasyVersaoDAO;
    private final OracleInfoUserSystemPrivDAO userSystemPrivDAO;
    private final OracleInfoUserSystemPrivTasyVersaoDAO userSystemPrivTasyVersaoDAO;
    private final OracleInfoLockDAO lockDAO;

    OracleInfo(final boolean versao, final boolean okay, final String error, final String uuid, final EnDatabaseType type,
            final OracleInfoVersionsDAO versionsDAO, final OracleInfoUserRolePrivsDAO userRolePrivsDAO, final OracleInfoVSessionDAO vSessionDAO,
            final OracleInfoVParametersDAO vParametersDAO, final OracleInfoNlsDBParamDAO nlsDBParamDAO, final OracleInfoNlsSessionParamDAO nlsSessionParamDAO,
            final OracleInfoUserTabPrivDAO userTabPrivDAO, final OracleInfoUserTabPrivTasyVersaoDAO userTabPrivTasyVersaoDAO,
            final OracleInfoUserSystemPrivDAO userSystemPrivDAO, final OracleInfoUserSystemPrivTasyVersaoDAO userSystemPrivTasyVersaoDAO,
            final OracleInfoLockDAO lockDAO) {
        this.versao = versao;
        this.okay = okay;

        // When okay is true, any error passed in is discarded and replaced by an empty string, so
        // getError never reports a stale error for a good result.
        if (okay) {
            this.error = "";
        } else {
            this.error = error;
        }

        // The time comes from ServerInfoFactory rather than System directly, so it follows
        // whatever clock that factory supplies.
        timestamp = ServerInfoFactory.getInstance().currentTimeMillis();
        this.uuid = uuid;
        this.type = type;
        this.versionsDAO = versionsDAO;
        this.userRolePrivsDAO = userRolePrivsDAO;
        this.vSessionDAO = vSessionDAO;
        this.vParametersDAO = vParametersDAO;
        this.nlsDBParamDAO = nlsDBParamDAO;
        this.nlsSessionParamDAO = nlsSessionParamDAO;
        this.userTabPrivDAO = userTabPrivDAO;
        this.userTabPrivTasyVersaoDAO = userTabPrivTasyVersaoDAO;
        this.userSystemPrivDAO = userSystemPrivDAO;
        this.userSystemPrivTasyVersaoDAO = userSystemPrivTasyVersaoDAO;
        this.lockDAO = lockDAO;
    }

    /**
     * Checks if is versao.
     * 
     * @return If true, the info has different version, and not be used
     */
    public boolean isVersao() {
        return versao;
    }

    /**
     * Checks if is okay. After create this class, if was true, the information was obtained
     *
     * @return true, if is okay
     */
    public boolean isOkay() {
        return okay;
    }

    /**
     * Gets the error message.
     *
     * @return the error
     */
    public String getError() {
        return error;
    }

    /**
     * Gets the time stamp.
     *
     * @return the time stamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the uuid.
     *
     * @return the uuid
     */
    public String getUuId() {
        return uuid;
    }

    /**
     * Gets the database type.
     * 
     * @return the EnDatabaseType database type
     */
    public EnDatabaseType getType() {
        return type;
    }

    /**
     * Gets the database server version.
     * 
     * @return the version
     */
    public String getVersion() {
        // Every getter from here on delegates to its DAO on each call, so the values are the
        // DAO's, not copies taken at construction. A null DAO fails only when its getter is
        // called.
        return versionsDAO.getVersion();
    }

    /**
     * Gets the database server os.
     * 
     * @return the os
     */
    public String getOs() {
        return versionsDAO.getOs();
    }

    /**
     * Gets the database tasy version.
     * 
     * @return the tasy version
     */
    public String getTasyVersion() {
        return versionsDAO.getTasyVersion();
    }

    /**
     * Gets the cursor sharing value.
     * 
     * @return the cursor sharing
     */
    public String getCursorSharing() {
        return vParametersDAO.getCursorSharing();
    }

    /**
     * Gets the db block size value.
     * 
     * @return the db block size
     */
    public int getDbBlockSize() {
        return vParametersDAO.getDbBlockSize();
    }

    /**
     * Gets the java_pool_size value.
     * 
     * @return the java pool size
     */
    public long getJavaPoolSize() {
        return vParametersDAO.getJavaPoolSize();
    }

    /**
     * Gets the total number of job queue processes value.
     * 
     * @return the job_queue_processes
     */
    public int getJobQueueProcesses() {
        return vParametersDAO.getJobQueueProcesses();
    }

    /**
     * Gets the maximum allowable number of open cursors per session.
     * 
     * @return the open_cursors
     */
    public int getOpenCursors() {
        return vParametersDAO.getOpenCursors();
    }

    /**
     * Gets the value that represents an abstract percentage likelihood that a given index is assumed to already be in the Oracle cache.
     * 
     * @return the optimizer index caching
     */
    public int getOptimizerIndexCaching() {
        return vParametersDAO.getOptimizerIndexCaching();
    }

    /**
     * Gets the percentage index adjustment.
     * 
     * @return the optimizer index cost adjustment
     */
    public int getOptimizerIndexCostAdj() {
        return vParametersDAO.getOptimizerIndexCostAdj();
    }

    /**
     * Gets the optimizer mode.
     * 
     * @return the optimizer mode
     */
    public String getOptimizerMode() {
        return vParametersDAO.getOptimizerMode();
    }

    /**
     * Gets the maximum number of OS processes that can simultaneously connect to Oracle.
     * 
     * @return the maximum number of OS processes
     */
    public int getProcesses() {
        return vParametersDAO.getProcesses();
    }

    /**
     * Gets the maximum number of sessions allowed for the Oracle instance.
     * 
     * @return the sessions
     */
    public int getSessions() {
        return vParametersDAO.getSessions();
    }

    /**
     * Gets the recyclebin value.
     * 
     * @return the recyclebin value
     */
    public String getRecyclebin() {
        return vParametersDAO.getRecyclebin();
    }

    /**
     * Get the file system I/O value.
     * 
     * @return the FileSystem value
     */
    public String getFileSystemIO() {
        return vParametersDAO.getFileSystemIO();
    }

    /**
     * Get the use_large_pages value.
     * 
     * @return the UseLargePages value
     */
    public String getUseLargePages() {
        return vParametersDAO.getUseLargePages();
    }

    /**
     * Get the sec_case_sensitive_logon value.
     * 
     * @return the secCaseSensitiveLogon value
     */
    public boolean isSecCaseSensitiveLogon() {
        // Returns the primitive value from the DAO. There is no unknown state: the result is
        // simply true or false.
        return vParametersDAO.isSecCaseSensitiveLogon();
    }

    /**
     * Get the shared values.
     * 
     * @return the SharedPoolSize
     */
    public long getSharedPoolSize() {
        return vParametersDAO.getSharedPoolSize();
    }

    /**
     * Gets the total of sessions active.
     * 
     * @return the sessions active
     */
    public int getSessionsActive() {
        return vSessionDAO.getSessionsActive();
    }

    /**
     * Gets the total of sessions inactive.
     * 
     * @return the sessions inactive
     */
    public int getSessionsInactive() {
        return vSessionDAO.getSessionsInactive();
    }

    /**
     * Gets the total of sessions sniped.
     * 
     * @return the sessions sniped
     */
    public int getSessionsSniped() {
        return vSessionDAO.getSessionsSniped();
    }

    /**
     * Gets the database character set.
     * 
     * @return the NLS_CHARSET
     */
    public String getNlsCharacterset() {
        return nlsDBParamDAO.getNlsCharacterset();
    }

    /**
     * Gets the national character set.
     * 
     * @return the NLS_NCHAR_CHARSET
     */
    public String getNlsNcharCharacterset() {
        return nlsDBParamDAO.getNlsNcharCharacterset();
    }

    /**
     * Gets the day and month names and date format.
     * 
     * @return the NLS_DATE_LANGUAGE
     */
    public String getNlsSessionDateLanguage() {
        return nlsSessionParamDAO.getNlsSessionDateLanguage();
    }

    /**
     * Gets language.
     * 
     * @return the NLS_LANGUAGE
     */
    public String getNlsSessionLanguage() {
        return nlsSessionParamDAO.getNlsSessionLanguage();
    }

    /**
     * Checks if the current user includes the CONNECT role.
     * 
     * @return if the current user has connect role
     */
    public boolean isConnect() {
        return userRolePrivsDAO.isConnect();
    }

    /**
     * Get user table privilege value.
     * 
     * @param privilege The EnUserTablePrivilege value
     * @return If true, user has the privilege
     */
    public boolean getUserTablePriv(final EnUserTablePrivilege privilege) {
        // A privilege missing from the map counts as not held. A key present with a null value
        // would throw on unboxing.
        final Map<EnUserTablePrivilege, Boolean> userTablePriv = userTabPrivDAO.getUserTablePriv();
        if (!userTablePriv.containsKey(privilege)) {
            return false;
        }
        return userTablePriv.get(privilege).booleanValue();
    }

    /**
     * Get user system privilege value.
     * 
     * @param privilege The EnUserSystemPrivilege value
     * @return If true, user has the privilege
     */
    public boolean getUserSystemPriv(final EnUserSystemPrivilege privilege) {
        // Same rule as the table privileges: an absent key means false.
        final Map<EnUserSystemPrivilege, Boolean> userSystemPriv = userSystemPrivDAO.getUserSystemPriv();
        if (!userSystemPriv.containsKey(privilege)) {
            return false;
        }
        return userSystemPriv.get(privilege).booleanValue();
    }

    /**
     * Get user table privilege for Tasy version.
     * 
     * @param privilege The EnUserTablePrivilegeTasyVersao value
     * @return If true, user has the privilege
     */
    public boolean getUserTablePrivTasyVersao(final EnUserTablePrivilegeTasyVersao privilege) {
        // Same rule: an absent key means false.
        final Map<EnUserTablePrivilegeTasyVersao, Boolean> userTablePrivVersao = userTabPrivTasyVersaoDAO.getUserTablePrivTasyVersao();
        if (!userTablePrivVersao.containsKey(privilege)) {
            return false;
        }
        return userTablePrivVersao.get(privilege).booleanValue();
    }

    /**
     * Get user system privilege for Tasy version.
     * 
     * @param privilege The EnUserSystemPrivilegeTasyVersao value
     * @return If true, user has the privilege
     */
    public boolean getUserSystemPrivTasyVersao(final EnUserSystemPrivilegeTasyVersao privilege) {
        // Same rule: an absent key means false.
        final Map<EnUserSystemPrivilegeTasyVersao, Boolean> userSystemPrivTasyVersao = userSystemPrivTasyVersaoDAO.getUserSystemPrivTasyVersao();
        if (!userSystemPrivTasyVersao.containsKey(privilege)) {
            return false;
        }
        return userSystemPrivTasyVersao.get(privilege).booleanValue();
    }

    /**
     * Gets the lock on the library cache.
     * 
     * @return the instance number of locking session
     */
    public String getLockLibraryCache() {
        return lockDAO.getLockLibraryCache();
    }

    /**
     * Gets the lock on the Application to lock specific
     * 
     * @return the instance number of locking session
     */
    public String getLockApp() {
        return lockDAO.getLockApp();
    }

    /**
     * Gets the object locked.
     * 
     * @return the mode held on session
     */
    public String getLockObj() {
        return lockDAO.getLockObj();
    }

    /**
     * Gets the longrunning object.
     */
    public String getLockLongRunningObj() {
        return lockDAO.getLockLongRunningObj();
    }

    @Override
    public String toString() {
        // Lists only the status fields. DAO contents are left out, so printing this never triggers
        // DAO calls.
        return "OracleInfo [versao=" + versao + //$NON-NLS-1$
                ", okay=" + okay + //$NON-NLS-1$
                ", error=" + error + //$NON-NLS-1$
                ", uuid=" + uuid + //$NON-NLS-1$
                ", type=" + type + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
