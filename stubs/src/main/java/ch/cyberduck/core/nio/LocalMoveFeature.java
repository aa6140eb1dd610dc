/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.ConnectionCallback;
import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.features.Move;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

/**
 * Renames a file or folder on the local disk. An existing target is replaced only when the status
 * says it exists.
 */
public class LocalMoveFeature implements Move {

    private final LocalSession session;

    public LocalMoveFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Path move(final Path file, final Path renamed, final TransferStatus status, final Delete.Callback callback,
                     final ConnectionCallback connectionCallback) throws BackgroundException {
        final java.nio.file.Path source = Paths.get(file.getAbsolute());
        final java.nio.file.Path target = Paths.get(renamed.getAbsolute());
        try {
            if(status.isExists() && Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !source.equals(target)) {
                if(Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                    LocalDeleteFeature.deleteRecursively(target);
                }
                else {
                    Files.delete(target);
                }
                callback.delete(renamed);
            }
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
            LocalLockFeature.moved(source, target);
            return new Path(renamed.getParent(), renamed.getName(), file.getType(), LocalAttributesFinderFeature.toAttributes(target));
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    @Override
    public boolean isRecursive(final Path source, final Path target) {
        return true;
    }

    @Override
    public void preflight(final Path source, final Optional<Path> target) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(source.getAbsolute());
        if(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new NotfoundException(source.getAbsolute());
        }
        if(null != path.getParent() && !Files.isWritable(path.getParent())) {
            throw new AccessDeniedException(String.format("Cannot rename %s", source.getAbsolute()));
        }
        if(target.isPresent()) {
            if(!LocalTouchFeature.isValid(target.get().getName())) {
                throw new ch.cyberduck.core.exception.InvalidFilenameException(target.get().getName());
            }
            final java.nio.file.Path folder = Paths.get(target.get().getAbsolute()).getParent();
            if(null != folder && !Files.isWritable(folder)) {
                throw new AccessDeniedException(String.format("Cannot move to %s", folder));
            }
        }
    }
}
