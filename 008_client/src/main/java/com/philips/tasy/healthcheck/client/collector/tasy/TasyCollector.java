/*
 * Loads Tasy datasource pool data into a monitor tool by handing it to the shared daemon
 * controller. The tool's name is matched against TASY ignoring case, and any other tool is
 * rejected with InvalidParameterException before anything is loaded.
 */
package com.philips.tasy.healthcheck.client.collector.tasy;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.tasy.daemon.TasyDaemonThreadController;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

public final class TasyCollector implements ICollector {

	private static final Logger LOG = Logger.getLogger(TasyCollector.class.getName());
	
	public TasyCollector() {
		super();
		LOG.fine(new StringBuilder("Create new instance: ").append(this.getClass().getName()).append(".").toString());
	}

	@Override
	public void load(MonitorTool monitorTool, long initialTime, long endTime) {

		// The enable state is logged before the tool check, so it also appears for tools that are
		// then rejected.
		LOG.finest(new StringBuilder(this.getClass().getSimpleName())
				.append(" is ")
				.append((isEnable() ? "Enable" : "Disable"))
				.append(" for collect the tool: ")
				.append(monitorTool)
				.toString());
		
		if (!getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
			throw new InvalidParameterException(new StringBuilder("The tool used is not Tasy, is: ")
					.append(monitorTool.getId())
					.append("-").append(monitorTool.getName())
					.toString());
		}

		if (isEnable()) {
			// The controller is a singleton, so every collector instance shares one daemon thread.
			TasyDaemonThreadController.getInstance().loadTasyInfo(monitorTool);
		}
	}

	@Override
	public EnMonitorTool getTool() {
		return EnMonitorTool.TASY;
	}

	@Override
	public boolean isEnable() {
		// Boolean.TRUE is unboxed to true, so load always reaches the controller for a matching
		// tool.
		return Boolean.TRUE;
	}
}
