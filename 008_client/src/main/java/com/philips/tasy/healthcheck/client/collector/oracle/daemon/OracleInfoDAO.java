/*
 * Collects a snapshot of one Oracle database. It runs a fixed sequence of loader objects against
 * the first data source of the database's user and wraps most query groups in a health step. All
 * loaders and the overall status are then packed into an OracleInfo. Filter names registered
 * beforehand are handed to each loader just before it loads, so a loader may skip its queries. The
 * user's isVersao flag picks one of two branches: one reads sessions, parameters, NLS settings,
 * privileges and locks, the other only two privilege loaders. A failed step is recorded while
 * later steps still run; a failure outside the per-step try blocks ends collection.
 */
package com.philips.tasy.healthcheck.client.collector.oracle.daemon;

import com.philips.tasy.healthcheck.client.database.EnDatabaseType;
import com.philips.tasy.healthcheck.commons.health.HealthManager;
import com.philips.tasy.healthcheck.commons.health.HealthStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * It loads all info from Oracle database and store in OracleInfo object.
 */
final class OracleInfoDAO {
    /**
     * Names forwarded to each loader's filter list during getOracleInfo; while this list and a
     * loader's own list are empty, that loader runs its queries unconditionally.
     */
    private final List<String> filterItem = new ArrayList<>();
    /**
     * Loaders are created once per instance and reused by every call, and these same objects are
     * handed to each OracleInfo this instance returns.
     */
    private final OracleInfoVersionsDAO versionsDAO = new OracleInfoVersionsDAO();
    private final OracleInfoUserRolePrivsDAO userRolePrivsDAO = new OracleInfoUserRolePrivsDAO();
    private final OracleInfoVSessionDAO vSessionDAO = new OracleInfoVSessionDAO();
    private final OracleInfoVParametersDAO vParametersDAO = new OracleInfoVParametersDAO();
    private final OracleInfoNlsDBParamDAO nlsDBParamDAO = new OracleInfoNlsDBParamDAO();
    private final OracleInfoNlsSessionParamDAO nlsSessionParamDAO = new OracleInfoNlsSessionParamDAO();
    private final OracleInfoUserTabPrivDAO userTabPrivDAO = new OracleInfoUserTabPrivDAO();
    private final OracleInfoUserTabPrivTasyVersaoDAO userTabPrivTasyVersaoDAO = new OracleInfoUserTabPrivTasyVersaoDAO();
    private final OracleInfoUserSystemPrivDAO userSystemPrivDAO = new OracleInfoUserSystemPrivDAO();
    private final OracleInfoUserSystemPrivTasyVersaoDAO userSystemPrivTasyVersaoDAO = new OracleInfoUserSystemPrivTasyVersaoDAO();
    private final OracleInfoLockDAO lockDAO = new OracleInfoLockDAO();
    private static final Logger LOG = Logger.getLogger(OracleInfoDAO.class.getName());

    /**
     * Only takes effect for later getOracleInfo calls, since names are forwarded to loaders there;
     * duplicates are kept, which does not change the contains check loaders use.
     */
    void addFilterItem(String nameItem) {
        filterItem.add(nameItem);
    }

    /**
     * Each call appends filterItem to the loaders' filter lists again, so those lists keep growing
     * across calls while their matching result stays the same.
     */
    OracleInfo getOracleInfo(String databaseName) {
        HealthManager healthManager = HealthManager.getInstance();
        OracleDaemonHealth monitorHealth = new OracleDaemonHealth(databaseName);
        // isOK starts false so that a failure before the user lookup completes leaves the result
        // marked as failed.
        boolean isTasyVersao = false, isOK = false;
        String error = null, databaseUUID = "";
        EnDatabaseType databaseType;
        StringBuilder allErrors = new StringBuilder(); // Collects the failure of each step
        // Tracks the current health step so the outer catch can fail it; it stays null when the
        // failure happens before the first step starts.
        HealthStatus step = null;
        healthManager.start(monitorHealth);
        try {
            LOG.finest("Created new instance: Statement.");
            OracleUser user = OracleController.getInstance().getOracleUser(databaseName);
            // An empty data source list throws here, which the outer catch turns into a
            // PROBLEM_VALIDATION result.
            String dataSourceName = user.getJndis().get(0);
            isTasyVersao = user.isVersao();
            // Set true only once the user is resolved; any failed step below flips it back to
            // false without stopping the remaining steps.
            isOK = true;
            error = null;
            databaseUUID = user.getUuid();
            databaseType = user.getDatabaseType();
            LOG.finest("Get database version.");
            // The version step runs for both kinds of user, with the loader first switched into
            // its versao mode when the flag is set.
            step = healthManager.step(monitorHealth, EnOracleDaemonEvent.VERSION, databaseName);
            try {
                if (isTasyVersao) {
                    versionsDAO.setTasyVersao();
                }
                versionsDAO.load(dataSourceName);
                step.okay();
            } catch (Exception e) {
                allErrors.append(tratarErro(step, "aplicacao_tasy", e)).append("\n");
                isOK = false;
            }
            // Role privileges get no health step and no inner try, so an exception here skips
            // every later step and lands in the outer catch.
            userRolePrivsDAO.setOracleUser(user);
            userRolePrivsDAO.addAllFilters(filterItem);
            userRolePrivsDAO.load(dataSourceName);
            LOG.finest("Is tasy versao?");
            // The versao branch only reads the two privilege loaders meant for it; the other
            // loaders keep whatever values they already held.
            if (!isTasyVersao) {
                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.SESSIONS, databaseName);
                LOG.finest("Get total sessions: active, inative and sniped.");
                try {
                    vSessionDAO.addAllFilters(filterItem);
                    vSessionDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "v$session", e)).append("\n");
                    isOK = false;
                }
                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.VPARAMETER, databaseName);
                LOG.finest("No\nGet parameters.");
                try {
                    vParametersDAO.addAllFilters(filterItem);
                    vParametersDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "v$parameter", e)).append("\n");
                    isOK = false;
                }
                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.NLS_DATABASE_PARAMETERS, databaseName);
                LOG.finest("Get database parameters.");
                try {
                    nlsDBParamDAO.addAllFilters(filterItem);
                    nlsDBParamDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "nls_database_parameters", e)).append("\n");
                    isOK = false;
                }

                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.NLS_SESSION_PARAMETERS, databaseName);
                LOG.finest("Get session parameters.");
                try {
                    nlsSessionParamDAO.addAllFilters(filterItem);
                    nlsSessionParamDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "nls_session_parameters", e)).append("\n");
                    isOK = false;
                }

                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.USER_TAB_PRIVS, databaseName);
                LOG.finest("Get user table privileges.");
                try {
                    userTabPrivDAO.addAllFilters(filterItem);
                    userTabPrivDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "user_tab_privs", e)).append("\n");
                    isOK = false;
                }

                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.USER_SYS_PRIVS, databaseName);
                LOG.finest("Get user system privileges.");
                try {
                    userSystemPrivDAO.addAllFilters(filterItem);
                    userSystemPrivDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "user_sys_privs", e)).append("\n");
                    isOK = false;
                }
                // The lock loader turns its two known Oracle errors into text itself, so only
                // other errors reach this catch and fail the step.
                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.LOCKS, databaseName);
                try {
                    lockDAO.addAllFilters(filterItem);
                    lockDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "x$kgllk", e)).append("\n");
                    isOK = false;
                }
            } else {
                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.USER_TAB_PRIVS, databaseName);
                LOG.finest("Yes\nGet user table privileges from tasy versao.");
                try {
                    userTabPrivTasyVersaoDAO.addAllFilters(filterItem);
                    userTabPrivTasyVersaoDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "user_tab_privs", e)).append("\n");
                    isOK = false;
                }

                step = healthManager.step(monitorHealth, EnOracleDaemonEvent.USER_SYS_PRIVS, databaseName);
                LOG.finest("Get user system privileges from tasy versao.");
                try {
                    userSystemPrivTasyVersaoDAO.addAllFilters(filterItem);
                    userSystemPrivTasyVersaoDAO.load(dataSourceName);
                    step.okay();
                } catch (Exception e) {
                    allErrors.append(tratarErro(step, "user_sys_privs", e)).append("\n");
                    isOK = false;
                }
            }
            // A single failed step marks the whole run as failed, and the joined step messages,
            // one per line, become the error text.
            if (isOK) {
                healthManager.okay(monitorHealth);
            } else {
                healthManager.fail(monitorHealth, "Some item fail");
                error = allErrors.toString();
            }
            LOG.finest("Created good instance: OracleInfo.");
        } catch (Exception ex) {
            LOG.warning("Can not load info from Oracle database.");
            LOG.log(Level.FINEST, ex.getMessage(), ex);
            isOK = false;
            StringBuilder str = new StringBuilder();
            str.append("Error: ");
            str.append(ex.getLocalizedMessage());
            str.append("\nStack:\n");
            for (StackTraceElement element : ex.getStackTrace()) {
                str.append(element.toString());
                str.append("\n");
            }
            error = str.toString();
            databaseType = EnDatabaseType.PROBLEM_VALIDATION;
            String message = ex.getMessage();
            // A null or empty message falls back to the class name, so the step failure always
            // carries text; for example, a message-less NullPointerException yields
            // "java.lang.NullPointerException".
            if (message == null || message.isEmpty()) {
                message = ex.getClass().getName();
            }
            if (step != null) {
                step.fail(message);
            }
            healthManager.fail(monitorHealth, "Some item fail");
        }
        // The loaders are passed even after a failure, holding whatever each had loaded before the
        // error.
        return new OracleInfo(isTasyVersao, isOK, error, databaseUUID, databaseType,
                versionsDAO, userRolePrivsDAO, vSessionDAO,
                vParametersDAO, nlsDBParamDAO, nlsSessionParamDAO, userTabPrivDAO, userTabPrivTasyVersaoDAO,
                userSystemPrivDAO, userSystemPrivTasyVersaoDAO, lockDAO);
    }

    /**
     * Builds the step failure text with the table name upper-cased, so "v$session" appears as
     * "V$SESSION". It fails the given step and returns the same text; the caller adds the newline,
     * and a null exception message is appended as "null".
     */
    private String tratarErro(HealthStatus step, String tableName, Exception exception) {
        String errorMsn = new StringBuilder("Tried to execute select on table(s) '").append(tableName.toUpperCase())
                .append("', but return a error.").append("\n")
                .append(exception.getMessage()).toString();
        step.fail(errorMsn);
        return errorMsn;
    }

}
