/*
 * Registers the service resources with JAX-RS as singletons: the constructor builds one instance
 * of each and getSingletons hands back that same set, so every request to a resource such as
 * OracleMonitor shares one object.
 */
package com.philips.tasy.healthcheck.client.services;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public final class StartupRest extends Application {
    private final Set<Object> singletons = new HashSet<Object>();

    public StartupRest() {
        singletons.add(new CollectorManager());
        singletons.add(new OracleMonitor());
        singletons.add(new HtmlMain());
        singletons.add(new HtmlStatus());
        singletons.add(new HtmlOracleMonitor());
        singletons.add(new HtmlTomcatMonitor());
        singletons.add(new HtmlWeblogicMonitor());
        singletons.add(new HtmlConfig());
        singletons.add(new HtmlTester());
        singletons.add(new HtmlUuid());
        singletons.add(new HtmlLog());
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }
}
