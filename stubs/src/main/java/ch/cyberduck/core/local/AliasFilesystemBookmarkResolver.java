/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Alias bookmarks. On this machine a bookmark is the file URI; it resolves while the file exists.
 */
public class AliasFilesystemBookmarkResolver implements FilesystemBookmarkResolver<NSURL> {

    @Override
    public String create(final Local file) {
        if(!file.exists()) {
            return null;
        }
        return Paths.get(file.getAbsolute()).toUri().toString();
    }

    @Override
    public NSURL resolve(final String bookmark) throws AccessDeniedException {
        final Path path;
        try {
            path = Paths.get(URI.create(bookmark));
        }
        catch(IllegalArgumentException | java.nio.file.FileSystemNotFoundException e) {
            throw new LocalAccessDeniedException(String.format("Cannot resolve bookmark %s", bookmark), e);
        }
        if(!Files.exists(path)) {
            return null;
        }
        return NSURL.fileURLWithPath(path.toString());
    }
}
