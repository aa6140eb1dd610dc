/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Ignores status messages
 */
public class DisabledProgressListener implements ProgressListener {

    @Override
    public void message(final String message) {
        //
    }
}
