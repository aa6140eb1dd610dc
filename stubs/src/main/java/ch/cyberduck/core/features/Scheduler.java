/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.features;

import ch.cyberduck.core.PasswordCallback;

import java.util.concurrent.Future;

/**
 * Work repeated while connected
 */
public interface Scheduler<R> {
    Future<R> repeat(PasswordCallback callback);

    void shutdown(boolean gracefully);
}
