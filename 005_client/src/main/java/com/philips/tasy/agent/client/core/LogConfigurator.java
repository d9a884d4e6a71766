/*
 * Sets up Logback for the agent client, both once at startup and again on demand. run is a
 * one-shot entry that, unless logging stays on the console, sends System.out and System.err to
 * files in the logs folder, stores the console choice and then calls applyLogLevelConfiguration.
 * That method rebuilds the logger context with one root appender, console or rolling file, and
 * then sets per-logger levels from the configuration. Both methods lock on the class, and the
 * configured flag also decides whether the file appender rolls the previous log over.
 */
package com.philips.tasy.agent.client.core;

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

import com.philips.tasy.agent.client.core.server.ClientPaths;
import com.philips.tasy.agent.client.core.server.ConfigurationProvider;
import com.philips.tasy.agent.client.core.server.LogEntryConfig;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

public final class LogConfigurator {
    // Do no include deeper definition like com.philips.customer, use just com.philips
    // Code defined in this sets will always be log with level.all
    private static final List<String> LOG_LEVEL_ALL_CONFIGS = Arrays.asList("com.philips", "br.com.philips");

    /**
     * Set only at the end of the first successful run; later run calls return at once, and
     * getLogAppender reads it to tell a new run from a re-apply.
     */
    private static boolean configured;

    /**
     * Chosen by run and read by every later applyLogLevelConfiguration; it stays false until run
     * sets it, so a re-apply before run uses the file appender.
     */
    private static boolean logToConsole;

    private LogConfigurator() {
        // Hide constructor
    }

    private static PrintStream newFilePrintStream(File f) {
        try {
            // Files.newOutputStream with no options truncates an existing file, so output.log and
            // error.log hold only the current run; autoflush makes each println reach the file.
            return new PrintStream(Files.newOutputStream(f.toPath()), true, "UTF-8");
        } catch (IOException e) {
            // The checked failure becomes an unchecked one, so run needs no throws clause;
            // configured then stays false and a later run tries again.
            throw new IllegalArgumentException("Unable to create output", e);
        }
    }

    public static void run(boolean logToConsole) {
        synchronized (LogConfigurator.class) {
            if (configured) {
                return;
            }

            if (!logToConsole) {
                System.setOut(newFilePrintStream(new File(ClientPaths.logsFolder(), "output.log")));

                System.setErr(newFilePrintStream(new File(ClientPaths.logsFolder(), "error.log")));
            }

            // Stored before applying, because applyLogLevelConfiguration picks the root appender
            // from this field.
            LogConfigurator.logToConsole = logToConsole;

            applyLogLevelConfiguration();

            // Set last so that getLogAppender, called inside applyLogLevelConfiguration, still
            // sees false and rolls over the previous agent.log.
            configured = true;
        }

    }

    public static void applyLogLevelConfiguration() {
        synchronized (LogConfigurator.class) {

            LoggerContext iLoggerFactory = (LoggerContext) LoggerFactory.getILoggerFactory();
            // reset drops the appenders and levels of any earlier call, so a re-apply does not
            // stack a second root appender.
            iLoggerFactory.reset();
            if (logToConsole) {
                iLoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(getConsoleAppender(iLoggerFactory));
            } else {
                iLoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(getLogAppender(iLoggerFactory, ClientPaths.logsFolder(), "agent"));
            }

            for (LogEntryConfig entry : ConfigurationProvider.getConfig().getLogConfiguration()) {
                String name = entry.getName();
                // A missing or unknown level name falls back to WARN; for example an entry
                // org.apache with level DEBUG gets DEBUG, while level VERBOSE gives WARN.
                Level level = Level.toLevel(entry.getLevel(), Level.WARN);

                // Entries whose name starts with a prefix in LOG_LEVEL_ALL_CONFIGS are skipped, so
                // no configured level can lower loggers under those prefixes.
                boolean noneMatch = LOG_LEVEL_ALL_CONFIGS.stream().noneMatch(name::startsWith);

                if (noneMatch) {
                    iLoggerFactory.getLogger(name).setLevel(level);
                }
            }

            // Runs after the loop so the prefix loggers end at ALL; child loggers with no level of
            // their own inherit it.
            LOG_LEVEL_ALL_CONFIGS.stream() //
                    .map(iLoggerFactory::getLogger) //
                    .forEach(logger -> logger.setLevel(Level.ALL));

            // Logback's internal status is printed only when it holds errors or warnings, such as
            // a log file that could not be opened.
            StatusPrinter.printInCaseOfErrorsOrWarnings(iLoggerFactory);
        }
    }

    public static Appender<ILoggingEvent> getConsoleAppender(LoggerContext loggerContext) {
        PatternLayoutEncoder ple = getPatternLayoutEncoder(loggerContext);

        ConsoleAppender<ILoggingEvent> consoleAppender = new ConsoleAppender<>();
        consoleAppender.setContext(loggerContext);
        consoleAppender.setEncoder(ple);
        // The encoder is started before the appender, which writes every event through it.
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

    /**
     * A rolling {@code <name>.log} in the folder; the hub logs through it too.
     */
    public static Appender<ILoggingEvent> getLogAppender(LoggerContext loggerContext, File folder, String name) {
        File logFile = new File(folder, name + ".log");

        // Checked before start, because starting the appender creates the file; a re-apply after
        // run() keeps appending to the current run's file.
        boolean forceRollOver = logFile.exists() && !configured;

        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<>();
        rfAppender.setContext(loggerContext);
        rfAppender.setFile(logFile.getAbsolutePath());

        FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
        rollingPolicy.setContext(loggerContext);
        // The policy renames the appender's active file when rolling, so it needs the appender as
        // its parent.
        rollingPolicy.setParent(rfAppender);
        // The %i index gives rolled names such as agent.1.log and agent.2.log next to the active
        // file.
        rollingPolicy.setFileNamePattern(new File(folder, name + ".%i.log").getAbsolutePath());
        rollingPolicy.start();

        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        // The active file rolls once it grows past 5 MB.
        triggeringPolicy.setMaxFileSize(FileSize.valueOf("5MB"));
        triggeringPolicy.start();

        PatternLayoutEncoder ple = getPatternLayoutEncoder(loggerContext);

        ple.start();

        rfAppender.setEncoder(ple);
        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setTriggeringPolicy(triggeringPolicy);

        // Started only after the encoder and both policies are set and started; starting opens or
        // creates logFile.
        rfAppender.start();

        // An existing log from an earlier run is rolled to <name>.1.log so each run starts with a
        // fresh <name>.log.
        if (forceRollOver) {
            rfAppender.rollover();
        }

        return rfAppender;
    }
}
