/*
 * Part of the stand-in Weblogic host (no Weblogic server can be had): the domain the host plays,
 * built from a small data file (stubs/weblogic/weblogic.properties, or the file named by
 * -Dstubs.weblogic.data; a system property with the same key as an entry overrides it). It
 * registers in the platform MBeanServer the com.bea MBeans the health check reads, and binds its
 * JDBC data sources in JNDI under their JNDI names. As ServerInfo reads it, the domain is named
 * after the platform MBeanServer's default domain.
 */
package stubs.weblogic;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.jdbc.common.internal.RmiDataSource;

public final class WeblogicDomain {

    static final String DATA = "stubs.weblogic.data";
    private static final String COM_BEA_NAME = "com.bea:Name=";
    private static final String WL_DESCRIPTOR = ",Type=weblogic.j2ee.descriptor.wl.";
    private static final List<String> POOL_PARAMS = Arrays.asList("InitialCapacity", "MinCapacity", "MaxCapacity", "StatementCacheType",
            "StatementCacheSize", "InactiveConnectionTimeoutSeconds", "HighestNumWaiters", "ConnectionReserveTimeoutSeconds", "StatementTimeout");

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    private final Properties data;
    private final String domainName = server.getDefaultDomain();
    private final String serverName;
    private final String rootDirectory;
    private final Map<String, RmiDataSource> dataSources = new LinkedHashMap<>();
    private final List<ObjectName> registered = new ArrayList<>();

    public WeblogicDomain(Properties data, String rootDirectory) {
        this.data = data;
        this.rootDirectory = rootDirectory;
        this.serverName = data.getProperty("server.name");
        for (String ds : list("datasources")) {
            int maxCapacity = Integer.parseInt(data.getProperty("datasource." + ds + ".MaxCapacity"));
            dataSources.put(ds, new RmiDataSource(data.getProperty("datasource." + ds + ".url"), data.getProperty("datasource." + ds + ".user"),
                    data.getProperty("datasource." + ds + ".password"), maxCapacity));
        }
    }

    /** Reads the data file, then lets system properties override its entries. */
    public static Properties load() throws IOException {
        Properties data = new Properties();
        String file = System.getProperty(DATA);
        try (InputStream in = file != null ? new FileInputStream(file) : WeblogicDomain.class.getResourceAsStream("/stubs/weblogic/weblogic.properties")) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            data.setProperty(key, System.getProperty(key, data.getProperty(key)));
        }
        return data;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getServerName() {
        return serverName;
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : data.getProperty(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private void register(String name, AttributeBean bean) throws JMException {
        ObjectName objectName = new ObjectName(name);
        server.registerMBean(bean, objectName);
        registered.add(objectName);
    }

    private static ObjectName name(String name) throws JMException {
        return new ObjectName(name);
    }

    /** Registers the server, domain, JDBC and security MBeans; listenPort is the port the host serves on. */
    public void registerMBeans(int listenPort) throws JMException {
        String serverRuntime = COM_BEA_NAME + serverName + ",Type=ServerRuntime";
        register(serverRuntime, new AttributeBean("ServerRuntimeMBean").set("Name", serverName).set("ListenPort", listenPort));
        register("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean",
                new AttributeBean("RuntimeServiceMBean").set("ServerRuntime", name(serverRuntime))
                        .set("DomainConfiguration", name(COM_BEA_NAME + domainName + ",Type=Domain")));

        List<ObjectName> resources = new ArrayList<>();
        for (String ds : dataSources.keySet()) {
            resources.add(name(COM_BEA_NAME + ds + ",Type=JDBCSystemResource"));
            registerDataSource(ds);
        }
        String version = data.getProperty("domain.version");
        register(COM_BEA_NAME + domainName + ",Type=Domain", new AttributeBean("DomainMBean").set("DomainVersion", version)
                .set("ConfigurationVersion", version).set("RootDirectory", rootDirectory)
                .set("ProductionModeEnabled", Boolean.valueOf(data.getProperty("domain.productionModeEnabled")))
                .set("JDBCSystemResources", resources.toArray(new ObjectName[0])));
        register(COM_BEA_NAME + domainName + ",Type=WebAppContainer", new AttributeBean("WebAppContainerMBean")
                .set("ShowArchivedRealPathEnabled", Boolean.valueOf(data.getProperty("domain.showArchivedRealPathEnabled"))));
        register(COM_BEA_NAME + serverName + ",Type=Server", new AttributeBean("ServerMBean").set("Name", serverName)
                .set("ListenAddress", data.getProperty("server.listenAddress", "")).set("ListenPort", listenPort));
        if (!"AdminServer".equals(serverName)) {
            register("com.bea:Name=AdminServer,Type=Server", new AttributeBean("ServerMBean").set("Name", "AdminServer")
                    .set("ListenPort", Integer.parseInt(data.getProperty("admin.listenPort"))));
        }
        registerSecurity();
    }

    private void registerDataSource(String ds) throws JMException {
        String prefix = "datasource." + ds + ".";
        String parent = ",Parent=[" + domainName + "]/JDBCSystemResources[" + ds + "],Path=JDBCResource[" + ds + "]";

        AttributeBean params = new AttributeBean("JDBCConnectionPoolParamsBean");
        for (String param : POOL_PARAMS) {
            String value = data.getProperty(prefix + param);
            params.set(param, "StatementCacheType".equals(param) ? value : Integer.valueOf(value));
        }
        register(COM_BEA_NAME + ds + WL_DESCRIPTOR + "JDBCConnectionPoolParamsBean" + parent + "/JDBCConnectionPoolParams", params);
        register(COM_BEA_NAME + ds + WL_DESCRIPTOR + "JDBCDataSourceParamsBean" + parent + "/JDBCDataSourceParams",
                new AttributeBean("JDBCDataSourceParamsBean").set("JNDINames", list(prefix + "JNDINames").toArray(new String[0])));

        String propertyPrefix = prefix + "property.";
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(propertyPrefix)) {
                String property = key.substring(propertyPrefix.length());
                register(COM_BEA_NAME + property + WL_DESCRIPTOR + "JDBCPropertyBean" + parent + "/JDBCDriverParams/Properties/Properties[" + property + "]",
                        new AttributeBean("JDBCPropertyBean").set("Name", property).set("Value", data.getProperty(key)));
            }
        }

        RmiDataSource source = dataSources.get(ds);
        // CurrCapacity gives only the active connections here, whereas Weblogic's counts every
        // connection in the pool, idle ones included.
        register("com.bea:ServerRuntime=" + serverName + ",Name=" + ds + ",Type=JDBCConnectionPoolRuntime", new AttributeBean("JDBCDataSourceRuntimeMBean")
                .set("Name", ds)
                .set("ActiveConnectionsCurrentCount", (Supplier<Integer>) source::getActiveConnectionsCurrentCount)
                .set("ActiveConnectionsHighCount", (Supplier<Integer>) source::getActiveConnectionsHighCount)
                .set("CurrCapacity", (Supplier<Integer>) source::getActiveConnectionsCurrentCount)
                .set("NumAvailable", (Supplier<Integer>) source::getNumAvailable)
                .set("ConnectionsTotalCount", (Supplier<Long>) source::getConnectionsTotalCount)
                .set("ConnectionDelayTime", (Supplier<Long>) source::getConnectionDelayTime)
                .set("FailedReserveRequestCount", (Supplier<Long>) source::getFailedReserveRequestCount)
                // Connections are opened on demand and never queued, so nobody waits for one.
                .set("WaitingForConnectionCurrentCount", 0)
                .set("WaitingForConnectionSuccessTotal", 0L)
                .set("WaitingForConnectionFailureTotal", 0L));
    }

    // Each "realm.<name>" entry is a realm of the domain; its value lists its authentication providers.
    private void registerSecurity() throws JMException {
        List<ObjectName> realms = new ArrayList<>();
        String realmPrefix = "realm.";
        for (String key : new TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(realmPrefix)) {
                String realm = key.substring(realmPrefix.length());
                realms.add(name(COM_BEA_NAME + realm + ",Type=Realm"));
                for (String provider : list(key)) {
                    register("Security:Name=" + realm + provider, new AttributeBean("AuthenticationProviderMBean").set("Name", provider).set("Realm", realm));
                }
            }
        }
        register(COM_BEA_NAME + domainName + ",Type=SecurityConfiguration",
                new AttributeBean("SecurityConfigurationMBean").set("Realms", realms.toArray(new ObjectName[0])));
    }

    /** Registers the runtime of a hosted web app; its runtime name is "<context>_<version>", as Weblogic names versioned apps. */
    public void registerApplication(String context, String version, Supplier<Integer> openSessions) throws JMException {
        String application = version == null || version.isEmpty() ? context : context + "_" + version;
        register("com.bea:ServerRuntime=" + serverName + ",Name=" + serverName + "_/" + context + ",ApplicationRuntime=" + application
                + ",Type=WebAppComponentRuntime", new AttributeBean("WebAppComponentRuntimeMBean").set("ContextRoot", "/" + context)
                .set("OpenSessionsCurrentCount", openSessions));
    }

    /** Binds each data source under every JNDI name it lists. */
    public void bindDataSources(Context context) throws NamingException {
        for (Map.Entry<String, RmiDataSource> entry : dataSources.entrySet()) {
            for (String jndi : list("datasource." + entry.getKey() + ".JNDINames")) {
                context.rebind(jndi, entry.getValue());
            }
        }
    }

    public void unregisterMBeans() throws JMException {
        for (ObjectName objectName : registered) {
            server.unregisterMBean(objectName);
        }
        registered.clear();
    }
}
