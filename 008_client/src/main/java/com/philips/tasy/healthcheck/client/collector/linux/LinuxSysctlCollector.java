/*
 * Checks that a monitor tool is the sysctl one and passes it to the singleton
 * LinuxSysctlDaemonThreadController, but only on a host ServerInfoFactory reports as Linux. The
 * first call starts a LinuxSysctlDaemonThread and loads current values. Each later call pops the
 * stored history into the tool, then replaces the thread with a fresh one that loads current
 * values again.
 */
package com.philips.tasy.healthcheck.client.collector.linux;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.linux.daemon.LinuxSysctlDaemonThreadController;
import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

/**
 * Class responsible for collect the Linux sysctl metadata.
 * 
 */
public final class LinuxSysctlCollector implements ICollector {

	private static final Logger LOG = Logger.getLogger(LinuxSysctlCollector.class.getName());

	public LinuxSysctlCollector() {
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

		// The expected name comes from EnMonitorTool.SYSCTL and is compared ignoring case. A
		// mismatch throws before the host check, so it fails the same way on any system.
		if (!this.getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
			throw new InvalidParameterException(new StringBuilder().append("The tool used is not Linux SysCtl, is: ")
					.append(monitorTool.getId()).append("-").append(monitorTool.getName()).toString());
		}

		if (isEnable()) {
			LinuxSysctlDaemonThreadController.getInstance().loadLinuxSysctlInfo(monitorTool);
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public EnMonitorTool getTool() {
		return EnMonitorTool.SYSCTL;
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
