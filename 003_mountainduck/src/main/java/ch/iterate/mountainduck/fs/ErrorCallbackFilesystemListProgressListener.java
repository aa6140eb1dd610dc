/*
 * Wraps another list progress listener so that a BackgroundException from next or await is passed
 * to an error callback and then rethrown unchanged. Callers still see the same exception. All
 * other calls go to the delegate as they are.
 */
package ch.iterate.mountainduck.fs;

import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorCallbackFilesystemListProgressListener extends DelegatingFilesystemListProgressListener {
    private static final Logger log = LogManager.getLogger(ErrorCallbackFilesystemListProgressListener.class.getName());

    private final FilesystemOperationsErrorCallback error;

    public ErrorCallbackFilesystemListProgressListener(final FilesystemListProgressListener proxy, final FilesystemOperationsErrorCallback error) {
        super(proxy);
        this.error = error;
    }

    @Override
    public Path next() throws BackgroundException {
        try {
            return super.next();
        }
        catch(BackgroundException e) {
            log.warn("Notify {} for failure {}", error, e);
            // The callback runs before the rethrow, so it is notified even if the caller later
            // swallows the exception.
            error.failure(e);
            throw e;
        }
    }

    @Override
    public void await() throws BackgroundException {
        try {
            super.await();
        }
        catch(BackgroundException e) {
            log.warn("Notify {} for failure {}", error, e);
            error.failure(e);
            throw e;
        }
    }
}
