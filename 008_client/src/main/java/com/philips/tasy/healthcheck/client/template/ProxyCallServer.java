/*
 * Resolves the HTTP proxy host, port, user and password once, in the constructor, from a source
 * chosen by EnProxy. JVM takes them from the server info object, ARGUMENTS from the process's
 * input arguments, and any other value uses empty strings with the default port. After
 * construction the values are only read through package-private getters, and nothing in the class
 * changes them.
 */
package com.philips.tasy.healthcheck.client.template;

import com.philips.tasy.healthcheck.commons.localinfo.IServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfo;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.List;
import java.util.logging.Logger;

final class ProxyCallServer {

    private final EnProxy enProxy;
    private String httpProxyHost;
    private int httpProxyPort;
    private String httpProxyUser;
    private String httpProxyPass;
    private static final Logger LOG = Logger.getLogger(ProxyCallServer.class.getName());

    ProxyCallServer(final EnProxy enProxy) {
        LOG.fine(new StringBuilder("Create new instance: ").append(this.getClass().getName())
                .append(", proxy type: ").append(enProxy).toString());
        this.enProxy = enProxy;
        this.loadProxy();
    }

    EnProxy getType() {
        return this.enProxy;
    }

    String getHttpProxyHost() {
        return this.httpProxyHost;
    }

    int getHttpProxyPort() {
        return this.httpProxyPort;
    }

    String getHttpProxyUser() {
        return this.httpProxyUser;
    }

    String getHttpProxyPass() {
        return this.httpProxyPass;
    }

    private void loadProxy() {
        final IServerInfo serverInfo = ServerInfoFactory.getInstance();
        // Any value other than JVM or ARGUMENTS, DIRECT included, takes the default branch.
        switch (this.enProxy) {
            case JVM:
                this.loadJVM(serverInfo);
                break;
            case ARGUMENTS:
                this.loadArgument();
                break;
            default:
                this.httpProxyHost = "";
                this.httpProxyPort = ServerInfo.getPortDefault();
                this.httpProxyUser = "";
                this.httpProxyPass = "";
                break;
        }
    }

    private void loadJVM(final IServerInfo serverInfo) {
        this.httpProxyHost = serverInfo.getHttpProxyHost();
        this.httpProxyPort = serverInfo.getHttpProxyPort();
        this.httpProxyUser = serverInfo.getHttpProxyUser();
        this.httpProxyPass = serverInfo.getHttpProxyPass();
    }

    /**
     * Each setting is looked up separately. An absent port argument yields "" and a non-numeric
     * one fails too; either way parseInt throws, which is logged as a warning and replaced by the
     * default port.
     */
    private void loadArgument() {
        this.httpProxyHost = this.getValueFromAttr("http.proxyHost");
        try {
            this.httpProxyPort = Integer.parseInt(this.getValueFromAttr("http.proxyPort"));
        } catch (final NumberFormatException e) {
            LOG.warning(new StringBuilder("Can not read the proxy port, instead it was used the proxy port to ")
                    .append(ServerInfo.getPortDefault()).append(". Please, check the proxy port.").toString());
            this.httpProxyPort = ServerInfo.getPortDefault();
        }
        this.httpProxyUser = this.getValueFromAttr("http.proxyUser");
        this.httpProxyPass = this.getValueFromAttr("http.proxyPassword");
    }

    /**
     * Returns the text after the first '=' of the first argument that contains key anywhere in it.
     * For example, -Dhttp.proxyHost=proxy gives "proxy", and "k=a=b" gives "a=b" because the split
     * limit is 2. A matching argument without '=' is passed over, and "" is returned when nothing
     * matches.
     */
    private String getValueFromAttr(final String key) {
        final List<String> inputArguments = ServerInfoFactory.getInstance().getInputArguments();
        for (final String param : inputArguments) {
            if (param.contains(key)) {
                final String[] split = param.split("=", 2);
                if (split.length > 1) {
                    return split[1];
                }
            }
        }
        return "";
    }

    /**
     * The proxy user and password are left out of this text.
     */
    @Override
    public String toString() {
        return "ProxyCallServer [enProxy=" + this.enProxy + ", httpProxyHost=" + this.httpProxyHost
                + ", httpProxyPort=" + this.httpProxyPort + "]";
    }

}
