/*
 * Supplies the description text that HealthStatus uses as its label.
 */
package com.philips.tasy.healthcheck.commons.health;

public interface IHealthEvent {

    String getEventDescr();

}
