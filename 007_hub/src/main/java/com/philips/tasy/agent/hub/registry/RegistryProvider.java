/*
 * Supplies an OrchestratorRegistry through get(), for callers that look it up later.
 */
package com.philips.tasy.agent.hub.registry;

public interface RegistryProvider {

    OrchestratorRegistry get();
}
