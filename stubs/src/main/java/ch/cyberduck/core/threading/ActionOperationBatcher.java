/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

/**
 * Releases resources gathered by the operations done since the last call
 */
public interface ActionOperationBatcher {
    void operate();
}
