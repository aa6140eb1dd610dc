/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.updater;

/**
 * Update checker that also checks in the background at an interval
 */
public interface PeriodicUpdateChecker extends UpdateChecker {

    /**
     * Start checking periodically
     */
    void register();

    /**
     * Stop checking periodically
     */
    void unregister();
}
