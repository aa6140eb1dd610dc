/*
 * AccessDeniedException subtype that callers can catch on its own, for a file that already exists;
 * constructors pass detail and cause to the parent.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.exception.AccessDeniedException;

public class FileAlreadyExistsException extends AccessDeniedException {

    public FileAlreadyExistsException() {

    }

    public FileAlreadyExistsException(final String detail) {
        super(detail);
    }

    public FileAlreadyExistsException(final String detail, final Throwable cause) {
        super(detail, cause);
    }

}
