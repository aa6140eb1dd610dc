/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.exception;

import ch.cyberduck.core.LocaleFactory;

public class TransferStatusCanceledException extends TransferCanceledException {

    public TransferStatusCanceledException() {
        super(null, null, null);
    }

    public TransferStatusCanceledException(final String detail) {
        super(null, detail, null);
    }

    public TransferStatusCanceledException(final Throwable cause) {
        super(null, null, cause);
    }

    public TransferStatusCanceledException(final String detail, final Throwable cause) {
        super(null, detail, cause);
    }

    public TransferStatusCanceledException(final String message, final String detail) {
        super(message, detail, null);
    }

    public TransferStatusCanceledException(final String message, final String detail, final Throwable cause) {
        super(message, detail, cause);
    }

    @Override
    protected String getDefaultMessage() {
        return LocaleFactory.localizedString("Transfer canceled", "Error");
    }
}
