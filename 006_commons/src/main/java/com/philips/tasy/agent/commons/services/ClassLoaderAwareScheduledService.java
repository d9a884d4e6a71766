package com.philips.tasy.agent.commons.services;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A scheduled service whose startUp, runOneIteration and shutDown run on a thread that has the
 * subclass's class loader as its context class loader (when that loader is not null).
 */
public abstract class ClassLoaderAwareScheduledService extends AbstractScheduledService {

    protected abstract ClassLoader customClassLoader();

    @Override
    protected ScheduledExecutorService executor() {
        final ClassLoader loader = customClassLoader();
        // A single thread means iterations never overlap. The thread is named after the service,
        // which makes it easy to find in thread dumps.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, serviceName());
            // With a null loader, the thread keeps the context class loader it inherits from the
            // thread that creates it.
            if (loader != null) {
                thread.setContextClassLoader(loader);
            }
            return thread;
        });
        // Same as the default executor: it ends with the service.
        addListener(new Listener() {
            @Override
            public void terminated(State from) {
                executor.shutdown();
            }

            @Override
            public void failed(State from, Throwable failure) {
                executor.shutdown();
            }
        }, MoreExecutors.directExecutor());
        return executor;
    }
}
