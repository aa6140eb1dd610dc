/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Ignores the transcript
 */
public class DisabledTranscriptListener implements TranscriptListener {

    @Override
    public void log(final Type request, final String message) {
        //
    }
}
