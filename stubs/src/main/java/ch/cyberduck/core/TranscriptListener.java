/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * Told about protocol messages sent and received
 */
public interface TranscriptListener {

    enum Type {
        request,
        response
    }

    void log(Type request, String message);
}
