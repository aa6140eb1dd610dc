/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import java.io.IOException;

/**
 * Failure positioning a stream at the requested offset
 */
public class IOResumeException extends IOException {
    public IOResumeException(final String message) {
        super(message);
    }

    public IOResumeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
