/*
 * Guava scheduled service that prepares the UpdateService in startUp and then calls updateToLatest
 * on every tick; an exception from either call fails the service.
 */
package com.philips.tasy.agent.admin.update;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.philips.tasy.agent.client.adminservices.UpdateService;
import com.philips.tasy.agent.client.core.server.TasyAgentConfiguration;

import java.util.concurrent.TimeUnit;

public class UpdateServiceImpl extends AbstractScheduledService {

	private final UpdateService updateService;

	public UpdateServiceImpl(TasyAgentConfiguration configuration) {
		this.updateService = new UpdateService(configuration);
	}

	@Override
	protected void startUp() throws Exception {
		updateService.startUp();
	}

	@Override
	protected void runOneIteration() throws Exception {
		updateService.updateToLatest();
	}

	@Override
	protected Scheduler scheduler() {
		// The first update runs one minute after start, then every five minutes, for example at 1,
		// 6 and 11 minutes.
		return Scheduler.newFixedRateSchedule(1, 5, TimeUnit.MINUTES);
	}

}
