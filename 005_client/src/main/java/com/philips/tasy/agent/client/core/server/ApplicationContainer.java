/*
 * Abstracts a host that deploys and undeploys Jetty web application contexts, lists installed
 * module names and finds a context by name.
 */
package com.philips.tasy.agent.client.core.server;

import java.util.List;
import java.util.Optional;

import org.eclipse.jetty.webapp.WebAppContext;

public interface ApplicationContainer {

    void deploy(WebAppContext webApp) throws Exception;

    void undeploy(WebAppContext webApp) throws Exception;

    List<String> getInstalledModules();

    Optional<WebAppContext> getContext(String contextName);
}
