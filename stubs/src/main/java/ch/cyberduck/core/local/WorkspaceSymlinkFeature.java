/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.local.features.Symlink;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Symbolic links through the file system
 */
public class WorkspaceSymlinkFeature implements Symlink {

    @Override
    public void symlink(final Local file, final String target) throws AccessDeniedException {
        try {
            Files.createSymbolicLink(Paths.get(file.getAbsolute()), Paths.get(target));
        }
        catch(IOException | UnsupportedOperationException e) {
            throw new LocalAccessDeniedException(String.format("Cannot create symbolic link %s to %s", file.getAbsolute(), target), e);
        }
    }
}
