/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

/**
 * No implementation configured or the configured class cannot be created.
 */
public class FactoryException extends RuntimeException {

    public FactoryException() {
        super();
    }

    public FactoryException(final String message) {
        super(message);
    }

    public FactoryException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
