/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Asked during a transfer whether to go on
 */
public interface StreamCancelation {
    StreamCancelation noop = new StreamCancelation() {
        @Override
        public void validate() {
            // Never canceled
        }
    };

    /**
     * @throws ConnectionCanceledException to stop the transfer
     */
    void validate() throws ConnectionCanceledException;
}
