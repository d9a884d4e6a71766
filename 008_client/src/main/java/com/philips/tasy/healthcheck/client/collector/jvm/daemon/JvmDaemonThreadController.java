package com.philips.tasy.healthcheck.client.collector.jvm.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.logging.Logger;

/**
 * Controller responsible for initialize the daemon threads or to destroy them.
 * 
 */
public final class JvmDaemonThreadController {

	private JvmDaemonThread daemonThread;
	/**
	 * Volatile is required for the double-checked locking in getInstance, so no thread can see a
	 * partly built controller.
	 */
	private static volatile JvmDaemonThreadController jvmController;
	private static final Logger LOG = Logger.getLogger(JvmDaemonThreadController.class.getName());

	private JvmDaemonThreadController() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * Get the instance of {@link JvmDaemonThreadController}, creating it if needed.
	 * 
	 * @return instance of controller.
	 */
	public static JvmDaemonThreadController getInstance() {
		if (jvmController == null) {
			synchronized (JvmDaemonThreadController.class) {
				if (jvmController == null) {
					jvmController = new JvmDaemonThreadController();
				}
			}
		}

		return jvmController;
	}

	/**
	 * Close daemon thread controller.
	 */
	public static synchronized void close() {
		// Synchronized on the class, the same lock getInstance uses when creating, so close and
		// creation never interleave. The next getInstance builds a new controller.
		if (jvmController != null) {
			jvmController.innerClose();
		}

		jvmController = null;
	}

	/**
	 * Load current items (if have some items to load).
	 * 
	 * @param monitorTool
	 *            metadata to be add in monitor tool.
	 */
	public void loadJvmInfo(MonitorTool monitorTool) {

		// The first call starts a thread and loads current data. Each later call reports the
		// history gathered since, discards the thread and recurses once; the field is null by
		// then, so a fresh thread starts.
		if (daemonThread == null) {
			daemonThread = new JvmDaemonThread();

			daemonThread.loadCurrentInfo(monitorTool);
		} else {
			daemonThread.popHistoryInfo(monitorTool);

			innerClose();

			loadJvmInfo(monitorTool);
		}
	}

	/**
	 * close the daemon thread.
	 */
	private void innerClose() {
		if (daemonThread != null) {
			// The interrupt wakes the thread if it is sleeping or waiting. The field is cleared so
			// the next load builds a new thread.
			daemonThread.close();
			daemonThread.interrupt();
			daemonThread = null;
		}
	}

}
