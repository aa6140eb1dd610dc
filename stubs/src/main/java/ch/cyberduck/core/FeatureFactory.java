/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Provides feature implementations
 */
public interface FeatureFactory {

    /**
     * @return Implementation or null if not supported
     */
    <T> T getFeature(Class<T> type);
}
