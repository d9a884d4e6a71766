/*
 * Asks a running hub to shut down by signalling STOPPING_PORT, the port StartCommand hands to its
 * StopHubMonitor; an IOException is logged, not rethrown, so the command still ends normally.
 */
package com.philips.tasy.agent.hub.command;

import com.beust.jcommander.Parameters;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.hub.server.StopHubMonitor;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(commandDescription="Stops the Tasy agent hub module")
public class StopCommand implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(StopCommand.class);

    @Override
    public void run() {

        try {
            StopHubMonitor.sendStopSignal(OrchestratorConfig.STOPPING_PORT);
        } catch(IOException e) {
            log.error("Exception sending stop sign", e);
        }
    }
}
