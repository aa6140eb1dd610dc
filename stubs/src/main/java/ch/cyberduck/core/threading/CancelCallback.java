/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import ch.cyberduck.core.exception.ConnectionCanceledException;

/**
 * Asked while connecting whether the user has canceled
 */
public interface CancelCallback {
    CancelCallback noop = new CancelCallback() {
        @Override
        public void verify() {
            // Never canceled
        }
    };

    /**
     * @throws ConnectionCanceledException when canceled
     */
    void verify() throws ConnectionCanceledException;
}
