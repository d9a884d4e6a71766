/*
 * Checks that a monitor tool is the Linux one and passes it to the singleton
 * LinuxDaemonThreadController, but only when ServerInfoFactory reports a Linux host. That
 * controller starts a LinuxDaemonThread on the first call and loads current values into the tool.
 * On each later call it pops the stored history into the tool, closes and interrupts the thread,
 * and starts a new one.
 */
package com.philips.tasy.healthcheck.client.collector.linux;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.linux.daemon.LinuxDaemonThreadController;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

/**
 * Class responsible for collect the Linux metadata. Starts the thread responsible for collect specific info from the
 * operating system.
 * 
 */
public final class LinuxCollector implements ICollector {

	private static final Logger LOG = Logger.getLogger(LinuxCollector.class.getName());

	public LinuxCollector() {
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

		// The name check runs even on a non-Linux host, so a wrong tool still raises
		// InvalidParameterException there.
		if (!this.getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
			throw new InvalidParameterException(new StringBuilder().append("The tool used is not Linux, is: ")
					.append(monitorTool.getId()).append("-").append(monitorTool.getName()).toString());
		}

		if (isEnable()) {
			LinuxDaemonThreadController.getInstance().loadLinuxInfo(monitorTool);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public EnMonitorTool getTool() {
		return EnMonitorTool.LINUX;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnable() {
		return ServerInfoFactory.getInstance().isLinux();
	}
}
