/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Told about the status of a running operation
 */
public interface ProgressListener {

    /**
     * @param message Status text shown to the user
     */
    void message(String message);
}
