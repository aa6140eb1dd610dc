/*
 * AccessDeniedException subtype that callers can catch on its own, for a directory that is not
 * empty; constructors pass detail and cause to the parent.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.exception.AccessDeniedException;

public class DirectoryNotEmptyException extends AccessDeniedException {

    public DirectoryNotEmptyException() {

    }

    public DirectoryNotEmptyException(final String detail) {
        super(detail);
    }

    public DirectoryNotEmptyException(final String detail, final Throwable cause) {
        super(detail, cause);
    }

}
