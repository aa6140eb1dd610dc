/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.Path;

/**
 * Fixed answer whether to apply a change to the contents of folders
 */
public class BooleanRecursiveCallback<T> implements RecursiveCallback<T> {
    private final boolean recursive;

    public BooleanRecursiveCallback(final boolean recursive) {
        this.recursive = recursive;
    }

    @Override
    public boolean recurse(final Path directory, final T value) {
        return recursive;
    }
}
