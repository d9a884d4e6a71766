/*
 * Gathers facts about the JVM's host and container once, at construction, and serves them through
 * IServerInfo getters. The constructor reads proxy and JMX settings from system properties, copies
 * and sorts the JVM input arguments and picks a local IPv4 address. It then identifies WebLogic,
 * Tomcat or Jetty by which home or version property is set, and asks the platform MBean server for
 * the real port and name. It throws for an unknown container or an operating system other than
 * Linux or Windows, then reads the version from a manifest. Only contextPath can change after
 * construction.
 */
package com.philips.tasy.healthcheck.commons.localinfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.ReflectionException;

public final class ServerInfo implements IServerInfo {

    /**
     * Standard JVM proxy property names, read once in the constructor.
     */
    public static final String HTTP_PROXY_HOST = "http.proxyHost";
    public static final String HTTP_PROXY_PORT = "http.proxyPort";
    public static final String HTTP_PROXY_USER = "http.proxyUser";
    public static final String HTTP_PROXY_PASS = "http.proxyPassword";
    public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
    /**
     * Loopback address; loadHost skips it when any other IPv4 address exists and returns it when
     * none does.
     */
    public static final String HOST_DEFAULT = "127.0.0.1";
    /**
     * Proxy port used when http.proxyPort is unset.
     */
    public static final int PORT_DEFAULT = 3128;
    public static final String PHILIPS_PACKAGES = "com.philips.tasy.healthcheck";
    /**
     * Divisor that turns milliseconds into seconds in currentTime.
     */
    public static final long THREAD_TIME = 1000;

    /**
     * Starting port for the server name, the admin port and the container lookups; it is kept when
     * a lookup fails.
     */
    private static final int DEFAULT_PORT = 80;

    /**
     * Null until setContextPath is called.
     */
    private String contextPath;

    private final String host;
    private int port;
    private String serverName;
    private int jmxPort;
    private List<String> inputArguments;
    private String version;
    private boolean isTomcat;
    private boolean isWeblogic;
    private boolean isJetty;
    private String weblogicDomainHome;
    private String weblogicDomainName;
    private String adminHost;
    private int adminPort;
    private final boolean isLinux;
    private final boolean isWindows;
    private final String httpProxyHost;
    private final int httpProxyPort;
    private final String httpProxyUser;
    private final String httpProxyPass;
    private final String httpNonProxyHosts;

    // Server proeprties
    private static final String CATALINA_HOME = "catalina.home";
    private static final String WEBLOGIC_HOME = "weblogic.home";
    private static final String JETTY_SERVER_VERSION = "jetty.server.version";
    private static final String NAME = "Name";
    private static final String LISTEN_PORT = "ListenPort";
    private static final String PORT_STR = "port";
    private static final String JMX_PORT_PROPERTY = "com.sun.management.jmxremote.port";
    private static final String OS_NAME = "os.name";

    private static final String MANIFEST_FILE = "META-INF/MANIFEST.MF";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";
    private static final String LINUX = "linux";
    private static final String WINDOWS = "windows";

    private static final Logger LOG = Logger.getLogger(ServerInfo.class.getName());

    ServerInfo() {
        LOG.fine(new StringBuilder("Create new instance: ").append(this.getClass().getName()).append(".").toString());

        try {
            // Class.forName runs the static initializers of these JDBC classes; a missing class is
            // only logged, and construction goes on.
            Class.forName("oracle.jdbc.driver.OracleDriver");
            Class.forName("oracle.ucp.jdbc.PoolDataSourceImpl");
        } catch (ClassNotFoundException e) {
            LOG.warning("The oracle.jdbc.driver.OracleDriver can not be loaded.");
            LOG.log(Level.FINEST, e.getMessage(), e);
        }

        httpProxyHost = System.getProperty(HTTP_PROXY_HOST, "");
        // A non-numeric value throws NumberFormatException out of the constructor.
        httpProxyPort = Integer.parseInt(System.getProperty(HTTP_PROXY_PORT, String.valueOf(PORT_DEFAULT)));
        httpProxyUser = System.getProperty(HTTP_PROXY_USER, "");
        httpProxyPass = System.getProperty(HTTP_PROXY_PASS, "");
        httpNonProxyHosts = System.getProperty(HTTP_NON_PROXY_HOSTS, "");

        try {
            // Integer.parseInt(null) also throws NumberFormatException, so an unset property gives
            // 0, just as a malformed one does.
            jmxPort = Integer.parseInt(System.getProperty(JMX_PORT_PROPERTY));
        } catch (NumberFormatException e) {
            jmxPort = 0;
        }
        try {
            List<String> args = new ArrayList<>();
            for (String string : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                args.add(string);
            }
            // A sorted copy keeps the argument order stable whatever the launch order; any failure
            // leaves an empty list.
            Collections.sort(args);
            inputArguments = Collections.unmodifiableList(args);

        } catch (Exception e) {
            LOG.warning("Can not load input arguments.");
            LOG.log(Level.FINEST, e.getMessage(), e);
            inputArguments = new ArrayList<String>();
        }

        // The host must be resolved first, because serverName below, checkUrl's fallback and the
        // container loaders build on it.
        host = loadHost();
        port = DEFAULT_PORT;
        // Default name, so host H gives "H:80"; the container loaders overwrite it when their
        // lookup succeeds.
        serverName = new StringBuilder(host).append(":").append(port).toString();
        weblogicDomainHome = "";
        weblogicDomainName = "";
        adminHost = host;
        adminPort = DEFAULT_PORT;

        // Checked in this order, so a JVM with both the WebLogic and Catalina home properties is
        // treated as WebLogic. Jetty gets no port or name lookup.
        if (System.getProperty(WEBLOGIC_HOME) != null) {
            isWeblogic = true;
            loadWeblogicInfo();
        } else if (System.getProperty(CATALINA_HOME) != null) {
            isTomcat = true;
            loadTomcatInfo();
        } else if (System.getProperty(JETTY_SERVER_VERSION) != null) {
            isJetty = true;
        } else {
            String msg = "Server not suported! Check if the server is a Weblogic, Tomcat or Jetty and his \"home\" properties.";
            LOG.severe(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Substring match on the lower-cased os.name, so any name containing "linux" or "windows"
        // is accepted; anything else throws below.
        isLinux = System.getProperty(OS_NAME).toLowerCase().contains(LINUX);
        isWindows = System.getProperty(OS_NAME).toLowerCase().contains(WINDOWS);

        if (!isLinux && !isWindows) {
            String msg = "Server not suported! Check if the server is a Linux or Windows.";
            LOG.severe(msg);
            throw new UnsupportedOperationException(msg);
        }

        // Runs only after both support checks have passed.
        loadVersion();

    }

    public static String getHostDefault() {
        return HOST_DEFAULT;
    }

    public static int getPortDefault() {
        return PORT_DEFAULT;
    }

    public static String getDefaultFilter() {
        return PHILIPS_PACKAGES;
    }

    @Override
    public long currentTime() {
        // Truncated to whole seconds, so 1999 ms gives 1.
        return new Date().getTime() / THREAD_TIME;
    }

    @Override
    public long currentTimeMillis() {
        return new Date().getTime();
    }

    @Override
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    @Override
    public String getContextPath() {
        return contextPath;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    @Override
    public int getJmxPort() {
        return jmxPort;
    }

    @Override
    public List<String> getInputArguments() {
        // Wraps the already unmodifiable list again; the contents are fixed at construction.
        return Collections.unmodifiableList(inputArguments);
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean isTomcat() {
        return isTomcat;
    }

    @Override
    public boolean isWeblogic() {
        return isWeblogic;
    }

    @Override
    public boolean isJetty() {
        return isJetty;
    }

    @Override
    public boolean isLinux() {
        return isLinux;
    }

    @Override
    public boolean isWindows() {
        return isWindows;
    }

    @Override
    public String getTomcatHome() {
        // Read from the system property on every call, not cached.
        return System.getProperty(CATALINA_HOME);
    }

    @Override
    public String getWeblogicHome() {
        return System.getProperty(WEBLOGIC_HOME);
    }

    @Override
    public String getWeblogicDomainHome() {
        return weblogicDomainHome;
    }

    @Override
    public String getWeblogicDomainName() {
        return weblogicDomainName;
    }

    @Override
    public String getAdminHost() {
        return adminHost;
    }

    @Override
    public int getAdminPort() {
        return adminPort;
    }

    @Override
    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    @Override
    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    @Override
    public String getHttpProxyUser() {
        return httpProxyUser;
    }

    @Override
    public String getHttpProxyPass() {
        return httpProxyPass;
    }

    @Override
    public String getHttpNonProxyHosts() {
        return httpNonProxyHosts;
    }

    /**
     * Collects every IPv4 address of every interface in enumeration order and returns the first
     * one that is not 127.0.0.1. With no interfaces, only loopback, or a SocketException, it
     * returns 127.0.0.1.
     */
    private String loadHost() {
        List<String> hosts = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                addHost(hosts, networkInterfaces);
            }

        } catch (SocketException e) {
            LOG.warning("Can not load the ip. Please, look at your network configuration.");
            LOG.log(Level.FINEST, e.getMessage(), e);

        }

        String ip = null;
        for (String h : hosts) {
            if (!HOST_DEFAULT.equals(h)) {
                ip = h;
                break;
            }
        }
        if (ip == null) {
            ip = HOST_DEFAULT;
        }
        return ip;
    }

    /**
     * Takes exactly one interface from the enumeration per call, which is what moves the caller's
     * hasMoreElements loop forward. IPv6 addresses are ignored.
     */
    private void addHost(List<String> hosts, Enumeration<NetworkInterface> networkInterfaces) {
        Enumeration<InetAddress> addresses = networkInterfaces.nextElement().getInetAddresses();
        while (addresses.hasMoreElements()) {
            InetAddress inet = addresses.nextElement();
            if (inet instanceof Inet4Address) {
                hosts.add(inet.getHostAddress());
            }
        }
    }

    /**
     * Starts from the current port and name so a failed lookup leaves them unchanged. Reads the
     * server runtime's Name and ListenPort, then the default domain's ConfigurationVersion and
     * RootDirectory.
     */
    private void loadWeblogicInfo() {

        int weblogicPort = port;
        String weblogicName = serverName;
        String weblogicVersion = "";

        LOG.config("Load Weblogic info server.");

        try {

            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName service = new ObjectName("com.bea:Name=RuntimeService,Type=weblogic.management.mbeanservers.runtime.RuntimeServiceMBean");
            ObjectName rt = (ObjectName) server.getAttribute(service, "ServerRuntime");
            weblogicName = (String) server.getAttribute(rt, NAME);
            Object obj = server.getAttribute(rt, LISTEN_PORT);
            // ListenPort may come back as a number or a string; any other type keeps the default
            // port.
            if (obj instanceof Number) {
                weblogicPort = ((Number) server.getAttribute(rt, LISTEN_PORT)).intValue();
            } else if (obj instanceof String) {
                weblogicPort = Integer.parseInt((String) server.getAttribute(rt, LISTEN_PORT));
            }

            // The platform MBean server's default domain serves as the domain name used to address
            // the Domain MBean.
            weblogicDomainName = server.getDefaultDomain();
            ObjectName domain = new ObjectName(new StringBuilder("com.bea:Name=").append(weblogicDomainName).append(",Type=Domain").toString());
            weblogicVersion = (String) server.getAttribute(domain, "ConfigurationVersion");
            this.weblogicDomainHome = (String) server.getAttribute(domain, "RootDirectory");

            // Assigned only after every lookup above succeeds, so a failure keeps the defaults,
            // though weblogicDomainName may already be set by then.
            port = weblogicPort;
            serverName = weblogicName;

            final String WLS_SERVER = "weblogic.management.server";
            String wlsServer = System.getProperty(WLS_SERVER);
            // The admin host is the host part of the weblogic.management.server URL, or this host
            // when it is not a valid URL.
            adminHost = checkUrl(wlsServer);
            // Called after port is updated, so its fallback is this server's own listen port.
            adminPort = getWeblogicAdminPort(server);

        } catch (Exception e) {
            LOG.warning("Can not load the information about: server name and port.");
            LOG.log(Level.FINEST, e.getMessage(), e);
        }

        if (!weblogicVersion.trim().isEmpty() && !weblogicVersion.contains("12.1.2") && !weblogicVersion.contains("12.2.1")) {
            StringBuilder builder = new StringBuilder("The version is not suported: Weblogic ").append(weblogicVersion).append(".");
            LOG.severe(builder.toString());
            throw new UnsupportedOperationException(builder.toString());
        }

    }

    /**
     * Reads ListenPort of the MBean named AdminServer; a missing MBean, an unexpected type or a
     * JMX error falls back to the current port.
     */
    private int getWeblogicAdminPort(MBeanServer server) {
        int wlsPort;
        try {
            ObjectName adm = new ObjectName("com.bea:Name=AdminServer,Type=Server");
            Object objAdm = server.getAttribute(adm, LISTEN_PORT);
            if (objAdm instanceof Number) {
                wlsPort = ((Number) server.getAttribute(adm, LISTEN_PORT)).intValue();
            } else if (objAdm instanceof String) {
                wlsPort = Integer.parseInt((String) server.getAttribute(adm, LISTEN_PORT));
            } else {
                wlsPort = port;
            }
        } catch (MalformedObjectNameException | AttributeNotFoundException | InstanceNotFoundException | MBeanException | ReflectionException e) {
            LOG.warning("Can not load the Weblogic admin port.");
            LOG.log(Level.FINEST, e.getMessage(), e);
            wlsPort = port;
        }
        return wlsPort;
    }

    private void loadTomcatInfo() {
        int tomcatPort = port;
        String tomcatName = serverName;

        LOG.config("Load Tomcat info server.");

        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Finds connector MBeans in any domain whose protocol attribute is HTTP/1.1 and takes
            // the port key of whichever the set yields first, so port 8080 gives the name
            // "Tomcat:8080".
            Set<ObjectName> objs = server.queryNames(new ObjectName("*:type=Connector,*"), Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
            if (objs.isEmpty()) {
                // Thrown only to reach the catch below, which logs and keeps the default port and
                // name.
                throw new IllegalStateException("No localhost addresses identify.");
            } else {
                tomcatPort = Integer.parseInt(objs.iterator().next().getKeyProperty(PORT_STR));
                tomcatName = new StringBuilder("Tomcat:").append(tomcatPort).toString();
            }

            port = tomcatPort;
            serverName = tomcatName;

        } catch (Exception e) {
            LOG.warning("Can not load the information about: server name and port.");
            LOG.log(Level.FINEST, e.getMessage(), e);
        }

    }

    private void loadVersion() {

        this.version = "";
        InputStream inputStream = null;

        try {
            // Reads whichever META-INF/MANIFEST.MF the context class loader finds first; any
            // failure leaves the version empty.
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(MANIFEST_FILE);
            this.version = new Manifest(inputStream).getMainAttributes().getValue(IMPLEMENTATION_VERSION);
        } catch (Exception e) {
            LOG.log(Level.WARNING, e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, e.getMessage(), e);
                }
            }
        }

        // getValue returns null when the attribute is absent; this keeps getVersion from ever
        // returning null.
        if (this.version == null) {
            this.version = "";
        }

    }

    /**
     * Returns the host part of url, falling back to the local host when it cannot be parsed.
     */
    private String checkUrl(String url) {
        String hostChecked;
        try {
            hostChecked = new URL(url).getHost();

        } catch (MalformedURLException e1) {
            hostChecked = host;
        }

        return hostChecked;
    }

}
