/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class ResolveFailedException extends BackgroundException {

    public ResolveFailedException() {
        super(null, null, null);
    }

    public ResolveFailedException(final String detail) {
        super(null, detail, null);
    }

    public ResolveFailedException(final Throwable cause) {
        super(null, null, cause);
    }

    public ResolveFailedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public ResolveFailedException(final String message, final String detail) {
        super(message, detail, null);
    }

    public ResolveFailedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Connection failed", "Error");
    }
}
