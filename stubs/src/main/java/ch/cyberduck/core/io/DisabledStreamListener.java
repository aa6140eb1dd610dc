/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

/**
 * Ignores progress
 */
public class DisabledStreamListener implements StreamListener {
    @Override
    public void sent(final long bytes) {
        //
    }

    @Override
    public void recv(final long bytes) {
        //
    }
}
