/*
 * Health events for the two Oracle collectors, one per schema whose metadata is read. Each event
 * carries a fixed description that getEventDescr returns through IHealthEvent.
 */
package com.philips.tasy.healthcheck.client.collector.oracle;

import com.philips.tasy.healthcheck.commons.health.IHealthEvent;

public enum EnOracleEvent implements IHealthEvent {

    EXECUTE_ORACLE_TASY("Get metadata from Tasy production"),
    EXECUTE_ORACLE_TASY_VERSAO("Get metadata from Tasy_Versao production");

    private String eventDescr;

    EnOracleEvent(String eventDescr) {
        this.eventDescr = eventDescr;
    }

    @Override
    public String getEventDescr() {
        return eventDescr;
    }

}
