/*
 * Runs the periodic update service alongside the web application when the configuration enables
 * auto-update: it starts the service when the servlet context comes up, asks it to stop when the
 * context is torn down, and logs its state changes.
 */
package com.philips.tasy.agent.admin.modules;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.philips.tasy.agent.admin.update.UpdateServiceImpl;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class Listner implements ServletContextListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Listner.class);
	/**
	 * Null until auto-update starts a service; each restart replaces it, so contextDestroyed stops
	 * only the most recent instance.
	 */
	private UpdateServiceImpl updateService;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		if (ConfigurationProvider.getConfig().isAutoUpdate()) {
			createService();
		}

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		if (updateService != null) {
			updateService.stopAsync();
		}
	}

	private void createService() {

		updateService = new UpdateServiceImpl(ConfigurationProvider.getConfig());
		updateService.startAsync();
		updateService.addListener(new Service.Listener() {

			@Override
			public void running() {
				LOGGER.info("Update service is running");
			}

			@Override
			public void terminated(Service.State from) {
				LOGGER.info("Update service is terminated from state " + from.toString());
			}

			@Override
			public void failed(Service.State from, Throwable failure) {
				LOGGER.warn("update service failed from status " + from + ". restarting.... ", failure);
				// A failure during startUp arrives from STARTING and is not retried; a later
				// failure, such as runOneIteration throwing while RUNNING, builds and starts a
				// fresh service.
				if (from != Service.State.STARTING) { // Will not restart service if
												// failed while startUp
					createService();
				}
			}
		}, MoreExecutors.directExecutor());
	}

}
