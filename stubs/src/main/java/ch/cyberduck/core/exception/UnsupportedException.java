/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class UnsupportedException extends BackgroundException {

    public UnsupportedException() {
        super(null, null, null);
    }

    public UnsupportedException(final String detail) {
        super(null, detail, null);
    }

    public UnsupportedException(final Throwable cause) {
        super(null, null, cause);
    }

    public UnsupportedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public UnsupportedException(final String message, final String detail) {
        super(message, detail, null);
    }

    public UnsupportedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Unsupported", "Error");
    }
}
