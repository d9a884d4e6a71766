/*
 * Names the stages of a collection cycle that CollectorThread reports to HealthManager through
 * start, okay, fail and step calls; each constant carries a readable description returned through
 * IHealthEvent.
 */
package com.philips.tasy.healthcheck.client.collector;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

/**
 * The possible events which might occur, and that we need to keep track of them.
 */
public enum EnEvent implements IHealthEvent {
    /**
     * Started by executeCollection when the config is production only; otherwise
     * IGNORE_PRODUCTION_ONLY is started instead.
     */
    PRODUCTION_ONLY("Get info from production environment"),
    IGNORE_PRODUCTION_ONLY("Get info from all environments (prod, homol, test)"),
    GET_UUID("Get client UUID"),
    GET_TEMPLATE("Get template from server"),
    SEND_TEMPLATE("Send template with values to server"),
    /**
     * Used as a per-host step under SEND_TEMPLATE, with the host as its value.
     */
    HOST_ADDRESS("Send template with values to server"),
    UPDATE_CONFIG("Update configuration"),
    SEND_COLLECT_SINGLE_REQUEST("Send to collect in single request"),
    SEND_COLLECT_MULTI_REQUEST("Send to collect in multi request"),
    COLLECT_SINGLE_REQUEST("Collect in single request"),
    COLLECT_MULTI_REQUEST("Collect in multi request"),
    SEND_LOCAL_REQUEST("Send local request"),
    RESEND_UUID("Resend client UUID"),
    UPDATE_UUID("Update client UUID");

    private String eventDescr;

    EnEvent(final String eventDescr) {
        this.eventDescr = eventDescr;
    }

    @Override
    public String getEventDescr() {
        return eventDescr;
    }
}
