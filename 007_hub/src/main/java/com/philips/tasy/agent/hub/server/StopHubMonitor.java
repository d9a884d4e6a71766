package com.philips.tasy.agent.hub.server;

import com.philips.tasy.agent.commons.http.ServerMonitor;

import java.io.IOException;

/**
 * Listens on a local port and runs onStop when the stop signal arrives there.
 */
public class StopHubMonitor extends ServerMonitor {

    public StopHubMonitor(Runnable onStop, int port) {
        // Both sides use DEFAULT_STOP_MESSAGES, so the signal that sendStopSignal sends is the one
        // this monitor accepts.
        super(onStop::run, port, DEFAULT_STOP_MESSAGES);
    }

    public static void sendStopSignal(int port) throws IOException {
        stopServer(port, DEFAULT_STOP_MESSAGES);
    }
}
