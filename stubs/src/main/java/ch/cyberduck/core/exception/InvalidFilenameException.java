/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class InvalidFilenameException extends BackgroundException {

    public InvalidFilenameException() {
        super(null, null, null);
    }

    public InvalidFilenameException(final String detail) {
        super(null, detail, null);
    }

    public InvalidFilenameException(final Throwable cause) {
        super(null, null, cause);
    }

    public InvalidFilenameException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public InvalidFilenameException(final String message, final String detail) {
        super(message, detail, null);
    }

    public InvalidFilenameException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Invalid filename", "Error");
    }
}
