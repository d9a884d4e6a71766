package com.philips.tasy.healthcheck.client.collector;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

/**
 * Work with the operational system (Linux) to get (collect) the information
 * required.
 * 
 */
public final class LinuxWorker extends Thread {

    /**
     * Waited on by this thread so the caller can bound how long the command may run.
     */
    private final Process process;

    private static final Logger LOG = Logger.getLogger(LinuxWorker.class.getName());

    /**
     * Create a new instance needed to safe call the operational system, not
     * losing control over the process.
     * 
     * @param process
     *            The process call to the system (right after the
     *            Runtime.exec()).
     */
    private LinuxWorker(final Process process) {
        final String threadName = "Tasy-healthcheck-" + getClass().getSimpleName();

        LOG.fine("Create new instance: " + getClass().getName() + ", this is a thread, name: " + threadName + ", Daemon: " + true + ", Priority: MIN_PRIORITY" + ".");

        this.process = process;

        this.setName(threadName);
        this.setDaemon(true);
        this.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        try {
            // Blocks until the command exits; the caller's join timeout limits how long anyone
            // waits for this.
            this.process.waitFor();
        } catch (final InterruptedException e) {
            LOG.warning("Something gone wrong. The command to operational system not working, not stopping or is blocking.");
            LOG.log(Level.FINEST, e.getMessage(), e);

            Thread.currentThread().interrupt();
        }
    }

    /**
     * Execute a command in the operational system, using Runtime.exec, to do that we need
     * an LinuxWorker instance.
     * 
     * @param exec
     *            The command instance.
     * @param time
     *            The time in seconds to wait for the process to end. The
     *            process is destroyed afterwards.
     * @return The result execution, or an empty string if interrupted.
     * @throws IOException
     *             If any problem happened while reading the input stream.
     */
    public static String executeWork(final Process exec, final int time) throws IOException {
        final LinuxWorker soWorker = new LinuxWorker(exec);
        soWorker.start();

        try {
            // Returns after the timeout even if the process is still running; the output read
            // below may then block until the stream ends.
            soWorker.join(time * 1000L);

            return IOUtils.toString(exec.getInputStream(), StandardCharsets.UTF_8.name());
        } catch (final InterruptedException e) {
            soWorker.interrupt();
            Thread.currentThread().interrupt();
        } finally {
            // Always kills the process, whether it finished, timed out or the read failed.
            exec.destroy();
        }

        // Reached only when interrupted; the interrupt flag has been restored for the caller.
        return "";
    }
}
