/*
 * Stops a running agent server from the command line. It reads the same config file as the run
 * command to find the stop port, and ServerMonitor sends the stop request there. An IOException
 * from reading or sending is logged, not rethrown.
 */
package com.philips.tasy.agent.client.core.commands;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.commons.SystemCLICommand;
import com.philips.tasy.agent.commons.http.ServerMonitor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription = "stops a running instance of the tasy agent server")
public class StopCommand implements SystemCLICommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerMonitor.class);

    @Parameter(names = { "--config", "-c" }, description = "Config file to be used")
    private String configFile;

    @Override
    public void run() {
        try {
            ServerMonitor.stopServer(ConfigurationProvider.readConfigFile(configFile).getStopPort());
        } catch (IOException e) {
            LOGGER.error("Exception sending stop sign", e);
        }
    }

    @Override
    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    @Override
    public void setConsoleLog(boolean logToConsole) {
        // Do nothing
    }
}
