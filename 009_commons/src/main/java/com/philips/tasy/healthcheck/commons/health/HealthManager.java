/*
 * Keeps one process-wide registry of health events and their statuses and mirrors it as JSON to a
 * file in the JVM temp directory. Callers start an event, add steps, then mark it okay or failed.
 * Only okay and fail write the file, so start and step changes reach disk with the next okay or
 * fail of any event. close empties the registry, so the next getInstance builds a fresh one.
 */
package com.philips.tasy.healthcheck.commons.health;

import com.google.gson.GsonBuilder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HealthManager {

    private final Map<IHealthEvent, HealthStatus> events;
    private final String fileStatus;
    private static volatile HealthManager healthManager;

    private HealthManager() {
        // Resolved once per instance; each save overwrites the whole file rather than appending.
        fileStatus = new StringBuilder(System.getProperty("java.io.tmpdir")).append(System.getProperty("file.separator")).append("philips-event.status").toString();
        events = new HashMap<>();
    }

    public static HealthManager getInstance() {
        if (healthManager == null) {
            synchronized (HealthManager.class) {
                if (healthManager == null) {
                    healthManager = new HealthManager();
                }
            }
        }

        return healthManager;
    }

    /**
     * The old instance's map is cleared first, so anyone still holding that reference sees an
     * empty registry.
     */
    public static synchronized void close() {
        if (healthManager != null) {
            healthManager.innerClose();
        }
        healthManager = null;
    }

    public void start(final IHealthEvent healthEvent) {
        getStatus(healthEvent).reset();
    }

    public void okay(final IHealthEvent healthEvent) {
        getStatus(healthEvent).okay();
        try {
            save();
        } catch (IOException e) {
            // The status is already updated in memory when this is thrown; the IOException is
            // wrapped so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public void fail(final IHealthEvent healthEvent, final String message) {
        getStatus(healthEvent).fail(message);
        try {
            save();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public HealthStatus step(final IHealthEvent healthEvent, final IHealthEvent step) {
        return step(healthEvent, step, null);
    }

    public HealthStatus step(final IHealthEvent healthEvent, final IHealthEvent step, final String details) {
        // The returned step can be marked okay or failed directly, but that does not write the
        // file.
        return getStatus(healthEvent).addStep(step, details);
    }

    public Map<IHealthEvent, HealthStatus> getEvents() {
        return Collections.unmodifiableMap(events);
    }

    private void save() throws IOException {
        List<HealthStatus> status = new ArrayList<>(events.values());

        // Gson serializes fields, not getters, so a running status is written with endTime equal
        // to startTime. With HTML escaping off, characters such as < and & in messages stay
        // literal. Array order follows HashMap iteration.
        String json = new GsonBuilder().disableHtmlEscaping().create().toJson(status);

        OutputStreamWriter output = null;
        try {
            output = new OutputStreamWriter(new FileOutputStream(fileStatus), StandardCharsets.UTF_8.name());
            output.write(json);
        } finally {
            if (output != null) {
                output.close();
            }
        }

    }

    /**
     * Creates the status on first use, so okay, fail or step for an event that was never started
     * still works, with its clock starting at that moment.
     */
    private HealthStatus getStatus(final IHealthEvent healthEvent) {
        if (!events.containsKey(healthEvent)) {
            events.put(healthEvent, new HealthStatus(healthEvent));
        }

        return events.get(healthEvent);
    }

    private void innerClose() {
        events.clear();
    }
}
