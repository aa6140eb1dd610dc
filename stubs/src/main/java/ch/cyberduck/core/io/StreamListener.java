/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

/**
 * Told about bytes sent and received
 */
public interface StreamListener {
    default void sent(final long bytes) {
        //
    }

    default void recv(final long bytes) {
        //
    }
}
