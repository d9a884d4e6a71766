package com.philips.tasy.healthcheck.client.collector.linux.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.logging.Logger;

/**
 * Controller responsible for initialize the daemon threads or to destroy them.
 * 
 */
public final class LinuxSysctlDaemonThreadController {

	private LinuxSysctlDaemonThread daemonThread;
	/**
	 * Volatile is required for the double-checked locking in getInstance, so no thread can see a
	 * partly built controller.
	 */
	private static volatile LinuxSysctlDaemonThreadController linuxSysctlController;
	private static final Logger LOG = Logger.getLogger(LinuxSysctlDaemonThreadController.class.getName());

	private LinuxSysctlDaemonThreadController() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * Get the instance of {@link LinuxSysctlDaemonThreadController}, creating it if needed.
	 * 
	 * @return instance of controller.
	 */
	public static LinuxSysctlDaemonThreadController getInstance() {
		if (linuxSysctlController == null) {
			synchronized (LinuxSysctlDaemonThreadController.class) {
				if (linuxSysctlController == null) {
					linuxSysctlController = new LinuxSysctlDaemonThreadController();
				}
			}
		}

		return linuxSysctlController;
	}

	/**
	 * Close daemon thread controller.
	 */
	public static synchronized void close() {

		// Uses the same class lock as creation in getInstance. After this call, getInstance
		// returns a new controller with no thread.
		if (linuxSysctlController != null) {
			linuxSysctlController.innerClose();
		}

		linuxSysctlController = null;
	}

	/**
	 * Load current items (if have some items to load).
	 * 
	 * @param monitorTool
	 *            metadata to be add in monitor tool.
	 */
	public void loadLinuxSysctlInfo(MonitorTool monitorTool) {

		// The first call starts a thread and loads current data. Later calls report the collected
		// history, discard the thread and recurse once; the field is null by then, so a fresh
		// thread starts.
		if (daemonThread == null) {
			daemonThread = new LinuxSysctlDaemonThread();
			daemonThread.loadCurrentInfo(monitorTool);
		} else {
			daemonThread.popHistoryInfo(monitorTool);

			innerClose();

			loadLinuxSysctlInfo(monitorTool);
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
