/*
 * Pairs an id with an OrchestratorEntry, bound immutably from JSON with unknown fields ignored.
 * hasId and hasEntry let callers test for presence without null checks and are kept out of JSON
 * output.
 */
package com.philips.tasy.agent.commons.orchestrator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchestratorIdentity implements Serializable {

    private final String id;
    private final OrchestratorEntry entry;

    @JsonCreator
    public OrchestratorIdentity(@JsonProperty("id") final String id, @JsonProperty("entry") final OrchestratorEntry entry) {
        this.id = id;
        this.entry = entry;
    }

    @JsonIgnore
    public boolean hasId() {
        // An empty id counts as absent, matching how OrchestratorConfig.getURIForIdentity drops
        // empty ids.
        return id != null && !id.isEmpty();
    }

    public String getId() {
        return id;
    }

    @JsonIgnore
    public boolean hasEntry() {
        return entry != null;
    }

    public OrchestratorEntry getEntry() {
        return entry;
    }

    @Override
    public String toString() {
        return String.format("%s=(id: %s, entry: %s)", super.toString(), id, entry);
    }
}
