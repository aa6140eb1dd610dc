/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Told when a transfer completes or fails
 */
public interface StreamProgress {
    StreamProgress noop = new StreamProgress() {
        @Override
        public StreamProgress setComplete() {
            return this;
        }

        @Override
        public StreamProgress setFailure(final BackgroundException failure) {
            return this;
        }
    };

    StreamProgress setComplete();

    StreamProgress setFailure(BackgroundException failure);
}
