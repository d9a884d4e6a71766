/*
 * Stand-in for the maker's logging library, which can't be had: it keeps the calls the project
 * makes and hands each one on to SLF4J.
 */
package com.philips.app.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhilipsLogger {

    private final Logger logger;

    private PhilipsLogger(Logger logger) {
        this.logger = logger;
    }

    public static PhilipsLogger getLogger(Class<?> clazz) {
        return new PhilipsLogger(LoggerFactory.getLogger(clazz));
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String format, Object arg) {
        logger.warn(format, arg);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
