/*
 * Checks that a monitor tool is the JVM one and hands it to the singleton
 * JvmDaemonThreadController. On the first call that controller starts a JvmDaemonThread and loads
 * current values into the tool. On each later call it pops the stored history into the tool,
 * closes and interrupts that thread, and starts a fresh one that loads current values again.
 * Collection is never switched off here, since isEnable returns true.
 */
package com.philips.tasy.healthcheck.client.collector.jvm;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.jvm.daemon.JvmDaemonThreadController;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

/**
 * Class responsible for collect all the java metadata using {@link System#getProperties()}. After collect, start thread
 * responsible for collect specific info from SO, like Heap, CPU, Threads...
 * 
 */
public final class JvmCollector implements ICollector {

	private static final Logger LOG = Logger.getLogger(JvmCollector.class.getName());

	public JvmCollector() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void load(MonitorTool monitorTool, long initialTime, long endTime) {
		LOG.finest(new StringBuilder(getClass().getSimpleName()).append(" is ")
				.append(isEnable() ? "Enable" : "Disable").append(" for collect the tool: ").append(monitorTool)
				.toString());

		// The names are compared ignoring case. Any mismatch, including a null name on the tool,
		// throws InvalidParameterException before the controller is reached.
		if (!this.getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
			throw new InvalidParameterException(new StringBuilder().append("The tool used is not JVM, is: ")
					.append(monitorTool.getId()).append("-").append(monitorTool.getName()).toString());
		}

		if (isEnable()) {
			JvmDaemonThreadController.getInstance().loadJvmInfo(monitorTool);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public EnMonitorTool getTool() {
		return EnMonitorTool.JVM;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnable() {
		return true;
	}

}
