/*
 * A collector for one monitoring tool, whose load fills a MonitorTool with values between
 * startTime and endTime.
 */
package com.philips.tasy.healthcheck.client.collector;

import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

public interface ICollector {

    void load(final MonitorTool monitorTool, final long startTime, final long endTime);

    EnMonitorTool getTool();

    boolean isEnable();
}
