/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Symlink;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates a symbolic link on the local disk
 */
public class LocalSymlinkFeature implements Symlink {

    private final LocalSession session;

    public LocalSymlinkFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public void symlink(final Path file, final String target) throws BackgroundException {
        try {
            Files.createSymbolicLink(Paths.get(file.getAbsolute()), Paths.get(target));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }
}
