/*
 * Holds one snapshot of an application server's setup as collected by a client. It records whether
 * collection succeeded and why not, the Java and server versions, JVM memory and GC settings,
 * several system property values, JMX options, server mode and listen address. The package-private
 * constructor fills every scalar field and stamps the time. The datasources and securities lists
 * start empty, and code in this package fills them afterwards through the two add overloads.
 * Readers get the lists only as read-only views, and several boolean flags are readable only
 * within this package.
 */
package com.philips.tasy.healthcheck.client.collector.weblogic;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WeblogicInfo {

    /**
     * True when collection succeeded. It decides whether the constructor keeps the given error
     * text or replaces it with an empty string.
     */
    private final boolean                       okay;

    /**
     * Always empty when okay is true, whatever was passed in. Otherwise it holds exactly the given
     * text, which may be null.
     */
    private final String                        error;

    /**
     * Taken from ServerInfoFactory at construction, so it dates the moment this object was built.
     */
    private final long                          timestamp;

    private final String                        user;

    private final String                        javaVersion;

    private final String                        weblogicVersion;

    // Configuracoes de JVM
    private final int                           maxPermSize;

    private final int                           maxMetaspaceSize;

    private final int                           xms;

    private final int                           xmx;

    // Configuracoes do usuário do Servidor
    private final String                        userLanguage;

    private final String                        userRegion;

    private final String                        javaSecurityEgd;

    /**
     * This flag and the others whose getters lack the public modifier can be read only from this
     * package. toString still prints all of them.
     */
    private final boolean                       isJavaAwtHeadless;

    private final boolean                       isOracleJdbcUseFetchSize;

    private final boolean                       isOracleJdbcFanEnable;

    private final int                           parallelGCThreads;

    private final int                           concGCThreads;

    private final boolean                       isUseG1GC;

    private final boolean                       isDisableExplicitGC;

    private final String                        philipsReportCharset;

    private final String                        philipsLocationTasy;

    private final String                        philipsLocationTasyServer;

    private final String                        philipsLocationWhebRepositorio;

    private final String                        philipsLocationWhebServidor;

    private final String                        philipsLocationTasyReports;

    private final String                        philipsLocationWhebConfig;

    private final boolean                       isPhilipsReportRemote;

    private final String                        jmxManagementInitial;

    private final boolean                       isJmxRemote;

    private final boolean                       isJmxSSL;

    private final boolean                       isJmxAuthenticate;

    private final boolean                       isJmxLocalOnly;

    private final String                        jmxHostname;

    /**
     * Both ports are stored as plain ints with no range check.
     */
    private final int                           jmxPort;

    private final int                           jmxRmiPort;

    private final boolean                       isProductionMode;

    private final boolean                       isArchivedRealPathEnabled;

    private final String                        listenAddress;

    /**
     * Filled after construction through add(WeblogicDatasourceInfo). Because it is a plain
     * ArrayList, insertion order is kept and duplicates or nulls are accepted.
     */
    private final List<WeblogicDatasourceInfo>  datasources;

    /**
     * Filled after construction through add(WeblogicSecurityInfo), under the same ordering and
     * duplicate behaviour as datasources.
     */
    private final List<WeblogicSecurityInfo>    securities;

    /**
     * Takes every scalar value in the order the fields are declared. Many neighbouring parameters
     * share the type int, boolean or String, so swapping two of them still compiles and silently
     * stores each value under the wrong name.
     */
    WeblogicInfo(
            final boolean okay,
            final String error,
            final String user,
            final String javaVersion,
            final String weblogicVersion,
            final int maxPermSize,
            final int maxMetaspaceSize,
            final int xms,
            final int xmx,
            final String userLanguage,
            final String userRegion,
            final String javaSecurityEgd,
            final boolean isJavaAwtHeadless,
            final boolean isOracleJdbcUseFetchSize,
            final boolean isOracleJdbcFanEnable,
            final int parallelGCThreads,
            final int concGCThreads,
            final boolean isUseG1GC,
            final boolean isDisableExplicitGC,
            final String philipsReportCharset,
            final String philipsLocationTasy,
            final String philipsLocationTasyServer,
            final String philipsLocationWhebRepositorio,
            final String philipsLocationWhebServidor,
            final String philipsLocationTasyReports,
            final String philipsLocationWhebConfig,
            final boolean isPhilipsReportRemote,
            final String jmxManagementInitial,
            final boolean isJmxRemote,
            final boolean isJmxSSL,
            final boolean isJmxAuthenticate,
            final boolean isJmxLocalOnly,
            final String jmxHostname,
            final int jmxPort,
            final int jmxRmiPort,
            final boolean isProductionMode,
            final boolean isArchivedRealPathEnabled,
            final String listenAddress) {
        super();
        this.okay = okay;
        // On success the passed error text is dropped, so a successful snapshot always reports an
        // empty error instead of any leftover message.
        if (okay) {
            this.error = "";
        } else {
            this.error = error;
        }
        // The time comes from the ServerInfoFactory instance rather than being read directly, so
        // this value follows whatever clock that factory provides.
        this.timestamp = ServerInfoFactory.getInstance().currentTimeMillis();
        this.user = user;
        this.javaVersion = javaVersion;
        this.weblogicVersion = weblogicVersion;
        this.maxPermSize = maxPermSize;
        this.maxMetaspaceSize = maxMetaspaceSize;
        this.xms = xms;
        this.xmx = xmx;
        this.userLanguage = userLanguage;
        this.userRegion = userRegion;
        this.javaSecurityEgd = javaSecurityEgd;
        this.isJavaAwtHeadless = isJavaAwtHeadless;
        this.isOracleJdbcUseFetchSize = isOracleJdbcUseFetchSize;
        this.isOracleJdbcFanEnable = isOracleJdbcFanEnable;
        this.parallelGCThreads = parallelGCThreads;
        this.concGCThreads = concGCThreads;
        this.isUseG1GC = isUseG1GC;
        this.isDisableExplicitGC = isDisableExplicitGC;
        this.philipsReportCharset = philipsReportCharset;
        this.philipsLocationTasy = philipsLocationTasy;
        this.philipsLocationTasyServer = philipsLocationTasyServer;
        this.philipsLocationWhebRepositorio = philipsLocationWhebRepositorio;
        this.philipsLocationWhebServidor = philipsLocationWhebServidor;
        this.philipsLocationTasyReports = philipsLocationTasyReports;
        this.philipsLocationWhebConfig = philipsLocationWhebConfig;
        this.isPhilipsReportRemote = isPhilipsReportRemote;
        this.jmxManagementInitial = jmxManagementInitial;
        this.isJmxRemote = isJmxRemote;
        this.isJmxSSL = isJmxSSL;
        this.isJmxAuthenticate = isJmxAuthenticate;
        this.isJmxLocalOnly = isJmxLocalOnly;
        this.jmxHostname = jmxHostname;
        this.jmxPort = jmxPort;
        this.jmxRmiPort = jmxRmiPort;
        this.isProductionMode = isProductionMode;
        this.isArchivedRealPathEnabled = isArchivedRealPathEnabled;
        this.listenAddress = listenAddress;
        // Both lists start empty and belong to this object. Only the two add methods change them,
        // and callers see them only through unmodifiable views.
        this.datasources = new ArrayList<WeblogicDatasourceInfo>();
        this.securities = new ArrayList<WeblogicSecurityInfo>();
    }

    public boolean isOkay() {
        return okay;
    }

    public String getError() {
        return error;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUser() {
        return user;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getWeblogicVersion() {
        return weblogicVersion;
    }

    public int getMaxPermSize() {
        return maxPermSize;
    }

    public int getMaxMetaspaceSize() {
        return maxMetaspaceSize;
    }

    public int getXms() {
        return xms;
    }

    public int getXmx() {
        return xmx;
    }

    public String getUserLanguage() {
        return userLanguage;
    }

    public String getUserRegion() {
        return userRegion;
    }

    public String getJavaSecurityEgd() {
        return javaSecurityEgd;
    }

    /**
     * Package-private, like isOracleJdbcUseFetchSize, isUseG1GC, isJmxSSL, isProductionMode and
     * the other flag getters without public. Code outside this package cannot read these flags
     * directly.
     */
    boolean isJavaAwtHeadless() {
        return isJavaAwtHeadless;
    }

    boolean isOracleJdbcUseFetchSize() {
        return isOracleJdbcUseFetchSize;
    }

    boolean isOracleJdbcFanEnable() {
        return isOracleJdbcFanEnable;
    }

    public int getParallelGCThreads() {
        return parallelGCThreads;
    }

    public int getConcGCThreads() {
        return concGCThreads;
    }

    boolean isUseG1GC() {
        return isUseG1GC;
    }

    boolean isDisableExplicitGC() {
        return isDisableExplicitGC;
    }

    public String getPhilipsReportCharset() {
        return philipsReportCharset;
    }

    public String getPhilipsLocationTasy() {
        return philipsLocationTasy;
    }

    public String getPhilipsLocationTasyServer() {
        return philipsLocationTasyServer;
    }

    public String getPhilipsLocationWhebRepositorio() {
        return philipsLocationWhebRepositorio;
    }

    public String getPhilipsLocationWhebServidor() {
        return philipsLocationWhebServidor;
    }

    public String getPhilipsLocationTasyReports() {
        return philipsLocationTasyReports;
    }

    public String getPhilipsLocationWhebConfig() {
        return philipsLocationWhebConfig;
    }

    public boolean isPhilipsReportRemote() {
        return isPhilipsReportRemote;
    }

    public String getJmxManagementInitial() {
        return jmxManagementInitial;
    }

    /**
     * Returns isJmxRemote. Unlike isJmxSSL, isJmxAuthenticate and isJmxLocalOnly, this getter is
     * public.
     */
    public boolean isJmxremote() {
        return isJmxRemote;
    }

    boolean isJmxSSL() {
        return isJmxSSL;
    }

    boolean isJmxAuthenticate() {
        return isJmxAuthenticate;
    }

    boolean isJmxLocalOnly() {
        return isJmxLocalOnly;
    }

    public String getJmxHostname() {
        return jmxHostname;
    }

    public int getJmxPort() {
        return jmxPort;
    }

    public int getJmxRmiPort() {
        return jmxRmiPort;
    }

    boolean isProductionMode() {
        return isProductionMode;
    }

    boolean isArchivedRealPathEnabled() {
        return isArchivedRealPathEnabled;
    }

    public String getListenAddress() {
        return listenAddress;
    }

    /**
     * Read-only view of the live list. It reflects later add calls, but any attempt to modify it
     * throws UnsupportedOperationException.
     */
    public List<WeblogicDatasourceInfo> getDatasources() {
        return Collections.unmodifiableList(datasources);
    }

    /**
     * Appends in call order with no null or duplicate check. Because the method is
     * package-private, only code in this package can add datasources.
     */
    void add(final WeblogicDatasourceInfo datasource) {
        this.datasources.add(datasource);
    }

    public List<WeblogicSecurityInfo> getSecurities() {
        return Collections.unmodifiableList(securities);
    }

    /**
     * Overload for security entries. The compile-time type of the argument decides which list
     * receives it, so each entry lands in the list matching its declared type.
     */
    void add(final WeblogicSecurityInfo security) {
        this.securities.add(security);
    }

    @Override
    public String toString() {
        // Prints every scalar field, including the package-private flags, but neither the
        // datasources nor the securities list. Those entries must be printed through their own
        // toString.
        return "WeblogicInfo [okay=" + okay + ", error=" + error + ", timestamp=" + timestamp + ", user=" + user
                + ", javaVersion=" + javaVersion + ", weblogicVersion=" + weblogicVersion + ", maxPermSize="
                + maxPermSize + ", maxMetaspaceSize=" + maxMetaspaceSize + ", xms=" + xms + ", xmx=" + xmx
                + ", userLanguage=" + userLanguage + ", userRegion=" + userRegion + ", javaSecurityEgd="
                + javaSecurityEgd + ", isJavaAwtHeadless=" + isJavaAwtHeadless + ", isOracleJdbcUseFetchSize="
                + isOracleJdbcUseFetchSize + ", isOracleJdbcFanEnable=" + isOracleJdbcFanEnable + ", parallelGCThreads="
                + parallelGCThreads + ", concGCThreads=" + concGCThreads + ", isUseG1GC=" + isUseG1GC
                + ", isDisableExplicitGC=" + isDisableExplicitGC + ", philipsReportCharset=" + philipsReportCharset
                + ", philipsLocationTasy=" + philipsLocationTasy + ", philipsLocationTasyServer="
                + philipsLocationTasyServer + ", philipsLocationWhebRepositorio=" + philipsLocationWhebRepositorio
                + ", philipsLocationWhebServidor=" + philipsLocationWhebServidor + ", philipsLocationTasyReports="
                + philipsLocationTasyReports + ", philipsLocationWhebConfig=" + philipsLocationWhebConfig
                + ", isPhilipsReportRemote=" + isPhilipsReportRemote + ", jmxManagementInitial=" + jmxManagementInitial
                + ", isJmxRemote=" + isJmxRemote + ", isJmxSSL=" + isJmxSSL + ", isJmxAuthenticate=" + isJmxAuthenticate
                + ", isJmxLocalOnly=" + isJmxLocalOnly + ", jmxHostname=" + jmxHostname + ", jmxPort=" + jmxPort
                + ", jmxRmiPort=" + jmxRmiPort + ", isProductionMode=" + isProductionMode
                + ", isArchivedRealPathEnabled=" + isArchivedRealPathEnabled + ", listenAddress=" + listenAddress + "]";
    }

}
