/*
 * Resets the Logback context, then attaches one appender to the root logger: the console, or a
 * rolling file named after "hub" in the logs folder, both built by agent-core's LogConfigurator.
 * It sets root to INFO and com.philips to DEBUG.
 */
package com.philips.tasy.agent.hub.server;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Configures Logback programmatically with agent-core's appenders: the console, or a rolling hub.log in the logs
 * folder of the hub's working directory.
 */
public final class LogConfigurator {

    /**
     * A relative path, so the logs folder is resolved against the hub's working directory.
     */
    private static final File LOGS_FOLDER = new File("logs");

    private LogConfigurator() {
        // Hide constructor
    }

    public static void configure(boolean consoleLog) {
        // Holding the class lock keeps two concurrent calls from interleaving a reset with another
        // call's appender setup.
        synchronized (LogConfigurator.class) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            // reset removes earlier appenders and levels, so calling configure again replaces the
            // setup instead of adding a second appender.
            loggerContext.reset();
            Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
            root.addAppender(consoleLog
                    ? com.philips.tasy.agent.client.core.LogConfigurator.getConsoleAppender(loggerContext)
                    : com.philips.tasy.agent.client.core.LogConfigurator.getLogAppender(loggerContext, LOGS_FOLDER, "hub"));
            root.setLevel(Level.INFO);
            // The com.philips loggers log at DEBUG while every other logger stays at the root's
            // INFO.
            loggerContext.getLogger("com.philips").setLevel(Level.DEBUG);

            // Logback's internal status messages are printed only when a warning or error occurred
            // while configuring.
            StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
        }
    }
}
