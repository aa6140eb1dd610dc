/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.HostPreferencesFactory;

/**
 * Connection timeout of a bookmark from setting connection.timeout.seconds
 */
public final class ConnectionTimeoutFactory {

    private ConnectionTimeoutFactory() {
    }

    public static ConnectionTimeout get(final Host bookmark) {
        return () -> HostPreferencesFactory.get(bookmark).getInteger("connection.timeout.seconds");
    }

    @FunctionalInterface
    public interface ConnectionTimeout {
        /**
         * @return Timeout in seconds
         */
        int getTimeout();
    }
}
