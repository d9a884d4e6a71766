/*
 * Builds the web application's Guice injector from a server module fed with the configuration that
 * ConfigurationProvider returns.
 */
package com.philips.tasy.agent.admin.modules;

import com.google.inject.Injector;
import com.philips.app.guice.servlet.WebApplicationInitializer;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;

public class AppListener implements WebApplicationInitializer {

	@Override
	public Injector createInjector() {
		return new TasyAgentServerModule(ConfigurationProvider.getConfig()).createInjector();
	}
}
