package com.philips.tasy.healthcheck.client.collector.linux.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.logging.Logger;

/**
 * Controller responsible for initialize the daemon threads or to destroy them.
 * 
 */
public final class LinuxDaemonThreadController {

	private LinuxDaemonThread daemonThread;
	/**
	 * Volatile is required for the double-checked locking in getInstance, so no thread can see a
	 * partly built controller.
	 */
	private static volatile LinuxDaemonThreadController linuxController;
	private static final Logger LOG = Logger.getLogger(LinuxDaemonThreadController.class.getName());

	private LinuxDaemonThreadController() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * Get the instance of {@link LinuxDaemonThreadController}, creating it if needed.
	 * 
	 * @return instance of controller.
	 */
	public static LinuxDaemonThreadController getInstance() {
		if (linuxController == null) {
			synchronized (LinuxDaemonThreadController.class) {
				if (linuxController == null) {
					linuxController = new LinuxDaemonThreadController();
				}
			}
		}

		return linuxController;
	}

	/**
	 * Close daemon thread controller.
	 */
	public static synchronized void close() {

		// Uses the same class lock as creation in getInstance. After this call, getInstance
		// returns a new controller with no thread.
		if (linuxController != null) {
			linuxController.innerClose();
		}

		linuxController = null;
	}

	/**
	 * Load current items (if have some items to load).
	 * 
	 * @param monitorTool
	 *            metadata to be add in monitor tool.
	 */
	public void loadLinuxInfo(MonitorTool monitorTool) {

		// The first call starts a thread and loads current data. Later calls report the collected
		// history, discard the thread and recurse once, which starts a fresh thread.
		if (daemonThread == null) {
			daemonThread = new LinuxDaemonThread();
			daemonThread.loadCurrentInfo(monitorTool);
		} else {
			daemonThread.popHistoryInfo(monitorTool);

			innerClose();

			loadLinuxInfo(monitorTool);
		}
	}

	/**
	 * close the daemon thread.
	 */
	private void innerClose() {
		if (daemonThread != null) {
			// The interrupt wakes a sleeping or waiting thread. The field is cleared so the next
			// load creates a new thread.
			daemonThread.close();
			daemonThread.interrupt();
			daemonThread = null;
		}
	}

}
