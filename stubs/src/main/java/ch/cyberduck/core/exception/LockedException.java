/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class LockedException extends BackgroundException {

    public LockedException() {
        super(null, null, null);
    }

    public LockedException(final String detail) {
        super(null, detail, null);
    }

    public LockedException(final Throwable cause) {
        super(null, null, cause);
    }

    public LockedException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public LockedException(final String message, final String detail) {
        super(message, detail, null);
    }

    public LockedException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Locked", "Error");
    }
}
