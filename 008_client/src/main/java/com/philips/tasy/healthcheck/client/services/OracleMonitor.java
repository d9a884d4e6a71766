/*
 * Serves plain-text health data about monitored Oracle users over JAX-RS, under either
 * /oracle_monitor or /monitor. The root and /group paths list ids from OracleController.
 * /{database} lists every endpoint of this class, found by reading its own @Path annotations
 * through reflection, with the request's prefix and database filled in. Most per-database
 * endpoints fetch that database's OracleInfo from OracleDaemonThreadController and return one
 * field, falling back to "-" for text or 0 for numbers when the info is not okay. The privilege
 * endpoints pick one of two enum sets by isVersao, both to list names and to look one up, and the
 * class keeps no state besides its logger.
 */
package com.philips.tasy.healthcheck.client.services;

import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserSystemPrivilege;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserSystemPrivilegeTasyVersao;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserTablePrivilege;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.EnUserTablePrivilegeTasyVersao;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleInfo;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The regex template accepts both oracle_monitor and monitor as the first segment; whichever one
 * the request used is bound to the "parameter" path parameter, which getCommandList puts back into
 * the paths it lists.
 */
@Path("/{parameter: oracle_monitor|monitor}")
public final class OracleMonitor {
    private final static Logger LOG = Logger.getLogger(OracleMonitor.class.getName());

    public OracleMonitor() {}

    /**
     * Writes each user id from OracleController followed by a newline, so users a and b give
     * "a\nb\n" and no users give an empty body.
     */
    @GET
    @Path("")
    @Produces(MediaType.TEXT_PLAIN)
    public String getDatabase() {
        try {
            final List<OracleUser> user = OracleController.getInstance().getOracleUsers();
            final StringBuilder builder = new StringBuilder();

            for (final OracleUser dbUser : user) {
                builder.append(dbUser.getId());
                builder.append("\n");
            }
            return builder.toString();
        } catch (final Exception e) {
            // A failure is answered as an HTTP error, so callers can tell it from the list.
            LOG.log(Level.WARNING, e.getMessage(), e);
            throw new InternalServerErrorException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes one line per group: the group's id, a colon, then its members' ids joined by commas,
     * so group g1 with members a and b becomes "g1:a,b". Being a literal path, /group is matched
     * ahead of the /{database} template under JAX-RS matching rules.
     */
    @GET
    @Path("/group")
    @Produces(MediaType.TEXT_PLAIN)
    public String getDatabaseByTasyVersao() {
        try {
            final StringBuilder builder = new StringBuilder();

            for (final OracleUser tasyVersao : OracleController.getInstance().getTasyVersaoList()) {
                builder.append(tasyVersao.getId());
                builder.append(":");

                for (final OracleUser tasy : tasyVersao.getOracleUsers()) {
                    builder.append(tasy.getId());
                    builder.append(",");
                }
                // Strips the trailing comma left by the inner loop; a group with no members has
                // none, and its line ends at the colon.
                if (!tasyVersao.getOracleUsers().isEmpty()) {
                    builder.delete(builder.lastIndexOf(","), builder.length());
                }
                builder.append("\n");
            }
            return builder.toString();
        } catch (final Exception e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
            throw new InternalServerErrorException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns "" for an unknown database; otherwise returns the list of endpoint paths with the
     * requested prefix and this database substituted in.
     */
    @GET
    @Path("/{database}")
    @Produces(MediaType.TEXT_PLAIN)
    public String getCommandList(@PathParam("parameter") final String parameter, @PathParam("database") final String database) {
        try {
            final OracleUser user = OracleController.getInstance().getOracleUser(database);
            if (user == null) return "";
            // The user lookup only decides whether to answer; the listed paths depend on the
            // prefix and the name alone, not on any data of the user.
            return getDatabaseList(parameter, database).toString();
        } catch (final Exception e) {
            // Unlike the root and /group endpoints, a failure here is logged at FINEST and its
            // message is returned as an ordinary body, not as an HTTP error.
            LOG.log(Level.FINEST, e.getMessage(), e);
            return e.getLocalizedMessage();
        }
    }

    /**
     * The per-database getters below call the returned OracleInfo without a null check, so they
     * rely on getOracleInfo returning an instance for the given name; it returns null only when the
     * request's thread is interrupted or the controller is closed before the first snapshot.
     */
    @GET
    @Path("/{database}/status")
    @Produces(MediaType.TEXT_PLAIN)
    public String getStatus(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        // Answers "true" or "false"; the other getters test this same flag, so callers can use it
        // to tell whether a 0 or "-" from them means the data was unavailable.
        return Boolean.toString(oracleInfo.isOkay());
    }

    @GET
    @Path("/{database}/error")
    @Produces(MediaType.TEXT_PLAIN)
    public String getError(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        // Returned whether or not the info is okay; this endpoint has no "-" fallback.
        return oracleInfo.getError();
    }

    @GET
    @Path("/{database}/lastread")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLastRead(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        // A new SimpleDateFormat is made per call because that class is not thread-safe and this
        // single resource instance serves concurrent requests; the pattern gives year/month/day
        // and 24-hour time in the JVM's default time zone.
        return (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(oracleInfo.getTimestamp());
    }

    @GET
    @Path("/{database}/tasy_versao")
    @Produces(MediaType.TEXT_PLAIN)
    public String getTasyVersao(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        // isVersao also chooses which enum set the privilege endpoints below list and look up.
        if (oracleInfo.isOkay()) return Boolean.toString(oracleInfo.isVersao());
        return "-";
    }

    @GET
    @Path("/{database}/uuid")
    @Produces(MediaType.TEXT_PLAIN)
    public String getDatabaseUuid(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getUuId();
        return "-";
    }

    @GET
    @Path("/{database}/type")
    @Produces(MediaType.TEXT_PLAIN)
    public String getDatabaseType(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        // The type's toString form is lowercased with the default locale.
        if (oracleInfo.isOkay()) return oracleInfo.getType().toString().toLowerCase();
        return "-";
    }

    @GET
    @Path("/{database}/version")
    @Produces(MediaType.TEXT_PLAIN)
    public String getVersion(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getVersion();
        return "-";
    }

    @GET
    @Path("/{database}/os")
    @Produces(MediaType.TEXT_PLAIN)
    public String getOs(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getOs();
        return "-";
    }

    @GET
    @Path("/{database}/cursor_sharing")
    @Produces(MediaType.TEXT_PLAIN)
    public String getCursorSharing(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getCursorSharing();
        return "-";
    }

    @GET
    @Path("/{database}/db_block_size")
    @Produces(MediaType.TEXT_PLAIN)
    public int getDbBlockSize(@PathParam("database") final String database) {
        // Numeric endpoints fall back to 0 rather than "-", so a 0 here can be a real zero or
        // unavailable info; /status tells which.
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getDbBlockSize();
        return 0;
    }

    @GET
    @Path("/{database}/java_pool_size")
    @Produces(MediaType.TEXT_PLAIN)
    public long getJavaPoolSize(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getJavaPoolSize();
        return 0;
    }

    @GET
    @Path("/{database}/job_queue_processes")
    @Produces(MediaType.TEXT_PLAIN)
    public int getJobQueueProcesses(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getJobQueueProcesses();
        return 0;
    }

    @GET
    @Path("/{database}/open_cursors")
    @Produces(MediaType.TEXT_PLAIN)
    public int getOpenCursors(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getOpenCursors();
        return 0;
    }

    @GET
    @Path("/{database}/optimizer_index_caching")
    @Produces(MediaType.TEXT_PLAIN)
    public int getOptimizerIndexCaching(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getOptimizerIndexCaching();
        return 0;
    }

    @GET
    @Path("/{database}/optimizer_index_cost_adj")
    @Produces(MediaType.TEXT_PLAIN)
    public int getOptimizerIndexCostAdj(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getOptimizerIndexCostAdj();
        return 0;
    }

    @GET
    @Path("/{database}/optimizer_mode")
    @Produces(MediaType.TEXT_PLAIN)
    public String getOptimizerMode(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getOptimizerMode();
        return "-";
    }

    @GET
    @Path("/{database}/processes")
    @Produces(MediaType.TEXT_PLAIN)
    public int getProcesses(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getProcesses();
        return 0;
    }

    @GET
    @Path("/{database}/recyclebin")
    @Produces(MediaType.TEXT_PLAIN)
    public String getRecyclebin(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getRecyclebin();
        return "-";
    }

    @GET
    @Path("/{database}/sec_case_sensitive_logon")
    @Produces(MediaType.TEXT_PLAIN)
    public String getSecCaseSensitiveLogon(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return Boolean.toString(oracleInfo.isSecCaseSensitiveLogon());
        return "-";
    }

    @GET
    @Path("/{database}/shared_pool_size")
    @Produces(MediaType.TEXT_PLAIN)
    public long getSharedPoolSize(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getSharedPoolSize();
        return 0;
    }

    @GET
    @Path("/{database}/nls_characterset")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNlsCharacterset(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getNlsCharacterset();
        return "-";
    }

    @GET
    @Path("/{database}/nls_nchar_characterset")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNlsNcharCharacterset(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getNlsNcharCharacterset();
        return "-";
    }

    @GET
    @Path("/{database}/nls_session_date_language")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNlsSessionDateLanguage(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getNlsSessionDateLanguage();
        return "-";
    }

    @GET
    @Path("/{database}/nls_session_language")
    @Produces(MediaType.TEXT_PLAIN)
    public String getNlsSessionLanguage(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getNlsSessionLanguage();
        return "-";
    }

    @GET
    @Path("/{database}/user_tab_privs")
    @Produces(MediaType.TEXT_PLAIN)
    public String getEnUserTablePrivilege(@PathParam("database") final String database) {
        // Chooses the enum set by isVersao without testing isOkay first, and lists each table name
        // on its own line.
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        final StringBuilder builder = new StringBuilder();

        if (oracleInfo.isVersao()) {
            final EnUserTablePrivilegeTasyVersao[] values = EnUserTablePrivilegeTasyVersao.values();
            // Enums compare by ordinal, so this sort yields declaration order, not alphabetical
            // order.
            Arrays.sort(values);
            for (final EnUserTablePrivilegeTasyVersao enUserTablePrivilegeVersao : values) {
                // Each "V_$" is shown as "V_S", keeping "$" out of the name so it can serve as the
                // {table} segment of the endpoint below, which swaps it back.
                builder.append(enUserTablePrivilegeVersao.getTableName().replace("V_$", "V_S"));
                builder.append("\n");
            }
        } else {
            final EnUserTablePrivilege[] values = EnUserTablePrivilege.values();
            Arrays.sort(values);
            for (final EnUserTablePrivilege enUserTablePrivilege : values) {
                builder.append(enUserTablePrivilege.getTableName().replace("V_$", "V_S"));
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @GET
    @Path("/{database}/user_tab_privs/{table}")
    @Produces(MediaType.TEXT_PLAIN)
    public String getUserTabPrivs(@PathParam("database") final String database, @PathParam("table") final String table) {
        // Every occurrence of "V_S" in the segment is replaced, not only a leading one.
        final String tableAjust = table.replace("V_S", "V_$");
        try {
            final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
            if (!oracleInfo.isOkay()) return "-";

            if (oracleInfo.isVersao()) {
                // valueOf matches the enum constant's name exactly, case included, not its
                // getTableName() text; a segment matching no constant throws
                // IllegalArgumentException, which the catch below turns into "-".
                final EnUserTablePrivilegeTasyVersao enUserVersao = EnUserTablePrivilegeTasyVersao.valueOf(tableAjust);
                return Boolean.toString(oracleInfo.getUserTablePrivTasyVersao(enUserVersao));
            } else {
                final EnUserTablePrivilege enUser = EnUserTablePrivilege.valueOf(tableAjust);
                return Boolean.toString(oracleInfo.getUserTablePriv(enUser));
            }
        } catch (final Exception e) {
            LOG.log(Level.FINEST, e.getMessage(), e);
            return "-";
        }
    }

    @GET
    @Path("/{database}/user_sys_privs")
    @Produces(MediaType.TEXT_PLAIN)
    public String getEnUserSystemPrivilege(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        final StringBuilder builder = new StringBuilder();

        if (oracleInfo.isVersao()) {
            final EnUserSystemPrivilegeTasyVersao[] values = EnUserSystemPrivilegeTasyVersao.values();
            Arrays.sort(values);
            for (final EnUserSystemPrivilegeTasyVersao enUserVersao : values) {
                // Spaces in each privilege text become underscores so every entry is a single
                // path-friendly token, one per line in declaration order.
                builder.append(enUserVersao.getPrivilege().replace(' ', '_'));
                builder.append("\n");
            }

        } else {
            final EnUserSystemPrivilege[] values = EnUserSystemPrivilege.values();
            Arrays.sort(values);
            for (final EnUserSystemPrivilege enUser : values) {
                builder.append(enUser.getPrivilege().replace(' ', '_'));
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    @GET
    @Path("/{database}/user_sys_privs/{priv}")
    @Produces(MediaType.TEXT_PLAIN)
    public String getUserSysPrivs(@PathParam("database") final String database, @PathParam("priv") final String priv) {
        try {
            final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
            if (!oracleInfo.isOkay()) return "-";

            if (oracleInfo.isVersao()) {
                // priv reaches valueOf unchanged, with no underscore-to-space reversal; it must
                // equal a constant's name exactly, or the IllegalArgumentException ends in "-"
                // through the catch below.
                final EnUserSystemPrivilegeTasyVersao enUserVersao = EnUserSystemPrivilegeTasyVersao.valueOf(priv);
                return Boolean.toString(oracleInfo.getUserSystemPrivTasyVersao(enUserVersao));
            } else {
                final EnUserSystemPrivilege enUser = EnUserSystemPrivilege.valueOf(priv);
                return Boolean.toString(oracleInfo.getUserSystemPriv(enUser));
            }
        } catch (final Exception e) {
            LOG.log(Level.FINEST, e.getMessage(), e);
            return "-";
        }
    }

    @GET
    @Path("/{database}/tasy_version")
    @Produces(MediaType.TEXT_PLAIN)
    public String getTasyVersion(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getTasyVersion();
        return "-";
    }

    @GET
    @Path("/{database}/lock_library_cache")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLockLibraryCache(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getLockLibraryCache();
        return "-";
    }

    @GET
    @Path("/{database}/lock_app")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLockApp(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getLockApp();
        return "-";
    }

    @GET
    @Path("/{database}/lock_obj")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLockObj(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getLockObj();
        return "-";
    }

    @GET
    @Path("/{database}/lock_long_running_obj")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLockLongRunningObj(@PathParam("database") final String database) {
        final OracleInfo oracleInfo = OracleDaemonThreadController.getInstance().getOracleInfo(database);
        if (oracleInfo.isOkay()) return oracleInfo.getLockLongRunningObj();
        return "-";
    }

    /**
     * Builds the sorted path list for getCommandList. For a request to /monitor/db1 the root is
     * "/monitor", getStatus's "/{database}/status" becomes "/monitor/db1/status" and "/group"
     * becomes "/monitor/group"; templates such as {table} and {priv} stay literal because only
     * {database} is replaced.
     */
    private StringBuilder getDatabaseList(final String parameter, final String database) throws IllegalAccessException, InvocationTargetException {
        final List<String> itens = new ArrayList<String>();

        // The class path's template "{parameter: ...}" becomes the prefix the request used.
        final String root = getAnnotation(this.getClass().getAnnotations()).replaceFirst("\\{parameter:[^}]*\\}", parameter);
        itens.add(root);

        // getMethods returns only public methods, including those inherited from Object; methods
        // with no String-valued annotation attribute, and getDatabase with its empty @Path, yield
        // "" and are skipped below.
        final Method[] methods = this.getClass().getMethods();
        for (final Method method : methods) {
            final String annotation = getAnnotation(method.getAnnotations());
            if (!annotation.trim().isEmpty()) {
                final StringBuilder builder = new StringBuilder();
                builder.append(root);
                builder.append(annotation.replace("{database}", database));
                itens.add(builder.toString());
            }
        }
        // Natural string order; the root comes first because it is a prefix of every other entry.
        Collections.sort(itens);

        final StringBuilder builder = new StringBuilder();
        for (final String item : itens) {
            builder.append(item);
            builder.append("\n");
        }
        return builder;
    }

    private String getAnnotation(final Annotation[] annotations) throws IllegalAccessException, InvocationTargetException {
        String urlPath = "";
        for (final Annotation annotation : annotations) {
            final Class<? extends Annotation> type = annotation.annotationType();

            for (final Method method : type.getDeclaredMethods()) {
                // Passing (Object[]) null is how invoke calls a method that takes no parameters.
                final Object obj = method.invoke(annotation, (Object[]) null);
                if (obj instanceof String) {
                    urlPath = (String) obj;
                }
            }
        }
        return urlPath;
    }

}
