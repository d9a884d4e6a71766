/*
 * Passes each service given to addService to the consumer set at construction, so the holder of
 * the consumer decides how services are kept or started.
 */
package com.philips.tasy.agent.client.core.events;

import com.google.common.util.concurrent.Service;

import java.util.function.Consumer;

public class ServiceRegistry {

    private final Consumer<Service> serviceConsumer;

    public ServiceRegistry(Consumer<Service> serviceConsumer) {
        this.serviceConsumer = serviceConsumer;
    }

    public void addService(Service service) {
        serviceConsumer.accept(service);
    }
}
