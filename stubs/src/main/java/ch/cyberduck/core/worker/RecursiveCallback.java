/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Path;

/**
 * Whether a change to a folder is applied to its contents as well
 */
public interface RecursiveCallback<T> {
    boolean recurse(Path directory, T value);
}
