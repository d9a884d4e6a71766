package com.philips.tasy.agent.client.core.configuration;

import java.util.Objects;
import java.util.prefs.Preferences;

/**
 * Administrative part of the configuration.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class AdminConfiguration {

    /**
     * Indicates whether exiting the application is allowed.
     */
    private boolean allowExit;

    /**
     * Idle time after which the application is restarted; zero or less disables the restart.
     */
    private int idleRestartTime;

    private ProxyConfiguration proxy;

    /**
     * Loads the admin configuration from the system preferences.
     * @return the admin configuration
     */
    public static AdminConfiguration get() {
        AdminConfiguration ac = new AdminConfiguration();
        // Reads the "tasy-agent" node under the system preferences root, so every user on the
        // machine sees the same values.
        Preferences root = java.util.prefs.Preferences.systemRoot().node("tasy-agent");
        // Exit stays allowed unless the preference is stored as false.
        ac.setAllowExit(root.getBoolean("allow-exit", true));
        ac.setIdleRestartTime(root.getInt("idle-restart-time", 0));
        Preferences pref = root.node("proxy");
        // The proxy node is always passed on, so hasProxy() is true after get() even when nothing
        // is stored there.
        ac.setProxy(ProxyConfiguration.from(pref));

        return ac;
    }

    public boolean shouldAllowExit() {
        return allowExit;
    }

    public void setAllowExit(boolean allowExit) {
        this.allowExit = allowExit;
    }

    public boolean hasIdleRestartTime() {
        // Zero and negative values both mean no idle restart.
        return idleRestartTime > 0;
    }

    public int getIdleRestartTime() {
        return idleRestartTime;
    }

    public void setIdleRestartTime(int idleRestartTime) {
        this.idleRestartTime = idleRestartTime;
    }

    public boolean hasProxy() { return Objects.nonNull(proxy); }

    public ProxyConfiguration getProxy() { return proxy; }

    public void setProxy(ProxyConfiguration proxy) { this.proxy = proxy; }
}
