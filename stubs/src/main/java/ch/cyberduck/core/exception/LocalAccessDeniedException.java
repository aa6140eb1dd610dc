/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class LocalAccessDeniedException extends AccessDeniedException {

    public LocalAccessDeniedException() {
        super(null, null, null);
    }

    public LocalAccessDeniedException(final String detail) {
        super(null, detail, null);
    }

    public LocalAccessDeniedException(final Throwable cause) {
        super(null, null, cause);
    }

    public LocalAccessDeniedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public LocalAccessDeniedException(final String message, final String detail) {
        super(message, detail, null);
    }

    public LocalAccessDeniedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Access denied", "Error");
    }
}
