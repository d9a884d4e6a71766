package com.philips.tasy.agent.hub.server;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 * Configures Logback programmatically: the console, or a rolling hub.log in the logs folder of the hub's working
 * directory.
 */
public final class LogConfigurator {

    private static final File LOGS_FOLDER = new File("logs");

    private LogConfigurator() {
        // Hide constructor
    }

    public static void configure(boolean consoleLog) {
        synchronized (LogConfigurator.class) {
            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.reset();
            Logger root = loggerContext.getLogger(Logger.ROOT_LOGGER_NAME);
            root.addAppender(consoleLog ? getConsoleAppender(loggerContext) : getLogAppender(loggerContext));
            root.setLevel(Level.INFO);
            loggerContext.getLogger("com.philips").setLevel(Level.DEBUG);

            StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext);
        }
    }

    private static Appender<ILoggingEvent> getConsoleAppender(LoggerContext loggerContext) {
        PatternLayoutEncoder ple = getPatternLayoutEncoder(loggerContext);

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(loggerContext);
        consoleAppender.setEncoder(ple);
        ple.start();
        consoleAppender.start();
        return consoleAppender;
    }

    private static PatternLayoutEncoder getPatternLayoutEncoder(LoggerContext loggerContext) {
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        ple.setContext(loggerContext);
        ple.setPattern("%date{yyyy-MM-dd HH:mm:ss}: %-5level [%thread] %logger{40}.%method:%line - %message%n");
        return ple;
    }

    private static Appender<ILoggingEvent> getLogAppender(LoggerContext loggerContext) {
        File logFile = new File(LOGS_FOLDER, "hub.log");

        // Checked before start, because starting the appender creates the file.
        boolean forceRollOver = logFile.exists();

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setContext(loggerContext);
        rfAppender.setFile(logFile.getAbsolutePath());

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setFileNamePattern(new File(LOGS_FOLDER, "hub.%i.log").getAbsolutePath());
        rollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("5MB"));
        triggeringPolicy.start();

        PatternLayoutEncoder ple = getPatternLayoutEncoder(loggerContext);
        ple.start();

        rfAppender.setEncoder(ple);
        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setTriggeringPolicy(triggeringPolicy);
        rfAppender.start();

        // An existing log from an earlier run is rolled to hub.1.log so each run starts with a fresh hub.log.
        if (forceRollOver) {
            rfAppender.rollover();
        }

        return rfAppender;
    }
}
