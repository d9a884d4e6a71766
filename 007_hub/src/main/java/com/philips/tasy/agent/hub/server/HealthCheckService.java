/*
 * A Guava scheduled service that, on each run, takes the current registry from the provider and
 * sends a GET to every entry's health URI through AgentRequest. A successful answer marks the
 * entry healthy. Any exception poisons the entry instead. Once an entry reports dead, it is
 * removed from the registry in the same pass.
 */
package com.philips.tasy.agent.hub.server;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorHealth;
import com.philips.tasy.agent.hub.registry.OrchestratorRegistry;
import com.philips.tasy.agent.hub.registry.RegistryProvider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks every registered agent each cycle: an answer marks the entry healthy, none poisons it, and a dead entry is
 * removed from the registry.
 */
public class HealthCheckService extends AbstractScheduledService {

    private static final Logger log = LoggerFactory.getLogger(HealthCheckService.class);

    private final RegistryProvider registryProvider;

    public HealthCheckService(RegistryProvider registryProvider) {

        this.registryProvider = registryProvider;
    }

    @Override
    protected void runOneIteration() {

        OrchestratorRegistry registry = this.registryProvider.get();
        // getAll is read as a map of id to entry; the annotation silences the unchecked conversion
        // this needs.
        @SuppressWarnings("unchecked")
        Map<String, OrchestratorEntry> entries = registry.getAll();
        entries.forEach((id, entry) -> {
            try {
                // The answer body is ignored; only whether the request finished without an
                // exception matters.
                AgentRequest.get(OrchestratorHealth.getCheckURI(entry));
                entry.healthy();
            } catch (Exception e) {
                log.debug("No answer from agent {}: {}", id, e.getMessage());
                entry.poison();
            }
            // isDead is checked after each call, so an entry is removed in the very pass that
            // poisons it past the limit.
            if (entry.isDead()) {
                log.info("Removing agent {}: {}", id, entry);
                registry.remove(id);
            }
        });
    }

    @Override
    protected Scheduler scheduler() {

        // With a fixed delay, each cycle starts CHECK_CYCLE_DELAY seconds after the previous one
        // ends. A slow pass, with up to 5 s connect and 5 s read per silent agent, cannot overlap
        // the next one. The first check runs after the same delay.
        return Scheduler.newFixedDelaySchedule(OrchestratorHealth.CHECK_CYCLE_DELAY, OrchestratorHealth.CHECK_CYCLE_DELAY, TimeUnit.SECONDS);
    }
}
