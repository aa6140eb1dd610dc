/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.worker;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;

import java.io.IOException;

/**
 * Maps any failure of a worker to a background exception
 */
public class DefaultExceptionMappingService {

    public BackgroundException map(final Throwable failure) {
        if(failure instanceof BackgroundException) {
            return (BackgroundException) failure;
        }
        if(failure instanceof IOException) {
            return new DefaultIOExceptionMappingService().map((IOException) failure);
        }
        if(failure instanceof InterruptedException) {
            return new ConnectionCanceledException(failure);
        }
        if(null != failure && failure.getCause() instanceof BackgroundException) {
            return (BackgroundException) failure.getCause();
        }
        return new BackgroundException(failure);
    }
}
