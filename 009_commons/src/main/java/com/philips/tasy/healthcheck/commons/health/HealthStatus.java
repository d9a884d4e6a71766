/*
 * Records one timed check: a label, a state that starts as RUNNING and ends as OKAY or FAIL, start
 * and end times from the shared server clock, and nested child statuses for steps. Only code in
 * this package can create instances, and here that is HealthManager.
 */
package com.philips.tasy.healthcheck.commons.health;

import com.philips.tasy.healthcheck.commons.localinfo.ServerInfoFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HealthStatus {

    private EnHealthState state;
    private long startTime;
    private long endTime;
    private String message;
    private final String event;
    private final List<HealthStatus> steps;

    HealthStatus(final IHealthEvent event) {
        this(event, null);
    }

    HealthStatus(final IHealthEvent event, final String detail) {
        if (detail == null || detail.trim().isEmpty()) {
            this.event = event.getEventDescr();
        } else {
            // The label joins the description and a non-blank detail, so "Connect" and "db1" give
            // "Connect: db1".
            this.event = new StringBuilder(event.getEventDescr()).append(": ").append(detail).toString();
        }
        this.steps = new ArrayList<>();
        reset();
    }

    HealthStatus addStep(final IHealthEvent step, final String detail) {
        HealthStatus stepEvent = new HealthStatus(step, detail);

        steps.add(stepEvent);

        return stepEvent;
    }

    /**
     * Prepares the status for a new run: it clears the message and steps and restarts the clock,
     * and end equals start until okay or fail is called.
     */
    void reset() {
        this.state = EnHealthState.RUNNING;
        this.message = "";
        // Times come from the shared IServerInfo, so a substituted instance controls this clock.
        startTime = ServerInfoFactory.getInstance().currentTimeMillis();
        endTime = startTime;
        steps.clear();
    }

    public void okay() {
        this.state = EnHealthState.OKAY;
        this.message = "";
        endTime = ServerInfoFactory.getInstance().currentTimeMillis();
    }

    /**
     * Unlike okay, this keeps the given message; neither method touches the steps.
     */
    public void fail(final String message) {
        this.state = EnHealthState.FAIL;
        this.message = message;
        endTime = ServerInfoFactory.getInstance().currentTimeMillis();
    }

    public String getEvent() {
        return event;
    }

    public EnHealthState getState() {
        return state;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        // While running, the end is the current time, so end minus start is the time elapsed so
        // far.
        if (EnHealthState.RUNNING == state) {
            return ServerInfoFactory.getInstance().currentTimeMillis();
        }

        return endTime;
    }

    public String getMessage() {
        return message;
    }

    public List<HealthStatus> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    @Override
    public String toString() {
        return "HealthStatus [event=" + event + ", state=" + state + ", message=" + message + ", start_time=" + startTime + ", end_time=" + endTime + ", steps size=" + steps.size() + "]";
    }

}
