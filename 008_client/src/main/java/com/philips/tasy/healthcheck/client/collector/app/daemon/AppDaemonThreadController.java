package com.philips.tasy.healthcheck.client.collector.app.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.logging.Logger;

/**
 * This class are responsible for create a singleton instance and all methods
 * for start and stop the <code>AppDaemonThread</code> instance.
 * 
 * @see AppDaemonThread
 */
public final class AppDaemonThreadController {

    private AppDaemonThread daemonThread;
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * instance.
     */
    private static volatile AppDaemonThreadController appController = null;
    private static final Logger LOG = Logger
            .getLogger(AppDaemonThreadController.class.getName());

    /**
     * In order to create a Singleton.
     */
    private AppDaemonThreadController() {
        LOG.fine(new StringBuilder("Create new instance: ")
                .append(this.getClass().getName()).append(".").toString());
    }

    /**
     * Retrieves thread safe supported singleton instance.
     * 
     * @return thread safe supported singleton instance.
     */
    public static AppDaemonThreadController getInstance() {
        if (appController == null) {
            synchronized (AppDaemonThreadController.class) {
                if (appController == null) {
                    appController = new AppDaemonThreadController();
                }
            }
        }
        return appController;
    }

    /**
     * Static method to stop the thread and free the instance singleton.
     */
    public static synchronized void close() {
        if (appController != null) {
            appController.innerClose();
        }
        appController = null;
    }

    /**
     * Create a <code>AppDaemonThread</code> and load the first information of
     * applications. If a thread already exists, its history is popped into the
     * tool and a new thread is created.
     * 
     * @param collectorTool
     *            the monitor tool metadata
     * 
     * @see AppDaemonThread
     */
    public synchronized void loadAppInfo(final MonitorTool collectorTool) {
        // At most one daemon thread exists per controller; the lock keeps close() from clearing
        // it while it is in use.
        if (this.daemonThread == null) {
            this.daemonThread = new AppDaemonThread();
            this.daemonThread.loadCurrentInfo(collectorTool);
        } else {
            // History is popped into the tool before the old thread is stopped, so collected
            // values are not lost; the recursive call then takes the null branch and starts a
            // fresh thread.
            this.daemonThread.popHistoryInfo(collectorTool);
            this.innerClose();
            this.loadAppInfo(collectorTool);
        }
    }

    /**
     * Stop the <code>AppDaemonThread</code>.
     */
    private synchronized void innerClose() {
        if (daemonThread != null) {
            // The thread is closed first, then interrupted to wake it from its wait, then dropped
            // so the next load builds a new one.
            daemonThread.close();
            daemonThread.interrupt();
            daemonThread = null;
        }
    }
}
