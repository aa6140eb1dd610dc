/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.io;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.exception.BackgroundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams and maps failures
 */
public class DefaultStreamCloser {

    public void close(final InputStream in) throws BackgroundException {
        if(null == in) {
            return;
        }
        try {
            in.close();
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    public void close(final OutputStream out) throws BackgroundException {
        if(null == out) {
            return;
        }
        try {
            out.close();
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }
}
