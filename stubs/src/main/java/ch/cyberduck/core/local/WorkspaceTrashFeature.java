/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.local.features.Trash;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Moves files into the user's trash folder (~/.Trash), renaming on a name clash. A missing file is ignored.
 */
public class WorkspaceTrashFeature implements Trash {
    private static final Logger log = LogManager.getLogger(WorkspaceTrashFeature.class.getName());

    @Override
    public void trash(final Local file) throws AccessDeniedException {
        final Path source = Paths.get(file.getAbsolute());
        if(!Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
            log.warn("Skip trashing missing file {}", file);
            return;
        }
        try {
            final Path folder = Paths.get(System.getProperty("user.home"), ".Trash");
            Files.createDirectories(folder);
            final String name = file.getName();
            Path target = folder.resolve(name);
            for(int i = 1; Files.exists(target, LinkOption.NOFOLLOW_LINKS); i++) {
                final String extension = FilenameUtils.getExtension(name);
                target = folder.resolve(extension.isEmpty() ? String.format("%s %d", name, i) :
                        String.format("%s %d.%s", FilenameUtils.getBaseName(name), i, extension));
            }
            log.info("Move {} to trash {}", file, target);
            Files.move(source, target);
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot move %s to trash", file.getAbsolute()), e);
        }
    }
}
