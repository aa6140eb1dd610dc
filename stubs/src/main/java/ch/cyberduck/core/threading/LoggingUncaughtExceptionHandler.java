/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs failures not caught in a thread
 */
public class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = LogManager.getLogger(LoggingUncaughtExceptionHandler.class.getName());

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        log.error(String.format("Thread %s has thrown uncaught exception: %s", t.getName(), e.getMessage()), e);
    }
}
