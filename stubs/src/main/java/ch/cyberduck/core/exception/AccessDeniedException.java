/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class AccessDeniedException extends BackgroundException {

    public AccessDeniedException() {
        super(null, null, null);
    }

    public AccessDeniedException(final String detail) {
        super(null, detail, null);
    }

    public AccessDeniedException(final Throwable cause) {
        super(null, null, cause);
    }

    public AccessDeniedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public AccessDeniedException(final String message, final String detail) {
        super(message, detail, null);
    }

    public AccessDeniedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Access denied", "Error");
    }
}
