/*
 * Guice servlet module that makes the given configuration injectable and installs a JAX-RS module
 * built for the package holding the admin REST resources; createInjector wraps this module alone.
 */
package com.philips.tasy.agent.admin.modules;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.ServletModule;
import com.philips.app.commons.scanner.ReflectionsFactory;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

public class TasyAgentServerModule extends ServletModule {

	private final TasyAgentConfiguration config;

	public TasyAgentServerModule(TasyAgentConfiguration config) {
		this.config = config;
	}

	public Injector createInjector() {
		return Guice.createInjector(this);
	}

	@Override
	protected void configureServlets() {
		// Lets resources such as RequireServiceImpl receive the configuration through @Inject.
		bind(TasyAgentConfiguration.class).toInstance(config);

		install(new JaxrsModule(new ReflectionsFactory("com.philips.tasy.agent.admin.services")));
	}

}
