package com.philips.tasy.healthcheck.commons.localinfo;

/**
 * Holds the process-wide IServerInfo, built lazily on first use or replaced through setIntance.
 */
public final class ServerInfoFactory {

    private static volatile IServerInfo serverInfo;

    private ServerInfoFactory() {
        // DO nothing
    }

    public static IServerInfo getInstance() {
        if (serverInfo == null) {
            // Locks on ServerInfo.class, not this class, so close, which locks
            // ServerInfoFactory.class, does not exclude a concurrent creation.
            synchronized (ServerInfo.class) {
                if (serverInfo == null) {
                    serverInfo = new ServerInfo();
                }
            }
        }

        return serverInfo;
    }

    public static synchronized void close() {
        serverInfo = null;
    }

    /**
     * Replaces the shared instance directly, so later getInstance calls return the given object.
     */
    public static void setIntance(IServerInfo serverInfoMock) {
        serverInfo = serverInfoMock;
    }

}
