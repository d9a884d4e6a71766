package com.philips.tasy.agent.client.core.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.philips.tasy.agent.client.core.configuration.AdminConfiguration;
import com.philips.tasy.agent.client.core.configuration.ProxyConfiguration;
import com.philips.tasy.agent.commons.HomeDirLocator;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorIdentity;

import java.io.File;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The agent's settings, bound by Jackson field by field to the configuration file in the agent
 * home (see ConfigurationProvider). Fields left out of the file keep the defaults below; the
 * idle restart time and the proxy fall back to the administrator's values (AdminConfiguration)
 * when the file sets none. An identity handed out by the hub is never written to the file, and
 * while there is one the https and stop ports are the hub's.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TasyAgentConfiguration {

    /**
     * These apply when the file sets no port. While the hub's identity holds an entry, the https
     * and stop ports are the hub's instead.
     */
    public static final int DEFAULT_LISTEN_PORT = 14080;
    public static final int DEFAULT_SSL_LISTEN_PORT = 14443;
    public static final int DEFAULT_STOP_PORT = 14005;

    /**
     * Loader of the jars in extra/, set by the client's main before any command runs.
     */
    private static URLClassLoader extraClassPathLoader;

    /**
     * The ports; the defaults above when unset.
     */
    private Integer listenPort;
    private Integer sslListenPort;
    private Integer stopPort;

    /**
     * Holds mods.srv and the modules; the agent home when unset.
     */
    private String baseDir;

    /**
     * Jetty's working files; "temp" under the base dir when unset.
     */
    private String baseTempDir;

    /**
     * Minutes; the administrator's value when unset.
     */
    private Integer idleRestartTime;

    /**
     * This is the file's proxy only; getProxy adds the administrator's fallback.
     */
    private ProxyConfiguration proxy;

    private String repositoryUrl;
    private String repositoryContextPath;
    /**
     * A primitive field, so a file without it reads as false, and NON_NULL never drops it when
     * writing.
     */
    private boolean autoUpdate;

    /**
     * A file that names logConfiguration replaces the whole set, so leaving out ROOT there drops
     * the ROOT=INFO default.
     */
    private Set<LogEntryConfig> logConfiguration =
            new LinkedHashSet<>(Collections.singleton(new LogEntryConfig().setName("ROOT").setLevel("INFO")));

    /**
     * Ignored both ways, so the hub's identity is never read from the file or written to it.
     */
    @JsonIgnore
    private OrchestratorIdentity identity;

    @JsonIgnore
    private AdminConfiguration adminConfiguration;

    public static URLClassLoader getExtraClassPathLoader() {
        return extraClassPathLoader;
    }

    public static void setExtraClassPathLoader(URLClassLoader extraClassPathLoader) {
        TasyAgentConfiguration.extraClassPathLoader = extraClassPathLoader;
    }

    /**
     * The administrator's configuration is fetched at most once per instance, on first need.
     */
    private AdminConfiguration admin() {
        if (adminConfiguration == null) {
            adminConfiguration = AdminConfiguration.get();
        }
        return adminConfiguration;
    }

    public int getListenPort() {
        // The plain listen port never comes from the hub.
        return listenPort != null ? listenPort : DEFAULT_LISTEN_PORT;
    }

    public int getSslListenPort() {
        // An identity without an entry falls back to the file. For example, an entry with starting
        // port 15443 gives 15443 whatever the file holds.
        return hasIdentity() && identity.hasEntry() ? identity.getEntry().getStartingPort()
                : sslListenPort != null ? sslListenPort : DEFAULT_SSL_LISTEN_PORT;
    }

    public int getStopPort() {
        return hasIdentity() && identity.hasEntry() ? identity.getEntry().getStoppingPort()
                : stopPort != null ? stopPort : DEFAULT_STOP_PORT;
    }

    public String getBaseDir() {
        return baseDir != null ? baseDir : HomeDirLocator.getHomeDir().getFile().getAbsolutePath();
    }

    public File getBaseTempDirFile() {
        return baseTempDir != null ? new File(baseTempDir) : new File(getBaseDir(), "temp");
    }

    public boolean hasIdleRestartTime() {
        // Zero or a negative value means no idle restart.
        return getIdleRestartTime() > 0;
    }

    public int getIdleRestartTime() {
        return idleRestartTime != null ? idleRestartTime : admin().getIdleRestartTime();
    }

    public boolean hasProxy() {
        return getProxy() != null;
    }

    /**
     * The file's proxy, else the administrator's when it has any value.
     */
    public ProxyConfiguration getProxy() {
        if (proxy != null) {
            return proxy;
        }
        AdminConfiguration admin = admin();
        // An administrator proxy whose values are all empty counts as no proxy.
        return admin.hasProxy() && admin.getProxy().anyFilled() ? admin.getProxy() : null;
    }

    public void setProxy(ProxyConfiguration proxy) {
        this.proxy = proxy;
    }

    /**
     * The proxy as the file holds it, without the administrator's fallback.
     */
    ProxyConfiguration getFileProxy() {
        // Encrypting and decrypting go through this, so the administrator's proxy never gets
        // encrypted into the file.
        return proxy;
    }

    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public String getRepositoryContextPath() {
        return repositoryContextPath;
    }

    public void setRepositoryContextPath(String repositoryContextPath) {
        this.repositoryContextPath = repositoryContextPath;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public Set<LogEntryConfig> getLogConfiguration() {
        return logConfiguration;
    }

    public void setLogConfiguration(Set<LogEntryConfig> logConfiguration) {
        this.logConfiguration = logConfiguration;
    }

    public boolean hasIdentity() {
        return identity != null;
    }

    public OrchestratorIdentity getIdentity() {
        return identity;
    }

    void setIdentity(OrchestratorIdentity identity) {
        this.identity = identity;
    }

    /**
     * Takes the settings this configuration leaves unset (the config window sets none of them)
     * from the given one.
     */
    void keepServerSettings(TasyAgentConfiguration from) {
        // Only null fields here take the other value, which may itself be null. The proxy,
        // repository, auto update and log settings always come from this object.
        listenPort = listenPort != null ? listenPort : from.listenPort;
        sslListenPort = sslListenPort != null ? sslListenPort : from.sslListenPort;
        stopPort = stopPort != null ? stopPort : from.stopPort;
        baseDir = baseDir != null ? baseDir : from.baseDir;
        baseTempDir = baseTempDir != null ? baseTempDir : from.baseTempDir;
        idleRestartTime = idleRestartTime != null ? idleRestartTime : from.idleRestartTime;
        // Keeping the identity keeps the hub's ports in force after the window saves.
        identity = identity != null ? identity : from.identity;
    }
}
