package com.philips.tasy.agent.admin.modules;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;
import com.philips.app.commons.scanner.ScannerFactory;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.Path;

import org.jboss.resteasy.plugins.guice.ModuleProcessor;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;

/**
 * Binds each JAX-RS resource class the scanner finds and serves them through RESTEasy's servlet
 * dispatcher under the module's context.
 */
public class JaxrsModule extends ServletModule {

	private final ScannerFactory scanner;

	public JaxrsModule(ScannerFactory scanner) {
		this.scanner = scanner;
	}

	@Override
	protected void configureServlets() {
		for (Class<?> resource : scanner.getTypesAnnotatedWith(Path.class)) {
			// ModuleProcessor registers only the resources it finds among the injector's bindings,
			// so an unbound class would not be served.
			bind(resource);
		}
		// Guice servlet requires servlets served through it to be bound as singletons.
		bind(Dispatcher.class).in(Singleton.class);
		serve("/*").with(Dispatcher.class);
	}

	/**
	 * RESTEasy's dispatcher; when it starts, it registers the injector's resources and providers.
	 */
	static class Dispatcher extends HttpServletDispatcher {

		private static final long serialVersionUID = 1L;

		private final transient Injector injector;

		@Inject
		Dispatcher(Injector injector) {
			this.injector = injector;
		}

		@Override
		public void init(ServletConfig servletConfig) throws ServletException {
			// super.init comes first because it creates the dispatcher whose registry and provider
			// factory are filled next.
			super.init(servletConfig);
			new ModuleProcessor(getDispatcher().getRegistry(), getDispatcher().getProviderFactory())
					.processInjector(injector);
		}
	}
}
