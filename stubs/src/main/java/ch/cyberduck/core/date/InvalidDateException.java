/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.date;

/**
 * A date string that cannot be parsed
 */
public class InvalidDateException extends Exception {

    public InvalidDateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
