/*
 * Runs the update check as a scheduled background service. startUp prepares the UpdateService
 * once, then each iteration asks it to update to the latest versions, first after one minute and
 * then every five minutes. The configuration's extra class-path loader is supplied as the custom
 * class loader.
 */
package com.philips.tasy.agent.client.adminservices;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;
import com.philips.tasy.agent.commons.services.ClassLoaderAwareScheduledService;

import java.util.concurrent.TimeUnit;

public class UpdateServiceImpl extends ClassLoaderAwareScheduledService {
  
    private final UpdateService updateService;

    public UpdateServiceImpl(TasyAgentConfiguration configuration) {
        updateService = new UpdateService(configuration);
    }
    
    @Override
    protected ClassLoader customClassLoader() {
      return TasyAgentConfiguration.getExtraClassPathLoader();
    }

    @Override
    protected void startUp() throws Exception {
      updateService.startUp();
    }
  
    @Override
    protected void runOneIteration() {
        updateService.updateToLatest();
    }

   @Override
    protected AbstractScheduledService.Scheduler scheduler() {
       return AbstractScheduledService.Scheduler.newFixedRateSchedule(1L, 5L, TimeUnit.MINUTES);
    }
}
