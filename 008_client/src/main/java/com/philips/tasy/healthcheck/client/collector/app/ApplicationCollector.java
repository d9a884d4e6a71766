package com.philips.tasy.healthcheck.client.collector.app;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.app.daemon.AppDaemonThreadController;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

/**
 * Class responsible for integrate the <code>AppDaemonThreadController</code> and
 * initialize it with the <code>MonitorTool</code> metadata.
 *
 */
public final class ApplicationCollector implements ICollector {

    private static final Logger LOG = Logger
            .getLogger(ApplicationCollector.class.getName());

    /**
     * Default constructor.
     */
    public ApplicationCollector() {
        LOG.fine(new StringBuilder("Create new instance: ")
                .append(this.getClass().getName()).append(".").toString());
    }

    /**
     * Load the <code>AppDaemonThreadController</code> with
     * <code>MonitorTool</code> of type <code>Application</code>.
     */
    @Override
    public void load(final MonitorTool collectorTool, final long startTime,
            final long endTime) {
        // Built even when FINEST is off, so the tool's toString runs on every load.
        LOG.finest(new StringBuilder(getClass().getSimpleName()).append(" is ")
                .append(isEnable() ? "Enable" : "Disable")
                .append(" for collect the tool: ").append(collectorTool)
                .toString());
        // The tool name is compared ignoring case, so a tool named "application" in any casing
        // passes; any other tool is rejected before anything is loaded.
        if (!this.getTool().getName().equalsIgnoreCase(collectorTool.getName())) {
            throw new InvalidParameterException(new StringBuilder(
                    "The tool used is not Applications, is: ")
                    .append(collectorTool.getId()).append("-")
                    .append(collectorTool.getName()).toString());
        }
        // Always true as written, so every valid call reaches the daemon controller; the check
        // keeps the load path gated if enabling ever becomes configurable.
        if (isEnable()) {
            AppDaemonThreadController.getInstance().loadAppInfo(collectorTool);
        }
    }

    /**
     * Return the <code>MonitorTool</code> supported by the collector.
     */
    @Override
    public EnMonitorTool getTool() {
        return EnMonitorTool.APPLICATION;
    }

    /**
     * Return <code>true</code> if the collector is enable.
     *
     * @return <code>true</code> if the collector is enable.
     */
    @Override
    public boolean isEnable() {
        // Returns a constant, so this collector cannot be switched off at runtime.
        return Boolean.TRUE;
    }

}
