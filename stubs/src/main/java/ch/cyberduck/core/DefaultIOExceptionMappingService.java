/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConflictException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.ConnectionRefusedException;
import ch.cyberduck.core.exception.ConnectionTimeoutException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.exception.QuotaException;
import ch.cyberduck.core.exception.ResolveFailedException;

import org.apache.commons.lang3.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;

/**
 * Maps I/O failures to the failure kinds shown to the user
 */
public class DefaultIOExceptionMappingService extends AbstractExceptionMappingService<IOException> {

    @Override
    public BackgroundException map(final IOException failure) {
        if(failure.getCause() instanceof BackgroundException) {
            return (BackgroundException) failure.getCause();
        }
        return this.wrap(failure, this.detail(failure));
    }

    /**
     * @param failure I/O failure
     * @param buffer  Detail message
     * @return Failure of the matching kind with the detail and the original as cause
     */
    protected BackgroundException wrap(final IOException failure, final StringBuilder buffer) {
        final String detail = buffer.toString();
        if(failure instanceof NoSuchFileException || failure instanceof FileNotFoundException
                || failure instanceof NotDirectoryException) {
            return new NotfoundException(detail, failure);
        }
        if(failure instanceof java.nio.file.AccessDeniedException) {
            return new AccessDeniedException(detail, failure);
        }
        if(failure instanceof FileAlreadyExistsException) {
            return new ConflictException(detail, failure);
        }
        if(failure instanceof DirectoryNotEmptyException) {
            return new AccessDeniedException(detail, failure);
        }
        if(failure instanceof SocketTimeoutException) {
            return new ConnectionTimeoutException(detail, failure);
        }
        if(failure instanceof ClosedByInterruptException || failure instanceof InterruptedIOException) {
            return new ConnectionCanceledException(failure);
        }
        if(failure instanceof UnknownHostException) {
            return new ResolveFailedException(detail, failure);
        }
        if(failure instanceof ConnectException || failure instanceof NoRouteToHostException) {
            return new ConnectionRefusedException(detail, failure);
        }
        if(StringUtils.containsIgnoreCase(failure.getMessage(), "No space left on device")
                || StringUtils.containsIgnoreCase(failure.getMessage(), "Disk quota exceeded")) {
            return new QuotaException(detail, failure);
        }
        if(StringUtils.containsIgnoreCase(failure.getMessage(), "Read-only file system")
                || StringUtils.containsIgnoreCase(failure.getMessage(), "Operation not permitted")
                || StringUtils.containsIgnoreCase(failure.getMessage(), "Permission denied")) {
            return new AccessDeniedException(detail, failure);
        }
        return new BackgroundException(detail, failure);
    }
}
