/*
 * Pairs a local access-denied failure with the native error number that caused it, so callers can
 * read the code back through getError.
 */
package ch.iterate.mountainduck.fs.kfs;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

public class KfsAccessDeniedException extends LocalAccessDeniedException {
    private final Integer error;

    public KfsAccessDeniedException(Integer error) {
        // When only the code is given, the message is the native strerror text for that code.
        this(KfsLibrary.get().strerror(error), error);
    }

    public KfsAccessDeniedException(final String message, final Integer error) {
        super(message);
        this.error = error;
    }

    public KfsAccessDeniedException(final String message, final Throwable cause, final Integer error) {
        super(message, cause);
        this.error = error;
    }

    public Integer getError() {
        return error;
    }
}
