package com.philips.tasy.agent.commons.http;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.philips.app.log.PhilipsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

/**
 * A thread to monitor the status of a jetty server
 * <p/>
 * The thread will keep a socket open listening on a local port to shutdown the jetty server running in this thread.
 *
 */
public class ServerMonitor extends AbstractExecutionThreadService {
    /**
     * Each message is sent on its own connection; the monitor stops the server when any received
     * first line equals one of them.
     */
    protected final static List<String> DEFAULT_STOP_MESSAGES = Collections.singletonList("STOP");
    private static final PhilipsLogger LOGGER = PhilipsLogger.getLogger(ServerMonitor.class);
    private static final String LOCALHOST_ADDRESS = "127.0.0.1";
    private static final String CHARSET_NAME = "UTF-8";
    private final Stoppable server;
    private final int port;
    private ServerSocket socket;
    private final List<String> stopMessages;

    public ServerMonitor(Stoppable server, int port) {
        this(server, port, DEFAULT_STOP_MESSAGES);
    }

    protected ServerMonitor(Stoppable server, int port, List<String> stopMessages) {
        this.server = server;
        this.port = port;
        this.stopMessages = stopMessages;
    }

    public static void stopServer(int port) throws IOException {
        stopServer(port, DEFAULT_STOP_MESSAGES);
    }

    /**
     * Every message opens a fresh connection because run accepts only one connection and reads one
     * line from it.
     */
    protected static void stopServer(int port, List<String> stopMessages) throws IOException {
        for (String message : stopMessages) {
            LOGGER.info(String.format("*** sending jetty %s request", message));
            sendSocketMessage(port, message);
        }
    }

    private static void sendSocketMessage(int port, String message) throws IOException {

        // A ConnectException means nothing listens on the port and is only logged; other
        // IOExceptions reach the caller once the socket is closed.
        try (Socket s = new Socket(InetAddress.getByName(LOCALHOST_ADDRESS), port)) {
            OutputStream out = s.getOutputStream();
            // The receiver reads with readLine, so the CRLF terminator is needed for the line to
            // be complete.
            out.write(message.concat("\r\n").getBytes(CHARSET_NAME));
            out.flush();
        } catch (ConnectException e) {
            LOGGER.info("Could not connect. Probably no instance is running.");
        }
    }

    @Override
    protected void startUp() throws Exception {
        socket = new ServerSocket(port, 1, InetAddress.getByName(LOCALHOST_ADDRESS));
    }

    @Override
    protected void shutDown() {
        try {
            // don't accept any more connections
            socket.close();
        } catch (IOException e) {
            LOGGER.error("Exception shutting down app", e);
        }
    }

    /**
     * A stop from outside the monitor (the service manager stopping) closes the socket, so that the
     * pending accept ends and run returns.
     */
    @Override
    protected void triggerShutdown() {
        shutDown();
    }

    @Override
    public void run() {

        // The service runs run only once, so the monitor handles a single connection and then the
        // thread ends.
        if (!isRunning()) {
            return;
        }

        LOGGER.info("Running jetty stop thread.");
        String s;

        // accept blocks until a client connects; closing socket from shutDown interrupts it with a
        // SocketException, which is logged below rather than rethrown.
        try (Socket accept = socket.accept()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(accept.getInputStream(), CHARSET_NAME));
            s = reader.readLine();

            // A line that matches no stop message is ignored, and since run returns after this,
            // the monitor stops listening without stopping the server.
            if (stopMessages.contains(s)) {
                try {
                    LOGGER.info("Stopping jetty embedded server.");
                    // don't accept any more connections
                    socket.close();
                    // stop the actual jetty server
                    server.stop();
                } catch (Error e) {
                    LOGGER.warn("Warning while stopping jetty embedded server: {}.", e.getMessage());
                }
            }
        } catch (SocketException e) {
            LOGGER.warn("Warning while running jetty stop thread: {}.", e.getMessage());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
