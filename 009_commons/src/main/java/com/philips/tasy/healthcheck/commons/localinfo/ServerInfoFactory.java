/*
 * Holds the one shared IServerInfo and creates a ServerInfo on first request. close clears it and
 * setIntance replaces it; the next getInstance returns whatever is stored.
 */
package com.philips.tasy.healthcheck.commons.localinfo;

public final class ServerInfoFactory {

    private static volatile IServerInfo serverInfo;

    private ServerInfoFactory() {
        // DO nothing
    }

    public static IServerInfo getInstance() {
        // Read once, so a concurrent close cannot turn the checked instance into null.
        IServerInfo result = serverInfo;
        if (result == null) {
            synchronized (ServerInfo.class) {
                result = serverInfo;
                if (result == null) {
                    // Construction can throw UnsupportedOperationException; the field then stays
                    // null, and a later call tries again.
                    serverInfo = result = new ServerInfo();
                }
            }
        }

        return result;
    }

    public static synchronized void close() {
        serverInfo = null;
    }

    public static void setIntance(IServerInfo serverInfoMock) {
        serverInfo = serverInfoMock;
    }

}
