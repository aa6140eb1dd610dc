/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Attributes shared by remote and local files.
 */
public interface Attributes {

    /**
     * @return Size in bytes or -1 if unknown
     */
    long getSize();

    /**
     * @return Milliseconds since the epoch or -1 if unknown
     */
    long getModificationDate();
}
