package com.philips.tasy.healthcheck.client.collector.tasy.daemon;

import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.util.logging.Logger;

public final class TasyDaemonThreadController {

	private TasyDaemonThread daemonThread;

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile TasyDaemonThreadController tasyController;

	private static final Logger LOG = Logger.getLogger(TasyDaemonThreadController.class.getName());
	
	/**
	 * Constructor.
	 */
	private TasyDaemonThreadController() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(this.getClass().getName()).append(".").toString());
	}

	/**
	 * Get TasyDaemonThreadController instance.
	 * 
	 * @return TasyDaemonThreadController instance.
	 */
	public static TasyDaemonThreadController getInstance() {
		if (tasyController == null) {
			synchronized (TasyDaemonThreadController.class) {
				if (tasyController == null) {
					tasyController = new TasyDaemonThreadController();
				}
			}
		}
		return tasyController;
	}

	/**
	 * Close the current daemon threads controller.
	 */
	public static synchronized void close() {
		if (tasyController != null) {
			tasyController.innerClose();
		}
		tasyController = null;
	}

	/**
	 * Load the Tasy info into the tool. When a daemon thread already exists, its history is
	 * collected first and a new thread is started.
	 */
	public void loadTasyInfo(final MonitorTool monitorTool) {
		// On the first call a thread is created and current info is loaded. On later calls its
		// history is popped, the thread is replaced, and this recurses once, because daemonThread
		// is null after innerClose. The method is not synchronized.
		if (this.daemonThread == null) {
			this.daemonThread = new TasyDaemonThread();
			this.daemonThread.loadCurrentInfo(monitorTool);
		} else {
			this.daemonThread.popHistoryInfo(monitorTool);
			this.innerClose();
			this.loadTasyInfo(monitorTool);
		}
	}
	
	/**
	 * Close and interrupt the current daemon thread.
	 */
	private void innerClose() {
		if (this.daemonThread != null) {
			// The thread is closed before it is interrupted and then dropped, so a later load
			// creates a new one.
			this.daemonThread.close();
			this.daemonThread.interrupt();
			this.daemonThread = null;
		}
	}
}
