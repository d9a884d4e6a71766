/*
 * Holds a port pair read from JSON together with an in-memory poison counter that tracks health.
 * Each poison call adds one and healthy resets the count to zero. The state is derived only from
 * that count: healthy at zero, poisoned above zero, and dead once it exceeds
 * OrchestratorHealth.CHECK_CYCLE_THRESHOLD. The counter is left out of JSON, so an entry read from
 * JSON starts at zero.
 */
package com.philips.tasy.agent.commons.orchestrator;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrchestratorEntry implements Serializable {

    /**
     * The logger instance related to this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OrchestratorEntry.class);

    private final int startingPort;
    private final int stoppingPort;
    /**
     * Because it is excluded from JSON, health state never travels through JSON and must be
     * rebuilt by poison/healthy calls.
     */
    @JsonIgnore
    private int poisons;

    @JsonCreator
    public OrchestratorEntry(@JsonProperty("startingPort") final int startingPort, @JsonProperty("stoppingPort") final int stoppingPort) {
        this.startingPort = startingPort;
        this.stoppingPort = stoppingPort;
    }

    public int getStartingPort() {
        return startingPort;
    }

    public int getStoppingPort() {
        return stoppingPort;
    }

    /**
     * A single successful check clears every earlier poison, so death needs consecutive failures.
     */
    public void healthy() {
        LOGGER.debug("healthy - " + toString());
        poisons = 0;
    }

    public void poison() {
        poisons += 1;
        LOGGER.debug("poison - " + toString());
    }

    @JsonIgnore
    public boolean isHealthy() {
        // Dead implies poisoned, so in practice this is true exactly when the count is zero.
        return !isPoisoned() && !isDead();
    }

    @JsonIgnore
    public boolean isPoisoned() {
        return poisons > 0;
    }

    @JsonIgnore
    public boolean isDead() {
        // With the threshold at 3, counts 1 to 3 are poisoned but alive; the fourth consecutive
        // poison makes the entry dead.
        return poisons > OrchestratorHealth.CHECK_CYCLE_THRESHOLD;
    }

    @Override
    public String toString() {
        return String.format("%s=(start: %d, stop: %d, poisons: %d)", super.toString(), startingPort, stoppingPort, poisons);
    }
} // OrchestratorEntry
