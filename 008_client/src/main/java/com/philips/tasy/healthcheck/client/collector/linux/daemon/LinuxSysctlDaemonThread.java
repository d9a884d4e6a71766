/*
 * Runs each key passed to getValue as a shell command line through /bin/sh -c and returns the
 * output LinuxWorker.executeWork builds from that process. Its getValue matches LinuxDaemonThread
 * line for line, and it hands the same Linux wait time to the HistoricCollectorThread base class.
 */
package com.philips.tasy.healthcheck.client.collector.linux.daemon;

import com.philips.tasy.healthcheck.client.collector.HistoricCollectorThread;
import com.philips.tasy.healthcheck.client.collector.LinuxWorker;
import com.philips.tasy.healthcheck.client.template.ConfigController;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread responsible for collect all the sysctl item related to Linux operating system.
 * 
 */
final class LinuxSysctlDaemonThread extends HistoricCollectorThread {

	/**
	 * Given to LinuxWorker.executeWork with each sysctl process.
	 */
	private static final int TIME = 5;
	private static final Logger LOG = Logger.getLogger(LinuxSysctlDaemonThread.class.getName());

	/**
	 * Create instance and execute a work at a time defined on {@link ConfigController#getLinuxWaitTime()}.
	 */
	LinuxSysctlDaemonThread() {
		super(LinuxSysctlDaemonThread.class.getSimpleName(), ConfigController.getInstance().getLinuxWaitTime());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected String getValue(String key) {
		String value;

		try {
			LOG.finest(new StringBuilder("get value from key: ").append(key).toString());

			Process proc = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", key });
			
			value = LinuxWorker.executeWork(proc, TIME);
		} catch (Exception e) {
			LOG.warning(new StringBuilder("Can not read the key: ").append(key).toString());
			LOG.log(Level.FINEST, e.getMessage(), e);

			// Any failure, from starting the process to reading its result, is logged and turned
			// into an empty value.
			value = "";
		}

		LOG.finest(new StringBuilder("add key ").append(key).append(" value ").append(value).toString());

		return value;
	}
}
