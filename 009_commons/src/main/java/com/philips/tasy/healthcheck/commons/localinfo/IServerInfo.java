/*
 * Contract for the local server's clock, identity, container type, operating system, admin
 * endpoint and HTTP proxy settings. ServerInfo implements it, and ServerInfoFactory hands out the
 * shared instance, which can be replaced.
 */
package com.philips.tasy.healthcheck.commons.localinfo;

import java.util.List;

public interface IServerInfo {

    /**
     * Whole seconds; currentTimeMillis gives milliseconds.
     */
    public long currentTime();
    public long currentTimeMillis();

    public void setContextPath(String contextPath);

    public String getContextPath();

    public String getHost();

    public int getPort();

    public String getServerName();

    public int getJmxPort();

    public List<String> getInputArguments();

    public String getVersion();

    public boolean isTomcat();

    public boolean isWeblogic();

    public boolean isJetty();

    public boolean isLinux();

    public boolean isWindows();

    public String getTomcatHome();

    public String getWeblogicHome();

    public String getWeblogicDomainHome();

    public String getWeblogicDomainName();

    public String getAdminHost();

    public int getAdminPort();

    public String getHttpProxyHost();

    public int getHttpProxyPort();

    public String getHttpProxyUser();

    public String getHttpProxyPass();

    public String getHttpNonProxyHosts();

}
