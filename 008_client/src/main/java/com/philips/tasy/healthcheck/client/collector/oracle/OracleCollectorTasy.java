/*
 * Collector for the ORACLE_TASY monitor tool. load first checks that the requested tool is this
 * one. When the shared OracleController singleton knows at least one Oracle user, load fetches the
 * production TASY user and passes its id, with the tool, to the OracleDaemonThreadController
 * singleton to gather Oracle information. The initialTime and endTime arguments are not read here.
 */
package com.philips.tasy.healthcheck.client.collector.oracle;

import com.philips.tasy.healthcheck.client.collector.ICollector;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleDaemonThreadController;
import com.philips.tasy.healthcheck.client.collector.oracle.daemon.OracleUser;
import com.philips.tasy.healthcheck.commons.template.EnMonitorTool;
import com.philips.tasy.healthcheck.commons.template.MonitorTool;

import java.security.InvalidParameterException;
import java.util.logging.Logger;

public final class OracleCollectorTasy implements ICollector {
    private final OracleController             oracleController;
    private static final Logger                LOG = Logger.getLogger(OracleCollectorTasy.class.getName());

    public OracleCollectorTasy() {
        LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
        oracleController = OracleController.getInstance();
    }

    @Override
    public void load(final MonitorTool monitorTool, final long initialTime, final long endTime) {
        LOG.finest(new StringBuilder(getClass().getSimpleName()).append(" is ").append(isEnable() ? "Enable" : "Disable").append(" for collect the tool: ").append(monitorTool).toString());

        // Names are compared against EnMonitorTool.ORACLE_TASY ignoring case. A mismatch throws
        // InvalidParameterException before anything is loaded.
        if (!getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
            throw new InvalidParameterException(new StringBuilder("The tool used is not ORACLE tasy, is: ").append(monitorTool.getId()).append("-").append(monitorTool.getName()).toString());
        }

        // With no Oracle users registered, the call returns quietly without loading anything.
        if (isEnable()) {
            OracleUser tasy = oracleController.getProductionOracleUser();
            // An invalid production user is reported as an exception rather than skipped.
            if (!tasy.isValid()) {
                throw new InvalidParameterException("TASY not found! Please, check the datasources.");
            }
            OracleDaemonThreadController.getInstance().loadOracleInfo(tasy.getId(), monitorTool);
        }
    }

    @Override
    public EnMonitorTool getTool() {
        return EnMonitorTool.ORACLE_TASY;
    }

    @Override
    public boolean isEnable() {
        // True exactly when the controller's user list is non-empty. It does not check for the
        // TASY user itself, so load can still throw after this returns true.
        return !oracleController.getOracleUsers().isEmpty();
    }

}
