/*
 * Stand-in for the maker's Guice web library, which can't be had: a web app's listener that makes the
 * application's injector when the web app starts; it hands on to guice-servlet's context listener, so
 * GuiceFilter serves through that injector.
 */
package com.philips.app.guice.servlet;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public interface WebApplicationInitializer extends ServletContextListener {

    Injector createInjector();

    @Override
    default void contextInitialized(ServletContextEvent sce) {
        guiceListener().contextInitialized(sce);
    }

    @Override
    default void contextDestroyed(ServletContextEvent sce) {
        guiceListener().contextDestroyed(sce);
    }

    private GuiceServletContextListener guiceListener() {
        return new GuiceServletContextListener() {
            @Override
            protected Injector getInjector() {
                return createInjector();
            }
        };
    }
}
