/*
 * Starts a ServerMonitor on a free port and stops it through the Guava service API. It checks that
 * this ends the service within five seconds without running the stop callback, and that the port
 * can be bound again afterwards.
 */
package com.philips.tasy.agent.commons.http;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ServerMonitorTest {

    /**
     * Port 0 lets the system choose a free port, which is released when the socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void stoppingTheServiceFromOutsideEndsItAndFreesThePort() throws Exception {
        AtomicBoolean stopped = new AtomicBoolean();
        int port = freePort();
        ServerMonitor monitor = new ServerMonitor(() -> stopped.set(true), port);
        monitor.startAsync().awaitRunning();
        monitor.stopAsync().awaitTerminated(5, TimeUnit.SECONDS);
        // The callback runs only on a stop signal received on the port; stopping the service
        // directly must not trigger it.
        assertFalse(stopped.get());
        // Binding the port throws a BindException if the monitor still holds it, so this line
        // succeeding shows the port was freed.
        new ServerSocket(port).close();
    }
}
