/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

/**
 * Precision of a point in time
 */
public enum Instant {
    SECOND
}
