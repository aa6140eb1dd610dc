/*
 * Background failure with the fixed message Invalid parameter and a detail supplied by the caller.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.exception.BackgroundException;

/**
 * Invalid offset parameter
 */
public class InvalidOffsetException extends BackgroundException {
    public InvalidOffsetException(final String detail) {
        super("Invalid parameter", detail);
    }
}
