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

    /**
     * The command's output and the error reading it, if any: read by this thread, taken by the
     * caller once it has ended.
     */
    private String output = "";
    private IOException error;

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
            // Reads the output until the command closes it, then waits for it to exit; the caller's
            // join timeout limits how long anyone waits for this.
            this.output = IOUtils.toString(this.process.getInputStream(), StandardCharsets.UTF_8.name());
            this.process.waitFor();
        } catch (final IOException e) {
            this.error = e;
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
     * @return The result execution, or an empty string if interrupted or still running after
     *         the time.
     * @throws IOException
     *             If any problem happened while reading the input stream.
     */
    public static String executeWork(final Process exec, final int time) throws IOException {
        final LinuxWorker soWorker = new LinuxWorker(exec);
        soWorker.start();

        try {
            // Returns after the timeout even if the process is still running; its output is then
            // not waited for and the process is destroyed below.
            soWorker.join(time * 1000L);

            if (soWorker.isAlive()) {
                return "";
            }
            if (soWorker.error != null) {
                throw soWorker.error;
            }
            return soWorker.output;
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
