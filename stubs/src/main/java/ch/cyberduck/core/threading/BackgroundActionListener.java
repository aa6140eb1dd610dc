/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Notified when an action starts, is canceled and stops
 */
@SuppressWarnings("rawtypes")
public interface BackgroundActionListener {
    void start(BackgroundAction action);

    void cancel(BackgroundAction action);

    void stop(BackgroundAction action);
}
