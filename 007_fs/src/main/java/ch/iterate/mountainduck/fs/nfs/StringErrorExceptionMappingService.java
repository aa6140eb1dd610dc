/*
 * Maps a JNA LastErrorException to a BackgroundException with the fixed message Mount failure and,
 * as detail, strerror of the captured error code.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.AbstractExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;

import com.sun.jna.LastErrorException;

public class StringErrorExceptionMappingService extends AbstractExceptionMappingService<LastErrorException> {

    private final StringErrorLibrary fs = StringErrorLibrary.get();

    @Override
    public BackgroundException map(final LastErrorException e) {
        return new BackgroundException("Mount failure", fs.strerror(e.getErrorCode()));
    }
}
