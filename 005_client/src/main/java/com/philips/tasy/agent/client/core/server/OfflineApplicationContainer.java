package com.philips.tasy.agent.client.core.server;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The container when no agent runs in this process: it serves nothing, so the commands change only
 * the module files and mods.srv, and the next start serves what they installed. Creating one makes
 * it the current container.
 */
public class OfflineApplicationContainer implements ApplicationContainer {

    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineApplicationContainer.class);

    public OfflineApplicationContainer() {
        // Creating one replaces whatever container is current.
        AgentCommandBuilder.setContainer(this);
    }

    @Override
    public void deploy(WebAppContext webApp) {
        LOGGER.info("{} is installed and will be served from the next start", webApp.getContextPath());
    }

    @Override
    public void undeploy(WebAppContext webApp) {
        // Nothing runs, so there is nothing to stop.
    }

    @Override
    public List<String> getInstalledModules() {
        // Contexts are returned as stored, without the leading separator the online container
        // adds.
        return Applications.getApplications().stream().map(Application::getContext).collect(Collectors.toList());
    }

    @Override
    public Optional<WebAppContext> getContext(String contextName) {
        // Always empty, so UndeployCommand stops nothing and only removes the mods.srv line and
        // the file.
        return Optional.empty();
    }
}
