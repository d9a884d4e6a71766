/*
 * Keys naming each item the Oracle checks can report: status and errors, instance parameters, NLS
 * settings, required privileges, session counts and lock kinds. Each constant holds a lower-case
 * key that getItem returns. EnParameterType and EnDatabaseParameterType group these keys to decide
 * a parameter's value type.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

public enum EnOracleItem {
    // @formatter:off
    STATUS("status"),
    ERROR("error"),
    TASY_VERSAO("tasy_versao"),
    VERSION("version"), OS("os"), TASY_VERSION("tasy_version"), CONNECT("connect"), 
    /**
     * Session count keys, paralleling the three EnDatabaseSessionsType statuses.
     */
    SESSIONS_ACTIVE("sessions_active"),
    SESSIONS_INACTIVE("sessions_inactive"),
    SESSIONS_SNIPED("sessions_sniped"),
    /**
     * Instance parameter keys, each of which is assigned a value type in EnParameterType.
     */
    CURSOR_SHARING("cursor_sharing"),
    DB_BLOCK_SIZE("db_block_size"),
    JAVA_POOL_SIZE("java_pool_size"),
    JOB_QUEUE_PROCESSES("job_queue_processes"),
    OPEN_CURSORS("open_cursors"),
    OPTIMIZER_INDEX_CACHING("optimizer_index_caching"),
    OPTIMIZER_INDEX_COST_ADJ("optimizer_index_cost_adj"),
    OPTIMIZER_MODE("optimizer_mode"),
    PROCESSES("processes"),
    SESSIONS("sessions"),
    RECYCLEBIN("recyclebin"),
    /**
     * The key text filesystemio_options differs from the constant name, so lookups must use
     * getItem rather than name().
     */
    FILE_SYSTEM_IO("filesystemio_options"),
    USE_LARGE_PAGES("use_large_pages"),
    SEC_CASE_SENSITIVE_LOGON("sec_case_sensitive_logon"),
    SHARED_POOL_SIZE("shared_pool_size"),
    /**
     * Database-level NLS keys, which EnDatabaseParameterType matches after upper-casing.
     */
    NLS_CHARACTERSET("nls_characterset"),
    NLS_NCHAR_CHARACTERSET("nls_nchar_characterset"),
    NLS_DATE_LANGUAGE("nls_date_language"),
    NLS_LANGUAGE("nls_language"),
    /**
     * Session-level NLS keys, kept apart from the database-level ones above.
     */
    NLS_SESSION_DATE_LANGUAGE("nls_session_date_language"),
    NLS_SESSION_LANGUAGE("nls_session_language"),
    /**
     * Table privilege keys take the form view/object in lower case, with $ spelled as s. For
     * example, GV_$SESSION from EnUserTablePrivilege appears as user_tab_privs/gv_ssession.
     */
    USER_TAB_PRIVS_DBA_IND_COLUMNS("user_tab_privs/dba_ind_columns"),
    USER_TAB_PRIVS_DBA_INDEXES("user_tab_privs/dba_indexes"),
    USER_TAB_PRIVS_DBA_OBJECTS("user_tab_privs/dba_objects"),
    USER_TAB_PRIVS_DBA_TAB_COLUMNS("user_tab_privs/dba_tab_columns"),
    USER_TAB_PRIVS_DBMS_ALERT("user_tab_privs/dbms_alert"),
    USER_TAB_PRIVS_GV_SACCESS("user_tab_privs/gv_saccess"),
    USER_TAB_PRIVS_GV_SLOCK("user_tab_privs/gv_slock"),
    USER_TAB_PRIVS_GV_SLOCKED_OBJECT("user_tab_privs/gv_slocked_object"),
    USER_TAB_PRIVS_GV_SSESSION("user_tab_privs/gv_ssession"),
    USER_TAB_PRIVS_UTL_RECOMP("user_tab_privs/utl_recomp"),
    USER_TAB_PRIVS_V_SACCESS("user_tab_privs/v_saccess"),
    USER_TAB_PRIVS_V_SLOCK("user_tab_privs/v_slock"),
    USER_TAB_PRIVS_V_SMYSTAT("user_tab_privs/v_smystat"),
    USER_TAB_PRIVS_V_SPROCESS("user_tab_privs/v_sprocess"),
    USER_TAB_PRIVS_V_SSESSION("user_tab_privs/v_ssession"),
    USER_TAB_PRIVS_V_SSESSTAT("user_tab_privs/v_ssesstat"),
    USER_TAB_PRIVS_V_SSTATNAME("user_tab_privs/v_sstatname"),
    /**
     * System privilege keys use underscores where EnUserSystemPrivilege uses spaces, e.g.
     * user_sys_privs/alter_session for ALTER SESSION.
     */
    USER_SYS_PRIVS_ALTER_SESSION("user_sys_privs/alter_session"),
    USER_SYS_PRIVS_CREATE_PROCEDURE("user_sys_privs/create_procedure"),
    USER_SYS_PRIVS_CREATE_SEQUENCE("user_sys_privs/create_sequence"),
    USER_SYS_PRIVS_CREATE_SESSION("user_sys_privs/create_session"),
    USER_SYS_PRIVS_CREATE_TABLE("user_sys_privs/create_table"),
    USER_SYS_PRIVS_CREATE_TRIGGER("user_sys_privs/create_trigger"),
    USER_SYS_PRIVS_CREATE_TYPE("user_sys_privs/create_type"),
    USER_SYS_PRIVS_CREATE_VIEW("user_sys_privs/create_view"),
    USER_SYS_PRIVS_UNLIMITED_TABLESPACE("user_sys_privs/unlimited_tablespace"),
    LOCK_LIBRARY_CACHE("lock_library_cache"),
    LOCK_APPLICATIONS("lock_applications"),
    LOCK_OBJECT("lock_object"),
    LOCK_LONG_RUNNING_OBJECT("lock_long_running_object");
    // @formatter:on

    private String item;

    private EnOracleItem(String item) {
        this.item = item;
    }

    public String getItem() {
        return item;
    }
}
