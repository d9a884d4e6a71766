/*
 * Keeps one port pair per orchestrator id in a concurrent map keyed by the lower-cased id. create
 * picks the starting port with findFreePort over all used ports, then the stopping port with the
 * new starting port counted as used, so the two ports differ.
 */
package com.philips.tasy.agent.hub.registry;

import com.philips.tasy.agent.commons.orchestrator.OrchestratorConfig;
import com.philips.tasy.agent.commons.orchestrator.OrchestratorEntry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

public class OrchestratorRegistry implements Serializable {

    private final ConcurrentMap<String, OrchestratorEntry> map;

    public OrchestratorRegistry() {

        this.map = new ConcurrentHashMap<>();
    }

    /**
     * Holds the instance lock so two concurrent creates cannot scan the same used ports and hand
     * out the same pair.
     */
    public synchronized OrchestratorEntry create(String id)  {

        int startingPort = this.allocatePort();
        int stoppingPort = this.findFreePort(startingPort);
        OrchestratorEntry entry = new OrchestratorEntry(startingPort, stoppingPort);
        this.put(id, entry);
        return entry;
    }

    /**
     * The lock makes the contains check and the create one step, so repeated calls for an id reuse
     * its entry.
     */
    public synchronized OrchestratorEntry getOrCreate(String id)  {

        return this.contains(id) ? this.get(id) : this.create(id);
    }

    public boolean contains(String id) {

        return this.map.containsKey(normalizeKey(id));
    }

    public OrchestratorEntry get(String id) {

        return this.map.get(normalizeKey(id));
    }

    public Map getAll() {

        return map;
    }

    public OrchestratorEntry put(String id, OrchestratorEntry item) {

        return this.map.put(normalizeKey(id), item);
    }

    public OrchestratorEntry remove(String id) {

        return this.map.remove(normalizeKey(id));
    }

    //region Private methods

    private String normalizeKey(String id) {

        // Ids differing only by case share an entry; a null id stays null, which ConcurrentHashMap
        // rejects with a NullPointerException.
        return id != null ? id.toLowerCase() : null;
    }

    private int allocatePort() {

        return this.findFreePort(null);
    }

    // Port right after the first gap in the sorted used ports (or after the highest one); 13000 when none are used
    private int findFreePort(Integer startingFromPort) {

        Integer[] ports = this.collectPorts(startingFromPort);
        Arrays.sort(ports);
        // Example: used ports 13000, 13001, 13003 reduce to 13001 at the gap, giving 13002; used
        // 13000 and 13001 give 13002.
        return Arrays.stream(ports)
            .reduce((prev, curr) -> curr - prev > 1 ? prev : curr)
            .map(i -> i + 1)
            .orElse(OrchestratorConfig.LOWER_BOUND_PORT);
    }

    private Integer[] collectPorts(Integer... startingFromPort) {

        Stream<Integer> allocatedPorts = this.map.values().stream()
            .flatMap(entry -> Stream.of(entry.getStartingPort(), entry.getStoppingPort()));
        // Called with null, the varargs array holds one null element, which the filter drops along
        // with any other null.
        return Stream.concat(allocatedPorts, Stream.of(startingFromPort))
                .filter(Objects::nonNull)
                .toArray(Integer[]::new);
    }

    //endregion
}
