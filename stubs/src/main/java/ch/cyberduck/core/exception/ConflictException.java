/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class ConflictException extends BackgroundException {

    public ConflictException() {
        super(null, null, null);
    }

    public ConflictException(final String detail) {
        super(null, detail, null);
    }

    public ConflictException(final Throwable cause) {
        super(null, null, cause);
    }

    public ConflictException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public ConflictException(final String message, final String detail) {
        super(message, detail, null);
    }

    public ConflictException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Conflict", "Error");
    }
}
