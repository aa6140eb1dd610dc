/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Ignores listing progress
 */
public class DisabledListProgressListener extends DisabledProgressListener implements ListProgressListener {

    @Override
    public void chunk(final Path directory, final AttributedList<Path> list) throws ConnectionCanceledException {
        //
    }
}
