/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.ListProgressListener;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.features.Find;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

/**
 * Existence of a file on the local disk. Links are not followed.
 */
public class LocalFindFeature implements Find {

    private final LocalSession session;

    public LocalFindFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public boolean find(final Path file, final ListProgressListener listener) {
        return Files.exists(Paths.get(file.getAbsolute()), LinkOption.NOFOLLOW_LINKS);
    }
}
