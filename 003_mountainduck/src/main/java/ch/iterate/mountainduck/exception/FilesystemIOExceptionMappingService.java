/*
 * Maps I/O failures the same way as the default service, except that a canceled connection becomes
 * a refused one. The refused exception keeps the original detail and chains the original exception
 * as its cause.
 */
package ch.iterate.mountainduck.exception;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.ConnectionRefusedException;

import java.io.IOException;

public class FilesystemIOExceptionMappingService extends DefaultIOExceptionMappingService {

    @Override
    protected BackgroundException wrap(final IOException failure, final StringBuilder buffer) {
        final BackgroundException exception = super.wrap(failure, buffer);
        if(exception instanceof ConnectionCanceledException) {
            return new ConnectionRefusedException(exception.getDetail(), exception);
        }
        return exception;
    }
}
