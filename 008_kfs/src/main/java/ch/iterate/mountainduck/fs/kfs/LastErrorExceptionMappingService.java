/*
 * Maps a JNA LastErrorException to a generic mount failure whose detail is the native strerror
 * text for its error code.
 */
package ch.iterate.mountainduck.fs.kfs;

import ch.cyberduck.core.AbstractExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;

import com.sun.jna.LastErrorException;

public class LastErrorExceptionMappingService extends AbstractExceptionMappingService<LastErrorException> {
    /**
     * The library is loaded once, when each service instance is constructed.
     */
    private final KfsLibrary fs = KfsLibrary.get();

    @Override
    public BackgroundException map(final LastErrorException failure) {
        return new BackgroundException("Mount failure", fs.strerror(failure.getErrorCode()));
    }
}
