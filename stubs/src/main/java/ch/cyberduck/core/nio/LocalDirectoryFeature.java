/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.PathAttributes;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.Directory;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Optional;

/**
 * Creates a folder on the local disk
 */
public class LocalDirectoryFeature implements Directory<PathAttributes> {

    private final LocalSession session;

    public LocalDirectoryFeature(final LocalSession session) {
        this.session = session;
    }

    /**
     * @throws ch.cyberduck.core.exception.ConflictException when a file with the name exists
     */
    @Override
    public Path mkdir(final Path folder, final TransferStatus status) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(folder.getAbsolute());
        try {
            Files.createDirectory(path);
            LocalTimestampFeature.setTimes(path, status.getCreated(), status.getModified());
            return new Path(folder.getParent(), folder.getName(), EnumSet.of(Path.Type.directory),
                    LocalAttributesFinderFeature.toAttributes(path));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public void preflight(final Path workdir, final Optional<String> filename) throws BackgroundException {
        if(!LocalTouchFeature.isWritable(workdir)) {
            throw new AccessDeniedException(String.format("Cannot create folders in %s", workdir.getAbsolute()));
        }
        if(filename.isPresent()) {
            if(!LocalTouchFeature.isValid(filename.get())) {
                throw new ch.cyberduck.core.exception.InvalidFilenameException(filename.get());
            }
        }
    }
}
