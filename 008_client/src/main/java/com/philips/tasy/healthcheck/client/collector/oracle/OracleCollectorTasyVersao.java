/*
 * Collector for the ORACLE_TASY_VERSAO monitor tool, shaped like the TASY collector but reading
 * the Tasy_Versao production user from OracleController. load validates the tool name. If the
 * controller lists any Oracle users, load passes that user's id and the tool to
 * OracleDaemonThreadController.loadOracleInfo. initialTime and endTime are accepted for the
 * ICollector contract but ignored.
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

public final class OracleCollectorTasyVersao implements ICollector {
    private final OracleController             oracleController;
    private static final Logger                LOG = Logger.getLogger(OracleCollectorTasyVersao.class.getName());

    public OracleCollectorTasyVersao() {
        LOG.fine(new StringBuilder("Create new instance: ").append(getClass().getName()).append(".").toString());
        oracleController = OracleController.getInstance();
    }

    @Override
    public void load(final MonitorTool monitorTool, final long initialTime, final long endTime) {
        // isEnable is evaluated here only for the log message, and again below for the real
        // decision.
        LOG.finest(new StringBuilder(getClass().getSimpleName()).append(" is ").append(isEnable() ? "Enable" : "Disable").append(" for collect the tool: ").append(monitorTool).toString());

        // Any tool whose name differs from ORACLE_TASY_VERSAO's, ignoring case, is rejected. The
        // InvalidParameterException names the tool's id and name.
        if (!getTool().getName().equalsIgnoreCase(monitorTool.getName())) {
            throw new InvalidParameterException(new StringBuilder("The tool used is not ORACLE tasy_versao, is: ").append(monitorTool.getId()).append("-").append(monitorTool.getName()).toString());
        }

        if (isEnable()) {
            OracleUser tasyVersao = oracleController.getProductionOracleUserTasyVersao();
            // Fails loudly when the Tasy_Versao user is not valid, pointing at the datasource
            // configuration instead of loading nothing.
            if (!tasyVersao.isValid()) {
                throw new InvalidParameterException("TASY_VERSAO not found! Please, check the datasources.");
            }
            OracleDaemonThreadController.getInstance().loadOracleInfo(tasyVersao.getId(), monitorTool);
        }
    }

    @Override
    public EnMonitorTool getTool() {
        return EnMonitorTool.ORACLE_TASY_VERSAO;
    }

    @Override
    public boolean isEnable() {
        return !oracleController.getOracleUsers().isEmpty();
    }

}
