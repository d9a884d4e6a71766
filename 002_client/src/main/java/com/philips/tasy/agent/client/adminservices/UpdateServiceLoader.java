/*
 * Event-bus subscriber that owns the auto-update service's lifecycle: a service-registry event
 * recreates the service and a stop event stops it. Creation first stops any existing instance,
 * then starts a new one only if auto-update is enabled in the current configuration.
 */
package com.philips.tasy.agent.client.adminservices;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;
import com.philips.tasy.agent.client.core.events.ServiceRegistry;
import com.philips.tasy.agent.client.core.events.Stop;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateServiceLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateServiceLoader.class);

    private UpdateServiceImpl updateService;

    @Subscribe
    public void onRegisterService(ServiceRegistry event) {
    	if (event != null)
    		createService();
    }

    @Subscribe
	public void onStop(Stop event) {
		if ((event != null) && (updateService != null)) {
			updateService.stopAsync();
		}
	}

    private void createService() {

    	// The old instance is stopped even when auto-update has since been turned off, so
    	// disabling it takes effect on the next registry event.
    	if (updateService != null) {
        	updateService.stopAsync();
        }

        if (!ConfigurationProvider.getConfig().isAutoUpdate()) {
            return ;
        }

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
				// A failure while starting is only logged. A failure from any later state goes
				// through createService again, which rebuilds the service if auto-update is still
				// enabled.
				if (from != Service.State.STARTING) {
					createService();
				}
			}
			}, MoreExecutors.directExecutor());
    }
}
