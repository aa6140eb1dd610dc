/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.features.Delete;
import ch.cyberduck.core.transfer.TransferStatus;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

/**
 * Deletes files and folders with their contents on the local disk. Links are deleted, not what
 * they point to.
 */
public class LocalDeleteFeature implements Delete {

    private final LocalSession session;

    public LocalDeleteFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public void delete(final Map<Path, TransferStatus> files, final PasswordCallback prompt, final Callback callback) throws BackgroundException {
        for(Path file : files.keySet()) {
            final java.nio.file.Path path = Paths.get(file.getAbsolute());
            if(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                throw new NotfoundException(file.getAbsolute());
            }
            try {
                deleteRecursively(path);
            }
            catch(IOException e) {
                throw new DefaultIOExceptionMappingService().map(e);
            }
            LocalLockFeature.deleted(path);
            callback.delete(file);
        }
    }

    @Override
    public boolean isRecursive() {
        return true;
    }

    @Override
    public void preflight(final Path file) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        if(null != path.getParent() && !Files.isWritable(path.getParent())) {
            throw new AccessDeniedException(String.format("Cannot delete %s", file.getAbsolute()));
        }
    }

    static void deleteRecursively(final java.nio.file.Path path) throws IOException {
        if(!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(path);
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public FileVisitResult visitFile(final java.nio.file.Path file, final BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final java.nio.file.Path dir, final IOException failure) throws IOException {
                if(null != failure) {
                    throw failure;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
