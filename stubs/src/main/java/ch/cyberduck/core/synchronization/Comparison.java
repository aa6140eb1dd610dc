/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.synchronization;

/**
 * Result of comparing two versions of a file
 */
public enum Comparison {
    /**
     * Same contents
     */
    equal,
    /**
     * Different contents, not known which is newer
     */
    notequal,
    /**
     * Version known before is newer
     */
    local,
    /**
     * Version on the server is newer
     */
    remote,
    /**
     * Not enough to compare
     */
    unknown
}
