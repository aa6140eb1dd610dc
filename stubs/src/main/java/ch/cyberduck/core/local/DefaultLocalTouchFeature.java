/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Creates an empty local file and its parent folders; an existing file is left alone
 */
public class DefaultLocalTouchFeature {

    public void touch(final Local file) throws AccessDeniedException {
        final Local parent = file.getParent();
        if(!parent.exists()) {
            new DefaultLocalDirectoryFeature().mkdir(parent);
        }
        try {
            Files.createFile(Paths.get(file.getAbsolute()));
        }
        catch(FileAlreadyExistsException e) {
            // Keep existing file
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot create file %s", file.getAbsolute()), e);
        }
    }
}
