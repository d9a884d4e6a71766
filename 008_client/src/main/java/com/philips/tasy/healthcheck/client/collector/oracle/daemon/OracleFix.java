/*
 * Applies corrective changes to an Oracle database for one user. Callers switch on individual
 * parameter flags and queue table or system privileges, then call execute. Execute runs the
 * parameter fixes, the NLS items and the two privilege passes, in that order. Before acting, each
 * database step checks whether the user can read the catalog view it needs and, if not, issues a
 * select grant through a sysdba connection. Changes the code can apply are sent as alter system or
 * grant statements; the others become instruction text gathered in internalMessage, which
 * getMessage returns after execute.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.collector.tomcat.EnTomcatItem;
import com.philips.tasy.healthcheck.client.database.DatabaseUtil;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class OracleFix {

    /**
     * Privilege keyword used to grant read access on the catalog views that are checked before
     * each group of fixes.
     */
    private static final String SELECT = "select";

    private final OracleUser oracleUser;
    private final OracleValidate oracleValidate;
    private final String jndi;
    private final String sysdbaUser;
    private final char[] sysdbaPass;
    private final DatabaseUtil databaseUtil;

    /**
     * Privileges queued by the add methods are kept with duplicates, so a privilege added twice is
     * granted twice.
     */
    private final List<EnUserTablePrivilege> tablePrivileges;
    private final List<EnUserSystemPrivilege> systemPrivileges;

    /**
     * Each flag is only ever set to true, by its setter, and never cleared, so every fix requested
     * on an instance is applied again on each later call to execute.
     */
    private boolean isCursorSharing;
    private boolean isDbBlockSize;
    private boolean isJavaPoolSize;
    private boolean isJobQueueProcesses;
    private boolean isNlsCharacterset;
    private boolean isNlsNcharCharacterset;
    private boolean isNlsSessionDateLanguage;
    private boolean isNlsSessionLanguage;
    private boolean isOpenCursors;
    private boolean isOptimizerIndexCaching;
    private boolean isOptimizerIndexCostAdj;
    private boolean isOptimizerMode;
    private boolean isProcesses;
    private boolean isSessions;
    private boolean isRecyclebin;
    private boolean isFileSystemIO;
    private boolean isUseLargePages;
    private boolean isSecCaseSensitiveLogon;

    /**
     * Column read from each check query; a value above zero means the select grant is skipped.
     */
    private static final String VALUE = "value";

    private static final Logger LOG = Logger.getLogger(OracleFix.class.getName());

    /**
     * Collects the instruction text for fixes that must be done by hand; execute replaces it at
     * the start of each run and again on failure.
     */
    private StringBuilder internalMessage;

    OracleFix(final OracleUser oracleUser, final OracleValidate oracleValidate, final String sysdbaUser, final char[] sysdbaPass) {
        this.oracleUser = oracleUser;
        this.oracleValidate = oracleValidate;
        // Only the first JNDI name of the user is used for every query and command, so the user
        // must have at least one.
        this.jndi = oracleUser.getJndis().get(0);
        this.sysdbaUser = sysdbaUser;
        this.sysdbaPass = sysdbaPass;

        this.databaseUtil = DatabaseUtil.getInstance();
        this.internalMessage = new StringBuilder();

        tablePrivileges = new ArrayList<EnUserTablePrivilege>();
        systemPrivileges = new ArrayList<EnUserSystemPrivilege>();
    }

    /**
     * Each setter only marks a parameter; the value applied is read from oracleValidate when
     * execute runs, not when the flag is set.
     */
    public void setCursorSharing() {
        this.isCursorSharing = true;
    }

    public void setDbBlockSize() {
        this.isDbBlockSize = true;
    }

    public void setJavaPoolSize() {
        this.isJavaPoolSize = true;
    }

    public void setJobQueueProcesses() {
        this.isJobQueueProcesses = true;
    }

    public void setNlsCharacterset() {
        this.isNlsCharacterset = true;
    }

    public void setNlsNcharCharacterset() {
        this.isNlsNcharCharacterset = true;
    }

    public void setNlsSessionDateLanguage() {
        this.isNlsSessionDateLanguage = true;
    }

    public void setNlsSessionLanguage() {
        this.isNlsSessionLanguage = true;
    }

    public void setOpenCursors() {
        this.isOpenCursors = true;
    }

    public void setOptimizerIndexCaching() {
        this.isOptimizerIndexCaching = true;
    }

    public void setOptimizerIndexCostAdj() {
        this.isOptimizerIndexCostAdj = true;
    }

    public void setOptimizerMode() {
        this.isOptimizerMode = true;
    }

    public void setProcesses() {
        this.isProcesses = true;
    }

    public void setSessions() {
        this.isSessions = true;
    }

    public void setRecyclebin() {
        this.isRecyclebin = true;
    }

    public void setFileSystemIO() {
        this.isFileSystemIO = true;
    }

    public void setUseLargePages() {
        this.isUseLargePages = true;
    }

    public void setSecCaseSensitiveLogon() {
        this.isSecCaseSensitiveLogon = true;
    }

    /**
     * Queued privileges are granted on objects in the sys schema to the user during execute.
     */
    public void addUserTablePrivilege(final EnUserTablePrivilege privilege) {
        tablePrivileges.add(privilege);
    }

    public void addUserSystemPrivilege(final EnUserSystemPrivilege privilege) {
        systemPrivileges.add(privilege);
    }

    /**
     * Returns true only if all four steps finish without an exception; the steps run in sequence,
     * so the first exception skips the ones after it.
     */
    public boolean execute() {
        boolean execute = false;

        // Starts a fresh message so that text from an earlier run is not repeated.
        this.internalMessage = new StringBuilder();
        try {
            this.fixVParameter();
            this.fixNlsDatabaseParameters();
            this.fixUserTabPrivs(tablePrivileges);
            this.fixUserSysPrivs(systemPrivileges);
            execute = true;
        } catch (final Exception e) {
            LOG.warning("Can not execute the commands on database.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            // On failure the collected manual instructions are dropped and only the exception
            // message is kept. This code does not undo statements that were already sent.
            internalMessage = new StringBuilder();
            internalMessage.append(e.getMessage());
        }

        return execute;
    }

    /**
     * Holds the instruction lines for manual fixes after a successful run, or the exception
     * message after a failed one.
     */
    public String getMessage() {
        return internalMessage.toString();
    }

    /**
     * Grants select on v$parameter when needed and applies the selected parameter fixes as sysdba.
     *
     * @throws Exception
     */
    private void fixVParameter() throws Exception {
        // The four NLS flags are left out here, so requesting only NLS items never triggers the
        // v$parameter check or its grant.
        final boolean canExecute = isCursorSharing || isDbBlockSize || isJavaPoolSize ||
                isJobQueueProcesses || isOpenCursors || isOptimizerIndexCaching|| isOptimizerIndexCostAdj ||
                isOptimizerMode || isProcesses|| isSessions || isRecyclebin || isFileSystemIO || isUseLargePages || isSecCaseSensitiveLogon;

        if (canExecute) {
            final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, OracleController.SELECT_VPARAMETRE);

            // Starts as true, so a check that returns no row skips the grant. Only a value of zero
            // or less, or a failing query, leads to the grant.
            boolean execute = true;
            try {
                final ResultSet resultSet = prepareStatement.executeQuery();

                if (resultSet.next()) {
                    execute = resultSet.getInt(VALUE) > 0;
                }
            } catch (final Exception e) {
                LOG.warning("No grant to select in v$parameter.");
                LOG.log(Level.FINEST, e.getMessage(), e);
                execute = false;
            } finally {
                databaseUtil.close(prepareStatement);
            }

            if (!execute) {
                // The name is given as v_$parameter because the command builder adds the sys.
                // prefix, producing a grant on sys.v_$parameter.
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass, getGrantTableCommand(SELECT, "v_$parameter")); //$NON-NLS-1$
            }

            // Fixes that take effect at once are sent with scope=both, so they change the running
            // instance and the server parameter file together.
            if (isCursorSharing) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.CURSOR_SHARING, oracleValidate.getCursorSharing(), true));
            }

            if (isDbBlockSize) {
                // Block size is not changed here; only an instruction line is added.
                internalMessage.append(getTexToManualExec(EnOracleItem.DB_BLOCK_SIZE, oracleValidate.getDbBlockSize())).append("\n");
            }

            if (isJavaPoolSize) {
                // Non-digits are stripped and a lowercase m appended, so a target of "512M" is
                // sent as the value 512m.
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.JAVA_POOL_SIZE, oracleValidate.getJavaPoolSize().replaceAll("\\D*", "").concat("m"), true)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (isJobQueueProcesses) {
                // Only the digits of the target are kept, so a value such as "1000 jobs" is sent
                // as 1000.
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.JOB_QUEUE_PROCESSES, oracleValidate.getJobQueueProcesses().replaceAll("\\D*", ""), true)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (isOpenCursors) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.OPEN_CURSORS, oracleValidate.getOpenCursors().replaceAll("\\D*", ""), true)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (isOptimizerIndexCaching) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.OPTIMIZER_INDEX_CACHING, oracleValidate.getOptimizerIndexCaching(), true));
            }

            if (isOptimizerIndexCostAdj) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.OPTIMIZER_INDEX_COST_ADJ, oracleValidate.getOptimizerIndexCostAdj(), true));
            }

            if (isOptimizerMode) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.OPTIMIZER_MODE, oracleValidate.getOptimizerMode(), true));
            }

            // Processes, sessions, recyclebin and file system I/O are written with scope=spfile,
            // so they take effect only after the instance restarts.
            if (isProcesses) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.PROCESSES, oracleValidate.getProcesses().replaceAll("\\D*", ""), false)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (isSessions) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.SESSIONS, oracleValidate.getSessions().replaceAll("\\D*", ""), false)); //$NON-NLS-1$ //$NON-NLS-2$
            }

            if (isRecyclebin) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.RECYCLEBIN, oracleValidate.getRecyclebin(), false));
            }

            if (isFileSystemIO) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.FILE_SYSTEM_IO, oracleValidate.getFileSystemIO(), false));
            }

            // Large pages also need manual setup; the text adds a pointer to a guide for
            // configuring huge pages on Linux.
            if (isUseLargePages) {
                internalMessage
                        .append(getTexToManualExec(EnOracleItem.USE_LARGE_PAGES, oracleValidate.getUseLargePages()))
                        .append(" A how-to for Configuring HugePages on Linux (x86-64), can be found here: https://oracle-base.com/articles/linux/configuring-huge-pages-for-oracle-on-linux-64") //$NON-NLS-1$
                        .append("\n");
            }

            // The target here is the constant false rather than a value from oracleValidate, and
            // it is written to the spfile only.
            if (isSecCaseSensitiveLogon) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass,
                        getAltersysCommand(EnOracleItem.SEC_CASE_SENSITIVE_LOGON, Boolean.FALSE.toString(), false));
            }
        }
    }

    /**
     * Sets the NLS database parameters.
     */
    private void fixNlsDatabaseParameters() {
        // NLS items make no database calls; each selected item only adds an instruction line.
        final boolean canExecute = isNlsCharacterset || isNlsNcharCharacterset ||
                isNlsSessionDateLanguage || isNlsSessionLanguage;

        if (canExecute) {
            if (isNlsCharacterset) {
                internalMessage.append(getTexToManualExec(EnOracleItem.NLS_CHARACTERSET, oracleValidate.getNlsCharacterset())).append("\n");
            }

            if (isNlsNcharCharacterset) {
                internalMessage.append(getTexToManualExec(EnOracleItem.NLS_NCHAR_CHARACTERSET, oracleValidate.getNlsNcharCharacterset())).append(
                        "\n");
            }

            // Builds the phrase naming the two JVM items that the session language instructions
            // point to.
            final String jvmItems = new StringBuilder(EnTomcatItem.USER_REGION.getItem()).append(" and ").append( //$NON-NLS-1$
                    EnTomcatItem.USER_LANGUAGE.getItem()).toString();

            // Date language and session language are referred to the application server fix page,
            // because this method cannot change them in the database.
            if (isNlsSessionDateLanguage) {
                internalMessage.append(getTexuOtherFix(EnOracleItem.NLS_SESSION_DATE_LANGUAGE, jvmItems)).append("\n");
            }

            if (isNlsSessionLanguage) {
                internalMessage.append(getTexuOtherFix(EnOracleItem.NLS_SESSION_LANGUAGE, jvmItems)).append("\n");
            }
        }
    }

    /**
     * Add user table privileges.
     * 
     * @param userTablePrivileges List<EnUserTablePrivilege>
     * @throws Exception
     */
    private void fixUserTabPrivs(final List<EnUserTablePrivilege> userTablePrivileges) throws Exception {
        // An empty queue skips both the check and the grants.
        if (!userTablePrivileges.isEmpty()) {
            final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, OracleController.SELECT_USER_TAB_PRIVS);

            boolean execute = true;
            try {
                final ResultSet resultSet = prepareStatement.executeQuery();

                // As in fixVParameter, a missing row keeps execute true and skips the select
                // grant.
                if (resultSet.next()) {
                    execute = resultSet.getInt(VALUE) > 0;
                }
            } catch (final Exception e) {
                LOG.warning("No grant to select in user_tab_privs.");
                LOG.log(Level.FINEST, e.getMessage(), e);
                execute = false;
            } finally {
                databaseUtil.close(prepareStatement);
            }

            // Grants select on sys.user_tab_privs when the check failed or returned zero or less,
            // before any queued grant runs.
            if (!execute) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass, getGrantTableCommand(SELECT, "user_tab_privs")); //$NON-NLS-1$
            }

            // Each queued privilege becomes grant <privilege> on sys.<table> to the user, sent in
            // the order it was added.
            for (final EnUserTablePrivilege privilege : userTablePrivileges) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass, getGrantTableCommand(privilege.getPrivilege(), privilege.getTableName()));
            }
        }
    }

    /**
     * Add user system privileges.
     * 
     * @param userSystemPrivileges List<EnUserSystemPrivilege>
     * @throws Exception
     */
    private void fixUserSysPrivs(final List<EnUserSystemPrivilege> userSystemPrivileges) throws Exception {
        // Follows the same check-then-grant pattern as fixUserTabPrivs, against user_sys_privs.
        if (!userSystemPrivileges.isEmpty()) {
            final PreparedStatement prepareStatement = databaseUtil.getPrepareStatement(jndi, OracleController.SELECT_USER_SYS_PRIVS);

            boolean execute = true;
            try {
                final ResultSet resultSet = prepareStatement.executeQuery();
                if (resultSet.next()) {
                    execute = resultSet.getInt(VALUE) > 0;
                }
            } catch (final Exception e) {
                LOG.warning("No grant to select in user_sys_privs.");
                LOG.log(Level.FINEST, e.getMessage(), e);
                execute = false;
            } finally {
                databaseUtil.close(prepareStatement);
            }

            if (!execute) {
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass, getGrantTableCommand(SELECT, "user_sys_privs")); //$NON-NLS-1$
            }

            for (final EnUserSystemPrivilege privilege : userSystemPrivileges) {
                // System privileges name no object, so they use the grant form without an on
                // clause.
                databaseUtil.executeCommandAsSysdba(jndi, sysdbaUser, sysdbaPass, getGrantSystemCommand(privilege.getPrivilege()));
            }
        }
    }

    /**
     * Gets the grant table command.
     *
     * @param type the type
     * @param item the item
     * @return the grant table command
     */
    private String getGrantTableCommand(final String type, final String item) {
        // Every object name is given the sys. prefix. For example, type select, item v_$parameter
        // and user APP give grant select on sys.v_$parameter to APP.
        return new StringBuilder("grant ").append(type).append(" on sys.").append(item).append(" to ").append(oracleUser.getUserName()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the grant system command.
     *
     * @param type the type
     * @return the grant system command
     */
    private String getGrantSystemCommand(final String type) {
        // For example, type create job and user APP give grant create job to APP.
        return new StringBuilder("grant ").append(type).append(" to ").append(oracleUser.getUserName()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the altersys command.
     * 
     * @param oracleItem The oracle item
     * @param value The optimal value
     * @param scopeBoth If true, will use scope = both, if false, scope = spfile
     * @return the alter system command
     */
    private String getAltersysCommand(final EnOracleItem oracleItem, final String value, final boolean scopeBoth) {
        // Example: for a value of 300 with scopeBoth false, the statement ends in =300
        // scope=spfile.
        final String scope = scopeBoth ? " scope=both" : " scope=spfile"; //$NON-NLS-1$ //$NON-NLS-2$
        return new StringBuilder("alter system set ").append(oracleItem.getItem()).append("=").append(value).append(scope).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Gets the text to manual execution instruction.
     * 
     * @param oracleItem The oracle item
     * @param value The optimal value
     * @return The instruction text
     */
    private String getTexToManualExec(final EnOracleItem oracleItem, final String value) {
        // The item is appended through its toString, not through getItem as in the alter system
        // text, so the message shows the enum's string form.
        return new StringBuilder("The ").append(oracleItem).append( //$NON-NLS-1$
                " cannot be changed by this application. Contact your DBA to create a new tablespace and set the attribute with ") //$NON-NLS-1$
                .append(value).append(". At the end move your data to this new tablespace.").toString(); //$NON-NLS-1$
    }

    /**
     * Gets the text to other fix instruction.
     * 
     * @param oracleItem The oracle item
     * @param item Other application item
     * @return The instruction text
     */
    private String getTexuOtherFix(final EnOracleItem oracleItem, final String item) {
        // If neither server type matches, no server name is inserted into the text.
        String server = "";

        if (ServerInfoFactory.getInstance().isTomcat()) {
            server = "Tomcat";
        } else if (ServerInfoFactory.getInstance().isWeblogic()) {
            server = "Weblogic";
        }

        return new StringBuilder("The ").append(oracleItem).append( //$NON-NLS-1$
                " cannot be changed by database configuration. This item need to be checked in ").append(server).append(" fix page, under item ") //$NON-NLS-1$ //$NON-NLS-2$
                .append(item).append(".").toString(); //$NON-NLS-1$
    }
}
